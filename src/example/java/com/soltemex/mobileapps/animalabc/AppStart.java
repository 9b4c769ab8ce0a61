/*
 * Walks the animal app as a user would, one screen after another, and prints what each screen
 * shows. It covers the loading title, the letter grid, and the letter page for C with its audio
 * chain and its next, previous and lock buttons. It then covers the options menu, the settings
 * values and the way home. Each screen is built by hand from the intent the previous screen
 * recorded, through next.
 */
package com.soltemex.mobileapps.animalabc;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

/**
 * Starts the app under Robolectric as the system would: LoadingScreen first, then each activity
 * that a screen starts, tapping through and printing what each screen shows.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		// Gives every media source a 60-second length and no preparation delay, so the shadow
		// player can load the clips the letter page plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity loading = Robolectric.buildActivity(LoadingScreen.class).setup().get();
		View title = ((ViewGroup) loading.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("LoadingScreen: " + ((TextView) title).getText().toString().replace('\n', ' '));
		// LoadingScreen posts its move to the letters after 1000 ms, and idling the looper for one
		// second runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Activity abcd = next(loading);
		GridView letters = (GridView) ((ViewGroup) abcd.findViewById(android.R.id.content)).getChildAt(0);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < letters.getAdapter().getCount(); i++)
			shown.append(letters.getAdapter().getItem(i)).append(' ');
		System.out.println("ABCDScreen: " + shown + "-> tap C");
		// Position 2 in the A-Z adapter is C, which ABCDScreen stores in AnimalABCD.letter before
		// starting FullScreen.
		letters.performItemClick(null, 2, 2);

		FullScreen page = (FullScreen) next(abcd);
		print(page);
		StringBuilder chain = new StringBuilder(AnimalAbcJobsTest.clip());
		// Each idle lets the player start the queued clip and each completion steps to the next,
		// so three rounds record four clip names. The extra completion after the loop ends the
		// chain, which the printed player state shows.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(FullScreen.player).invokeCompletionListener();
			chain.append(" -> ").append(AnimalAbcJobsTest.clip());
		}
		shadowOf(FullScreen.player).invokeCompletionListener();
		System.out.println("  audio: " + chain + " -> " + shadowOf(FullScreen.player).getState());
		page.findViewById(R.id.nextImage).performClick();
		System.out.println("-> Next");
		print(page);
		page.findViewById(R.id.prevImage).performClick();
		System.out.println("-> Prev");
		print(page);
		page.findViewById(R.id.childLock).performClick();
		System.out.println("-> Lock: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

		// The options menu is filled through onPrepareOptionsMenu on a RoboMenu, so clicking its
		// items reaches the page.
		RoboMenu menu = new RoboMenu(page);
		page.onPrepareOptionsMenu(menu);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			items.append(menu.getItem(i).getTitle()).append(" | ");
		System.out.println("  menu: " + items + "-> Settings");
		menu.findMenuItem("Settings").click();
		PreferenceScreen settings = (PreferenceScreen) next(page);
		StringBuilder prefs = new StringBuilder();
		for (String key : new String[] { "Animal_Spelling", "Animal_Sound", "slideShowPref" }) {
			Preference p = settings.findPreference(key);
			// Spelling and sound are two-state preferences and the slideshow pause is a list, so
			// each is read through its own type.
			prefs.append(p.getTitle()).append(" = ").append(p instanceof ListPreference
					? ((ListPreference) p).getValue() : ((TwoStatePreference) p).isChecked()).append("; ");
		}
		System.out.println("PreferenceScreen: " + prefs);

		page.findViewById(R.id.homeSceen).performClick();
		Activity home = next(page);
		System.out.println("-> Home: " + home.getClass().getSimpleName() + " (letter page finishing: "
				+ page.isFinishing() + ")");
	}

	/**
	 * Consumes the next intent that from recorded, then builds, creates and resumes the activity
	 * it names. from must have started one since the last call, or the intent is null.
	 */
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void print(FullScreen page) {
		TextView first = page.findViewById(R.id.firstLetter), rest = page.findViewById(R.id.remainLetter);
		// The resource id the background drawable was created from, printed by its entry name.
		int bg = shadowOf(page.findViewById(R.id.backgroundView).getBackground()).getCreatedFromResId();
		// The first letter is printed alone and again as the start of the name, and the rest is
		// appended only when visible. Colours drop their alpha byte, so blue 0xFF0000FF prints as
		// #0000FF.
		System.out.printf("FullScreen: letter %s, name %s%s, background %s, colours #%06X/#%06X, ad \"%s\"%n",
				first.getText(), first.getText(), rest.getVisibility() == View.VISIBLE ? rest.getText() : "",
				page.getResources().getResourceEntryName(bg), first.getCurrentTextColor() & 0xFFFFFF,
				rest.getCurrentTextColor() & 0xFFFFFF,
				((TextView) ((ViewGroup) page.findViewById(R.id.advertise)).getChildAt(0)).getText());
	}
}
