/*
 * Fetches ad units from a remote REST service and reports their use, for one app context. Each
 * lookup first gets a session token through getToken, which reads it from BralenixStorage or
 * requests a new one and then posts the device locale. The lookup then builds a path of the form
 * SERVER_PATH/token/..., calls one of the private HTTP helpers and parses the JSON reply into a
 * boolean, link or BralenixUnit. Network and parse errors are caught and turned into empty or
 * default results; an IOException also leaves text in message for getMessage. A reply reading
 * "Invalid Token" clears the stored token, and requestCounter limits the retry that follows to
 * one.
 */
package co.bralenix.powzysdk_android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;

import co.bralenix.powzysdk_android.openUDID.OpenUDID_manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request here builds its own DefaultHttpClient and runs synchronously, so each public or
 * protected lookup blocks its calling thread until the server replies or fails.
 */
@SuppressLint("NewApi")
@TargetApi(9)
public class BralenixHttpConnection {
    
    /**
     * Used to open BralenixStorage, to resolve the private download folder and to read the country
     * for the locale.
     */
    private Context context;
    /**
     * Error text for the caller, set only by the IOException branches of the HTTP helpers and
     * cleared when getMessage reads it.
     */
    private String message;
    /**
     * 0 means no token-reset retry is running; a lookup sets it to 1 before calling itself again,
     * so a second "Invalid Token" in that nested call takes the plain failure branch and does not
     * recurse again.
     */
    private int requestCounter;
    
    protected BralenixHttpConnection(Context mcontext)
    {
        message = "";
        context = mcontext;
        requestCounter = 0;
    }
    
    /**
     * Sends the JSON body as UTF-8 in a POST and returns the whole reply body whatever the status
     * code; on any exception it returns "".
     */
    @SuppressLint("NewApi")
	@TargetApi(9)
    private String httpDataPOST(JSONObject data , String service)
    {
        // Stays "" when the request throws, and that is how callers tell that no reply arrived.
        String result = "";
    	try{
    		HttpClient httpclient = new DefaultHttpClient();
        	HttpPost httppost = new HttpPost(service);
        	httppost.setHeader("Content-type", "application/json");
        	httppost.setHeader("Accept", "application/json");
            StringEntity se = new StringEntity( data.toString(), "UTF-8");
            httppost.setEntity(se);
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            result = convertStreamToString(is);  
    	}catch (ClientProtocolException e) {
    		
    	 } catch (IOException e) {
    		result ="";
    		message = "No internet connection";
    	 }
    	return result;
    }
    
    /**
     * Sends the JSON body with a GET through HttpGetWithEntity, because HttpGet itself cannot
     * carry an entity; the token service is the one caller. A bad URI or any other exception
     * yields "".
     */
    @SuppressLint("NewApi")
	@TargetApi(9)
    private String httpDataGET(JSONObject data , String service)
    {
        String result = "";
    	try{
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpGetWithEntity httpget = new HttpGetWithEntity();
    		httpget.setURI(new java.net.URI(service));
    		httpget.setHeader("Content-type", "application/json");
        	httpget.setHeader("Accept", "application/json");
        	StringEntity se = new StringEntity( data.toString(), "UTF-8");
        	httpget.setEntity(se);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            result = convertStreamToString(is);  
    	}catch (ClientProtocolException e) {
    		
    	 } catch (URISyntaxException e)
         {
         }catch (IOException e) {
    		result ="";
    		message = "No internet connection";
    	 }catch (Exception e) {
         }
    	return result;
    }
    
    /**
     * Plain GET without a body; counter counts the repeats already made after a server error, and
     * callers start it at 0.
     */
    private String httpDataGET(String service, int counter)
    {
        String result = "";
    	try{
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpGet httpget = new HttpGet();
    		httpget.setURI(new java.net.URI(service));
    		HttpResponse response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Status 500 is repeated while counter is 0, 1 or 2, so at most four requests are
            // made; a fourth 500 falls through and its body is returned like any other reply.
            if (statusCode == 500 && counter < 3)
            {
            	// Only the final attempt's body is returned; any other status, 404 included, goes
            	// straight to the body read below.
            	result = httpDataGET(service, counter + 1);
            }
            else
            {
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                result = convertStreamToString(is);  
            }
    	}catch (ClientProtocolException e) {
    		
    	 } catch (URISyntaxException e)
         {
         }catch (IOException e) {
    		result ="";
    		message = "No internet connection";
    	 }
    	return result;
    }
    
