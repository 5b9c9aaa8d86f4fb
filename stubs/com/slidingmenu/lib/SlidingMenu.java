/*
 * Small working replacement for com.slidingmenu.lib.SlidingMenu (the SlidingMenu library, which no
 * registry serves), written from the app's calls. attachToActivity moves the activity's content
 * into this view, next to a menu container that setMenu fills. Showing the menu makes the menu
 * container visible on the left and shifts the content right, leaving the behind offset of it in
 * view; a tap on that strip, showContent or toggle closes it again. There is no sliding
 * animation and no swipe, so the touch mode and the fade degree change nothing.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

    /** attachToActivity style: the menu slides with the activity's content area. */
    public static final int SLIDING_CONTENT = 1;

    /** Touch mode: opening by a swipe from the edge (no effect here). */
    public static final int TOUCHMODE_MARGIN = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout menuContainer;
    private final FrameLayout contentContainer;
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
            new int[] { 0x55000000, 0x00000000 });

    private boolean menuShowing;
    private int behindOffset;
    private int shadowWidth;
    private OnOpenListener onOpenListener;

    public SlidingMenu(Context context) {
        super(context);
        menuContainer = new FrameLayout(context);
        menuContainer.setVisibility(INVISIBLE);
        contentContainer = new FrameLayout(context);
        addView(menuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    /**
     * Moves the views of the activity's content area (android.R.id.content) into this view and
     * puts this view there instead. Call after setContentView.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The SlidingMenu library also accepts SLIDING_WINDOW, which slides the whole window; this
        // stub rejects every style but SLIDING_CONTENT.
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("Only SLIDING_CONTENT is supported");
        }
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached");
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            content.removeViewAt(0);
            contentContainer.addView(child, params);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the layout as the menu, replacing any earlier one. */
    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, menuContainer, false));
    }

    public void setMenu(View menu) {
        menuContainer.removeAllViews();
        menuContainer.addView(menu);
    }

    /** Pixels of the content left in view while the menu shows; the menu takes the rest. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** Width of the shadow drawn along the content's left edge while the menu shows. */
    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void setFadeDegree(float degree) {
        if (degree < 0 || degree > 1) {
            throw new IllegalArgumentException("The fade degree must be between 0 and 1");
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Shows the menu (the listener hears of it) unless it already shows. */
    public void showMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        menuContainer.setVisibility(VISIBLE);
        requestLayout();
        invalidate();
        if (onOpenListener != null) {
            onOpenListener.onOpen();
        }
    }

    /** Hides the menu and brings the content back to its place. */
    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        menuContainer.setVisibility(INVISIBLE);
        requestLayout();
        invalidate();
    }

    private int menuWidth(int width) {
        return Math.max(0, width - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        menuContainer.measure(MeasureSpec.makeMeasureSpec(menuWidth(width), MeasureSpec.EXACTLY), exactHeight);
        contentContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = menuWidth(width);
        menuContainer.layout(0, 0, menuWidth, height);
        int contentLeft = menuShowing ? menuWidth : 0;
        contentContainer.layout(contentLeft, 0, contentLeft + width, height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadowWidth > 0) {
            int edge = contentContainer.getLeft();
            shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            shadow.draw(canvas);
        }
    }

    /** While the menu shows, a touch going down on the content strip is kept here. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return menuShowing && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && event.getX() >= contentContainer.getLeft();
    }

    /** Lifting a touch kept by onInterceptTouchEvent on the content strip closes the menu. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!menuShowing) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() >= contentContainer.getLeft()) {
            showContent();
        }
        return true;
    }
}
