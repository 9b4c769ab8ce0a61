package co.bralenix.powzysdk_android;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable all the way down; the nested inner classes also hold a reference to their enclosing
 * BralenixUnit.
 */
public class BralenixUnit implements Serializable
{
	public int ID;
	
	public int type;
	
	public int orientation;
	
	public String name;
	
	public String startFilePath;

	public VideoUnit videoUnit;
	public QuestionUnit questionUnit;
	public class VideoUnit implements Serializable
	{
		public String url;
	}

	public VideoQuestionUnit videoQuestionUnit;
	public class VideoQuestionUnit implements Serializable
	{
		public String text;
		public String url;
		public ArrayList<Question> questions;
	}
	public class QuestionUnit implements Serializable
	{
		public String text;
		public ArrayList<Question> questions;
	}
	public class Question implements Serializable
	{
		public String text;
		public ArrayList<Answer> answers;
		public int correctAnswer;
	}
	public class Answer implements Serializable
	{
		public int ID;
		public String answer;
	}
	
	public HTML5Unit html5Unit;
	public class HTML5Unit implements Serializable
	{
		/**
		 * File name of the zip, including a four-character extension such as ".zip";
		 * BralenixProcessHtmlUnit removes the extension to name the folder.
		 */
		public String bundleName;
	}


}
