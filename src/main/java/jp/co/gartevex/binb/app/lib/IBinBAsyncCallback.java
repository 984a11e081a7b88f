/*
 * Receives the result of an async operation through onDone once it completes.
 */
package jp.co.gartevex.binb.app.lib;

/** 非同期処理の完了通知 */
public interface IBinBAsyncCallback {
	void onDone(BinBAsyncResult result);
}
