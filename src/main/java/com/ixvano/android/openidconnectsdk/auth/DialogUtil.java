/*
 * Builds non-cancelable AlertDialogs whose title, message and button labels are all given as
 * resource IDs. One overload inflates a checkbox layout into the dialog and sets up its text,
 * initial state and change listener. The other builds a plain two-button dialog. Both log entry
 * and exit and return the dialog without showing it, so the caller must show it.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixvano.android.oidcsdk.auth.R;
import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

class DialogUtil {
    private static final String TAG = "DialogUtil";

    /**
     * Every int argument is a resource ID. The InflateParams warning is suppressed because the
     * checkbox view is inflated with no parent view.
     */
    @SuppressLint("InflateParams")
    static AlertDialog generateAlertDialog(
            Context context, int title, int messageId,
            int buttonPositive, int buttonNegative, int checkBoxTextId, boolean checkBoxStatus,
            DialogInterface.OnClickListener listeneronClickPositive,
            DialogInterface.OnClickListener listeneronClickNegative,
            CompoundButton.OnCheckedChangeListener listeneronCheckedChanged)
            throws InflateException, NullPointerException {

        Logger.enter(TAG, "generateAlertDialog", null, context,
                title, messageId, buttonPositive, buttonNegative, checkBoxTextId, checkBoxStatus,
                listeneronClickPositive, listeneronClickNegative, listeneronCheckedChanged);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout must contain a CheckBox with the id checkbox. Otherwise findViewById returns
        // null and the next line throws NullPointerException.
        View checkBoxView = layoutInflater.inflate(R.layout.layout_dialog_checkbox, null);
        CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
        checkBox.setText(context.getText(checkBoxTextId));
        checkBox.setChecked(checkBoxStatus);
        // The dialog buttons never read the box's state, so callers track it only through this
        // listener, which receives each toggle.
        checkBox.setOnCheckedChangeListener(listeneronCheckedChanged);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setView(checkBoxView) // set check box.
                .setMessage(messageId)
                .setPositiveButton(buttonPositive, listeneronClickPositive)
                .setNegativeButton(buttonNegative, listeneronClickNegative)
                .setCancelable(false); // Disable cancel dialog from outside click, or BACK key press.
        AlertDialog dialog = builder.create();
        Logger.exit(TAG, "generateAlertDialog", null, dialog);
        return dialog;
    }

    /**
     * Same dialog without the checkbox view. Cancelling is disabled, so the two button listeners
     * passed in decide everything that happens when the dialog closes.
     */
    static AlertDialog generateAlertDialog(
            Context context, int title, int messageId,
            int buttonPositive, int buttonNegative,
            DialogInterface.OnClickListener listeneronClickPositive,
            DialogInterface.OnClickListener listeneronClickNegative) {

        Logger.enter(TAG,
                "generateAlertDialog", null, context, title, messageId,
                buttonPositive, buttonNegative,
                listeneronClickPositive, listeneronClickNegative);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(messageId);
        builder.setPositiveButton(buttonPositive, listeneronClickPositive);
        builder.setNegativeButton(buttonNegative, listeneronClickNegative);
        builder.setCancelable(false); // Disable cancel dialog from outside click, or BACK key press.
        AlertDialog dialog = builder.create();

        Logger.exit(TAG, "generateAlertDialog", null, dialog);
        return dialog;
    }
}
