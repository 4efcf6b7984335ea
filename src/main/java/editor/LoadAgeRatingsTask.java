/*
 * Opens a ComicArchive from the activity's fileHeader path in doInBackground and hands it to
 * activity.archive in onPostExecute, which runs on the main thread.
 */
package editor;

import android.os.AsyncTask;

import java.io.IOException;

import app.lookup.ComicArchive;
import br.com.telbetix.leitor_manga.EditComicActivity;
import br.com.telbetix.leitor_manga.KuroReaderApp;

/**
 * Opens the editor's archive from its file header off the main thread.
 */
public class LoadAgeRatingsTask extends AsyncTask<Boolean, Void, ComicArchive> {
    public final EditComicActivity activity;

    public LoadAgeRatingsTask(EditComicActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ComicArchive doInBackground(Boolean... booleans) {
        // A missing header and an IOException both return null, so onPostExecute then stores null
        // in activity.archive.
        if (activity.fileHeader == null) {
            return null;
        }
        try {
            return new ComicArchive(activity.fileHeader.path);
        } catch (IOException e) {
            KuroReaderApp.getInstance().log("LoadAgeRatingsTask -> " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ComicArchive archive) {
        activity.archive = archive;
    }
}
