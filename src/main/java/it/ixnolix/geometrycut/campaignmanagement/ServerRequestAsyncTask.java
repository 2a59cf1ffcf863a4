/*
 * Fetches the text at one URL on a background thread and hands it, on the main thread, to the
 * AdManager's parseJson with true. Any failure while connecting, reading or decoding is logged and
 * yields null, and parseJson receives that null as well.
 */
package it.ixnolix.geometrycut.campaignmanagement;

import android.os.AsyncTask;

import it.ixnolix.geometrycut.RBUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ServerRequestAsyncTask extends AsyncTask<String, Void, String> {

	private AdManager _adManager;

	public ServerRequestAsyncTask(AdManager manager) {
		_adManager = manager;
	}

	@Override
	protected String doInBackground(String... params) {

		RBUtils.debugLog("ServerRequestAsyncTask::doInBackground " + params[0]);

		try (InputStream is = new URL(params[0]).openStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int len;
			while ((len = is.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			// The body is decoded only once it is complete, so a multi-byte character split across
			// two reads stays whole.
			return body.toString("UTF-8");
		} catch (Exception e) {
			RBUtils.debugLog(e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		_adManager.parseJson(result, true);
	}

}
