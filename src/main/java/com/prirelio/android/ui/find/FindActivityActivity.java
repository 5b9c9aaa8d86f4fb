/*
 * Runs the main browsing screen, where activities can be viewed on a map or in a list and filtered
 * by date, time and discipline, with a sliding side menu. onCreate creates one MapView and
 * publishes it through the static Exchanger holder. It then adds both fragments hidden, seeds
 * FindActivityQueryManager from InitialConfiguration, restores the saved state and wires the
 * spinners. Spinner picks, map moves, location lookups and geocoding events all push filter or
 * position values into the query manager and call makeRequest. showFragment keeps mVisible as the
 * one fragment shown, and the options menu, the back key and the saved state read it; onStop
 * cancels queries and persists the spinners, map centre and zoom.
 */
package com.prirelio.android.ui.find;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.prirelio.android.R;
import com.prirelio.android.api.GCMClient;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.commons.ErrorHandler;
import com.prirelio.android.commons.GeocodeFailEvent;
import com.prirelio.android.commons.GeocodingService;
import com.prirelio.android.commons.MapInitializedEvent;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.LatLon;
import com.prirelio.android.model.Rectangle;
import com.prirelio.android.model.time.TimeModel;
import com.prirelio.android.model.time.TimeRange;
import com.prirelio.android.resources.DatesHandler;
import com.prirelio.android.resources.DisciplinesHandler;
import com.prirelio.android.resources.TimesHandler;
import com.prirelio.android.resources.models.Item;
import com.prirelio.android.ui.BaseActivity;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.auth.MyPreferenceActivity;
import com.prirelio.android.ui.auth.SettingsConfiguration;
import com.prirelio.android.ui.auth.SocialConfiguration;
import com.prirelio.android.ui.details.edit.EditDetailsActivity;
import com.prirelio.android.ui.details.events.ReverseGeocodeDoneEvent;
import com.prirelio.android.ui.find.list.ActivitiesListFragment;
import com.prirelio.android.ui.find.map.MapFragment;
import com.prirelio.android.ui.social.InviteFriendsActivity;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.inject.Inject;
import com.slidingmenu.lib.SlidingMenu;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * Lifecycle callbacks set up and tear down the query state, while most public methods are
 * ActivitiesQueryProvider callbacks that read or move the shared MapView, the query manager and
 * the cached results.
 */
