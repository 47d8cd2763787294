/*
 * Main screen that keeps two slots, A and B, each holding a file path in shared preferences, and
 * opens a slot's file in another app when its button is tapped or a remote key is released. Slots
 * are chosen through MyDialog's file browser, reached from menu items or click handlers;
 * setFileAssign saves the choice, and setTextView and setMenuItem show it again. Opening goes
 * through intentImplicit, which checks storage permission, builds a FileProvider content URI and
 * starts a view intent. The static fields set in onCreate are read by the other methods, so
 * onCreate must run before any of them.
 */
package asia.remix.ablauncherfree;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import asia.remix.library.AlertDialogFragment;
import asia.remix.library.MyDialog;
import asia.remix.library.Preferences;
import asia.remix.library.Storage;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Set;

public class MainActivity extends AppCompatActivity
{
	/**
	 * Request codes passed to the storage permission check; only REQUEST_PERMIT_INTENTIMPLICIT
	 * gets a retry in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMIT_INITIAL = 1000;
	private static final int REQUEST_PERMIT_INTENTIMPLICIT = 5000;

	private static final String TAG = "■";

	/**
	 * Preference keys for the two slots; the same strings also fill the slot letter in the
	 * R.string.menu_ab titles.
	 */
	static final String PREF_A = "A";
	static final String PREF_B = "B";

	private static Context context;
	private static Resources resources;
	private static AlertDialogFragment dialogHelp;
	/**
	 * Compared with each bonded device's name in checkDevice to choose the remote's icon.
	 */
	private static String sDeviceName = "AB Shutter3";
	private static TextView textViewA;
	private static TextView textViewB;

    /**
     * Last file passed to intentImplicit, kept so it can be opened once a storage permission
     * request it triggered is granted.
     */
    private static File file;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//AdMob
		AdView adView = findViewById(R.id.adView);
		// Test device entries make the banner serve test ads on those devices instead of live
		// ones.
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("f66cb9ef")
			.setRequestAgent("android_studio:ad_template").build();
		adView.loadAd(adRequest);

		// The application context, not the activity, is what the preference and toast calls below
		// use.
		context = getApplicationContext();
		resources = getResources();
		// One help dialog instance is built here and shown both from the help button and when a
		// slot has no file to open.
		dialogHelp = AlertDialogFragment.newInstance(R.string.app_name, R.string.msgHelp, R.string.back);
		textViewA = findViewById(R.id.textViewA);
		textViewB = findViewById(R.id.textViewB);
		// Labels show each slot's saved file name, or the empty text when nothing is assigned.
		setTextView(textViewA, PREF_A);
		setTextView(textViewB, PREF_B);

		//Bluetooth接続機器の検出
		checkDevice();

		//パーミッション確認
		Storage.isPermitStrageReadable(this, REQUEST_PERMIT_INITIAL);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is prepared after invalidateOptionsMenu, so the titles follow
		// the latest slot assignments.
		Log.d(TAG, "onPrepareOptionsMenu()");

		setMenuItem(menu, PREF_A, R.id.menu_a);
		setMenuItem(menu, PREF_B, R.id.menu_b);