    /**
     * Returns the HTTP status code, or 0 when the request could not be made. The response body is
     * read and dropped, so the connection is released.
     */
    private int httpDataPUT(JSONObject data , String service)
    {
        int result = 0;
    	try{
    		HttpClient httpclient = new DefaultHttpClient();
        	HttpPut httpput = new HttpPut(service);
        	httpput.setHeader("Content-type", "application/json");
        	httpput.setHeader("Accept", "application/json");
            StringEntity se = new StringEntity( data.toString(), "UTF-8");
            httpput.setEntity(se);
            HttpResponse response = httpclient.execute(httpput);
            EntityUtils.consume(response.getEntity());
            result = response.getStatusLine().getStatusCode();
    	}catch (ClientProtocolException e) {
    		
    	 } catch (IOException e) {
    		result = 0;
    		message = "No internet connection";
    	 }
    	return result;
    }
    
    /**
     * Returns the stored token when one exists, or else asks the server for one and stores it,
     * even an empty one. With a new, non-empty token, the locale is sent as well.
     */
    public String getToken()
    {
        BralenixStorage storage = new BralenixStorage(context);
        String token = storage.getToken();
        if (token == null || token.length() == 0)
        {
            token = getTokenFromHttp();
            // Stored before setLocale runs, because setLocale builds its path by calling getToken
            // again and must find the token already saved.
            storage.setToken(token);
            if (token != null && token.length() != 0)
            {
                setLocale();
            }
        }
        return token;
    }
    
    /**
     * Always asks the server, whatever is stored, and overwrites the stored token with the answer,
     * so an empty answer clears it.
     */
    protected void checkToken()
    {
        BralenixStorage storage = new BralenixStorage(context);
    	String token =  getTokenFromHttp();
        storage.setToken(token);
        if (token != null && token.length() != 0)
        {
            setLocale();
        }
    }
    
    /**
     * Builds the body from the stored username and license and the OpenUDID device id; a
     * JSONException while filling it leaves the body partly filled and the request still goes out.
     */
    protected String getTokenFromHttp()
    {
        JSONObject obj = new JSONObject();
        try {
        	BralenixStorage localStorage = new BralenixStorage(context);
            obj.put("DeveloperKey", localStorage.getUsername());
            obj.put("ApplicationKey", localStorage.getLicense());
            if (OpenUDID_manager.isInitialized()) {}
            obj.put("DeviceIdentifier", OpenUDID_manager.getOpenUDID());
        }catch (JSONException e) {
            
        }
        String token = "";
        try
        {
            String servicePath = BralenixSDK.SERVER_PATH + "/token";
            // Uses the GET-with-body helper, so the credentials go in the request entity and not
            // in the URL.
            String result = httpDataGET(obj, servicePath);
            if (result !=null && result.length() != 0) {
                JSONObject jObject = new JSONObject(result);
                // A body that is not JSON, or has no "Token" key, throws here and leaves token as
                // "".
                token = jObject.getString("Token");
            }
        }catch (JSONException e) {
        }
        return token;
    }
    
    /**
     * Posts language and country to the token's locale path; the reply is ignored and every
     * exception is swallowed.
     */
    protected void setLocale()
    {
    	JSONObject obj = new JSONObject();
        try {
            obj.put("LanguageCode", BralenixPhoneData.language());
            obj.put("CountryCode", BralenixPhoneData.country(context));
        }catch (JSONException e) {
            
        }
        try
        {
            String servicePath = BralenixSDK.SERVER_PATH + "/" +getToken() + "/locale";
            httpDataPOST(obj, servicePath);
        }catch (Exception e){
        }
    }
    
