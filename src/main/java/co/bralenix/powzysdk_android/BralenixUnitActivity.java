package co.bralenix.powzysdk_android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads three intent extras in onCreate: itemID, type (1 looks the unit up by item, 2 by price)
 * and priceForUnit. Any other type makes GetUnit finish the activity without showing a unit.
 */
public class BralenixUnitActivity extends Activity {

	/**
	 * Assigned in GetUnit.doInBackground and null until then, which is why showUnitScreen and
	 * GetUnit.onPostExecute check it before use; its type field (1 to 4) selects the whole flow.
	 */
	protected BralenixUnit unit;
	private BralenixHttpConnection httpConnection;
	private BralenixCashing cashing;
	private String htmlURL = "";
	/**
	 * Index into the current unit's question list; it advances only in successfullyAnswered,
	 * because a wrong answer ends the unit.
	 */
	private int currentQuestion = 0;
	protected String itemID;
	/**
	 * Set by the first call to either completion method, so the status and action record are
	 * written once even if several callbacks report an end.
	 */
	private boolean finished = false;
	/**
	 * dateStart is taken when GetUnit dispatches the unit and dateEnd when it completes; both are
	 * formatted with dateFormatGmt for the action record.
	 */
	private Date dateStart;
	private Date dateEnd;
	/**
	 * Configured in onCreate to the pattern "dd/MM/yyyy - HH:mm:ss" in GMT, so a record written at
	 * 14:05:09 GMT on 3 March 2021 reads "03/03/2021 - 14:05:09" whatever the device time zone.
	 */
	private SimpleDateFormat dateFormatGmt;
	private double priceForUnit;
	/**
	 * Each flag becomes true at the end of its layout builder; showUnitScreen displays a layout
	 * only when its flag is set, so it never shows a half-built tree.
	 */
	private boolean htmlCompleted = false;
	private boolean questionLayoutCompleted = false;
	private boolean html5LayoutCompleted = false;
	private boolean defaultVideoLayoutCompleted = false;
	/**
	 * Answer IDs placed in boxes 1 to 3 by setQuestions after shuffling; the Send button compares
	 * the chosen one with correctAnswerID.
	 */
	private int checkBox1unitID = -1;	
	private int checkBox2unitID = -1;
	private int checkBox3unitID = -1;	
	/**
	 * 0 means no box chosen; the click listeners set 1, 2 or 3.
	 */
	private int checkBoxSelected = 0;
	private int correctAnswerID = 0;	
	/**
	 * Set when StartLoadingScreen's three-second wait ends; until then showUnitScreen keeps the
	 * loading screen up even if the unit has arrived.
	 */
	private boolean loadingTimeFinish = false;
	/**
	 * Scaled density read in onCreate; pixel sizes below are base size times sp times index.
	 */
	private float sp = 1;
	/**
	 * startPlaying becomes true in onPrepared and lets onCompletion act and onError pick its
	 * message; videoStarted makes showUnitScreen start the video once.
	 */
	boolean startPlaying = false;
	boolean videoStarted = false;
	String videoUrl = "";
	VideoView videoView;
	/**
	 * Screen-size multiplier chosen in onCreate; stays 1 for a size bucket not listed there.
	 */
	float index = 1;
	int screenSize;
	/**
	 * Lookup mode from the intent: 1 by itemID, 2 by priceForUnit, anything else finishes the
	 * activity.
	 */
	int type = 0;
	
	boolean isVideo;
	boolean isBack = false;

	
	/**
	 * The application context serves storage, network checks and HTTP; contextThis is the activity
	 * itself, which the error AlertDialog needs as a window context.
	 */
	protected Context context;
	protected Context contextThis;
	
	// Loading and finish screen
	private RelativeLayout loadingLayout;
	
	// Video Layout Elements
	RelativeLayout defaultVideoLayout;
	private RelativeLayout html5Layout;
	ProgressBar progresBar;
	WebView html5WebView;
	
	
	// Finish layout
	private TextView finishTitle;
	private TextView finishSubtitle;
	private TextView finishDescription;
	
	// Question Layout Elements
	private LinearLayout completedLayout;
	private LinearLayout questionLayout;
	private LinearLayout checkBox1;
	private LinearLayout checkBox2;
	private LinearLayout checkBox3;
	private TextView questionText;
	private TextView checkBoxText1;
	private TextView checkBoxText2;
	private TextView checkBoxText3;
	
	/**
	 * Records a successful end: writes status type 1 for the item, appends an action record with
	 * Success true, then shows the congratulation screen. dateEnd is refreshed on every call, but
	 * the writes happen only the first time.
	 */
	private void successfullyCompleted(){
		
		dateEnd = new Date();
		if(!finished) {
			
			finished = true;
			BralenixStorage storage = new BralenixStorage(context);
	    	// Status entries written for the item: 0 when GetUnit starts, 1 on success, -1 on
	    	// failure and -2 when no usable unit comes back or the HTML5 page fails to load. Each
	    	// write replaces the previous one.
	    	storage.setUnit("{\"ID\":\""+itemID+"\", \"type\":1 }");
	    	saveComplitedUnit(unit.ID, itemID, true, dateFormatGmt.format(dateStart), dateFormatGmt.format(dateEnd));
	    	finishedUnit(true);
		}
 	}
	
	/**
	 * Mirror of successfullyCompleted for a failed end: status type -1, Success false in the
	 * record and the sorry image on the finish screen.
	 */
	private void unsuccessfullyCompleted(){
		dateEnd = new Date();
		if(!finished) {
			finished = true;
			BralenixStorage storage = new BralenixStorage(context);
	    	storage.setUnit("{\"ID\":\""+itemID+"\", \"type\":-1 }");
	    	saveComplitedUnit(unit.ID, itemID, false, dateFormatGmt.format(dateStart), dateFormatGmt.format(dateEnd));
	    	finishedUnit(false);
		}
	}
	
	/**
	 * Constructs a BralenixUpdateCompletedUnits with the application context before drawing the
	 * finish screen, the same call onCreate makes at start-up.
	 */
	private void finishedUnit(boolean successfully){
		new BralenixUpdateCompletedUnits(context);
		designFinishLayout(successfully);
	}
	
	/**
	 * Shows one question with its answers in random order. The correctness check uses answer IDs
	 * rather than box positions, so shuffling never changes which answer counts as right.
	 */
	private void setQuestions(BralenixUnit.Question question){
			
		questionText.setText(question.text);
			
		// Builds the identity permutation, e.g. [0, 1, 2] for three answers, which shuffleArray
		// then reorders.
		int[] answersArray = new int[question.answers.size()];
		for (int i = 0; i < question.answers.size(); i++){
			answersArray[i] = i;
		}
			
		// With a shuffled order of [2, 0, 1], box 1 shows answer 2, box 2 answer 0 and box 3
		// answer 1. Only indices 0 to 2 are mapped to boxes, because the layout has three.
		answersArray = shuffleArray(answersArray);
		for (int i = 0; i < question.answers.size(); i++){
			BralenixUnit.Answer answer = question.answers.get(answersArray[i]);
			if(i == 0) { 
				checkBox1unitID = answer.ID;
				checkBoxText1.setText(answer.answer);
			}
			
			if(i == 1) {
				checkBox2unitID = answer.ID; 
				checkBoxText2.setText(answer.answer);
			}
			
			if(i == 2) { 
				checkBox3unitID = answer.ID;
				checkBoxText3.setText(answer.answer);
			}
				
			// Taken from the question rather than from any answer, so its value is the same on
			// every pass through the loop.
			correctAnswerID = question.correctAnswer; 
			
		}
	}
	
