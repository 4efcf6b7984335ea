package br.com.telbetix.leitor_manga;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

/**
 * The application: holds the app's preferences and its library database.
 */
public class KuroReaderApp extends Application {
    private static KuroReaderApp instance;

    public SharedPreferences preferences;
    public LibraryDatabase database;

    public static KuroReaderApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        database = new LibraryDatabase(this);
    }

    /**
     * Scoped storage applies (Android 11 and later) and the app has no all-files access.
     */
    public boolean isStorageRestricted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }

    public void log(String message) {
        Log.i("KuroReader", String.valueOf(message));
    }
}
