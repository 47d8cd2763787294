package asia.remix.library;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Read permission for external storage, checked before a file is listed or opened.
 */
public class Storage
{
	/**
	 * True when reading is granted. Otherwise it asks for the permission with requestCode, so the
	 * answer reaches the activity's onRequestPermissionsResult, and returns false.
	 */
	public static boolean isPermitStrageReadable(Activity activity, int requestCode)
	{
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
		return false;
	}
}
