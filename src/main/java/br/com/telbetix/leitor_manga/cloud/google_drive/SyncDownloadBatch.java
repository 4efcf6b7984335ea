package br.com.telbetix.leitor_manga.cloud.google_drive;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

import br.com.telbetix.leitor_manga.EditComicActivity;

/**
 * Downloads the book lists of other devices and adds their titles, one a line, to the local
 * library. Once a download of the batch has failed, the status stays at ERROR.
 */
public class SyncDownloadBatch extends SyncService.DownloadBatch {
    public final SyncService service;
    private boolean failed;

    public SyncDownloadBatch(SyncService service, ArrayList<File> books) {
        service.super(books);
        this.service = service;
    }

    @Override
    public void handleContent(String content) {
        if (!failed()) {
            service.setStatus(SyncService.SyncStatus.UPDATING_LOCAL);
        }
        for (String line : content.split("\n")) {
            String title = line.trim();
            if (!title.isEmpty()) {
                service.currentTitle = title;
                EditComicActivity.indexOfOrAdd(null, title, null);
            }
        }
    }

    @Override
    public void onBatchComplete() {
        service.pendingBooks.clear();
        if (!failed()) {
            service.setStatus(SyncService.SyncStatus.WAITING);
        }
    }

    // A failed download sets ERROR (SyncService.DownloadBatch.run); every other step of the batch
    // sets another status, so ERROR here means one of this batch's downloads failed.
    private boolean failed() {
        failed |= service.status == SyncService.SyncStatus.ERROR;
        return failed;
    }
}
