/*
 * A Runnable that sets the progress view of a given SyncPanel to VISIBLE or GONE, fixed at
 * construction; SyncPanel.showStatus runs it directly.
 */
package panel;

import android.view.View;

/**
 * Shows or hides the sync panel's progress view.
 */
public class PanelVisibilityTask implements Runnable {
    public final SyncPanel panel;
    public final boolean visible;

    public PanelVisibilityTask(SyncPanel panel, boolean visible) {
        this.panel = panel;
        this.visible = visible;
    }

    @Override
    public void run() {
        panel.progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
