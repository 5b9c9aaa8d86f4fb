// Stand-in for the Facebook Android SDK 3 (a sign-in service); not the real library.
// A plain dialog with "Send" and "Cancel" buttons instead of Facebook's web page.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookStandIn;
import com.facebook.Session;

/**
 * Stand-in app-requests dialog. "Send" completes with values holding "request" (a new id), "to"
 * and "to[0]", "to[1]"...; "Cancel" or back completes with a FacebookOperationCanceledException.
 * The listener runs once, on the click.
 */
public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Bundle parameters;
    private final OnCompleteListener listener;
    private final Button sendButton;
    private final Button cancelButton;
    private boolean completed;

    private WebDialog(Context context, Bundle parameters, OnCompleteListener listener) {
        super(context);
        this.parameters = parameters;
        this.listener = listener;
        setTitle("Facebook");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        String message = parameters.getString("message");
        String to = parameters.getString("to");
        text.setText((to == null ? "" : "To: " + to + "\n") + (message == null ? "" : message));
        layout.addView(text);

        sendButton = new Button(context);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        layout.addView(sendButton);

        cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                complete(null, new FacebookOperationCanceledException("stand-in: request cancelled"));
            }
        });
        layout.addView(cancelButton);

        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("stand-in: request cancelled"));
            }
        });
    }

    public Button getSendButton() {
        return sendButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    private void send() {
        // Unlike the real SDK, where the request id comes back from Facebook's servers once the
        // web dialog has posted the request, this stub uses the id returned by
        // FacebookStandIn.keepSentRequest for the dialog's parameters.
        String requestId = FacebookStandIn.keepSentRequest(parameters);
        Bundle values = new Bundle();
        values.putString("request", requestId);
        String to = parameters.getString("to");
        if (to != null) {
            values.putString("to", to);
            String[] ids = to.split(",");
            for (int i = 0; i < ids.length; i++) {
                values.putString("to[" + i + "]", ids[i].trim());
            }
        }
        dismiss();
        complete(values, null);
    }

    private void complete(Bundle values, FacebookException error) {
        if (completed) {
            return;
        }
        completed = true;
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }

    /** Builds the stand-in requests dialog; the session must be open. */
    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            if (session == null || !session.isOpened()) {
                throw new FacebookException("stand-in: the requests dialog needs an open session");
            }
            this.context = context;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public RequestsDialogBuilder setTo(String to) {
            parameters.putString("to", to);
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, new Bundle(parameters), listener);
        }
    }
}
