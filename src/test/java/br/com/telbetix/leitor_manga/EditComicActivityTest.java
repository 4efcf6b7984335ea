/*
 * Robolectric tests for EditComicActivity. They build real zip files in a temporary folder, open
 * them through a file_header extra and use Await to wait for the archive, the export task or the
 * main looper. They cover save targets, back handling, panel animations, ComicInfo.xml fields,
 * export to a document or to the Comics folder, error dialogs and the library row lookup.
 */
package br.com.telbetix.leitor_manga;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import br.com.telbetix.leitor_manga.filesystem.FileHeader;
import br.com.telbetix.leitor_manga_pro.R;

@RunWith(RobolectricTestRunner.class)
public class EditComicActivityTest {
    /**
     * The Series and AgeRating values here are what the auto-fill test expects to read back.
     */
    private static final String COMIC_INFO = "<?xml version=\"1.0\"?><ComicInfo><Series>Old Series</Series>"
            + "<AgeRating>Teen</AgeRating><LanguageISO>ja</LanguageISO></ComicInfo>";
    /**
     * Two out-of-order images, ComicInfo.xml and a text file. The archive counts 2 pages with
     * p/01.jpg first, and exports keep only the images, as 01.jpg and 02.jpg, after a fresh
     * ComicInfo.xml.
     */
    private static final String[] PAGES = {"p/02.jpg", "ComicInfo.xml", "p/01.jpg", "notes.txt"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each name becomes a zip entry whose content is the name itself, except ComicInfo.xml, which
     * gets COMIC_INFO. temp.newFile makes a new file on each call, so one test can open several
     * comics.
     */
    private File comic(String... entries) throws IOException {
        File file = temp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write((entry.equals("ComicInfo.xml") ? COMIC_INFO : entry).getBytes(UTF_8));
            }
        }
        return file;
    }

    /**
     * Waiting for archive ensures the background open has finished before a test clicks anything.
     * A comic that fails to open makes this time out after 15 seconds.
     */
    private EditComicActivity open(File file) {
        Intent intent = new Intent(app, EditComicActivity.class)
                .putExtra("file_header", new FileHeader("Vol 1", file.getPath()));
        EditComicActivity activity = Robolectric.buildActivity(EditComicActivity.class, intent).setup().get();
        Await.until(() -> activity.archive != null);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Await with a condition that is always true just drains the main looper, so click
        // handlers and posted work settle before assertions.
        Await.until(() -> true);
    }

    private static void awaitExport(EditComicActivity activity) {
        Await.until(() -> activity.exportTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static String dialogMessage() {
        // Reads the message of the most recent dialog, which is how the tests check error strings.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Lists entry names in stored order, so assertions also check the order of the export's
     * entries.
     */
    private static List<String> entries(InputStream in) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /**
     * The export leaves its ComicInfo.xml in the app's files directory, where the tests inspect
     * the generated XML.
     */
    private String comicInfo() throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "ComicInfo.xml").toPath()), UTF_8);
    }

    private void restrictStorage() {
        // Setting MANAGE_EXTERNAL_STORAGE to ignored for this app's uid must happen before open,
        // so the activity sees it on creation.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void opensTheComicOfTheHeader() throws IOException {
        EditComicActivity activity = open(comic(PAGES));

        // The subtitle shows the header name, and the save name appends .cbz to it.
        assertEquals("Vol 1", text(activity, R.id.subtitle));
        assertEquals("Vol 1.cbz", text(activity, R.id.edit_comic_save_name));
        assertEquals(app.getResources().getStringArray(R.array.age_ratings).length, activity.ageRatingSpinner.getCount());
        // Only the two .jpg entries count as pages; notes.txt and ComicInfo.xml do not.
        assertEquals(2, activity.archive.getPageCount());
        assertEquals("p/01.jpg", activity.archive.getEntryName(0));
        assertTrue(activity.fileSaveSelector.getChild(0).isChecked());
        assertEquals(View.VISIBLE, activity.backupCheckBox.getVisibility());
    }

    @Test
    public void restrictedStorageHidesTheFileTarget() throws IOException {
        // With storage restricted, option 0 disappears, option 1 is checked instead, and both
        // file-only checkboxes are hidden.
        restrictStorage();
        EditComicActivity activity = open(comic(PAGES));

        assertEquals(View.GONE, activity.fileSaveSelector.getChild(0).getVisibility());
        assertTrue(activity.fileSaveSelector.getChild(1).isChecked());
        assertEquals(View.GONE, activity.backupCheckBox.getVisibility());
        assertEquals(View.GONE, activity.resyncCheckBox.getVisibility());
    }

    @Test
    public void openingWithoutExtrasShowsTheInternalErrorAndFinishes() {
        // Without a file_header extra, the activity shows error_internal_file_name and finishes.
        EditComicActivity activity = Robolectric.buildActivity(EditComicActivity.class,
                new Intent(app, EditComicActivity.class)).setup().get();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.error_internal_file_name), dialogMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWaitsForTheExportAndClosesThePanelsFirst() throws IOException {
        EditComicActivity activity = open(comic(PAGES));
        // No code counts this latch down, so doInBackground stays blocked and the export keeps
        // running until it is cancelled.
        CountDownLatch never = new CountDownLatch(1);
        activity.exportTask = new AsyncTask<Boolean, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Boolean... booleans) {
                try {
                    never.await();
                } catch (InterruptedException e) {
                    return false;
                }
                return true;
            }
        }.execute();

        // Back during a running export does not finish the activity; the cancel button then marks
        // the task cancelled.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(activity, R.id.save_task_cancel_btn);
        assertTrue(activity.exportTask.isCancelled());

        // With no export running, each back press closes one panel, finish_saving before
        // save_display, without finishing the activity.
        activity.exportTask = null;
        click(activity, R.id.save_button);
        activity.findViewById(R.id.finish_saving).setVisibility(View.VISIBLE);
        activity.onBackPressed();
        Await.until(() -> true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.finish_saving).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_display).getVisibility());
        activity.onBackPressed();
        Await.until(() -> true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.save_display).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithFilledFieldsAsksFirst() throws IOException {
        EditComicActivity activity = open(comic(PAGES));
        ((TextView) activity.findViewById(R.id.edit_comic_series)).setText("Series");

        // Filled fields make back open a confirmation DialogFragment tagged dialog2; its negative
        // button closes the dialog and keeps the screen.
        activity.onBackPressed();
        Await.until(() -> true);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog2")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Await.until(() -> true);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Await.until(() -> true);
        dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog2")).getDialog();
        // The checkbox is ticked before the positive button, so leaving and storing the choice
        // happen in one confirmation.
        dialog.findViewById(android.R.id.checkbox).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> true);
        assertTrue(activity.isFinishing());

        // "don't ask again" was ticked: the next screen leaves at once
        EditComicActivity next = open(comic(PAGES));
        ((TextView) next.findViewById(R.id.edit_comic_series)).setText("Series");
        next.onBackPressed();
        assertTrue(next.isFinishing());
    }

    @Test
    public void buttonsOpenAndCloseThePanelsAndGoBack() throws IOException {
        EditComicActivity activity = open(comic(PAGES));

        // save_button reveals save_display. finish_saving is forced visible so that review_btn has
        // a panel to collapse, which ends INVISIBLE.
        click(activity, R.id.save_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save_display).getVisibility());
        activity.findViewById(R.id.finish_saving).setVisibility(View.VISIBLE);
        click(activity, R.id.review_btn);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.finish_saving).getVisibility());

        EditComicActivity other = open(comic(PAGES));
        // menu_button finishes the activity outright.
        click(other, R.id.menu_button);
        assertTrue(other.isFinishing());
    }

    @Test
    public void generateAsksForADocumentAndExportsIntoIt() throws IOException {
        // Restricted storage leaves only the document target, so generating asks for a document
        // instead of writing to the Comics folder.
        restrictStorage();
        EditComicActivity activity = open(comic(PAGES));
        ((TextView) activity.findViewById(R.id.edit_comic_series)).setText("My Series");
        activity.ageRatingSpinner.setSelection(Arrays.asList(app.getResources().getStringArray(R.array.age_ratings)).indexOf("Teen"));
        click(activity, R.id.edit_comic_language);
        String[] codes = Locale.getISOLanguages();
        Arrays.sort(codes);
        // Sorted the same way as SaveClickListener's list, so the binary search index equals the
        // dialog position of pt.
        int portuguese = Arrays.binarySearch(codes, "pt");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, portuguese, portuguese);

        // Generating writes ComicInfo.xml with the edited Series, AgeRating and language. It then
        // asks for a document with request code 1231 and the save name as its title.
        click(activity, R.id.generate_cbz_button);

        String comicInfo = comicInfo();
        assertTrue(comicInfo, comicInfo.contains("<Series>My Series</Series>"));
        assertTrue(comicInfo, comicInfo.contains("<AgeRating>Teen</AgeRating>"));
        assertTrue(comicInfo, comicInfo.contains("<LanguageISO>pt</LanguageISO>"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1231, request.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("Vol 1.cbz", request.intent.getStringExtra(Intent.EXTRA_TITLE));

        // Registering an output stream for the URI lets the content resolver capture the exported
        // bytes; passing the result back starts the export.
        Uri document = Uri.parse("content://documents/vol1.cbz");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, out);
        activity.onActivityResult(1231, Activity.RESULT_OK, new Intent().setData(document));
        awaitExport(activity);

        // The output holds the new ComicInfo.xml first, then the pages renamed to their base names
        // in page order.
        assertEquals(Arrays.asList("ComicInfo.xml", "01.jpg", "02.jpg"), entries(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finish_saving).getVisibility());
    }

    @Test
    public void generateWritesIntoTheComicsFolderAndRefusesAnExistingName() throws IOException {
        // The Comics folder must not exist beforehand, so the test shows that the export creates
        // it.
        File comics = new File(Environment.getExternalStorageDirectory(), "Comics");
        assertFalse(comics.exists());
        EditComicActivity activity = open(comic(PAGES));

        click(activity, R.id.generate_cbz_button);
        awaitExport(activity);

        // The untouched spinner position writes no AgeRating element.
        assertFalse(comicInfo().contains("AgeRating"));
        assertEquals(Arrays.asList("ComicInfo.xml", "01.jpg", "02.jpg"),
                entries(new FileInputStream(new File(comics, "Vol 1.cbz"))));

        // A second export to the same name is refused with error_storage_file_exists.
        click(activity, R.id.generate_cbz_button);
        awaitExport(activity);
        assertEquals(app.getString(R.string.error_storage_file_exists), dialogMessage());
    }

    @Test
    public void pagesThatShareANameEndInTheDuplicateEntryError() throws IOException {
        // Both entries reduce to 01.jpg once their folders are dropped, so the export fails.
        EditComicActivity activity = open(comic("a/01.jpg", "b/01.jpg"));

        click(activity, R.id.generate_cbz_button);
        awaitExport(activity);

        assertEquals(app.getString(R.string.edit_comic_save_error_duplicate_entry), dialogMessage());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.finish_saving).getVisibility());

        // The document target fails the same way and also leaves finish_saving hidden.
        Uri document = Uri.parse("content://documents/dup.cbz");
        shadowOf(app.getContentResolver()).registerOutputStream(document, new ByteArrayOutputStream());
        ShadowDialog.getLatestDialog().dismiss();
        activity.onActivityResult(1231, Activity.RESULT_OK, new Intent().setData(document));
        awaitExport(activity);
        assertEquals(app.getString(R.string.edit_comic_save_error_duplicate_entry), dialogMessage());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.finish_saving).getVisibility());
    }

    @Test
    public void cancellingAFileExportBeforeItStartsHidesThePanel() throws IOException {
        EditComicActivity activity = open(comic(PAGES));
        // An executor that never runs its tasks keeps the export pending, so the cancel happens
        // before doInBackground starts.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });

        click(activity, R.id.generate_cbz_button);
        click(activity, R.id.save_task_cancel_btn);

        assertTrue(activity.exportTask.isCancelled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.finish_saving).getVisibility());
    }

    @Test
    public void fieldButtonsFillClearAndOpenTheWebAddress() throws IOException {
        EditComicActivity activity = open(comic(PAGES));

        // btn_auto fills the fields from the archive's ComicInfo.xml; btn_clear then empties them
        // and resets the spinner to position 0.
        click(activity, R.id.btn_auto);
        assertEquals("Old Series", text(activity, R.id.edit_comic_series));
        assertEquals("Teen", activity.ageRatingSpinner.getSelectedItem());

        click(activity, R.id.btn_clear);
        assertEquals("", text(activity, R.id.edit_comic_series));
        assertEquals(0, activity.ageRatingSpinner.getSelectedItemPosition());

        ((TextView) activity.findViewById(R.id.edit_comic_notes_web)).setText("https://example.org/vol1");
        // btn_web starts ACTION_VIEW with the typed address as its data.
        click(activity, R.id.btn_web);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/vol1"), view.getData());
    }

    @Test
    public void indexOfOrAddFindsOrAddsTheRow() {
        // With a null title, -1 comes back and no row is looked up or added.
        assertEquals(-1, EditComicActivity.indexOfOrAdd(null, null, "path"));
        int id = EditComicActivity.indexOfOrAdd(null, "Title", "path");
        assertTrue(id > 0);
        // A second call with the same title returns the first id and keeps the first path, with
        // extra still null.
        assertEquals(id, EditComicActivity.indexOfOrAdd(null, "Title", "other"));
        try (Cursor row = KuroReaderApp.getInstance().database.getReadableDatabase()
                .rawQuery("SELECT path, extra FROM library WHERE _id = ?", new String[]{String.valueOf(id)})) {
            assertTrue(row.moveToFirst());
            assertEquals("path", row.getString(0));
            assertNull(row.getString(1));
        }
    }
}