    /**
     * Returns the "Link" string of the brand's unit, or "" when there is no reply, no "unit"
     * object or no link.
     */
    protected String getUnitLink(int brandID, int unitID)
    {
    	String returnValue = "";
    	String result = "";
    	try
    	{
    		String servicePath = BralenixSDK.SERVER_PATH + "/" +getToken() + "/brands/" + brandID + "/units/" + unitID;
    		   result = httpDataGET(servicePath, 0);
	            if (result !=null && result.length() != 0) {
	                JSONObject jObject = new JSONObject(result);
	                JSONObject jUnit = new JSONObject();
	                // A missing or null "unit" leaves jUnit as an empty object, so the "Link"
	                // check below just finds nothing.
	                if (!jObject.isNull("unit"))
	                {
	                    jUnit = jObject.getJSONObject("unit");
	                }
	               
	                if (!jUnit.isNull("Link"))
                    {
                         returnValue = jUnit.getString("Link");
                    }
	              
	            }
    	} catch (JSONException e) {
	        // A reply that does not parse as the expected JSON arrives here; the raw text is then
	        // checked case-insensitively for "Invalid Token". In this branch the token is cleared
	        // but the request is not repeated, so this call returns "" and the next getToken
	        // fetches a new token.
	        if (result.toLowerCase().contains("Invalid Token".toLowerCase()) && requestCounter == 0)
	        {
	            requestCounter++;
	            BralenixStorage storage = new BralenixStorage(context);
	            storage.setToken("");
	            returnValue = "";
	        }
	        else
	        {
	            returnValue = "";
	        }
	        requestCounter = 0;
	    }
    	
    	return returnValue;
    }
    
    /**
     * Asks whether the item has a unit and returns the reply's "hasUnit" flag; false when there is
     * no reply or it cannot be read.
     */
    protected boolean getIsOfferAvailableForItem(String itemID)
    {
    	boolean returnResult = false;
    	String result = "";
    	try
    	{
    		String servicePath = BralenixSDK.SERVER_PATH + "/" +getToken() + "/hasUnitForItemID/" + itemID;
    		   result = httpDataGET(servicePath, 0);
	            if (result !=null && result.length() != 0) {
	                JSONObject jObject = new JSONObject(result);
	                returnResult =  jObject.getBoolean("hasUnit");
	            }
    	} catch (JSONException e) {
	        // Trace for a stale token: the reply "Invalid Token" fails to parse, requestCounter is
	        // 0, so it becomes 1, the token is cleared and the method calls itself. That call gets
	        // a new token; if it fails to parse again, it sees requestCounter 1 and returns false.
	        if (result.toLowerCase().contains("Invalid Token".toLowerCase()) && requestCounter == 0)
	        {
	            requestCounter++;
	            BralenixStorage storage = new BralenixStorage(context);
	            storage.setToken("");
	            // The nested call's result becomes this call's result.
	            returnResult = getIsOfferAvailableForItem(itemID);
	        }
	        else
	        {
	            returnResult = false;
	        }
	        // Reset after either branch, including after the nested call returns, so the next
	        // lookup starts with one retry available again.
	        requestCounter = 0;
	    }
    	return returnResult;
    }
    
