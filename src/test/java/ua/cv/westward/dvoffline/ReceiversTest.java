/*
 * Covers the boot and alarm receivers and the network check that decides whether a task may run.
 * Alarms are found through the Type extra they carry and are fired through the shadow alarm
 * manager, as the system would fire them. The services they start are then read back as command
 * letters.
 */
package ua.cv.westward.dvoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import ua.cv.westward.dvoffline.types.NetworkOption;
import ua.cv.westward.dvoffline.utils.AlarmsUtils;

public class ReceiversTest extends ShellTestCase {

	@Test
	public void bootReschedulesTheAlarmsThatAreOn() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// By default mail reloads every 36000000 ms and articles have no alarm; once AUTO_RELOAD
		// is set, boot schedules that alarm too.
		assertEquals(36000000, alarm("MAIL").interval);
		assertNull(alarm("ARTICLES"));

		set("AUTO_RELOAD", "7200000");
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(7200000, alarm("ARTICLES").interval);
	}

	@Test
	public void alarmStartsItsTaskWhenTheNetworkMatches() {
		set("TS_CATEGORIES", System.currentTimeMillis(), "TS_DAILY", System.currentTimeMillis(),
				"NETWORK_AUTO", "WiFi", "NETWORK_PM", "GSM");
		AlarmsUtils.updateAlarm(app(), AlarmsUtils.Alarm.ARTICLES, HOUR);
		AlarmsUtils.updateAlarm(app(), AlarmsUtils.Alarm.MAIL, HOUR);

		// On WiFi the articles alarm starts Z then N and mail only N; on mobile it is the other
		// way round.
		assertEquals("ZN", fire("ARTICLES"));
		assertEquals("N", fire("MAIL"));
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals("N", fire("ARTICLES"));
		assertEquals("MN", fire("MAIL"));
	}

	@Test
	public void networkGates() {
		String[] options = { "Any", "WiFi", "GSM", "None", "bogus", null };
		// One digit per option, in order: on WiFi Any, WiFi, bogus and null pass; on mobile only
		// Any and GSM; without a network none.
		assertEquals("110011", gates(options));
		network(ConnectivityManager.TYPE_MOBILE);
		assertEquals("101000", gates(options));
		network(-1);
		assertEquals("000000", gates(options));
	}

	/** Fires the alarm as the system does, and returns the services it started. */
	private String fire(String type) {
		shadowOf(alarms()).fireAlarm(alarm(type));
		idle();
		return started();
	}

	private String gates(String[] options) {
		StringBuilder sb = new StringBuilder();
		for (String option : options) {
			sb.append(NetworkOption.check(app(), option) ? '1' : '0');
		}
		return sb.toString();
	}
}
