/*
 * Shows the unlock screen as a dialog fragment with no title bar, using the register_dialog style
 * set in onCreate before the view is built. onCreateView inflates the unlock layout, and its
 * button only dismisses the fragment.
 */
package com.galravan.flightcenter;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class UnlockFragment extends DialogFragment {
    private static final String TAG = "UnlockFragment";

    public static UnlockFragment newInstance() {
        return new UnlockFragment();

    }

    public UnlockFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "On create");
        // The style has to be set in onCreate, before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.register_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "On create view");
        View view = inflater.inflate(R.layout.fragment_unlock, container, false);
        View unlockDone = view.findViewById(R.id.unlock_btn);
        unlockDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without any further unlock handling.
                dismiss();
            }
        });
        return view;
    }
}
