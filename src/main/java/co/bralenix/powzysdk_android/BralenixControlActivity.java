/*
 * Runs one unit session full screen. onCreate copies the item ID and orientation from the
 * launching intent into the shared BralenixSDK.unitData. When no unit is held yet, it shows a
 * loading screen while two background tasks race: a 3-second timer and an HTTP fetch of the unit.
 * processUnit turns the unit type into a flow array, and loadUnit starts BralenixUnitActivity1
 * only after the timer has finished and unitData.haveUnit is true. If that activity returns
 * RESULT_OK, a finish screen appears whose tap area closes this activity; any other result closes
 * it at once.
 */
package co.bralenix.powzysdk_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BralenixControlActivity extends Activity {
	
	// parameters
	private BralenixUnitData unitData;
	/**
	 * Root view of whichever screen is showing; designFinishLayout replaces it with a new layout.
	 */
	private RelativeLayout loadingLayout;
	private int orientation = 0;
	/**
	 * Set on the UI thread by the timer; one of the two conditions loadUnit waits for.
	 */
	private boolean loadingTimeFinished = false;
	/**
	 * Application context, used by the background task for storage and HTTP helpers so they do not
	 * hold this activity.
	 */
	protected Context context;
	protected Context contextThis;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hides the status bar for the whole session.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The static unitData is shared with the SDK and the unit activities, so writes here are
		// visible to them.
		this.unitData = BralenixSDK.unitData;
		this.context = getApplicationContext();
		this.contextThis = this;
		Intent intent = getIntent();
		// Missing extras give a null item ID and portrait orientation by default.
		unitData.itemID = intent.getStringExtra("itemID");
		unitData.gameOrientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setRequestedOrientation(unitData.gameOrientation);
		
		// When a unit is already held, no layout is set and no task is started here.
		if (unitData.haveUnit == false) {
			
			// Must run before designLoadingLayout, because the progress bar size reads sp and
			// screenIndex.
			setScreenParameters();
			
			designLoadingLayout();
			// execute loading screen timer
			LoadingScreenTimer loadingscreentimer = new LoadingScreenTimer();
			loadingscreentimer.execute();
			// get unit over http connection
			GetUnitTask getUnitTask = new GetUnitTask();
			// Runs alongside the timer. Whichever finishes second triggers the launch through
			// loadUnit.
			getUnitTask.execute();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// designe layouts ///////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	public void designLoadingLayout() {
		
		// Builds the loading screen: a full-screen image with a vertical stack of three weighted
		// rows on top of it. The centered spinner sits in the bottom row between two weight-1
		// spacers.
		RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(Color.rgb(49, 57, 72));
		loadingLayout.setLayoutParams(loadingLayoutParams);
		
		ImageView imageView = new ImageView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(params);
		imageView.setBackgroundColor(Color.rgb(49, 57, 72));
		imageView.setImageBitmap(new BralenixData().getLoadingImage());
		loadingLayout.addView(imageView);
		
		LinearLayout.LayoutParams firstLayertParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		LinearLayout firstLayer = new LinearLayout(this);
		firstLayer.setLayoutParams(firstLayertParams);
		firstLayer.setOrientation(LinearLayout.VERTICAL);
		loadingLayout.addView(firstLayer);
		
			LinearLayout.LayoutParams topLayerParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Top and bottom rows share weight 0.6 and the center row 0.8; because all three ask
			// for MATCH_PARENT height, the weights decide how the space is split.
			topLayerParams.weight = 0.6f;
			LinearLayout topLayer = new LinearLayout(this);
			topLayer.setLayoutParams(topLayerParams);
			firstLayer.addView(topLayer);		
			
			LinearLayout.LayoutParams centerLayerParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			centerLayerParams.weight = 0.8f;
			LinearLayout canterLayer = new LinearLayout(this);
			canterLayer.setLayoutParams(centerLayerParams);
			firstLayer.addView(canterLayer);	
	
			LinearLayout.LayoutParams bottomLayerParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			bottomLayerParams.weight = 0.6f;
			bottomLayerParams.gravity = Gravity.CENTER_HORIZONTAL;
			LinearLayout bottomLayer = new LinearLayout(this);
			bottomLayer.setLayoutParams(bottomLayerParams);
			firstLayer.addView(bottomLayer);
	
				LinearLayout.LayoutParams bottomLeftLayerParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				bottomLeftLayerParams.weight = 1.0f;
				LinearLayout bottomLeftLayer = new LinearLayout(this);
				bottomLeftLayer.setLayoutParams(bottomLeftLayerParams);
				bottomLayer.addView(bottomLeftLayer);
				
				// Spinner side is 40 * sp * screenIndex pixels; for example, sp 2.0 on a large
				// screen (1.5) gives 40 * 2.0 * 1.5 = 120 pixels.
				RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams((int)(40 * unitData.sp * unitData.screenIndex), (int)(40 * unitData.sp * unitData.screenIndex));
				ProgressBar progressBar = new ProgressBar(this);
				progressBar.setLayoutParams(progressParams);
				bottomLayer.addView(progressBar);
				
				LinearLayout.LayoutParams bottomRightLayerParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				bottomRightLayerParams.weight = 1.0f;
				LinearLayout bottomRightLayer = new LinearLayout(this);
				bottomRightLayer.setLayoutParams(bottomRightLayerParams);
				bottomLayer.addView(bottomRightLayer);
			
		setContentView(loadingLayout);
	}
	/**
	 * Builds the finish screen, showing the congratulation image when succeded is true and the
	 * sorry image otherwise. An invisible tap area is placed in the middle row.
	 */
	private void designFinishLayout(boolean succeded) {
		RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(Color.rgb(49, 57, 72));
		loadingLayout.setLayoutParams(loadingLayoutParams);
		
		ImageView imageView = new ImageView(this);
		FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(imageViewParams);
		imageView.setBackgroundColor(Color.rgb(49, 57, 72));
		if (succeded) {
			imageView.setImageBitmap(new BralenixData().getCongratulationImage());
		} else {
			imageView.setImageBitmap(new BralenixData().getSorryImage());
		}
		loadingLayout.addView(imageView);
		
		ViewGroup.LayoutParams firstLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout firstLayout = new LinearLayout(this);
		firstLayout.setOrientation(LinearLayout.VERTICAL);
		firstLayout.setLayoutParams(firstLayoutParams);
		loadingLayout.addView(firstLayout);
		
			LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			topLayoutParams.weight = 0.5f;
			LinearLayout topLayout = new LinearLayout(this);
			topLayout.setOrientation(LinearLayout.VERTICAL);
			topLayout.setLayoutParams(topLayoutParams);
			firstLayout.addView(topLayout);
			
			LinearLayout.LayoutParams middleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			middleLayoutParams.weight = 0.7f;
			LinearLayout middleLayout = new LinearLayout(this);
			middleLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			middleLayout.setOrientation(LinearLayout.VERTICAL);
			middleLayout.setLayoutParams(middleLayoutParams);
			firstLayout.addView(middleLayout);
			
				// Tap area width is 250 * sp * screenIndex pixels; for example, sp 1.0 on a normal
				// screen gives 250 pixels, full height of the middle row.
				ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams((int)(250 * unitData.sp * unitData.screenIndex), ViewGroup.LayoutParams.MATCH_PARENT);
				TextView nextButton = new TextView(this);
				nextButton.setLayoutParams(lparams);
				middleLayout.addView(nextButton);
				
				nextButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Closes without calling setResult here, unlike finishFunction.
						finish();
					}
				});
				
			LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			bottomLayoutParams.weight = 0.8f;
			LinearLayout bottomLayout = new LinearLayout(this);
			bottomLayout.setOrientation(LinearLayout.VERTICAL);
			bottomLayout.setLayoutParams(bottomLayoutParams);
			firstLayout.addView(bottomLayout);
		
		setContentView(loadingLayout);
	}
	
	
	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////// get unit functions /////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	private void processUnit() {
		// Maps unit type to the screen flow: 1 gives [2], 2 gives [1, 2], 3 gives [1], and 4 gives
		// [3]. Type 4 hands control to BralenixProcessHtmlUnit instead of calling unitProcessed
		// directly. Any other type sets no flow and does nothing.
		if(unitData.unit.type == 1) {
			unitData.unitFlow = new int[1];
			unitData.unitFlow[0] = 2;
			unitProcessed();
		} else if (unitData.unit.type == 2) {
			unitData.unitFlow = new int[2];
			unitData.unitFlow[0] = 1;
			unitData.unitFlow[1] = 2;
			unitProcessed();
		} else if(unitData.unit.type == 3) {
			unitData.unitFlow = new int[1];
			unitData.unitFlow[0] = 1;
			unitProcessed();
		} else if(unitData.unit.type == 4) {
			unitData.unitFlow = new int[1];
			unitData.unitFlow[0] = 3;
			BralenixProcessHtmlUnit processHtmlUnit = new BralenixProcessHtmlUnit(this);
			processHtmlUnit.processHtmlUnit();
		}
	}
	/**
	 * Called when processing ends; it only attempts the launch, which still waits for the timer.
	 */
	protected void unitProcessed() {
		loadUnit();
	}
	private void loadUnit() {
		// Both conditions must hold. Being called from both the timer and processing means the
		// later of the two starts the unit activity.
		if(loadingTimeFinished && unitData.haveUnit) {
			Intent i = new Intent(BralenixControlActivity.this, BralenixUnitActivity1.class);
			// Request code 1 is the one onActivityResult checks.
			startActivityForResult(i, 1);
			
		}
	}
	
	
	
	////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// general functions /////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	private void setScreenParameters() {
		// screen paramters
		DisplayMetrics dm = new DisplayMetrics();
		// scaledDensity includes the user's font scale, so layout sizes built from sp grow with
		// larger text settings.
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		unitData.sp = dm.scaledDensity;
		
		// Only the size bits of screenLayout are kept. A size outside the four checked values
		// leaves screenIndex unchanged.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        unitData.screenIndex = 1.5f;
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			unitData.screenIndex = 1.0f;
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			unitData.screenIndex = 0.75f;
		} else if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			unitData.screenIndex = 2.5f;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the unit activity shows the finish screen. Any other result, including a
		// cancel, closes this activity.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				designFinishLayout(true);
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Returns RESULT_OK to the caller, handing back the launching intent with an extra string
	 * added, then closes.
	 */
	public void finishFunction() {
	    Intent intent = getIntent();
	    intent.putExtra("TADA", "bla bla bla");
	    setResult(RESULT_OK, getIntent());
	    this.finish();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////// backend tasks //////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////
	private class LoadingScreenTimer extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				// Keeps the loading screen up for at least 3000 ms, even if the unit arrives
				// sooner.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return "Completed";
		}
		@Override
		protected void onPostExecute(final String success) {
			// onPostExecute runs on the UI thread, so the flag and the launch happen there.
			loadingTimeFinished = true;
			loadUnit();
		}
	}
	private class GetUnitTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			
			BralenixStorage storage = new BralenixStorage(context);
			// Stores a type 0 record for the item before the request, so a record exists while the
			// fetch is pending.
			storage.setUnit("{\"ID\":\"" + unitData.itemID + "\", \"type\":0 }");
			
			BralenixHttpConnection httpConnection = new BralenixHttpConnection(context);
			
			// Network call on the background thread; its result is written straight into the
			// shared unitData.
			unitData.unit = httpConnection.getUnitForItem(unitData.itemID);
			// A type of 0 or below is stored as type -2 and the activity is finished.
			// onPostExecute still calls processUnit, which matches no branch for such types.
			if (unitData.unit.type <= 0) {
				storage.setUnit("{\"ID\":\"" + unitData.itemID + "\", \"type\":-2 }");
				finish();
				return "";
			}
			
			return "Completed";
		}
		@Override
		protected void onPostExecute(final String success) {
			
			processUnit();
		}
	}
}
