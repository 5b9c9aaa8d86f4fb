/*
 * Inflates the log-in form and wires two ways in: the Facebook button, which asks for the welcome
 * screen's read permissions, and the e-mail button, which passes the typed text to the host
 * activity.
 */
package com.prirelio.android.ui.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.prirelio.android.R;
import com.facebook.widget.LoginButton;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

import roboguice.inject.InjectView;

/**
 * Log-in tab of the welcome screen: e-mail and password, or the Facebook button.
 */
public class LoginFragmentFbAndDrop extends RoboSherlockFragment {

    @InjectView(R.id.login_email) EditText emailText;
    @InjectView(R.id.login_password) EditText passwordText;
    @InjectView(R.id.login_button) Button loginButton;
    @InjectView(R.id.login_facebook) LoginButton facebookLoginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call fills the @InjectView fields, which are null before it, so it must come
        // before any use below.
        super.onViewCreated(view, savedInstanceState);
        // Tying the button to this fragment makes the Facebook log-in result come back through the
        // fragment.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.setReadPermissions(TabbedWelcomeAuthAtivity.PERMISSIONS);
        loginButton.setOnClickListener(new View.OnClickListener() {
            // The host activity must implement AuthInterface, or the click throws
            // ClassCastException; the fields are sent exactly as typed.
            @Override
            public void onClick(View v) {
                ((AuthInterface) getActivity()).loginPrirelioAccount(emailText.getText().toString(),
                        passwordText.getText().toString());
            }
        });
    }
}
