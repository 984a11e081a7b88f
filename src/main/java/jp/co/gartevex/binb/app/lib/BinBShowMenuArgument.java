/*
 * Start and end positions sent with a request to show the menu.
 */
package jp.co.gartevex.binb.app.lib;

/** メニュー表示要求時の情報 */
public class BinBShowMenuArgument {
	int mCurrentPos = 0;
	int mCurrentEndPos = 0;

	public int getCurrentPos() {
		return mCurrentPos;
	}

	public int getCurrentEndPos() {
		return mCurrentEndPos;
	}
}
