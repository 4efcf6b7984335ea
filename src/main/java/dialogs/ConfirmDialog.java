/*
 * Builds a confirmation AlertDialog from the settings given through setup and setPreferenceKey,
 * which must be called before the fragment creates its dialog, since onCreateDialog reads them.
 * OK, Cancel and dismissal each report to the listener. OK also stores false under the preference
 * key when the box was ticked, and shouldShow reads that key with true as its default.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import br.com.telbetix.leitor_manga.KuroReaderApp;
import br.com.telbetix.leitor_manga_pro.R;

/**
 * Asks the user to confirm. With a preference key, a "don't ask again" box turns the key off, and
 * shouldShow is false from then on.
 */
public class ConfirmDialog extends DialogFragment {

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();

        void onDismiss();
    }

    private int titleRes, messageRes;
    private boolean showCancel, showDontAskAgain;
    private String preferenceKey;
    private ConfirmDialogListener listener;

    public static ConfirmDialog newInstance() {
        return new ConfirmDialog();
    }

    public static boolean shouldShow(Context context, String key) {
        // A key never written reads as true, so the dialog keeps showing until the user ticks the
        // box once.
        return ((KuroReaderApp) context.getApplicationContext()).preferences.getBoolean(key, true);
    }

    public void setPreferenceKey(String key) {
        preferenceKey = key;
    }

    public void setup(int titleRes, int messageRes, boolean showCancel, boolean showDontAskAgain,
                      ConfirmDialogListener listener) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.showCancel = showCancel;
        this.showDontAskAgain = showDontAskAgain;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(titleRes);
        // 0 means no message resource, so only the title shows.
        if (messageRes != 0) {
            builder.setMessage(messageRes);
        }
        // The box is always created so that the OK handler can read it; when it is not added to
        // the dialog, it stays unchecked and OK writes nothing.
        CheckBox dontAskAgain = new CheckBox(requireContext());
        dontAskAgain.setId(android.R.id.checkbox);
        if (showDontAskAgain && preferenceKey != null) {
            dontAskAgain.setText(R.string.dont_ask_again);
            builder.setView(dontAskAgain);
        }
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (dontAskAgain.isChecked()) {
                KuroReaderApp app = (KuroReaderApp) requireContext().getApplicationContext();
                app.preferences.edit().putBoolean(preferenceKey, false).apply();
            }
            listener.onConfirm();
        });
        if (showCancel) {
            // Without showCancel there is no negative button, and backing out reaches the listener
            // only through onDismiss.
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancel());
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is null when setup was never called, so the dismissal is not forwarded.
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
