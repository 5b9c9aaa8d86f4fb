/*
 * Inflates the sign-up form and, when the button is pressed, hands the name, e-mail and password,
 * exactly as typed, to the host activity.
 */
package com.prirelio.android.ui.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prirelio.android.R;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

import roboguice.inject.InjectView;

/**
 * Sign-up tab of the welcome screen.
 */
public class RegisterFragment extends RoboSherlockFragment {

    @InjectView(R.id.register_name) EditText nameText;
    @InjectView(R.id.register_email) EditText emailText;
    @InjectView(R.id.register_password) EditText passwordText;
    @InjectView(R.id.register_button) Button registerButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call fills the injected view fields that the listener below reads.
        super.onViewCreated(view, savedInstanceState);
        registerButton.setOnClickListener(new View.OnClickListener() {
            // The host activity must implement AuthInterface, or the cast in the click handler
            // throws ClassCastException; no field is checked for being empty here.
            @Override
            public void onClick(View v) {
                ((AuthInterface) getActivity()).registerPrirelioAccount(nameText.getText().toString(),
                        emailText.getText().toString(), passwordText.getText().toString());
            }
        });
    }
}
