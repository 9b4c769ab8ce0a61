/*
 * Declares an empty class with no fields or methods of its own.
 */
package co.bralenix.powzysdk_android;

public class BralenixDesignUnit {
}
