/*
 * Drives the license flow on an Activity and acts on each CheckResult. runCheck runs a signature
 * check and an asset check in order, passing each result to handleResult. If both pass, it starts
 * FetchTask, which fetches an index "g" from the base URL, compares it with the copy saved in
 * SharedPreferences under "rcv", and downloads the changed entries ("z", "y", "k") into the files
 * directory before running a final check. handleResult deletes those entry files and, on a
 * tampered result, opens a report URL and kills the process.
 */
package com.renralia.vg.license;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LicenseReporter {
    /**
     * Base of the report URL built in handleResult; set by runCheck before the first result is
     * handled.
     */
    private String serverUrl;

    public static final String C = "z";
    public static final String F = "y";
    public static final String P = "k";

    /**
     * doInBackground does the network and file work off the UI thread; onPostExecute then runs the
     * final check on the UI thread.
     */
    protected class FetchTask extends AsyncTask<Void, Void, Void> {

        private String baseUrl;
        private Activity activity;

        public FetchTask(Activity activity, String gatewayUrl) {
            this.baseUrl = gatewayUrl;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the index can't be fetched, nothing is downloaded or saved, but onPostExecute
            // still runs the check.
            String fileListJson = fetchWithRetry(baseUrl, "g");
            if (fileListJson == null || "".equals(fileListJson)) {
                return null;
            }

            List<String> changedFiles = new ArrayList<String>();
            String storedJson = LicenseReporter.getPref(activity, "rcv");
            // No saved index means first run, so all three entries are downloaded.
            if (storedJson == null) {
                changedFiles.add(C);
                changedFiles.add(F);
                changedFiles.add(P);
            } else {
                // If parsing fails, the entries added before the failure are still downloaded, and
                // the new index is saved anyway.
                try {
                    JSONObject stored = new JSONObject(storedJson);
                    JSONObject remote = new JSONObject(fileListJson);
                    addIfChanged(changedFiles, stored, remote, C);
                    addIfChanged(changedFiles, stored, remote, F);
                    addIfChanged(changedFiles, stored, remote, P);
                } catch (Exception e) {
                }
            }

            for (String entry : changedFiles) {
                downloadEntry(activity, baseUrl, entry);
            }

            // Saved after the download attempts whether or not each download succeeded, so a
            // failed entry is only retried if its index value changes again.
            LicenseReporter.savePref(activity, "rcv", fileListJson);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            FileCopier copier = new FileCopier();
            CheckResult rs = copier.checkLicense(activity);
            handleResult(activity, rs);
        }
    };

    /**
     * Only the first runCheck call on an instance proceeds; later calls return at once.
     */
    private boolean started = false;

    public void runCheck(Activity activity, String baseUrl, String gatewayUrl, String targetUrl) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (started) {
            return;
        }
        started = true;
        serverUrl = gatewayUrl;

        SignatureChecker gc = new SignatureChecker();
        CheckResult rs = gc.checkSignature(activity, targetUrl);
        handleResult(activity, rs);

        AssetExtractor ae = new AssetExtractor();
        rs = ae.checkLicense(activity);

        // A tampered result kills the process inside handleResult, so this only sees true unless
        // the result was non-null and not tampered; the fetch is then posted to the UI thread,
        // where AsyncTask must be started.
        boolean sigValid = handleResult(activity, rs);
        if (sigValid) {
            final String baseUrlFinal = baseUrl;
            final Activity activity_final = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FetchTask task = new FetchTask(activity_final, baseUrlFinal);
                    task.execute();
                }
            });
        }
    }

    /**
     * Replaces the entry file with the fetched body plus a trailing line separator. An empty or
     * failed fetch leaves any existing file untouched, and a write error is swallowed.
     */
    void downloadEntry(Activity activity, String baseUrl, String entryName) {
        String content = fetchWithRetry(baseUrl, entryName);
        if (content == null || "".equals(content)) {
            return;
        }
        try {
            String filePath = activity.getFilesDir().getAbsolutePath() + "/" + entryName;
            CacheFile cache = new CacheFile(filePath);

            if (cache.isPresent()) {
                cache.deleteFile();
            }
            cache.createFile();

            FileStreamOut stream = new FileStreamOut(cache);
            BufferedFileOut out = new BufferedFileOut(stream);
            ReportPrinter printer = new ReportPrinter(out);
            printer.writeLine(content);
            printer.closePrinter();

        } catch (Exception e) {
        }
    }

    /**
     * Missing keys read as "", so a key absent from both objects is unchanged, while one present
     * in only one of them is added.
     */
    static void addIfChanged(List<String> list, JSONObject stored, JSONObject remote,
            String key) {
        String oldVal = stored.optString(key, "");
        String newVal = remote.optString(key, "");
        if (!oldVal.equals(newVal)) {
            list.add(key);
        }
    }

    /**
     * Every call first deletes the entry files and their "n" copies. Returns false only for a
     * non-null tampered result, and then the report activity is opened and the process is killed.
     */
    protected boolean handleResult(Activity activity, CheckResult rs) {
        String filesDir = activity.getFilesDir().getAbsolutePath() + "/";
        deleteCachedFiles(filesDir, C);
        deleteCachedFiles(filesDir, F);
        deleteCachedFiles(filesDir, P);

        boolean result = true;

        if (rs != null && rs.tampered) {
            result = false;
            // Two-digit length of the signature, zero-padded
            String lenStr = "00" + rs.signature.length();
            // Keeps the last two digits: length 19 gives "0019" and then "19", length 5 gives
            // "005" and then "05", and length 123 gives "00123" and then "23".
            int cut = lenStr.length() - 2;
            lenStr = lenStr.substring(cut, cut + 2);

            String reportUrl = serverUrl + "?c=" + rs.code + "&t=" + lenStr 
                + "&s=" + rs.timestamp 
                + "&p=" + activity.getPackageName()
                + "&d=" + Build.MANUFACTURER
                + "&m=" + Build.MODEL
                + "&v=" + Build.VERSION.RELEASE;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(reportUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            // The activity is started only if some app resolves the intent, and its absence is
            // tolerated.
            if (list != null && list.size() > 0) {
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }

            // Runs whether or not the report was opened.
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return result;
    }

    /**
     * The "n" path matches the copy that LicenseChecker.readLinesFrom reads.
     */
    protected void deleteCachedFiles(String baseDir, String entryName) {
        try {
            String p1 = baseDir + entryName;
            String p2 = p1 + "n";
            CacheFile f1 = new CacheFile(p1);
            CacheFile f2 = new CacheFile(p2);
            f1.deleteFile();
            f2.deleteFile();
        } catch (Exception e) {
        }
    }

    static String fetchWithRetry(String baseUrl, String entryName) {
        String result = null;
        String fullUrl = "/".equals(baseUrl.substring(baseUrl.length() - 1)) ? baseUrl : baseUrl + "/";
        fullUrl = fullUrl + entryName;
        for (int i = 0; i < 3; i++) {
            result = httpGet(fullUrl);
            if (result != null && !"".equals(result)) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the body with 8-second connect and read timeouts, or null on any error, including a
     * non-success status that makes getInputStream throw.
     */
    protected static String httpGet(String urlStr) {
        HttpURLConnection connection = null;
        BufferedInputStream input = null;

        try {
            connection = (HttpURLConnection)new URL(urlStr).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Connection", "close");
            connection.setUseCaches(false);
            connection.connect();
            
            input = new BufferedInputStream(connection.getInputStream());
            
            int value;
            byte[] buf = new byte[1024];
            List<byte[]> list = new ArrayList<byte[]>();
            int i = 0, length = 0;
            // Bytes fill 1024-byte chunks; e.g. 2500 bytes give two full chunks plus 452 bytes in
            // a third, and the copy loop below stops at length.
            while ((value = input.read()) != -1) {
                buf[i] = (byte)(value & 0xFF);
                length++;
                i++;
                if (1024 <= i) {
                    list.add(buf);
                    buf = new byte[1024];
                    i = 0;
                }
            }
            list.add(buf);
            input.close();
            input = null;
            
            byte[] result = new byte[length];
            int j = 0;
            for (byte[] entry : list) {
                for (int k = 0; k < entry.length && length > j; k++, j++) {
                    result[j] = entry[k];
                }
            }
            
            connection.disconnect();
            connection = null;
    
            // Decoded with the platform default charset.
            return new String(result);
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Uses a preferences file named after the package; commit writes synchronously. getPref
     * returns null for an absent key.
     */
    static void savePref(Activity activity, String key, String value) {
        SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    static String getPref(Activity activity, String key) {
        SharedPreferences sp = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }

    private class CacheFile extends File {
        private static final long serialVersionUID = 9134721033677397947L;

        CacheFile(String pathname) {
            super(pathname);
        }

        boolean isPresent() {
            return super.exists();
        }

        boolean deleteFile() {
            return super.delete();
        }

        boolean createFile() throws IOException {
            return super.createNewFile();
        }
    }

    private class FileStreamOut extends FileWriter {
        FileStreamOut(CacheFile cacheFile) throws IOException {
            super(cacheFile);
        }
    }

    private class BufferedFileOut extends BufferedWriter {
        BufferedFileOut(FileStreamOut out) {
            super(out);
        }
    }

    private class ReportPrinter extends PrintWriter {
        ReportPrinter(BufferedFileOut pw) {
            super(pw);
        }

        void closePrinter() {
            super.close();
        }

        void writeLine(String line) {
            super.println(line);
        }
    }
}
