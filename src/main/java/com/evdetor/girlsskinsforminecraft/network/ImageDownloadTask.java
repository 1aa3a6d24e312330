package com.evdetor.girlsskinsforminecraft.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evdetor.girlsskinsforminecraft.MainActivity;
import com.evdetor.girlsskinsforminecraft.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one skin image off the UI thread and passes the decoded Bitmap to the MainActivity
 * that created the task. openConnection asks MirrorManager for the URL and stores the HTTP status
 * in the responseCode field. doInBackground decodes the stream only on 200 and then records the
 * serving URL in the skin cache. onPostExecute shows an error toast unless a bitmap was decoded.
 * The context must be a MainActivity, because both UI callbacks cast it.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Integer> {

	private int responseCode;
	private Context context;
	private Bitmap bitmap;

	public ImageDownloadTask(Context context) {
		this.context = context;
	}

	@Override
	protected Integer doInBackground(String... params) {

		try {
			HttpURLConnection httpcon = openConnection(params[0]);
			// responseCode stays 0 if openConnection threw before a status was read. onPostExecute
			// then finds bitmap null and shows the error toast.
			if (responseCode == HttpURLConnection.HTTP_OK && httpcon != null) {
				bitmap = BitmapFactory.decodeStream(httpcon.getInputStream());
				// Caching the URL that actually served the image lets later getSkinUrl calls for
				// the same name reuse that mirror instead of rotating.
				MirrorManager.addCachedUrl(context.getApplicationContext(),
						httpcon.getURL().toString(), false);
			}
			if (httpcon != null) {
				httpcon.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responseCode;
	}

	@Override
	protected void onPreExecute() {
		((MainActivity) context).showLoading();
	}

	@Override
	protected void onPostExecute(Integer responseCode) {
		super.onPostExecute(responseCode);
		// A 404 always toasts. Any other code toasts only when decoding produced no bitmap.
		if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			Toast.makeText(context, R.string.msg_err, Toast.LENGTH_SHORT).show();
		} else if (bitmap != null) {
			((MainActivity) context).onImageLoaded(bitmap);
		} else {
			Toast.makeText(context, R.string.msg_err, Toast.LENGTH_SHORT).show();
		}
	}

	private HttpURLConnection openConnection(String fileName) {
		HttpURLConnection con = null;
		try {
			String skinUrl = MirrorManager.getSkinUrl(
					context.getApplicationContext(), fileName);
			con = (HttpURLConnection) (new URL(skinUrl)).openConnection();
			con.connect();
			// On a non-200 reply the connection is disconnected but still returned. The status
			// check in doInBackground is what keeps it from being read.
			if ((responseCode = con.getResponseCode()) == HttpURLConnection.HTTP_OK) {
				return con;
			}
			con.disconnect();
		} catch (Exception ex) {
		}
		return con;
	}

}
