/*
 * Robolectric tests for the message editor, started on a stored message looked up by site id. Each
 * test fills the body, clicks checkboxes, buttons or menu items, and waits for the activity to
 * finish. It then checks the fake site's folders, forum posts and comments, the result code and
 * any toast. The click order matters because the option checkboxes toggle on each click, and the
 * attachment checkbox also opens a picker.
 */
package ua.cv.westward.dvoffline.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import site.SiteData;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.messages.editor.MessageEditorActivity;
import ua.cv.westward.dvoffline.ui.WarningDialog;

public class MessageEditorTest extends MailTestCase {

	/**
	 * Passes the stored message under the "Msg" extra and drives the activity through its full
	 * setup before filling the body field, so the editor's views exist when the body is set.
	 */
	private static MessageEditorActivity editor(int siteId, String body) {
		Intent i = new Intent(app(), MessageEditorActivity.class).putExtra("Msg", message(siteId));
		MessageEditorActivity editor = Robolectric.buildActivity(MessageEditorActivity.class, i).setup().get();
		((EditText) editor.findViewById(R.id.msg_body)).setText(body);
		return editor;
	}

	/**
	 * Clicks happen in argument order, and clicking a checkbox twice unticks it again.
	 */
	private static void click(Activity activity, int... ids) {
		for (int id : ids)
			activity.findViewById(id).performClick();
	}

	/**
	 * Takes index 0 of the user's inbox, which these tests treat as the message just sent.
	 */
	private SiteData.Message lastIn(String login) {
		return site.folder(login, "inbox").get(0);
	}

	@Test
	public void replyQuotesSavesToSentAndDeletesOriginal() throws Exception {
		login();
		MessageEditorActivity editor = editor(102, "Посмотри в разделе");
		// Ticks quoting, deleting the source, read report and saving a copy to sent, then sends.
		click(editor, R.id.quote_source, R.id.del_sent, R.id.report_read, R.id.save_sent, R.id.btn_send);
		waitFor(editor::isFinishing);

		assertEquals("Сообщение отправлено", ShadowToast.getTextOfLatestToast());
		// The original is quoted inside a blockquote before the new text, and message 102 moves to
		// the deleted folder. After that, message(102) no longer finds it.
		assertEquals(MessageEditorActivity.RESULT_SENT_DELETED, shadowOf(editor).getResultCode());
		SiteData.Message in = lastIn("user1");
		assertEquals("Re: Вопрос", in.title);
		assertEquals("<blockquote>Где взять версию?</blockquote>Посмотри в разделе", in.body);
		assertEquals(1, site.folder("tester", "sent").size());
		assertEquals(102, site.folder("tester", "deleted").get(0).id);
		assertEquals(null, message(102));
	}

	@Test
	public void attachedFileIsSentAndUncheckingDropsIt() throws Exception {
		login();
		File file = new File(app().getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("JPEG".getBytes("US-ASCII"));
		}
		MessageEditorActivity editor = editor(102, "Без файла");
		// pickFile has already ticked the attachment box, so the next click unticks it before
		// sending.
		pickFile(editor, Uri.fromFile(file), "photo.jpg");
		click(editor, R.id.attach_file, R.id.btn_send);
		waitFor(editor::isFinishing);
		assertEquals(MessageEditorActivity.RESULT_SENT, shadowOf(editor).getResultCode());
		// With the box unticked the message goes out without an attachment. Save-to-sent was never
		// clicked, so the sent folder stays empty.
		assertEquals(0, lastIn("user1").attachment);
		assertTrue(site.folder("tester", "sent").isEmpty());

		editor = editor(102, "С файлом");
		pickFile(editor, Uri.fromFile(file), "photo.jpg");
		click(editor, R.id.btn_send);
		waitFor(editor::isFinishing);
		assertEquals(1, lastIn("user1").attachment);
		assertTrue(lastIn("user1").body.contains("photo.jpg"));

		// a picker's content URI is no file path
		Uri picked = Uri.parse("content://media/external/images/scan.jpg");
		// Registers two bytes for the content URI with Robolectric's resolver, so the editor can
		// only read this file through the content resolver.
		shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] { 1, 2 }));
		editor = editor(102, "Из галереи");
		pickFile(editor, picked, "scan.jpg");
		click(editor, R.id.btn_send);
		waitFor(editor::isFinishing);
		assertTrue(lastIn("user1").body.contains("scan.jpg"));
	}

	/**
	 * Ticking the box starts a chooser for a result. The chooser wraps a GET_CONTENT intent for
	 * any type. Feeding back RESULT_OK with the URI should put the file name into the checkbox
	 * label.
	 */
	private static void pickFile(MessageEditorActivity editor, Uri uri, String name) {
		CheckBox attach = (CheckBox) editor.findViewById(R.id.attach_file);
		attach.performClick();
		Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("*/*", get.getType());
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("Прикрепить файл (" + name + ")", attach.getText().toString());
	}

	@Test
	public void answersGoIntoForumTopicAndFileComments() throws Exception {
		login();
		MessageEditorActivity editor = editor(103, "Отвечаю в теме");
		// For message 103 the action button posts into the forum topic, and the reply lands at
		// index 1 of topic 500's posts.
		assertEquals("В форум", ((Button) editor.findViewById(R.id.btn_action)).getText().toString());
		click(editor, R.id.btn_action);
		waitFor(editor::isFinishing);
		assertEquals("Отвечаю в теме", site.posts(500).get(1).text);

		editor = editor(104, "Отличная игра");
		// For message 104 the second send menu item is shown and posts into the article's
		// comments.
		assertTrue(menuItem(editor, R.id.menu_send_message2).isVisible());
		assertEquals("Ответить в комментариях", menuItem(editor, R.id.menu_send_message2).getTitle().toString());
		shadowOf(editor).clickMenuItem(R.id.menu_send_message2);
		waitFor(editor::isFinishing);
		assertEquals("Отличная игра", site.comments("android", 1001).get(0).text);
	}

	@Test
	public void refusedReplyShowsWarningAndCancelCloses() throws Exception {
		login();
		MessageEditorActivity editor = editor(102, "");
		click(editor, R.id.btn_send);
		// The warning dialog appears asynchronously, so the test polls for its fragment tag
		// instead of checking right after the click.
		waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("ErrorDialog") != null);
		WarningDialog dlg = (WarningDialog) editor.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
		assertEquals("Введите текст сообщения", ((TextView) dlg.getView().findViewById(R.id.message)).getText().toString());
		assertFalse(editor.isFinishing());

		// The editor stays open behind the warning, and its own action button closes it.
		click(editor, R.id.btn_action);
		assertTrue(editor.isFinishing());
	}
}
