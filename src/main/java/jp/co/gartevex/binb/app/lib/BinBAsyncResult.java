/*
 * Carries an async operation's id, result code and message to callbacks; only the result code has
 * a getter.
 */
package jp.co.gartevex.binb.app.lib;

/** 非同期処理の結果 */
public class BinBAsyncResult {
	int mID = 0;
	BinBResultCode mResultCode = BinBResultCode.Success;
	String mMessage = "";

	public BinBAsyncResult(int id, BinBResultCode code, String message) {
		mID = id;
		mResultCode = code;
		mMessage = message;
	}

	public BinBResultCode getResultCode() {
		return mResultCode;
	}
}
