package com.app.common.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Every dialog here is shown through showDialog, which drops any exception thrown while showing.
 */
public class DialogUtils {

    /**
     * Shows a dialog with a single button. When the user clicks the button, the activity will
     * finish.
     * 
     * @param parent Current Activity.
     * @param title Title of the dialog.
     * @param text Body of the dialog.
     * @param action Text for the action button.
     */
    public static void showFinishDialog(final Activity parent, String title, String text,
            String action) {
        // With no confirm text, only the button that finishes the activity is added.
        showDialogFinishingActivity(parent, title, text, action, null, null);
    }

    /**
     * Shows a dialog with two action buttons.
     * 
     * @param parent Current Activity.
     * @param title Title of the dialog.
     * @param text Body of the dialog.
     * @param cancelAction Text for the cancel action button.
     * @param confirmAction Text for the confirm action button.
     * @param listener Listener called when user clicks the "confirm" button.
     */
    public static void showFinishDialog(final Activity parent, String title, String text,
            String cancelAction, String confirmAction, DialogInterface.OnClickListener listener) {
        // Only the cancel button finishes the activity. The confirm button runs the listener and
        // does not finish it.
        showDialogFinishingActivity(parent, title, text, cancelAction, confirmAction, listener);
    }

    /**
     * If show throws, the dialog is dropped without notice and the caller is not told.
     */
    private static void showDialog(AlertDialog.Builder builder) {
        try {
            builder.show();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Shows a simple alert with a title and body for the dialog and a single action button.
     * 
     * @param title Title of the dialog.
     * @param body Body of the dialog.
     * @param action Text for the action button.
     * @param context Context used to build the dialog.
     */
    public static void showAlertDialog(String title, String body, String action,
            Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Cancelable, so the back key also closes it; the single button only cancels.
        builder.setMessage(body).setCancelable(true)
                .setNegativeButton(action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }
        showDialog(builder);
    }

    /**
     * Shows a confirm alert with a title and body for the dialog and two action buttons.
     * 
     * @param title Title of the dialog.
     * @param body Body of the dialog.
     * @param negativeAction Text for the negative action button.
     * @param positiveAction Text for the positive action button.
     * @param negativeListener Listener for the negative action button.
     * @param positiveListener Listener for the positive action button.
     * @param context Context used to build the dialog.
     */
    public static void showConfirmDialog(String title, String body, String negativeAction,
            String positiveAction, DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnClickListener positiveListener, Context context) {
        // Cancelable, so the user can close it with the back key without pressing a button.
        // Neither listener runs then.
        showCancelableDialog(title, body, negativeAction, positiveAction, negativeListener,
                positiveListener, true, context);
    }

    private static void showCancelableDialog(String title, String body, String negativeAction,
            String positiveAction, DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnClickListener positiveListener, boolean cancelable, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(body).setCancelable(cancelable).setPositiveButton(positiveAction, positiveListener);
        if (title != null) {
            builder.setTitle(title);
        }
        // Without a negative listener, the negative button only cancels the dialog.
        if (negativeListener != null) {
            builder.setNegativeButton(negativeAction, negativeListener);
        } else {
            builder.setNegativeButton(negativeAction, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        showDialog(builder);
    }

    private static void showDialogFinishingActivity(final Activity activity, String title,
            String text, String cancelAction, String confirmAction,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the user must press a button to close it. The negative button always
        // finishes the activity.
        builder.setMessage(text).setCancelable(false)
                .setNegativeButton(cancelAction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
        if (title != null) {
            builder.setTitle(title);
        }
        // The positive button is added only when confirmAction is given. Pressing it closes the
        // dialog and runs the listener, but does not finish the activity.
        if (confirmAction != null) {
            builder.setPositiveButton(confirmAction, listener);
        }
        showDialog(builder);
    }


    /**
     * Same as showConfirmDialog, but the back key cannot close it, so the user must choose a
     * button.
     */
    public static void showBlockingDialog(String title, String body, String negativeAction,
            String positiveAction, DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnClickListener positiveListener, Context context) {
        showCancelableDialog(title, body, negativeAction, positiveAction, negativeListener,
                positiveListener, false, context);
    }
    
}
