/*
 * Static entry points that screens use to open dialogs and activities and to send work to
 * WorkerService. Sync and reload requests check connectivity first: they either hand a command
 * intent to WakeLockService.start or show a no-connection toast. The menu helpers switch between a
 * plain messages item and an event item that carries the current ActionEvent's icon and title.
 */
package ua.cv.westward.dvoffline.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.ActionEvent;
import ua.cv.westward.dvoffline.messages.AuthorisationDialog;
import ua.cv.westward.dvoffline.messages.SiteMessage;
import ua.cv.westward.dvoffline.messages.mailbox.MailboxActivity;
import ua.cv.westward.dvoffline.messages.news.NewsDialog;
import ua.cv.westward.dvoffline.messages.news.NewsViewerActivity;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.service.WakeLockService;
import ua.cv.westward.dvoffline.service.WorkerService;

public class Commands {
	
	public static void showNewsDialog(FragmentActivity activity) {
		NewsDialog dialog = new NewsDialog();
		dialog.show(activity.getSupportFragmentManager(), "NewsDialog");		
	}
	
	public static void showAuthorisationDialog(FragmentActivity activity, String msg) {
		DialogFragment dlg = AuthorisationDialog.newInstance(msg);
		dlg.show(activity.getSupportFragmentManager(), "Authorisation");	
	}
	
	/**
	 * Opens NewsViewerActivity with a string resource id as the title and a SiteMessage type as
	 * the filter, both passed as int extras.
	 */
	public static void showMessageList(Context context, int title, int type) {
		Intent i = new Intent(context, NewsViewerActivity.class);
		i.putExtra("Title", title);
		i.putExtra("Type", type);
		context.startActivity(i);		
	}
	
	public static void showMailInbox(Context context) {
		context.startActivity(new Intent(context, MailboxActivity.class));
	}
	
	public static void syncMailbox(Context context, String mailbox) {
		if (HttpHelper.isConnected(context)) {
			Bundle args = new Bundle();
			args.putString("Mailbox", mailbox);
			startService(context, ServiceCommand.SYNC_MAILBOX, args);	
		} else {
			UiUtils.showToast(context, R.string.msg_no_connection);
		}
	}
	
	public static void syncMailboxes(Context context) {
		if (HttpHelper.isConnected(context)) {
			startService(context, ServiceCommand.SYNC_MAILBOXES, null);			
		} else {
			UiUtils.showToast(context, R.string.msg_no_connection);
		}
	}
	
	public static void reloadForums(Context context) {
		if (HttpHelper.isConnected(context)) {
			startService(context, ServiceCommand.UPDATE_FORUMS, null);			
		} else {
			UiUtils.showToast(context, R.string.msg_no_connection);
		}		
	}
	
	/**
	 * Args are copied first and the command key is written after, so a "dvoffline.service.cmd"
	 * entry in args is replaced by cmd. With null args the intent carries only the command.
	 */
	public static void startService(Context context, ServiceCommand cmd, Bundle args) {
		Intent i = new Intent(context, WorkerService.class);
		if (args != null) {
			i.putExtras(args);
		}
		i.putExtra("dvoffline.service.cmd", cmd.toValue());
		WakeLockService.start(context, i);		
	}

	/**
	 * ERROR, UNREAD_NEWS and UNREAD_MAIL each open their own screen. Any other event, DEFAULT
	 * included, does nothing.
	 */
	public static void doMessageEventAction(FragmentActivity activity, ActionEvent event) {
		switch (event) {
		case ERROR:
			showMessageList(activity, R.string.events_title, SiteMessage.TYPE_ERROR);
			break;
		case UNREAD_NEWS:
			showNewsDialog(activity);
			break;
		case UNREAD_MAIL:
			showMailInbox(activity);
			break;
		default:
			break;
		}
	}

	/**
	 * A null or DEFAULT event shows the plain messages item and hides the event item. Any other
	 * event does the reverse and gives the event item that event's icon and title. Items absent
	 * from the menu are skipped.
	 */
	public static void setMessageMenuItem(Menu menu, ActionEvent event) {
		if (event == null || event == ActionEvent.DEFAULT) {
			setMenuItemVisible(menu, R.id.menu_messages_event, false);
			setMenuItemVisible(menu, R.id.menu_messages, true);
		} else {
			setMenuItemVisible(menu, R.id.menu_messages, false);
			MenuItem item = menu.findItem(R.id.menu_messages_event);
			if (item != null) {
				item.setIcon(event.getIconResource());
				item.setTitle(event.getTitleResource());
				item.setVisible(true);				
			}
		}
	}
	
	/**
	 * Does nothing when the menu has no item with that id.
	 */
	public static void setMenuItemVisible(Menu menu, int id, boolean value) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(value);
		}
	}
}
