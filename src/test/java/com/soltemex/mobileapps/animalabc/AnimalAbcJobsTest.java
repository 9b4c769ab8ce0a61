/*
 * Tests the animal app screen by screen under Robolectric. Each test sets AnimalABCD.letter and
 * builds FullScreen directly, or starts from the launcher. It then taps, flings, presses keys or
 * picks menu items and checks text, colours, background, audio clip, toast, started intents,
 * preferences and ad requests. The helpers read the current clip from the static player, the shown
 * word from the two letter views, and the next started intent.
 */
package com.soltemex.mobileapps.animalabc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/** What the app does, through its screens as they start each other. */
@RunWith(RobolectricTestRunner.class)
public class AnimalAbcJobsTest {

	@Before
	public void setUp() {
		// Gives every media source 60 s of length and no preparation delay, so the letter page's
		// player can load each clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static FullScreen open(String letter) {
		// The letter is set before building, because the page shows whatever letter is stored when
		// it is created.
		AnimalABCD.letter = letter;
		return Robolectric.buildActivity(FullScreen.class).setup().get();
	}

	static String clip() {
		// The resource entry name of the clip the shared static player was last given.
		return RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(shadowOf(FullScreen.player).getSourceResId());
	}

	/**
	 * The first letter plus the rest of the name when visible: A gives Ant, or just A with
	 * spelling off.
	 */
	static String shown(Activity page) {
		TextView rest = page.findViewById(R.id.remainLetter);
		return ((TextView) page.findViewById(R.id.firstLetter)).getText()
				+ (rest.getVisibility() == View.VISIBLE ? rest.getText().toString() : "");
	}

	static Intent started(Activity from, Class<?> screen) {
		// Consumes the next recorded intent and checks its target, and it throws when none was
		// recorded.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static RoboMenuItem menuItem(FullScreen page, String title) {
		// A new menu on each call, filled by onPrepareOptionsMenu, so titles such as SlideShow
		// reflect the page's state at that moment.
		RoboMenu menu = new RoboMenu(page);
		page.onPrepareOptionsMenu(menu);
		return menu.findMenuItem(title);
	}

