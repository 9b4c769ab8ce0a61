/*
 * Caches images fetched by URL: a private SharedPreferences file maps each URL to a random PNG
 * file name in a folder on external storage. getImage looks up that name and decodes the file when
 * it exists. Otherwise it downloads and decodes the image, saves it and records the name, so the
 * next call for the same URL reads from disk. The internal-storage helpers follow the same check,
 * read and write pattern through Context.getDir, but getImage does not call them.
 */
package co.bralenix.powzysdk_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class BralenixCashing {
	/**
	 * Key is the image URL, value is the file name (not a full path) inside DIRECTORY.
	 */
	private SharedPreferences preferences;
	private String FILE_NAME = "BralenixCashedFiles";
	/**
	 * Appended to the external storage root, so files land under root + this path.
	 */
	private String DIRECTORY = "/bralenixLibrary/images";
	private Context context;
	
	public BralenixCashing(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}
	
// methods
	private String getValueForUrl(String url) {
		// An unknown URL yields the empty default, which tells getImage to skip the disk lookup.
		return preferences.getString(url, "");
	}
	/**
	 * Returns the image from the disk cache when possible, else from the network. A malformed URL
	 * or any I/O error is swallowed, and whatever was decoded so far, possibly null, is returned.
	 */
	public Bitmap getImage(String uri) {
		Bitmap bmp = null;
		
		try {
			String filePath = getValueForUrl(uri);
			if (filePath != "") {
				if (imageExistOnExternalStorage(filePath)) {
					bmp = getImageFromExternalStorage(filePath);
				}
			}
			// Also reached when a recorded file is missing or fails to decode, so the image is
			// fetched again under a new name.
			if (bmp == null) {
				URL url = new URL(uri);
				InputStream input = url.openConnection().getInputStream();
				bmp = BitmapFactory.decodeStream(input);
				input.close();
				// A fresh UUID per download gives each saved file its own name; an earlier file
				// for the same URL is not removed, only its mapping is overwritten.
				String fileName = UUID.randomUUID().toString() + ".png";
				saveImageToExternalStorage(bmp, fileName);
				// commit writes synchronously, so the mapping is on disk before getImage returns.
				preferences.edit().putString(uri, fileName).commit();
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
			
		return bmp;
	}
	
	// external storage
	private boolean imageExistOnExternalStorage(String fileName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + DIRECTORY);    
		// Creates the cache folder if needed, so a missing folder reads as a missing file rather
		// than an error.
		myDir.mkdirs();
		File file = new File (myDir, fileName);
		return file.exists();
	}
	private Bitmap getImageFromExternalStorage(String fileName) {
		
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + DIRECTORY);    
		File file = new File (myDir, fileName);
		
		Bitmap bitmap = null;
		
		try {
		    FileInputStream streamIn = new FileInputStream(file);
		    bitmap = BitmapFactory.decodeStream(streamIn);
		    streamIn.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return bitmap;
	}
	private void saveImageToExternalStorage(Bitmap finalBitmap, String fileName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + DIRECTORY);    
		myDir.mkdirs();
		File file = new File (myDir, fileName);
		// Deletes any existing file of that name so the compressed output starts from an empty
		// file.
		if (file.exists ()) file.delete (); 
		try {
		       FileOutputStream out = new FileOutputStream(file);
		       // PNG is lossless, so the quality value 90 has no effect on the output.
		       finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		       out.flush();
		       out.close();
		} catch (Exception e) {
		}
	}
	
	// internal storage
	private boolean imageExistOnInternalStorage(String fileName) {
		// Context.getDir resolves the name inside the app's private data area instead of external
		// storage.
		File file = context.getDir(fileName, Context.MODE_PRIVATE);
		return file.exists();
	}
	private Bitmap getImageFromInternalStorage(String fileName) {
		File file = context.getDir(fileName, Context.MODE_PRIVATE);
		
		Bitmap bitmap = null;
		
		try {
		    FileInputStream streamIn = new FileInputStream(file);
		    bitmap = BitmapFactory.decodeStream(streamIn);
		    streamIn.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return bitmap;
	}
	private void saveImageToInternalStorage(Bitmap finalBitmap, String fileName) {
		
		File file = context.getDir(fileName, Context.MODE_PRIVATE);
		if (file.exists ()) file.delete (); 
		try {
		       FileOutputStream out = new FileOutputStream(file);
		       finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		       out.flush();
		       out.close();
		} catch (Exception e) {
		}
	}
}
