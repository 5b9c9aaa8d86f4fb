/*
 * An event carrying the received bookmarks; getBookmarks returns the same array reference the
 * constructor was given.
 */
package com.prirelio.android.ui.user.events;

import com.prirelio.android.model.BookmarkModel;

public class BookmarksReceivedSuccessEvent {

    BookmarkModel[] bookmarks;

    public BookmarkModel[] getBookmarks(){
        return this.bookmarks;
    }

    public BookmarksReceivedSuccessEvent(BookmarkModel[] bookmarks){
        this.bookmarks = bookmarks;
    }
}
