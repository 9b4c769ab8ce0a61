/*
 * Callbacks through which the SDK reports a unit's outcome for an item.
 */
package co.bralenix.powzysdk_android;

public interface BralenixTaskNotifier
{
	void didSuccessfullyEndTask(String itemID);
	void didUnsuccessfullyEndTask(String itemID);
	void noInternetNetworkAvailable();
}
