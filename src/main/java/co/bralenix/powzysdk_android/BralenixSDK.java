/*
 * Static entry points of the SDK for the host app: setDeveloperKey registers keys and settles
 * stored state, showUnitForItem opens a unit screen, hasOfferAvailableForItem asks the server, and
 * onResume reports how the last unit ended. The outcome of a unit run comes back through the unit
 * value in BralenixStorage, a small JSON object with an ID and a type. setDeveloperKey and
 * onResume read that value, dispatch it to a notifier and clear it. The static instance is created
 * only in setDeveloperKey and is used to create the inner AsyncTask classes, so setDeveloperKey
 * has to run before hasOfferAvailableForItem.
 */
package co.bralenix.powzysdk_android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import co.bralenix.powzysdk_android.openUDID.OpenUDID_manager;

import org.json.JSONException;
import org.json.JSONObject;


public class BralenixSDK extends Application 
{
	private static BralenixSDK instance;

	private static BralenixHttpConnection httpConnection;
	protected static String VERSION = "v0.4";
	/**
	 * Built from VERSION once, at class initialization; assigning VERSION later does not change
	 * SERVER_PATH.
	 */
	protected static String SERVER_PATH = "https://server.example/api/" + VERSION;

	/**
	 * Set true when a unit screen is requested and false again in onResume.
	 */
	protected static boolean locked = false;

	/**
	 * Kept statically while the unit activity runs, so onResume can report to the notifier that
	 * was passed to showUnitForItem.
	 */
	private static BralenixTaskNotifier taskNotifier;

	protected static BralenixUnitData unitData;

	public static void setDeveloperKey(Context context, String developerKey, String applicationKey, BralenixConnectionNotifier bralenixConnectionNotifier)
	{
		try
		{

			// SetToken and IsOfferAvailableForItem are inner classes, so they need an enclosing
			// instance to be created.
			BralenixSDK.instance = new BralenixSDK();
			
			OpenUDID_manager.sync(context);
	
			BralenixStorage storage = new BralenixStorage(context);
			storage.setUsername(developerKey);
			storage.setLicense(applicationKey);
	
			if(BralenixPhoneData.isNetworkAvailable(context))
			{
				SetToken st = instance.new SetToken();
				st.context = context;
				// The token check runs in the background and is not awaited; setDeveloperKey goes
				// on at once.
				st.execute();
			}
	
			String unit = storage.getUnit();
			if(unit == null || unit.length() == 0 || unit == "")
			{
	
			}
			else
			{
				JSONObject jObject;
				try
				{
					jObject = new JSONObject(unit);
					// getString turns a numeric type into text, so a stored "type":1 and
					// "type":"1" both match. Other types, such as -2, are not reported here but
					// are still cleared below.
					if(jObject.getString("type").equals("1"))
					{
						if(bralenixConnectionNotifier != null)
						{
							try
							{
								bralenixConnectionNotifier.didSuccessfullyEndTask(jObject.getString("ID"));
							}
							catch(Exception e){}
						}
					}
					else if(jObject.getString("type").equals("-1"))
					{
						if(bralenixConnectionNotifier != null)
						{
							try
							{
								bralenixConnectionNotifier.didUnsuccessfullyEndTask(jObject.getString("ID"));
							}
							catch(Exception e){}
						}
					}
			
					// Reached only when the JSON parses and has a "type"; otherwise the
					// JSONException skips the clear and the value is kept.
					storage.setUnit("");
				} 
				catch (JSONException e) {}
			}
	
			if(BralenixPhoneData.isNetworkAvailable(context))
			{
				// The constructor itself starts the background upload of queued completed actions.
				new BralenixUpdateCompletedUnits(context);
			}
			// The notifier may be null, as for the stored result above.
			if(bralenixConnectionNotifier != null)
				bralenixConnectionNotifier.didConnectSuccessfully();
		}
		catch(Exception e)
		{
			// Any exception from the steps above ends up here, including one from OpenUDID or
			// storage, and is reported as an unsuccessful connection.
			Log.e("BralenixLibrary", "BralenixLibrary.setDeveloperKeyAndLicense: Exception:" + e.toString());
			if(bralenixConnectionNotifier != null)
				bralenixConnectionNotifier.didConnectUnsuccessfully();
		}
	}

	private class SetToken extends AsyncTask<String, Void, String> 
	{
		Context context;
		protected String doInBackground(String... params) 
		{
			
			BralenixHttpConnection httpConnction = new BralenixHttpConnection(context);
			httpConnction.checkToken();


			return "Completed";
		}
	}

