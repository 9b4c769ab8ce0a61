/*
 * Downloads an HTML5 unit's zip bundle into private app storage, unpacks it there, and hands the
 * path of its index.html to the activity that started the process. processHtmlUnit starts
 * DownloadZipFile, and that task's onPostExecute starts UnZipTask, so the two steps run strictly
 * one after the other. fileName is set by the download step from the bundle name and read by the
 * unzip step and its completion. A failure at either step stores a type -2 unit result and
 * finishes the calling activity; success sets unit.startFilePath and calls designQuestionHtml5 or
 * unitProcessed.
 */
package co.bralenix.powzysdk_android;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BralenixProcessHtmlUnit 
{
	
	/**
	 * Only one of these two activity fields is set, by whichever constructor is used; the
	 * completion code branches on bralenixUnitActivity being non-null.
	 */
	private BralenixControlActivity bralenixControlActivity;
	private BralenixUnitActivity bralenixUnitActivity;
	private Context context;
	private BralenixUnitData unitData;
	/**
	 * Name of the private directory, from Context.getDir, under which the bundle is downloaded and
	 * unpacked; it is wiped before every download.
	 */
	private String destinationLocation = "html5files";
	
	/**
	 * Uses the shared BralenixSDK.unitData, so its unit with html5Unit has to be set before
	 * processHtmlUnit runs.
	 */
	protected BralenixProcessHtmlUnit(BralenixControlActivity bralenixControlActivity)
	{
		this.bralenixControlActivity = bralenixControlActivity;
		this.context = bralenixControlActivity.context;
		this.unitData = BralenixSDK.unitData;
	}
	
	/**
	 * For BralenixUnitActivity, which holds its unit itself; the process ends in its HTML5 screen.
	 */
	protected BralenixProcessHtmlUnit(BralenixUnitActivity bralenixUnitActivity)
	{
		this.bralenixUnitActivity = bralenixUnitActivity;
		this.context = bralenixUnitActivity.context;
		this.unitData = new BralenixUnitData();
		this.unitData.unit = bralenixUnitActivity.unit;
		this.unitData.itemID = bralenixUnitActivity.itemID;
	}
	
	protected void processHtmlUnit()
	{
		DownloadZipFile downloadZipFile = new DownloadZipFile();
		downloadZipFile.execute();
	}
	
	private class DownloadZipFile extends android.os.AsyncTask<String, String, String>   
	{
		
		protected String doInBackground(String... params) 
		{	
			String result = null;
        	
			try
			{
				// Drops the last four characters, the extension: "quiz.zip" gives the folder name
				// "quiz". A name shorter than four characters makes substring throw here, which
				// leaves result null.
				fileName = unitData.unit.html5Unit.bundleName.substring(0, unitData.unit.html5Unit.bundleName.length() - 4); 

				BralenixHttpConnection httpConnection = new BralenixHttpConnection(context);
				// getDir creates html5files if it is absent; DeleteRecursive then removes it with
				// everything in it, so earlier bundles are not kept.
				File file = context.getDir(destinationLocation, Context.MODE_PRIVATE); 
				
				DeleteRecursive(file);
				
				httpConnection.downloadFile(unitData.unit.html5Unit.bundleName, destinationLocation);
				
				result = "Completed";
			}
			catch(Exception e){}
			
			// Null when anything above threw; the unzip task then reports the failure.
			return result;
		}
		@Override
        protected void onPostExecute(String result)    
		{
			// Runs on the main thread and passes the download result on; the unzip task returns
			// false at once when that result is null.
			UnZipTask unZipTask = new UnZipTask();
			unZipTask.execute(result);
		}
	}
	
	/**
	 * Written in DownloadZipFile.doInBackground and read by UnZipTask, which starts only after
	 * that task completes.
	 */
	private String fileName;
	
	private class UnZipTask extends AsyncTask<String, Void, Boolean> 
	{
    	  @Override
    	  protected Boolean doInBackground(String... params) 
    	  {
    		  if (params[0] == null)
    			  return false;
    		  File file = context.getDir(destinationLocation, Context.MODE_PRIVATE); 
    		  // The zip is opened at html5files/<fileName>/<bundleName> and unpacked into
    		  // html5files/<fileName>, beside it.
    		  File subFile = new File(file, fileName);
    		  File filePath = new File(subFile, unitData.unit.html5Unit.bundleName);
    		  
    		  try {

    		      InputStream is = new FileInputStream(filePath);
    		      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));          
    		      ZipEntry ze;
    		      // Copies each entry in 1024-byte chunks; read returns -1 at the end of the
    		      // current entry, not of the whole zip.
    		      byte[] buffer = new byte[1024];
    		      int count;

    		      while ((ze = zis.getNextEntry()) != null) 
    		      {
    		          String filename = ze.getName();

    		          // if there is a folder inside zip file you will get it by isDirectory() method
    		          File target = new File(subFile, filename);
    		          // An entry such as "../x" resolves outside subFile, so it is skipped rather
    		          // than written.
    		          if (!isInsideDirectory(subFile, target))
    		          {
    		              continue;
    		          }

    		          if (ze.isDirectory()) 
    		          {
    		              target.mkdirs();
    		              continue;
    		          }

    		          // An entry may lie in folders that have no entries of their own.
    		          target.getParentFile().mkdirs();
    		          FileOutputStream fout = new FileOutputStream(target);

    		          // reading and writing
    		          while ((count = zis.read(buffer)) != -1) 
    		          {
    		              fout.write(buffer, 0, count);             
    		          }

    		          fout.close();               
    		          zis.closeEntry();
    		      }

    		      zis.close();
    		      
    		  } 
	    	  catch(IOException e)
	    	  {
	    	      // Any failure while unpacking gives false; files already written stay on disk.
	    	      return false;
	    	  }
    		  catch(Exception e)
    		  {
    			  return false;
    		  }
    	     return true;
    	  }

    	  @Override
    	  protected void onPostExecute(Boolean result) 
    	  {
    		  // A bundle that could not be fetched or unpacked closes the unit screen as a page
    		  // error does, instead of showing a missing page.
    		  if (!result)
    		  {
    			  // Writes {"ID":"<itemID>","type":-2}, which BralenixSDK.onResume reads later and
    			  // reports as noInternetNetworkAvailable only if the network is down at that
    			  // time.
    			  new BralenixStorage(context).setUnit("{\"ID\":\"" + unitData.itemID + "\", \"type\":-2 }");
    			  if (bralenixUnitActivity != null)
    				  bralenixUnitActivity.finish();
    			  else
    				  bralenixControlActivity.finish();
    			  return;
    		  }
    		  File file = context.getDir(destinationLocation, Context.MODE_PRIVATE); 
    		  File subFile = new File(file, fileName);
    		  File filePath = new File(subFile, "index.html");
    		  
    		  unitData.unit.startFilePath = "file://" + filePath;
    		  if (bralenixUnitActivity != null)
    			  bralenixUnitActivity.designQuestionHtml5(unitData.unit.startFilePath);
    		  else
    			  bralenixControlActivity.unitProcessed();
    	  }
    	}

	/**
	 * getCanonicalPath resolves ".." and symbolic links. The target must then be the base itself
	 * or start with the base plus a separator, and the separator keeps a sibling ".../quiz2" from
	 * matching the base ".../quiz".
	 */
	private boolean isInsideDirectory(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Deletes children before their directory, because File.delete fails on a non-empty directory;
	 * failed deletes are ignored.
	 */
	void DeleteRecursive(File fileOrDirectory) 
	{
	    if (fileOrDirectory.isDirectory() )
	    	for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);
	    fileOrDirectory.delete();
	}
}
