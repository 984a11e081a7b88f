package com.renralia.vg.license;

import android.app.Activity;

/** A sub class of LicenseChecker which copies the entry file when it is missing. */
public class FileCopier extends LicenseChecker {
    @Override
    protected void onEntryFileReady(Activity parent, String file,
            String checksum) {
        // The parent callback runs first, then the missing file is copied.
        super.onEntryFileReady(parent, file, checksum);
        String destFile = getFilesDirPath(parent) + "/" + file;
        try {
            StateFile srcF = new StateFile(checksum);
            // コピー先が存在しない場合は、コピーを行う
            if (!srcF.isPresent()) {
                StateFile destF = new StateFile(destFile);
                destF.moveTo(new StateFile(checksum));
            }
        } catch (Exception e) {
            // ここは無視してもいいので、何もしない
        }
    }
}
