/*
 * Tests cover the login dialog, the IP-lock hold on mail and cookie handling, using the site
 * served from mail.xml. Dialog tests fill the fields, click OK and read the message line. Service
 * tests queue commands and drain them with runServices before any result is checked. State passes
 * through shared preferences and the ActionInformer and HttpHelper singletons.
 */
package ua.cv.westward.dvoffline.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.cv.westward.dvoffline.PreferencesActivity;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.ActionInformer;
import ua.cv.westward.dvoffline.informer.TaskEvent;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.utils.Commands;

public class AuthorisationTest extends MailTestCase {
	private static final String API = "http://api.dimonvideo.ru/smart/msgapi.php";

	/**
	 * Idles the main looper first so a just-committed fragment transaction has run; returns null
	 * once the dialog is dismissed.
	 */
	private static AuthorisationDialog dialog(MailboxActivity activity) {
		idle();
		return (AuthorisationDialog) activity.getSupportFragmentManager().findFragmentByTag("Authorisation");
	}

	/**
	 * Returns whatever the message view shows after OK, which is the validation text when input is
	 * rejected.
	 */
	private static String submit(AuthorisationDialog dlg, String login, String password) {
		((EditText) dlg.getView().findViewById(R.id.login)).setText(login);
		((EditText) dlg.getView().findViewById(R.id.password)).setText(password);
		dlg.getView().findViewById(R.id.ok_btn).performClick();
		return ((TextView) dlg.getView().findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void dialogChecksInputAndComesBackOnBadPassword() throws Exception {
		startSite("mail.xml");
		MailboxActivity activity = Robolectric.buildActivity(MailboxActivity.class).setup().get();
		Commands.showAuthorisationDialog(activity, "Войдите");
		AuthorisationDialog dlg = dialog(activity);
		// Rejections come in this order: a blank login, a 65-character one, a Cyrillic one, then
		// an empty and a 71-character password; none of them dismisses the dialog or starts a
		// service.
		assertEquals("Введите логин", submit(dlg, " ", "p"));
		assertEquals(0xFFFF4444, ((TextView) dlg.getView().findViewById(R.id.message)).getCurrentTextColor());
		// Sixty-five NUL characters replaced by 'a' give a login one character over 64.
		assertEquals("Логин длиннее 64 символов", submit(dlg, new String(new char[65]).replace('\0', 'a'), "p"));
		assertEquals("Логин содержит недопустимые символы", submit(dlg, "тестер", "p"));
		assertEquals("Введите пароль", submit(dlg, "tester", ""));
		assertEquals("Пароль длиннее 70 символов", submit(dlg, "tester", new String(new char[71]).replace('\0', 'p')));
		assertTrue(dlg.isAdded());
		assertNull(shadowOf(app()).peekNextStartedService());

		// Valid input dismisses the dialog and stores the login before any reply; once the service
		// rejects the password, the dialog returns with the login kept.
		submit(dlg, "tester", "wrong");
		assertNull(dialog(activity));
		assertEquals("tester", app().getSharedPreferences("auth", 0).getString("login", null));
		runServices();
		dlg = dialog(activity);
		assertTrue(((TextView) dlg.getView().findViewById(R.id.message)).getText().toString().startsWith("Неверный логин"));
		assertEquals("tester", ((EditText) dlg.getView().findViewById(R.id.login)).getText().toString());
	}

	@Test
	public void ipLockHoldsMailAlarmUntilSync() throws Exception {
		startSite("mail.xml");
		set("RELOAD_PM", 3600000);
		ActionInformer informer = ActionInformer.getInstance(app());
		Bundle args = new Bundle();
		args.putString("Login", "locked");
		args.putString("Paswd", "locked");
		// Logging in as locked gets an IP lock: the task ends in ERROR, HOLD_PM is set and the
		// hourly mail alarm stretches to 5 * 3600000 ms.
		Commands.startService(app(), ServiceCommand.AUTHORISATION, args);
		runServices();
		assertEquals(TaskEvent.ERROR, informer.getLastTaskEvent());
		assertTrue(informer.getExtraMessage().contains("блокировку по IP"));
		assertTrue(app().getSharedPreferences("dvoffline", 0).getBoolean("HOLD_PM", false));
		assertEquals(5 * 3600000L, mailAlarmInterval());

		// A normal login and sync clear HOLD_PM and restore the one-hour interval.
		login();
		Commands.syncMailboxes(app());
		runServices();
		assertFalse(app().getSharedPreferences("dvoffline", 0).getBoolean("HOLD_PM", true));
		assertEquals(3600000L, mailAlarmInterval());
	}

	/**
	 * Assumes the mail alarm is the next one the AlarmManager shadow has scheduled.
	 */
	private static long mailAlarmInterval() {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(am).peekNextScheduledAlarm().getIntervalMs();
	}

	@Test
	public void cookiesGoToSiteHostsOnlyAndLastUntilReset() throws Exception {
		login();
		HttpHelper http = HttpHelper.getInstance(app());
		// The session cookie starts with sid= and is sent to both site hosts but not to a foreign
		// host.
		String cookie = http.openConnection(API, false).getRequestProperty("Cookie");
		assertTrue(cookie.startsWith("sid="));
		assertEquals(cookie, http.openConnection("https://dimonvideo.ru/pm/6/1", false).getRequestProperty("Cookie"));
		assertNull(http.openConnection("http://example.com/smart/msgapi.php", false).getRequestProperty("Cookie"));

		// Clearing the singleton by reflection makes the next getInstance build a new helper; the
		// sync after it is counted by its ops=4 requests.
		field(HttpHelper.class, "mInstance").set(null, null);
		Commands.syncMailboxes(app());
		runServices();
		assertEquals(2, requests("msgapi.php?ops=4").size());

		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference reset = prefs.findPreference("RESET_AUTH");
		// Confirming RESET_AUTH drops the cookie, so a fresh helper sends none and the next sync
		// ends in TaskEvent.AUTH.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Авторизация сброшена", ShadowToast.getTextOfLatestToast());
		assertNull(HttpHelper.getInstance(app()).openConnection(API, false).getRequestProperty("Cookie"));
		Commands.syncMailboxes(app());
		runServices();
		assertEquals(TaskEvent.AUTH, ActionInformer.getInstance(app()).getLastTaskEvent());
	}
}
