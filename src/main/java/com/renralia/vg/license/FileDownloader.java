package com.renralia.vg.license;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

/** A sub class of LicenseReporter which reports a detected tampering to the server. */
public class FileDownloader extends LicenseReporter {
	/** Starts the check and keeps the values used for the report URL.
	 *  @param country Base URL of the report request
     *  @param packageName Value sent as the i parameter of the report request
     */
	 public void start(Activity parent, String resourceUid, String country,
     	String transactionKey, String packageName) {
     	// Both fields must be set before runCheck, because handleResult reads them when it builds
     	// the report URL.
     	baseUrl = country;
     	appId = packageName;
         super.runCheck(parent, resourceUid, country, transactionKey);
     }     

	/** Implements integrity check result processing.
	 * @param parent The parent activity which is running licChecker
	 * @param result Integrity check result.
	 * @return false if tampering was detected, otherwise true.
	 */
	@Override
	protected boolean handleResult(Activity parent, CheckResult result) {
		// Cached files under the files directory are removed on every result, whether or not
		// tampering was found.
		String context = parent.getFilesDir().getAbsolutePath() + '/';
		deleteCachedFiles(context, "z");
		deleteCachedFiles(context, "y");
		deleteCachedFiles(context, "k");

        if (result != null && result.tampered) {
            // get length of signature, pad to 2 digits.
            String padded = "00" + String.valueOf(result.signature.length());
            // get last 2 digits
            String digits = padded.substring(padded.length() - 2, padded.length());

            // URLの構築
            String url = baseUrl + "?" +
                    "c=" + result.code + "&" +
                    "t=" + digits + "&" +
                    "s=" + result.timestamp + "&" +
                    "p=" + parent.getPackageName() + "&" +
                    "d=" + Build.MANUFACTURER + "&" +
                    "m=" + Build.MODEL + "&" +
                    "v=" + Build.VERSION.RELEASE + "&" +
                    "i=" + appId;
    		// リクエストを非同期で送信する
            new DownloadTask(url).execute();
    		return false;
    	} else {
    	    return true;
    	}
	}

	/** Requests the URL, up to 3 times until a non-empty response arrives. */
	private void downloadWithRetry(String url) {
		// At most three attempts; a null or empty response counts as a failure.
		for (int i = 0; i < 3; ++i) {
			String response = httpGet(url);
			if (response != null && (!"".equals(response))) break; 
		}
	}

	/** Sends the request in the background. */
	protected class DownloadTask extends AsyncTask<Void, Void, Void> {
		private String url;
		public DownloadTask(String url) {
			this.url = url;
		}
		@Override
		protected Void doInBackground(Void... params) {
			downloadWithRetry(url);
			return null;
		}
	}
    /** Base URL of the report request. */
	private String baseUrl;
	/** Value sent as the i parameter of the report request. */
	private String appId;
}
