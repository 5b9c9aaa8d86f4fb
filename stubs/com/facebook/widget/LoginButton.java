// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
// Clicking logs in at once with a made-up session; there is no Facebook login screen.
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookStandIn;

import java.util.ArrayList;
import java.util.List;

/**
 * A Button that, when clicked, opens a new stand-in session (OPENED, generated token, expiry in
 * the future, the read permissions set here) and makes it the active session; resumed
 * UiLifecycleHelpers are told of the change on the main looper.
 */
public class LoginButton extends Button {
    private List<String> readPermissions = new ArrayList<String>();
    private View.OnClickListener userListener;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every click logs in with a new session; the SDK's button offers logout when a
                // session is already open.
                FacebookStandIn.logIn(getContext(), readPermissions);
                if (userListener != null) {
                    userListener.onClick(v);
                }
            }
        });
    }

    /** Extra listener run after the login, as the SDK's button does. */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        userListener = listener;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    public void setFragment(Fragment fragment) {
    }
}
