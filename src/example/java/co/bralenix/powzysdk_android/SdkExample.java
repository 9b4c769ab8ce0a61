/*
 * Drives the example host through one whole unit under Robolectric. A local SdkRestServer gets one
 * key pair and a one-question unit for item1. The host connects and asks for the item. The test
 * builds the unit screen the host started, answers, taps the finish screen and resumes the host so
 * its result callback is printed.
 */
package co.bralenix.powzysdk_android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.bralenix.powzysdk_android.example.ExampleHostActivity;
import co.bralenix.powzysdk_android.stubserver.SdkRestServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleHostActivity under Robolectric against the stand-in server, which holds a
 * one-question unit for item1, and plays the user's part: answer, tap the finish screen, return.
 * Start: mvn -B -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample
{
	@Test
	public void run() throws Exception
	{
		SdkRestServer server = new SdkRestServer(
				Map.of(ExampleHostActivity.DEVELOPER_KEY, ExampleHostActivity.APPLICATION_KEY),
				Map.of(ExampleHostActivity.ITEM, new JSONObject("{'QuestionUnit':{'ID':7,'Name':'Quiz','Questions':"
						+ "[{'Text':'2 + 2 = ?','CorrectAnswerID':2,'Answers':[{'ID':1,'Answer':'3'},{'ID':2,'Answer':'4'}]}]}}")),
				Map.of());
		// Set before the host is built, because the host's onCreate already calls the SDK.
		BralenixSDK.SERVER_PATH = server.start();
		try
		{
			ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
			// Robolectric only records the unit screen's intent. The host starts it after the
			// connect and offer answers arrive, so the test idles until the intent appears.
			SdkTestBase.waitFor(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
			Intent intent = shadowOf(host.get()).getNextStartedActivity();
			BralenixUnitActivity unit = Robolectric.buildActivity(BralenixUnitActivity.class, intent).setup().get();
			SdkTestBase.waitFor(() -> SdkTestBase.text(unit, "Send") != null);

			System.out.println("(user: " + unit.unit.questionUnit.questions.get(0).text + " -> 4, Send, tap)");
			SdkTestBase.answer(unit, "4");
			SdkTestBase.clickable(unit).performClick();
			// Resuming runs the host's onResume, which hands over to BralenixSDK.onResume to
			// report how the unit ended.
			host.pause().resume();
		}
		finally
		{
			server.stop();
		}
	}
}
