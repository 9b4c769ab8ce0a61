/*
 * Shows LoadingScreen's letter list in a five-column grid. A tap stores the chosen letter in
 * AnimalABCD.letter, opens FullScreen and closes this screen.
 */
package com.soltemex.mobileapps.animalabc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;

/** The letters screen: a tap on a letter opens its page in FullScreen. */
public class ABCDScreen extends Activity implements OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridView letters = new GridView(this);
		letters.setNumColumns(5);
		letters.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, LoadingScreen.position));
		letters.setOnItemClickListener(this);
		setContentView(letters);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter wraps this same list, so the tapped position indexes it directly: position 2
		// gives C.
		AnimalABCD.letter = LoadingScreen.position.get(position);
		startActivity(new Intent(this, FullScreen.class));
		finish();
	}
}
