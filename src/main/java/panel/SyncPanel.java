/*
 * Inflates sync_panel, wires the full-sync button to a local broadcast and the pause button to
 * SyncService.requestPause, shows the initial status, then opens the dialog. Later calls to
 * showStatus update the text and the progress view, and dismiss closes the dialog.
 */
package panel;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.telbetix.leitor_manga.cloud.google_drive.SyncService;
import br.com.telbetix.leitor_manga_pro.R;

/**
 * The sync panel that the sync button opens: the status with a progress view, a button for a
 * full sync and one for pause.
 */
public class SyncPanel {
    public final View view;
    public final View progress;
    private final TextView statusText;
    private final AlertDialog dialog;

    public SyncPanel(FragmentActivity activity, SyncService.SyncStatus status) {
        view = LayoutInflater.from(activity).inflate(R.layout.sync_panel, null);
        progress = view.findViewById(R.id.sync_progress);
        statusText = view.findViewById(R.id.sync_status_text);
        view.findViewById(R.id.sync_full_button).setOnClickListener(v -> {
            Intent intent = new Intent("br.com.example.leitor_manga.SYNC_SERVICE");
            intent.putExtra("SyncService", SyncService.SyncRequest.REQUEST_FULL_SYNC);
            // The broadcast goes through LocalBroadcastManager, so only receivers registered in
            // this process for the same action get it.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        });
        view.findViewById(R.id.sync_pause_button).setOnClickListener(v -> SyncService.requestPause(activity));
        // Runs before the dialog exists, which works because showStatus only touches the inflated
        // views.
        showStatus(status);
        dialog = new AlertDialog.Builder(activity).setView(view).show();
    }

    public void showStatus(SyncService.SyncStatus status) {
        // status.code indexes the sync_statuses array, so every code must lie within that array's
        // length.
        statusText.setText(view.getResources().getStringArray(R.array.sync_statuses)[status.code]);
        // The progress view shows for each status whose code is at least GETTING_LIST's and hides
        // for lower ones.
        new PanelVisibilityTask(this, status.code >= SyncService.SyncStatus.GETTING_LIST.code).run();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
