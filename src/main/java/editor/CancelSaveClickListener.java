/*
 * Handles two buttons of the comic editor, chosen by type: 0 stops the export and 1 acts like the
 * back key; any other type value does nothing.
 */
package editor;

import android.os.AsyncTask;
import android.view.View;

import br.com.telbetix.leitor_manga.EditComicActivity;

/**
 * Case 0: cancels the running export. Case 1: the menu button goes back.
 */
public class CancelSaveClickListener implements View.OnClickListener {
    public final EditComicActivity activity;
    public final int type;

    public CancelSaveClickListener(EditComicActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0:
                // Only a running task is cancelled; cancel(true) also interrupts its worker
                // thread.
                if (activity.exportTask != null && activity.exportTask.getStatus() == AsyncTask.Status.RUNNING) {
                    activity.exportTask.cancel(true);
                }
                break;
            case 1:
                activity.onBackPressed();
                break;
        }
    }
}
