/*
 * Sets the given view to INVISIBLE when the animation it listens to ends, so the view keeps its
 * layout space instead of collapsing as GONE would.
 */
package editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the finish panel once its collapse ends.
 */
public class FinishSavingHideListener extends AnimatorListenerAdapter {
    public final View view;

    public FinishSavingHideListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.INVISIBLE);
    }
}