		return true;
	}


	/**
	 * The title shows the saved file's name, or the empty text when the slot is unset or holds the
	 * external storage root, which is what the picker's Clear button stores.
	 */
	void setMenuItem(Menu menu, String ab, int menuId)
	{
		File fEmpty = Environment.getExternalStorageDirectory();
		File fAB = getFileAssign(ab);
		MenuItem menuItem = menu.findItem(menuId);
		String format = resources.getString(R.string.menu_ab);
		if (fAB == null || fEmpty.equals(fAB))
		{
			menuItem.setTitle(String.format(format, ab, resources.getString(R.string.empty)));
		}
		else
		{
			menuItem.setTitle(String.format(format, ab, fAB.getName()));
		}
	}


	/**
	 * Same empty rule as setMenuItem, but it writes into the slot's label, whose format takes only
	 * the file name.
	 */
	void setTextView(TextView textView, String ab)
	{
		File fEmpty = Environment.getExternalStorageDirectory();
		File fAB = getFileAssign(ab);
		String format = resources.getString(R.string.label_ab);
		if (fAB == null || fEmpty.equals(fAB))
		{
			textView.setText(String.format(format, resources.getString(R.string.empty)));
		}
		else
		{
			textView.setText(String.format(format, fAB.getName()));
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.menu_a:
			dialogAB(PREF_A, textViewA);
			return true;
		case R.id.menu_b:
			dialogAB(PREF_B, textViewB);
			return true;
		case R.id.menu_buy:
			dialogAffiliate();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	public void onClickMenuA(View view)
	{
		dialogAB(PREF_A, textViewA);
	}


	public void onClickMenuB(View view)
	{
		dialogAB(PREF_B, textViewB);
	}


	public void onClickHelp(View view)
	{
		dialogHelp.show(getSupportFragmentManager(), "dialog");
	}


	public void onClickA(View view)
	{
		intentImplicitAB(PREF_A);
	}


	public void onClickB(View view)
	{
		intentImplicitAB(PREF_B);
	}


	/**
	 * Any other key, and any action other than down or up on these two keys, goes to the default
	 * handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		Log.d(TAG, "dispatchKeyEvent()" + event.getKeyCode() + "/" + event.getAction());
		// The press is consumed and the file opens on release, so one press launches once and the
		// key's normal effect, such as changing the volume, does not happen.
		switch(event.getKeyCode())
		{
		case KeyEvent.KEYCODE_ENTER:  //B
			switch(event.getAction())
			{
			case KeyEvent.ACTION_DOWN:
				return true;
			case KeyEvent.ACTION_UP:
				intentImplicit(context, getFileAssign(PREF_B));
				return true;
			default:
				return super.dispatchKeyEvent(event);
			}
		case KeyEvent.KEYCODE_VOLUME_UP:  //A
			switch(event.getAction())
			{
			case KeyEvent.ACTION_DOWN:
				return true;
			case KeyEvent.ACTION_UP:
				intentImplicit(context, getFileAssign(PREF_A));
				return true;
			default:
				return super.dispatchKeyEvent(event);
			}
			default:
				return super.dispatchKeyEvent(event);
		}
	}


	/**
	 * Saving null makes putString remove the key, so getFileAssign returns null for the slot
	 * afterward.
	 */
	public void setFileAssign(String ab, File file)
	{
		if (file == null)
		{
			Preferences.setPref(context, ab, null);
		}
		else
		{
			Preferences.setPref(context, ab, file.getAbsolutePath());
		}
		// The menu titles show the slots, so they are prepared again when the menu next opens.
		invalidateOptionsMenu();
	}


	/**
	 * Returns a File for the stored path without checking that it still exists; a missing key
	 * gives null. The null default selects the String overload of getPref, since null cannot match
	 * the primitive overloads.
	 */
	public File getFileAssign(String ab)
	{
		String path = Preferences.getPref(context, ab, null);
		if (path == null)
		{
			return null;
		}
		else
		{
			return new File(path);
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// permission was granted, yay!
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			// Only the retry request reopens the saved file; the initial request from onCreate is
			// granted with no further action.
			switch (requestCode)
			{
			case REQUEST_PERMIT_INTENTIMPLICIT:
                intentImplicit(context, file);
				break;
			default:
				break;
			}
		}
		// permission denied, boo!
		else
		{
			// A denial of either request ends with this toast.
			Toast.makeText(context, R.string.msgPermissionStrage, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Opens the picker at the slot's current file, whose parent folder the picker lists, and
	 * updates the slot and its label on select or clear; cancel leaves both unchanged.
	 */
	void dialogAB(final String ab, final TextView textView)
	{
		Log.d(TAG, String.format("dialogAB(%s)", ab));

        MyDialog.fileExternalStorageDirectory(this, new MyDialog.Callback()
        {
            @Override
            public void onResultSelect(File file)
            {
                setFileAssign(ab, file);
                setTextView(textView, ab);
            }


            @Override
            public void onResultClear()
            {
                // fileDirectoryTop() is the external storage root set when the picker opened, so
                // clearing stores the root, which the label and menu show as empty and
                // intentImplicit rejects as a directory.
                setFileAssign(ab, MyDialog.fileDirectoryTop());
                setTextView(textView, ab);
            }


            @Override
            public void onResultCancel()
            {

            }
        }, getFileAssign(ab));
	}


	/**
	 * Only the positive button leads to intentAffiliate; the negative button just closes the
	 * dialog.
	 */
	protected void dialogAffiliate()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
		ad.setIcon(getResources().getIdentifier("ic_menu_info_details", "drawable", "android"));
		ad.setTitle(getResources().getString(R.string.menu_buy));
		ad.setMessage(getResources().getString(R.string.msgAffiliate));
		ad.setNegativeButton(getResources().getString(R.string.cancel), null);
		ad.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
                intentAffiliate();
			}
		});
		ad.show();
	}


	public void intentAffiliate()
	{
		// The target URI comes from a string resource and is handed to whatever app handles
		// ACTION_VIEW for it.
		Uri uri = Uri.parse(resources.getString(R.string.af_amazon));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}


	public void intentImplicitAB(String ab)
	{
		intentImplicit(context, getFileAssign(ab));
	}


	/**
	 * Toastでインテントが無いことを通知する。
	 * パーミッションが無い場合、パーミッションを確保する。
	 */
	public void intentImplicit(Context context, File file)
	{
        // Saved before the permission check so onRequestPermissionsResult can reopen this same
        // file after the user grants access.
        MainActivity.file = file;

		//パーミッションチェック
		if (!Storage.isPermitStrageReadable(this, REQUEST_PERMIT_INTENTIMPLICIT))
		{
			// When the check fails the method stops here; the saved file is tried again only
			// through onRequestPermissionsResult.
			return;
		}

		try
		{
			// An unset slot and a directory, including the root stored by Clear, both end in the
			// help dialog instead of an intent.
			if (file == null)
			{
				throw new NullFileException();
			}
			if (file.isDirectory())
			{
				throw new NullFileException();
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);

			// The authority must match a FileProvider that covers the file's path, otherwise
			// getUriForFile throws IllegalArgumentException.
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

			// The type the provider reports for the file decides which apps can receive the
			// intent.
			String type = context.getContentResolver().getType(uri);
			Log.d(TAG, String.format("mimeType[%s]", type));
			Log.d(TAG, String.format("file[%s]", file.toString()));
			Log.d(TAG, String.format("uri[%s]", uri.toString()));
			intent.setDataAndType(uri, type);

			//起動先にURIの読み取り権限を付与
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// Checked before startActivity so a missing handler shows a toast instead of throwing
			// ActivityNotFoundException.
			if (intent.resolveActivity(getPackageManager()) == null)
			{
				throw new NoResolveActivityException();
			}

			startActivity(intent);
		}
		catch (NoResolveActivityException e)
		{
			Toast.makeText(context, resources.getString(R.string.msgNoResolveActivity), Toast.LENGTH_SHORT).show();
		}
		catch (NullFileException e)
		{
			dialogHelp.show(getSupportFragmentManager(), "dialog");
		}
	}


	//Bluetooth接続機器の検出
	public void checkDevice()
	{

		// getDefaultAdapter returns null on hardware without Bluetooth; then the icon is left
		// unchanged.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
		{
			Log.d(TAG, "Device does not support Bluetooth");
			return;
		}

		// The status text is only logged; the icon choice below reads the bond state again.
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		for (BluetoothDevice device : devices)
		{
			String status;
			switch (device.getBondState())
			{
			case BluetoothDevice.BOND_NONE:
				status = "接続履歴なし";
				break;
			case BluetoothDevice.BOND_BONDING:
				status = "接続中";
				break;
			case BluetoothDevice.BOND_BONDED:
				status = "接続履歴あり";
				break;
			default:
				status = "エラー";
				break;
			}
			Log.d(TAG, String.format("%s[%s]%s", device.getAddress(), device.getName(), status));
			// Only the device named sDeviceName changes the icon. The bonded state shows the on
			// image and ends the loop; any other state shows the off image and keeps looking.
			if (sDeviceName.equals(device.getName()))
			{
				ImageView imageView = findViewById(R.id.imageView1);
				if (device.getBondState() == BluetoothDevice.BOND_BONDED)
				{
					imageView.setImageResource(R.drawable.abshutter_on);
					break;
				}
				else
				{
					imageView.setImageResource(R.drawable.abshutter_off);
				}
			}
		}
	}
}
