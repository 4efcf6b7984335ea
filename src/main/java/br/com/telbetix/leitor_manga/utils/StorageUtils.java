/*
 * Describes the primary external storage as a StorageInfo that pairs its absolute path with the
 * localized storage_internal label.
 */
package br.com.telbetix.leitor_manga.utils;

import android.content.Context;
import android.os.Environment;

import br.com.telbetix.leitor_manga_pro.R;

public final class StorageUtils {

    public static final class StorageInfo {
        public final String path;
        public final String name;

        public StorageInfo(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    /**
     * The primary external storage.
     */
    public static StorageInfo getStorageInfo(Context context) {
        // The path comes from Environment and the name from resources, so the label follows the
        // device language.
        return new StorageInfo(Environment.getExternalStorageDirectory().getAbsolutePath(),
                context.getString(R.string.storage_internal));
    }
}