    /**
     * Maps the reply to a BralenixUnit whose type says which part is filled: 0 none, 1 video, 2
     * video with questions, 3 questions, 4 HTML5; -1 when the reply could not be read and no retry
     * was made.
     */
    protected BralenixUnit getUnitForItem(String itemID)
    {
    	BralenixUnit unit;
        unit = new BralenixUnit(); 
		// Stays 0 when the reply is empty or has none of the four unit keys.
		unit.type = 0;
		String result = "";
    	try
    	{
    		   String servicePath = BralenixSDK.SERVER_PATH + "/" +getToken() + "/unitForItemID/" + itemID;
    		   result = httpDataGET(servicePath, 0);
	            if (result !=null && result.length() != 0) {
	                JSONObject jObject = new JSONObject(result);
	                // The keys are checked in this order and only the first one present is used,
	                // so a reply holding both "VideoUnit" and "QuestionUnit" gives type 1.
	                if (!jObject.isNull("VideoUnit"))
	                {
	                    unit.type = 1;
	                    JSONObject jUnit = jObject.getJSONObject("VideoUnit");
	                    BralenixUnit.VideoUnit unitVideo = unit.new VideoUnit();
	                    unit.ID = jUnit.getInt("ID");
	                    unit.name = jUnit.getString("Name");
	                    unitVideo.url = jUnit.getString("URL");
	                    unit.videoUnit = unitVideo;
	                }
	                else if (!jObject.isNull("VideoQuestionUnit"))
	                {
	                    unit.type = 2;
	                    JSONObject jUnit = jObject.getJSONObject("VideoQuestionUnit");
	                    BralenixUnit.VideoQuestionUnit unitVideoQuestion = unit.new VideoQuestionUnit();
	                    unit.ID = jUnit.getInt("ID");
	                    unit.name = jUnit.getString("Name");
	                    unitVideoQuestion.url = jUnit.getString("URL");
	                    unitVideoQuestion.questions = new ArrayList<BralenixUnit.Question>();
	                    JSONArray jQuestions = new JSONArray();
	                    // A missing or null "Questions" gives an empty list; the same holds for
	                    // "Answers" below, so a question may have no answers.
	                    if (!jUnit.isNull("Questions"))
	                    {
	                        jQuestions = jUnit.getJSONArray("Questions");
	                    }
	                    for (int j = 0 ; j < jQuestions.length();j++)
	                    {
	                        JSONObject jQuestion = jQuestions.getJSONObject(j);
	                        BralenixUnit.Question question = unit.new Question();
	                        question.text = jQuestion.getString("Text");
	                        question.correctAnswer = jQuestion.getInt("CorrectAnswerID");
	                        question.answers = new ArrayList<BralenixUnit.Answer>();
	                        JSONArray jAnswers = new JSONArray();
	                        if (!jQuestion.isNull("Answers"))
	                        {
	                            jAnswers = jQuestion.getJSONArray("Answers");
	                        }
	                        for (int k = 0; k < jAnswers.length();k++)
	                        {
	                            JSONObject jAnswer = jAnswers.getJSONObject(k);
	                            BralenixUnit.Answer answer = unit.new Answer();
	                            answer.answer = jAnswer.getString("Answer");
	                            answer.ID = jAnswer.getInt("ID");
	                            question.answers.add(answer);
	                        }
	                        unitVideoQuestion.questions.add(question);
	                    }
	                    unit.videoQuestionUnit = unitVideoQuestion;
	                }
	                else if (!jObject.isNull("QuestionUnit"))
	                {
	                    unit.type = 3;
	                    JSONObject jUnit = jObject.getJSONObject("QuestionUnit");
	                    BralenixUnit.QuestionUnit unitQuestion = unit.new QuestionUnit();
	                    unit.ID = jUnit.getInt("ID");
	                    unit.name = jUnit.getString("Name");
	                    unitQuestion.questions = new ArrayList<BralenixUnit.Question>();
	                    JSONArray jQuestions = new JSONArray();
	                    if (!jUnit.isNull("Questions"))
	                    {
	                        jQuestions = jUnit.getJSONArray("Questions");
	                    }
	                    for (int j = 0 ; j < jQuestions.length();j++)
	                    {
	                        JSONObject jQuestion = jQuestions.getJSONObject(j);
	                        BralenixUnit.Question question = unit.new Question();
	                        question.text = jQuestion.getString("Text");
	                        question.correctAnswer = jQuestion.getInt("CorrectAnswerID");
	                        question.answers = new ArrayList<BralenixUnit.Answer>();
	                        JSONArray jAnswers = new JSONArray();
	                        if (!jQuestion.isNull("Answers"))
	                        {
	                            jAnswers = jQuestion.getJSONArray("Answers");
	                        }
	                        for (int k = 0; k < jAnswers.length();k++)
	                        {
	                            JSONObject jAnswer = jAnswers.getJSONObject(k);
	                            BralenixUnit.Answer answer = unit.new Answer();
	                            answer.answer = jAnswer.getString("Answer");
	                            answer.ID = jAnswer.getInt("ID");
	                            question.answers.add(answer);
	                        }
	                        unitQuestion.questions.add(question);
	                    }
	                    unit.questionUnit = unitQuestion;
	                }
	                else if (!jObject.isNull("HTML5Unit"))
	                {
	                    unit.type = 4;
	                    JSONObject jUnit = jObject.getJSONObject("HTML5Unit");
	                    BralenixUnit.HTML5Unit unitHTML5 = unit.new HTML5Unit();
	                    unit.ID = jUnit.getInt("ID");
	                    unit.name = jUnit.getString("Name");
	                    unitHTML5.bundleName = jUnit.getString("BundleName");
	                    unit.html5Unit = unitHTML5;
	                }
	            }
    	} catch (JSONException e) {
    		// A parse error part way through discards the half-filled unit: the result is either
    		// the retried lookup or a fresh unit.
    		if (result.toLowerCase().contains("Invalid Token".toLowerCase()) && requestCounter == 0)
	        {
	            requestCounter++;
	            BralenixStorage storage = new BralenixStorage(context);
	            storage.setToken("");
	            unit = getUnitForItem(itemID);
	        }
	        else
	        {
                unit = new BralenixUnit();
	            // -1 tells this failure apart from the type 0 of a reply that names no unit.
	            unit.type = -1;
	        }
	        requestCounter = 0;
    	}
    	return unit;
    }
    
