package br.com.telbetix.leitor_manga.cloud.google_drive;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

import br.com.telbetix.leitor_manga.EditComicActivity;

/**
 * Downloads the book lists of other devices and adds their titles, one a line, to the local
 * library.
 */
public class SyncDownloadBatch extends SyncService.DownloadBatch {
    public final SyncService service;

    public SyncDownloadBatch(SyncService service, ArrayList<File> books) {
        service.super(books);
        this.service = service;
    }

    @Override
    public void handleContent(String content) {
        service.setStatus(SyncService.SyncStatus.UPDATING_LOCAL);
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
        service.setStatus(SyncService.SyncStatus.WAITING);
    }
}
