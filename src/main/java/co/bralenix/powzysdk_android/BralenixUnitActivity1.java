/*
 * Sets up a fullscreen unit screen. onCreate resets the screen's state and takes the unit data
 * shared through BralenixSDK.unitData. It then builds in code a video view, a question label and
 * three answer rows with labels, and prepares a GMT date formatter. checkUnitFlow looks at the
 * current step of the shared unit flow.
 */
package co.bralenix.powzysdk_android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BralenixUnitActivity1 extends Activity 
{
	private Context context;
	private BralenixUnitData unitData;

	private VideoView videoView;
	private TextView questionText;
	private LinearLayout checkBox1;
	private LinearLayout checkBox2;
	private LinearLayout checkBox3;
	private TextView checkBoxText1;
	private TextView checkBoxText2;
	private TextView checkBoxText3;
	/**
	 * -1 marks an answer row that has no answer ID assigned.
	 */
	private int checkBox1unitID = -1;
	private int checkBox2unitID = -1;
	private int checkBox3unitID = -1;

	private int checkBoxSelected = 0; //0 - not selecrt, 1 - is correct, 2 - incorect

	private TextView finishTitle;
	private TextView finishDescription;
	private TextView finishSubtitle;

	private Context contextThis;
	
	private RelativeLayout loadingLayout;

	private int correctAnswerID;
	
	private int orientation;
	
	private boolean loadingTimeFinished;
	
	private Date dateStart;
	private Date dateEnd;
	
	private SimpleDateFormat dateFormatGmt;


	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) 
	{
		correctAnswerID = 0;
		
		orientation = 0;
		
		loadingTimeFinished = false;
		
		super.onCreate(savedInstanceState);
		
		// Hides the status bar for this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Reads the shared unit data that BralenixSDK.showUnitForItem created; it is null if that
		// method has not run.
		unitData = BralenixSDK.unitData;
		
		// context holds the longer-lived application context; contextThis keeps the activity
		// itself, which the views are built with.
		context = getApplicationContext();
		contextThis = this;
		
		videoView = new VideoView(this);

		questionText = new TextView(this);

		checkBox1 = new LinearLayout(this); 
		checkBox2 = new LinearLayout(this); 
		checkBox3 = new LinearLayout(this); 

		checkBoxText1 = new TextView(this);
		checkBoxText2 = new TextView(this);
		checkBoxText3 = new TextView(this);
		
		// Formats as day/month/year - hours:minutes:seconds, always in GMT whatever the device
		// time zone.
		dateFormatGmt = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	private void checkUnitFlow()
	{
		// Indexes unitFlow only when currentFlow lies within its length; unitData and unitFlow
		// must both be non-null.
		if(unitData.unitFlow.length > unitData.currentFlow)
		{
			if(unitData.unitFlow[unitData.currentFlow] != 1 && unitData.unitFlow[unitData.currentFlow] != 2)
			{

			}
		}
	}
}
