package com.soltemex.mobileapps.animalabc;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The launcher: shows the app's name for a moment and goes on to the letters screen. It holds
 * the letter list that the other screens step through and the last slideshow pause setting.
 */
public class LoadingScreen extends Activity {

	/**
	 * A to Z, filled once per process by the static block. Screens index this list and spells by
	 * the same position.
	 */
	public static ArrayList<String> position = new ArrayList<String>();
	public static String duration = "Default";

	static {
		for (char c = 'A'; c <= 'Z'; c++)
			position.add(String.valueOf(c));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(getString(R.string.app_name) + "\nLoading...");
		title.setTextSize(36);
		title.setGravity(Gravity.CENTER);
		setContentView(title);
		// The Handler is bound to the main looper. After 1000 ms it opens the letters and
		// finishes, so Back does not return here.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent(LoadingScreen.this, ABCDScreen.class));
				finish();
			}
		}, 1000);
	}
}
