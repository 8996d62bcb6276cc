/*
 * Shows a progress dialog while the Play expansion-file downloader fetches extra resources, then
 * finishes with a result code. onCreate builds the client stub and calls startDownload. onResume
 * and onStop connect and disconnect the stub, so the service can deliver onServiceConnected, state
 * changes and progress. The activity finishes with RESULT_CANCELED when no download is needed, and
 * with RESULT_OK once the state reaches completed. The dialog is held in a static field, which is
 * dismissed and cleared before finishing.
 */
package com.velvavan.ninjame.controller;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.velvavan.ninjame.model.ExDownloadService;

public class ExDownloadActivity extends Activity implements
IDownloaderClient {

	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private static ProgressDialog mProgressDialog;
	private int mDownloadState;
	private final String TAG = "ExDownloader";

	/**
	 * Maps the state code to a string resource and logs its text; nothing else is changed.
	 */
	private void setState(int newState) {
		int stringResource = Helpers.getDownloaderStringResourceIDFromState(newState);
		Log.i(TAG, "Download state update: " + getString(stringResource));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The stub must exist before onResume connects it, since it routes service callbacks to
		// this activity.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExDownloadService.class);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Downloading Resources...");
		mProgressDialog.show();

		startDownload();
	}

	@Override
	public void onResume() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// A recreated activity shows its own dialog, so this one's window is closed here.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}

	public boolean startDownload() {

		Log.i(TAG, "start expansion file download");

		boolean downloadNeeded = false;

		try {
			Intent launchIntent = new Intent(this, TopActivity.class);
			Intent intentToLaunchTopActivityFromNotification = launchIntent;
			intentToLaunchTopActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Tapping the download notification opens TopActivity in a new task, clearing the
			// activities above it. FLAG_UPDATE_CURRENT lets a later call replace the extras of an
			// existing pending intent with request code 0.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentToLaunchTopActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

			// Any value other than NO_DOWNLOAD_REQUIRED is treated as a download that the service
			// has taken over.
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ExDownloadService.class);

			if ( startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED ) {
				Log.i(TAG, "No need to download ex files");
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				setResult(RESULT_CANCELED);
				finish();
			}
			else {
				// download request is sent to downloader service
				downloadNeeded = true;
			}

		} catch (PackageManager.NameNotFoundException e) {

			// If the package lookup fails, the dialog is dismissed, but the activity stays open
			// and false is returned.
			Log.e("ExDownloader", "Cannot find own package! MAYDAY!");
			e.printStackTrace();
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		return downloadNeeded;
	}

	@Override
	public void onServiceConnected(Messenger m) {

		// Runs after onResume connects the stub. Registering the stub's messenger with the service
		// is what lets state and progress updates reach this activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());

	}

	@Override
	public void onDownloadStateChanged(int newState) {

		setState(newState);

		// Only STATE_COMPLETED acts here; failures, pauses and the other states are just logged by
		// setState.
		switch ( newState ) {
		case IDownloaderClient.STATE_COMPLETED:
			Log.i(TAG, "download completed");

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			setResult(RESULT_OK);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Progress is only logged, and the dialog text stays unchanged.
		Log.i(TAG, "Download Speed: " + Helpers.getSpeedString(progress.mCurrentSpeed));
		Log.i(TAG, "DL time remaining: " + Helpers.getTimeRemaining(progress.mTimeRemaining));
	}
}
