/*
 * Read-only data for a page move: start and end positions, a rate and whether the move enters
 * history.
 */
package jp.co.gartevex.binb.app.lib;

/** ページ移動時の情報 */
public class BinBMovePageArgument {
	int mCurrentPos = 0;
	int mCurrentEndPos = 0;
	float mCurrentRate = 0.0f;
	boolean mRegistHistory = false;

	public int getCurrentPos() {
		return mCurrentPos;
	}

	public int getCurrentEndPos() {
		return mCurrentEndPos;
	}

	public float getCurrentRate() {
		return mCurrentRate;
	}

	/** 履歴に登録する移動か */
	public boolean isHistorical() {
		return mRegistHistory;
	}
}
