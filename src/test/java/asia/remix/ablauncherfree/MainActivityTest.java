/*
 * Robolectric tests that drive the main activity as a user would and check its slot labels, menu
 * titles, file picker dialogs, viewer intents, key handling, permission requests, help and buy
 * dialogs, and the remote icon. Each test makes its files under the external storage folder that
 * setUp records. Small helpers do the common steps: launch starts the app from its launch intent,
 * click taps a view by its text, latest idles the main looper and then fetches the newest alert
 * dialog, and press taps a dialog button and idles again. Tests call grant before any step that
 * must get past the storage permission check. Tests that skip grant check the request codes
 * instead.
 */
package asia.remix.ablauncherfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import asia.remix.library.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The external storage folder for the current test. Paths made by file() and the titles and
	 * stored paths that tests expect are all relative to it.
	 */
	private File root;


	@Before
	public void setUp() throws Exception
	{
		// Read again before each test so that file() and every expected absolute path point at
		// this test's folder.
		root = Environment.getExternalStorageDirectory();
		// FileProvider keeps its roots in a static map, and each test has a storage folder of its own.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The private static field is opened by reflection and read with a null instance. Without
		// clearing it, a root cached by an earlier test would still point content URIs at that
		// test's folder.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}


	/**
	 * Grants read permission to the whole application, so checks made after this call pass. This
	 * includes an activity that is already running, which the permission-result test relies on.
	 */
	private static void grant()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}


	/**
	 * Creates an empty file at a path relative to root and makes any missing parent folders first.
	 * An existing file is left as it is. For example, file("music/song.mp3").getParentFile() gives
	 * root/music.
	 */
	private File file(String path) throws Exception
	{
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}


	/**
	 * Start.launch resolves the launcher activity from the package manager's launch intent instead
	 * of naming MainActivity. The cast fails if the launcher turns out to be another class.
	 */
	private static MainActivity launch() throws Exception
	{
		return (MainActivity) Start.launch();
	}


	/**
	 * Taps the first view in the window whose text matches, such as the "Set A" button. It throws
	 * IndexOutOfBoundsException when no view matches.
	 */
	private static void click(MainActivity activity, String text)
	{
		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}


	private static String label(MainActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}


	/**
	 * Idling first lets any dialog posted by the last action appear before the fetch. Returns null
	 * when no alert dialog has been shown, and the permission test depends on that.
	 */
	private static AlertDialog latest()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}


	/**
	 * Idling after the click lets the dismissal and any follow-up, such as a new dialog or a
	 * started activity, finish before the test checks.
	 */
	private static void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Returns the picker's rows in display order, so a test can compare the whole ordering with
	 * one assertion.
	 */
	private static List<CharSequence> rows(AlertDialog dialog)
	{
		return Arrays.asList(shadowOf(dialog).getItems());
	}


	private static ComponentName viewer(MainActivity activity, String name, String type) throws Exception
	{
		ComponentName viewer = new ComponentName("org.example." + name, "org.example." + name + ".View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		return viewer;
	}


	/**
	 * Throws NullPointerException when no activity resolves the intent.
	 */
	private static String resolved(MainActivity activity, Intent intent)
	{
		return activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}


	/**
	 * At launch the activity asks for storage permission with request code 1000 while both labels
	 * read empty. Once permission is granted, a second launch asks for nothing.
	 */
	@Test
	public void startsFromLaunchIntentWithEmptyLabelsAndAsksPermission() throws Exception
	{
		MainActivity activity = launch();
		assertEquals("File: (empty)", label(activity, R.id.textViewA));
		assertEquals("File: (empty)", label(activity, R.id.textViewB));
		assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);

		grant();
		assertNull(shadowOf(launch()).getLastRequestedPermission());
	}


	/**
	 * Titles are read after opening the menu again because they are prepared each time it opens.
	 * Assigning the root folder to B still shows "(empty)".
	 */
	@Test
	public void menuTitlesShowSlotFileEachTimeItOpens() throws Exception
	{
		grant();
		MainActivity activity = launch();
		Menu menu = Start.openMenu(activity);
		assertEquals("A: (empty)", menu.findItem(R.id.menu_a).getTitle().toString());

		activity.setFileAssign(MainActivity.PREF_A, file("song.mp3"));
		activity.setFileAssign(MainActivity.PREF_B, root);
		menu = Start.openMenu(activity);
		assertEquals("A: song.mp3", menu.findItem(R.id.menu_a).getTitle().toString());
		assertEquals("B: (empty)", menu.findItem(R.id.menu_b).getTitle().toString());
	}


	/**
	 * The picker opens at root. Row 0 enters music, and then row 1 picks song.mp3, because row 0
	 * in a subfolder is the parent row.
	 */
	@Test
	public void assignsPickedFileToSlotAndKeepsIt() throws Exception
	{
		grant();
		File music = file("music/song.mp3").getParentFile();
		MainActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_a);
		AlertDialog picker = latest();
		assertEquals(root.getAbsolutePath(), shadowOf(picker).getTitle().toString());
		shadowOf(picker).clickOnItem(0);
		shadowOf(latest()).clickOnItem(1);
		assertEquals("File: song.mp3", label(activity, R.id.textViewA));
		assertEquals("A: song.mp3", Start.openMenu(activity).findItem(R.id.menu_a).getTitle().toString());

		// A new launch restores the label from the saved preference. Set A then opens in the
		// folder of the assigned file, not at root.
		activity = launch();
		assertEquals("File: song.mp3", label(activity, R.id.textViewA));
		click(activity, "Set A");
		assertEquals(music.getAbsolutePath(), shadowOf(latest()).getTitle().toString());
	}


	/**
	 * Folders are listed before files. Within each group names sort case-sensitively, so "Zdir"
	 * comes before "adir". Names starting with a dot are left out, both files and folders. At the
	 * top folder there is no parent row.
	 */
	@Test
	public void pickerListsFoldersFirstByNameWithoutHiddenNames() throws Exception
	{
		grant();
		file("b.txt");
		file("a.txt");
		file(".hidden");
		file("adir/x");
		file("Zdir/x");
		file(".dotdir/x");
		click(launch(), "Set B");
		assertEquals(Arrays.asList("Zdir", "adir", "a.txt", "b.txt"), rows(latest()));
	}


	/**
	 * Entering a folder hides the current dialog and shows a new one whose first row is the parent
	 * row. Choosing that row returns to root, which has no parent row.
	 */
	@Test
	public void pickerFolderOpensNewDialogWithParentRowGoingUp() throws Exception
	{
		grant();
		file("sub/song.mp3");
		click(launch(), "Set A");
		AlertDialog top = latest();
		shadowOf(top).clickOnItem(0);
		AlertDialog sub = latest();
		assertNotSame(top, sub);
		assertFalse(top.isShowing());
		assertEquals(Arrays.asList("(parent folder)", "song.mp3"), rows(sub));

		shadowOf(sub).clickOnItem(0);
		assertEquals(root.getAbsolutePath(), shadowOf(latest()).getTitle().toString());
		assertEquals(Arrays.asList("sub"), rows(latest()));
	}


	@Test
	public void pickerClearStoresTopAsEmptyAndCancelKeepsSlot() throws Exception
	{
		grant();
		MainActivity activity = launch();
		activity.setFileAssign(MainActivity.PREF_A, file("song.mp3"));
		click(activity, "Set A");
		// Cancel (the negative button) leaves the stored path as it was.
		press(latest(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(new File(root, "song.mp3").getAbsolutePath(), Preferences.getPref(activity, "A", null));

		click(activity, "Set A");
		// Clear (the neutral button) stores the top folder's path itself, and the label reads that
		// as empty.
		press(latest(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(root.getAbsolutePath(), Preferences.getPref(activity, "A", null));
		assertEquals("File: (empty)", label(activity, R.id.textViewA));
	}


	/**
	 * Entering an empty folder shows a toast and still shows that folder's dialog, holding only
	 * the parent row.
	 */
	@Test
	public void pickerToastsEmptyAndUnreadableFolders() throws Exception
	{
		grant();
		new File(root, "empty").mkdirs();
		MainActivity activity = launch();
		click(activity, "Set A");
		shadowOf(latest()).clickOnItem(0);
		assertEquals("This folder is empty.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("(parent folder)"), rows(latest()));

		// With a missing path assigned to B, Set B toasts that the folder cannot be read and shows
		// no new dialog, so the latest dialog is still the one from the earlier step.
		activity.setFileAssign(MainActivity.PREF_B, new File(root, "gone"));
		AlertDialog before = latest();
		click(activity, "Set B");
		assertEquals("This folder cannot be read.", ShadowToast.getTextOfLatestToast());
		assertEquals(before, latest());
	}


	/**
	 * Without permission, Set A asks with request code 2000 and shows no dialog.
	 */
	@Test
	public void pickerWithoutPermissionAsksAndShowsNothing() throws Exception
	{
		MainActivity activity = launch();
		click(activity, "Set A");
		assertEquals(2000, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(latest());
	}


	/**
	 * Open A sends ACTION_VIEW with a content URI from the app's FileProvider under the external
	 * root. The MIME type comes from the file, so song.mp3 gives audio/mpeg. The intent carries a
	 * read-URI grant. Resolution sends the mp3 to the player and the jpg to the gallery.
	 */
	@Test
	public void opensSlotFileInItsViewer() throws Exception
	{
		grant();
		MainActivity activity = launch();
		ComponentName player = viewer(activity, "player", "audio/*");
		ComponentName gallery = viewer(activity, "gallery", "image/*");
		activity.setFileAssign(MainActivity.PREF_A, file("song.mp3"));
		activity.setFileAssign(MainActivity.PREF_B, file("photo.jpg"));

		click(activity, "Open A");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("content://asia.remix.ablauncherfree.fileprovider/external/song.mp3", intent.getDataString());
		assertEquals("audio/mpeg", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(player.getClassName(), resolved(activity, intent));

		click(activity, "Open B");
		assertEquals(gallery.getClassName(), resolved(activity, shadowOf(activity).getNextStartedActivity()));
	}


	@Test
	public void remoteKeysOpenSlotsOnRelease() throws Exception
	{
		grant();
		MainActivity activity = launch();
		viewer(activity, "player", "audio/*");
		activity.setFileAssign(MainActivity.PREF_A, file("a.mp3"));
		activity.setFileAssign(MainActivity.PREF_B, file("b.mp3"));

		// Volume up opens slot A and Enter opens slot B, each only on key release. The down event
		// is consumed but starts nothing.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/a.mp3"));

		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/b.mp3"));

		// Releasing volume down starts nothing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}


	/**
	 * A txt file with no matching viewer gives a toast and starts nothing. An empty slot B, or a
	 * slot B holding a folder, shows the help dialog instead, and a new one each time.
	 */
	@Test
	public void noViewerToastsAndEmptySlotOrFolderShowsHelp() throws Exception
	{
		grant();
		MainActivity activity = launch();
		activity.setFileAssign(MainActivity.PREF_A, file("notes.txt"));
		click(activity, "Open A");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("No app can open this file.", ShadowToast.getTextOfLatestToast());

		click(activity, "Open B");
		AlertDialog help = latest();
		assertEquals("AB Remote Launcher", shadowOf(help).getTitle().toString());
		press(help, DialogInterface.BUTTON_NEGATIVE);

		activity.setFileAssign(MainActivity.PREF_B, root);
		click(activity, "Open B");
		assertNotSame(help, latest());
		assertTrue(latest().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}


	@Test
	public void openAsksPermissionThenOpensSameFileOrToastsWhenDenied() throws Exception
	{
		MainActivity activity = launch();
		viewer(activity, "player", "audio/*");
		activity.setFileAssign(MainActivity.PREF_A, file("song.mp3"));
		click(activity, "Open A");
		assertEquals(5000, shadowOf(activity).getLastRequestedPermission().requestCode);
		// Takes one started activity off the queue if there is one. The check below then requires
		// that nothing else was started.
		shadowOf(activity).getNextStartedActivity();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The result for code 5000 toasts on denial. Once permission is granted, the same result
		// opens the same slot A file.
		activity.onRequestPermissionsResult(5000, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Reading storage is not permitted, so no file can be opened.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		grant();
		activity.onRequestPermissionsResult(5000, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/song.mp3"));
	}


	/**
	 * Help shows the app name as title and the help string as message. Back (the negative button)
	 * dismisses it, and Help can show it again.
	 */
	@Test
	public void helpShowsAndBackClosesIt() throws Exception
	{
		MainActivity activity = launch();
		click(activity, "Help");
		AlertDialog help = latest();
		assertEquals("AB Remote Launcher", shadowOf(help).getTitle().toString());
		assertEquals(activity.getString(R.string.msgHelp), shadowOf(help).getMessage().toString());
		press(help, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(help.isShowing());

		click(activity, "Help");
		assertTrue(latest().isShowing());
	}


	/**
	 * Cancelling the buy dialog starts nothing. OK starts ACTION_VIEW on the shop link string
	 * resource.
	 */
	@Test
	public void buyOpensShopLinkOnOkOnly() throws Exception
	{
		grant();
		MainActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_buy);
		AlertDialog buy = latest();
		assertEquals("Buy the remote", shadowOf(buy).getTitle().toString());
		press(buy, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.menu_buy);
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.af_amazon), intent.getDataString());
	}


	/**
	 * Replaces the adapter's bonded set with one device per state. All devices share the name, and
	 * each gets an address ending in its index (…50, …51). LinkedHashSet keeps them in the given
	 * order.
	 */
	private static void bond(String name, int... states)
	{
		LinkedHashSet<BluetoothDevice> devices = new LinkedHashSet<>();
		for (int i = 0; i < states.length; i++)
		{
			BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
			shadowOf(device).setName(name);
			shadowOf(device).setBondState(states[i]);
			devices.add(device);
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
	}


	/**
	 * Launches a new activity and returns the resource id the remote icon was created from, or 0
	 * when the ImageView has no drawable.
	 */
	private static int icon() throws Exception
	{
		ImageView imageView = launch().findViewById(R.id.imageView1);
		return imageView.getDrawable() == null ? 0 : shadowOf(imageView.getDrawable()).getCreatedFromResId();
	}


	/**
	 * A bonded AB Shutter3 gives the on icon even when a bonding one is also listed. A bonding one
	 * alone gives the off icon. Another device name, or no Bluetooth support, leaves the icon
	 * empty.
	 */
	@Test
	public void remoteIconFollowsBondState() throws Exception
	{
		bond("AB Shutter3", BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
		assertEquals(R.drawable.abshutter_on, icon());
		bond("AB Shutter3", BluetoothDevice.BOND_BONDING);
		assertEquals(R.drawable.abshutter_off, icon());
		bond("Headset", BluetoothDevice.BOND_BONDED);
		assertEquals(0, icon());

		bond("AB Shutter3", BluetoothDevice.BOND_BONDING);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(0, icon());
	}
}
