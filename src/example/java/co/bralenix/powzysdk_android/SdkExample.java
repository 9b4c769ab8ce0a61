package co.bralenix.powzysdk_android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.bralenix.powzysdk_android.example.ExampleHostActivity;
import co.bralenix.powzysdk_android.stubserver.SdkRestServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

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
		BralenixSDK.SERVER_PATH = server.start();
		try
		{
			ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
			waitFor(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
			Intent intent = shadowOf(host.get()).getNextStartedActivity();
			BralenixUnitActivity unit = Robolectric.buildActivity(BralenixUnitActivity.class, intent).setup().get();
			waitFor(() -> find(unit.findViewById(android.R.id.content), "Send") != null);

			View content = unit.findViewById(android.R.id.content);
			System.out.println("(user: " + unit.unit.questionUnit.questions.get(0).text + " -> 4, Send, tap)");
			((ViewGroup) find(content, "4").getParent()).getChildAt(0).performClick();
			find(content, "Send").performClick();
			tapFinishScreen(unit.findViewById(android.R.id.content));
			host.pause().resume();
		}
		finally
		{
			server.stop();
		}
	}

	private static boolean tapFinishScreen(View view)
	{
		if (view.hasOnClickListeners())
			return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (tapFinishScreen(((ViewGroup) view).getChildAt(i)))
				return true;
		return false;
	}

	private static TextView find(View view, String text)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			if (i == 500)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
