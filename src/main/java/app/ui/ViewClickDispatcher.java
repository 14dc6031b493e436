package app.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import app.textfield.ActionController;
import app.textfield.ClearTextController;
import app.textfield.PasswordToggleController;

import dev.torlenor.smsgateway.activities.LoginActivity;
import dev.torlenor.smsgateway.activities.QRScannerActivity;

/**
 * Click listener whose action is chosen by {@code kind}; each kind expects a different target type.
 *
 * @see View.OnClickListener
 */
public final class ViewClickDispatcher implements View.OnClickListener {
    /** Selector for the action this dispatcher runs. */
    public final int kind;
    /** Object the selected action works on. */
    public final Object target;

    /** Creates a listener that runs the action selected by {@code kind} on {@code target}. */
    public ViewClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // kind and target must be passed together; a target of the wrong type fails with
        // ClassCastException only when the view is clicked.
        switch (kind) {
            case 0: {
                // Opens the QR scanner from the login screen.
                LoginActivity activity = (LoginActivity) target;
                Intent intent = new Intent(activity, QRScannerActivity.class);
                activity.qrScannerLauncher.launch(intent);
                return;
            }
            case 1:
                ((com.google.android.material.datepicker.m_2) target).f();
                throw null;
            case 2: {
                ClearTextController controller = (ClearTextController) target;
                EditText editText = controller.editText;
                // Nothing happens if the controller has no field yet. If the field has no text,
                // the clear is skipped but the icon is still refreshed.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    // The icon is refreshed after the clear so that it reflects the empty field.
                    controller.refreshClearIcon();
                }
                return;
            }
            case 3:
                ((ActionController) target).performAction();
                return;
            default: {
                // Toggles password masking while keeping the cursor position.
                PasswordToggleController controller = (PasswordToggleController) target;
                EditText editText = controller.editText;
                if (editText != null) {
                    // The cursor position is read before the transformation changes, because
                    // changing it can move the cursor. A value of -1 means there was no selection,
                    // so nothing is restored.
                    int selectionEnd = editText.getSelectionEnd();
                    EditText current = controller.editText;
                    // If the field is masked now, it is unmasked. Any other method, including
                    // none, masks it.
                    if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        controller.editText.setTransformationMethod(null);
                    } else {
                        controller.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        controller.editText.setSelection(selectionEnd);
                    }
                    // The icon is updated last so it shows the new masking state.
                    controller.refreshToggleIcon();
                }
                return;
            }
        }
    }
}
