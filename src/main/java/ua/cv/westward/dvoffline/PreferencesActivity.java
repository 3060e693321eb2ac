/*
 * Settings screen that edits the same SharedPreferences file that Preferences reads, and adds
 * action items the XML layout can't express alone. Clicks open dialogs identified by the DIALOG_*
 * ids; onCreateDialog builds them, and confirmed actions go to performTask, importData or the time
 * setters. A change listener, registered in onCreate and removed in onDestroy, reschedules the
 * article and mail alarms when their intervals change and refreshes widget counters in the
 * background when a widget key changes. Export and import write and read preferences.xml and
 * database.xml under Download/DVOffline on external storage, and onStop refreshes the Preferences
 * singleton's cached options.
 */
package ua.cv.westward.dvoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.helper.net.HttpHelper;
import ua.cv.westward.dvoffline.informer.counter.CountersInformer;
import ua.cv.westward.dvoffline.service.ServiceCommand;
import ua.cv.westward.dvoffline.utils.AlarmsUtils;
import ua.cv.westward.dvoffline.utils.Commands;
import ua.cv.westward.dvoffline.utils.DialogUtils;
import ua.cv.westward.dvoffline.utils.UiUtils;
import ua.cv.westward.dvoffline.utils.Utils;
import ua.cv.westward.dvoffline.utils.export.ExportHelper;
import ua.cv.westward.dvoffline.utils.export.ImportHelper;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Ids passed to showDialog; onCreateDialog switches on them, and the two confirm ids also
	 * select the action in performTask.
	 */
	private static final int DIALOG_START_TIME = 1;
	private static final int DIALOG_END_TIME = 2;
	private static final int DIALOG_CONFIRM_RESET_AUTH = 3;
	private static final int DIALOG_CONFIRM_DELETE_ARTICLES = 4;
	private static final int DIALOG_ERROR_DIALOG = 5;
	private static final int DIALOG_CONFIRM_IMPORT_DATA = 6;

	private static final String TAG_PATH = "Download/DVOffline";
	private static final String TAG_DATABASE = "database.xml";
	private static final String TAG_PREFERENCES = "preferences.xml";
	/**
	 * Export and import use this one list, so a table added here is both written and read back.
	 */
	private static final String[] TAG_TABLES = new String[] { "SECTIONS", "CATEGORIES_2",
			"ARTICLES", "FORUMS", "MESSAGES" };

	private static final String KEY_RELOAD_CATEGORIES = "RELOAD_CATEGORIES";
	private static final String KEY_RESET_AUTH = "RESET_AUTH";
	private static final String KEY_DELETE_ARTICLES = "DELETE_ARTICLES";

	public static final String KEY_EXPORT_DATA = "EXPORT_DATA";
	public static final String KEY_IMPORT_DATA = "IMPORT_DATA";

	private String mErrorMessage;
	private SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must equal Preferences.FILENAME, otherwise the screen would edit a different file from
		// the one the rest of the app reads.
		getPreferenceManager().setSharedPreferencesName("dvoffline");
		addPreferencesFromResource(R.xml.preferences);

		// Opens the same file directly so the listener and saveTimeChoice work on the values shown
		// on screen.
		mPreferences = getSharedPreferences(Preferences.FILENAME, Context.MODE_PRIVATE);
		mPreferences.registerOnSharedPreferenceChangeListener(this);

		Preference pref = findPreference(KEY_RESET_AUTH);
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					showDialog(DIALOG_CONFIRM_RESET_AUTH);
					return true;
				}
			});
		}

		pref = findPreference(KEY_RELOAD_CATEGORIES);
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Commands.startService(PreferencesActivity.this, ServiceCommand.UPDATE_CATEGORIES, null);
					UiUtils.showToast(PreferencesActivity.this, R.string.msg_service_update_categories);
					return true;
				}
			});
		}

		pref = findPreference(KEY_DELETE_ARTICLES);
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					showDialog(DIALOG_CONFIRM_DELETE_ARTICLES);
					return true;
				}
			});
		}

		// Night start and end are plain Preference items with a custom time dialog, so their
		// summary is filled in by hand from the stored "HH:MM" string, or "--" when unset.
		pref = findPreference(Preferences.KEY_NIGHT_MODE_START);
		if (pref != null) {
			pref.setSummary(mPreferences.getString(Preferences.KEY_NIGHT_MODE_START, "--"));
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialog(DIALOG_START_TIME);
					return true;
				}

			});
		}

		pref = findPreference(Preferences.KEY_NIGHT_MODE_END);
		if (pref != null) {
			pref.setSummary(mPreferences.getString(Preferences.KEY_NIGHT_MODE_END, "--"));
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDialog(DIALOG_END_TIME);
					return true;
				}

			});
		}

		pref = findPreference(KEY_EXPORT_DATA);
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					exportData();
					return true;
				}
			});
		}

		pref = findPreference(KEY_IMPORT_DATA);
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					showDialog(DIALOG_CONFIRM_IMPORT_DATA);
					return true;
				}
			});
		}
	}

	/**
	 * Settings may have changed while the screen was open; reloading here lets screens that use
	 * the cached ArticlesViewOptions see the new values.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Preferences prefs = Preferences.getInstance(this);
		prefs.reload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the file stops calling back into a destroyed
		// activity.
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * showDialog calls this once per id and then reuses the built dialog until removeDialog is
	 * called for that id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_START_TIME:
				dialog = createTimePickerDialog(Preferences.KEY_NIGHT_MODE_START);
				break;
			case DIALOG_END_TIME:
				dialog = createTimePickerDialog(Preferences.KEY_NIGHT_MODE_END);
				break;
			case DIALOG_CONFIRM_RESET_AUTH:
				dialog = createMessageDialog(id, R.string.msg_auth_reset_confirm);
				break;
			case DIALOG_CONFIRM_DELETE_ARTICLES:
				dialog = createMessageDialog(id, R.string.msg_service_delete_articles_confirm);
				break;
			case DIALOG_ERROR_DIALOG:
				dialog = createErrorDialog();
				break;
			case DIALOG_CONFIRM_IMPORT_DATA:
				dialog = createConfirmImportDataDialog();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	/**
	 * requestCode is the dialog id, handed on to performTask when OK is pressed; Cancel only
	 * closes the dialog.
	 */
	private Dialog createMessageDialog(final int requestCode, final int resId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(resId).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}

		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				performTask(requestCode);
			}

		});
		return builder.create();
	}

	/**
	 * Cookie reset runs right away, while article deletion is handed to the background service
	 * with a toast confirming that it started.
	 */
	private void performTask(final int requestCode) {
		switch (requestCode) {
			case DIALOG_CONFIRM_RESET_AUTH:
				HttpHelper httpHelper = HttpHelper.getInstance(this);
				httpHelper.deleteCookies();
				UiUtils.showToast(this, R.string.msg_auth_reset);
				break;
			case DIALOG_CONFIRM_DELETE_ARTICLES:
				Commands.startService(this, ServiceCommand.ERASE_ARTICLES, null);
				UiUtils.showToast(this, R.string.msg_service_delete_articles_start);
				break;
		}
	}

	private Dialog createConfirmImportDataDialog() {
		return DialogUtils.confirmDialog(this, R.string.dlg_warning_title,
				R.string.msg_import_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						importData();
					}
				});
	}

	/**
	 * Also used for success messages. It is removed before each show because showDialog reuses a
	 * built dialog, which would otherwise keep showing the old mErrorMessage.
	 */
	private Dialog createErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(ua.cv.westward.dvoffline.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dlg_warning_title)
				.setMessage(mErrorMessage)
				.setNeutralButton(R.string.btn_close_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						removeDialog(DIALOG_ERROR_DIALOG);
					}
				});
		return builder.create();
	}

	/**
	 * The picker opens at the current clock time, not at the saved value; the chosen time goes to
	 * saveTimeChoice under the given key.
	 */
	private Dialog createTimePickerDialog(final String key) {
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		return new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				saveTimeChoice(key, hourOfDay, minute);
			}
		}, hour, minute, DateFormat.is24HourFormat(this));
	}

	private void saveTimeChoice(String key, int hour, int minute) {
		// Locale.US keeps ASCII digits so Preferences.getDate can parse the value back; for
		// example 7 h 5 min is stored as "07:05".
		String value = String.format(Locale.US, "%02d:%02d", hour, minute);

		Preference pref = findPreference(key);
		if (pref != null) {
			pref.setSummary(value);
		}

		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putString(key, value);
		ed.commit();
	}

	/**
	 * Interval values are millisecond strings: 0 or an unparsable value turns the alarm off. Any
	 * key containing "WIDGET", such as WIDGET_COUNTER or WIDGET_ONCLICK, triggers a counter
	 * refresh.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if (key.equals(Preferences.KEY_AUTO_RELOAD)) {
			setAlarm(AlarmsUtils.Alarm.ARTICLES, getLong(key));
		} else if (key.equals(Preferences.KEY_PM_RELOAD)) {
			setAlarm(AlarmsUtils.Alarm.MAIL, getLong(key));
		} else if (key.contains("WIDGET")) {
			new UpdateCountersTask(this).execute();
		}
	}

	/**
	 * Builds the path on external storage and creates the directory first if it doesn't exist.
	 */
	private String getDownloadFolderPath() {
		StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getPath());
		sb.append('/').append(TAG_PATH);
		File f = new File(sb.toString());
		if (!f.exists()) {
			f.mkdirs();
		}
		return sb.toString();
	}

	/**
	 * Returns 0 for a missing or non-numeric value, which setAlarm treats as switching the alarm
	 * off.
	 */
	private long getLong(String key) {
		long value = 0;
		try {
			value = Long.valueOf(mPreferences.getString(key, "0"));
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Preferences are written before the database; an IOException from either step skips what
	 * follows and shows the error instead of the success message.
	 */
	private void exportData() {
		ExportHelper helper = new ExportHelper();

		try {
			SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
			File file = new File(getDownloadFolderPath(), TAG_PREFERENCES);
			helper.exportPreferences(prefs, file);

			DBAdapter dba = DBAdapter.getInstance(this);
			File dbFile = new File(getDownloadFolderPath(), TAG_DATABASE);
			helper.exportDatabase(dba.getDatabase(), TAG_TABLES, dbFile);

			showMessageDialog(getString(R.string.msg_export_done) + "/" + TAG_PATH);
		} catch (IOException e) {
			showErrorDialog(e, R.string.msg_export_error);
		}
	}

	/**
	 * Reads the two files exported above in the same order; an IOException from either step ends
	 * the import with an error dialog.
	 */
	private void importData() {
		ImportHelper helper = new ImportHelper();

		try {
			SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
			File file = new File(getDownloadFolderPath(), TAG_PREFERENCES);
			helper.importPreferences(prefs, file);

			DBAdapter dba = DBAdapter.getInstance(this);
			File dbFile = new File(getDownloadFolderPath(), TAG_DATABASE);
			helper.importDatabase(dba.getDatabase(), TAG_TABLES, dbFile);

			showMessageDialog(getString(R.string.msg_import_done));
		} catch (IOException e) {
			showErrorDialog(e, R.string.msg_import_error);
		}
	}

	/**
	 * The toast text depends on the interval: above 0 reports alarms on, otherwise off.
	 */
	private void setAlarm(AlarmsUtils.Alarm alarm, long interval) {
		AlarmsUtils.updateAlarm(this, alarm, interval);
		UiUtils.showToast(this, interval > 0 ? alarm.getMessageAlarmsOn() : alarm.getMessageAlarmsOff());
	}

	/**
	 * The message is stored before the dialog is rebuilt because createErrorDialog reads
	 * mErrorMessage when it builds the dialog.
	 */
	private void showMessageDialog(String msg) {
		mErrorMessage = msg;
		removeDialog(DIALOG_ERROR_DIALOG);
		showDialog(DIALOG_ERROR_DIALOG);
	}

	private void showErrorDialog(final Exception e, final int msgID) {
		// Puts the action's message first and a short form of the exception on the next line.
		showMessageDialog(getString(msgID) + "\n" + Utils.shortErrorMessage(e));
	}

	/**
	 * Runs CountersInformer.update off the UI thread after a widget setting changes.
	 */
	private class UpdateCountersTask extends AsyncTask<Void, Void, Void> {

		private final Context mContext;

		public UpdateCountersTask(final Context context) {
			mContext = context.getApplicationContext();
		}

		protected Void doInBackground(Void... params) {
			CountersInformer informer = CountersInformer.getInstance(mContext);
			informer.update();
			return null;
		}
	}

}
