/*
 * Mutable record for one book, used by BookServer.download for its cid and token and moved between
 * download states by its callbacks. toString puts a status marker before the title, so a list of
 * these objects shows which books are downloading or not yet downloaded. Fields start as empty
 * strings with content type 1, unless the full constructor replaces them.
 */
package com.renralia.plugin.binb;

/***********
 * 各書籍情報を保持するクラス
 *
 */
public class BookReaderData {

    private BookReaderData.DownloadState mDownloadState;

    protected String mAppAuthorityToken = "";
    protected String mSuid = "";
    protected String mTitle = "";
    protected String mCid = "";
    protected Integer mContentType = 1;
    protected String mFileName = "";

    // プロパティ
    public String getAppAuthorityToken() {
        return mAppAuthorityToken;
    }

    public void setAppAuthorityToken(String value) {
        mAppAuthorityToken = value;
    }

    public String getSuid() {
        return mSuid;
    }

    public void setSuid(String value) {
        mSuid = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String value) {
        mTitle = value;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String value) {
        mCid = value;
    }

    public Integer getContentType() {
        return mContentType;
    }

    public void setContentType(Integer value) {
        mContentType = value;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String value) {
        this.mFileName = value;
    }

    public DownloadState getDownloadState() {
        return mDownloadState;
    }

    public void setDownloadState(DownloadState value) {
        this.mDownloadState = value;
    }

    /**
     * A new default record is treated as not downloaded.
     */
    public BookReaderData()
    {
        this.mDownloadState = DownloadState.No;
    }

    /**
     * bid is stored as the cid, while the token and suid keep their empty defaults. A null
     * downloadstate would make toString throw at its switch.
     */
    public BookReaderData(String title, String bid, String filename, DownloadState downloadstate, Integer contenttype)
    {
        this.mTitle         = title;
        this.mCid           = bid;
        this.mFileName      = filename;
        this.mDownloadState = downloadstate;
        this.mContentType   = contenttype;
    }


    //stringとして返す場合
    @Override
    public String toString()
    {
        String title;
        //ダウンロードステータスに応じてタイトルの前に文字列付加
        switch(mDownloadState)
        {
            // For title "A", Proccessing gives "【DL中】A" and No gives "【未DL】A".
            case Proccessing:
                title = "【DL中】";
                break;
            case No:
                title = "【未DL】";
                break;
            // Queued and Done show the bare title with no marker.
            case Queued:
            case Done:
            default:
                title = "";
                break;
        }
        title += mTitle;
        return title;
    }


    /**
     * In the code shown, BookServer sets Proccessing once content is readable or cancelled, Done
     * on success and No on failure.
     */
    public enum DownloadState {
        No,
        Queued,
        Proccessing,
        Done
    }

}
