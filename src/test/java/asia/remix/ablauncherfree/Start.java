package asia.remix.ablauncherfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a tap on its icon does, from the package manager's launch
 * intent, and prints what the main screen shows. Not part of the test run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	static Activity launch() throws ClassNotFoundException
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}


	/** Opens the overflow menu as a tap does, so its titles are prepared as a user sees them. */
	static Menu openMenu(Activity activity)
	{
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		toolbar.showOverflowMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return toolbar.getMenu();
	}


	@Test
	public void start() throws ClassNotFoundException
	{
		Activity activity = launch();
		Menu menu = openMenu(activity);
		System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		System.out.println(((TextView) activity.findViewById(R.id.textViewA)).getText());
		System.out.println(((TextView) activity.findViewById(R.id.textViewB)).getText());
		for (int i = 0; i < menu.size(); i++)
		{
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
	}
}
