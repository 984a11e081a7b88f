/*
 * Holds the server and viewer settings, derives the token keys sent to the server, and travels
 * between activities as a Parcelable. writeToParcel and CREATOR must handle the eight fields in
 * the same order, and the first two strings feed the constructor. Several getters return fixed
 * values and ignore all state, and both reader URL getters return the same field.
 */
package jp.co.gartevex.binb.app.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/** サーバー・ビューワの設定 */
public class BinBSetting implements Parcelable {
	public enum ImageQuality {
		high
	}

	String mAppId = "";
	String mSWSURL = "";
	String mSWSApiExt = ".php";
	int mMaxMemoCount = 0;
	String mBasicUser = "";
	String mBasicPass = "";
	/** ダイレクト読み込み時のWebビューワURL ("" はインストール済みのコア) */
	String mReaderURL = "";
	String mReaderKey = "";

	public BinBSetting(String appId, String swsUrl) {
		mAppId = appId;
		mSWSURL = swsUrl;
	}

	public String getSWSURL() {
		return mSWSURL;
	}

	public void setSWSApiExt(String ext) {
		mSWSApiExt = ext;
	}

	public String getSWSApiExt() {
		return mSWSApiExt;
	}

	public String getSBCApiExt() {
		return ".php";
	}

	/** "" ならコンテンツ情報の ContentsServer を使う */
	public String getSBCURL() {
		return "";
	}

	public String getOptionQuery() {
		return "";
	}

	public ImageQuality getImageQuality() {
		return ImageQuality.high;
	}

	public int getTextSelectMode() {
		return 0;
	}

	public void setMaxMemoCount(int count) {
		mMaxMemoCount = count;
	}

	public void setBasicAuthentication(String user, String pass) {
		mBasicUser = user;
		mBasicPass = pass;
	}

	public String getBasicUser() {
		return mBasicUser;
	}

	public String getBasicPass() {
		return mBasicPass;
	}

	public void setReaderURL(String url, String key) {
		mReaderURL = url;
		mReaderKey = key;
	}

	public String getReflowReaderURL() {
		return mReaderURL;
	}

	public String getFixReaderURL() {
		return mReaderURL;
	}

	/** アプリID、コンテンツID、ReaderKey を ':' で結んだ Base64 */
	public String getTokenKey(String cid) {
		// With app id A, content id 5 and reader key K, the encoded text is A:5:K; without a
		// reader key the trailing colon still stays.
		return encode(mAppId + ":" + cid + ":" + mReaderKey);
	}

	/** ReaderKey を含まない旧形式 */
	public String getTokenKeyOld(String cid) {
		return encode(mAppId + ":" + cid);
	}

	private static String encode(String text) {
		// getBytes uses the platform default charset, and NO_WRAP keeps the Base64 result on one
		// line.
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAppId);
		dest.writeString(mSWSURL);
		dest.writeString(mSWSApiExt);
		dest.writeInt(mMaxMemoCount);
		dest.writeString(mBasicUser);
		dest.writeString(mBasicPass);
		dest.writeString(mReaderURL);
		dest.writeString(mReaderKey);
	}

	public static final Parcelable.Creator<BinBSetting> CREATOR = new Parcelable.Creator<BinBSetting>() {
		@Override
		public BinBSetting createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first string read becomes the app id
			// and the second the SWS URL, matching writeToParcel.
			BinBSetting setting = new BinBSetting(in.readString(), in.readString());
			setting.mSWSApiExt = in.readString();
			setting.mMaxMemoCount = in.readInt();
			setting.mBasicUser = in.readString();
			setting.mBasicPass = in.readString();
			setting.mReaderURL = in.readString();
			setting.mReaderKey = in.readString();
			return setting;
		}

		@Override
		public BinBSetting[] newArray(int size) {
			return new BinBSetting[size];
		}
	};
}