	/**
	 * Same parsing and type codes as getUnitForItem, but the unit is chosen by price, and a reply
	 * that cannot be read gives type 0, not -1.
	 */
	protected BralenixUnit getUnitForPrice(double currentPrice)
    {
        BralenixUnit unit;
        unit = new BralenixUnit();
        unit.type = 0;
        String result = "";
        try
        {
            // The double goes into the path through Java's default conversion: 1.5 becomes "1.5",
            // 2 becomes "2.0", and 10000000 becomes "1.0E7".
            String servicePath = BralenixSDK.SERVER_PATH + "/" +getToken() + "/unitForItemPrice/" + currentPrice;
            result = httpDataGET(servicePath, 0);
            if (result !=null && result.length() != 0) {
                JSONObject jObject = new JSONObject(result);
                if (!jObject.isNull("VideoUnit"))
                {
                    unit.type = 1;
                    JSONObject jUnit = jObject.getJSONObject("VideoUnit");
                    BralenixUnit.VideoUnit unitVideo =  unit.new VideoUnit();
                    unit.ID = jUnit.getInt("ID");
                    unit.name = jUnit.getString("Name");
                    unitVideo.url = jUnit.getString("URL");
                    unit.videoUnit = unitVideo;
                }
                else if (!jObject.isNull("VideoQuestionUnit"))
                {
                    unit.type = 2;
                    JSONObject jUnit = jObject.getJSONObject("VideoQuestionUnit");
                    BralenixUnit.VideoQuestionUnit unitVideoQuestion =  unit.new VideoQuestionUnit();
                    unit.ID = jUnit.getInt("ID");
                    unit.name = jUnit.getString("Name");
                    unitVideoQuestion.url = jUnit.getString("URL");
                    unitVideoQuestion.questions = new ArrayList<BralenixUnit.Question>();
                    JSONArray jQuestions = new JSONArray();
                    if (!jUnit.isNull("Questions"))
                    {
                        jQuestions = jUnit.getJSONArray("Questions");
                    }
                    for (int j = 0 ; j < jQuestions.length();j++)
                    {
                        JSONObject jQuestion = jQuestions.getJSONObject(j);
                        BralenixUnit.Question question =  unit.new Question(); 
                        question.text = jQuestion.getString("Text");
                        question.correctAnswer = jQuestion.getInt("CorrectAnswerID");
                        question.answers = new ArrayList<BralenixUnit.Answer>();
                        JSONArray jAnswers = new JSONArray();
                        if (!jQuestion.isNull("Answers"))
                        {
                            jAnswers = jQuestion.getJSONArray("Answers");
                        }
                        for (int k = 0; k < jAnswers.length();k++)
                        {
                            JSONObject jAnswer = jAnswers.getJSONObject(k);
                            BralenixUnit.Answer answer = unit.new Answer();
                            answer.answer = jAnswer.getString("Answer");
                            answer.ID = jAnswer.getInt("ID");
                            question.answers.add(answer);
                        }
                        unitVideoQuestion.questions.add(question);
                    }
                    unit.videoQuestionUnit = unitVideoQuestion;
                }
                else if (!jObject.isNull("QuestionUnit"))
                {
                    unit.type = 3;
                    JSONObject jUnit = jObject.getJSONObject("QuestionUnit");
                    BralenixUnit.QuestionUnit unitQuestion =  unit.new QuestionUnit();
                    unit.ID = jUnit.getInt("ID");
                    unit.name = jUnit.getString("Name");
                    unitQuestion.questions = new ArrayList<BralenixUnit.Question>();
                    JSONArray jQuestions = new JSONArray();
                    if (!jUnit.isNull("Questions"))
                    {
                        jQuestions = jUnit.getJSONArray("Questions");
                    }
                    for (int j = 0 ; j < jQuestions.length();j++)
                    {
                        JSONObject jQuestion = jQuestions.getJSONObject(j);
                        BralenixUnit.Question question =  unit.new Question(); 
                        question.text = jQuestion.getString("Text");
                        question.correctAnswer = jQuestion.getInt("CorrectAnswerID");
                        question.answers = new ArrayList<BralenixUnit.Answer>();
                        JSONArray jAnswers = new JSONArray();
                        if (!jQuestion.isNull("Answers"))
                        {
                            jAnswers = jQuestion.getJSONArray("Answers");
                        }
                        for (int k = 0; k < jAnswers.length();k++)
                        {
                            JSONObject jAnswer = jAnswers.getJSONObject(k);
                            BralenixUnit.Answer answer = unit.new Answer();
                            answer.answer = jAnswer.getString("Answer");
                            answer.ID = jAnswer.getInt("ID");
                            question.answers.add(answer);
                        }
                        unitQuestion.questions.add(question);
                    }
                    unit.questionUnit = unitQuestion;
                }
                else  if (!jObject.isNull("HTML5Unit"))
                {
                    unit.type = 4;
                    JSONObject jUnit = jObject.getJSONObject("HTML5Unit");
                    BralenixUnit.HTML5Unit unitHTML5 =  unit.new HTML5Unit();
                    unit.ID = jUnit.getInt("ID");
                    unit.name = jUnit.getString("Name");
                    unitHTML5.bundleName = jUnit.getString("BundleName");
                    unit.html5Unit = unitHTML5;
                }
            }
        } catch (JSONException e) {
            if (result.toLowerCase().contains("Invalid Token".toLowerCase()) && requestCounter == 0)
            {
                requestCounter++; 
                BralenixStorage storage = new BralenixStorage(context);
                storage.setToken("");
                unit = getUnitForPrice(currentPrice);
            }
            else
            {
                unit = new BralenixUnit();
                // Here a failed read cannot be told apart from a reply that named no unit.
                unit.type = 0;
            }
            requestCounter = 0;
        }
        return unit;
    }
    
