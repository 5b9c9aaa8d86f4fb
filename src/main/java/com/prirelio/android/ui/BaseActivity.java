/*
 * Gives each subclass an action bar whose list navigation is filled from a string-array resource.
 * Picking an entry starts that screen with the back stack above it cleared. Picking the entry for
 * the screen already shown starts nothing.
 */
package com.prirelio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.prirelio.android.R;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.feed.FeedActivity;
import com.prirelio.android.ui.find.FindActivityActivity;
import com.prirelio.android.ui.user.UserActivity;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

/**
 * Base of the main screens: the action bar list navigation (0 Find, 1 my profile, 2 notifications)
 * opens the picked screen unless it is the one already shown.
 */
public class BaseActivity extends RoboSherlockFragmentActivity implements ActionBar.OnNavigationListener {

    /**
     * Protected so subclasses can reach it; the item positions in it must line up with the switch
     * cases in onNavigationItemSelected.
     */
    protected ArrayAdapter<CharSequence> mainActionBarAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The themed context styles the spinner rows like the action bar rather than the activity.
        mainActionBarAdapter = ArrayAdapter.createFromResource(actionBar.getThemedContext(),
                R.array.main_action_bar_items, R.layout.sherlock_spinner_item);
        mainActionBarAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(mainActionBarAdapter, this);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        Intent intent = null;
        switch (itemPosition) {
            case 0:
                if (!(this instanceof FindActivityActivity)) {
                    intent = new Intent(this, FindActivityActivity.class);
                }
                break;
            case 1:
                if (!(this instanceof UserActivity)) {
                    intent = new Intent(this, UserActivity.class);
                    // The profile screen gets the stored session user, which is null when nobody
                    // is logged in.
                    intent.putExtra(UserActivity.USER_MODEL, AuthSessionStore.getUser(this));
                }
                break;
            case 2:
                if (!(this instanceof FeedActivity)) {
                    intent = new Intent(this, FeedActivity.class);
                }
                break;
        }
        if (intent != null) {
            // CLEAR_TOP reuses an instance of the target already in the back stack and drops the
            // screens above it, so switching back and forth does not pile up activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // True marks the pick as handled even when nothing was started, including positions other
        // than 0 to 2.
        return true;
    }
}
