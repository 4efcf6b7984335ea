/*
 * Hosts a screen for editing the ComicInfo metadata of one comic and for writing the comic back
 * out as a zip archive. Each metadata tag is paired with a view id in metadataFields;
 * setFieldValue fills those views, and onBackPressed scans them for typed text before leaving.
 * Saving runs on AsyncTask background threads. ExportCbzTask writes to a content URI returned
 * through onActivityResult, while ExportFileTask writes a named file into a storage folder. Both
 * write ComicInfo.xml from the app's files folder first, then the shared archive's pages in order,
 * and report start, progress, failure and completion through their own listener interfaces.
 */
package br.com.telbetix.leitor_manga;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.lookup.ComicArchive;

import listeners.FileSelectorChangeListener;
import dialogs.ConfirmDialog;
import dialogs.ErrorDialogs;

import br.com.telbetix.leitor_manga.filesystem.FileHeader;
import br.com.telbetix.leitor_manga.utils.StorageUtils;
import br.com.telbetix.leitor_manga.views.widget.CheckableViewGroup;
import br.com.telbetix.leitor_manga_pro.R;

import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import editor.FinishSavingHideListener;
import editor.LoadAgeRatingsTask;
import editor.CancelSaveClickListener;
import editor.ReviewClickListener;
import editor.GenerateCbzClickListener;
import editor.SaveClickListener;
import editor.SaveDisplayHideListener;
import base.BaseActivity;

public class EditComicActivity extends BaseActivity {
    /**
     * Read from the "file_header" intent extra in onCreate; while it is null, the subtitle and the
     * default save name are left unset.
     */
    public FileHeader fileHeader;
    /**
     * When storage is restricted, its first child is hidden and its second is checked, so the
     * selection never rests on the hidden option.
     */
    public CheckableViewGroup fileSaveSelector;
    public CheckBox backupCheckBox, resyncCheckBox;
    public Spinner ageRatingSpinner;
    /**
     * tempFileName is a fixed name; comicInfoTemplate holds an XML declaration and an empty
     * ComicInfo root that declares the xsd and xsi schema namespaces.
     */
    public String tempFileName = "kuro_reader_temp_file.cbz", comicInfoTemplate = "<?xml version=\"1.0\"?><ComicInfo xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"></ComicInfo>";
    /**
     * Kept so onBackPressed can see a RUNNING export and refuse to leave until it ends.
     */
    public AsyncTask exportTask;
    /**
     * Supplies the page count, entry names, entry streams and source path to both export tasks;
     * onDestroy closes it.
     */
    public ComicArchive archive;

