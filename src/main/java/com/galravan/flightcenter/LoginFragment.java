/*
 * Dialog that collects an email and a password and passes them to a LoginListener when OK is
 * pressed. The email is prefilled from Settings. OK is enabled only when the email matches the
 * standard address pattern and the password is non-empty. This check runs when the dialog is shown
 * and on every text change in either field.
 */
package com.galravan.flightcenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

public class LoginFragment extends DialogFragment implements TextWatcher {

    public interface LoginListener {
        void startLogin(String email, String password);
    }

    private EditText emailEdit,passwordEdit;
    private AlertDialog dialog;
    private LoginListener listener;

    private void checkFields() {
        boolean enable = true;
        String email = emailEdit.getText().toString();
        enable &= email.length() > 0;
        enable &= Patterns.EMAIL_ADDRESS.matcher(email).matches();
        enable &= passwordEdit.getText().toString().length() > 0;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
    }

    /**
     * The listener is optional and is skipped when unset, but the dialog is dismissed either way.
     */
    private void logUserIn(DialogInterface d) {
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (listener != null) {
            listener.startLogin(email, password);
        }
        d.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login,null);
        emailEdit = view.findViewById(R.id.email_edit);
        String email = Settings.getUserEmail(getActivity());
        if (email != null) {
            emailEdit.setText(email);
        }
        passwordEdit = view.findViewById(R.id.password_edit);
        // The watchers are attached after the email is prefilled, so that setText does not call
        // checkFields while dialog is still null.
        emailEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);
        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logUserIn(dialog);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses cancel rather than dismiss, so any cancel handling on the dialog
                        // runs.
                        LoginFragment.this.getDialog().cancel();
                    }
                });
        dialog = builder.create();
        // Sets the initial button state once the buttons exist, for example disabling OK while the
        // password is still empty.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                checkFields();
            }
        });
        return dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkFields();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    public void setLoginListener(LoginListener listener) {
        this.listener = listener;
    }
}
