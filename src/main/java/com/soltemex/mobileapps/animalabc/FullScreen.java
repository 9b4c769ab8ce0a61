/*
 * Shows one animal letter card at a time and plays a chain of sounds for it. The shared letter in
 * AnimalABCD and its index in the LoadingScreen.position list pick the background image, the
 * caption, the caption colours and the audio. prepare, run from onStart, draws the current card
 * and attaches the button listeners. Next, previous, a background tap, a fling or the slideshow
 * thread each move currentPosition with wrap-around, then redraw through the same steps. The
 * static player is shared by the audio methods, and pause, stop, destroy and every exit path
 * release it and stop the slideshow thread.
 */
package com.soltemex.mobileapps.animalabc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class FullScreen extends Activity implements OnTouchListener,
		OnGestureListener {

	static String LOG_TAG = "FullScreen";
	private AdView adView;
	String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * Listens to the accelerometer; registered in onResume and unregistered in onStop.
	 */
	private ShakeEventListener mSensorListener;
	private SensorManager mSensorManager;
	/**
	 * Both this field and cw point at the activity itself; they are handed to the static audio
	 * methods, which have no instance of their own.
	 */
	Context context = this;
	ContextWrapper cw = this;
	/**
	 * Index of the shown letter in LoadingScreen.position; every navigation path wraps it at both
	 * ends of the list.
	 */
	int currentPosition;
	Animation animation;
	LinearLayout adview = null;
	/**
	 * When false, onKeyDown swallows the back, menu, call, end-call and power keys, and the home
	 * button does nothing; in this class it changes only in changeLockIcon.
	 */
	public static boolean flagChildLock = true;
	LinearLayout background = null;
	TextView firstLetter = null;
	TextView otherLetters = null;
	/**
	 * These views are static so that the static changeLockIcon can reach lockImageView; they are
	 * valid only after onCreate has run.
	 */
	public static ImageView soundImageView = null;
	public static ImageView lockImageView = null;
	public static ImageView homeImageView = null;
	public static ImageView nextImageView = null;
	public static ImageView prevImageView = null;
	public static MenuItem menuItemBack = null;
	public static MenuItem menuSettings = null;
	public static MenuItem menuSlideShow = null;
	public static MenuItem menuShareApp = null;
	public static MenuItem menuMoreApps = null;
	private GestureDetector gestureScanner;
	/**
	 * One player shared by every audio call; each new clip replaces it, so stopPlaying only
	 * reaches the most recent one.
	 */
	static MediaPlayer player;
	Runnable slideShowRunnable = null;
	/**
	 * Volatile because the slideshow thread reads it while the UI thread toggles it; clearing it
	 * makes both the thread loop and myHandler stop redrawing.
	 */
	volatile boolean slideShowOn = false;
	Thread slideShowThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			System.gc();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.full_screen);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSensorListener = new ShakeEventListener();
			// The views are looked up here, before onStart calls prepare, which writes to all of
			// them.
			background = (LinearLayout) findViewById(R.id.backgroundView);
			firstLetter = (TextView) findViewById(R.id.firstLetter);
			otherLetters = (TextView) findViewById(R.id.remainLetter);
			soundImageView = (ImageView) findViewById(R.id.playSound);
			lockImageView = (ImageView) findViewById(R.id.childLock);
			homeImageView = (ImageView) findViewById(R.id.homeSceen);
			nextImageView = (ImageView) findViewById(R.id.nextImage);
			prevImageView = (ImageView) findViewById(R.id.prevImage);
			// Uses this activity as the gesture listener; touches reach it through onTouch, which
			// is set on the background just below.
			gestureScanner = new GestureDetector(this);
			background.setOnTouchListener(this);
			// The banner goes into the advertise layout, and each navigation path later requests a
			// new ad for it.
			adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);
			LinearLayout layoutAd = (LinearLayout) findViewById(R.id.advertise);
			layoutAd.addView(adView);
			adView.loadAd(new AdRequest());
			// Keeps the screen on while this activity is in the window, so a running slideshow is
			// not cut off by the display timeout.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Draws the card for AnimalABCD.letter, starts its audio and attaches the click listeners;
	 * onStart calls it, so returning from Settings redraws and replays.
	 */
	public void prepare() {
		try {
			System.gc();
			// indexOf gives -1 if the letter is not in the list; next then wraps to 0 and previous
			// to the last index, because both guards fail for -1.
			currentPosition = LoadingScreen.position.indexOf(AnimalABCD.letter);

			// The lookup uses the fully qualified name package:drawable/image plus the lower-cased
			// letter, so "B" resolves image b as drawable imageb; a missing resource yields 0.
			int id = getResources().getIdentifier(
					"com.soltemex.mobileapps.animalabc:drawable/image"
							+ AnimalABCD.letter.toLowerCase(), null, null);

			background.setBackgroundResource(id);
			firstLetter.setText(AnimalABCD.letter);
			animation = AnimationUtils.loadAnimation(this,
					R.anim.captionfirstletter);
			firstLetter.startAnimation(animation);
			// Animal_Spelling defaults to true when never set; it decides both whether the
			// spelling shows and whether the word or the letter clip plays.
			if (PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("Animal_Spelling", true)) {
				otherLetters.setVisibility(TextView.VISIBLE);
				otherLetters
						.setText(AnimalABCD.spells[LoadingScreen.position
								.indexOf(AnimalABCD.letter)]);
				animation = AnimationUtils.loadAnimation(this, R.anim.caption);
				otherLetters.startAnimation(animation);
			} else
				otherLetters.setVisibility(TextView.INVISIBLE);
			changeColor(AnimalABCD.letter);

			// Starts the clip chain described in playLoadingAudio and playAudio.
			playLoadingAudio(cw, context);
			// This click only shows a message; the lock state is flipped by changeLockIcon, not
			// from this view.
			lockImageView.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					Toast.makeText(context,
							"This feature will be available in next version.",
							Toast.LENGTH_LONG).show();
				}
			});

			homeImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					try {
						System.gc();
						// While the child lock flag is false the home button is ignored.
						if (flagChildLock) {
							// slideShowOn is cleared first so any message already queued for
							// myHandler no longer redraws, then audio and the thread stop before
							// this activity finishes.
							slideShowOn = false;
							stopPlaying();
							stopSlideShowThread();
							Intent myIntent = new Intent(getBaseContext(),
									ABCDScreen.class);
							startActivityForResult(myIntent,
									Intent.FLAG_ACTIVITY_NEW_TASK);
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			soundImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						// The old clip is released first because playLoadingAudio overwrites the
						// static player field.
						stopPlaying();
						playLoadingAudio(cw, context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			nextImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					try {
						System.gc();
						stopPlaying();
						// With 26 letters, index 25 wraps to 0 and indexes 0 to 24 step up by one.
						if (currentPosition >= 0
								&& currentPosition < LoadingScreen.position
										.size() - 1)
							currentPosition++;
						else
							currentPosition = 0;
						stopPlaying();
						AnimalABCD.letter = LoadingScreen.position
								.get(currentPosition);
						int id = getResources()
								.getIdentifier(
										"com.soltemex.mobileapps.animalabc:drawable/image"
												+ AnimalABCD.letter
														.toLowerCase(), null,
										null);

						background.setBackgroundResource(id);
						// Every card change requests a fresh ad for the banner.
						adView.loadAd(new AdRequest());
						firstLetter.setText(AnimalABCD.letter);
						animation = AnimationUtils.loadAnimation(context,
								R.anim.captionfirstletter);
						firstLetter.startAnimation(animation);
						if (PreferenceManager.getDefaultSharedPreferences(
								context).getBoolean("Animal_Spelling", true)) {
							otherLetters.setVisibility(TextView.VISIBLE);
							otherLetters
									.setText(AnimalABCD.spells[LoadingScreen.position
											.indexOf(AnimalABCD.letter)]);
							animation = AnimationUtils.loadAnimation(context,
									R.anim.caption);
							otherLetters.startAnimation(animation);
						} else
							otherLetters.setVisibility(TextView.INVISIBLE);
						changeColor(AnimalABCD.letter);
						playLoadingAudio(cw, context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			prevImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					try {
						System.gc();
						stopPlaying();
						// Index 0, or any out-of-range value, wraps to size minus 1, so with 26
						// letters 0 goes to 25.
						if (currentPosition > 0
								&& currentPosition <= LoadingScreen.position
										.size() - 1)
							currentPosition--;
						else
							currentPosition = LoadingScreen.position.size() - 1;
						stopPlaying();
						AnimalABCD.letter = LoadingScreen.position
								.get(currentPosition);
						int id = getResources()
								.getIdentifier(
										"com.soltemex.mobileapps.animalabc:drawable/image"
												+ AnimalABCD.letter
														.toLowerCase(), null,
										null);

						background.setBackgroundResource(id);
						adView.loadAd(new AdRequest());
						firstLetter.setText(AnimalABCD.letter);
						animation = AnimationUtils.loadAnimation(context,
								R.anim.captionfirstletter);
						firstLetter.startAnimation(animation);
						if (PreferenceManager.getDefaultSharedPreferences(
								context).getBoolean("Animal_Spelling", true)) {
							otherLetters.setVisibility(TextView.VISIBLE);
							otherLetters
									.setText(AnimalABCD.spells[LoadingScreen.position
											.indexOf(AnimalABCD.letter)]);
							animation = AnimationUtils.loadAnimation(context,
									R.anim.caption);
							otherLetters.startAnimation(animation);
						} else
							otherLetters.setVisibility(TextView.INVISIBLE);
						changeColor(AnimalABCD.letter);
						playLoadingAudio(cw, context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Advances like the next button and redraws the card, but it only stops the current
			// clip and starts no new audio.
			background.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						System.gc();
						System.out.println("\nonClick called.");
						if (currentPosition >= 0
								&& currentPosition < LoadingScreen.position
										.size() - 1)
							currentPosition++;
						else
							currentPosition = 0;
						stopPlaying();
						AnimalABCD.letter = LoadingScreen.position
								.get(currentPosition);
						int id = getResources().getIdentifier(
								"com.soltemex.mobileapps.animalabc:drawable/image"
										+ AnimalABCD.letter.toLowerCase(),
								null, null);
						background.setBackgroundResource(id);
						adView.loadAd(new AdRequest());
						firstLetter.setText(AnimalABCD.letter);
						animation = AnimationUtils.loadAnimation(context,
								R.anim.captionfirstletter);
						firstLetter.startAnimation(animation);
						if (PreferenceManager.getDefaultSharedPreferences(
								context).getBoolean("Animal_Spelling", true)) {
							otherLetters.setVisibility(TextView.VISIBLE);
							otherLetters
									.setText(AnimalABCD.spells[LoadingScreen.position
											.indexOf(AnimalABCD.letter)]);
							animation = AnimationUtils.loadAnimation(context,
									R.anim.caption);
							otherLetters.startAnimation(animation);
						} else
							otherLetters.setVisibility(TextView.INVISIBLE);
						changeColor(AnimalABCD.letter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The two captions are coloured by separate letter sets; Z is in both, so for Z both captions
	 * are blue, while for B the first letter is green and the rest white.
	 */
	public void changeColor(String letter) {
		try {
			if (letter.equalsIgnoreCase("A") || letter.equalsIgnoreCase("J")
					|| letter.equalsIgnoreCase("N")
					|| letter.equalsIgnoreCase("R")
					|| letter.equalsIgnoreCase("T")
					|| letter.equalsIgnoreCase("Z"))
				firstLetter.setTextColor(Color.BLUE);
			else
				firstLetter.setTextColor(Color.GREEN);
			if (letter.equalsIgnoreCase("C") || letter.equalsIgnoreCase("F")
					|| letter.equalsIgnoreCase("G")
					|| letter.equalsIgnoreCase("I")
					|| letter.equalsIgnoreCase("K")
					|| letter.equalsIgnoreCase("S")
					|| letter.equalsIgnoreCase("U")
					|| letter.equalsIgnoreCase("V")
					|| letter.equalsIgnoreCase("Z"))
				otherLetters.setTextColor(Color.BLUE);
			else
				otherLetters.setTextColor(Color.WHITE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the icon and flips flagChildLock together so the icon always follows the flag; it
	 * needs onCreate to have set lockImageView.
	 */
	public static void changeLockIcon() {
		try {
			if (flagChildLock == true) {
				lockImageView.setBackgroundResource(R.drawable.unlockicon);
				flagChildLock = false;
			} else {
				lockImageView.setBackgroundResource(R.drawable.lockicon);
				flagChildLock = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Handling keys which are pressed from keypad
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the key as handled; the unlocked-back path and every other key
		// return false.
		boolean result = true;
		try {
			// With the lock flag false the listed system keys are consumed, so back and menu do
			// nothing on this screen.
			if (flagChildLock == false) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_MENU
						|| keyCode == KeyEvent.KEYCODE_CALL
						|| keyCode == KeyEvent.KEYCODE_ENDCALL
						|| keyCode == KeyEvent.KEYCODE_POWER)
					result = true;
				else
					result = false;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// The same exit sequence as the home button: silence, stop the thread, open
				// ABCDScreen, then finish.
				slideShowOn = false;
				stopPlaying();
				stopSlideShowThread();
				Intent myIntent = new Intent(getBaseContext(), ABCDScreen.class);
				startActivityForResult(myIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
				finish();
				result = false;
			} else
				result = false;

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Plays raw loadingletter, then on completion the word clip when Animal_Spelling is on, or
	 * else the letter clip. For B with spelling and sound on, the chain is loadingletter, wordb,
	 * mute, soundb. Each step reads AnimalABCD.letter only when the previous clip ends, so a card
	 * change mid-chain redirects the rest of it.
	 */
	public static void playLoadingAudio(final ContextWrapper cw, final Context context) {
		System.gc();
		try {
			int musicID = cw.getResources().getIdentifier(
					"com.soltemex.mobileapps.animalabc:raw/loadingletter", null,
					null);
			// The result is stored in the static field so stopPlaying and the next call can
			// release it.
			player = MediaPlayer.create(context, musicID);

			// Playback is started from the prepared callback rather than right after create.
			player.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					try {
						mp.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			player.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// The finished player is released before the next clip is created into the
					// same field.
					mp.release();
					if (PreferenceManager.getDefaultSharedPreferences(context)
							.getBoolean("Animal_Spelling", true)) {
						int musicID = cw
								.getResources()
								.getIdentifier(
										"com.soltemex.mobileapps.animalabc:raw/word"
												+ AnimalABCD.letter
														.toLowerCase(), null,
										null);
						playAudio(cw, context, musicID, "word"
								+ AnimalABCD.letter.toLowerCase());
					} else {
						int musicID = cw
								.getResources()
								.getIdentifier(
										"com.soltemex.mobileapps.animalabc:raw/letter"
												+ AnimalABCD.letter
														.toLowerCase(), null,
										null);
						playAudio(cw, context, musicID, "letter"
								+ AnimalABCD.letter.toLowerCase());
					}
				}

			});
			// Returning false makes MediaPlayer go on to call the completion listener, so an error
			// still advances the chain.
			player.setOnErrorListener(new OnErrorListener() {

				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
						System.out.println("\nCan not find file.");
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays one clip, and its name decides what follows. A name starting with sound ends the
	 * chain; mute is followed by sound plus the letter; any other name, such as worda or lettera,
	 * is followed by mute only when Animal_Sound is on, and otherwise ends the chain.
	 */
	public static void playAudio(final ContextWrapper cw, final Context context,
			int musicID, final String name) {
		System.gc();
		try {
			player = MediaPlayer.create(context, musicID);

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					try {
						mp.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			player.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					// The sound check comes first because sound clips are the last link, and only
					// an exact mute moves on to them.
					if (name.startsWith("sound"))
						stopPlaying();
					else if (name.equalsIgnoreCase("mute")) {
						int musicID = cw
								.getResources()
								.getIdentifier(
										"com.soltemex.mobileapps.animalabc:raw/sound"
												+ AnimalABCD.letter
														.toLowerCase(), null,
										null);
						playAudio(cw, context, musicID, "sound"
								+ AnimalABCD.letter.toLowerCase());
					} else {
						if (PreferenceManager.getDefaultSharedPreferences(
								context).getBoolean("Animal_Sound", true)) {
							int musicID = cw
									.getResources()
									.getIdentifier(
											"com.soltemex.mobileapps.animalabc:raw/mute",
											null, null);
							playAudio(cw, context, musicID, "mute");
						} else
							stopPlaying();
					}
				}

			});
			player.setOnErrorListener(new OnErrorListener() {

				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
						System.out.println("\nCan not find file.");
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the latest player if one exists; the field keeps the released object until the next
	 * play call replaces it.
	 */
	public static void stopPlaying() {
		try {
			System.gc();
			if (player != null) {
				player.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it opens, so the slideshow title follows the
		// current slideShowOn value.
		menu.clear();
		try {
			menuShareApp = menu.add("Share App");
			menuShareApp.setIcon(R.drawable.ft);
			menuShareApp.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				// Click Listener for Share App Menu
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// Shares a plain-text store link through whichever app handles
						// ACTION_SEND.
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
			            emailIntent.setType("text/plain");
			            emailIntent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id=com.soltemex.mobileapps.animalabc");
						startActivity(emailIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});

			menuMoreApps = menu.add("More Apps");
			menuMoreApps.setIcon(R.drawable.more);

			menuMoreApps.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				// Click Listener for More Apps Menu
				public boolean onMenuItemClick(MenuItem item) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://search?q=Example+Studio&so=1&c=apps"));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});

			// Runs on a background thread and only picks the next index and resource ids; every
			// view change is posted to myHandler, because views may only be touched on the UI
			// thread. The loop ends on the interrupt from stopSlideShowThread, whether it lands in
			// a sleep or between sleeps.
			slideShowRunnable = new Runnable() {
				public void run() {
					String musicName = "";
					int resIdSound = 0;
					int resId = 0;
					try {
						System.gc();
						// The loop runs until the thread is interrupted and advances only while
						// slideShowOn is true.
						while (!Thread.currentThread().isInterrupted()) {
							if (slideShowOn) {
								// Uses the same wrap rule as the next button, so the slideshow
								// cycles through the list endlessly.
								if (currentPosition >= 0
										&& currentPosition < LoadingScreen.position
												.size() - 1)
									currentPosition++;
								else
									currentPosition = 0;
								AnimalABCD.letter = LoadingScreen.position
										.get(currentPosition);
								resId = getResources().getIdentifier(
										"com.soltemex.mobileapps.animalabc:drawable/image"
												+ AnimalABCD.letter.toLowerCase(),
										null, null);
								// The sound id is needed only to decide whether to pause below;
								// the audio itself is started by playLoadingAudio in myHandler.
								if (PreferenceManager.getDefaultSharedPreferences(
										context).getBoolean("Animal_Spelling", true))
									resIdSound = getResources()
											.getIdentifier(
													"com.soltemex.mobileapps.animalabc:raw/word"
															+ AnimalABCD.letter
																	.toLowerCase(),
													null, null);
								else
									resIdSound = getResources()
											.getIdentifier(
													"com.soltemex.mobileapps.animalabc:raw/letter"
															+ AnimalABCD.letter
																	.toLowerCase(),
													null, null);

								Message msg = new Message();
								msg.obj = musicName;
								// what 1 asks myHandler to draw the card; what 2 only keeps the
								// menu title, and the one-second sleep paces the loop over a
								// letter without an image.
								if (resId != 0) {
									msg.what = 1;
									myHandler.sendMessage(msg);
								} else {
									msg.what = 2;
									myHandler.sendMessage(msg);
									Thread.sleep(1000);
								}

								// The pause needs both an image and a clip to exist. Default waits
								// 10000 ms with Animal_Sound on, otherwise 6500 ms with spelling
								// or 4500 ms without, so each card waits for its clips to finish;
								// "12 Sec" and "15 Sec" wait 12000 and 15000 ms.
								if (resId != 0 && resIdSound != 0) {
									// Written to the static LoadingScreen.duration, so other
									// screens see the last value read here.
									LoadingScreen.duration = PreferenceManager
											.getDefaultSharedPreferences(
													getBaseContext()).getString(
													"slideShowPref", "Default");
									if (LoadingScreen.duration
											.equalsIgnoreCase("Default")) {
										if (PreferenceManager
												.getDefaultSharedPreferences(
														context).getBoolean(
														"Animal_Sound", true)) {
											Thread.sleep(10000);
										} else {
											if (PreferenceManager
													.getDefaultSharedPreferences(
															context).getBoolean(
															"Animal_Spelling", true))
												Thread.sleep(6500);
											else
												Thread.sleep(4500);
										}
									} else if (LoadingScreen.duration
											.equalsIgnoreCase("12 Sec")) {
										Thread.sleep(12000);
									} else if (LoadingScreen.duration
											.equalsIgnoreCase("15 Sec")) {
										Thread.sleep(15000);
									}
								}
							}
						}
					} catch (InterruptedException e) {
						System.out
								.println("Slideshow thread is interrupted to stop it.");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The title comes from slideShowOn at the moment the menu opens.
			menuSlideShow = menu.add((slideShowOn) ? "Stop SlideShow"
					: "SlideShow");
			menuSlideShow.setIcon(R.drawable.slideshow);

			menuSlideShow.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				// Click Listener for SlideShow Menu
				public boolean onMenuItemClick(MenuItem item) {
					try {
						// Turning the slideshow on starts a new thread on the runnable built in
						// this pass of the menu; turning it off interrupts the current one.
						slideShowOn = !slideShowOn;
						if (slideShowOn) {
							menuSlideShow.setTitle("Stop SlideShow");
							slideShowThread = new Thread(slideShowRunnable);
							slideShowThread.start();
						} else {
							stopSlideShowThread();
							menuSlideShow.setTitle("SlideShow");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});

			menuSettings = menu.add("Settings");
			menuSettings.setIcon(R.drawable.settings);
			menuSettings.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				// Click Listener for Settings Menu
				public boolean onMenuItemClick(MenuItem item) {

					try {
						// Only the thread is stopped here; onPause, which follows when Settings
						// opens, also clears slideShowOn and the audio.
						stopSlideShowThread();
						Intent myIntent = new Intent(getBaseContext(),
								PreferenceScreen.class);
						startActivityForResult(myIntent,
								Intent.FLAG_ACTIVITY_NEW_TASK);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}

			});

			menuItemBack = menu.add("Back");
			menuItemBack.setIcon(R.drawable.back);
			menuItemBack.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				// Click Listener for Back Menu
				public boolean onMenuItemClick(MenuItem item) {

					try {
						slideShowOn = false;
						stopPlaying();
						stopSlideShowThread();
						Intent myIntent = new Intent(getBaseContext(),
								ABCDScreen.class);
						startActivityForResult(myIntent,
								Intent.FLAG_ACTIVITY_NEW_TASK);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may touch views.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				System.gc();
				// slideShowOn is checked again because the user may have stopped the slideshow
				// after the message was queued; the card is then left as it is.
				if (msg.what == 1 && slideShowOn) {
					stopPlaying();
					// The letter is read again from currentPosition, which the thread moved before
					// sending.
					AnimalABCD.letter = LoadingScreen.position
							.get(currentPosition);
					int id = getResources().getIdentifier(
							"com.soltemex.mobileapps.animalabc:drawable/image"
									+ AnimalABCD.letter.toLowerCase(), null,
							null);
					background.setBackgroundResource(id);
					adView.loadAd(new AdRequest());
					firstLetter.setText(AnimalABCD.letter);
					animation = AnimationUtils.loadAnimation(context,
							R.anim.captionfirstletter);
					firstLetter.startAnimation(animation);
					if (PreferenceManager.getDefaultSharedPreferences(context)
							.getBoolean("Animal_Spelling", true)) {
						otherLetters.setVisibility(TextView.VISIBLE);
						otherLetters
								.setText(AnimalABCD.spells[LoadingScreen.position
										.indexOf(AnimalABCD.letter)]);
						animation = AnimationUtils.loadAnimation(context,
								R.anim.caption);
						otherLetters.startAnimation(animation);
					} else
						otherLetters.setVisibility(TextView.INVISIBLE);
					changeColor(AnimalABCD.letter);
					// Each slideshow card starts the full clip chain, which the Default pause
					// times are set to cover.
					playLoadingAudio(cw, context);
					menuSlideShow.setTitle("Stop SlideShow");
				} else if (msg.what == 2 && slideShowOn) {
					menuSlideShow.setTitle("Stop SlideShow");
				} else {
					menuSlideShow.setTitle("SlideShow");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	public void stopSlideShowThread() {
		try {
			System.gc();
			if (slideShowThread != null) {
				// The field is cleared before the interrupt so a slideshow toggle that runs next
				// sees no thread and starts a fresh one; the old thread ends when the interrupt
				// lands in one of its Thread.sleep calls, or at its next loop check.
				Thread tempThread = slideShowThread;
				slideShowThread = null;
				tempThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands each touch to the gesture detector; returning true consumes the event for the
	 * background.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		try {
			gestureScanner.onTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onStart() {
		try {
			super.onStart();
			// Runs on every start, including a return from Settings or ABCDScreen, so the card is
			// redrawn and its audio restarted.
			prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			System.gc();

			// Paired with unregisterListener in onStop; SENSOR_DELAY_UI sets the rate at which
			// samples reach the shake listener.
			mSensorManager.registerListener(mSensorListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
			// Reapplies Animal_Spelling so a value changed in Settings shows without a new
			// navigation.
			if (PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("Animal_Spelling", true)) {
				otherLetters.setVisibility(TextView.VISIBLE);
				otherLetters
						.setText(AnimalABCD.spells[LoadingScreen.position
								.indexOf(AnimalABCD.letter)]);
			} else
				otherLetters.setVisibility(TextView.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Same shutdown as onStop and onPause; repeating it is harmless because
			// stopSlideShowThread nulls its field and stopPlaying checks for null.
			slideShowOn = false;
			stopPlaying();
			stopSlideShowThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		try {
			super.onStop();
			mSensorManager.unregisterListener(mSensorListener);
			// Stops audio and the slideshow whenever the screen is hidden, so no thread or clip
			// outlives it.
			slideShowOn = false;
			stopPlaying();
			stopSlideShowThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			// Pause clears the slideshow too, so the menu shows SlideShow again after the user
			// comes back.
			slideShowOn = false;
			stopPlaying();
			stopSlideShowThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returning true on down lets the detector track the gesture through to onFling.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			System.gc();
			// A leftward or zero horizontal velocity moves to the next letter and a rightward one
			// to the previous, each wrapping as the buttons do; the vertical velocity is ignored.
			if (velocityX <= 0.0f) {
				if (currentPosition >= 0
						&& currentPosition < LoadingScreen.position.size() - 1)
					currentPosition++;
				else
					currentPosition = 0;
			} else if (velocityX > 0.0f) {
				if (currentPosition > 0
						&& currentPosition <= LoadingScreen.position.size() - 1)
					currentPosition--;
				else
					currentPosition = LoadingScreen.position.size() - 1;
			}
			stopPlaying();
			AnimalABCD.letter = LoadingScreen.position.get(currentPosition);
			int id = getResources().getIdentifier(
					"com.soltemex.mobileapps.animalabc:drawable/image"
							+ AnimalABCD.letter.toLowerCase(), null, null);
			background.setBackgroundResource(id);
			adView.loadAd(new AdRequest());
			firstLetter.setText(AnimalABCD.letter);
			animation = AnimationUtils.loadAnimation(this, R.anim.captionfirstletter);
			firstLetter.startAnimation(animation);
			if (PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("Animal_Spelling", true)) {
				otherLetters.setVisibility(TextView.VISIBLE);
				otherLetters
						.setText(AnimalABCD.spells[LoadingScreen.position
								.indexOf(AnimalABCD.letter)]);
				animation = AnimationUtils.loadAnimation(this, R.anim.caption);
				otherLetters.startAnimation(animation);
			} else
				otherLetters.setVisibility(TextView.INVISIBLE);
			changeColor(AnimalABCD.letter);
			// Unlike the background tap, a fling replays the full audio chain for the new letter.
			playLoadingAudio(cw, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Scrolls are consumed without moving the card; only a completed fling changes letters.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
}
