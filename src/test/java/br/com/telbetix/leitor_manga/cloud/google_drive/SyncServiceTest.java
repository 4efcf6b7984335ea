package br.com.telbetix.leitor_manga.cloud.google_drive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import br.com.telbetix.leitor_manga.Await;
import br.com.telbetix.leitor_manga.KuroReaderApp;
import br.com.telbetix.leitor_manga.MainActivity;
import br.com.telbetix.leitor_manga.utils.Utils;
import br.com.telbetix.leitor_manga_pro.R;
import drivestub.DriveStubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private static final String OTHER_LIST = "book_list_" + Utils.MD5("another device") + "_1";

    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    private DriveStubServer server;
    private ActivityController<MainActivity> controller;
    private final KuroReaderApp app = KuroReaderApp.getInstance();

    @Before
    public void startServer() throws IOException {
        server = new DriveStubServer(drive.getRoot(), 0);
        write(OTHER_LIST, "Title A\nTitle B\n");
        write("book_list_" + Utils.MD5(Build.MODEL + Build.BRAND + Build.PRODUCT) + "_1", "Own title\n");
        write("settings.json", "{}");
        app.preferences.edit().putString("gd_account", "reader@example.com")
                .putString("gd_root_url", server.rootUrl()).apply();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private void write(String name, String content) throws IOException {
        Files.write(new File(drive.getRoot(), name).toPath(), content.getBytes(UTF_8));
    }

    private SyncService start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return SyncService.instance;
    }

    private int icon() {
        return shadowOf(((android.widget.ImageView) controller.get().findViewById(R.id.sync_status))
                .getDrawable()).getCreatedFromResId();
    }

    private File backup(String name) {
        return new File(app.getFilesDir(), "drive_backup/" + name);
    }

    @Test
    public void startDownloadsTheListsOfOtherDevicesOnceAndAddsTheirTitles() throws IOException {
        SyncService service = start();
        // The download thread sets the status before it posts the icon's update.
        Await.until(() -> service.status == SyncService.SyncStatus.WAITING
                && icon() == R.drawable.ic_cloud_check_outline);

        assertEquals(2, service.bookMap.size());
        assertArrayEquals(new String[]{OTHER_LIST}, new File(app.getFilesDir(), "drive_backup").list());
        assertTrue(app.database.findId("Title B") > 0);
        assertEquals(-1, app.database.findId("Own title"));

        controller.destroy();
        write(OTHER_LIST, "Title C\n");
        SyncService second = start();
        Await.until(() -> second.status == SyncService.SyncStatus.WAITING);
        assertEquals(-1, app.database.findId("Title C"));
        assertEquals("Title A\nTitle B\n", new String(Files.readAllBytes(backup(OTHER_LIST).toPath()), UTF_8));
    }

    @Test
    public void startFetchesNothingWhenTurnedOffOrSignedOut() {
        app.preferences.edit().putBoolean("gd_app_start", false).apply();
        SyncService service = start();
        Await.until(() -> true);
        assertTrue(service.bookMap.isEmpty());
        assertEquals(R.drawable.ic_cloud_check_outline, icon());
        controller.destroy();

        app.preferences.edit().remove("gd_account").apply();
        start();
        assertNull(SyncService.instance);
        assertEquals(R.drawable.ic_cloud_off_outline, icon());
    }

    @Test
    public void panelRequestsAFullSyncAndPauseStopsThePeriodicFetch() throws IOException, InterruptedException {
        app.preferences.edit().putBoolean("gd_app_start", false).apply();
        SyncService service = start();
        controller.get().findViewById(R.id.sync_status).performClick();
        SyncService.syncPanel.view.findViewById(R.id.sync_full_button).performClick();
        Await.until(() -> service.bookMap.containsKey(OTHER_LIST) && service.status == SyncService.SyncStatus.WAITING);

        SyncService.syncPanel.view.findViewById(R.id.sync_pause_button).performClick();
        Await.until(() -> service.status == SyncService.SyncStatus.PAUSED);
        write("book_list_new", "Title N\n");
        service.syncIntervalSeconds = 1;
        new Thread(new PeriodicSyncTask(service)).start();
        Thread.sleep(1500);
        Await.until(() -> true);
        assertFalse(service.bookMap.containsKey("book_list_new"));

        service.status = SyncService.SyncStatus.WAITING;
        Await.until(() -> service.bookMap.containsKey("book_list_new") && service.status == SyncService.SyncStatus.WAITING);
    }

    @Test
    public void serverFailureSetsErrorAndUnsafeNamesAreSkipped() throws IOException {
        server.stop();
        SyncService service = start();
        Await.until(() -> service.status == SyncService.SyncStatus.ERROR);
        assertEquals(R.drawable.ic_cloud_alert, icon());

        com.google.api.services.drive.model.File unsafe = new com.google.api.services.drive.model.File();
        unsafe.setId("x").setName("../x");
        new SyncDownloadBatch(service, new ArrayList<>(Collections.singletonList(unsafe))).run();
        assertFalse(new File(app.getFilesDir(), "x").exists());
        assertTrue(ShadowLog.getLogsForTag("KuroReader").stream().anyMatch(log -> log.msg.endsWith("invalid file name ../x")));

        server = new DriveStubServer(drive.getRoot(), URI.create(server.rootUrl()).getPort());
        ArrayList<com.google.api.services.drive.model.File> books = new ArrayList<>();
        books.add(new com.google.api.services.drive.model.File().setId("book_list_gone").setName("book_list_gone"));
        books.add(new com.google.api.services.drive.model.File().setId(OTHER_LIST).setName(OTHER_LIST));
        service.setStatus(SyncService.SyncStatus.DOWNLOADING);
        new SyncDownloadBatch(service, books).run();
        Await.until(() -> true);
        assertEquals(SyncService.SyncStatus.ERROR, service.status);
        assertEquals(R.drawable.ic_cloud_alert, icon());
        assertTrue(app.database.findId("Title B") > 0);
    }

    @Test
    public void deleteStaleFilesRemovesOlderCopiesOfLongNamesOnly() throws IOException {
        app.preferences.edit().putBoolean("gd_app_start", false).apply();
        SyncService service = start();
        String prefix = "book_list_" + Utils.MD5("device").substring(0, 31);
        String[] names = {prefix + "a", prefix + "b", prefix + "c_2", prefix + "d_1", "book_list_other"};
        for (String name : names) {
            assertTrue(backup(name).createNewFile());
        }

        service.deleteStaleFiles(prefix + "a");
        assertTrue(backup(prefix + "b").exists());
        service.deleteStaleFiles(prefix + "c_2");
        assertTrue(backup(prefix + "c_2").exists());
        for (String gone : new String[]{prefix + "a", prefix + "b", prefix + "d_1"}) {
            assertFalse(gone, backup(gone).exists());
        }
        assertTrue(backup("book_list_other").exists());
    }

    @Test
    public void loadSyncIntervalMapsThePreference() {
        app.preferences.edit().putBoolean("gd_app_start", false).apply();
        SyncService service = start();
        int[] seconds = {10, 30, 60, 300, 600};
        for (int i = 0; i < seconds.length; i++) {
            app.preferences.edit().putInt("gd_sync_interval_time", i).apply();
            service.loadSyncInterval();
            assertEquals(seconds[i], service.syncIntervalSeconds);
        }
        app.preferences.edit().putInt("gd_sync_interval_time", 7).apply();
        service.loadSyncInterval();
        assertEquals(600, service.syncIntervalSeconds);
    }
}