public class FindActivityActivity extends BaseActivity implements
        ActivitiesQueryProvider {
    public static final String TAG = "FindActivityActivity";
    /**
     * Latest activity results, set through setActivities or restored from saved state; null until
     * then, and written into the saved state under ACTIVITIES_STORE_KEY.
     */
    ActivityModel[] activities;
    private static final String ACTIVITIES_STORE_KEY = "activitiesMap";
    /**
     * The stored value is the tag of the visible fragment, "mapFragment" or "listFragment",
     * matching the tags used in setupFragments.
     */
    private static final String LAST_VISIBLE_FRAGMENT_STORE_KEY = "lastVisibleFragmnet";
    /**
     * Tag under which the LeftSlidingMenuFragment is placed into menu_frame.
     */
    private static final String SLIDING_MENU_TAG = "SLIDING_MENU_TAG";

    @InjectView(R.id.date_spinner)
    Spinner dateSpinner;

    @InjectView(R.id.time_spinner)
    Spinner timeSpinner;

    @Inject
    TimesHandler timesHandler;

    @Inject
    DatesHandler datesHandler;

    @Inject
    DisciplinesHandler disciplinesHandler;

    @InjectView(R.id.discipline_label)
    TextView disciplineLabel;

    @Inject
    SpinnersFactory spinnersFactory;

    @Inject
    FindActivityQueryManager queryManager;

    @Inject
    InitialConfiguration initialConfiguration;

    @Inject
    SettingsConfiguration settingsConfiguration;

    @Inject
    SocialConfiguration socialConfiguration;

    @Inject
    EventManager eventManager;

    @Inject
    GeocodingService geocodingService;

    @InjectResource(R.string.create_activity_howto_message)
    String createActivityHowtoMessage;

    boolean mainInfoBannerIsExpanded = true;

    /**
     * Zoom applied by centerMapToMyLocation; saveAll declares a local of the same name, so this
     * field is not updated there.
     */
    int zoomLevel = 12;

    /**
     * Static holder for the MapView built in onCreate; each map method in this class goes through
     * Exchanger.mMapView, and the reference is replaced every time onCreate runs.
     */
    public static class Exchanger {
        public static MapView mMapView;
    }

    private MapFragment mMapFragment;
    private ActivitiesListFragment mMyListFragment;

    /**
     * Fragment currently shown, or null before the first showFragment; onSaveInstanceState,
     * onPrepareOptionsMenu and onKeyDown dereference it, relying on restoreSavedInstanceState
     * having shown one during onCreate.
     */
    private Fragment mVisible = null;
    private SlidingMenu slidingMenu;

    Item currentlySelectedDiscipline;
    AlertDialog gotoLocationDialog;
    /**
     * Discipline copied into models from buildNewModelActivity; starts as the favourite and
     * follows updateFavouriteDiscipline.
     */
    String disciplineToBeSetInNewActivity;

    /**
     * False until the map action item is chosen; filterActivitiesByMap uses it to pick between the
     * live map bounds and a box around the saved location.
     */
    private boolean mapInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        setUpGCMStuff();
        ErrorHandler.init(getApplication());

        // Created before setupFragments and every other map call, since the map methods below all
        // read Exchanger.mMapView.
        Exchanger.mMapView = new MapView(this,
                getResources().getString(R.string.gmaps_apikey));

        // Must run before restoreSavedInstanceState, which passes mMapFragment and mMyListFragment
        // to showFragment; with them null nothing would be shown and mVisible would stay null.
        setupFragments();

        // The handlers are handed to InitialConfiguration before its favourite discipline, date
        // and time are read below.
        initialConfiguration.init(disciplinesHandler, datesHandler, timesHandler);

        String favouriteDiscipline = initialConfiguration.getFavouriteDiscipline();

        disciplinesHandler.reorderToTopWithHeader(favouriteDiscipline);
        disciplineToBeSetInNewActivity = initialConfiguration.getFavouriteDiscipline();
        
        // The query manager is authorised and seeded with time, date and discipline before the
        // spinners or any map move can call makeRequest.
        queryManager.authorize();
        queryManager.setTime(initialConfiguration.getInitialTime());
        queryManager.setDate(initialConfiguration.getInitialDate());
        queryManager.setDiscipline(initialConfiguration.getFavouriteDiscipline());
        
        restoreSavedInstanceState(savedInstanceState);

        setUpSpinners();

        // check if dialogs should be shown
        socialConfiguration.increaseNumberOfVisitsMod();

        // Invite friends dialog
        if (socialConfiguration.shouldRemindAnoutInvitingFriends() && AuthSessionStore.getUser(this).isLoggedInViaFacebook()) {
            // Shown only for users logged in through Facebook when the reminder condition holds.
            doYouWantToInviteFriendsDialog();
        }

        // Rate on GP dialog
        if (socialConfiguration.shouldRemindAboutRatingOnGlooglePlay()) {
            doYouWantToRateOnGooglePlayDialog();
        }

        // remember the current app version
        if (socialConfiguration.getLastUpdatedVersion() == 0) { // first run
            // Every branch of this check ends in setLastUpdatedVersion, so the stored version is
            // refreshed on each onCreate whatever the comparison gives.
            socialConfiguration.setLastUpdatedVersion();
        } else {
            if (socialConfiguration.getCurrentVersion() > socialConfiguration.getLastUpdatedVersion()) {
                socialConfiguration.setLastUpdatedVersion();
            } else {
                socialConfiguration.setLastUpdatedVersion();
            }

        }

        // The home button is handled in onOptionsItemSelected, where it toggles the sliding menu.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // configure the SlidingMenu
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setFadeDegree(0.35f);
        // Attached in content mode, so the content slides to reveal menu_frame, which the next
        // lines fill with the menu fragment.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.menu_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new LeftSlidingMenuFragment(), SLIDING_MENU_TAG).commit();

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // Opening the menu switches to the map; showFragment returns early if the map is
                // already visible.
                showFragment(mMapFragment);

                Analytics.trackEvent("ui_action", "open_sliding_menu", null);
            }
        });

        // The label shows the display name of the favourite discipline, and tapping it toggles the
        // menu.
        disciplineLabel.setText(disciplinesHandler.getDisplayNameForServerName(initialConfiguration
                .getFavouriteDiscipline()));
        disciplineLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                slidingMenu.toggle();

            }
        });
    }

    /**
     * Builds a new dialog on each call and keeps the last one in gotoLocationDialog. The typed
     * place name is capped at location_length characters and passed to
     * geocodingService.reverseGeo. The ReverseGeocodeDoneEvent and GeocodeFailEvent observers near
     * the end react to geocoding outcomes.
     */
    private void setUpGoToLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.go_to_location));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.location_length));
        input.setFilters(filters);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.go_to_location), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                geocodingService.reverseGeo(input.getText().toString());
            }
        });
        builder.setNegativeButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        gotoLocationDialog = builder.show();
    }

    /**
     * Shows the whatsnew layout in a cancellable dialog whose single button only closes it.
     */
    private void setUpNewAppVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View tempView = layoutInflater.inflate(R.layout.whatsnew, null);

        builder.setView(tempView);

        builder.setTitle(R.string.new_app_version_title)
                .setCancelable(true)
                .setNeutralButton(getResources().getText(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    public void makeRequest(GeoPoint center) {

        // & calculate 'delta' - the delta exceeding map coords
        double delta = Math.max(Exchanger.mMapView.getLatitudeSpan(), Exchanger.mMapView.getLongitudeSpan());

        // setting new map pos for query schedule
        queryManager.setLat(center.getLatitudeE6() / 1E6);
        queryManager.setLon(center.getLongitudeE6() / 1E6);
        queryManager.setDelta(delta / 1E6);
        queryManager.makeRequest();

    }

    @Override
    public void makeRequestForFavouriteDescipline() {
        disciplineLabel.setVisibility(View.VISIBLE);
        disciplineLabel.setText(disciplinesHandler.getDisplayNameForServerName(initialConfiguration
                .getFavouriteDiscipline()));

        queryManager.setDiscipline(initialConfiguration.getFavouriteDiscipline());
        queryManager.makeRequest();
    }

    /**
     * Does nothing unless push notifications are enabled in settings. With no registration id
     * stored, the device registers with the GCM sender id. Otherwise the GCM client is authorised
     * and asked to check the stored id against the app's current versionCode. A
     * NameNotFoundException for this package is swallowed, which skips that check.
     */
    private void setUpGCMStuff() {
        if (settingsConfiguration.getReceivePushNotifications()) {
            final GCMClient gcmClient = new GCMClient(this);
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            String regId = GCMRegistrar.getRegistrationId(this);

            if (regId.equals("")) {
                Log.d(TAG, "Not yet registered");
                GCMRegistrar.register(this, getResources().getString(R.string.GCM_SENDER_ID));
            } else {
                Log.v(TAG, "Already registered");
                Log.v(TAG, regId);
                try {
                    final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // TODO - consider checking with count of devices when
                    // consistence-check is OK?
                    final int versionCode = pInfo.versionCode;
                    gcmClient.authorize();
                    gcmClient.checkForConsistence(regId, versionCode);

                } catch (PackageManager.NameNotFoundException e) {
                    // This should not happen
                }
            }
        }
    }

    /**
     * On a fresh start the list is shown. After recreation the saved results and the last visible
     * fragment are brought back, and any saved tag other than "listFragment" shows the map.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The array comes back as Object[], so each element is cast into a new ActivityModel[]
            // instead of casting the array itself.
            Object[] activitiesNotCasted = (Object[]) savedInstanceState.getSerializable(ACTIVITIES_STORE_KEY);
            if (activitiesNotCasted != null) {
                ActivityModel[] activitiesRestored = new ActivityModel[activitiesNotCasted.length];
                for (int i = 0; i < activitiesNotCasted.length; i++) {
                    activitiesRestored[i] = (ActivityModel) activitiesNotCasted[i];
                }
                activities = activitiesRestored;
            }

            if (savedInstanceState.getString(LAST_VISIBLE_FRAGMENT_STORE_KEY).equals("listFragment")) {
                showFragment(mMyListFragment);
            } else {
                showFragment(mMapFragment);
            }
        } else {
            showFragment(mMyListFragment);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(ACTIVITIES_STORE_KEY, activities);
        savedInstanceState.putString(LAST_VISIBLE_FRAGMENT_STORE_KEY, mVisible.getTag());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets action bar navigation to its first item whenever the screen returns to the
        // foreground.
        getSupportActionBar().setSelectedNavigationItem(0);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mVisible.equals(mMapFragment)) {
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(false);
        } else {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case android.R.id.home:
            slidingMenu.toggle();
            return true;

        case R.id.ic_list:
            // With the menu open it is closed and the switch happens without the fade, so the two
            // animations do not overlap.
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
                showFragment(mMyListFragment, false);
            } else {
                showFragment(mMyListFragment);
            }
            // explicitly calling this to get properly enable disabled buttons
            // on action bar TODO - refactor this
            invalidateOptionsMenu();
            Analytics.trackEvent("ui_action", "change_find_view", "list");
            return true;

        case R.id.ic_map:
            // Set before the map is shown and never reset in this class, so filterActivitiesByMap
            // uses live map bounds from then on.
            mapInitialized = true;
            eventManager.fire(new MapInitializedEvent());
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
                showFragment(mMapFragment, false);
            } else {
                showFragment(mMapFragment);
            }
            // explicitly calling this to get properly enable disabled buttons
            // on action bar TODO - refactor this
            invalidateOptionsMenu();
            Analytics.trackEvent("ui_action", "change_find_view", "map");
            return true;

        case R.id.ic_create_activity:
            createNewActivity();
            Analytics.trackEvent("ui_action", "create_activity_clicked", "plus_button");
            return true;

        case R.id.ic_go_to_my_location:
            centerMapToMyLocation();
            break;

        case R.id.ic_go_to_location:
            setUpGoToLocationDialog();
            break;

        case R.id.ic_settings:
            startActivity(new Intent(this, MyPreferenceActivity.class));
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        queryManager.cancelRequests();
        Analytics.activityStop(this);
        saveAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Persists both spinners, the map centre in degrees and the zoom. Example: latitudeE6
     * 52,229,000 is stored as 52.229f; float keeps about seven significant digits.
     */
    private void saveAll() {
        GeoPoint center = Exchanger.mMapView.getMapCenter();
        float lastLat = (float) (center.getLatitudeE6() / 1E6);
        float lastLon = (float) (center.getLongitudeE6() / 1E6);
        int zoomLevel = Exchanger.mMapView.getZoomLevel();
        initialConfiguration.save(dateSpinner, timeSpinner, lastLat, lastLon, zoomLevel);

    }

    /**
     * Looks up each fragment by tag before creating it, so after recreation the instances kept by
     * the fragment manager are reused instead of duplicated. Both are hidden, leaving showFragment
     * to reveal one. The tags are the values saved and compared in the saved-state code.
     */
    private void setupFragments() {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        mMapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("mapFragment");

        if (mMapFragment == null) {
            mMapFragment = new MapFragment();
            ft.add(R.id.fragment_container, mMapFragment, "mapFragment");
        }
        ft.hide(mMapFragment);

        mMyListFragment = (ActivitiesListFragment) getSupportFragmentManager().findFragmentByTag("listFragment");

        if (mMyListFragment == null) {
            mMyListFragment = new ActivitiesListFragment();
            ft.add(R.id.fragment_container, mMyListFragment, "listFragment");
        }
        ft.hide(mMyListFragment);

        ft.commit();

    }

    /**
     * Each selection maps the position back to an Item through the same handler and the same true
     * flag given to setUpSpinner, stores its server representation as the date or time filter and
     * requests again.
     */
    private void setUpSpinners() {

        spinnersFactory.setUpSpinner(dateSpinner,
                datesHandler,
                initialConfiguration.getInitialDate(),
                true,
                new OnItemSelectedBaseListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        Analytics.trackEvent("ui_action", "filer_activities", "dates", position);

                        queryManager.setDate(datesHandler.getItemAtPosition(position, true)
                                .getServerRepresentation());

                        queryManager.makeRequest();
                    }

                });

        spinnersFactory.setUpSpinner(
                timeSpinner,
                timesHandler,
                initialConfiguration.getInitialTime(),
                true,
                new OnItemSelectedBaseListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        Analytics.trackEvent("ui_action", "filer_activities", "times", position);

                        queryManager.setTime(timesHandler
                                .getItemAtPosition(position, true)
                                .getServerRepresentation());

                        queryManager.makeRequest();
                    }

                });

    }

    /**
     * Default path with the fade animation; the key handler, the menu open listener and the state
     * restore use it.
     */
    private void showFragment(Fragment fragmentIn) {
        showFragment(fragmentIn, true);
    }

    /**
     * Returns early for null or for the fragment already shown, so repeated calls are harmless.
     * Otherwise it hides the previous fragment, shows the new one, records it in mVisible and
     * refreshes the menu.
     */
    private void showFragment(Fragment fragmentIn, boolean withAnimation) {

        if ((fragmentIn == null) || (mVisible != null && mVisible.equals(fragmentIn))) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (withAnimation) {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        if (fragmentIn.getClass().equals(MapFragment.class)) {
            // dismiss activity ddetails fragment if we're on map
            FragmentManager fm = getSupportFragmentManager();
            // popBackStack only queues a pop, so the count stays fixed during the loop and one pop
            // is queued per entry, clearing any details fragment stacked above the map.
            for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                fm.popBackStack();
            }
        }
        if (mVisible != null) {
            ft.hide(mVisible);
        }

        ft.show(fragmentIn)
                .commit();
        mVisible = fragmentIn;

        // invalidate option menu to hide or show + depending on currently shown
        // fragment ("create activity" button)
        invalidateOptionsMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back closes the sliding menu, or goes from the map back to the list
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (slidingMenu.isMenuShowing()) {
                slidingMenu.showContent();
                return true;
            } else {
                if (mVisible.getClass().equals(MapFragment.class)) {
                    showFragment(mMyListFragment);
                    // explicitly calling this to get properly enable disabled
                    // buttons on action bar
                    // TODO - refactor this
                    invalidateOptionsMenu();

                    return true;
                }
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public ActivityModel[] getActivities() {
        return activities;
    }

    @Override
    public void setActivities(ActivityModel[] freshActivities) {
        activities = freshActivities;
    }

    /**
     * Opens the editor for a new activity. With NO_HISTORY the editor is not kept in the back
     * stack once the user leaves it. The extras carry a model prefilled from the map and spinners,
     * an isNewActivity flag and the current zoom.
     */
    public void createNewActivity() {
        Intent detailsIntent = new Intent(this, EditDetailsActivity.class);

        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        detailsIntent.putExtra("activityDetails", buildNewModelActivity());
        detailsIntent.putExtra("isNewActivity", true);
        detailsIntent.putExtra("ZoomLevel", Exchanger.mMapView.getZoomLevel());

        startActivity(detailsIntent);

    }

    @Override
    public ActivityModel buildNewModelActivity() {
        GeoPoint center = Exchanger.mMapView.getMapCenter();

        ActivityModel activityModel = new ActivityModel();
        activityModel.setLon((center.getLongitudeE6()) / 1E6);
        activityModel.setLat((center.getLatitudeE6()) / 1E6);
        activityModel.setDiscipline(disciplineToBeSetInNewActivity);

        TimeModel timeModel = new TimeModel();
        TimeRange timeRange = new TimeRange();
        timeRange.setType(((Item) timeSpinner.getSelectedItem()).getServerRepresentation());
        timeModel.setTime(timeRange);
        TimeRange dateRange = new TimeRange();
        dateRange.setType(((Item) dateSpinner.getSelectedItem()).getServerRepresentation());
        timeModel.setDate(dateRange);

        activityModel.setTime(timeModel);

        return activityModel;
    }

    @Override
    public void centerMapToLastKnownLocation() {
        double lastLon = initialConfiguration.getInitialLon();
        double lastLat = initialConfiguration.getInitialLat();
        int zoomLevel = initialConfiguration.getInitialZoomLevel();
        GeoPoint center = new GeoPoint((int) (lastLat * 1E6), (int) (1E6 * lastLon));
        Exchanger.mMapView.getController().animateTo(center);
        Exchanger.mMapView.getController().setZoom(zoomLevel);
        makeRequest(center);
    }

    @Override
    public void centerMapToMyLocation() {
        centerMapToMyLocation(true);
    }

    /**
     * Uses only the network provider's last fix; when there is none, the map does not move and no
     * request is made. The flag picks between a smooth animateTo and a direct setCenter, and the
     * zoom comes from the zoomLevel field.
     */
    public void centerMapToMyLocation(boolean withAnimation) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastKnownLocation != null) {
            GeoPoint center = new GeoPoint((int) (lastKnownLocation.getLatitude() * 1E6), (int) ((lastKnownLocation.getLongitude()) * 1E6));

            if (withAnimation) {
                Exchanger.mMapView.getController().animateTo(center);
            } else {
                Exchanger.mMapView.getController().setCenter(center);
            }

            Exchanger.mMapView.getController().setZoom(zoomLevel);
            makeRequest(center);
        }
    }

    @Override
    public void animateMapTo(Rectangle rect) {
        LatLon center = rect.getCenter();
        GeoPoint centerGeo = new GeoPoint((int) (center.getLat() * 1E6), (int) (center
                .getLon() * 1E6));
        int spanLat = Math.abs((int) ((rect.getNe().getLat() - rect.getSw().getLat()) * 1E6 * 0.95f));
        int spanLon = Math.abs((int) ((rect.getNe().getLon() - rect.getSw().getLon()) * 1E6 * 0.95f));

        Exchanger.mMapView.getController().animateTo(centerGeo);
        Exchanger.mMapView.getController().zoomToSpan(spanLat, spanLon);
        makeRequest(centerGeo);
    }

    @Override
    public Rectangle getMapRect() {
        double latSpan = Exchanger.mMapView.getLatitudeSpan() / 1E6f;
        double lonSpan = Exchanger.mMapView.getLongitudeSpan() / 1E6f;
        double latCenter = Exchanger.mMapView.getMapCenter().getLatitudeE6() / 1E6f;
        double lonCenter = Exchanger.mMapView.getMapCenter().getLongitudeE6() / 1E6f;

        LatLon sw = new LatLon();
        sw.setLat(latCenter - 0.5 * latSpan);
        sw.setLon(lonCenter - 0.5 * lonSpan);
        LatLon ne = new LatLon();
        ne.setLat(0.5 * latSpan + latCenter);
        ne.setLon(0.5 * lonSpan + lonCenter);

        Rectangle rect = new Rectangle();
        rect.setNe(ne);
        rect.setSw(sw);
        return rect;
    }

    @Override
    public LatLon getMapCenter() {
        double latCenter = Exchanger.mMapView.getMapCenter().getLatitudeE6() / 1E6f;
        double lonCenter = Exchanger.mMapView.getMapCenter().getLongitudeE6() / 1E6f;

        LatLon center = new LatLon();
        center.setLat(latCenter);
        center.setLon(lonCenter);

        return center;
    }

    /**
     * RoboGuice calls this when a ReverseGeocodeDoneEvent is fired; the map animates there at a
     * fixed zoom of 12, not the zoomLevel field, and queries.
     */
    protected void handleReverseGeoDone(@Observes ReverseGeocodeDoneEvent reverseGeocodeDoneEvent) {
        // If geolocation succeeded, animate to new location
        GeoPoint center = new GeoPoint((int) (reverseGeocodeDoneEvent.getLatitude() * 1E6),
                (int) (reverseGeocodeDoneEvent.getLongitude() * 1E6));
        Exchanger.mMapView.getController().animateTo(center);
        Exchanger.mMapView.getController().setZoom(12);
        makeRequest(center);

    }

    /**
     * RoboGuice calls this for GeocodeFailEvent; only a short toast is shown and the map stays
     * where it is.
     */
    protected void handleFaildGeolocation(@Observes GeocodeFailEvent geocodeFailEvent) {
        Toast.makeText(this, R.string.localization_not_decoded_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void addListenerToQueryManager(ActivitiesUpdatedListener listener) {
        queryManager.addListener(listener);
    }

    /**
     * Yes opens InviteFriendsActivity without changing the stored reminder choice. Remind me later
     * stores true and No stores false through setRemindMeAboutInvitingFrineds.
     */
    private void doYouWantToInviteFriendsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final FindActivityActivity activity = this;
        builder.setMessage(getString(R.string.invite_friends_text)).setCancelable(true)
                .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Analytics
                        Analytics.trackEvent("ui_action", "invite_friends", "yes");

                        final Intent inviteFriendsIntent = new Intent(activity, InviteFriendsActivity.class);
                        startActivity(inviteFriendsIntent);

                    }
                })
                .setNeutralButton(getResources().getText(R.string.remind_me_later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Analytics
                                Analytics.trackEvent("ui_action", "invite_friends", "remind_me_later");

                                // save to conf
                                socialConfiguration.setRemindMeAboutInvitingFrineds(true);
                                return;
                            }
                        })
                .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Analytics
                        Analytics.trackEvent("ui_action", "invite_friends", "no");

                        // save to conf
                        socialConfiguration.setRemindMeAboutInvitingFrineds(false);
                        return;
                    }
                });
        final AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Yes opens the store page for this app's package through a market URI and stops further
     * reminders. Remind me later keeps them and No stops them.
     */
    private void doYouWantToRateOnGooglePlayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.rate_on_google_play_question)).setCancelable(true)
                .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Analytics
                        Analytics.trackEvent("ui_action", "rate_on_gp", "yes");

                        final Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

                        startActivity(rateAppIntent);

                        // save to conf
                        socialConfiguration.setRemindMeAboutRatingonGoolePlay(false);

                        return;
                    }
                })
                .setNeutralButton(getResources().getText(R.string.remind_me_later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Analytics
                                Analytics.trackEvent("ui_action", "rate_on_gp", "remind_me_later");

                                // save to conf
                                socialConfiguration.setRemindMeAboutRatingonGoolePlay(true);

                                return;
                            }
                        })
                .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Analytics
                        Analytics.trackEvent("ui_action", "rate_on_gp", "no");

                        // save to conf
                        socialConfiguration.setRemindMeAboutRatingonGoolePlay(false);

                        return;
                    }
                });
        final AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    public DatesHandler getDatesHandler() {
        return datesHandler;
    }

    @Override
    public InitialConfiguration getInitialConfiguration() {
        return initialConfiguration;
    }

    @Override
    public TimesHandler getTimesHandler() {
        return timesHandler;
    }

    @Override
    public void toggleSlidingMenu() {
        slidingMenu.toggle();
    }

    @Override
    public DisciplinesHandler getDisciplinesHandler() {
        return disciplinesHandler;
    }

    @Override
    public void updateFavouriteDiscipline(String serverRepresentation) {
        initialConfiguration.updateFavouriteDiscipline(serverRepresentation);
        disciplineToBeSetInNewActivity = serverRepresentation;
    }

    @Override
    public void filterActivitiesByMap(ActivityModel[] activities) {
        // get a current map spans
        Rectangle rect = getMapRect();
        
        if (!mapInitialized){ // map not shown yet: use an area around the last known location
            double lastLon = initialConfiguration.getInitialLon();
            double lastLat = initialConfiguration.getInitialLat();
            // The corners from getMapRect are overwritten with a box 1.5 degrees each way.
            // Example: a saved position of 52.0, 21.0 gives sw 50.5, 19.5 and ne 53.5, 22.5.
            rect.getSw().setLat(lastLat - 1.5);
            rect.getSw().setLon(lastLon - 1.5);
            rect.getNe().setLat(lastLat + 1.5);
            rect.getNe().setLon(lastLon + 1.5);
        }
        // set each activity visible or not
        for (ActivityModel activity : activities) {
            double lat = activity.getLat();
            double lon = activity.getLon();

            activity.setVisible(rect.contains(lat, lon));

        }

    }

    @Override
    public boolean isMapInitialized() {
        return mapInitialized;
    }

}
