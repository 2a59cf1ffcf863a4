/*
 * Downloads one campaign picture and stores it in the given folder, named by campaign id.
 * doInBackground reads the whole response into memory and returns it as a stream, or null on any
 * failure. onPostExecute checks the path, writes the stream to the file and, on success, calls
 * AdManager.cacheAd so the ad gets its picture.
 */
package it.ixnolix.geometrycut.campaignmanagement;

import android.os.AsyncTask;
import android.os.StrictMode;

import it.ixnolix.geometrycut.RBUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadImageAsyncTask extends AsyncTask<String, Void, Object>{

	private AdManager _adManager;
	private String _absolutePath;
	private String _campaignId;
	
	public DownloadImageAsyncTask(AdManager manager, String campaignId, String absPath){
		
		_adManager = manager;
		_campaignId = campaignId;
		_absolutePath = absPath;
		
		// permitAll lifts the StrictMode checks for the thread that builds the task, on API levels
		// above Gingerbread.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		      StrictMode.ThreadPolicy policy = 
		      new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
		
	}
	
	@Override
	protected Object doInBackground(String... params) {
		
		RBUtils.debugLog("doInBackground: " + _campaignId);
		Object result = null;
		
		try {
			
			// Only the first parameter is used. A malformed URL, a network error or content that
			// is not an InputStream ends in the catch and yields a null result.
			URL imgUrl = new URL(
					params[0]);

			// the picture is read whole here, off the UI thread; onPostExecute writes it out
			try (InputStream is = (InputStream) imgUrl.getContent()) {
				ByteArrayOutputStream picture = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len = 0;

				while ( (len = is.read(buffer)) != -1 ) {
					picture.write(buffer, 0, len);
				}

				result = new ByteArrayInputStream(picture.toByteArray());
			}
			
		}catch(Exception e){
			RBUtils.debugLog(e.getMessage());
		}

		return result;
	}
	
	@Override
    protected void onPostExecute(Object result) {
		
         super.onPostExecute(result);
         
         // Null is the failure result of doInBackground; nothing is written and the ad keeps no
         // picture.
         if ( result == null ) {
        	 RBUtils.debugLog("DownloadImageAsyncTask:: Critical error in onPostExecute");
         } else {
        
        	 RBUtils.debugLog("onPostExecute: " + _campaignId);
 
        	 InputStream is = (InputStream)result;
        	 
        	 File picFile = new File(_absolutePath + 
        			 		"/" +
        			 		_campaignId);
        	 
        	 // The same canonical-path check that AdManager uses stops a campaign id from writing
        	 // outside the given folder.
        	 if (!isInsideFolder(picFile, _absolutePath)) {
        		 RBUtils.debugLog("DownloadImageAsyncTask:: Invalid campaign id " + _campaignId);
        		 return;
        	 }
 
	    	 try (OutputStream output = new FileOutputStream(picFile)) {
		         
		         byte[] buffer = new byte[2048];
		         int len = 0;
		         
		         while ( (len = is.read(buffer)) != -1 ) {
		        	 output.write(buffer, 0, len);
				}
		
	    	 } catch (Exception e) {
				RBUtils.debugLog(e.getMessage());
				picFile.delete(); // no part of a picture is kept
				return;
			 }
	    	 
	    	 RBUtils.debugLog("Ad " + _campaignId + " succesfully written.");
	    	 // Runs only after the whole picture is written, so an ad never points at a partial
	    	 // file.
	    	 _adManager.cacheAd(_campaignId);
         }
	}
	
	private static boolean isInsideFolder(File file, String folder) {
		try {
			String base = new File(folder).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
}
