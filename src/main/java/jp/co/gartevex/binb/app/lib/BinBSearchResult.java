/*
 * Search status and range; only the status has a getter.
 */
package jp.co.gartevex.binb.app.lib;

/** 検索結果 */
public class BinBSearchResult {
	int mStatus = 0;
	int mStartPos = 0;
	int mEndPos = 0;

	/** 0 は見つからなかった */
	public int getStatus() {
		return mStatus;
	}
}
