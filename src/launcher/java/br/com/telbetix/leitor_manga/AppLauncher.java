/*
 * Runs the app's screens under Robolectric and prints the visible text of each. It serves a folder
 * of book lists from a local Drive-style server and points the gd_account and gd_root_url
 * preferences at it. It then starts MainActivity, waits for the sync to settle, and prints the
 * start screen, the sync panel and the library table. Last, it opens EditComicActivity on a .cbz,
 * presses Auto and prints the editor. When the kuro.drive.folder or kuro.comic property is absent,
 * a sample is written to a temp folder instead.
 */
package br.com.telbetix.leitor_manga;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import br.com.telbetix.leitor_manga.cloud.google_drive.SyncService;
import br.com.telbetix.leitor_manga.filesystem.FileHeader;
import br.com.telbetix.leitor_manga.utils.Utils;
import br.com.telbetix.leitor_manga_pro.R;
import drivestub.DriveStubServer;

/**
 * Starts the app under Robolectric, its host here, the way the system would: first the launcher
 * screen, which syncs with the Drive stand-in from stubs/, then the metadata editor on a comic.
 * It prints what each screen shows. -Dkuro.drive.folder names the folder that the Drive stand-in
 * serves and -Dkuro.comic a .cbz to open; without them, small samples are made.
 * Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws IOException {
        File work = Files.createTempDirectory("kuro-launcher").toFile();
        File folder = new File(System.getProperty("kuro.drive.folder", work.getPath()));
        if (System.getProperty("kuro.drive.folder") == null) {
            // The file name carries the MD5 of a device name; as long as that differs from the
            // app's own deviceHash, ListResultHandler queues the file as another device's list,
            // and its two lines become library titles.
            Files.write(new File(folder, "book_list_" + Utils.MD5("sample device") + "_1").toPath(),
                    "Sample title one\nSample title two\n".getBytes(UTF_8));
        }
        DriveStubServer server = new DriveStubServer(folder, 0);
        KuroReaderApp app = KuroReaderApp.getInstance();
        // These must be set before MainActivity is built: its onCreate starts the sync only when
        // gd_account is present, and builds the Drive client on gd_root_url.
        app.preferences.edit().putString("gd_account", "reader@example.com")
                .putString("gd_root_url", server.rootUrl()).apply();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SyncService service = SyncService.instance;
        // Both WAITING and ERROR end the wait, so a failed sync is still printed instead of
        // blocking.
        Await.until(() -> service.status == SyncService.SyncStatus.WAITING || service.status == SyncService.SyncStatus.ERROR);
        show("Start screen, sync " + service.status + " (Drive stand-in at " + server.rootUrl() + ")",
                main.get().getWindow().getDecorView());
        // The click handler creates SyncService.syncPanel from the current status, which the next
        // line prints.
        main.get().findViewById(R.id.sync_status).performClick();
        show("Sync panel", SyncService.syncPanel.view);
        System.out.println("Library:");
        try (Cursor cursor = app.database.getReadableDatabase().rawQuery("SELECT title FROM library", null)) {
            while (cursor.moveToNext()) {
                System.out.println("  " + cursor.getString(0));
            }
        }
        // Destroying the activity lets onDestroy release the sync service before the server it
        // talks to stops.
        main.destroy();
        server.stop();

        File comic = new File(System.getProperty("kuro.comic", new File(work, "Sample comic.cbz").getPath()));
        if (System.getProperty("kuro.comic") == null) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(comic))) {
                for (String page : new String[]{"001.jpg", "002.jpg", "ComicInfo.xml"}) {
                    zip.putNextEntry(new ZipEntry(page));
                    // Image entries hold only their own names as bytes; ComicInfo.xml carries a
                    // Series and an AgeRating.
                    zip.write((page.endsWith(".xml") ? "<ComicInfo><Series>Sample</Series><AgeRating>Teen</AgeRating></ComicInfo>" : page).getBytes(UTF_8));
                }
            }
        }
        // The display name drops a trailing .cbz, so Sample comic.cbz becomes Sample comic.
        Intent intent = new Intent(app, EditComicActivity.class).putExtra("file_header",
                new FileHeader(comic.getName().replaceFirst("\\.cbz$", ""), comic.getPath()));
        EditComicActivity editor = Robolectric.buildActivity(EditComicActivity.class, intent).setup().get();
        // Waits for editor.archive to be set before pressing Auto and reading the page count from
        // it.
        Await.until(() -> editor.archive != null);
        editor.findViewById(R.id.btn_auto).performClick();
        show("Metadata editor, after Auto (" + editor.archive.getPageCount() + " pages)", editor.getWindow().getDecorView());
    }

    private static void show(String title, View root) {
        System.out.println("== " + title);
        print(root);
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is tested before the ViewGroup branch because a Spinner is itself a ViewGroup;
        // this prints its selected item instead of walking its children.
        if (view instanceof Spinner) {
            System.out.println("  [" + ((Spinner) view).getSelectedItem() + "]");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in parentheses, so an unfilled field prints as its
            // hint.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
