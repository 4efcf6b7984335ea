/*
 * Handles two editor buttons, chosen by type. Generating first writes ComicInfo.xml into the app's
 * files folder from the editor's template and fields, and only if that succeeds does it export.
 * The export goes either straight to a file through ExportFileTask with a SaveProgressListener, or
 * through a system request for a target document when the other save option is chosen. Clearing
 * empties every text field and resets the age rating to its first entry.
 */
package editor;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import br.com.telbetix.leitor_manga.EditComicActivity;
import br.com.telbetix.leitor_manga.KuroReaderApp;
import br.com.telbetix.leitor_manga.SaveProgressListener;
import br.com.telbetix.leitor_manga_pro.R;
import dialogs.ErrorDialogs;

/**
 * Case 0: writes ComicInfo.xml and exports the CBZ to the chosen target. Case 1: empties every
 * field.
 */
public class GenerateCbzClickListener implements View.OnClickListener {
    public final EditComicActivity activity;
    public final int type;

    public GenerateCbzClickListener(EditComicActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0:
                generate();
                break;
            case 1:
                for (EditComicActivity.MetadataField field : activity.metadataFields()) {
                    if (field.getView() instanceof TextInputEditText) {
                        ((TextInputEditText) field.getView()).setText("");
                    }
                }
                // Position 0 counts as no rating: writeComicInfo writes the spinner's value only
                // for positions above 0.
                activity.ageRatingSpinner.setSelection(0);
                break;
        }
    }

    private void generate() {
        try {
            writeComicInfo();
        } catch (Exception e) {
            // A failed ComicInfo.xml write returns here, so no export starts.
            KuroReaderApp.getInstance().log("GenerateCbzClickListener -> " + e.getMessage());
            ErrorDialogs.showError(activity, R.drawable.ic_error_outline,
                    activity.getString(R.string.edit_comic_save_error), activity.getString(R.string.error_storage_write));
            return;
        }
        String saveName = ((TextView) activity.findViewById(R.id.edit_comic_save_name)).getText().toString();
        // The first option of fileSaveSelector means saving to a file; any other choice goes
        // through the document picker.
        if (activity.fileSaveSelector.getChild(0).isChecked()) {
            EditComicActivity.ExportFileTask task = new EditComicActivity.ExportFileTask(activity, activity.archive, saveName);
            task.listener = new SaveProgressListener(activity, activity.findViewById(R.id.save_task_progress), null);
            activity.exportTask = task;
            // The finish panel is made visible before execute, and SaveProgressListener hides it
            // again on cancel or error.
            activity.findViewById(R.id.finish_saving).setVisibility(View.VISIBLE);
            task.execute(new Boolean[0]);
        } else {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/vnd.comicbook+zip")
                    .putExtra(Intent.EXTRA_TITLE, saveName);
            // The system returns the chosen document to the activity's onActivityResult under
            // request code 1231.
            activity.startActivityForResult(intent, 1231);
        }
    }

    // comicInfoTemplate with an element for each filled field, in the app's files folder
    private void writeComicInfo() throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(activity.comicInfoTemplate)));
        for (EditComicActivity.MetadataField field : activity.metadataFields()) {
            String value = null;
            if (field.getView() instanceof TextInputEditText) {
                value = ((TextInputEditText) field.getView()).getText().toString();
            } else if (field.viewId == R.id.age_ratings && activity.ageRatingSpinner.getSelectedItemPosition() > 0) {
                value = (String) activity.ageRatingSpinner.getSelectedItem();
            }
            // Elements are appended in metadataFields() order after the template's own children,
            // with LanguageISO last; for example, a field with tag Series and text Sample adds a
            // Series element holding Sample.
            appendElement(document, field.tag, value);
        }
        appendElement(document, "LanguageISO",
                ((TextView) activity.findViewById(R.id.edit_comic_language)).getText().toString());
        // The result overwrites any ComicInfo.xml already in getFilesDir().
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
                new StreamResult(new File(activity.getFilesDir(), "ComicInfo.xml")));
    }

    private static void appendElement(Document document, String tag, String value) {
        // Null and empty values add nothing, so cleared fields leave no empty elements.
        if (value != null && !value.isEmpty()) {
            Element element = document.createElement(tag);
            element.setTextContent(value);
            document.getDocumentElement().appendChild(element);
        }
    }
}
