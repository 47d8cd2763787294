/*
 * Static file browser built on AlertDialog that walks external storage one folder at a time and
 * reports the result through a Callback. Each public entry point sets the shared fileDirectoryTop,
 * shows the list through file(), and stores a Wrapper that calls the same entry point again.
 * Tapping a folder dismisses the dialog and reopens it through that Wrapper, so the root, and with
 * it where the parent row stops appearing, stays the same while browsing. Because both fields are
 * static, the most recent entry point decides the root for every open browser and for
 * fileDirectoryTop().
 */
package asia.remix.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyDialog
{

	static final String TAG = "MyDialog";

	private static final int REQUEST_PERMIT_INITIAL = 0;
	//パーミッション確認・file()
	private static final int REQUEST_PERMIT_STORAGE_READ = 2000;

	//その他
	private static final int REQUEST_PERMIT_STORAGE_WRITE = 3000;
	private static final int REQUEST_PERMIT_STORAGE_IMAGE = 4000;
	private static final int REQUEST_PERMIT_ACCESS_COARSE_LOCATION = 5000;

	/**
	 * Root of the current browse, where the parent row is hidden; MainActivity also stores it as
	 * the cleared value.
	 */
	private static File fileDirectoryTop;
	private static Wrapper wrapper;


	public interface Callback
	{
		void onResultSelect(File file);

		void onResultClear();

		void onResultCancel();
	}


	/**
	 * Hides entries marked hidden and any whose name starts with a dot; all other folders and
	 * files pass.
	 */
	public static FileFilter filter = new FileFilter()
	{
		@Override
		public boolean accept(File file)
		{
			if ( file.isHidden() )
			{
				return false;
			}

			if ( file.getName().startsWith(".") )
			{
				return false;
			}
			else if (file.isDirectory())
			{
			}
			return true;
		}

	};

	public static File fileDirectoryTop()
	{
		return fileDirectoryTop;
	}


	public static void fileExternalStorageDirectory(Activity activity, Callback callback, File file)
	{
		fileDirectoryTop = Environment.getExternalStorageDirectory();
		// The wrapper is assigned after file() returns, but file() only shows the dialog, so it is
		// in place before any row can be tapped.
		file(activity, callback, file);
		wrapper = new Wrapper()
		{
			@Override
			public void file(Activity activity, Callback callback, File file)
			{
				fileExternalStorageDirectory(activity, callback, file);
			}
		};
	}


	public static void fileExternalStorageDirectoryDCIM(Activity activity, Callback callback, File file)
	{
		fileDirectoryTop = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		file(activity, callback, file);
		wrapper = new Wrapper()
		{
			@Override
			public void file(Activity activity, Callback callback, File file)
			{
				fileExternalStorageDirectoryDCIM(activity, callback, file);
			}
		};
	}


	public static void fileExternalStorageDirectoryMusic(Activity activity, Callback callback, File file)
	{
		fileDirectoryTop = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		file(activity, callback, file);
		wrapper = new Wrapper()
		{
			@Override
			public void file(Activity activity, Callback callback, File file)
			{
				fileExternalStorageDirectoryMusic(activity, callback, file);
			}
		};
	}


	public static void fileExternalStorageDirectoryMovies(Activity activity, Callback callback, File file)
	{
		fileDirectoryTop = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		file(activity, callback, file);
		wrapper = new Wrapper()
		{
			@Override
			public void file(Activity activity, Callback callback, File file)
			{
				fileExternalStorageDirectoryMovies(activity, callback, file);
			}
		};
	}


	public static void fileExternalStorageDirectoryDownload(Activity activity, Callback callback, File file)
	{
		fileDirectoryTop = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		file(activity, callback, file);
		wrapper = new Wrapper()
		{
			@Override
			public void file(Activity activity, Callback callback, File file)
			{
				fileExternalStorageDirectoryDownload(activity, callback, file);
			}
		};
	}


	/**＜interface＞一段下がったラッパー処理を呼び出す。 */
	interface Wrapper
	{
		void file(Activity activity, Callback callback, File file);
	}


	/**
	 * ファイル選択ダイアログを表示する。結果はCallbackで返す。
	 */
	static void file(final Activity activity, final Callback callback, File fileDirectory)
	{
		// Without read permission nothing is shown and no Callback method runs.
		if (!Storage.isPermitStrageReadable(activity, REQUEST_PERMIT_STORAGE_READ) ){ return; }

		// A null start, as for an unset slot, begins at the external storage root; a file start
		// lists its parent, so the browser opens next to the current choice.
		if (fileDirectory == null) { fileDirectory = Environment.getExternalStorageDirectory(); }
		Log.d(TAG, String.format("fileDirectory[%s]", fileDirectory.toString()));

		//ファイルなら親ディレクトリを読み込む
		if (fileDirectory.isFile())
		{
			fileDirectory = fileDirectory.getParentFile();
			Log.d(TAG, String.format("fileDirectory[%s]", fileDirectory.toString()));
		}

		/** ファイル一覧 **/
		final File[] files = fileDirectory.listFiles(filter);

		/** ファイルアクセス権限 **/
		if (files == null)
		{
			// listFiles gives null when the path cannot be read or is not a folder, for example a
			// saved path that no longer exists.
			Toast.makeText(activity, activity.getString(R.string.msgNoAccessStrage), Toast.LENGTH_LONG).show();
			return;
		}

		/** 内容亡し **/
		if (files.length == 0)
		{
			// An empty folder still opens the dialog, so the user can go up, clear or cancel.
			Toast.makeText(activity, activity.getString(R.string.msgNothingFile), Toast.LENGTH_LONG).show();
		}

		//ファイルリスト用で一覧作成
		final List<File> listFile = new ArrayList<>();
		for (File f : files)
		{
			listFile.add(f);
		}

		//Directory, File, name の順にソート
		Collections.sort(listFile, new Comparator<File>()
		{
			// Folders sort before files, and within each group names compare with
			// String.compareTo, which is case-sensitive, so "Zoo" comes before "apple".
			public int compare(File f1, File f2)
			{
				if (f1.isDirectory() && f2.isFile()) { return -1; }
				else if (f1.isFile() && f2.isDirectory()) { return 1; }
				else { return f1.getName().compareTo(f2.getName()); }
			}
		});

		/** 上のディレクトリへ移動 **/
		if (!fileDirectory.equals(fileDirectoryTop) && fileDirectory.getParentFile() != null)
		{
			//先頭に親ディレクトリを追加
			listFile.add(0, fileDirectory.getParentFile());
		}

		/** 名前部分だけをListViewの文字表示に **/
		final String[] listItems = new String[listFile.size()];
		for (int i = 0; i < listFile.size(); i++)
		{
			listItems[i] = listFile.get(i).getName();
		}

		/** 先頭は親ディレクトリ表示 **/
		if (!fileDirectory.equals(fileDirectoryTop) && fileDirectory.getParentFile() != null)
		{
			// Index 0 is relabeled only under the same condition that inserted the parent, so a
			// real entry is never renamed.
			listItems[0] = activity.getString(R.string.parent);
		}

		/** ディレと文字列表示 **/
		new AlertDialog.Builder(activity)
		.setIcon(activity.getResources().getIdentifier("ic_menu_archive", "drawable", "android"))
		.setTitle(fileDirectory.getAbsolutePath())
		.setItems(listItems, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				File file = listFile.get(which);
				Log.d(TAG, "onClick()" + which + "→" + file.toString());
				// Folders, including the parent row, reopen the browser at that folder; only a
				// file ends browsing with onResultSelect.
				if (file.isDirectory())
				{
					dialog.dismiss();
					wrapper.file(activity, callback, file);
				}
				else
				{
					dialog.dismiss();
					if (callback != null) { callback.onResultSelect(file); }
				}

			}
		})
		.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Clear passes no file; the caller decides what an empty choice means.
				if (callback != null) { callback.onResultClear(); }
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (callback != null) { callback.onResultCancel(); }
			}
		})
		.show();
	}
}
