/*
 * Singleton that wraps the BinB library for Unity and reports every outcome as a message to the
 * BinBHandler object. initServer must run first. It stores the activity, gives it to the
 * BookReader singleton, reads the work directory and builds the settings and the server.
 * initBinBViewAsync then sends that directory to Unity when library setup finishes. download
 * drives one book's transfer, updating its BookReaderData state and sending progress, success or
 * failure. The settings stay null until initServer runs, so setReaderURL depends on that order.
 */
package com.renralia.plugin.binb;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.net.MalformedURLException;

import jp.co.gartevex.binb.app.lib.BinBAsyncResult;
import jp.co.gartevex.binb.app.lib.BinBResultCode;
import jp.co.gartevex.binb.app.lib.BinBServer;
import jp.co.gartevex.binb.app.lib.BinBSetting;
import jp.co.gartevex.binb.app.lib.BinBView;
import jp.co.gartevex.binb.app.lib.IBinBAsyncCallback;

public class BookServer {
    private static BookServer sBookServerInstance;

    private Activity mActivity;
    private Context mContext;

    BinBSetting mBinBSetting = null;
    BinBServer binbServer = null;

    /**
     * Fixed values placed into BinBSetting during initServer.
     */
    final String APP_ID = "com.renralia.vcomi";
    final String SWS_EXTENSION = "";
    final String SHOP_UID = "";
    final int MAX_MEMO_COUNT = 20;
    private String bookPath = "";

    private BookServer() {
        super();
    }

    public static BookServer sharedManager() {
        if (sBookServerInstance == null) {
            sBookServerInstance = new BookServer();
        }
        return sBookServerInstance;
    }

    public BinBSetting getBinBSetting() {
        return mBinBSetting;
    }

    public BinBServer getBinbServer() {
        return binbServer;
    }

    public void initServer(Activity activity, String url, String user, String pass) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();

        BookReader.sharedManager().initReader(mActivity);

        // The work directory is kept so initBinBViewAsync can send it to Unity. It stays empty
        // until initServer runs.
        bookPath = BinBView.getWorkDir(mContext);

        // BinBSettingの作成
        mBinBSetting = new BinBSetting(APP_ID, url);
        mBinBSetting.setSWSApiExt(SWS_EXTENSION);
        mBinBSetting.setMaxMemoCount(MAX_MEMO_COUNT);

        // Basic authentication is set only when both values are non-empty. A null user or pass
        // throws here.
        if (!user.isEmpty() && !pass.isEmpty()) {
            mBinBSetting.setBasicAuthentication(user, pass);
        }

        // ライブラリとの連携の開始
        try {
            // A MalformedURLException leaves binbServer null, so that download reports the failure.
            binbServer = new BinBServer(mContext, "", mBinBSetting);
        }
        catch (MalformedURLException e) {
            binbServer = null;
        }
    }

    //******************
    //** 初期化発行
    //******************
    public void initBinBViewAsync() {
        IBinBAsyncCallback callback = new IBinBAsyncCallback() {
            //初期化完了時に
            @Override
            public void onDone(BinBAsyncResult result) {
                // The result is not checked, so Unity receives OnCompleteInit with the work
                // directory whatever the outcome.
                UnityPlayer.UnitySendMessage("BinBHandler", "OnCompleteInit", bookPath);
            }
        };

        //初期化
        BinBView.initializeAsync(mContext, false, callback);
    }

    //******************
    //** ダウンロード
    //******************
    public void download(BookReaderData readerData) {
        // With no server (a malformed URL at init) the download fails at once.
        if (binbServer == null) {
            UnityPlayer.UnitySendMessage("BinBHandler", "OnDownloadFailed", readerData.getCid());
            return;
        }
        BinBServer.IBinBContentDownloadCallback callback = new BinBServer.IBinBContentDownloadCallback() {
            @Override
            public void onUpdate(BinBServer.BinBContentDownloadResult result) {
                // Failed progress updates send nothing, and the final result arrives in onDone.
                if (result.getResultCode() == BinBResultCode.Failed) {
                    return;
                }

                // 読み込み可能になったらダウンロード中にする
                if (result.getReadable()) {
                    // Once the content can be read, the state becomes Proccessing even if the
                    // transfer is still running.
                    readerData.setDownloadState(BookReaderData.DownloadState.Proccessing);
                }

                // 現在のステータス取得
                int readable = result.getReadable() ? 1 : 0;
                // For cid "b1", rate 0.5 and readable true, the payload is "b1|0.50|1".
                UnityPlayer.UnitySendMessage("BinBHandler", "OnDownloadProgress", String.format("%s|%.2f|%d", readerData.getCid(), result.getProcRate(), readable));
            }

            @Override
            public void onDone(BinBServer.BinBContentDownloadResult result) {
                switch (result.getResultCode()) {
                    case Success:
                        // ダウンロード完了(result.getDestination()の保存先パスを通知)
                        readerData.setDownloadState(BookReaderData.DownloadState.Done);
                        // The payload is the cid and saved path joined by "|", for example
                        // "b1|/path".
                        UnityPlayer.UnitySendMessage("BinBHandler", "OnDownloadSucceeded", String.format("%s|%s", readerData.getCid(), result.getDestination()));
                        break;
                    case Cancel:
                        // A cancelled download stays Proccessing and sends no message. Unlike the
                        // failure branch, clearBookData is not called here.
                        readerData.setDownloadState(BookReaderData.DownloadState.Proccessing);
                        // ダウンロード途中で中断
                        break;
                    default:
                        // Any other code resets the state to No, clears the stored book data for
                        // the cid and reports the failure.
                        readerData.setDownloadState(BookReaderData.DownloadState.No);
                        BinBView.clearBookData(readerData.getCid());
                        UnityPlayer.UnitySendMessage("BinBHandler", "OnDownloadFailed", readerData.getCid());
                        break;
                }
            }
        };

        //ダウンロードスタート
        binbServer.downloadContent(readerData.getCid(), readerData.getAppAuthorityToken(), callback);
    }

    public void stopDownload(String cid) {
        // These are static library calls, so they do not use the binbServer instance.
        BinBServer.stopDownloadTask(cid, true);
    }

    public void stopDownloadAll() {
        BinBServer.stopAllDownloadTask(true);
    }

    public void setReaderURL(String readerUrl, String readerKey) {
        // mBinBSetting is null before initServer, so this call needs initServer to have run.
        mBinBSetting.setReaderURL(readerUrl, readerKey);
    }
}
