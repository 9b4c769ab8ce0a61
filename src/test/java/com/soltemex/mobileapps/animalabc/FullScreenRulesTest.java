/*
 * Each test stores preferences, opens the page at one letter, then clicks, flings or fires the
 * shared static player's completion listener, and checks the shown text or the last clip against
 * the shared helpers' results.
 */
package com.soltemex.mobileapps.animalabc;

import static com.soltemex.mobileapps.animalabc.AnimalAbcJobsTest.clip;
import static com.soltemex.mobileapps.animalabc.AnimalAbcJobsTest.open;
import static com.soltemex.mobileapps.animalabc.AnimalAbcJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.preference.PreferenceManager;

/** The rules the letter page's jobs rest on: wrap-around, spelling off, sound off. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenRulesTest {

	@Before
	public void setUp() {
		// Gives every clip source a 60000 ms length and no preparation delay, so the shadow player
		// can load whatever file the page asks for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static void set(String key, boolean on) {
		// commit() writes synchronously, so the value is stored before the test opens the page.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(key, on).commit();
	}

	@Test
	public void nextAndPrevWrapAtBothEnds() {
		// Z is the last letter, so next must wrap to the first animal.
		FullScreen page = open("Z");
		page.findViewById(R.id.nextImage).performClick();
		assertEquals("Ant", shown(page));
		page.findViewById(R.id.prevImage).performClick();
		assertEquals("Zebra", shown(page));
		AnimalAbcJobsTest.fling(page.findViewById(R.id.backgroundView), 300, 20);
		assertEquals("Ant", shown(page));
		AnimalAbcJobsTest.fling(page.findViewById(R.id.backgroundView), 20, 300);
		assertEquals("Zebra", shown(page));
	}

	@Test
	public void spellingOffHidesTheNameAndPlaysTheLetterClip() {
		set("Animal_Spelling", false);
		FullScreen page = open("K");
		assertEquals("K", shown(page));
		// Ending the current clip moves the chain on, here to the letter clip.
		shadowOf(FullScreen.player).invokeCompletionListener();
		assertEquals("letterk", clip());
		page.findViewById(R.id.nextImage).performClick();
		assertEquals("L", shown(page));
	}

	@Test
	public void soundOffEndsTheChainAfterTheWord() {
		set("Animal_Sound", false);
		open("M");
		shadowOf(FullScreen.player).invokeCompletionListener();
		assertEquals("wordm", clip());
		// A second ending leaves the clip at wordm and the player in END, since nothing follows
		// the word.
		shadowOf(FullScreen.player).invokeCompletionListener();
		assertEquals("wordm", clip());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(FullScreen.player).getState());
	}
}
