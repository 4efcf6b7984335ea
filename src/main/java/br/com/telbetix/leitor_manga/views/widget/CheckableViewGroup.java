/*
 * Extends RadioGroup so that callers work with option positions rather than view ids.
 */
package br.com.telbetix.leitor_manga.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A group of checkable options (RadioButton children), one checked at a time.
 */
public class CheckableViewGroup extends RadioGroup {

    public interface OnSelectionChangeListener {
        void onSelectionChanged(CheckableViewGroup group, int index);
    }

    public CheckableViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children must be RadioButtons; any other child at the index throws ClassCastException.
     */
    public RadioButton getChild(int index) {
        return (RadioButton) getChildAt(index);
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        // Translates the checked view id into the child's position, so checking the third button
        // reports 2; this replaces any listener set through setOnCheckedChangeListener.
        setOnCheckedChangeListener((group, checkedId) ->
                listener.onSelectionChanged(this, indexOfChild(findViewById(checkedId))));
    }
}