    /**
     * Reports a served unit with a PUT and returns true only for status 200, so any other success
     * code such as 204, or no answer (0), gives false.
     */
    protected boolean completedUnit(int unitID, String itemID, boolean success, String startDate, String endDate)
    {
    	int result = 0;
    	boolean returnResult = false;
    	try
    	{
    		
    		JSONObject completedUnit = new JSONObject();
    		completedUnit.put("UnitID", unitID);
    		// String.valueOf on a null itemID or date sends the text "null", not a JSON null.
    		completedUnit.put("ItemID", String.valueOf(itemID));
    		completedUnit.put("Consumed", success);
    		completedUnit.put("StartDate", String.valueOf(startDate));
    		completedUnit.put("EndDate", String.valueOf(endDate));
    		
    		String servicePath = BralenixSDK.SERVER_PATH + "/" +getToken() + "/servedUnit";
    		result = httpDataPUT(completedUnit, servicePath);
    		
    	} catch (JSONException e)
    	{
    		
    	}
    	
    	// Still 0 when building the JSON threw, since the PUT is then skipped.
    	if (result == 200)
    	{
    		returnResult = true;
    	}
    	return  returnResult;
    }
    
    /**
     * Reads the whole stream line by line and closes it; a read error returns what was read so
     * far.
     */
    private static String convertStreamToString(InputStream is) {
 	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
 	    StringBuilder sb = new StringBuilder();
 	    String line = null;
 	    try {
 	        while ((line = reader.readLine()) != null)
 	        {
 	            // Every line gets a "\n", the last one too, so the one-line reply "abc" comes back
 	            // as "abc\n".
 	            sb.append(line + "\n");
 	        }
 	    } catch (IOException e)
 	    {
 	        e.printStackTrace();
 	    } finally
 	    {
 	        try {
 	            is.close();
 	        } catch (IOException e) {
 	            e.printStackTrace();
 	        }
 	    }
 	    return sb.toString();
    }
    
