package com.galravan.flightcenter;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galravan.flightcenter.client.CheckEmailTask;
import com.galravan.flightcenter.client.ClientUtils;
import com.galravan.flightcenter.client.RegistrationTask;
import com.galravan.flightcenter.components.FileUtils;
import com.galravan.flightclient.LoginStatus;

import java.util.Locale;

/**
 * Registration dialog: checks that the email is free, registers it for this device, then hands
 * the email and password to the host activity, which must be a RegistrationListener.
 */
public class RegisterFragment extends DialogFragment {

    public interface RegistrationListener {
        void getRegistration(String email, String password);
    }

    private EditText emailEdit;
    private EditText passwordEdit;

    /**
     * The host is kept from the click, because the tasks answer later.
     */
    private void checkEmail() {
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        Activity activity = getActivity();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || password.isEmpty()) {
            UiUtils.showAlert(R.string.register_title, R.string.register_invalid, activity);
            return;
        }
        new CheckEmailTask(status -> {
            if (LoginStatus.OK.name().equals(status)) {
                register(email, password, activity);
            } else {
                UiUtils.showAlert(R.string.register_title, LoginStatus.USER_EXISTS.name().equals(status)
                        ? R.string.register_email_taken : R.string.register_check_failed, activity);
            }
        }).execute(email);
    }

    private void register(String email, String password, Activity activity) {
        new RegistrationTask(email, password, Locale.getDefault().toString(), ClientUtils.getDeviceId(activity),
                Build.MODEL, Build.MANUFACTURER, false, FileUtils.getDroneType(), response -> {
            if (response != null && LoginStatus.OK.name().equals(response.getStatus())) {
                ((RegistrationListener) activity).getRegistration(email, password);
                if (isAdded()) {
                    dismiss();
                }
            } else {
                UiUtils.showAlert(R.string.register_title, R.string.register_failed, activity);
            }
        }).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.register_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        emailEdit = view.findViewById(R.id.email_edit);
        passwordEdit = view.findViewById(R.id.password_edit);
        view.findViewById(R.id.ok_button).setOnClickListener(button -> checkEmail());
        view.findViewById(R.id.cancel_button).setOnClickListener(button -> dismiss());
        return view;
    }
}
