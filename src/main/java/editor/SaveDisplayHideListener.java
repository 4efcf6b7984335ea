package editor;

import android.view.View;

/**
 * Hides the save panel once its collapse ends, as the finish panel is hidden.
 */
public class SaveDisplayHideListener extends FinishSavingHideListener {

    public SaveDisplayHideListener(View view) {
        super(view);
    }
}
