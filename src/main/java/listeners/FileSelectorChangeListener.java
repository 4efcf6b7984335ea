package listeners;

import android.view.View;

import br.com.telbetix.leitor_manga.EditComicActivity;
import br.com.telbetix.leitor_manga.views.widget.CheckableViewGroup;

/**
 * Case 2: the editor's save target. The backup and resync options apply only to option 0, the
 * file target, so they show only while it is checked.
 */
public class FileSelectorChangeListener implements CheckableViewGroup.OnSelectionChangeListener {
    public final EditComicActivity activity;
    public final int type;

    public FileSelectorChangeListener(EditComicActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void onSelectionChanged(CheckableViewGroup group, int index) {
        if (type == 2) {
            int visibility = index == 0 ? View.VISIBLE : View.GONE;
            activity.backupCheckBox.setVisibility(visibility);
            activity.resyncCheckBox.setVisibility(visibility);
        }
    }
}
