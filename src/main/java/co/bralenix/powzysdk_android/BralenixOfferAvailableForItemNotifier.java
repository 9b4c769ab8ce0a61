package co.bralenix.powzysdk_android;

/**
 * Protocol for being told whether there is an offer available for the item
 *
 */
public interface BralenixOfferAvailableForItemNotifier {
    /**
     * Tells the delegate that you receive info about if an offer is available for the item
     * @param hasOfferAvailable - whether an offer is available or not
     * @param itemID - the string that identifies the item in the store
     */
    void hasOfferAvailable(boolean hasOfferAvailable, String itemID);
}
