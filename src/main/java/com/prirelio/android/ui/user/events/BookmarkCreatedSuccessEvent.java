/*
 * An event carrying the created bookmark, which observers read through getBookmarkModel.
 */
package com.prirelio.android.ui.user.events;

import com.prirelio.android.model.BookmarkModel;

public class BookmarkCreatedSuccessEvent {

    BookmarkModel bookmarkModel;

    public BookmarkCreatedSuccessEvent(BookmarkModel bookmarkModel){
        this.bookmarkModel = bookmarkModel;
    }

    public BookmarkModel getBookmarkModel() {
        return bookmarkModel;
    }
}
