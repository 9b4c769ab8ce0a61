/*
 * Static helpers that report whether the device has a connected active network, and which language
 * and country it uses.
 */
package co.bralenix.powzysdk_android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Network state and locale of the device, as the SDK sends and checks them.
 */
public class BralenixPhoneData
{
	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static String language()
	{
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The country comes from the context's resource configuration while the language comes from
	 * the default locale, so the two can disagree.
	 */
	public static String country(Context context)
	{
		return context.getResources().getConfiguration().locale.getCountry();
	}
}
