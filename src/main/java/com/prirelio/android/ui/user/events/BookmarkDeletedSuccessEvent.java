/*
 * An event carrying the deleted bookmark, stored as given and returned by its getter.
 */
package com.prirelio.android.ui.user.events;

import com.prirelio.android.model.BookmarkModel;

public class BookmarkDeletedSuccessEvent {

    private BookmarkModel bookmarkModel;

    public BookmarkDeletedSuccessEvent(BookmarkModel bookmarkModel){
        this.bookmarkModel = bookmarkModel;
    }

    public BookmarkModel getBookmarkModel() {
        return bookmarkModel;
    }
}
