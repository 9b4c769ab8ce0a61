/*
 * Encrypts and decrypts strings with a key held in a field, using the algorithm named by algorithm
 * (DES by default). The data is encoded with charsetName, and the ciphertext travels as Base64 in
 * base64Mode. Both directions build the key the same way, so a value decrypts only with the same
 * key, algorithm and Base64 mode used to encrypt it. Either method returns null for null input or
 * on any failure.
 */
package co.bralenix.powzysdk_android;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class BralenixEncryption {
	
	private String charsetName = "UTF8";
	private String algorithm = "DES";
	/**
	 * Base64.DEFAULT inserts line breaks in long output, and decoding must use a compatible mode.
	 */
	private int base64Mode = Base64.DEFAULT;
    private String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    
    /*
     * Getters and setters
     */
    protected String getCharsetName() {
    	return charsetName;
    }
    protected void setCharsetName(String charsetName) {
    	this.charsetName = charsetName;
    }
    protected String getAlgorithm() {
    	return algorithm;
    }
    protected void setAlgorithm(String algorithm) {
    	this.algorithm = algorithm;
    }
    protected int getBase64Mode() {
    	return base64Mode;
    }
    protected void setBase64Mode(int base64Mode) {
    	this.base64Mode = base64Mode;
    }
    
    /*
     * Encrypts the data string and returns it Base64 encoded
     */
    protected String encrypt(String data) {
    	String encryptedData = null;
    	
        // Null data, a null key or any exception in the block leaves the result null, and callers
        // cannot tell which case happened.
        if (ENCRYPTION_KEY != null && data != null) {
            try {
            	// DESKeySpec uses the first 8 bytes of the key; a key shorter than 8 bytes throws
            	// and ends in a null result.
            	DESKeySpec desKeySpec = new DESKeySpec(ENCRYPTION_KEY.getBytes(charsetName));
                SecretKeyFactory secretKeyFactory;
                secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
                SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
                
                byte[] dataBytes = data.getBytes(charsetName);
                
                // A bare algorithm name takes the provider's default mode and padding.
                Cipher cipher = Cipher.getInstance(algorithm);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                
                byte[] doFinal = cipher.doFinal(dataBytes);
                
                encryptedData = Base64.encodeToString(doFinal, base64Mode);
            }
            catch (Exception e) { }
        }
    	
    	return encryptedData;
    }
    
    /*
     * Decrypts a Base64 encoded data string
     */
    protected String decrypt(String data) {
    	String decryptedData = null;
    	
    	if (ENCRYPTION_KEY != null && data != null) {
        	try {
        		// Base64 decoding comes first, so malformed input fails before any key work and
        		// yields null.
        		byte[] dataBytes = Base64.decode(data, base64Mode);
        		
                DESKeySpec desKeySpec = new DESKeySpec(ENCRYPTION_KEY.getBytes(charsetName));
                SecretKeyFactory secretKeyFactory;
                secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
                SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
                Cipher cipher = Cipher.getInstance(algorithm);
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                byte[] dataBytesDecrypted = cipher.doFinal(dataBytes);
                decryptedData = new String(dataBytesDecrypted);
                                
        	}
        	catch (Exception e) {
        	}
    	}
    	
    	return decryptedData;
    }
}
