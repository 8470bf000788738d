/*
 * Path checks used before resumable uploads: allFilesExist reports whether every given path is
 * non-empty and present, and ensureDirs creates each missing directory, failing on the first empty
 * or uncreatable one.
 */
package app.oss;

import android.text.TextUtils;

import java.io.File;

class FileUtils {

    public static boolean allFilesExist(String... paths) {
        // A null array counts as all present.
        if (paths == null) {
            return true;
        }

        for (String path : paths) {

            if (TextUtils.isEmpty(path))
                return false;

            File f = new File(path);
            if (!f.exists()) {
                return false;
            }
        }

        return true;
    }

    public static boolean ensureDirs(String... paths) {
        for (String dir : paths) {
            if (allFilesExist(dir)) {
                continue;
            }

            if (TextUtils.isEmpty(dir))
                return false;
            File f = new File(dir);
            if (!f.mkdirs()) {
                return false;
            }
        }

        return true;
    }
}
