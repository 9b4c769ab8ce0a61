package co.bralenix.powzysdk_android.example;

import android.app.Activity;
import android.os.Bundle;

import co.bralenix.powzysdk_android.BralenixConnectionNotifier;
import co.bralenix.powzysdk_android.BralenixOfferAvailableForItemNotifier;
import co.bralenix.powzysdk_android.BralenixSDK;
import co.bralenix.powzysdk_android.BralenixTaskNotifier;

/**
 * Example of a host app's screen: it connects with its keys, asks whether "item1" can be earned
 * through a unit, shows the unit if so, and hands its onResume to the SDK, which then reports how
 * the unit ended. Each callback is printed.
 */
public class ExampleHostActivity extends Activity
		implements BralenixConnectionNotifier, BralenixOfferAvailableForItemNotifier, BralenixTaskNotifier
{
	public static final String DEVELOPER_KEY = "example-developer-key";
	public static final String APPLICATION_KEY = "example-application-key";
	public static final String ITEM = "item1";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity is its own notifier, so the connect result arrives in
		// didConnectSuccessfully or didConnectUnsuccessfully.
		BralenixSDK.setDeveloperKey(this, DEVELOPER_KEY, APPLICATION_KEY, this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The SDK reports a stored unit result from here, once, and then clears it. Without this
		// call the host hears the result only at its next connect.
		BralenixSDK.onResume(this);
	}

	public void didConnectSuccessfully()
	{
		System.out.println("didConnectSuccessfully");
		// The offer is asked for only after a successful connect. The answer comes back in
		// hasOfferAvailable.
		BralenixSDK.hasOfferAvailableForItem(this, ITEM, this);
	}

	public void hasOfferAvailable(boolean hasOfferAvailable, String itemID)
	{
		System.out.println("hasOfferAvailable " + hasOfferAvailable + " " + itemID);
		// A unit is shown only when the server has one for the item. Without one, the unit screen
		// would close at once.
		if (hasOfferAvailable)
			BralenixSDK.showUnitForItem(this, itemID, this);
	}

	public void didConnectUnsuccessfully() { System.out.println("didConnectUnsuccessfully"); }
	public void didSuccessfullyEndTask(String itemID) { System.out.println("didSuccessfullyEndTask " + itemID); }
	public void didUnsuccessfullyEndTask(String itemID) { System.out.println("didUnsuccessfullyEndTask " + itemID); }
	public void noInternetNetworkAvailable() { System.out.println("noInternetNetworkAvailable"); }
}
