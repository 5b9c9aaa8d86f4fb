/*
 * Small working replacement for com.readystatesoftware.mapviewballoons.BalloonOverlayView (the
 * android-mapviewballoons library, which no registry serves), written from the app's calls. A
 * FrameLayout holding a plain balloon body; subclasses fill the body in setupView and show an
 * item in setBalloonData.
 */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

    private final int balloonBottomOffset;
    private final LinearLayout body;

    // The default content, used when a subclass does not override setupView.
    private TextView title;
    private TextView snippet;

    /** balloonBottomOffset: pixels between the item's point and the bottom of the balloon. */
    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        this.balloonBottomOffset = balloonBottomOffset;
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(0xF2FFFFFF);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        body.setPadding(padding, padding, padding, padding);
        addView(body, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setupView(context, body);
    }

    /** Builds the balloon's content inside parent; called once, from the constructor. */
    protected void setupView(Context context, ViewGroup parent) {
        title = new TextView(context);
        title.setTextColor(Color.BLACK);
        snippet = new TextView(context);
        snippet.setTextColor(Color.DKGRAY);
        parent.addView(title);
        parent.addView(snippet);
    }

    /** Shows item in the content built by setupView; called each time the balloon opens. */
    protected void setBalloonData(Item item, ViewGroup parent) {
        if (title != null) {
            title.setText(item.getTitle());
        }
        if (snippet != null) {
            snippet.setText(item.getSnippet());
        }
    }

    void setData(Item item) {
        setBalloonData(item, body);
    }

    int getBottomOffset() {
        return balloonBottomOffset;
    }
}