	/**
	 * Moves to the next question of the unit's list, type 3 questionUnit or type 2
	 * videoQuestionUnit. With three questions, the third correct answer makes currentQuestion 3,
	 * which equals the size, so the unit completes successfully.
	 */
	private void successfullyAnswered() {
		if(unit.type == 3){
			currentQuestion ++;
			if(unit.questionUnit.questions.size() == currentQuestion){
	    		successfullyCompleted();
	    	} else if (unit.questionUnit.questions.size() > currentQuestion){
	    		setQuestions(unit.questionUnit.questions.get(currentQuestion));
	    	}
		} else if(unit.type == 2){
			currentQuestion ++;
			if(unit.videoQuestionUnit.questions.size() == currentQuestion){
	    		successfullyCompleted();
	    	} else if (unit.videoQuestionUnit.questions.size() > currentQuestion){
	    		setQuestions(unit.videoQuestionUnit.questions.get(currentQuestion));
	    	}
			
		}
		
		
	}
	
	/**
	 * In-place Fisher-Yates shuffle that returns the same array. From the last slot down, each
	 * slot i swaps with a random slot in 0..i, so every permutation is equally likely.
	 */
	static int[] shuffleArray(int[] ar)
	  {
	    Random rnd = new Random();
	    for (int i = ar.length - 1; i > 0; i--)
	    {
	      // nextInt(i + 1) includes i itself, so an element may stay where it is; leaving i out
	      // would bias the result.
	      int index = rnd.nextInt(i + 1);
	      int a = ar[index];
	      ar[index] = ar[i];
	      ar[i] = a;
	    }
	    return ar;
	  }
	
	/**
	 * Sets the shared state and starts two tasks in parallel, the loading timer and the unit
	 * fetch. index must be set before designLoadingLayout, whose progress bar size depends on it.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The fullscreen flag is set before any setContentView so the loading screen already hides
		// the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
    	context = getApplicationContext();
    	contextThis = BralenixUnitActivity.this;
    	videoView = new VideoView(this);
    	// Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bucket (small, normal, large,
    	// xlarge) from the packed screenLayout bits.
    	screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        Intent intent = getIntent();
        // priceForUnit defaults to 0 and type to 0. A missing type therefore reaches the else
        // branch in GetUnit and finishes the activity.
        priceForUnit = intent.getDoubleExtra("priceForUnit", 0);
        itemID = intent.getStringExtra("itemID");
        type = intent.getIntExtra("type", 0);
    	cashing = new BralenixCashing(context); 
    	DisplayMetrics dm = new DisplayMetrics();
    	this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	sp = dm.scaledDensity;
    	dateFormatGmt = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
    	dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    	
    	// Creates questionText and the three answer TextViews up front; setQuestions writes to
    	// these same objects, which designQuestionLayout later attaches.
    	initializeDesign();
    	

    	// Example: on an xlarge screen with sp 2.0, a 29-unit answer box becomes 29 * 2.0 * 2.5 =
    	// 145 px; on a normal screen it is 58 px.
    	if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE){
    		index = 1.5f;
    	} else if(screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL){
    		index = 1.0f;
    	} else if(screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL){
    		index  = 0.75f;
    	} else if(screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE){
    		index = 2.5f;
    	}
    	  	
    	
    	//loading Screen.
    	StartLoadingScreen loadingScreen = new StartLoadingScreen();
    	// The loading screen lasts at least three seconds: the timer's onPostExecute sets
    	// loadingTimeFinish and retries showUnitScreen, which may already have been refused for
    	// the fetched unit.
    	loadingScreen.execute();
    	designLoadingLayout();
    	
        // GetUnit writes status 0 for the item, fetches the unit by the chosen lookup mode and
        // dispatches it by type on the UI thread.
        new BralenixUpdateCompletedUnits(context);
        GetUnit getUnit = new GetUnit();
        getUnit.execute();   
    
	}
	
	/**
	 * Passes this activity to BralenixProcessHtmlUnit and calls processHtmlUnit on it;
	 * designQuestionHtml5 is public and takes the page URL.
	 */
	private void setHtml5Game(){
		BralenixProcessHtmlUnit html5Unit = new BralenixProcessHtmlUnit(BralenixUnitActivity.this);
    	html5Unit.processHtmlUnit();
	}
	
	/**
	 * Builds the question layout, which sets questionLayoutCompleted and calls showUnitScreen,
	 * then fills in the first question if the list has one.
	 */
	private void setBrandedQuestion(){
		designQuestionLayout();	
		if(unit.questionUnit.questions.size() > currentQuestion){	
    		setQuestions(unit.questionUnit.questions.get(currentQuestion));
    	}
	}
	
	/**
	 * Builds the question layout first so the video's onCompletion listener has a questionLayout
	 * to switch to, then fills the first question and builds the video screen.
	 */
	private void setVideoQuestion(){
		designQuestionLayout();	
		if(unit.videoQuestionUnit.questions.size() > currentQuestion){	
    		setQuestions(unit.videoQuestionUnit.questions.get(currentQuestion));
    	}
		designVideo();
	}
	
	private void setVideo(){
		designVideo();
	}
    
