/*
 * Each test connects the host from SdkTestBase to the local server, then drives one path of a
 * unit. The paths run from the offer check through questions, video or an HTML5 game. Each test
 * checks the callbacks the host receives, what the server records and what is left in
 * BralenixStorage.
 */
package co.bralenix.powzysdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import co.bralenix.powzysdk_android.openUDID.OpenUDID_manager;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The SDK's calls, made as a host makes them, against the stand-in server. */
public class SdkJobsTest extends SdkTestBase
{
	@Test
	public void connectReportsAnEarlierResultOnceAndSendsTheLocale() throws Exception
	{
		// A result left from an earlier run, type -1, is reported as failed before the connect
		// callback, then cleared to an empty string.
		storage.setUnit("{\"ID\":\"item9\", \"type\":-1 }");
		connect();
		assertEquals(List.of("didUnsuccessfullyEndTask item9", "didConnectSuccessfully"), events);
		assertEquals("", storage.getUnit());
		// The token the server issued maps to a record holding the device identifier the SDK sent.
		assertEquals(OpenUDID_manager.getOpenUDID(), server.tokens.get(storage.getToken()).getString("DeviceIdentifier"));
		assertEquals(Locale.getDefault().getLanguage(), server.locales.get(0).getString("LanguageCode"));

		// With a null notifier no callback can be checked, so the second locale request is the
		// only sign the call ran.
		BralenixSDK.setDeveloperKey(hostActivity(), DEV, APP, null); // a host may pass no notifier
		waitFor(() -> server.locales.size() == 2);
	}

	@Test
	public void offerCheck() throws Exception
	{
		connect();
		assertTrue(offer("quiz-item"));
		assertFalse(offer("no-such-item"));
	}

	@Test
	public void questionsAnsweredRightSucceedAndAreReported() throws Exception
	{
		connect();
		// Q1's right answer is 4 and Q2's is blue, so both answers are correct and the server
		// records unit 3 as consumed.
		BralenixUnitActivity a = showUnit("quiz-item", u -> text(u, "Send") != null);
		answer(a, "4");
		answer(a, "blue");
		assertEquals("didSuccessfullyEndTask quiz-item", finishAndReturn(a, true));
		waitFor(() -> server.servedUnits.size() == 1);
		assertEquals(3, server.servedUnits.get(0).getInt("UnitID"));
		assertTrue(server.servedUnits.get(0).getBoolean("Consumed"));
	}

	@Test
	public void videoThenAWrongAnswerFails() throws Exception
	{
		connect();
		BralenixUnitActivity a = showUnit("mixed-item", u -> u.videoStarted);
		endVideo(a);
		// 5 is answer 13 while Q1 wants 12, so the mixed unit fails after its video ends.
		answer(a, "5");
		assertEquals("didUnsuccessfullyEndTask mixed-item", finishAndReturn(a, false));
	}

	@Test
	public void videoPlayedToItsEndSucceeds() throws Exception
	{
		connect();
		BralenixUnitActivity a = showUnit("video-item", u -> u.videoStarted);
		assertEquals("http://media.example/clip.mp4", a.videoUrl);
		endVideo(a);
		assertEquals("didSuccessfullyEndTask video-item", finishAndReturn(a, true));
	}

	@Test
	public void html5GameReportingSuccessSucceeds() throws Exception
	{
		connect();
		// The game's index must be loaded from the unzipped bundle. Success is signalled by
		// loading the gameEnded URL and driving progress to 100.
		BralenixUnitActivity a = showUnit("game-item", SdkTestBase::html5Loaded);
		File index = new File(hostActivity().getDir("html5files", Context.MODE_PRIVATE), "game/index.html");
		assertEquals("file://" + index, shadowOf(a.html5WebView).getLastLoadedUrl());
		a.html5WebView.loadUrl("http://games.example/gameEnded?success=true");
		shadowOf(a.html5WebView).getWebChromeClient().onProgressChanged(a.html5WebView, 100);
		assertEquals("didSuccessfullyEndTask game-item", finishAndReturn(a, true));
	}

	@Test
	public void noUnitForTheItemClosesTheScreen() throws Exception
	{
		connect();
		showUnit("no-such-item", u -> u.isFinishing());
		assertTrue(storage.getUnit().contains("\"type\":-2"));

		// started with no unit type: it closes as well
		BralenixUnitActivity untyped = Robolectric.buildActivity(BralenixUnitActivity.class,
				new Intent(hostActivity(), BralenixUnitActivity.class).putExtra("itemID", "quiz-item")).setup().get();
		offer("quiz-item"); // answered after the screen's own tasks have ended
		assertTrue(untyped.isFinishing());
	}

	@Test
	public void onResumeReportsTheStoredResultOnce() throws Exception
	{
		// The unit screen is never built: the host is only passed as the notifier, and the stored
		// result is written by hand. Two resumes must give one callback and leave storage empty.
		BralenixSDK.showUnitForItem(hostActivity(), "quiz-item", hostActivity());
		storage.setUnit("{\"ID\":\"quiz-item\", \"type\":1 }");
		host.pause().resume();
		host.pause().resume();
		assertEquals(List.of("didSuccessfullyEndTask quiz-item"), events);
		assertEquals("", storage.getUnit());
	}
}
