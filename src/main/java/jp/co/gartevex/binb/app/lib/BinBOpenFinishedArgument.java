/*
 * Read-only details of a content that has finished opening: id, type, length and bind value.
 */
package jp.co.gartevex.binb.app.lib;

/** コンテンツを開き終えた時の情報 */
public class BinBOpenFinishedArgument {
	String mCid = "";
	String mContentType = "";
	int mContentLength = 0;
	int mBind = 0;

	public String getCid() {
		return mCid;
	}

	public String getContentType() {
		return mContentType;
	}

	public int getContentLength() {
		return mContentLength;
	}

	public int getBind() {
		return mBind;
	}
}
