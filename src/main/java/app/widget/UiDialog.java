/*
 * Builds a platform AlertDialog from the fields of UpdateDialogBuilder and routes its button
 * clicks and its cancel to the two listener interfaces.
 */
package app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A two-button notice dialog built on the platform AlertDialog.
 */
public class UiDialog {

    public interface OnPositiveClickListener {
        void onClick();
    }

    public interface OnNegativeClickListener {
        void onClick();
    }

    /**
     * The fields are read only when create runs, so they must be set before it.
     */
    public static class UpdateDialogBuilder {
        public final Context context;
        public String title;
        public String message;
        public boolean cancelable;
        public String positiveText;
        public OnPositiveClickListener positiveListener;
        /**
         * Unlike the positive side, the negative text and listener are set only through the
         * setters below.
         */
        private String negativeText;
        private OnNegativeClickListener negativeListener;

        public UpdateDialogBuilder(Context context) {
            this.context = context;
        }

        public void setNegativeText(String negativeText) {
            this.negativeText = negativeText;
        }

        public void setNegativeListener(OnNegativeClickListener negativeListener) {
            this.negativeListener = negativeListener;
        }

        /**
         * A button is shown only when its text is set.
         */
        public AlertDialog create() {
            // A null title or message is passed on as null. cancelable defaults to false, so back
            // and outside touches do nothing unless it is set.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable);
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button with no listener still closes the dialog; only the callback is
                        // skipped.
                        if (positiveListener != null) {
                            positiveListener.onClick();
                        }
                    }
                });
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeListener != null) {
                            negativeListener.onClick();
                        }
                    }
                });
            }
            // Cancelling the dialog (back, or a touch outside) counts as the negative button.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Button clicks dismiss rather than cancel, so this does not run after either
                    // button, and the negative listener runs once for a given close.
                    if (negativeListener != null) {
                        negativeListener.onClick();
                    }
                }
            });
            // The dialog is returned unshown, and the caller must call show().
            return builder.create();
        }
    }
}
