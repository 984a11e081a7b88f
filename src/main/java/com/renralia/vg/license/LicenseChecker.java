/*
 * Runs a fixed sequence of device checks and returns the first hit as a CheckResult, or a passing
 * result with code "0" when none hit. A result file named after Build.SERIAL in the app's files
 * directory is consulted first, so any earlier tampered hit written by buildResult is returned
 * without re-running the checks. Next the Play Store package is checked, then three line lists are
 * read from the files directory ("z", "y", "k"), each driving one check: started commands or path
 * prefixes, marker file paths, and installed package names. Each check gets its own code and uses
 * the matched entry as the signature.
 */
package com.renralia.vg.license;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LicenseChecker {
    /**
     * The first non-null result wins, so the order sets which code is reported when several checks
     * would match. The store check is returned only when tampered, because it also yields a
     * non-tampered result when ANDROID_ID is missing.
     */
    public com.renralia.vg.license.CheckResult checkLicense(Activity activity) {
        com.renralia.vg.license.CheckResult cached = this.readCachedResult(activity);
        if (cached != null) {
            return cached;
        } else {
            com.renralia.vg.license.CheckResult tampered = this.checkVendorStore(activity);
            if (tampered != null && tampered.tampered) {
                return tampered;
            } else {
                List<String> paths1 = this.readLinesFrom(activity, "z");
                if (paths1 != null) {
                    com.renralia.vg.license.CheckResult checkFiles = this.checkRootBinaries(activity, paths1);
                    if (checkFiles != null) {
                        return checkFiles;
                    }
                }
                List<String> paths2 = this.readLinesFrom(activity, "y");
                if (paths2 != null) {
                    com.renralia.vg.license.CheckResult markerResult = checkMarkerFiles(activity, paths2);
                    if (markerResult != null) {
                        return markerResult;
                    }
                }
                List<String> paths4 = this.readLinesFrom(activity, "k");
                if (paths4 != null) {
                    com.renralia.vg.license.CheckResult packageResult = checkInstalledPackages(activity, paths4);
                    if (packageResult != null) {
                        return packageResult;
                    }
                }
                // Reached only when every check passed or was skipped; this passing result is
                // never written to the cache file.
                com.renralia.vg.license.CheckResult rs = new com.renralia.vg.license.CheckResult();
                rs.code = "0";
                rs.signature = "";
                rs.tampered = false;
                rs.timestamp = String.valueOf(System.currentTimeMillis());
                return rs;
            }
        }
    }

    /**
     * Lines are read from the entry path plus "n", not from the entry file itself.
     * onEntryFileReady gets that path first so a subclass can place content there. An empty file
     * gives an empty list, so the check runs and finds nothing.
     */
    private List<String> readLinesFrom(Activity activity, String entryName) {
        String fileName = String.valueOf(getFilesDirPath(activity)) + "/" + entryName;
        String newPath = fileName + "n";
        onEntryFileReady(activity, entryName, newPath);
        List<String> result = new ArrayList<String>();
        try {
            FileReaderIn input = new FileReaderIn(newPath);
            LineReader reader = new LineReader(input);
            String line;
            while ((line = reader.readEntry()) != null) {
                result.add(line);
            }
            reader.closeReader();
            input.closeInput();
        } catch (Exception e) {
            // A missing or unreadable file returns null, which the caller treats as "skip this
            // check"; the file is not deleted on this path.
            return null;
        }
        // Deleted only after a complete read, so the list stays on disk just until it is consumed.
        StateFile stateFile = new StateFile(newPath);
        stateFile.deleteFile();
        return result;
    }

    /**
     * Nested loop over installed apps and list entries; the first app, in package manager order,
     * that equals any non-empty entry is reported with code "1" and its package name as signature.
     */
    private com.renralia.vg.license.CheckResult checkInstalledPackages(Activity activity, List<String> list) {
        List<ApplicationInfo> apps = activity.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            Iterator<String> it = list.iterator();
            while (it.hasNext()) {
                String pkg = it.next();
                if (pkg != null && !"".equals(pkg) && app.packageName.equals(pkg)) {
                    return buildResult(activity, "1", pkg, true);
                }
            }
        }
        return null;
    }

    /**
     * On API 19 and up, each non-empty entry is first run as a command. If none can be started,
     * every entry is then tried as a path prefix on all API levels; both stages report code "2".
     */
    private com.renralia.vg.license.CheckResult checkRootBinaries(Activity activity, List<String> list) {
        Process l_p = null;

        if (19 <= Build.VERSION.SDK_INT) {
            Iterator<String> it = list.iterator();
            while (it.hasNext()) {
                String command = it.next();
                if (command == null || "".equals(command)) {
                    continue;
                } else {
                    l_p = null;
                    try {
                        // A command that can be started at all counts as a hit
                        l_p = Runtime.getRuntime().exec(command);
                        l_p.destroy();
                        com.renralia.vg.license.CheckResult rs = buildResult(activity, "2", command,
                                true);
                        return rs;
                    } catch (Exception e) {
                    } finally {
                        if (l_p != null) {
                            l_p.destroy();
                        }
                    }
                }
            }

        }
        // Each entry is joined directly to each directory, e.g. entry "/a" checks
        // "/a/system/bin/", "/a/system/xbin/" and "/a/sbin/", in that order.
        String[] pa = { "/system/bin/", "/system/xbin/", "/sbin/" };
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String entry = it.next();
            if (entry == null || "".equals(entry)) {
                continue;
            }
            for (int i = 0; i < 3; i++) {
                String path = entry + pa[i];
                StateFile f2 = new StateFile(path);
                if (f2.isPresent()) {
                    com.renralia.vg.license.CheckResult rs = buildResult(activity, "2", path, true);
                    return rs;
                }
            }
        }
        return null;
    }

    /**
     * Returns code "3" for the first non-empty path that exists; empty and null entries are
     * skipped.
     */
    private com.renralia.vg.license.CheckResult checkMarkerFiles(Activity activity, List<String> list) {
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String path = it.next();
            if (path == null || "".equals(path)) {
                continue;
            }
            StateFile f1 = new StateFile(path);
            if (f1.isPresent()) {
                com.renralia.vg.license.CheckResult rs = buildResult(activity, "3", path, true);
                return rs;
            }
        }

        return null;
    }

    /**
     * The result is built with tampered false, so buildResult writes no cache file for this check,
     * even when tampered is set later.
     */
    private com.renralia.vg.license.CheckResult checkVendorStore(Activity activity) {
        Boolean tampered = false;
        Boolean marketExists = false;

        com.renralia.vg.license.CheckResult rs = buildResult(activity, "4", "null", tampered);

        // With no ANDROID_ID the non-tampered result is returned and checkLicense moves on to the
        // list checks.
        if (isAndroidIdMissing(activity)) {
            return rs;
        }

        List<ApplicationInfo> apps = activity.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);
        for (ApplicationInfo info : apps) {
            String packName = info.packageName;
            if ("com.android.vending".equals(packName)) {
                marketExists = true;
            }
        }
        // A missing Play Store package marks the result tampered with the package name as
        // signature. It is not cached, so it is re-evaluated on each call.
        if (!marketExists) {
            rs.signature = "com.android.vending";
            rs.tampered = true;
        } else {
            rs = null;
        }

        return rs;
    }

    /**
     * Presence of the file alone yields a tampered result: the first line replaces code "5", the
     * second replaces signature "d". A short file or read error keeps the defaults. Returns null
     * only when the file is absent.
     */
    private com.renralia.vg.license.CheckResult readCachedResult(Activity activity) {
        String filePath = String.valueOf(getFilesDirPath(activity)) + "/" + getSerial();
        StateFile f1 = new StateFile(filePath);

        com.renralia.vg.license.CheckResult rs = new com.renralia.vg.license.CheckResult();
        rs.code = "5";
        rs.signature = "d";
        rs.tampered = true;
        rs.timestamp = String.valueOf(System.currentTimeMillis());

        if (f1.isPresent()) {
            try {
                FileReaderIn fi = new FileReaderIn(f1);
                LineReader reader = new LineReader(fi);
                String code = reader.readEntry();
                if (code != null) {
                    rs.code = code;
                }
                String signature = reader.readEntry();
                if (signature != null) {
                    rs.signature = signature;
                }
                reader.closeReader();
            } catch (Exception e) {
            }
            return rs;
        }

        return null;
    }

    /**
     * For tampered results, code and signature are written as two lines to the serial-named file
     * that readCachedResult reads back. createFile returns false for an existing file, and
     * FileWriter then overwrites it. Write errors are swallowed, and the result is returned either
     * way.
     */
    private com.renralia.vg.license.CheckResult buildResult(Activity activity, String code,
            String signature, boolean tampered) {
        com.renralia.vg.license.CheckResult rs = new com.renralia.vg.license.CheckResult();
        rs.code = code;
        rs.signature = signature;
        rs.tampered = tampered;
        rs.timestamp = String.valueOf(System.currentTimeMillis());
        if (tampered) {
            try {
                String filePath = String.valueOf(getFilesDirPath(activity)) + "/" + getSerial();
                StateFile f1 = new StateFile(filePath);
                f1.createFile();
                FileWriterOut fo = new FileWriterOut(f1);
                BufferedFileWriter pw = new BufferedFileWriter(fo);
                LineWriter writer = new LineWriter(pw);
                writer.writeLine(code);
                writer.writeLine(signature);
                writer.closeWriter();
            } catch (Exception e) {
            }
        }
        return rs;
    }

    protected static String getFilesDirPath(Activity activity) {
        return activity.getFilesDir().getAbsolutePath();
    }

    private static String getSerial() {
        return Build.SERIAL;
    }

    private static boolean isAndroidIdMissing(Activity activity) {
        try {
            String androidId = Settings.Secure.getString(
                    activity.getContentResolver(), "android_id");
            if (androidId == null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // A lookup error counts as "present", so the store check still runs.
            return false;
        }
    }

    // Hook for subclasses, called before an entry file is read
    protected void onEntryFileReady(Activity activity, String entryName, String fileName) {

    }

    /**
     * StateFile and the reader and writer classes below are thin renames of the java.io calls they
     * wrap.
     */
    protected class StateFile extends File {
        private static final long serialVersionUID = -259432112471036298L;

        StateFile(String pathname) {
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

        boolean moveTo(StateFile newPath) {
            return super.renameTo(newPath);
        }
    }

    private class FileReaderIn extends FileReader {
        FileReaderIn(String fileName) throws FileNotFoundException {
            super(fileName);
        }

        FileReaderIn(StateFile file) throws FileNotFoundException {
            super(file);
        }

        void closeInput() throws IOException {
            super.close();
        }
    }

    private class FileWriterOut extends FileWriter {
        FileWriterOut(StateFile file) throws IOException {
            super(file);
        }
    }

    private class LineReader extends BufferedReader {
        LineReader(FileReaderIn in) {
            super(in);
        }

        String readEntry() throws IOException {
            return super.readLine();
        }

        void closeReader() throws IOException {
            super.close();
        }
    }

    private class BufferedFileWriter extends BufferedWriter {
        BufferedFileWriter(FileWriterOut out) {
            super(out);
        }
    }

    private class LineWriter extends PrintWriter {
        LineWriter(BufferedFileWriter pw) {
            super(pw);
        }

        void closeWriter() {
            super.close();
        }

        void writeLine(String line) {
            super.println(line);
        }
    }
}
