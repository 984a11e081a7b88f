package com.renralia.vg.license;

import android.app.Activity;

/** A sub class of LicenseReporter for verify whether original resource has been tampered.
 *
 */
public class VerifyTask extends LicenseReporter {

	/** Execute integrity check.
	 *  The fetch task runs only if no tampering is detected.
	 *  @param parent Parent activity which is executing verify code.
	 *  @param marker Value passed to the fetch task.
	 *  @param signature SHA1 value of application's signature.
	 */
	public void verify(Activity parent, String marker, String signature) {
        // if parent is dead, skip this check
        if (parent == null || parent.isFinishing()) {
            return;
        } else if (started) {
            // 多重起動防止
            return;
        }
        started = true;

		// check signature
		SignatureChecker account = new SignatureChecker();
		CheckResult result = account.checkSignature(parent, signature);
		handleResult(parent, result);
		// A tampered signature stays the result, and no fetch starts.
		if (result.tampered) {
			return;
		}

		result = new AssetExtractor().checkLicense(parent);
		handleResult(parent, result);
		// The fetch runs only when the extractor reports no tampering either.
		if (result == null || !result.tampered) {
            new FetchTask(parent, marker).execute();
		}
	}

    /**
     * Getter for the check result
     */
    public CheckResult getResult() {
        // 実行可能にするためのフラグ処理を行う
        started = false;
        return result;
    }

	/**
	 * Implement integrity check result processing.
	 *
	 * @param parent the parent activity which is running licChecker
	 * @param result Integrity check result.
	 * @return License authentication status.
	 * In the subclass, it always returns true.
	 */
	@Override
	protected boolean handleResult(Activity parent, CheckResult result) {
		String context = parent.getFilesDir().getAbsolutePath() + '/';
		deleteCachedFiles(context, "z");
		deleteCachedFiles(context, "y");
		deleteCachedFiles(context, "k");
		this.result = result;
		return true;
	}

	/** Latest check result. */
	private CheckResult result;
	/** A flag for whether already started this worker */
    private boolean started = false;
}
