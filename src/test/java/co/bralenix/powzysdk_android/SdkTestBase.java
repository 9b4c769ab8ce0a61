/*
 * Shared setup for the SDK tests. Before each test it starts an SdkRestServer with one key pair,
 * five units and one zipped bundle, points the SDK at it, clears the SDK's shared HTTP connection
 * and builds a Host that records every callback. The helpers act as host and user. connect and
 * offer wait on the server or a callback, and showUnit builds the screen the SDK started. answer,
 * clickable and finishAndReturn find views by walking the view tree.
 */
package co.bralenix.powzysdk_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.bralenix.powzysdk_android.stubserver.SdkRestServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A host activity, the stand-in server with four units, and the steps a host and a user take. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase
{
	/**
	 * DEV maps to APP in the server's key map, and the token test shows another developer key gets
	 * no token.
	 */
	static final String DEV = "dev-key", APP = "app-key";
	/**
	 * The correct answers are ID 12, text 4, and ID 21, text blue, and answer picks them by their
	 * text.
	 */
	static final String Q1 = "{'Text':'2 + 2 = ?','CorrectAnswerID':12,'Answers':[{'ID':11,'Answer':'3'},{'ID':12,'Answer':'4'},{'ID':13,'Answer':'5'}]}";
	static final String Q2 = "{'Text':'The sky is','CorrectAnswerID':21,'Answers':[{'ID':21,'Answer':'blue'},{'ID':22,'Answer':'green'}]}";

	SdkRestServer server;
	ActivityController<Host> host;
	BralenixStorage storage;
	List<String> events;

	/**
	 * Records each callback as a string in events, a copy-on-write list, so it can be read while
	 * callbacks add to it.
	 */
	public static class Host extends Activity implements BralenixConnectionNotifier, BralenixTaskNotifier, BralenixOfferAvailableForItemNotifier
	{
		final List<String> events = new CopyOnWriteArrayList<>();
		/**
		 * Forwards onResume to the SDK as a host must, so pausing and resuming host is how tests
		 * make the SDK report a stored result.
		 */
		@Override protected void onResume() { super.onResume(); BralenixSDK.onResume(this); }
		public void didConnectSuccessfully() { events.add("didConnectSuccessfully"); }
		public void didConnectUnsuccessfully() { events.add("didConnectUnsuccessfully"); }
		public void didSuccessfullyEndTask(String id) { events.add("didSuccessfullyEndTask " + id); }
		public void didUnsuccessfullyEndTask(String id) { events.add("didUnsuccessfullyEndTask " + id); }
		public void noInternetNetworkAvailable() { events.add("noInternetNetworkAvailable"); }
		public void hasOfferAvailable(boolean has, String id) { events.add("hasOfferAvailable " + has + " " + id); }
	}

	@Before
	public void startServerAndHost() throws Exception
	{
		// lost-game-item names lost.zip, which is not among the bundles. game.zip holds two
		// entries that climb out with ..
		server = new SdkRestServer(Map.of(DEV, APP), Map.of(
				"video-item", new JSONObject("{'VideoUnit':{'ID':1,'Name':'Clip','URL':'http://media.example/clip.mp4'}}"),
				"mixed-item", new JSONObject("{'VideoQuestionUnit':{'ID':2,'Name':'Clip quiz','URL':'http://media.example/clip.mp4','Questions':[" + Q1 + "]}}"),
				"quiz-item", new JSONObject("{'QuestionUnit':{'ID':3,'Name':'Quiz','Questions':[" + Q1 + "," + Q2 + "]}}"),
				"game-item", new JSONObject("{'HTML5Unit':{'ID':4,'Name':'Game','BundleName':'game.zip'}}"),
				"lost-game-item", new JSONObject("{'HTML5Unit':{'ID':5,'Name':'Lost game','BundleName':'lost.zip'}}")),
				Map.of("game.zip", zip("index.html", "js/game.js", "../outside.html", "../../escape.txt")));
		BralenixSDK.SERVER_PATH = server.start();
		Field shared = BralenixSDK.class.getDeclaredField("httpConnection"); // made once per process, with the first context
		shared.setAccessible(true);
		// Setting the static field to null lets it be made again with this test's host.
		shared.set(null, null);
		// setup runs onCreate through onResume, so BralenixSDK.onResume has already run once
		// before any test step.
		host = Robolectric.buildActivity(Host.class).setup();
		events = host.get().events;
		storage = new BralenixStorage(host.get());
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	Host hostActivity()
	{
		return host.get();
	}

	void connect() throws Exception
	{
		// Each setDeveloperKey makes the server record one more locale, so a count rising from,
		// say, 1 to 2 marks the connect as done.
		int locales = server.locales.size();
		BralenixSDK.setDeveloperKey(hostActivity(), DEV, APP, hostActivity());
		waitFor(() -> server.locales.size() > locales);
	}

	/** Asks for an offer and waits for the answer; background tasks started before it have ended by then. */
	boolean offer(String item) throws Exception
	{
		int n = events.size();
		BralenixSDK.hasOfferAvailableForItem(hostActivity(), item, hostActivity());
		// The first callback after index n is taken as the answer, and only the exact true string
		// for this item counts as an offer.
		waitFor(() -> events.size() > n);
		return events.get(n).equals("hasOfferAvailable true " + item);
	}

	BralenixUnitActivity showUnit(String item, Predicate<BralenixUnitActivity> ready) throws Exception
	{
		BralenixSDK.showUnitForItem(hostActivity(), item, hostActivity());
		// The SDK only records the intent, so the unit screen is built here, and ready decides
		// when its content has loaded.
		Intent intent = shadowOf(hostActivity()).getNextStartedActivity();
		BralenixUnitActivity unit = Robolectric.buildActivity(BralenixUnitActivity.class, intent).setup().get();
		waitFor(() -> ready.test(unit));
		return unit;
	}

	static boolean html5Loaded(BralenixUnitActivity a)
	{
		return a.html5WebView != null && shadowOf(a.html5WebView).getLastLoadedUrl() != null;
	}

	void endVideo(BralenixUnitActivity a)
	{
		// Fires the video view's prepared listener and then its completion listener directly, with
		// a null player, as if the clip had played to its end.
		shadowOf(a.videoView).getOnPreparedListener().onPrepared(null);
		shadowOf(a.videoView).getOnCompletionListener().onCompletion(null);
	}

	static void answer(Activity a, String answer)
	{
		((ViewGroup) text(a, answer).getParent()).getChildAt(0).performClick();
		text(a, "Send").performClick();
	}

	/** Checks the finish image, taps it, brings the host back and returns what the host was told then. */
	String finishAndReturn(Activity a, boolean success)
	{
		// The first image view is taken as the finish image and compared pixel for pixel with the
		// congratulation or sorry bitmap.
		ImageView image = (ImageView) views(a).stream().filter(v -> v instanceof ImageView).findFirst().get();
		BralenixData data = new BralenixData();
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(success ? data.getCongratulationImage() : data.getSorryImage()));
		clickable(a).performClick();
		assertTrue(a.isFinishing());
		int n = events.size();
		host.pause().resume();
		// Joined with commas; an empty string means the host was told nothing.
		return String.join(",", events.subList(n, events.size()));
	}

	static View clickable(Activity a)
	{
		// The first view with a click listener in breadth-first order; it throws when no view has
		// one.
		return views(a).stream().filter(View::hasOnClickListeners).findFirst().get();
	}

	static TextView text(Activity a, String text)
	{
		return (TextView) views(a).stream().filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).findFirst().orElse(null);
	}

	static List<View> views(Activity a)
	{
		List<View> all = new ArrayList<>();
		// Breadth-first walk from the content view: taking from the head keeps a queue, so parents
		// come before their children.
		List<View> open = new ArrayList<>(List.of(a.findViewById(android.R.id.content)));
		while (!open.isEmpty())
		{
			View v = open.remove(0);
			all.add(v);
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
				open.add(((ViewGroup) v).getChildAt(i));
		}
		return all;
	}

	/** Runs the main looper until done holds; background tasks run on their own threads. */
	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Up to 500 rounds of idling and 20 ms sleeps, about ten seconds, before it fails with
		// timed out. A condition that is already true returns without idling.
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 500);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static byte[] zip(String... names) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (String name : names)
			{
				// Names are stored as given, .. included, with no directory entries, and each
				// entry holds <html>name</html>.
				zip.putNextEntry(new ZipEntry(name));
				zip.write(("<html>" + name + "</html>").getBytes());
			}
		}
		return bytes.toByteArray();
	}
}