    /**
     * Read-and-clear: a second call with no failed request in between returns "".
     */
    protected String getMessage()
    {
        String returnedMessage = message;
        message = "";
        return returnedMessage ;
    } 
    
    /**
     * Saves a downloadable file under a subfolder named after it, inside a private app folder;
     * nothing is returned and every exception is swallowed.
     */
    public void downloadFile(String file, String folder)
    {
    	try
    	{ 
    		// Drops the last four characters, so "intro.zip" goes into folder "intro"; a name
    		// shorter than four characters throws, and the catch-all below ends the call with
    		// nothing done.
    		String fileDirectory = file.substring(0, file.length()-4);
    		
    		// getDir gives the app's private folder of that name and creates it when absent.
    		File folderDirectory = context.getDir(folder, Context.MODE_PRIVATE);
    		File subFolder = new File(folderDirectory, fileDirectory);
    	    // Only this one level is created; its result is ignored, so an existing folder is
    	    // simply reused.
    	    subFolder.mkdir();
    		
    	    File filePath = new File(subFolder, file);
    		
	    	// The stored or newly fetched token is part of the download path, like every other
	    	// request here.
	    	URL url  = new URL(BralenixSDK.SERVER_PATH + "/" + getToken() + "/download/"+file);
	    	
	    	DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpGet httpget = new HttpGet(url.toString());
	        HttpResponse response;
	        response = httpclient.execute(httpget);
	        HttpEntity entity = response.getEntity();
	        
	        // Only a 200 answer is the file; an error answer is not saved in its place.
	        if (entity != null && response.getStatusLine().getStatusCode() == 200) 
	        {
	
	            InputStream input = entity.getContent();
	 
	            // Overwrites any existing file of the same name.
	            OutputStream output = new FileOutputStream(filePath);
	            // The body is copied in 1024-byte chunks, writing only the count each read
	            // returned.
	            byte data[] = new byte[1024];
	            int count;
	 
	            try {
	                while ((count = input.read(data)) != -1) {
	                      output.write(data, 0, count);
	                }
	            } catch (IOException e) {
	                // A broken copy leaves no partial file behind.
	                filePath.delete();
	            } finally {
	                // Closing the streams
	                output.close();
	                input.close(); 
	            }
	        }    		
	    } catch (MalformedURLException mue) 
		{
		} catch (IOException ioe) {
		}
		catch (Exception e)
		{
		}
    }
    
   /**
    * Request type that reports "GET" as its method but, through its entity-enclosing base, can
    * carry a body; used for the token request.
    */
   public class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
        @Override
        public String getMethod() { return "GET"; }
    }
}
