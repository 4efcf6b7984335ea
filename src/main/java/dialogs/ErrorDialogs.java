/*
 * Shows an alert with an icon, a title and a message, whose single OK button only closes it;
 * SaveProgressListener calls it from runOnUiThread.
 */
package dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public final class ErrorDialogs {

    public static void showError(Context context, int iconRes, String title, String message) {
        new AlertDialog.Builder(context)
                .setIcon(iconRes)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
