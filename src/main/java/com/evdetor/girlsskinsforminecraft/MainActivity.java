/*
 * Shows a grid of numbered skins whose previews load in the background, a viewer for the tapped
 * skin, and a save button that writes that skin to a PNG. onCreate installs the crash handler,
 * starts the mirror-list fetch, fills the first page and wires the scroll, tap and save handlers.
 * Results come back through the public methods: tappedName is set at tap time and copied to
 * skinName only by a successful load, so saving always uses the skin that is on screen. The
 * previews map is shared by the adapter and PreviewTask, and both use it on the main thread.
 */
package com.evdetor.girlsskinsforminecraft;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdetor.girlsskinsforminecraft.crash.CrashHandler;
import com.evdetor.girlsskinsforminecraft.network.AppKiller;
import com.evdetor.girlsskinsforminecraft.network.EndlessScrollListener;
import com.evdetor.girlsskinsforminecraft.network.ImageDownloadTask;
import com.evdetor.girlsskinsforminecraft.network.MirrorManager;
import com.evdetor.girlsskinsforminecraft.network.SkinDownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

	/**
	 * addPage numbers page p from (p-1)*15+1 to p*15, so page 2 holds "16" to "30".
	 */
	private static final int PAGE_SIZE = 15;

	public ProgressDialog progressDialog;
	/**
	 * A name mapped to null marks a preview that was already requested, so redrawing its cell does
	 * not start a second download.
	 */
	private final Map<String, Bitmap> previews = new HashMap<String, Bitmap>();
	private ArrayAdapter<String> adapter;
	private ImageView imgSkin;
	/**
	 * Set on every tap before the download starts; a failed load leaves skinName, and so the save
	 * target, unchanged.
	 */
	private String tappedName;
	private String skinName;  // the skin in the viewer

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From here on, an uncaught exception on any thread goes to CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		// Starts the fetch without waiting for it; previews requested meanwhile use whatever
		// mirrors MirrorManager holds at that moment.
		MirrorManager.fetchMirrorList(this);
		setContentView(R.layout.activity_main);
		imgSkin = findViewById(R.id.imgSkin);

		// Resource 0 is never inflated, because getView is overridden and builds cells itself;
		// each item is the skin number as a string.
		adapter = new ArrayAdapter<String>(this, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return previewCell((ImageView) convertView, getItem(position));
			}
		};
		addPage(1);
		GridView grid = findViewById(R.id.gridSkins);
		grid.setAdapter(adapter);
		grid.setOnScrollListener(new EndlessScrollListener(3) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				addPage(page);
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tappedName = adapter.getItem(position);
				// The flag is true once some skin has been shown in the viewer.
				new SkinDownloadTask(MainActivity.this, skinName != null).execute(tappedName);
			}
		});

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (skinName != null) {
					// Saves the skin shown in the viewer, not the one tapped last.
					new ImageDownloadTask(MainActivity.this).execute(skinName);
				}
			}
		});
	}

	private void addPage(int page) {
		for (int i = (page - 1) * PAGE_SIZE + 1; i <= page * PAGE_SIZE; i++) {
			adapter.add(String.valueOf(i));
		}
	}

	/**
	 * Reuses convertView when Android passes one; a new cell is 96 dp high in pixels, for example
	 * 192 px at density 2.
	 */
	private View previewCell(ImageView cell, String name) {
		if (cell == null) {
			cell = new ImageView(this);
			cell.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (96 * getResources().getDisplayMetrics().density)));
			cell.setBackgroundColor(Color.LTGRAY);
		}
		// This runs before the check so that a recycled cell drops the previous item's image: a
		// missing preview sets null and clears the cell.
		cell.setImageBitmap(previews.get(name));
		if (!previews.containsKey(name)) {
			// The mark goes in before the task starts, so cells redrawn while the download runs do
			// not queue another one.
			previews.put(name, null);
			new PreviewTask().execute(name);
		}
		return cell;
	}

	/**
	 * Keeps the name in a field because onPostExecute receives only the bitmap.
	 */
	private class PreviewTask extends AsyncTask<String, Void, Bitmap> {

		private String name;

		@Override
		protected Bitmap doInBackground(String... params) {
			name = params[0];
			try {
				String url = MirrorManager.getPreviewUrl(getApplicationContext(), name);
				HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();
				Bitmap bitmap = null;
				// Only HTTP 200 is decoded; any other code yields null.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bitmap = BitmapFactory.decodeStream(con.getInputStream());
				}
				con.disconnect();
				if (bitmap != null) {
					// The URL is recorded as a cached preview only when it produced an image.
					MirrorManager.addCachedUrl(getApplicationContext(), url, true);
				}
				return bitmap;
			} catch (IOException e) {
				// The null entry stays in previews, so the cell stays grey and this name is not
				// requested again.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				previews.put(name, bitmap);
				// Redraws the visible cells, which then read the new bitmap through previewCell.
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 is built here, and progressDialog stays null until Android first creates that
		// dialog.
		if (id != 0) {
			return super.onCreateDialog(id);
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		return progressDialog;
	}

	public void onSkinLoaded(Bitmap bitmap) {
		imgSkin.setImageBitmap(bitmap);
		// This is the only place skinName changes, so it names the image that was just shown.
		skinName = tappedName;
	}

	public void onSkinUpdated(Bitmap bitmap) {
		onSkinLoaded(bitmap);
	}

	public void onSkinLoadFailed(String code) {
		Toast.makeText(this, getString(R.string.msg_err) + " (" + code + ")",
				Toast.LENGTH_SHORT).show();
	}

	public void onSkinUpdateFailed(String code) {
		onSkinLoadFailed(code);
	}

	public void showLoading() {
		Toast.makeText(this, R.string.saving, Toast.LENGTH_SHORT).show();
	}

	public void onImageLoaded(Bitmap bitmap) {
		// Uses the number as the file name, for example 1.png in the app's external Pictures
		// folder; saving the same skin again overwrites it.
		File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), skinName + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so Android ignores the quality value 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Toast.makeText(this, R.string.msg_err, Toast.LENGTH_SHORT).show();
			// Returning here keeps the game running when nothing was written.
			return;
		}
		Toast.makeText(this, getString(R.string.saved, file.getPath()), Toast.LENGTH_LONG).show();
		if (AppKiller.isAppInstalled(this)) {
			AppKiller.killApp(this);  // the game reloads its skins when next started
		}
	}

}
