/*
 * Turns a fresh listing of book-list files into sync state. It rebuilds the name and id lookups
 * and queues each file whose name lacks this device's hash. It then either settles at WAITING or
 * starts a SyncDownloadBatch over the queue.
 */
package callbacks;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.List;

import br.com.telbetix.leitor_manga.cloud.google_drive.SyncDownloadBatch;
import br.com.telbetix.leitor_manga.cloud.google_drive.SyncService;
import tasks.SuccessCallback;

/**
 * Case 4: the online book lists arrived. The lists of other devices are downloaded.
 */
public class ListResultHandler implements SuccessCallback.Handler<List<File>> {
    public final SyncService service;
    public final int type;

    public ListResultHandler(SyncService service, int type) {
        this.service = service;
        this.type = type;
    }

    @Override
    public void onSuccess(List<File> files) {
        // All three collections are cleared first, so files gone from Drive leave no stale
        // entries.
        service.bookMap.clear();
        service.fileNames.clear();
        service.pendingBooks.clear();
        for (File file : files) {
            service.bookMap.put(file.getName(), file);
            service.fileNames.put(file.getId(), file.getName());
            // A file whose name holds this device's hash is this device's own list and is not
            // downloaded back.
            if (!file.getName().contains(service.deviceHash)) {
                service.pendingBooks.add(file);
            }
        }
        if (service.pendingBooks.isEmpty()) {
            service.setStatus(SyncService.SyncStatus.WAITING);
            return;
        }
        service.setStatus(SyncService.SyncStatus.DOWNLOADING);
        // The batch gets a copy because SyncDownloadBatch.onBatchComplete and the next listing
        // both clear pendingBooks.
        new SyncDownloadBatch(service, new ArrayList<>(service.pendingBooks)).start();
    }
}
