/*
 * Plays the video named by the launching intent's data URI and lets the user send it to
 * MPUploadService under a chosen Google account. onCreate checks Google Play Services, starts
 * playback, builds an OAuth2 credential and restores the account name from default shared
 * preferences, opening the account picker when none is stored. uploadVideo hands the URI and
 * account to the service and shows a spinner. While the activity is resumed, a local broadcast
 * receiver reacts to finished, failed and authorization-needed actions. onActivityResult stores a
 * picked account and reopens the picker when authorization is refused.
 */
package com.velvavan.ninjame.controller;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.ytdl.Auth;
import com.velvavan.ninjame.R;

import java.util.Arrays;

public class YoutubeShareActivity extends Activity {
	private static final String TAG = YoutubeShareActivity.class.getName();

	/**
	 * Action names matched by UploadBroadcastReceiver; REQUEST_AUTHORIZATION_INTENT_PARAM is the
	 * extra key under which the authorization broadcast carries the Intent to start.
	 */
	static final String REQUEST_AUTHORIZATION_INTENT = "com.google.example.yt.RequestAuth";
	static final String RESPONSE_PROCESSED_VIDEO = "com.velvavan.ninjame.ProcessedVideo";
	static final String RESPONSE_FAILED_VIDEO = "com.velvavan.ninjame.FailedVideo";
	static final String REQUEST_AUTHORIZATION_INTENT_PARAM = "com.google.example.yt.RequestAuth.param";

	/**
	 * Request codes that onActivityResult switches on: the account picker, and the authorization
	 * screen launched from a broadcast.
	 */
	private static final int REQUEST_ACCOUNT_PICKER = 2;
	private static final int REQUEST_AUTHORIZATION = 3;

	/**
	 * Null until loaded from preferences or picked; uploadVideo will not start an upload while it
	 * is null.
	 */
	private String mChosenAccountName;
	private Uri mFileUri;
	private ProgressDialog progressDialog;
	private UploadBroadcastReceiver broadcastReceiver;
	GoogleAccountCredential credential;
	VideoView mVideoView;
	MediaController mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youtube_share);

		int apiAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// For a recoverable error with a dialog available, the Play Services dialog is shown,
		// cancelling it finishes the activity, and the return skips all further setup.
		if (apiAvailable != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(apiAvailable)) {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(apiAvailable, this, 0);
				if (dialog != null) {
					// Show dialog - and kill the activity onCancel
					GooglePlayServicesUtil.getErrorDialog(apiAvailable, this, 1,
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									YoutubeShareActivity.this.finish();
								}
							}).show();
					return;
				}
			} else {
				Toast.makeText(this, "Google Play Services is not available.", Toast.LENGTH_LONG).show();
				finish();
			}
		}

		// Built here but shown only once an upload starts.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Processing...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		Intent intent = getIntent();
		mFileUri = intent.getData();

		reviewVideo(mFileUri);

		credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Auth.SCOPES));
		credential.setBackOff(new ExponentialBackOff());
		loadAccount();
		// Receives null when nothing was stored, and the picker is then opened.
		credential.setSelectedAccountName(mChosenAccountName);

		if (mChosenAccountName == null) {
			chooseAccount();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		((MPApplication) getApplication()).sendScreenView("YoutubeShareScreen");

		// Created once and reused; registered here and unregistered in onPause, so broadcasts sent
		// while the activity is paused are not delivered to it.
		if (broadcastReceiver == null)
			broadcastReceiver = new UploadBroadcastReceiver();

		IntentFilter intentFilter;
		intentFilter = new IntentFilter(RESPONSE_PROCESSED_VIDEO);
		intentFilter.addAction(REQUEST_AUTHORIZATION_INTENT);
		intentFilter.addAction(RESPONSE_FAILED_VIDEO);

		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		// The upload goes on in its service; only the dialog's window goes with this activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// A cancelled picker or a result without extras leaves mChosenAccountName unchanged.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				String accName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				if (accName != null) {
					mChosenAccountName = accName;
					credential.setSelectedAccountName(accName);
					// Persisted so the next onCreate restores it through loadAccount without
					// opening the picker.
					saveAccount();

					Toast.makeText(this, String.format("SelectedAccount: %s", accName), Toast.LENGTH_LONG).show();
				}
			}
			break;

		case REQUEST_AUTHORIZATION:
			// A refused authorization reopens the picker so another account can be chosen; success
			// needs no further step here.
			if (resultCode != Activity.RESULT_OK) {
				chooseAccount();
			}
			break;
		}
	}

	private void loadAccount() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Null on first run, which makes onCreate open the picker.
		mChosenAccountName = sp.getString("accountName", null);
	}

	private void saveAccount() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, blocking until the value is stored.
		sp.edit().putString("accountName", mChosenAccountName).commit();
	}

	private void chooseAccount() {
		startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	}

	/**
	 * Any exception from the view lookup or playback setup is only logged, so the activity stays
	 * open without a playing preview.
	 */
	private void reviewVideo(Uri mFileUri) {
		try {
			mVideoView = (VideoView) findViewById(R.id.videoView);
			mc = new MediaController(this);
			mVideoView.setMediaController(mc);
			mVideoView.setVideoURI(mFileUri);
			mc.show();
			mVideoView.start();
		} catch (Exception e) {
			Log.e(this.getLocalClassName(), e.toString());
		}
	}

	public void uploadVideo(View view) {
		// Without an account this opens the picker instead of uploading; the upload must be
		// triggered again after choosing.
		if (mChosenAccountName == null) {
			chooseAccount();
		} else {
			// With no URI from the launching intent nothing happens and no message is shown.
			if (mFileUri != null) {
				Log.i(TAG, "chosen account name: " + mChosenAccountName);

				// The service gets the video as intent data and the account under the extra
				// "accountName", the same key used in preferences.
				Intent uploadIntent = new Intent(this, MPUploadService.class);
				uploadIntent.setData(mFileUri);
				uploadIntent.putExtra("accountName", mChosenAccountName);
				startService(uploadIntent);

				// Stays up until a processed or failed broadcast dismisses it, or onDestroy does.
				progressDialog.show();

				Toast.makeText(this, R.string.youtube_upload_started, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Dispatches on the action: processed dismisses the spinner, shows a toast and finishes the
	 * activity; failed dismisses and shows a toast but keeps the activity open; authorization
	 * starts the carried Intent with REQUEST_AUTHORIZATION, whose result returns through
	 * onActivityResult.
	 */
	private class UploadBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(RESPONSE_PROCESSED_VIDEO)) {
				Log.d(TAG, String.format("Recieve broadcast %s", RESPONSE_PROCESSED_VIDEO));

				// Dialog and toast work is posted to the main thread through runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						Toast.makeText(YoutubeShareActivity.this, R.string.yt_upload_completed, Toast.LENGTH_LONG)
								.show();
						finish();
					}
				});
			} else if (intent.getAction().equals(RESPONSE_FAILED_VIDEO)) {
				Log.d(TAG, String.format("Recieve broadcast %s", RESPONSE_FAILED_VIDEO));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(YoutubeShareActivity.this, R.string.yt_upload_failed, Toast.LENGTH_LONG).show();
					}
				});
			} else if (intent.getAction().equals(REQUEST_AUTHORIZATION_INTENT)) {
				Log.d(TAG, "Request auth received - executing the intent");
				Intent toRun = intent.getParcelableExtra(REQUEST_AUTHORIZATION_INTENT_PARAM);
				startActivityForResult(toRun, REQUEST_AUTHORIZATION);
			}
		}
	}

}
