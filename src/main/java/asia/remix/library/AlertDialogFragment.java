/*
 * Dialog fragment showing a title, a message and one closing button, each given as a string
 * resource id. newInstance stores the three ids in the fragment's arguments, so a recreated
 * fragment rebuilds the same dialog in onCreateDialog.
 */
package asia.remix.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment
{

	private static final String TAG = "AlertDialogFragment";


	public static AlertDialogFragment newInstance(int title, int message, int negative)
	{
		Bundle arg = new Bundle();
		arg.putInt("title", title);
		arg.putInt("message", message);
		arg.putInt("negative", negative);
		AlertDialogFragment f = new AlertDialogFragment();
		f.setArguments(arg);
		return f;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		// Without arguments each getInt below returns 0, which is never a valid resource id.
		if (args == null)
		{
			args= new Bundle();
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(args.getInt("title"));
		alertDialogBuilder.setMessage(args.getInt("message"));
		alertDialogBuilder.setNegativeButton(args.getInt("negative"), new OnClickNegative());
		return alertDialogBuilder.create();
	}


	protected class OnClickNegative implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Cancelling closes the dialog the same way the back key does.
			dialog.cancel();
		}

	}
}
