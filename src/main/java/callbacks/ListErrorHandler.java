/*
 * Handles a failed fetch of the online book lists by logging the exception through the app log and
 * moving the sync to ERROR.
 */
package callbacks;

import br.com.telbetix.leitor_manga.KuroReaderApp;
import br.com.telbetix.leitor_manga.cloud.google_drive.SyncService;
import tasks.FailureCallback;

/**
 * Case 4: fetching the online book lists failed.
 */
public class ListErrorHandler implements FailureCallback.Handler {
    public final SyncService service;
    public final int type;

    public ListErrorHandler(SyncService service, int type) {
        this.service = service;
        this.type = type;
    }

    @Override
    public void onFailure(Exception error) {
        KuroReaderApp.getInstance().log("SyncService -> list : " + error);
        // PeriodicSyncTask skips only PAUSED, so after ERROR the next interval tries the fetch
        // again.
        service.setStatus(SyncService.SyncStatus.ERROR);
    }
}
