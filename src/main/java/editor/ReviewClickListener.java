/*
 * Handles two buttons, chosen by type. Type 0 collapses the finish_saving view with a circular
 * reveal that shrinks from its full diagonal to zero, and FinishSavingHideListener handles the
 * end. Type 1 reads ComicInfo.xml from the zip at activity.archive.path and copies each top-level
 * element into the editor. Any other type value does nothing.
 */
package editor;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Spinner;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import br.com.telbetix.leitor_manga.EditComicActivity;
import br.com.telbetix.leitor_manga.KuroReaderApp;
import br.com.telbetix.leitor_manga_pro.R;

/**
 * Case 0: the review button closes the finish panel. Case 1: fills the fields from the archive's
 * own ComicInfo.xml.
 */
public class ReviewClickListener implements View.OnClickListener {
    public final EditComicActivity activity;
    public final int type;

    public ReviewClickListener(EditComicActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0: {
                View finishSaving = activity.findViewById(R.id.finish_saving);
                // Math.hypot of width and height is the view's diagonal, so a circle of that
                // radius covers every corner; a 300 by 400 view gives 500.
                float finalRadius = (float) Math.hypot(finishSaving.getWidth(), finishSaving.getHeight());
                Animator anim = ViewAnimationUtils.createCircularReveal(finishSaving,
                        finishSaving.getLeft() + finishSaving.getWidth() / 2,
                        finishSaving.getTop() + finishSaving.getHeight() / 2, finalRadius, 0);
                anim.addListener(new FinishSavingHideListener(finishSaving));
                anim.start();
                break;
            }
            case 1:
                // A null archive, as left by a failed open in LoadAgeRatingsTask, turns the click
                // into a no-op.
                if (activity.archive != null) {
                    fillFromComicInfo();
                }
                break;
        }
    }

    private void fillFromComicInfo() {
        try (ZipFile zip = new ZipFile(activity.archive.path)) {
            ZipEntry entry = zip.getEntry("ComicInfo.xml");
            // An archive without ComicInfo.xml leaves every field untouched.
            if (entry == null) {
                return;
            }
            Element root;
            try (InputStream in = zip.getInputStream(entry)) {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
            // Only direct children of the root are walked, and text and comment nodes between them
            // are skipped. A nested element is read through getTextContent as one joined string.
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String value = node.getTextContent().trim();
                if (node.getNodeName().equals("AgeRating")) {
                    Spinner spinner = activity.ageRatingSpinner;
                    for (int i = 0; i < spinner.getCount(); i++) {
                        // The trimmed text is compared with equals against each spinner item. With
                        // no match the selection stays as it was, and with duplicate items the
                        // last match wins.
                        if (value.equals(spinner.getItemAtPosition(i))) {
                            spinner.setSelection(i);
                        }
                    }
                } else {
                    // Every other element name, unknown ones included, goes to setFieldValue keyed
                    // by its tag name.
                    activity.setFieldValue(node.getNodeName(), value);
                }
            }
        } catch (Exception e) {
            // Any failure, from opening the zip to parsing the XML, is only logged, so fields
            // filled before the error keep their new values.
            KuroReaderApp.getInstance().log("ReviewClickListener -> " + e.getMessage());
        }
    }
}
