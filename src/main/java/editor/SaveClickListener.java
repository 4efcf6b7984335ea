/*
 * Handles three controls, chosen by type. Type 0 reveals save_display. Type 1 offers a list of
 * languages and writes the chosen code into the clicked view. Type 2 sends the Web field's text to
 * an ACTION_VIEW intent.
 */
package editor;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Locale;

import br.com.telbetix.leitor_manga.EditComicActivity;
import br.com.telbetix.leitor_manga_pro.R;

/**
 * Case 0: the save button opens the save panel. Case 1: the language field picks an ISO 639
 * language code. Case 2: opens the address in the Web field.
 */
public class SaveClickListener implements View.OnClickListener {
    public final EditComicActivity activity;
    public final int type;

    public SaveClickListener(EditComicActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        switch (type) {
            case 0: {
                // grows from the save button's center, the way onBackPressed collapses it
                View saveDisplay = activity.findViewById(R.id.save_display);
                float finalRadius = (float) Math.hypot(saveDisplay.getWidth(), saveDisplay.getHeight());
                Animator anim = ViewAnimationUtils.createCircularReveal(saveDisplay, v.getLeft() + v.getWidth() / 2,
                        v.getTop() + v.getHeight() / 2, 0, finalRadius);
                // The view is made visible before the animation starts, so the circle is drawn
                // growing from radius 0 up to the diagonal.
                saveDisplay.setVisibility(View.VISIBLE);
                anim.start();
                break;
            }
            case 1: {
                String[] codes = Locale.getISOLanguages();
                // Sorting keeps each dialog position equal to the same index in codes; the test
                // finds pt with binarySearch on an array sorted the same way.
                Arrays.sort(codes);
                String[] names = new String[codes.length];
                for (int i = 0; i < codes.length; i++) {
                    // Each label is the code, a dash, then the language name in the default
                    // locale, for example "pt - Portuguese" under an English locale.
                    names[i] = codes[i] + " - " + new Locale(codes[i]).getDisplayLanguage();
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.edit_comic_language)
                        .setItems(names, (dialog, which) -> ((TextView) v).setText(codes[which]))
                        .show();
                break;
            }
            case 2: {
                String address = ((TextView) activity.findViewById(R.id.edit_comic_notes_web)).getText().toString();
                // An empty field starts nothing; any other text is parsed as given into the
                // intent's data.
                if (!address.isEmpty()) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
                }
                break;
            }
        }
    }
}
