package com.evdetor.girlsskinsforminecraft.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.evdetor.girlsskinsforminecraft.MainActivity;
import com.evdetor.girlsskinsforminecraft.R;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a skin for MainActivity while driving its progress dialog, then reports through one of
 * two callback pairs chosen by the update flag. doInBackground returns 1 only when a 200 response
 * decodes to a bitmap, and in that case records the serving URL in MirrorManager's skin cache;
 * otherwise it returns 0. Progress values travel as strings and are parsed back on the UI thread.
 * onPreExecute shows dialog 0 and then sets progressDialog's message, so both must exist on the
 * activity.
 */
public class SkinDownloadTask extends AsyncTask<String, String, Integer> {

	private Bitmap bitmap;
	private boolean isUpdate = false;
	private MainActivity activity;

	public SkinDownloadTask(MainActivity activity, boolean update) {
		isUpdate = update;
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// resCode is 0 for failure and 1 for success; it is not an HTTP status.
		int resCode = 0;  // failed
		try {
			publishProgress("0");
			HttpURLConnection connection = openConnection(params[0]);
			if (connection != null) {
				// 50 and 75 are published back to back before decoding starts, so the bar jumps
				// straight to 75.
				publishProgress("50");
				publishProgress("75");
				bitmap = BitmapFactory.decodeStream(connection.getInputStream());  // DECODE SKIN BITMAP
				// getURL still works after disconnect, because it returns the URL the connection
				// was opened with.
				connection.disconnect();
				publishProgress("100");
				if (bitmap != null) {
					MirrorManager.addCachedUrl(activity.getApplicationContext(), connection.getURL()
							.toString(), false);
					resCode = 1; // ok, got it
				}
			}
		} catch (Exception ex) {
		}
		return resCode;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		activity.progressDialog.setProgress(Integer.parseInt(progress[0]));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.showDialog(0);
		if (isUpdate) {
			activity.progressDialog.setMessage(activity.getString(R.string.anim_loading));
		} else {
			activity.progressDialog.setMessage(activity.getString(R.string.started));
		}
	}

	@Override
	protected void onPostExecute(Integer responseCode) {
		try {
			// dismissDialog throws if dialog 0 was never shown through showDialog, so it is
			// wrapped in a try.
			activity.dismissDialog(0);
		} catch (Exception ex) {
		}
		// Resetting progress makes the next download's dialog start at 0.
		activity.progressDialog.setProgress(0);
		// isUpdate picks the update pair (onSkinUpdated or onSkinUpdateFailed) or the load pair
		// (onSkinLoaded or onSkinLoadFailed). Both failure callbacks get the same code string.
		if (isUpdate) {
			if (responseCode == 0) { 
				activity.onSkinUpdateFailed("000001");
			} else {
				activity.onSkinUpdated(bitmap); 
			}
		} else {
			if (responseCode == 0) {  
				activity.onSkinLoadFailed("000001"); 
			} else {
				activity.onSkinLoaded(bitmap); 
			}
		}
	}

	private HttpURLConnection openConnection(String fileName) { 
		HttpURLConnection con = null;
		try {
			String skinUrl = MirrorManager.getSkinUrl(
					activity.getApplicationContext(), fileName);
			con = (HttpURLConnection) (new URL(skinUrl)).openConnection();
			con.connect();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return con;
			}
			con.disconnect();
		} catch (Exception ex) {
		}
		// null is returned for any non-200 reply or exception, so the caller's null check alone
		// decides whether the stream is read.
		return null;
	}

}
