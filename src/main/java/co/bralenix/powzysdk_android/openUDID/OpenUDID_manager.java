package co.bralenix.powzysdk_android.openUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device identifier: made once, kept in the app's preferences and read back on each sync.
 */
public class OpenUDID_manager
{
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	private static String openUDID;

	public static void sync(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The first sync makes a random UUID and stores it. Later syncs, even in a new process,
		// read the same value back.
		String id = prefs.getString(PREF_KEY, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			// commit writes before returning, so the id is stored by the time sync ends.
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		openUDID = id;
	}

	public static boolean isInitialized()
	{
		// False until sync has run once in this process.
		return openUDID != null;
	}

	public static String getOpenUDID()
	{
		return openUDID;
	}
}
