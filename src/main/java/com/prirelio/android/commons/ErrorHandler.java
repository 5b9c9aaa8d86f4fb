/*
 * Shows a long toast whose text is looked up by error code among the app's string resources.
 * init() must run before makeToast(), because the lookup uses the static context that init()
 * stores.
 */
package com.prirelio.android.commons;

import android.content.Context;
import android.widget.Toast;

import com.prirelio.android.R;

public class ErrorHandler {
	
	public static final String TAG = "ErrorHandler";
	private static Context context;
	
	public static void init(Context ctx) {
		context = ctx;
	}

	public static void makeToast(String errorCode) {
		int messageId = context.getResources().getIdentifier(errorCode, "string", context.getPackageName());
		
		if(messageId == 0) { messageId = R.string.error_generic; } // message was not found
		Toast.makeText(context, messageId,
        Toast.LENGTH_LONG).show();
	}
	

}
