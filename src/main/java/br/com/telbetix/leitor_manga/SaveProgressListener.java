package br.com.telbetix.leitor_manga;

import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import br.com.telbetix.leitor_manga_pro.R;
import dialogs.ErrorDialogs;

/**
 * Shows an export's progress in the bar, the finish panel when it succeeds, and an error dialog
 * with the task's message when it fails. The tasks call onStart, onProgress, onFailure and
 * onError from their background thread.
 */
public class SaveProgressListener implements EditComicActivity.ExportCbzTask.ExportCbzListener,
        EditComicActivity.ExportFileTask.ExportFileListener {
    public final EditComicActivity activity;
    public final ProgressBar bar;
    /** The document the export writes to; null when it writes a file. */
    public final Uri destination;

    public SaveProgressListener(EditComicActivity activity, ProgressBar bar, Uri destination) {
        this.activity = activity;
        this.bar = bar;
        this.destination = destination;
    }

    @Override
    public void onStart(long total) {
        onProgress(0);
    }

    @Override
    public void onProgress(int progress) {
        activity.runOnUiThread(() -> bar.setProgress(progress));
    }

    @Override
    public void onComplete() {
        bar.setProgress(100);
        activity.findViewById(R.id.finish_saving).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaved(String outputPath) {
        onComplete();
    }

    @Override
    public void onCancel() {
        activity.findViewById(R.id.finish_saving).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFailure(int messageResId) {
        onError(activity.getString(messageResId));
    }

    @Override
    public void onError(String error) {
        activity.runOnUiThread(() -> {
            onCancel();
            ErrorDialogs.showError(activity, R.drawable.ic_error_outline,
                    activity.getString(R.string.edit_comic_save_error), error);
        });
    }
}