	public static void showUnitForItem(Context context, String itemID, BralenixTaskNotifier bralenixTaskNotifier )
	{
		// locked is set true just before it is tested, so only the network check below decides the
		// path.
		locked = true;
		taskNotifier = null;
		
		if(locked)
		{
			if(BralenixPhoneData.isNetworkAvailable(context))
			{
				taskNotifier = bralenixTaskNotifier;
				
				// A fresh BralenixUnitData replaces any earlier one; the unit activities read it
				// through the static field.
				unitData = new BralenixUnitData();
	
				Intent i = new Intent(context,BralenixUnitActivity.class);
				// Passes the caller's current orientation, type 1 and the item ID to
				// BralenixUnitActivity.
				i.putExtra("orientation",  context.getResources().getConfiguration().orientation);
				i.putExtra("type", 1);
				i.putExtra("itemID", itemID);
	
				// The context has to be an Activity; any other Context makes this cast throw
				// ClassCastException.
				Activity parentActivity = (Activity) context;
				parentActivity.startActivity(i);
			}
			else
			{
				// Without a network the notifier is called directly, so on this path it must not
				// be null.
				bralenixTaskNotifier.noInternetNetworkAvailable();
			}
		}
	}

	public static void hasOfferAvailableForItem(Context context, String itemID, BralenixOfferAvailableForItemNotifier bralenixOfferAvailableForItemNotifier)
	{
		if(BralenixPhoneData.isNetworkAvailable(context))
		{
			// Uses the instance created by setDeveloperKey.
			IsOfferAvailableForItem isOfferAvailableThread = instance.new IsOfferAvailableForItem();
			isOfferAvailableThread.context = context;
			isOfferAvailableThread.itemID = itemID;
			isOfferAvailableThread.bralenixOfferAvailableForItemNotifier = bralenixOfferAvailableForItemNotifier;
			isOfferAvailableThread.execute();
		}
		else
		{
			bralenixOfferAvailableForItemNotifier.hasOfferAvailable(false, itemID);
		}
	}

	private class IsOfferAvailableForItem extends AsyncTask<String, Void, String> 
	{
		Context context;
		String itemID;
		BralenixOfferAvailableForItemNotifier bralenixOfferAvailableForItemNotifier;
		boolean successful = false;

		protected String doInBackground(String... params) 
		{
			// One connection is created lazily from the first caller's context and kept in the
			// static field for later calls.
			if(httpConnection == null)
				httpConnection = new BralenixHttpConnection(context);

			// The network is checked again on the background thread; if it is gone, successful
			// stays false.
			if(BralenixPhoneData.isNetworkAvailable(context))
			{
				if(httpConnection.getIsOfferAvailableForItem(itemID))
				{
					successful = true;
				}
				else successful = false;
			}

			return "Completed";
		}
		protected void onPostExecute(String result)
		{
			// onPostExecute runs on the main thread, so the notifier is called there with the item
			// ID it asked about.
			if(successful)
			{
				bralenixOfferAvailableForItemNotifier.hasOfferAvailable(true, itemID);
			}
			else
			{
				bralenixOfferAvailableForItemNotifier.hasOfferAvailable(false, itemID);
			}
		}

	}

	public static void onResume(Context context)
	{
		// Cleared before the stored result is reported, so a new unit can be requested.
		locked = false;
		BralenixStorage storage = new BralenixStorage(context);

		String unit = storage.getUnit();
		if(unit == null)
		{

		}
		else if(unit.length() == 0 || unit == "")
		{

		}
		else if(unit != null)
		{
			JSONObject jObject;
			try 
			{
				jObject = new JSONObject(unit);
				if(jObject.getString("type").equals("1"))
				{
					if(taskNotifier != null)
					{
						try
						{
							taskNotifier.didSuccessfullyEndTask(jObject.getString("ID"));
						}
						catch(Exception e){}
					}
				}
				else if(jObject.getString("type").equals("-1"))
				{
					if(taskNotifier != null)
					{
						try
						{
							taskNotifier.didUnsuccessfullyEndTask(jObject.getString("ID"));
						}
						catch(Exception e){}
					}
				}
				else if(jObject.getString("type").equals("-2"))
				{
					
					// BralenixProcessHtmlUnit writes -2 when a bundle fails. It is reported as no
					// network only if the network is down now; otherwise it is dropped without a
					// callback.
					if(taskNotifier != null)
					{
						try
						{
							if(!BralenixPhoneData.isNetworkAvailable(context))
								taskNotifier.noInternetNetworkAvailable();
						}
						catch(Exception e){}
					}
				}

				// Cleared for every parsed type, whether reported or not, so each stored result is
				// delivered at most once.
				storage.setUnit("");

			} 
			catch (JSONException e) {}
		}
	}
}
