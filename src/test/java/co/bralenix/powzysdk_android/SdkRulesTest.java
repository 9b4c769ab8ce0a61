/*
 * Tests the rules under the SDK jobs against the local server. A rejected token is dropped and one
 * new token is asked for, and the completed-actions queue is sent in runs of three and pruned.
 * HTML5 bundles unzip only inside their unit folder, and without a network nothing is requested.
 */
package co.bralenix.powzysdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on: token retry, the upload queue, bundle unzipping, no network. */
public class SdkRulesTest extends SdkTestBase
{
	@Test
	public void invalidTokenIsDroppedAndAskedForOnceMore() throws Exception
	{
		connect();
		// A token the server does not know makes the first offer request fail. A second token is
		// then issued and the offer still answers true.
		storage.setToken("stale");
		assertTrue(offer("quiz-item"));
		assertEquals(2, server.tokens.size());

		// With unknown keys no token is issued, so the offer path is requested exactly twice, the
		// answer is false and the token count stays at 2.
		BralenixSDK.setDeveloperKey(hostActivity(), "unknown-key", APP, hostActivity()); // the server gives no token for these
		int asked = offerRequests();
		assertFalse(offer("quiz-item"));
		assertEquals(asked + 2, offerRequests());
		assertEquals(2, server.tokens.size());
	}

	private int offerRequests()
	{
		return (int) server.requests.stream().filter(r -> r.endsWith("hasUnitForItemID/quiz-item")).count();
	}

	@Test
	public void uploadSendsAtMostThreeQueuedUnitsARunAndKeepsARejectedOne() throws Exception
	{
		// Five queued units: the first run sends 1, 2 and 3 and leaves 4 and 99. The second run
		// sends 4, and 99, rejected by the server, stays queued alone.
		JSONArray queue = actions(1, 2, 3, 4, 99); // the server holds no unit 99
		storage.setCompletedActions(new JSONObject().put("CompletedActions", queue).toString());

		connect();
		offer("quiz-item"); // runs after the upload task
		assertEquals(3, server.servedUnits.size());
		assertEquals(2, queued().length());

		connect();
		offer("quiz-item");
		assertEquals(4, server.servedUnits.size());
		assertEquals(1, queued().length());
		assertEquals(99, queued().getJSONObject(0).getInt("UnitID"));
	}

	@Test
	public void uploadDropsOnlyTheQueuedUnitsThatLackAField() throws Exception
	{
		JSONArray queue = actions(1, 2, 3, 4);
		// Unit 1 loses its UnitID and unit 3 its EndDate, so only 2 and 4 reach the server and the
		// queue ends as an empty string.
		queue.getJSONObject(0).remove("UnitID");
		queue.getJSONObject(2).remove("EndDate");
		storage.setCompletedActions(new JSONObject().put("CompletedActions", queue).toString());

		connect();
		offer("quiz-item");
		assertEquals("[2, 4]", server.servedUnits.stream().map(u -> u.optInt("UnitID")).toList().toString());
		assertEquals("", storage.getCompletedActions());
	}

	/**
	 * Each entry has all five fields set, for example unit 2 with ItemID item2.
	 */
	private static JSONArray actions(int... unitIDs) throws Exception
	{
		JSONArray queue = new JSONArray();
		for (int unitID : unitIDs)
			queue.put(new JSONObject().put("UnitID", unitID).put("ItemID", "item" + unitID).put("Success", true)
					.put("StartDate", "01/01/2024 - 10:00:00").put("EndDate", "01/01/2024 - 10:01:00"));
		return queue;
	}

	private JSONArray queued() throws Exception
	{
		// Throws when the queue is stored as an empty string, so it is called only while entries
		// remain.
		return new JSONObject(storage.getCompletedActions()).getJSONArray("CompletedActions");
	}

	@Test
	public void bundleEntriesOutsideTheUnitFolderAreSkippedAndCloseFails() throws Exception
	{
		connect();
		BralenixUnitActivity a = showUnit("game-item", SdkTestBase::html5Loaded);
		File folder = hostActivity().getDir("html5files", Context.MODE_PRIVATE);
		assertTrue(new File(folder, "game/index.html").exists());
		assertTrue(new File(folder, "game/js/game.js").exists()); // in a folder with no entry of its own
		// The zip also holds ../outside.html and ../../escape.txt; neither may be written, one
		// being above the unit folder and one above html5files.
		assertFalse(new File(folder, "outside.html").exists());
		assertFalse(new File(folder.getParentFile(), "escape.txt").exists());
		clickable(a).performClick(); // the Close image
		assertEquals("didUnsuccessfullyEndTask game-item", finishAndReturn(a, false));
	}

	@Test
	public void aBundleTheServerDoesNotGiveClosesTheScreen() throws Exception
	{
		connect();
		// lost.zip is not served, so the screen closes with type -2 stored, no web view and no
		// bundle file on disk.
		BralenixUnitActivity a = showUnit("lost-game-item", u -> u.isFinishing());
		assertTrue(storage.getUnit().contains("\"type\":-2"));
		assertEquals(null, a.html5WebView);
		assertFalse(new File(hostActivity().getDir("html5files", Context.MODE_PRIVATE), "lost/lost.zip").exists());
	}

	@Test
	public void withoutNetworkNothingIsAskedAndTheHostIsTold() throws Exception
	{
		BralenixSDK.showUnitForItem(hostActivity(), "quiz-item", hostActivity()); // online: the unit screen is started
		shadowOf(hostActivity()).getNextStartedActivity();
		storage.setUnit("{\"ID\":\"quiz-item\", \"type\":-2 }"); // what the unit screen leaves when it gets no unit
		// Clearing the active network makes BralenixPhoneData.isNetworkAvailable false for the
		// rest of the test.
		shadowOf((ConnectivityManager) hostActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		host.pause().resume();
		BralenixSDK.setDeveloperKey(hostActivity(), DEV, APP, hostActivity());
		BralenixSDK.hasOfferAvailableForItem(hostActivity(), "quiz-item", hostActivity());
		BralenixSDK.showUnitForItem(hostActivity(), "quiz-item", hostActivity());
		// One event per call, in order: the resume reports no network, connect still succeeds, the
		// offer answers false, and showing a unit reports no network again.
		assertEquals(List.of("noInternetNetworkAvailable", "didConnectSuccessfully", "hasOfferAvailable false quiz-item",
				"noInternetNetworkAvailable"), events);
		assertNull(shadowOf(hostActivity()).getNextStartedActivity());
		assertTrue(server.requests.isEmpty());
	}
}