    /**
     * Stops playback whenever the activity pauses, and closes it if the screen has turned off, so
     * the unit does not continue in the background.
     */
    @Override
	public void onPause()
	{
		super.onPause();
		videoView.stopPlayback();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);  
		if(!powerManager.isScreenOn()){
			finish();
		
		}
		 
	}
    
    @Override
	public void onStop()
	{
		super.onStop();
		videoView.stopPlayback();
	}

	/**
	 * Clears keep-screen-on and stops the video before closing, so back always leaves the unit
	 * without recording a result.
	 */
	@Override
	public void onBackPressed() {
		videoView.setKeepScreenOn(false);
		videoView.stopPlayback();
		finish();
	}

    /**
     * Resumes videoView on every start. videoView exists from onCreate, so this call does not
     * depend on the video screen having been built.
     */
    @Override
    public void onStart() {
    	videoView.start();
        super.onStart();
    }
    
    /**
     * Runs StartVideo, which picks the URL from the unit and starts playback; used by
     * showUnitScreen and by the error dialog's retry button.
     */
    public void startVideo(){
    	StartVideo startV = new StartVideo();
    	startV.execute();
    }
    
    /**
     * checkBox1 to checkBox3 created here are replaced in designQuestionLayout; the four TextViews
     * are kept and attached there.
     */
    private void initializeDesign(){
    	questionText = new TextView(this);
    	checkBox1 = new LinearLayout(this);
    	checkBox2 = new LinearLayout(this);
    	checkBox3 = new LinearLayout(this);
    	checkBoxText1 = new TextView(this);
    	checkBoxText2 = new TextView(this);
    	checkBoxText3 = new TextView(this);
    }
    
    /**
     * Builds the loading screen: a full-size image with a vertical stack of weighted bands on top,
     * the bottom band holding a progress bar between two weight-1 fillers. It is shown at once
     * with setContentView.
     */
    public void designLoadingLayout(){
    	RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(Color.rgb(49, 57, 72));
		loadingLayout.setLayoutParams(loadingLayoutParams);
		
		
		ImageView imageView = new ImageView(this);
		
		FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(imageLayoutParams);
		imageView.setBackgroundColor(Color.rgb(49, 57, 72));
	    BralenixData data = new BralenixData();
	    imageView.setImageBitmap(data.getLoadingImage());
	    
		loadingLayout.addView(imageView);

		
		// loadingLayout is a RelativeLayout, so this stack is drawn over the image rather than
		// beside it.
		LinearLayout.LayoutParams firstLayertParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout firstLayer = new LinearLayout(this);
		firstLayer.setLayoutParams(firstLayertParams);
		firstLayer.setOrientation(LinearLayout.VERTICAL);
		loadingLayout.addView(firstLayer);
		
		LinearLayout.LayoutParams topLayerParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		topLayerParams.weight = (float) 0.60;
		LinearLayout topLayer = new LinearLayout(this);
		topLayer.setLayoutParams(topLayerParams);
		firstLayer.addView(topLayer);
	    
		
		LinearLayout.LayoutParams centerLayerParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		centerLayerParams.weight = (float) 0.8;
		LinearLayout canterLayer = new LinearLayout(this);
		canterLayer.setLayoutParams(centerLayerParams);
		firstLayer.addView(canterLayer);
		
		LinearLayout.LayoutParams bottomLayerParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bottomLayerParams.weight = (float) 0.60;
		bottomLayerParams.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout bottomLayer = new LinearLayout(this);
		bottomLayer.setLayoutParams(bottomLayerParams);
		firstLayer.addView(bottomLayer);
		
		LinearLayout.LayoutParams bottomLeftLayerParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bottomLeftLayerParams.weight = (float) 1;
		LinearLayout bottomLeftLayer = new LinearLayout(this);
		bottomLeftLayer.setLayoutParams(bottomLeftLayerParams);
		bottomLayer.addView(bottomLeftLayer);
		
		// The spinner is 40 * sp * index px square, e.g. 80 px at sp 2.0 on a normal screen.
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams( (int)(40*sp*index), (int)(40*sp*index));
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setLayoutParams(progressParams);
		bottomLayer.addView(progressBar);
		
		LinearLayout.LayoutParams bottomRightLayerParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bottomRightLayerParams.weight = (float) 1;
		LinearLayout bottomRightLayer = new LinearLayout(this);
		bottomRightLayer.setLayoutParams(bottomRightLayerParams);
		bottomLayer.addView(bottomRightLayer);
		
		
		setContentView(loadingLayout);
    	
       
    }
    
	
    /**
     * Two halves of equal weight. The top holds the "Question:" title and questionText; the bottom
     * holds three answer rows (box, spacer, text) and a Send button. It ends by setting
     * questionLayoutCompleted and calling showUnitScreen.
     */
    private void designQuestionLayout(){ // determins the Layout for the Question
    	LinearLayout.LayoutParams questionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	questionLayout = new LinearLayout(this);
    	questionLayout.setOrientation(LinearLayout.VERTICAL);
    	questionLayout.setLayoutParams(questionLayoutParams);
    	questionLayout.setBackgroundColor(Color.BLUE);

	    LinearLayout.LayoutParams topQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    topQuestionLayoutParams.weight = (float) 1;
	    LinearLayout topQuestionLayout = new LinearLayout(this);
	    topQuestionLayout.setBackgroundColor(Color.rgb(49, 57, 72));
	    topQuestionLayout.setLayoutParams(topQuestionLayoutParams);
	    topQuestionLayout.setOrientation(LinearLayout.HORIZONTAL);
	    questionLayout.addView(topQuestionLayout);
	    
	    LinearLayout.LayoutParams leftLeftTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    leftLeftTopQuestionLayoutParams.weight = (float) 0.95;
	    LinearLayout leftLeftTopQuestionLayout = new LinearLayout(this);
	    leftLeftTopQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    leftLeftTopQuestionLayout.setLayoutParams(leftLeftTopQuestionLayoutParams);
	    topQuestionLayout.addView(leftLeftTopQuestionLayout);
	    
	    LinearLayout.LayoutParams leftTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    leftTopQuestionLayoutParams.weight = (float) 0.35;
	    LinearLayout leftTopQuestionLayout = new LinearLayout(this);
	    leftTopQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    leftTopQuestionLayout.setLayoutParams(leftTopQuestionLayoutParams);
	    topQuestionLayout.addView(leftTopQuestionLayout);
	    
	    LinearLayout.LayoutParams TopLeftTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    TopLeftTopQuestionLayoutParams.weight = (float) 0.85;
	    LinearLayout TopLeftTopQuestionLayout = new LinearLayout(this);
	    TopLeftTopQuestionLayout.setLayoutParams(TopLeftTopQuestionLayoutParams);
	    leftTopQuestionLayout.addView(TopLeftTopQuestionLayout);
	    
	    LinearLayout.LayoutParams TitleLeftTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    TitleLeftTopQuestionLayoutParams.weight = (float) 0.8;
	    LinearLayout TitleLeftTopQuestionLayout = new LinearLayout(this);
	    TitleLeftTopQuestionLayout.setLayoutParams(TitleLeftTopQuestionLayoutParams);
	    leftTopQuestionLayout.addView(TitleLeftTopQuestionLayout);
	    
	    // Title text size scales with index only; setTextSize takes sp units, so the font scale is
	    // applied by the platform.
	    TextView titletext = new TextView(this);
	    titletext.setTextSize(24*index);
	    titletext.setTextColor(Color.WHITE);
	    titletext.setText("Question:");
	    TitleLeftTopQuestionLayout.addView(titletext);

	    LinearLayout.LayoutParams SpacerLeftTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    SpacerLeftTopQuestionLayoutParams.weight = (float) 0.8;
	    LinearLayout SpacerLeftTopQuestionLayout = new LinearLayout(this);
	    SpacerLeftTopQuestionLayout.setLayoutParams(SpacerLeftTopQuestionLayoutParams);
	    leftTopQuestionLayout.addView(SpacerLeftTopQuestionLayout);
	    
	    LinearLayout.LayoutParams QuestionLeftTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    QuestionLeftTopQuestionLayoutParams.weight = (float) 0.6;
	    LinearLayout QuestionLeftTopQuestionLayout = new LinearLayout(this);
	    QuestionLeftTopQuestionLayout.setLayoutParams(QuestionLeftTopQuestionLayoutParams);
	    leftTopQuestionLayout.addView(QuestionLeftTopQuestionLayout);
	    
	    
	    // The shared questionText from initializeDesign; setQuestions changes its text later
	    // without rebuilding the layout.
	    questionText.setTextSize(18*index);
	    questionText.setTextColor(Color.WHITE);
	    QuestionLeftTopQuestionLayout.addView(questionText);
	    
	    
	    LinearLayout.LayoutParams BottomLeftTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    BottomLeftTopQuestionLayoutParams.weight = (float) 0.85;
	    LinearLayout BottomLeftTopQuestionLayout = new LinearLayout(this);
	    BottomLeftTopQuestionLayout.setLayoutParams(BottomLeftTopQuestionLayoutParams);
	    leftTopQuestionLayout.addView(BottomLeftTopQuestionLayout);
	    
	    LinearLayout.LayoutParams centerLeftTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    centerLeftTopQuestionLayoutParams.weight = (float) 0.95;
	    LinearLayout centerLeftTopQuestionLayout = new LinearLayout(this);
	    centerLeftTopQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    centerLeftTopQuestionLayout.setLayoutParams(centerLeftTopQuestionLayoutParams);
	    topQuestionLayout.addView(centerLeftTopQuestionLayout);
	    

	    LinearLayout.LayoutParams rightTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    rightTopQuestionLayoutParams.weight = (float) 0.75;
	    LinearLayout rightTopQuestionLayout = new LinearLayout(this);
	    rightTopQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    rightTopQuestionLayout.setLayoutParams(rightTopQuestionLayoutParams);
	    topQuestionLayout.addView(rightTopQuestionLayout);
	    
	    LinearLayout.LayoutParams TopRightTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    TopRightTopQuestionLayoutParams.weight = (float) 0.90;
	    LinearLayout TopRightTopQuestionLayout = new LinearLayout(this);
	    TopRightTopQuestionLayout.setLayoutParams(TopRightTopQuestionLayoutParams);
	    rightTopQuestionLayout.addView(TopRightTopQuestionLayout);
	    
	    LinearLayout.LayoutParams ImageRightTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    ImageRightTopQuestionLayoutParams.weight = (float) 0.2;
	    LinearLayout ImageRightTopQuestionLayout = new LinearLayout(this);
	    ImageRightTopQuestionLayout.setLayoutParams(ImageRightTopQuestionLayoutParams);
	    rightTopQuestionLayout.addView(ImageRightTopQuestionLayout);

		ImageView imageView = new ImageView(this);
		FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams( (int)(120*sp*index), (int)(120*sp*index));		
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(imageLayoutParams);
		
		LinearLayout.LayoutParams BottomRightTopQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    BottomRightTopQuestionLayoutParams.weight = (float) 0.9;
	    LinearLayout BottomRightTopQuestionLayout = new LinearLayout(this);
	    BottomRightTopQuestionLayout.setLayoutParams(BottomRightTopQuestionLayoutParams);
	    rightTopQuestionLayout.addView(BottomRightTopQuestionLayout);


	    // Filled with the answer rows and Send button before being attached last to
	    // questionLayout, so it sits under the top half.
	    LinearLayout.LayoutParams bottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    bottomQuestionLayoutParams.weight = (float) 1;
	    LinearLayout bottomQuestionLayout = new LinearLayout(this);
	    bottomQuestionLayout.setBackgroundColor(Color.rgb(154, 207, 0));
	    bottomQuestionLayout.setLayoutParams(bottomQuestionLayoutParams);
	    bottomQuestionLayout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    LinearLayout.LayoutParams leftLeftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    leftLeftBottomQuestionLayoutParams.weight = (float) 0.93;
	    LinearLayout leftLeftBottomQuestionLayout = new LinearLayout(this);
	    leftLeftBottomQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    leftLeftBottomQuestionLayout.setLayoutParams(leftLeftBottomQuestionLayoutParams);
	    bottomQuestionLayout.addView(leftLeftBottomQuestionLayout);
	    
	    LinearLayout.LayoutParams leftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    leftBottomQuestionLayoutParams.weight = (float) 0.42;
	    LinearLayout leftBottomQuestionLayout = new LinearLayout(this);
	    leftBottomQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    leftBottomQuestionLayout.setLayoutParams(leftBottomQuestionLayoutParams);
	    bottomQuestionLayout.addView(leftBottomQuestionLayout);
	    
	    
	    LinearLayout.LayoutParams TopLeftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    TopLeftBottomQuestionLayoutParams.weight = (float) 0.9;
	    LinearLayout TopLeftBottomQuestionLayout = new LinearLayout(this);
	    TopLeftBottomQuestionLayout.setLayoutParams(TopLeftBottomQuestionLayoutParams);
	    leftBottomQuestionLayout.addView(TopLeftBottomQuestionLayout);
	    
	    LinearLayout.LayoutParams Check1LeftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    Check1LeftBottomQuestionLayoutParams.weight = (float) 0.8;
	    LinearLayout Check1LeftBottomQuestionLayout = new LinearLayout(this);
	    Check1LeftBottomQuestionLayout.setLayoutParams(Check1LeftBottomQuestionLayoutParams);
	    leftBottomQuestionLayout.addView(Check1LeftBottomQuestionLayout);
	    
	    
	    // Each answer box is a plain coloured LinearLayout acting as a checkbox, 29 * sp * index
	    // px square.
	    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int)(29*sp*index), (int)(29*sp*index));
	    checkBox1 = new LinearLayout(this);
	    checkBox1.setLayoutParams(params1);
	    checkBox1.setBackgroundColor(Color.WHITE);
	    Check1LeftBottomQuestionLayout.addView(checkBox1);
	    // The three listeners act like radio buttons: the tapped box turns dark, the other two
	    // turn white and checkBoxSelected records which one, so at most one is chosen.
	    checkBox1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBoxSelected = 1;
				checkBox1.setBackgroundColor(Color.rgb(49, 57, 72)); 
				checkBox2.setBackgroundColor(Color.WHITE); 
				checkBox3.setBackgroundColor(Color.WHITE); 
			}
		});
	    
	    // 20 * sp * index px gap between the box and its answer text.
	    LinearLayout.LayoutParams spacerLP = new LinearLayout.LayoutParams((int)(20*sp*index), LayoutParams.MATCH_PARENT);
	    LinearLayout spacer = new LinearLayout(this);
	    spacer.setLayoutParams(spacerLP);
	    Check1LeftBottomQuestionLayout.addView(spacer);
	    
	    
	    ViewGroup.LayoutParams checkBoxText1Params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    checkBoxText1.setLayoutParams(checkBoxText1Params);
	    checkBoxText1.setTextSize(20*index);
	    checkBoxText1.setTextColor(Color.WHITE);
	    checkBoxText1.setGravity(Gravity.CENTER_VERTICAL);
	    
	    Check1LeftBottomQuestionLayout.addView(checkBoxText1);
	    
	    LinearLayout.LayoutParams Spacer1LeftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    Spacer1LeftBottomQuestionLayoutParams.weight = (float) 0.95;
	    LinearLayout Spacer1LeftBottomQuestionLayout = new LinearLayout(this);
	    Spacer1LeftBottomQuestionLayout.setLayoutParams(Spacer1LeftBottomQuestionLayoutParams);
	    leftBottomQuestionLayout.addView(Spacer1LeftBottomQuestionLayout);
	    
	    LinearLayout.LayoutParams Check2LeftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    Check2LeftBottomQuestionLayoutParams.weight = (float) 0.8;
	    LinearLayout Check2LeftBottomQuestionLayout = new LinearLayout(this);
	    Check2LeftBottomQuestionLayout.setLayoutParams(Check2LeftBottomQuestionLayoutParams);
	    leftBottomQuestionLayout.addView(Check2LeftBottomQuestionLayout);
	    

	    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams( (int)(29*sp*index), (int)(29*sp*index));
	    checkBox2 = new LinearLayout(this);
	    checkBox2.setLayoutParams(params2);
	    checkBox2.setBackgroundColor(Color.WHITE);
	    Check2LeftBottomQuestionLayout.addView(checkBox2);
	    checkBox2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBoxSelected = 2;
				checkBox2.setBackgroundColor(Color.rgb(49, 57, 72)); 
				checkBox1.setBackgroundColor(Color.WHITE);
				checkBox3.setBackgroundColor(Color.WHITE); 
			}
		});
	    
	    
	    LinearLayout.LayoutParams spacerLP1 = new LinearLayout.LayoutParams((int)(20*sp*index), LayoutParams.MATCH_PARENT);
	    LinearLayout spacer1 = new LinearLayout(this);
	    spacer1.setLayoutParams(spacerLP1);
	    Check2LeftBottomQuestionLayout.addView(spacer1);
	    
	    
	    ViewGroup.LayoutParams  checkBoxText2Params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    checkBoxText2.setLayoutParams(checkBoxText2Params);
	    checkBoxText2.setTextSize(20f*index);
	    checkBoxText2.setTextColor(Color.WHITE);
	    checkBoxText2.setGravity(Gravity.CENTER_VERTICAL);
	    Check2LeftBottomQuestionLayout.addView(checkBoxText2);

	    
	    LinearLayout.LayoutParams Spacer2LeftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    Spacer2LeftBottomQuestionLayoutParams.weight = (float) 0.95;
	    LinearLayout Spacer2LeftBottomQuestionLayout = new LinearLayout(this);
	    Spacer2LeftBottomQuestionLayout.setLayoutParams(Spacer2LeftBottomQuestionLayoutParams);
	    leftBottomQuestionLayout.addView(Spacer2LeftBottomQuestionLayout);
	    
	    LinearLayout.LayoutParams Check3LeftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    Check3LeftBottomQuestionLayoutParams.weight = (float) 0.8;
	    LinearLayout Check3LeftBottomQuestionLayout = new LinearLayout(this);
	    Check3LeftBottomQuestionLayout.setLayoutParams(Check3LeftBottomQuestionLayoutParams);
	    leftBottomQuestionLayout.addView(Check3LeftBottomQuestionLayout);
	    

	    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams( (int)(29*sp*index), (int)(29*sp*index));
	    checkBox3 = new LinearLayout(this);
	    checkBox3.setLayoutParams(params3);
	    checkBox3.setBackgroundColor(Color.WHITE);
	    Check3LeftBottomQuestionLayout.addView(checkBox3);
	    checkBox3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBoxSelected = 3;
				checkBox3.setBackgroundColor(Color.rgb(49, 57, 72)); 
				checkBox1.setBackgroundColor(Color.WHITE);
				checkBox2.setBackgroundColor(Color.WHITE); 
			}
		});
	    
	    
	    LinearLayout.LayoutParams spacerLP2 = new LinearLayout.LayoutParams((int)(20*sp*index), LayoutParams.MATCH_PARENT);
	    LinearLayout spacer2 = new LinearLayout(this);
	    spacer2.setLayoutParams(spacerLP2);
	    Check3LeftBottomQuestionLayout.addView(spacer2);

	    
	    ViewGroup.LayoutParams checkBoxText3Params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    checkBoxText3.setLayoutParams(checkBoxText3Params);
	    checkBoxText3.setTextSize(20f*index);
	    checkBoxText3.setTextColor(Color.WHITE);
	    checkBoxText3.setGravity(Gravity.CENTER_VERTICAL);
	    Check3LeftBottomQuestionLayout.addView(checkBoxText3);
	    

	    LinearLayout.LayoutParams BottomLeftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    BottomLeftBottomQuestionLayoutParams.weight = (float) 0.8;
	    LinearLayout BottomLeftBottomQuestionLayout = new LinearLayout(this);
	    BottomLeftBottomQuestionLayout.setLayoutParams(BottomLeftBottomQuestionLayoutParams);
	    leftBottomQuestionLayout.addView(BottomLeftBottomQuestionLayout);
	    
	    LinearLayout.LayoutParams centerLeftBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    centerLeftBottomQuestionLayoutParams.weight = (float) 0.9;
	    LinearLayout centerLeftBottomQuestionLayout = new LinearLayout(this);
	    centerLeftBottomQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    centerLeftBottomQuestionLayout.setLayoutParams(centerLeftBottomQuestionLayoutParams);
	    bottomQuestionLayout.addView(centerLeftBottomQuestionLayout);
	    

	    LinearLayout.LayoutParams rightBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    rightBottomQuestionLayoutParams.weight = (float) 0.75;
	    LinearLayout rightBottomQuestionLayout = new LinearLayout(this);
	    rightBottomQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    rightBottomQuestionLayout.setLayoutParams(rightBottomQuestionLayoutParams);
	    bottomQuestionLayout.addView(rightBottomQuestionLayout);
	    
	    LinearLayout.LayoutParams topRightBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    topRightBottomQuestionLayoutParams.weight = (float) 0.52;
	    LinearLayout topRightBottomQuestionLayout = new LinearLayout(this);
	    topRightBottomQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    topRightBottomQuestionLayout.setLayoutParams(topRightBottomQuestionLayoutParams);
	    rightBottomQuestionLayout.addView(topRightBottomQuestionLayout);
	    
	    LinearLayout.LayoutParams textRightBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    textRightBottomQuestionLayoutParams.weight = (float) 0.63;
	    LinearLayout textRightBottomQuestionLayout = new LinearLayout(this);
	    textRightBottomQuestionLayout.setOrientation(LinearLayout.VERTICAL);
	    textRightBottomQuestionLayout.setLayoutParams(textRightBottomQuestionLayoutParams);
	    rightBottomQuestionLayout.addView(textRightBottomQuestionLayout);
	    
	    
	    TextView sendText = new TextView(this);
	    ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams((int)(120*sp*index), LayoutParams.MATCH_PARENT);
	    sendText.setLayoutParams(lparams);
	    sendText.setGravity(Gravity.CENTER);
	    sendText.setBackgroundColor(Color.rgb(101, 132, 37));
	    sendText.setTextSize(21*index);
	    sendText.setTextColor(Color.WHITE);
	    sendText.setText("Send");
	    
	    
	    textRightBottomQuestionLayout.addView(sendText);
	    
	    // Maps the chosen box to its answer ID and compares it with correctAnswerID. A match
	    // advances the question or completes the unit; any mismatch ends it as failed, so one
	    // wrong answer finishes the unit. With no box chosen, selectedID stays 0.
	    sendText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedID = 0;
				if(checkBoxSelected == 1){
					selectedID = checkBox1unitID;
				} else if (checkBoxSelected == 2){
					selectedID = checkBox2unitID;
				} else if (checkBoxSelected == 3){
					selectedID = checkBox3unitID;
				}
				// Compares answer IDs, not positions, which is why the shuffled order in
				// setQuestions does not matter here.
				if(selectedID == correctAnswerID){
					successfullyAnswered();
				} else {
					unsuccessfullyCompleted();
				}
			}
		});
	    
	    
	    LinearLayout.LayoutParams bottomRightBottomQuestionLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    bottomRightBottomQuestionLayoutParams.weight = (float) 0.85;
	    LinearLayout bottomRightBottomQuestionLayout = new LinearLayout(this);
	    bottomRightBottomQuestionLayout.setOrientation(LinearLayout.HORIZONTAL);
	    bottomRightBottomQuestionLayout.setLayoutParams(bottomRightBottomQuestionLayoutParams);
	    rightBottomQuestionLayout.addView(bottomRightBottomQuestionLayout);
	    
	    
	    // questionLayoutCompleted is set only after the full tree exists, so showUnitScreen never
	    // shows it half-built.
	    questionLayout.addView(bottomQuestionLayout);
	    questionLayoutCompleted = true;
    	showUnitScreen();
    	
	}
	   
    
   /**
    * Attaches the completion, prepared and error listeners to the one shared videoView, then
    * builds defaultVideoLayout with the video centred and a progress bar over it.
    */
   private void designVideo(){

    
    ViewGroup.LayoutParams videoParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	videoView.setLayoutParams(videoParams);
	// Acts only after onPrepared set startPlaying. A type 2 unit moves to its questions, a type 1
	// unit completes successfully, and in both cases keep-screen-on is released.
	videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {   
		@Override
	      public void onCompletion(MediaPlayer mp) {
		      videoView.setKeepScreenOn(false);
		      if(startPlaying) {
			      if(unit.type == 2){
			    	  setContentView(questionLayout);
			      } else if (unit.type == 1){
			    	  successfullyCompleted();
			      }
		      }
	      }
	});

	
	
	// Once the player is ready, the spinner hides and startPlaying lets onCompletion and onError
	// treat the video as started.
	videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {   
		@Override
	    public void onPrepared(MediaPlayer mp) {
			progresBar.setVisibility(View.INVISIBLE);
			startPlaying = true;
			defaultVideoLayout.removeView(loadingLayout);
		}
	});
	
	// Releases keep-screen-on, hides the spinner and asks the user to retry or close. "Try again"
	// clears startPlaying and reruns StartVideo; "Close" finishes the activity without recording a
	// result.
	videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {   
		@Override
	    public boolean onError(MediaPlayer mp, int what, int extra) {
			videoView.setKeepScreenOn(false);
			progresBar.setVisibility(View.INVISIBLE);

			String title;
			String message;
			
			// Playback not yet begun while the network is up points to the video itself; otherwise
			// the connection is blamed.
			if(!startPlaying && BralenixPhoneData.isNetworkAvailable(context))
			{
				title = "Video error";
				message = "Sorry we can not play this video";

			} else {
				title = "Video error";
				message = "Please check internet connection";
			} 
			
			new AlertDialog.Builder(contextThis).setTitle(title)
	            .setMessage(message)
	            .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	startPlaying = false;
	                	startVideo();
	                }
	            })
	            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                		finish();
	                        
	                    }
	                }
	            )
	             
	        .show();
	       
			// Returning true tells MediaPlayer the error was handled, so the OnCompletionListener
			// is not called and no result is recorded for the failure.
			return true;
		}
	});
	
	defaultVideoLayout = new RelativeLayout(this);
	RelativeLayout.LayoutParams defaultLP = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	defaultVideoLayout.setLayoutParams(defaultLP);
	defaultVideoLayout.setLayoutParams(defaultLP);
	
	// A wrap-content frame centred in the parent, so the video keeps its own size in the middle of
	// the screen.
	RelativeLayout videoFrameLayout =  new RelativeLayout(this);
	RelativeLayout.LayoutParams vrlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	videoFrameLayout.setLayoutParams(vrlp);
	RelativeLayout.LayoutParams videoFL = (RelativeLayout.LayoutParams)videoFrameLayout.getLayoutParams();
	videoFL.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	videoFrameLayout.setLayoutParams(videoFL);
	
	RelativeLayout.LayoutParams loadingRL = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	loadingRL.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	progresBar = new ProgressBar(this);
	progresBar.setLayoutParams(loadingRL);
	
	videoFrameLayout.addView(videoView);

	
	defaultVideoLayout.addView(videoFrameLayout);
	defaultVideoLayout.addView(progresBar);
	defaultVideoLayoutCompleted = true;
    showUnitScreen();


    } 
    
    //Design HTML5
     @SuppressLint("NewApi")
	public void designQuestionHtml5(String htmlUrl) {
    	// Builds the HTML5 screen for htmlUrl: a JavaScript-enabled WebView with file-URL access,
    	// a cancel image in the top-right corner and two clients that end the unit. The page
    	// itself loads later in showUnitScreen, after the loading timer.
    	RelativeLayout.LayoutParams html5LayoutParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  	  	html5LayoutParams.addRule(RelativeLayout.ALIGN_RIGHT);
  	  	html5Layout = new RelativeLayout(this);
  	  	html5Layout.setLayoutParams(html5LayoutParams);
    	html5Layout.setBackgroundColor(Color.rgb(49, 57, 72));
	  	 
	  	ViewGroup.LayoutParams webParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	  	html5WebView = new WebView(this);
	  	html5WebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	  	html5WebView.setLayoutParams(webParams);
	  	
	  	
		html5WebView.getSettings().setJavaScriptEnabled(true);
		// setAllowFileAccessFromFileURLs and setAllowUniversalAccessFromFileURLs exist only from
		// API 16, hence the check.
		if(Build.VERSION.SDK_INT >= 16){
			html5WebView.getSettings().setAllowFileAccessFromFileURLs(true);
			html5WebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		html5WebView.setBackgroundColor(Color.WHITE);
		
		html5WebView.getSettings().setLoadWithOverviewMode(true);
		html5WebView.getSettings().setUseWideViewPort(true);
		html5WebView.getSettings().setBuiltInZoomControls(true);
		// setDisplayZoomControls exists from API 11; built-in pinch zoom stays on while the
		// on-screen buttons are hidden.
		if(Build.VERSION.SDK_INT >= 11){
			html5WebView.getSettings().setDisplayZoomControls(false);
		}
	  	html5Layout.addView(html5WebView);
	  	
	  	 
	  	
	  	
	  	
	  	ImageView cancelImageView = new ImageView(this);
	  	RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams( (int)(38*sp*index), (int)(38*sp*index));
	  	// Margins are raw pixels (20 px top and right), while the image size scales with sp and
	  	// index.
	  	imageParams.setMargins(0,20,20,0);
	  	imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cancelImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		cancelImageView.setLayoutParams(imageParams);
	    BralenixData data = new BralenixData();
	    
	    cancelImageView.setImageBitmap(data.getCancleImage());
	    html5Layout.addView(cancelImageView);
	    
	    // Tapping cancel blanks the page (clearView below API 18, about:blank from 18 on), sets
	    // htmlCompleted so onProgressChanged stops checking URLs, and records a failed unit.
	    cancelImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Build.VERSION.SDK_INT < 18){
						html5WebView.clearView();
					} else {
						html5WebView.loadUrl("about:blank");
					}
					htmlCompleted = true;
					unsuccessfullyCompleted();
				}
			});
	  	 
  		html5WebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);			
			} 
				
			// Any load error for a URL outside the game-end prefix writes status -2 and closes the
			// activity. The game-end URL is excluded because navigating to it is how the game
			// reports its result to onProgressChanged.
			@Override
				 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			  		if(!failingUrl.startsWith("http://games.example/gameEnded")){
			  			BralenixStorage storage = new BralenixStorage(context);
				    	storage.setUnit("{\"ID\":\""+itemID+"\", \"type\":-2 }");
				    	finish();
			  		}
			  	}
			});
			
 
		// Checks the current URL on each progress update until htmlCompleted is set. Lowercasing
		// makes the prefix test case-insensitive, so both gameEnded and gameended match.
		html5WebView.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					
					// htmlCompleted makes only the first matching progress update report a result;
					// later updates for the same URL are ignored.
					if(!htmlCompleted){
						
						String inUrl = view.getUrl();
						// The game signals its end by navigating to the gameEnded URL
						if(inUrl != null && inUrl.toLowerCase().startsWith("http://games.example/gameended")){
							if(Build.VERSION.SDK_INT < 18){
								html5WebView.clearView();
							} else {
								html5WebView.loadUrl("about:blank");
							}
							Uri uri = Uri.parse(inUrl);
							
							// Only success=true counts as a win, so "...gameEnded?success=true"
							// completes successfully, while "?success=false", another value or a
							// missing parameter fails.
							if("true".equals(uri.getQueryParameter("success"))){
								htmlCompleted = true;
								successfullyCompleted();
							}
							else{
								htmlCompleted = true;
								unsuccessfullyCompleted();
							}
						}
					}
				}
    	 		
			});
		
		// Stored for showUnitScreen, which loads it only when the loading timer has ended and the
		// unit is type 4.
		htmlURL = htmlUrl;
		html5LayoutCompleted = true;
		showUnitScreen();

     }
     
    /**
     * Replaces loadingLayout with a result screen: the congratulation or sorry image as background
     * plus three weighted bands. The middle band holds an empty, tappable TextView that closes the
     * activity.
     */
    private void designFinishLayout(boolean succeded){
    	RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(Color.rgb(49, 57, 72));
		loadingLayout.setLayoutParams(loadingLayoutParams);
		
		
		ImageView imageView = new ImageView(this);
		
		FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(imageLayoutParams);
		imageView.setBackgroundColor(Color.rgb(49, 57, 72));
	    BralenixData data = new BralenixData();
	    if(succeded){
	    	imageView.setImageBitmap(data.getCongratulationImage());
	    } else {
	    	imageView.setImageBitmap(data.getSorryImage());
	    }
	    
		loadingLayout.addView(imageView);
		
		
		ViewGroup.LayoutParams firstLayoutParams = new ViewGroup.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout  firstLayout = new LinearLayout(this);
		firstLayout.setOrientation(LinearLayout.VERTICAL);
		firstLayout.setLayoutParams(firstLayoutParams);
		loadingLayout.addView(firstLayout);
		
		LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		topLayoutParams.weight = (float) 0.50;
		LinearLayout topLayout = new LinearLayout(this);
		topLayout.setOrientation(LinearLayout.VERTICAL);
		topLayout.setLayoutParams(topLayoutParams);
		firstLayout.addView(topLayout);
		
		
		LinearLayout.LayoutParams middleLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		middleLayoutParams.weight = (float) 0.70;
		LinearLayout middleLayout = new LinearLayout(this);
		middleLayout.setGravity(Gravity.CENTER);
		middleLayout.setOrientation(LinearLayout.VERTICAL);	
		middleLayout.setLayoutParams(middleLayoutParams);
		firstLayout.addView(middleLayout);
		
		// The tap area is 250 * sp * index px wide and fills the middle band's height.
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams((int)(250*sp*index), LayoutParams.MATCH_PARENT);

	    
		TextView nextButton = new TextView(this);
		nextButton.setLayoutParams(lparams);
		middleLayout.addView(nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});

		
		LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bottomLayoutParams.weight = (float) 0.80;
		LinearLayout bottomLayout = new LinearLayout(this);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		bottomLayout.setLayoutParams(bottomLayoutParams);
		firstLayout.addView(bottomLayout);
		
    	setContentView(loadingLayout);
    }
    
    
    /**
     * Appends one action record to the CompletedActions array held in storage and writes the whole
     * object back. Any parse or JSON exception is printed, and nothing is stored for that call.
     */
    private void saveComplitedUnit(int unitID, String itemID, boolean success, String startDate, String endDate){
    	 BralenixStorage storage = new BralenixStorage(context);
    	 String completedActions = storage.getCompletedActions();
    	 try {
    		 JSONObject jo = new JSONObject();
    		 // A null or empty stored string takes the else branch, which builds a new object;
    		 // otherwise the stored JSON is parsed and its other keys are kept.
    		 if(completedActions != null && completedActions.length() != 0){
    			 jo = new JSONObject(completedActions);
    			 JSONArray jActions = new JSONArray();
    			 // A missing or null CompletedActions key starts an empty array rather than
    			 // failing.
    			 if(!jo.isNull("CompletedActions")){
    				 jActions = jo.getJSONArray("CompletedActions");
    			 }
    			 
    			 JSONObject jAction = new JSONObject();
    			 jAction.put("UnitID", unit.ID);
    			 jAction.put("ItemID", itemID);
    			 jAction.put("Success", success);
    			 jAction.put("StartDate", startDate);
    			 jAction.put("EndDate", endDate);
    			 jActions.put(jAction);
    			 jo.put("CompletedActions", jActions);
    			 
    		 } else {
    			 // Builds the first record from a string. itemID is passed through
    			 // JSONObject.quote, so quotes and backslashes in it are escaped.
    			 jo = new JSONObject("{ \"CompletedActions\": [{\"UnitID\": " + unitID + ", \"ItemID\" : "+ JSONObject.quote(itemID) + ", \"Success\"=" + success + ", \"StartDate\" : \"" + dateFormatGmt.format(dateStart)  + "\", \"EndDate\" : \"" + dateFormatGmt.format(dateEnd) + "\" } ] }");
    		 }
    		// The full object is written back each time, so the stored array grows by one record
    		// per completed unit.
    		storage.setCompletedActions(jo.toString());
		} catch (Exception e) {
			System.out.println("EXCEPTION" + e );
		}
    	 
     }

    
    /**
     * The single place that switches to a unit's screen. It is called from the loading timer and
     * from each layout builder, and acts only on the call where both the timer has ended and the
     * unit's layout is ready.
     */
    private void showUnitScreen(){
    	// Example: the unit arrives after one second and its layout is built, but
    	// loadingTimeFinish is still false, so nothing changes until the timer calls in at three
    	// seconds.
    	if(loadingTimeFinish && unit != null){
    		if(((unit.type == 1) || (unit.type == 2)) && defaultVideoLayoutCompleted){
    			if(!videoStarted){
    				startVideo();
    				videoStarted = true;
    				setContentView(defaultVideoLayout);
    			}
    		} else if (unit.type == 3 && questionLayoutCompleted){
    			setContentView(questionLayout);
    		} else if(unit.type == 4 && html5LayoutCompleted){
    			html5WebView.loadUrl(htmlURL);
    			setContentView(html5Layout);
    		} 
    		
    	}
    }
    
   
    
    /**
     * Holds the loading screen for three seconds off the UI thread; onPostExecute runs on the UI
     * thread, where it may change the content view.
     */
    private class StartLoadingScreen extends AsyncTask<String , Void ,String>  {
        @Override
        protected String doInBackground(String... params) {
	    	 try {
				// An interrupted sleep only shortens the wait; "Completed" is returned either way,
				// so the flag is still set.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return "Completed";
	    }
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	// The flag must be set before showUnitScreen, which checks it first.
	    	loadingTimeFinish = true;
	    	showUnitScreen();

	    }
	}

    /**
     * Adds imageView to loadingLayout on the UI thread; both fields must be assigned before
     * execute, as the task sets neither.
     */
    private class DownloadLoadingImage extends AsyncTask<String , Void ,String>  {
    	ImageView imageView;
    	RelativeLayout loadingLayout;
    	Context context;
        @Override
        protected String doInBackground(String... params) {
	    	 
			return "Completed";
	    }
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	 loadingLayout.addView(imageView);

	    }
	}
    
    /**
     * Shows the spinner, picks the video URL from the unit by type, then sets the URI and starts
     * playback on the UI thread without a media controller.
     */
    private class StartVideo extends AsyncTask<String , Void ,String>  {
    	@Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background step, so the spinner is visible again on
            // a retry from the error dialog.
            progresBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
        	// Type 1 reads videoUnit and type 2 reads videoQuestionUnit; for other types videoUrl
        	// keeps its previous value.
        	if(unit.type == 1){
        		videoUrl = unit.videoUnit.url;
        	} else if(unit.type == 2){
        		videoUrl = unit.videoQuestionUnit.url;
        	}
			return "Completed";
			
	    }
    
        @Override
        protected void onProgressUpdate(Void... values) {
        	
        }
        
	    @Override
	    protected void onPostExecute(String result) {
	    	
	    	// Keeps the display on during playback; onCompletion, onError and back all clear it
	    	// again.
	    	videoView.setKeepScreenOn(true);
	    	videoView.setVideoURI(Uri.parse(videoUrl));
			videoView.setMediaController(null);
			// This 100 ms pause runs on the UI thread, since onPostExecute does, and delays start
			// by that much.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Exceptions thrown by start are caught here; playback errors reported later by the
			// player go to the OnErrorListener set in designVideo.
			try{
			videoView.start();
			} catch (Exception e) {
				
			}
    	}
	}
    
    
	/**
	 * Fetches the unit over HTTP off the UI thread, then on the UI thread records dateStart and
	 * builds the screen for the unit's type.
	 */
	private class GetUnit extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... urls) {
			BralenixStorage storage = new BralenixStorage(context);
	    	// Writes status 0 for the item before the lookup, so the stored entry exists even if
	    	// the fetch fails.
	    	storage.setUnit("{\"ID\":\""+itemID+"\", \"type\":0 }");
			// Make HTTP calls
			httpConnection = new BralenixHttpConnection(context);
			cashing = new BralenixCashing(context);
			
		    // Type 1 looks the unit up by itemID, type 2 by priceForUnit. Any other value finishes
		    // the activity and returns with unit still null, which onPostExecute checks.
		    if(type == 1){
		    	unit = httpConnection.getUnitForItem(itemID);
	        } else if (type == 2){
	        	unit = httpConnection.getUnitForPrice(priceForUnit);
	        } else {
	        	// finish only asks the activity to close; onPostExecute still runs afterwards.
	        	finish();
	        	return "";
	        }
			
			// A returned unit with type 0 or below has no screen, so status -2 is written and the
			// activity closes.
			if(unit.type <= 0){
				storage.setUnit("{\"ID\":\""+itemID+"\", \"type\":-2 }");
		    	finish();
		    	
		    	return "";
			}
			return "Completed";
		}
		
		@Override
	    protected void onPostExecute(String result) {
			
			// No unit was asked for (an unknown type): the screen is already finishing.
			if(unit == null)
				return;
			// The start time is taken when the unit is dispatched, possibly while the loading
			// screen is still up, so the recorded span includes the rest of that wait.
			dateStart = new Date();
			// Each branch builds a layout that calls showUnitScreen, which shows it now or leaves
			// it for the loading timer to show.
			if(unit.type == 1){
	    		setVideo();
	    	} else if(unit.type == 2){
	    		setVideoQuestion();
	    	} else if (unit.type == 3){
	    		setBrandedQuestion();
	    	} else if (unit.type == 4){
				// Loading html
	    		setHtml5Game();
			}
	    }
	}
	    

}
