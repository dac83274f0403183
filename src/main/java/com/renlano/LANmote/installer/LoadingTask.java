package com.renlano.LANmote.installer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.renlano.LANmote.Lite.R;
import com.renlano.LANmote.AppPrefs;

import java.util.Random;

/**
 * This is a raw AsyncTask: params, progress and result are Object, and the overrides below cast
 * them to String arrays and String.
 */
public class LoadingTask extends AsyncTask {
	Context context;
	Intent intent;

	ProgressDialog progressDialog;

	public LoadingTask(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;

		this.progressDialog = new ProgressDialog(context);

		String[] suffixes = context.getResources().getStringArray(R.array.loadingsuffixes);
		Random rand = new Random();

		// R.array.loadingsuffixes must not be empty, since nextInt(0) throws.
		progressDialog.setMessage(suffixes[rand.nextInt(suffixes.length)]);
	}

	protected void updateProgress(String... updatedMessage) {
		super.onProgressUpdate(updatedMessage);
		// Only the first message is shown.
		progressDialog.setMessage(updatedMessage[0]);
	}

	protected String installInBackground(String... updatedMessages) {
		publishProgress(new String[]{"Checking for old versions of files and deleting them..."});

		SystemFiles.cleanupOldFiles();

		publishProgress(new String[]{"Checking if required files exist..."});

		if (!SystemFiles.areFilesInstalled()) {
			publishProgress(new String[]{"Couldn't find required files, copying them over..."});
			SystemFiles.installKeyFiles(context);
		} else {
			// Files below version 16 are replaced, and once they are, the version is stored so the
			// next run skips the copy.
			if (AppPrefs.getKeyfileVersion(context) < 16) {
				publishProgress(new String[]{"Found the system files, but they're old. Copying new versions..."});

				if (SystemFiles.installKeyFiles(context))
					AppPrefs.setKeyfileVersion(context, 16);

				publishProgress(new String[]{"Setting file permissions..."});
			} else {
				publishProgress(new String[]{"Setting file permissions..."});
			}

			SystemFiles.setPermissions();
		}

		return null;
	}

	/**
	 * This is the synchronous form of installInBackground and reports failure. installKeyFiles
	 * sets permissions itself, so only the up-to-date branch calls setPermissions.
	 */
	public static boolean prepareFiles(Context context) {
		SystemFiles.cleanupOldFiles();

		if (!SystemFiles.areFilesInstalled()) {
			if (!SystemFiles.installKeyFiles(context)) {
				return false;
			}
		} else {
			if (AppPrefs.getKeyfileVersion(context) < 16) {
				if (!SystemFiles.installKeyFiles(context)) {
					return false;
				} else {
					AppPrefs.setKeyfileVersion(context, 16);
				}
			} else {
				SystemFiles.setPermissions();
			}
		}

		return true;
	}

	protected void finish(String result) {
		super.onPostExecute(result);
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// The application context is used so starting the service does not depend on the activity.
		context.getApplicationContext().startService(intent);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is not cancelable, so the user cannot dismiss it mid-install.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		// publishProgress is passed a String array, so values is that same array and the cast
		// holds.
		updateProgress((String[]) values);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// execute must be given a String array; the empty Object array from execute() with no
		// arguments would fail this cast.
		return installInBackground((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		finish((String) result);
	}
}