    /**
     * Acts only on request code 1231 with RESULT_OK and non-null data. It reveals the
     * finish_saving panel, opens a stream to the returned URI and hands that stream to a new
     * ExportCbzTask, whose listener drives the progress bar.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1231 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri originalUri = data.getData();

                try {
                    View finishSaving = findViewById(R.id.finish_saving);
                    int w = finishSaving.getWidth();
                    int h = finishSaving.getHeight();
                    // The view's diagonal is used as the end radius, so the circle grows past
                    // every corner; a 300 by 400 view gives sqrt(90000 + 160000) = 500.
                    float finalRadius = (float) Math.sqrt(w * w + h * h);
                    // The centre is given in parent coordinates, getLeft plus half the width, so
                    // the reveal starts from the panel's own middle.
                    Animator anim = ViewAnimationUtils.createCircularReveal(finishSaving, finishSaving.getLeft() + finishSaving.getWidth() / 2, finishSaving.getTop() + finishSaving.getHeight() / 2,
                            0f, finalRadius);
                    // The panel is made visible before the animator starts so the growing circle
                    // is drawn at all.
                    finishSaving.setVisibility(View.VISIBLE);
                    anim.start();

                    // The task takes over this stream and closes it after the zip is finished; if
                    // it cannot be opened, the catch below undoes the reveal.
                    OutputStream destination = getContentResolver().openOutputStream(originalUri);
                    ProgressBar bar = findViewById(R.id.save_task_progress);

                    exportTask = new ExportCbzTask(this, archive, destination);
                    ((ExportCbzTask) exportTask).listener = new SaveProgressListener(this, bar, originalUri);
                    // doInBackground ignores its arguments, so an empty array is passed.
                    exportTask.execute(new Boolean[0]);

                } catch (Exception e) {
                    // A destination that cannot be opened hides the panel again and shows the
                    // write error.
                    e.printStackTrace();
                    findViewById(R.id.finish_saving).setVisibility(View.INVISIBLE);
                    ErrorDialogs.showError(this, R.drawable.ic_error_outline, getString(R.string.edit_comic_save_error), getString(R.string.error_storage_write));
                }
            }
        }
    }



    /**
     * Back is handled in priority order: a running export blocks it, then an open finish panel or
     * save panel is collapsed, and only after that are unsaved edits checked before the activity
     * may close.
     */
    @Override
    public final void onBackPressed() {
        boolean shouldExit = true;
        View saveDisplay = findViewById(R.id.save_display);
        View finishSaving = findViewById(R.id.finish_saving);

        // Back is ignored while saving; an open save panel is closed before leaving
        if (exportTask != null && exportTask.getStatus() == AsyncTask.Status.RUNNING) {
            shouldExit = false;
        } else if (saveDisplay.getVisibility() != View.INVISIBLE) {

            // The finish panel sits over the save display, so it is shrunk first, from the full
            // diagonal radius down to 0, and its listener hides it when the animation ends.
            if (finishSaving.getVisibility() == View.VISIBLE) {
                shouldExit = false;
                int w = finishSaving.getWidth();
                int h = finishSaving.getHeight();
                float finalRadius = (float) Math.sqrt(w * w + h * h);
                Animator anim = ViewAnimationUtils.createCircularReveal(finishSaving, finishSaving.getLeft() + finishSaving.getWidth() / 2, finishSaving.getTop() + finishSaving.getHeight() / 2,
                        finalRadius, 0);
                anim.addListener(new FinishSavingHideListener(finishSaving));
                anim.start();
            } else {
                // With no finish panel shown, the save display collapses toward the centre of the
                // save button rather than toward its own centre.
                shouldExit = false;
                Button saveButton = findViewById(R.id.save_button);

                int w = saveDisplay.getWidth();
                int h = saveDisplay.getHeight();
                float finalRadius = (float) Math.sqrt(w * w + h * h);
                Animator anim = ViewAnimationUtils.createCircularReveal(saveDisplay, saveButton.getLeft() + saveButton.getWidth() / 2, saveButton.getTop() + saveButton.getHeight() / 2,
                        finalRadius, 0);
                anim.addListener(new SaveDisplayHideListener(saveDisplay));
                anim.start();
            }
        }

        if(!shouldExit){
            return;
        }

        // Counts as a change when any TextInputEditText field holds text; spinner and checkbox
        // fields fail the instanceof test and are skipped. Filling only Series, for example, sets
        // hasChange and stops the scan.
        boolean hasChange = false;

        for (MetadataField metadataField : metadataFields()) {
            if(metadataField.getView() instanceof TextInputEditText){
                if(((TextInputEditText) metadataField.getView()).getText().toString().length() == 0){
                    continue;
                }

                hasChange = true;
                break;
            }
        }

        // The dialog appears only when ConfirmDialog.shouldShow allows the
        // "edit_exit_unsaved_alert" key; otherwise the activity leaves through super.onBackPressed
        // below.
        if(hasChange && ConfirmDialog.shouldShow(this, "edit_exit_unsaved_alert")){
            ConfirmDialog dialog = ConfirmDialog.newInstance();

            dialog.setPreferenceKey("edit_exit_unsaved_alert");
            dialog.setup(R.string.edit_exit_confirm_title, 0, true, true,
                    new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            // Confirming closes the activity with finish(), which bypasses the
                            // checks above.
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
            dialog.show(getSupportFragmentManager(), "dialog2");

            return;
        }

        // Reached only with no running export, no open panel, and either no typed text or the
        // alert turned off.
        super.onBackPressed();
    }

    /**
     * Order matters here: setContentView must come before any findViewById or metadataFields call,
     * and the age-rating loader starts last, once the spinner already has its adapter.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_metadata);

        backupCheckBox = findViewById(R.id.edit_comic_backup);
        resyncCheckBox = findViewById(R.id.edit_comic_resync_file);

        fileSaveSelector = findViewById(R.id.file_save_selector);
        fileSaveSelector.setOnSelectionChangeListener(new FileSelectorChangeListener(this, 2));
        // On restricted storage, the first save option is hidden and the second is checked.
        if(KuroReaderApp.getInstance().isStorageRestricted()){
            fileSaveSelector.getChild(0).setVisibility(View.GONE);
            fileSaveSelector.getChild(1).setChecked(true);
        }

        ageRatingSpinner = findViewById(R.id.age_ratings);

        AgeRatingAdapter ageRatingAdapter = new AgeRatingAdapter(this, Arrays.asList(getResources().getStringArray(R.array.age_ratings)));
        ageRatingSpinner.setAdapter(ageRatingAdapter);
        // The same four listener classes are reused with a second int argument of 0, 1 or 2, and
        // the action each one runs is decided inside those classes.
        findViewById(R.id.save_button).setOnClickListener(new SaveClickListener(this, 0));
        findViewById(R.id.review_btn).setOnClickListener(new ReviewClickListener(this, 0));
        findViewById(R.id.generate_cbz_button).setOnClickListener(new GenerateCbzClickListener(this, 0));
        findViewById(R.id.save_task_cancel_btn).setOnClickListener(new CancelSaveClickListener(this, 0));
        findViewById(R.id.edit_comic_language).setOnClickListener(new SaveClickListener(this, 1));
        findViewById(R.id.btn_auto).setOnClickListener(new ReviewClickListener(this, 1));
        findViewById(R.id.btn_clear).setOnClickListener(new GenerateCbzClickListener(this, 1));
        findViewById(R.id.menu_button).setOnClickListener(new CancelSaveClickListener(this, 1));
        findViewById(R.id.btn_web).setOnClickListener(new SaveClickListener(this, 2));

        // Without extras an error dialog is shown and finish() is called, but onCreate keeps
        // running. fileHeader then stays null, so the header block below is skipped.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fileHeader = extras.getParcelable("file_header");
        } else {
            ErrorDialogs.showError(this, R.drawable.ic_error_outline,
                    getString(R.string.error_internal_app),
                    getString(R.string.error_internal_file_name));
            finish();
        }

        if (fileHeader != null) {
            @SuppressLint("WrongViewCast")
            TextView bookTitle = findViewById(R.id.subtitle);
            bookTitle.setText(fileHeader.name);

            TextInputEditText saveInput = findViewById(R.id.edit_comic_save_name);
            // The default save name is the file name plus ".cbz", so "Vol 1" becomes "Vol 1.cbz".
            saveInput.setText(String.format("%s.cbz", fileHeader.name));
        }

        @SuppressLint("StaticFieldLeak")
        LoadAgeRatingsTask loadAgeRatingsTask = new LoadAgeRatingsTask(this);

        loadAgeRatingsTask.execute(new Boolean[0]);
    }

    /**
     * Returns -1 for a null title. Otherwise it returns the existing id for title, or inserts the
     * row {title, path, null} and returns the new id narrowed to int.
     */
    public static int indexOfOrAdd(EditComicActivity editComicActivity, String title, String path) {
        // On the found path the database lookup runs twice, once for the -1 test and once for the
        // returned value.
        return title != null ? KuroReaderApp.getInstance().database.findId(title) == -1 ? (int) KuroReaderApp.getInstance().database.insert(new String[]{title, path, null}) : KuroReaderApp.getInstance().database.findId(title) : -1;
    }

    // Fills the first field bound to the given ComicInfo tag, skipping placeholder values
    public final void setFieldValue(String tag, String value) {
        // Java null and the strings "-1" and "null" leave the field untouched. Tags in
        // metadataFields are all distinct, so the first match is the only one.
        if (value != null && !value.equals("-1") && !value.equals("null")) {
            for (MetadataField metadataField : metadataFields()) {
                if (metadataField.tag.equals(tag)) {
                    ((TextInputEditText) metadataField.getView()).setText(value);
                    return;
                }
            }
        }
    }

    /**
     * Any exception from closing the archive is swallowed, including the NullPointerException
     * raised when it was never set.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        try {
            archive.close();
        } catch (Exception e) {}
    }

    public static final int DEFAULT_FLAGS = 0;

    /**
     * A new fixed-size list of 31 tag and view-id pairs is built on every call. Views are looked
     * up only when getView is called, so this works once setContentView has run.
     */
    public final List<MetadataField> metadataFields() {
        return Arrays.asList(
                new MetadataField(R.id.edit_comic_series, "Series"),
                new MetadataField(R.id.edit_comic_volume, "Volume"),
                new MetadataField(R.id.edit_comic_number, "Number"),
                new MetadataField(R.id.edit_comic_count, "Count"),
                new MetadataField(R.id.edit_comic_title, "Title"),

                new MetadataField(R.id.edit_comic_storyline, "AlternateSeries"),
                new MetadataField(R.id.edit_comic_story_number, "AlternateNumber"),
                new MetadataField(R.id.edit_comic_story_count, "AlternateCount"),
                new MetadataField(R.id.edit_comic_story_arc, "StoryArc"),
                new MetadataField(R.id.edit_comic_story_group, "SeriesGroup"),

                new MetadataField(R.id.edit_comic_publishing_year, "Year"),
                new MetadataField(R.id.edit_comic_publishing_month, "Month"),
                new MetadataField(R.id.edit_comic_publishing_day, "Day"),
                new MetadataField(R.id.edit_comic_publishing_publisher, "Publisher"),
                new MetadataField(R.id.edit_comic_publishing_imprint, "Imprint"),
                new MetadataField(R.id.edit_comic_publishing_format, "Format"),
                new MetadataField(R.id.edit_comic_publishing_genre, "Genre"),
                new MetadataField(R.id.age_ratings, "AgeRating"),
                new MetadataField(R.id.edit_comic_publishing_is_manga, "Manga"),
                new MetadataField(R.id.edit_comic_publishing_is_bw, "BlackAndWhite"),

                new MetadataField(R.id.edit_comic_basic_writer, "Writer"),
                new MetadataField(R.id.edit_comic_basic_penciller, "Penciller"),
                new MetadataField(R.id.edit_comic_basic_inker, "Inker"),
                new MetadataField(R.id.edit_comic_basic_colorist, "Colorist"),
                new MetadataField(R.id.edit_comic_basic_letterer, "Letterer"),
                new MetadataField(R.id.edit_comic_basic_cover, "CoverArtist"),
                new MetadataField(R.id.edit_comic_basic_editor, "Editor"),

                new MetadataField(R.id.edit_comic_notes_summary, "Summary"),
                new MetadataField(R.id.edit_comic_notes_notes, "Notes"),
                new MetadataField(R.id.edit_comic_notes_scan, "ScanInformation"),
                new MetadataField(R.id.edit_comic_notes_web, "Web")
        );
    }

    /**
     * The spinner shows the current rating with a down arrow when closed. In the open list, row 0
     * uses a header layout whose arrow turns 180 degrees, and every other row uses the plain item
     * layout.
     */
    public static final class AgeRatingAdapter extends ArrayAdapter<String> {

        public final Context context;

        public AgeRatingAdapter(Context context, List<String> strings) {
            super(context, android.R.layout.simple_spinner_dropdown_item, strings);

            this.context = context;
        }

        /**
         * Every row returns true here, including header row 0, so it can be selected like any
         * rating.
         */
        @Override
        public final boolean isEnabled(int position) {
            return true;
        }

        @Override
        public final long getItemId(int position) {
            // Ids equal positions, so position 3 has id 3.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is, and a new one is inflated only when none is given.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.status_setter_spinner_item, parent, false);
            }

            // A null item leaves the recycled view showing whatever it held before.
            if (getItem(position) != null) {
                String rating = getItem(position);

                TextView ratingText = convertView.findViewById(R.id.status_text);
                ratingText.setText(rating);

                ImageView arrowFlat = convertView.findViewById(R.id.arrow_flat);
                arrowFlat.setImageResource(R.drawable.ic_flat_arrow_down);
            }

            return convertView;
        }

        @Override
        public final View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new view and never reuses convertView, so row 0 always gets the
            // header layout and other rows the item layout.
            LayoutInflater inflater = LayoutInflater.from(context);

            View view;
            if (position == 0) {
                view = inflater.inflate(R.layout.status_spinner_header, parent, false);

                TextView ratingText = view.findViewById(R.id.status_text);
                ratingText.setText(getItem(position));

                ImageView arrowFlat = view.findViewById(R.id.arrow_flat);
                arrowFlat.setImageResource(R.drawable.ic_flat_arrow_down);

                // The header's arrow turns from down to up over 200 ms each time the list opens
                // and this row is built.
                view.findViewById(R.id.arrow_flat).animate().rotation(180)
                        .setDuration(200).start();
            } else {
                view = inflater.inflate(R.layout.status_setter_spinner_item, parent, false);

                if (getItem(position) != null) {
                    String rating = getItem(position);

                    TextView ratingText = view.findViewById(R.id.status_text);
                    ratingText.setText(rating);
                }
            }

            return view;
        }
    }

    /**
     * Zips the archive into an already opened OutputStream, with ComicInfo.xml first and then each
     * page, and reports through ExportCbzListener.
     */
    public static final class ExportCbzTask extends AsyncTask<Boolean, Integer, Boolean> {
        public final Context context;
        public final ComicArchive archive;
        public OutputStream output;
        public ExportCbzTask.ExportCbzListener listener;

        public ExportCbzTask(final Context context, final ComicArchive archive, OutputStream output) {
            // Only the application context is held, so the task keeps no reference to the
            // activity.
            this.context = context.getApplicationContext();
            this.archive = archive;
            this.output = output;
        }

        @Override
        public final void onPostExecute(Boolean output) {
            super.onPostExecute(output);

            if (isCancelled()) {
                if (listener != null) {
                    listener.onCancel();
                }
            } else if (listener != null && output) {
                listener.onComplete();
            }
        }

        @Override
        public final void onCancelled() {
            super.onCancelled();

            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public final Boolean doInBackground(Boolean... booleans) {
            if (this.listener != null) {
                // The source archive's file size in bytes is passed as the total, and the call
                // runs on the background thread.
                this.listener.onStart(new File(archive.path).length());
            }
            try {
                // Unlike ExportFileTask, no buffering stream is added; entries go straight to the
                // given stream.
                ZipOutputStream zos = new ZipOutputStream(output);

                zos.setComment("Generated with KuroReader Pro for android");
                // A single 1024-byte buffer is shared by the ComicInfo copy and every page copy.
                byte[] data = new byte[1024];

                int count;
                int maxPages = this.archive.getPageCount();
                // ComicInfo.xml from the app's private files folder becomes the first zip entry
                // when it exists; otherwise the zip holds pages only.
                File ciFile = new File(this.context.getFilesDir().getAbsolutePath(), "ComicInfo.xml");

                if(ciFile.exists()){
                    BufferedInputStream input = new BufferedInputStream(new FileInputStream(ciFile), 1024);
                    ZipEntry zipEntry = new ZipEntry("ComicInfo.xml");
                    zos.putNextEntry(zipEntry);

                    while ((count = input.read(data, 0, 1024)) != -1) {
                        zos.write(data, 0, count);
                    }

                    input.close();
                }

                // The preference defaults to false, which strips folders from entry names, so
                // "ch01/001.jpg" becomes "001.jpg". Two folders that hold the same file name then
                // cause the duplicate-entry ZipException handled below.
                boolean keepFolderStructure = KuroReaderApp.getInstance().preferences.getBoolean("edit_keep_folder_structure", false);
                int previousProgress = 0;
                // Cancellation is checked only between pages; the zip is still closed afterwards
                // with the pages written so far.
                for (int i = 0; i < this.archive.getPageCount() && !isCancelled(); i++) {
                    String pagePath = this.archive.getEntryName(i);

                    if (!keepFolderStructure) {
                        if (pagePath.contains("/")) {
                            pagePath = pagePath.substring(pagePath.lastIndexOf("/") + 1);
                        }
                    }

                    BufferedInputStream input = new BufferedInputStream(this.archive.getEntryStream(i), 1024);
                    ZipEntry zipEntry = new ZipEntry(pagePath);
                    zos.putNextEntry(zipEntry);

                    while ((count = input.read(data, 0, 1024)) != -1) {
                        zos.write(data, 0, count);
                    }

                    input.close();

                    // With 8 pages, i = 0, 1, 2 give 0, 12 and 25. The value reported is the
                    // previous one, so at i = 2 it reports 12, and the final 100 is sent after the
                    // loop. With zero pages the loop never runs, so there is no division by zero.
                    int newProgress = i * 100 / maxPages;
                    if (previousProgress != newProgress) {
                        if (this.listener != null) {
                            this.listener.onProgress(Math.min(100, previousProgress));
                        }
                    }
                    previousProgress = newProgress;
                }

                // Closing the zip stream writes the archive's central directory; without it the
                // result is not a readable zip.
                zos.close();

                if (this.output != null) {
                    this.output.close();
                }

                this.listener.onProgress(100);

                return true;
            } catch (ZipException e) {
                e.printStackTrace();

                String message = e.getMessage();
                if (message != null && message.startsWith("duplicate entry:")) {
                    if (this.listener != null) {
                        this.listener.onFailure(R.string.edit_comic_save_error_duplicate_entry);
                    }
                } else if (this.listener != null) {
                    this.listener.onError(e.getMessage());
                }

                return false;
            } catch (Exception e) {
                e.printStackTrace();

                if (this.listener != null) {
                    this.listener.onFailure(R.string.error_storage_write);
                }

                return false;
            }
        }

        /**
         * onStart, onProgress, onFailure and onError are called from the background thread, while
         * onComplete and onCancel come from the main-thread callbacks.
         */
        public interface ExportCbzListener {
            void onCancel();

            void onFailure(int messageResId);

            void onComplete();

            void onProgress(int progress);

            void onStart(long total);

            void onError(String error);
        }
    }

    /**
     * It is an inner class so getView can call the activity's findViewById. The view is looked up
     * on each call and not cached.
     */
    public final class MetadataField {
        public int viewId;
        public String tag;

        public MetadataField(int viewId, String tag) {
            this.viewId = viewId;
            this.tag = tag;
        }

        public final View getView() {
            return findViewById(viewId);
        }
    }

    /**
     * Writes the zip as a new file named fileName inside a destination folder. The first
     * constructor uses the "Comics" folder under the path from StorageUtils, and the second takes
     * an explicit folder path.
     */
    public static final class ExportFileTask extends AsyncTask<Boolean, Integer, Boolean> {
        public final Context context;
        public final ComicArchive archive;
        public final File destination;
        public final String fileName;
        public String outputPath;
        public ExportFileTask.ExportFileListener listener;

        public ExportFileTask(final Context context, final ComicArchive archive, final String fileName) {
            this.context = context.getApplicationContext();
            this.archive = archive;
            this.fileName = fileName;

            StorageUtils.StorageInfo storage = StorageUtils.getStorageInfo(this.context);
            this.destination = new File(storage.path + "/Comics");
        }

        public ExportFileTask(final Context context, final ComicArchive archive, final String fileName,
                              final String destination) {
            this.context = context.getApplicationContext();
            this.archive = archive;
            this.fileName = fileName;

            this.destination = new File(destination);
        }

        /**
         * On success the listener gets outputPath, the absolute path of the file just written.
         */
        @Override
        public final void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (isCancelled()) {
                if (listener != null) {
                    listener.onCancel();
                }

                // A cancelled export deletes the partly written file.
                if (outputPath != null && new File(outputPath).exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    new File(outputPath).delete();
                }
            } else if (listener != null && success) {
                listener.onSaved(outputPath);
            }
        }

        /**
         * outputPath is set only after every check has passed and just before the file is created.
         * A file that already had that name makes the task fail before outputPath is set, so this
         * cleanup never deletes it.
         */
        @Override
        public final void onCancelled() {
            super.onCancelled();

            if (listener != null) {
                listener.onCancel();
            }

            if (outputPath != null && new File(outputPath).exists()) {
                //noinspection ResultOfMethodCallIgnored
                new File(outputPath).delete();
            }
        }

        @Override
        public final Boolean doInBackground(Boolean... booleans) {
            if (this.listener != null) {
                this.listener.onStart(new File(archive.path).length());
            }

            try {
                // The source archive is opened here only so available() can give its size for the
                // free-space check; it is closed on both the success and failure paths.
                InputStream fis = new FileInputStream(archive.path);

                // Checks run in this order: an existing destination is writable, then the folder
                // exists or is created, then no file of that name exists, then there is enough free
                // space. The first check that fails reports its message and the task returns false.
                if (destination.exists() && !destination.canWrite()) {
                    if (listener != null) {
                        listener.onFailure(R.string.error_storage_read_only);
                    }
                } else if (destination.exists() || destination.mkdir()) {
                    File output = new File(destination, fileName);
                    if (output.exists()) {
                        if (listener != null) {
                            listener.onFailure(R.string.error_storage_file_exists);
                        }
                    } else if (destination.getFreeSpace() >= fis.available()) {
                        // Recorded just before the file is created, so cancellation cleanup only
                        // ever targets a file this task made.
                        outputPath = output.getAbsolutePath();
                        FileOutputStream fos = new FileOutputStream(output);
                        // This stream is buffered, unlike the one in ExportCbzTask, so many small
                        // writes are grouped before reaching the file.
                        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

                        zos.setComment("Generated with KuroReader Pro for android");
                        byte[] data = new byte[1024];

                        int maxPages = this.archive.getPageCount();

                        File ciFile = new File(this.context.getFilesDir().getAbsolutePath(), "ComicInfo.xml");

                        if(ciFile.exists()){
                            BufferedInputStream input = new BufferedInputStream(new FileInputStream(ciFile), 1024);
                            ZipEntry zipEntry = new ZipEntry("ComicInfo.xml");
                            zos.putNextEntry(zipEntry);

                            int count;
                            while ((count = input.read(data, 0, 1024)) != -1) {
                                zos.write(data, 0, count);
                            }

                            input.close();
                        }

                        boolean keepFolderStructure = KuroReaderApp.getInstance().preferences.getBoolean("edit_keep_folder_structure", false);
                        int previousProgress = 0;
                        // The loop matches ExportCbzTask: cancellation is checked between pages,
                        // folder names are stripped unless the preference is set, and progress
                        // lags one step behind.
                        for (int i = 0; i < this.archive.getPageCount() && !isCancelled(); i++) {
                            String pagePath = this.archive.getEntryName(i);

                            if (!keepFolderStructure) {
                                if (pagePath.contains("/")) {
                                    pagePath = pagePath.substring(pagePath.lastIndexOf("/") + 1);
                                }
                            }

                            BufferedInputStream input = new BufferedInputStream(this.archive.getEntryStream(i), 1024);
                            ZipEntry zipEntry = new ZipEntry(pagePath);
                            zos.putNextEntry(zipEntry);

                            int count;
                            while ((count = input.read(data, 0, 1024)) != -1) {
                                zos.write(data, 0, count);
                            }

                            input.close();

                            int newProgress = i * 100 / maxPages;
                            if (previousProgress != newProgress) {
                                if (listener != null) {
                                    listener.onProgress(Math.min(100, previousProgress));
                                }
                            }
                            previousProgress = newProgress;
                        }

                        // Closing the zip stream also flushes the buffer and closes the file
                        // stream beneath it.
                        zos.close();
                        fis.close();

                        listener.onProgress(100);

                        return true;
                    } else if (listener != null) {
                        listener.onFailure(R.string.error_storage_not_enough_space);
                    }
                } else if (listener != null) {
                    listener.onFailure(R.string.error_mkdir);
                }

                // Reached after any check that reported a failure, so the source stream is still
                // closed.
                fis.close();
                return false;
            } catch (ZipException e) {
                e.printStackTrace();

                String message = e.getMessage();
                if (message != null && message.startsWith("duplicate entry:")) {
                    if (listener != null) {
                        listener.onFailure(R.string.edit_comic_save_error_duplicate_entry);
                    }
                } else if (listener != null) {
                    listener.onError(e.getMessage());
                }

                return false;
            } catch (Exception e) {
                e.printStackTrace();

                if (listener != null) {
                    listener.onFailure(R.string.error_storage_write);
                }

                return false;
            }
        }

        /**
         * onSaved replaces the onComplete of ExportCbzListener and carries the path of the written
         * file.
         */
        public interface ExportFileListener {
            void onCancel();

            void onFailure(int messageResId);

            void onProgress(int progress);

            void onStart(long total);

            void onSaved(String outputPath);

            void onError(String error);
        }
    }
}
