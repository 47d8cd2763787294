/*
 * Static helpers that read and write single values in one private SharedPreferences file named
 * "Preferences", with String, float, int and boolean overloads chosen by the type of the default
 * or value argument. Each setter opens an editor and calls commit, which writes to disk before
 * returning.
 */
package asia.remix.library;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences
{
	static final String TAG = "Preferences";

	/**
	 * Reading a key through an overload of a different type than it was stored with throws
	 * ClassCastException, so each key must keep one type.
	 */
	public static String getPref(Context context, String key, String def)
	{
		return context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString(key, def);
	}

	/**
	 * A null val removes the key, so the String getter then returns its default.
	 */
	public static void setPref(Context context, String key, String val)
	{
		SharedPreferences pre = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pre.edit();
		e.putString(key, val);
		e.commit();
	}

	public static float getPref(Context context, String key, float def)
	{
		return context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getFloat(key, def);
	}

	public static void setPref(Context context, String key, float val)
	{
		SharedPreferences pre = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pre.edit();
		e.putFloat(key, val);
		e.commit();
	}

	public static int getPref(Context context, String key, int def)
	{
		return context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getInt(key, def);
	}

	public static void setPref(Context context, String key, int val)
	{
		SharedPreferences pre = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pre.edit();
		e.putInt(key, val);
		e.commit();
	}

	public static boolean getPref(Context context, String key, boolean def)
	{
		return context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getBoolean(key, def);
	}

	public static void setPref(Context context, String key, boolean val)
	{
		SharedPreferences pre = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pre.edit();
		e.putBoolean(key, val);
		e.commit();
	}
}
