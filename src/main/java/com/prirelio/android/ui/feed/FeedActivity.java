/*
 * Hosts the notifications feed screen inside BaseActivity's action-bar navigation, reporting start
 * and stop to Analytics. onCreate and onResume both select navigation index 2, and onResume also
 * sets the title from mainActionBarAdapter at that index. The options menu leads to
 * FindActivityActivity through home and to MyPreferenceActivity through settings.
 */
package com.prirelio.android.ui.feed;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.ui.BaseActivity;
import com.prirelio.android.ui.auth.MyPreferenceActivity;
import com.prirelio.android.ui.find.FindActivityActivity;

public class FeedActivity extends BaseActivity {
    /**
     * Inflater fetched lazily on the first menu creation and reused whenever the menu is rebuilt.
     */
    MenuInflater inflater;

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed);
        getSupportActionBar().setSelectedNavigationItem(2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The indeterminate spinner starts hidden; the feed fragment toggles progress visibility
        // while it loads.
        setSupportProgressBarIndeterminateVisibility(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inflater == null)
            inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.menu_margin, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            /*
            Only when HOME is clicked, we want to go back to find activity
             */
            case android.R.id.home: {
                startActivity(new Intent(this, FindActivityActivity.class));
                break;
            }
            case R.id.ic_settings: {
                startActivity(new Intent(this, MyPreferenceActivity.class));
                break;
            }
            default: {
            }
        }
        // Every item, including ones not matched above, is reported as handled.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeated from onCreate so the selection and title are reapplied each time the screen
        // returns to the foreground.
        getSupportActionBar().setSelectedNavigationItem(2);
        getSupportActionBar().setTitle(mainActionBarAdapter.getItem(2).toString());
    }
}
