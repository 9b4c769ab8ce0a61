/*
 * Keeps the SDK's persisted values: five strings in the private SharedPreferences file
 * BralenixLibrary, and a brand image map in a private file of its own. Each string is encrypted
 * with BralenixEncryption before it is written under a "BralenixLibrary.<name>" key and decrypted
 * when read. commit() writes the value synchronously before the setter returns. Callers clear a
 * value by setting "", as BralenixSDK does for the unit and BralenixUpdateCompletedUnits does for
 * the completed actions.
 */
package co.bralenix.powzysdk_android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Map;

public class BralenixStorage 
{
	/**
	 * Names the SharedPreferences file; the brand image map goes through openFileOutput instead.
	 */
	private String FILE_NAME = "BralenixLibrary";
	private String FILE_NAME_ALL_UNITS = "BralenixLibraryAllUnits";
	private String FILE_NAME_COSTOMER = "BralenixLibraryCostomer";
	private String FILE_NAME_BRAND_IMAGE_MAP = "BralenixLibraryBrandImageMap";
	
	private SharedPreferences prefs;
	private Context context;
	
	private BralenixEncryption encryption;
	
	public BralenixStorage( Context context )
	{
		this.context = context;
		this.prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	    encryption = new BralenixEncryption();
	}

	public void setToken( String token )
	{
		String encryptedToken = encryption.encrypt( token );
		// commit() blocks until the write is done; its boolean result is not checked.
		prefs.edit().putString( "BralenixLibrary.Token", encryptedToken ).commit();
	}
	
	public String getToken()
	{
		// A missing key gives "" to decrypt, so what an unset value returns depends on
		// BralenixEncryption.
		String encryptedToken = prefs.getString( "BralenixLibrary.Token", "" );
		String token = encryption.decrypt( encryptedToken );
		return token;
	}
	
	/**
	 * Holds one unit result as JSON such as {"ID":"<itemID>","type":-2}; each call replaces the
	 * earlier value.
	 */
	public void setUnit( String unit )
	{
		String encryptedUnit = encryption.encrypt( unit );
		prefs.edit().putString( "BralenixLibrary.Unit", encryptedUnit ).commit();
	}
	
	public String getUnit()
	{
		String encryptedUnit = prefs.getString( "BralenixLibrary.Unit", "" );
		String unit = encryption.decrypt( encryptedUnit );
		return unit;
	}
	
	public void setLicense( String license )
	{
		String encryptedLicense = encryption.encrypt( license );
		prefs.edit().putString( "BralenixLibrary.License", encryptedLicense ).commit();
	}

	public String getLicense()
	{
		String encryptedLicense = prefs.getString( "BralenixLibrary.License", "" );
		String license = encryption.decrypt( encryptedLicense );
		return license;
	}
	
	public void setUsername( String username )
	{
		String encryptedUsername = encryption.encrypt( username );
		prefs.edit().putString( "BralenixLibrary.Username", encryptedUsername ).commit();
	}
	
	public String getUsername()
	{
		String encryptedUsername = prefs.getString( "BralenixLibrary.Username", "" );
		String username = encryption.decrypt( encryptedUsername );
		return username;
	}
	
	/**
	 * Holds the upload queue as JSON with a "CompletedActions" array, which
	 * BralenixUpdateCompletedUnits reads and rewrites.
	 */
	public void setCompletedActions( String completedActions )
	{
		String encryptedCompletedActions = encryption.encrypt( completedActions );
		prefs.edit().putString( "BralenixLibrary.CompletedActions", encryptedCompletedActions ).commit();
	}
	
	public String getCompletedActions()
	{
		String encryptedCompletedActions = prefs.getString( "BralenixLibrary.CompletedActions", "" );
		String completedActions = encryption.decrypt( encryptedCompletedActions );
		return completedActions;
	}
	
	
	/**
	 * Writes the whole map with Java serialization to a private file and replaces its earlier
	 * content. The map and its entries must be serializable; otherwise writeObject throws an
	 * IOException, which is only printed.
	 */
	public void setBrandImageMap( Map<String,String> brandImageMap )
	{
		try 
		{
			
			FileOutputStream fos = context.openFileOutput(FILE_NAME_BRAND_IMAGE_MAP, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
		    os.writeObject( brandImageMap );
		    os.close();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	    
	}
	
	@SuppressWarnings("unchecked")
	public Map<String,String> getBrandImageMap()
	{
		try 
		{
			FileInputStream fis = context.openFileInput(FILE_NAME_BRAND_IMAGE_MAP);
			ObjectInputStream is = new ObjectInputStream(fis);
			// The cast is unchecked, so the key and value types of the map that is read are not
			// verified here.
			Map<String,String> brandImageMap = (Map<String,String>) is.readObject();
			is.close();
			
			return brandImageMap;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (StreamCorruptedException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		// Null when the file was never written or cannot be read or deserialized.
		return null;
	}
}
