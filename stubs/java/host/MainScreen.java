/*
 * Launches the manifest's launcher activity under Robolectric with StaticVariables.URL on the
 * loopback proxy port, runs the started services, then prints the action bar title and visible
 * non-empty texts of the content view and any showing dialog.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.dy.soft.StaticVariables;

/**
 * Run by StartApp: the host's start of the app (its Application, then the manifest's launcher
 * activity), the services it starts, then a print of what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreen {

	@Test
	public void start() throws Exception {
		Host.install();
		// a device with its storage mounted, as the app expects
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StaticVariables.URL = "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/errors/report.ashx";
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name)
				.asSubclass(Activity.class), launch).setup().get();
		Host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
			}
		}
	}
}
