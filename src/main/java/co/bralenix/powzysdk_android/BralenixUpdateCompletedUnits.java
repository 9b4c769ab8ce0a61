/*
 * Uploads the queue of completed unit actions kept in BralenixStorage to the server, in a
 * background task started as soon as the object is constructed. The queue is JSON
 * {"CompletedActions":[...]}, and each entry holds UnitID, ItemID, Success, StartDate and EndDate.
 * Each pass sends the first entry and, once it is accepted, rewrites storage with the rest. At
 * most three entries are sent per run, so a longer queue finishes on a later run.
 */
package co.bralenix.powzysdk_android;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BralenixUpdateCompletedUnits
{
	protected BralenixUpdateCompletedUnits(Context context)
	{
		UpdateCompletedUnitsTask updateCompletedUnitsTask = new UpdateCompletedUnitsTask();
		updateCompletedUnitsTask.context = context;
		updateCompletedUnitsTask.execute();
	}

	/**
	 * An action that lacks one of the five fields can never be sent.
	 */
	private static boolean lacksField(JSONObject action)
	{
		// isNull is true both for a missing key and for a JSON null value.
		return action.isNull("UnitID") || action.isNull("ItemID") || action.isNull("Success") || action.isNull("StartDate") || action.isNull("EndDate");
	}

	private class UpdateCompletedUnitsTask extends AsyncTask<String, Void, String> 
	{  
		Context context;
		BralenixHttpConnection httpConnection;
		@Override
		protected String doInBackground(String... params) 
		{
			try 
			{
				// The network is checked on the background thread before storage is read.
				if(BralenixPhoneData.isNetworkAvailable(context))
				{
					BralenixStorage storage = new BralenixStorage(context);
					String completedActionsString = storage.getCompletedActions();

					// At most three passes run; a failed send retries the same first entry on the
					// next pass. Example: with three entries, the passes send the first, the
					// second and then the third, the last through the single-entry branch.
					for(int x = 0; x < 3; x++)
					{
						if(completedActionsString == null || completedActionsString.length() == 0)
							return "Completed";
						
						JSONObject completedActions = new JSONObject(completedActionsString);
						JSONArray jArray = new JSONArray();
						// A queue without the array gives an empty one, which neither branch
						// handles, so the loop just runs out.
						if(!completedActions.isNull("CompletedActions"))
							jArray = completedActions.getJSONArray("CompletedActions");
	
						if(httpConnection == null)
							httpConnection = new BralenixHttpConnection(context);
	
						if(jArray.length() == 1)
						{
							JSONObject jObject = jArray.getJSONObject(0);
	
							// The queue is cleared, and the getter below then throws JSONException
							// for the missing field, which ends the task through the outer catch.
							if(lacksField(jObject))
							{
								storage.setCompletedActions("");
							}
	
							// Cleared only when the server accepts the action; otherwise the entry
							// stays for a later run, since this branch returns after one try.
							if(httpConnection.completedUnit(jObject.getInt("UnitID"), jObject.getString("ItemID"), jObject.getBoolean("Success"), jObject.getString("StartDate"), jObject.getString("EndDate")))
							{
								storage.setCompletedActions("");
							}
	
							return "Completed";
						}
	
						else if(jArray.length() > 1)
						{
							JSONObject jObject = new JSONObject();
							JSONArray complitedActions = new JSONArray();
	
							JSONObject firstAction = jArray.getJSONObject(0);

							// A first action that lacks a field is not sent but dropped like a sent
							// one, so the rest of the queue is kept.
							if(lacksField(firstAction) || httpConnection.completedUnit(firstAction.getInt("UnitID"), firstAction.getString("ItemID"), firstAction.getBoolean("Success"), firstAction.getString("StartDate"), firstAction.getString("EndDate")))
							{
								// Cleared first, then rewritten with the remaining entries; an entry
								// that lacks a field is left out, so it cannot stop the copy.
								storage.setCompletedActions("");
	
	
								// Rebuilds each remaining entry from its five fields, so any other
								// keys are dropped.
								for(int i = 1; i < jArray.length(); i++)
								{
									JSONObject jOldObject = jArray.getJSONObject(i);
									if(lacksField(jOldObject))
										continue;
	
									JSONObject jNewObject = new JSONObject();
									jNewObject.put("UnitID", jOldObject.getInt("UnitID"));
									jNewObject.put("ItemID", jOldObject.getString("ItemID"));
									jNewObject.put("Success", jOldObject.getBoolean("Success"));
									jNewObject.put("StartDate", jOldObject.getString("StartDate"));
									jNewObject.put("EndDate", jOldObject.getString("EndDate"));
	
									complitedActions.put(jNewObject);
								}
	
								jObject.put("CompletedActions", complitedActions);
								storage.setCompletedActions(jObject.toString());
								// continue with the remaining actions on the next pass
								completedActionsString = jObject.toString();
							}
						}
	
					}
				}
			} 
			catch (JSONException e) 
			{

			}
			return "Completed";
		}
	}
}