	@Test
	public void launcherShowsLettersAndATapOpensTheLetterPage() {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent resolves to LoadingScreen. One second later it has finished and
		// started ABCDScreen with 26 letters, Z at index 25, and tapping index 2 stores C.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoadingScreen.class.getName(), launch.getComponent().getClassName());
		Activity loading = Robolectric.buildActivity(LoadingScreen.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(loading.isFinishing());
		ABCDScreen letters = Robolectric.buildActivity(ABCDScreen.class, started(loading, ABCDScreen.class))
				.setup().get();
		GridView grid = (GridView) ((ViewGroup) letters.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(26, grid.getAdapter().getCount());
		assertEquals("Z", grid.getAdapter().getItem(25));
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("C", AnimalABCD.letter);
		started(letters, FullScreen.class);
	}

	@Test
	public void letterPageShowsTheAnimalAndPlaysItsChain() {
		FullScreen page = open("A");
		assertEquals("Ant", shown(page));
		assertEquals(Color.BLUE, ((TextView) page.findViewById(R.id.firstLetter)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.remainLetter)).getCurrentTextColor());
		assertEquals(R.drawable.imagea,
				shadowOf(page.findViewById(R.id.backgroundView).getBackground()).getCreatedFromResId());
		StringBuilder chain = new StringBuilder(clip());
		// Each round idles so the player starts, checks that it plays, and completes the clip:
		// loadingletter, worda, mute, sounda. The fourth completion leaves the player in END.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(FullScreen.player.isPlaying());
			shadowOf(FullScreen.player).invokeCompletionListener();
			chain.append(' ').append(clip());
		}
		assertEquals("loadingletter worda mute sounda", chain.toString());
		shadowOf(FullScreen.player).invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(FullScreen.player).getState());
	}

	@Test
	public void nextPrevFlingAndBackgroundClickMoveBetweenLetters() {
		FullScreen page = open("B");
		// One completion moves past the first clip, and after next the chain restarts at
		// loadingletter for C.
		shadowOf(FullScreen.player).invokeCompletionListener();
		page.findViewById(R.id.nextImage).performClick();
		assertEquals("Cat", shown(page));
		assertEquals("loadingletter", clip());
		assertEquals(R.drawable.imagec,
				shadowOf(page.findViewById(R.id.backgroundView).getBackground()).getCreatedFromResId());
		page.findViewById(R.id.prevImage).performClick();
		assertEquals("Bear", shown(page));
		// A drag from x 300 to 20 goes to the next letter and one from 20 to 300 goes back. A
		// plain click on the background also goes next.
		fling(page.findViewById(R.id.backgroundView), 300, 20);
		assertEquals("Cat", shown(page));
		fling(page.findViewById(R.id.backgroundView), 20, 300);
		assertEquals("Bear", shown(page));
		page.findViewById(R.id.backgroundView).performClick();
		assertEquals("Cat", shown(page));
	}

	static void fling(View view, float fromX, float toX) {
		// Down, move and up events 20 ms apart along y 100, with the move at the midpoint: 300 to
		// 20 passes 160.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void speakerReplaysTheChain() {
		open("D");
		shadowOf(FullScreen.player).invokeCompletionListener();
		// Two completions leave D's chain at mute. The speaker restarts it at loadingletter, and
		// wordd follows the next completion.
		shadowOf(FullScreen.player).invokeCompletionListener();
		assertEquals("mute", clip());
		FullScreen.soundImageView.performClick();
		assertEquals("loadingletter", clip());
		shadowOf(FullScreen.player).invokeCompletionListener();
		assertEquals("wordd", clip());
	}

	@Test
	public void homeBackKeyAndMenuBackReturnToTheLetters() {
		// way 0 taps home, 1 sends the back key and 2 picks Back in the menu. Each must start
		// ABCDScreen and finish the page.
		for (int way = 0; way < 3; way++) {
			FullScreen page = open("E");
			if (way == 0)
				page.findViewById(R.id.homeSceen).performClick();
			else if (way == 1)
				page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			else
				menuItem(page, "Back").click();
			started(page, ABCDScreen.class);
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void lockTellsItComesLater() {
		open("F").findViewById(R.id.childLock).performClick();
		assertEquals("This feature will be available in next version.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenu() throws Exception {
		FullScreen page = open("A");
		// Share sends the store link as text, More Apps opens a store search, and Settings starts
		// PreferenceScreen.
		menuItem(page, "Share App").click();
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://market.android.com/details?id=com.soltemex.mobileapps.animalabc",
				share.getStringExtra(Intent.EXTRA_TEXT));
		menuItem(page, "More Apps").click();
		assertEquals("market://search?q=Example+Studio&so=1&c=apps",
				shadowOf(page).getNextStartedActivity().getDataString());
		menuItem(page, "Settings").click();
		started(page, PreferenceScreen.class);

		// The same item toggles between SlideShow and Stop SlideShow. While it is on, a thread
		// moves the page from A to Bear and restarts the chain.
		RoboMenuItem slideShow = menuItem(page, "SlideShow");
		slideShow.click();
		assertEquals("Stop SlideShow", slideShow.getTitle());
		Thread show = page.slideShowThread;
		// Polls up to 500 times with 10 ms sleeps, idling the main looper between checks.
		for (int i = 0; i < 500 && !shown(page).equals("Bear"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Bear", shown(page));
		assertEquals("loadingletter", clip());
		slideShow.click();
		assertEquals("SlideShow", slideShow.getTitle());
		// Turning the slideshow off must end its thread within two seconds.
		show.join(2000);
		assertFalse(show.isAlive());

		slideShow.click(); // on and straight off again, before the thread's first pause
		show = page.slideShowThread;
		slideShow.click();
		show.join(2000);
		assertFalse(show.isAlive());
	}

	@Test
	public void settingsDefaultsAndSpellingOffAppliedOnResume() {
		AnimalABCD.letter = "G";
		ActivityController<FullScreen> controller = Robolectric.buildActivity(FullScreen.class).setup();
		FullScreen page = controller.get();
		menuItem(page, "Settings").click();
		// Paused as when the settings screen covers it, so the later resume reapplies the
		// preferences.
		controller.pause();
		PreferenceScreen settings = Robolectric
				.buildActivity(PreferenceScreen.class, started(page, PreferenceScreen.class)).setup().get();
		CheckBoxPreference spelling = (CheckBoxPreference) settings.findPreference("Animal_Spelling");
		assertTrue(spelling.isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("Animal_Sound")).isChecked());
		ListPreference pause = (ListPreference) settings.findPreference("slideShowPref");
		assertEquals("Default", pause.getValue());
		assertEquals("[Default, 12 Sec, 15 Sec]", java.util.Arrays.toString(pause.getEntries()));
		// Row 0 is Animal_Spelling; clicking it clears the checkbox, which is stored as false in
		// the default shared preferences.
		settings.getListView().performItemClick(null, 0, 0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(page).getBoolean("Animal_Spelling", true));
		settings.finish();
		controller.resume();
		// On resume the page hides the rest of the name, leaving G.
		assertEquals("G", shown(page));
	}

	@Test
	public void adBannerReloadsOnEachPageChange() {
		FullScreen page = open("H");
		AdView ad = (AdView) ((ViewGroup) page.findViewById(R.id.advertise)).getChildAt(0);
		// The first request comes from creating the page, and a page change must make a new
		// request object.
		AdRequest first = ad.lastRequest;
		assertNotNull(first);
		assertEquals("Advertisement", ad.getText().toString());
		page.findViewById(R.id.nextImage).performClick();
		assertNotSame(first, ad.lastRequest);
	}
}
