/*
 * Pages through the Drive files in the appDataFolder space whose names match bookListPrefix. It
 * asks only for ids, names and the next page token, and returns all files in one list.
 */
package drivesync;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import br.com.telbetix.leitor_manga.cloud.google_drive.SyncService;

/**
 * Lists the app's Drive files whose name starts with the book list prefix (Drive's "contains"
 * matches a name by its prefix).
 */
public class OnlineFilesCallable implements Callable<List<File>> {
    public final SyncService service;

    public OnlineFilesCallable(SyncService service) {
        this.service = service;
    }

    @Override
    public List<File> call() throws Exception {
        List<File> files = new ArrayList<>();
        String pageToken = null;
        // The first request goes out with a null token, which gets the first page; the loop stops
        // when a response has no nextPageToken.
        do {
            FileList page = service.driveService.files().list()
                    .setSpaces("appDataFolder")
                    .setQ("name contains '" + service.bookListPrefix + "'")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(pageToken)
                    .execute();
            files.addAll(page.getFiles());
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        return files;
    }
}
