package callbacks;

import br.com.telbetix.leitor_manga.cloud.google_drive.SyncService;
import br.com.telbetix.leitor_manga.views.widget.CircleButton;
import br.com.telbetix.leitor_manga_pro.R;
import panel.SyncPanel;

/**
 * Case 4: shows the sync status on the sync button and, when open, on the sync panel.
 */
public class UiTask implements Runnable {
    // by SyncStatus code: WAITING, ERROR, PAUSED, GETTING_LIST, DOWNLOADING, UPLOADING, UPDATING_LOCAL
    private static final int[] ICONS = {R.drawable.ic_cloud_check_outline, R.drawable.ic_cloud_alert,
            R.drawable.ic_cloud_off_outline, R.drawable.ic_cloud_download_outline,
            R.drawable.ic_cloud_download_outline, R.drawable.ic_cloud_upload_outline,
            R.drawable.ic_cloud_sync_outline};

    public final SyncService service;
    public final SyncService.SyncStatus status;
    public final int type;

    public UiTask(SyncService service, SyncService.SyncStatus status, int type) {
        this.service = service;
        this.status = status;
        this.type = type;
    }

    @Override
    public void run() {
        CircleButton button = service.activity.findViewById(R.id.sync_status);
        button.setIcon(ICONS[status.code]);
        SyncPanel panel = SyncService.syncPanel;
        if (panel != null) {
            panel.showStatus(status);
        }
    }
}
