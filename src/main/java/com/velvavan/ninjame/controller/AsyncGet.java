/*
 * Downloads one image off the UI thread and returns it wrapped in an FBCellInfo. Callers set the
 * other cell fields with setCellInfo before execute and pass the image URL as the first parameter.
 * Each AsyncTask hook that runs on the UI thread is forwarded to the AsyncCallback given to the
 * constructor.
 */
package com.velvavan.ninjame.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class AsyncGet extends AsyncTask<String, Integer, FBCellInfo> {
	private AsyncCallback _asyncCallback = null;
	private String url;
	private String urlHD;
	private String graphObjectId;
	private String coverPhotoId;
	private String label;
	
	public AsyncGet(AsyncCallback async) {
		_asyncCallback = async;
	}
	
	public void setCellInfo(String url_set, String urlHD_set, String goid_set, String cpid_set, String label_set) {
		url = url_set;
		urlHD = urlHD_set;
		graphObjectId = goid_set;
		coverPhotoId = cpid_set;
		label = label_set;
	}
	
	@Override
	protected FBCellInfo doInBackground(String... params) {
		// Load the image(heavy)
		FBCellInfo cell = null;
		// Any failure while opening or decoding the stream is only logged, so onPostExecute
		// receives null and callers must handle a null cell.
		try {
			// A null first parameter skips the download, and the task also delivers a null result.
			if(params[0] != null){
				URL url = new URL(params[0]);
				InputStream in = url.openStream();
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				// The cell's url is taken from params[0], not from the url field set by
				// setCellInfo.
				cell = new FBCellInfo(params[0], urlHD, graphObjectId, coverPhotoId, label, bmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cell;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		_asyncCallback.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		_asyncCallback.onProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(FBCellInfo result) {
		super.onPostExecute(result);
		_asyncCallback.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		_asyncCallback.onCancelled();
	}
}
