package ua.cv.westward.dvoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTestCase {

	@Test
	public void launcherActivityShowsItsThreeButtons() throws Exception {
		assertSame(DvApplication.class, RuntimeEnvironment.getApplication().getClass());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

		assertButton(activity.findViewById(R.id.btn_messages), "Сообщения");
		assertButton(activity.findViewById(R.id.btn_sections), "Разделы");
		assertButton(activity.findViewById(R.id.btn_forum), "Форум");
	}

	private static void assertButton(View button, String title) {
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(title, ((TextView) button.findViewById(R.id.title)).getText().toString());
		assertNotNull(((ImageView) button.findViewById(R.id.icon)).getDrawable());
	}
}
