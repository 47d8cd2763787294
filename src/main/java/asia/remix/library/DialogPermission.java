/*
 * Dialog fragment explaining a permission, with a permit button that runs a Callback and an
 * optional dismiss button. Each Show overload creates an instance through newInstance, attaches
 * either the caller's Callback or callbackDefault, and shows it; shorter overloads pass 0 for the
 * parts they omit. onCreateDialog reads the resource ids back from the arguments and leaves out
 * any title, icon or negative button whose id is not positive. callbackDefault opens this app's
 * details page in system settings.
 */
package asia.remix.library;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;


public class DialogPermission extends DialogFragment
{
	static String TAG = "DialogPermission";
	private Callback callback;


	/**
	 * callbackDefault is an instance field, so it can only be attached after newInstance has
	 * created the fragment.
	 */
	public static void Show(FragmentManager fm, int message, int negative, int title, int icon)
	{
		DialogPermission disp = newInstance(message, negative, title, icon);
		disp.callback = disp.callbackDefault;
		disp.show(fm, "");
	}


	public static void Show(FragmentManager fm, int message, int negative, int title)
	{
		Show(fm, message, negative, title, 0);
	}


	public static void Show(FragmentManager fm, int message, int negative)
	{
		Show(fm, message, negative, 0, 0);
	}


	/**
	 * With 0 for negative, title and icon, the dialog has only the message and the permit button.
	 */
	public static void Show(FragmentManager fm, int message)
	{
		Show(fm, message, 0, 0, 0);
	}


	public static void Show(FragmentManager fm, Callback callback, int message, int negative, int title, int icon)
	{
		DialogPermission disp = newInstance(message, negative, title, icon);
		disp.callback = callback;
		disp.show(fm, "");
	}


	public static void Show(FragmentManager fm, Callback callback, int message, int negative, int title)
	{
		Show(fm, callback, message, negative, title, 0);
	}


	public static void Show(FragmentManager fm, Callback callback, int message, int negative)
	{
		Show(fm, callback, message, negative, 0, 0);
	}


	public static void Show(FragmentManager fm, Callback callback, int message)
	{
		Show(fm, callback, message, 0, 0, 0);
	}


	/**
	 * Keys "1" to "4" hold message, negative label, title and icon in that order; onCreateDialog
	 * must read the same keys.
	 */
	public static DialogPermission newInstance(int strMessage, int strNegative, int strTitle, int imgIcon)
	{
		Bundle arg = new Bundle();
		arg.putInt("1", strMessage);
		arg.putInt("2", strNegative);
		arg.putInt("3", strTitle);
		arg.putInt("4", imgIcon);
		DialogPermission f = new DialogPermission();
		f.setArguments(arg);
		return f;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();

		if (args == null)
		{
			args = new Bundle();
		}
		// R.string.NULL applies only when a key is missing; newInstance always stores all four
		// keys, zeros included.
		int strMessage	= args.getInt("1", R.string.NULL);
		int strNegative	= args.getInt("2", R.string.NULL);
		int strTitle	= args.getInt("3", R.string.NULL);
		int imgIcon		= args.getInt("4", R.string.NULL);

		Log.d(TAG, "★onCreateDialog()" + strMessage);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// The message gets no positive check, so callers must pass a real string id.
		alertDialogBuilder.setMessage(strMessage);
		alertDialogBuilder.setPositiveButton(R.string.permit, new OnClickPositive());
		if (strNegative > 0)
		{
			alertDialogBuilder.setNegativeButton(strNegative, new OnClickNegative());
		}
		if (strTitle > 0)
		{
			alertDialogBuilder.setTitle(strTitle);
		}
		if (imgIcon > 0)
		{
			alertDialogBuilder.setIcon(imgIcon);
		}
		return alertDialogBuilder.create();
	}


	protected class OnClickPositive implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dismiss();
			// A dialog the system recreated has lost the callback given to Show, so it runs the default.
			if (callback == null) { callback = callbackDefault; }
			callback.doSetup();
		}

	}


	protected class OnClickNegative implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dismiss();
		}

	}


	Callback callbackDefault = new Callback()
	{

		@Override
		public void doSetup()
		{
			//アプリの詳細画面へ遷移する。
			Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
			// NEW_TASK lets the settings screen start as its own task.
			permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(permissionIntent);
		}
	};


	public interface Callback
	{
		void doSetup();
	}
}
