/*
 * An event carrying the error from a failed bookmark creation; when it is built without an
 * argument, a new ErrorModel is created instead.
 */
package com.prirelio.android.ui.user.events;

import com.prirelio.android.model.ErrorModel;

public class BookmarkCreatedFailureEvent {
    ErrorModel errorModel;

    public BookmarkCreatedFailureEvent(){
        this.errorModel = new ErrorModel();
    }

    public BookmarkCreatedFailureEvent(ErrorModel errorModel){
        this.errorModel = errorModel;
    }

    public ErrorModel getErrorModel() {
        return errorModel;
    }
}
