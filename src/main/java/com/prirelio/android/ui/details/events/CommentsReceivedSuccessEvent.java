package com.prirelio.android.ui.details.events;

import com.prirelio.android.model.CommentModel;

public class CommentsReceivedSuccessEvent {
    /**
     * Holds the received comments array as passed in, exposed unchanged through the getter.
     */
    private CommentModel[] comments;

    public CommentsReceivedSuccessEvent(CommentModel[] comments) {
        this.comments = comments;

    }

    public CommentModel[] getComments() {
        return comments;
    }
}
