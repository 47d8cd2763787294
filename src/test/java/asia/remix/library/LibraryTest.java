/*
 * Robolectric tests that call the library's public entry points from a plain AppCompatActivity:
 * the public-folder pickers, Preferences, DialogPermission, AlertDialogFragment and Storage. setUp
 * builds a new host activity for each test. picker and permission idle the main looper before
 * fetching the newest framework alert dialog or support dialog. press taps a button and then
 * idles, so the dismissal and any started activity are visible to the assertions.
 */
package asia.remix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * The library's public calls, made from another app's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest
{
	/**
	 * The library's dialogs attach to this activity's fragment manager, and the intents they start
	 * are queued on its shadow.
	 */
	private AppCompatActivity activity;


	@Before
	public void setUp()
	{
		// setup runs create, start and resume, so fragments can be shown straight away.
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}


	private void grant()
	{
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}


	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * The pickers and AlertDialogFragment produce framework AlertDialogs. Support-library
	 * permission dialogs are read with permission() instead.
	 */
	private static android.app.AlertDialog picker()
	{
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}


	private static AlertDialog permission()
	{
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}


	/**
	 * Casts to the support AlertDialog, so passing a framework dialog here fails the cast.
	 */
	private static void press(Dialog dialog, int button)
	{
		((AlertDialog) dialog).getButton(button).performClick();
		idle();
	}


	@Test
	public void publicFolderPickersKeepTheirFolderAsTop() throws Exception
	{
		grant();
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		new File(dcim, "Camera").mkdirs();
		File photo = new File(dcim, "photo.jpg");
		photo.createNewFile();
		// A one-slot array lets the anonymous callback hand back the chosen file.
		final File[] picked = new File[1];
		// Given a file inside DCIM, the DCIM picker makes DCIM its top folder and lists Camera
		// before photo.jpg.
		MyDialog.fileExternalStorageDirectoryDCIM(activity, new MyDialog.Callback()
		{
			@Override
			public void onResultSelect(File file)
			{
				picked[0] = file;
			}


			@Override
			public void onResultClear()
			{
			}


			@Override
			public void onResultCancel()
			{
			}
		}, photo);
		assertEquals(dcim, MyDialog.fileDirectoryTop());
		assertEquals(Arrays.asList("Camera", "photo.jpg"), Arrays.asList(shadowOf(picker()).getItems()));
		shadowOf(picker()).clickOnItem(0);
		// Inside Camera, row 0 is the parent row, which returns to DCIM. DCIM is the top folder,
		// so it again shows no parent row and row 1 picks photo.jpg.
		shadowOf(picker()).clickOnItem(0);
		assertEquals(dcim, MyDialog.fileDirectoryTop());
		assertEquals(Arrays.asList("Camera", "photo.jpg"), Arrays.asList(shadowOf(picker()).getItems()));
		shadowOf(picker()).clickOnItem(1);
		assertEquals(photo, picked[0]);

		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// These pickers get a null callback and nothing is picked. Each one makes its own folder
		// the top.
		MyDialog.fileExternalStorageDirectoryMusic(activity, null, music);
		assertEquals(music, MyDialog.fileDirectoryTop());
		MyDialog.fileExternalStorageDirectoryMovies(activity, null, movies);
		assertEquals(movies, MyDialog.fileDirectoryTop());
		MyDialog.fileExternalStorageDirectoryDownload(activity, null, download);
		assertEquals(download, MyDialog.fileDirectoryTop());

		// A folder outside the top keeps its parent row up to the filesystem root, which has none.
		music.mkdirs();
		MyDialog.fileExternalStorageDirectoryDCIM(activity, null, music);
		// Clicks the parent row once for each ancestor of music. For /a/b/music that is three
		// clicks, through /a/b and /a to /.
		for (File up = music; up.getParentFile() != null; up = up.getParentFile())
		{
			shadowOf(picker()).clickOnItem(0);
		}
		assertEquals("/", shadowOf(picker()).getTitle().toString());
		assertFalse(Arrays.asList(shadowOf(picker()).getItems()).contains("(parent folder)"));
	}


	/**
	 * Each setter keeps its value's type in the "Preferences" file, so four keys give four
	 * entries. Setting a String key to null removes it, and the getter then returns the default.
	 */
	@Test
	public void preferencesKeepEachTypeAndNullStringRemovesKey()
	{
		Preferences.setPref(activity, "s", "text");
		Preferences.setPref(activity, "f", 1.5f);
		Preferences.setPref(activity, "i", 7);
		Preferences.setPref(activity, "b", true);
		assertEquals("text", Preferences.getPref(activity, "s", null));
		assertEquals(1.5f, Preferences.getPref(activity, "f", 0f), 0f);
		assertEquals(7, Preferences.getPref(activity, "i", 0));
		assertTrue(Preferences.getPref(activity, "b", false));
		assertEquals(4, activity.getSharedPreferences("Preferences", 0).getAll().size());

		Preferences.setPref(activity, "s", (String) null);
		assertEquals("default", Preferences.getPref(activity, "s", "default"));
	}


	/**
	 * A dialog given only a message hides its negative button. Permit dismisses it and opens this
	 * app's details page in Settings as a new task.
	 */
	@Test
	public void permissionDialogPermitOpensAppDetails()
	{
		DialogPermission.Show(activity.getSupportFragmentManager(), R.string.msgNoAccessStrage);
		AlertDialog dialog = permission();
		assertEquals("This folder cannot be read.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals("Permit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:" + activity.getPackageName(), intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Recreated by the system, the dialog's Permit still opens the details page.
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
		DialogPermission.Show(controller.get().getSupportFragmentManager(), R.string.msgNoAccessStrage);
		permission();
		controller.recreate();
		press(permission(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
	}


	@Test
	public void permissionDialogOptionalNegativeTitleIconAndCallback()
	{
		// The optional arguments set the negative label, the title and the icon. The negative
		// button dismisses the dialog and starts nothing.
		DialogPermission.Show(activity.getSupportFragmentManager(), R.string.msgNoAccessStrage, R.string.cancel, R.string.app_name, R.drawable.abshutter_on);
		AlertDialog dialog = permission();
		assertEquals("AB Remote Launcher", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		final boolean[] ran = new boolean[1];
		// With a callback, Permit runs doSetup and starts no Settings activity.
		DialogPermission.Show(activity.getSupportFragmentManager(), new DialogPermission.Callback()
		{
			@Override
			public void doSetup()
			{
				ran[0] = true;
			}
		}, R.string.msgNoAccessStrage);
		press(permission(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ran[0]);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}


	@Test
	public void alertDialogFragmentNegativeCancels()
	{
		// The negative button dismisses the dialog and removes the fragment found by its tag.
		AlertDialogFragment.newInstance(R.string.app_name, R.string.msgNothingFile, R.string.back).show(activity.getSupportFragmentManager(), "alert");
		android.app.AlertDialog dialog = picker();
		assertEquals("This folder is empty.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("alert"));
	}


	@Test
	public void storageAsksWithRequestCodeUnlessGranted()
	{
		// Without the grant, the call returns false and requests the permission with the given
		// code.
		assertFalse(Storage.isPermitStrageReadable(activity, 42));
		assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		grant();
		// Once granted, it returns true without a new request, so the last request still carries
		// 42.
		assertTrue(Storage.isPermitStrageReadable(activity, 43));
		assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
	}
}
