/*
 * Shows activities and bookmarks on the MapView shared through FindActivityActivity.Exchanger and
 * turns map gestures into activity queries. onAttach stores the host as ActivitiesQueryProvider.
 * onActivityCreated replaces the map's overlays with a gesture detector, the activities overlay
 * and the bookmark overlay. onStart registers a listener whose success path stores the fetched
 * array in the provider and rebuilds the markers from it. Between onResume and onPause a Runnable
 * polls the zoom level, and a zoom change, like a fling, triggers a new request. A long press
 * offers to create an activity at the pressed point, and bookmark events keep a list that is drawn
 * as red rectangles.
 */
package com.prirelio.android.ui.find.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.BookmarkModel;
import com.prirelio.android.model.Rectangle;
import com.prirelio.android.ui.details.edit.EditDetailsActivity;
import com.prirelio.android.ui.find.ActivitiesQueryProvider;
import com.prirelio.android.ui.find.ActivitiesUpdatedListener;
import com.prirelio.android.ui.find.FindActivityActivity;
import com.prirelio.android.ui.user.events.BookmarkCreatedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarkDeletedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarksReceivedSuccessEvent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.event.Observes;
import roboguice.inject.InjectResource;

public class MapFragment extends RoboSherlockFragment {

	public static final String TAG = "mapFragment";

    @InjectResource(R.string.cannot_retrieve_activities)
    String cannotRetrieveActivitiesMessage;

    @InjectResource(R.string.create_activity_text_query)
    String createActivityTextQuery;

	/**
	 * Delay in milliseconds between zoom level checks.
	 */
	public static final int zoomCheckingDelay = 500;
    private List<Overlay> listOfOverlays;
    private ActivitiesOverlay<ActivityOverlayItem> itemizedOverlay;
    @InjectResource(R.drawable.marker)
    private Drawable defaultMarker;
    private Drawable markerOpen;
    private Drawable markerPast;
    private Drawable markerCanceled;
    private ActivitiesQueryProvider activitiesQueryProvider;
    /**
     * Bound to the looper of the thread that constructs the fragment, so zoomChecker runs there.
     */
    private Handler handler = new Handler();
    private BookmarkOverlay bookmarkOverlay;
    /**
     * Starts empty and is replaced when bookmarks are received; the delete and create handlers
     * edit it in place.
     */
    private List<BookmarkModel> bookmarkModels = new ArrayList<BookmarkModel>();

    /**
     * -1 means "not read yet"; the first poll only records the level and sends no request.
     */
    int lastZoomLevel = -1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps fields such as bookmarkModels and lastZoomLevel across
        // configuration changes, while onActivityCreated still runs again and rebuilds the
        // overlays.
        setRetainInstance(true);
    }

    public void onResume() {
        super.onResume();
        // Starts the polling loop; zoomChecker reposts itself, so it keeps running until onPause
        // removes it.
        handler.postDelayed(zoomChecker, zoomCheckingDelay);
    }

    public void onPause() {
        super.onPause();
        handler.removeCallbacks(zoomChecker);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        markerPast = this.getResources().getDrawable(R.drawable.marker_grey);
        markerCanceled = this.getResources().getDrawable(R.drawable.marker_yellow);
        markerOpen = this.getResources().getDrawable(R.drawable.marker);
        // The MapView is shared, so earlier overlays are cleared first; without that, each
        // recreation would stack another copy of every overlay.
        listOfOverlays = FindActivityActivity.Exchanger.mMapView.getOverlays();
        listOfOverlays.clear();
        // Overlays draw in list order, so bookmark rectangles are drawn above the activity
        // markers.
        listOfOverlays.add(new MapGestureDetectorOverlay(new MyOnGestureListener()));
        itemizedOverlay = new ActivitiesOverlay<ActivityOverlayItem>(defaultMarker, FindActivityActivity.Exchanger.mMapView);
		listOfOverlays.add(itemizedOverlay);
        bookmarkOverlay = new BookmarkOverlay();
        listOfOverlays.add(bookmarkOverlay);
    }

    private MapMarkersActivitiesListener mapMarkersActivitiesListener = new MapMarkersActivitiesListener();

    class MapMarkersActivitiesListener extends ActivitiesUpdatedListener {
		@Override
        public void beforeFetchBegins() {
            // getSherlockActivity() is null while the fragment is detached, hence the check before
            // touching the progress indicator.
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null) {
                activity.setSupportProgressBarIndeterminateVisibility(true);
            }
        }

        public void onActivitiesFetched(ActivityModel[] activities) {
            // Stored first because refreshActivitiesMarkers reads the activities back from the
            // provider, not from this parameter.
            activitiesQueryProvider.setActivities(activities);
            refreshActivitiesMarkers();
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null) {
                activity.setSupportProgressBarIndeterminateVisibility(false);
            }
		}

        public void onActivitiesFetchedFailure() {
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null) {
                activity.setSupportProgressBarIndeterminateVisibility(false);
            }
            // With the fragment detached, getActivity() is null and Toast.makeText throws; the
            // failure is logged instead of crashing.
            try {
                Toast.makeText(getActivity(), cannotRetrieveActivitiesMessage, Toast.LENGTH_SHORT).show();
            } catch (NullPointerException e) {
                Log.e(TAG, "Null pointer in activities fetched failure on showing toast");
            }
        }

	}

    public void onStart() {
        super.onStart();
        // Relies on onAttach having set activitiesQueryProvider; the fragment's one listener is
        // added only if the query manager does not hold it yet.
        activitiesQueryProvider.addListenerToQueryManager(mapMarkersActivitiesListener);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ActivitiesQueryProvider fails here with a
        // ClassCastException.
        activitiesQueryProvider = (ActivitiesQueryProvider) activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment's view is the shared MapView itself, not a newly inflated layout.
        FindActivityActivity.Exchanger.mMapView.setClickable(true);
        FindActivityActivity.Exchanger.mMapView.setBuiltInZoomControls(true);
        return FindActivityActivity.Exchanger.mMapView;
    }

    // Polls the zoom level and requests activities for the map center when it changes
    private Runnable zoomChecker = new Runnable() {
        @Override
        public void run() {
            if (lastZoomLevel == -1) {
                lastZoomLevel = FindActivityActivity.Exchanger.mMapView.getZoomLevel();
            }
            // Example: with lastZoomLevel 12 and the map now at 13, a request is made for the
            // current map centre and lastZoomLevel becomes 13.
            if (FindActivityActivity.Exchanger.mMapView.getZoomLevel() != lastZoomLevel) {
                activitiesQueryProvider.makeRequest(FindActivityActivity.Exchanger.mMapView.getMapCenter());
                lastZoomLevel = FindActivityActivity.Exchanger.mMapView.getZoomLevel();
            }
            // Removing pending posts first keeps only one zoomChecker queued, even if onResume has
            // also posted one.
            handler.removeCallbacks(zoomChecker);
            handler.postDelayed(zoomChecker, zoomCheckingDelay);
        }
    };

    class MyOnGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            final Projection p = FindActivityActivity.Exchanger.mMapView.getProjection();
            // Centres the map on the tapped pixel before zooming in; the zoom change is then
            // picked up by the next zoomChecker poll, which requests activities.
            FindActivityActivity.Exchanger.mMapView.getController().setCenter(p.fromPixels(x, y));
            FindActivityActivity.Exchanger.mMapView.getController().zoomIn();
            return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Queries around the point where the fling ended (e2), not around the map centre after
			// the fling.
			GeoPoint p = FindActivityActivity.Exchanger.mMapView.getProjection().fromPixels((int)e2.getX(), (int)e2.getY());
            activitiesQueryProvider.makeRequest(p);
            Log.d("GESTURE", "FLING");
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
            handleLongPressOnMap(e);
            Analytics.trackEvent("ui_action", "touch_on_map", "long_press");
        }

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
            Analytics.trackEvent("ui_action", "touch_on_map", "single_tap_up");
            return false;
        }

    }

    protected void handleLongPressOnMap(MotionEvent motionEvent) {
        // Converted to a GeoPoint now and captured as final, so the Yes button uses the pressed
        // point even though it runs later.
        final GeoPoint longpressLocation = FindActivityActivity.Exchanger.mMapView.getProjection().fromPixels((int)motionEvent.getX(), (int)motionEvent.getY());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(createActivityTextQuery)
                .setCancelable(true)
                .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Analytics.trackEvent("ui_action", "create_activity_on_map", "yes");
                        Intent detailsIntent = new Intent(getActivity(), EditDetailsActivity.class);
                        // NO_HISTORY keeps the edit screen out of the back stack once the user
                        // leaves it.
                        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        ActivityModel activityModel = activitiesQueryProvider.buildNewModelActivity();
                        // Dividing by a double turns microdegrees into degrees without integer
                        // truncation, e.g. 52520000 / 1000000.0 = 52.52.
                        activityModel.setLon(longpressLocation.getLongitudeE6() / 1000000.0);
                        activityModel.setLat(longpressLocation.getLatitudeE6() / 1000000.0);
                        detailsIntent.putExtra("activityDetails", activityModel);
                        detailsIntent.putExtra("isNewActivity", true);
                        detailsIntent.putExtra("ZoomLevel", FindActivityActivity.Exchanger.mMapView.getZoomLevel());
                        startActivity(detailsIntent);
                    }
                })
                .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Analytics.trackEvent("ui_action", "create_activity_on_map", "no");
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void refreshActivitiesMarkers() {
        // Balloons are hidden before the items are cleared, so no open balloon points at an item
        // that has been removed.
        itemizedOverlay.hideAllBalloons();
		itemizedOverlay.clear();
		ActivityModel[] activities = activitiesQueryProvider.getActivities();
		for (ActivityModel activity : activities) {
			// Degrees become microdegrees through a truncating cast, e.g. 52.5200007 becomes
			// 52520000.
			GeoPoint point = new GeoPoint((int)(activity.getLat() * 1e6),
                    (int) (activity.getLon() * 1e6));
            Drawable marker;
            // Only "past" and "canceled" get their own markers; every other status gets the open
            // marker, and a null status throws here.
            if (activity.getStatus().equals("past")) {
                marker = markerPast;
			} else if (activity.getStatus().equals("canceled")) {
                marker = markerCanceled;
			} else {
                marker = markerOpen;
			}
			ActivityOverlayItem overlayItem = new ActivityOverlayItem(point, activity, marker);
			itemizedOverlay.addOverlay(overlayItem);
		}
        // Both calls request a redraw; postInvalidate also works when called from a thread other
        // than the UI thread.
        FindActivityActivity.Exchanger.mMapView.invalidate();
        FindActivityActivity.Exchanger.mMapView.postInvalidate();
	}

    protected void handleBookmarkFetched(@Observes BookmarksReceivedSuccessEvent bookmarksReceivedSuccessEvent) {
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
        // remove and add in the handlers below would throw on it.
        bookmarkModels = new ArrayList<BookmarkModel>(Arrays.asList(bookmarksReceivedSuccessEvent.getBookmarks()));
    }

    protected void handleBookmarkDeleted(@Observes BookmarkDeletedSuccessEvent event){
        // bookmarkModels starts empty, so a delete or create before the bookmarks are received
        // changes that empty list.
        Log.d(TAG, "Bookmark deleted! # " + bookmarkModels.size());
        // Removes the first bookmark equal to the event's bookmark; with no match, the list is
        // unchanged.
        bookmarkModels.remove(event.getBookmarkModel());
        FindActivityActivity.Exchanger.mMapView.invalidate();
        FindActivityActivity.Exchanger.mMapView.postInvalidate();

    }

    protected void handleBookmarkCreated(@Observes BookmarkCreatedSuccessEvent bookmarkCreatedSuccessEvent) {
        Log.d(TAG, "Bookmark created! # " + bookmarkModels.size());
        bookmarkModels.add(bookmarkCreatedSuccessEvent.getBookmarkModel());
        FindActivityActivity.Exchanger.mMapView.invalidate();
        FindActivityActivity.Exchanger.mMapView.postInvalidate();
    }


    /**
     * A single static Paint is reconfigured on every drawRect call and shared by all instances.
     */
    private static final Paint mPaintStroke = new Paint();

    class BookmarkOverlay extends Overlay {

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);

            for (BookmarkModel bookmark : bookmarkModels) {
                drawRect(canvas, mapView, shadow, bookmark.getRect());
            }

        }

        private void drawRect(Canvas canvas, MapView mapView, boolean shadow, Rectangle rect) {

            super.draw(canvas, mapView, shadow);

            mPaintStroke.setDither(true);
            mPaintStroke.setColor(Color.RED);
            mPaintStroke.setStyle(Paint.Style.STROKE);
            mPaintStroke.setStrokeJoin(Paint.Join.MITER);
            mPaintStroke.setStrokeCap(Paint.Cap.SQUARE);

            mPaintStroke.setStrokeWidth(3);
            // The alpha is set after setColor because setColor(Color.RED) resets the alpha to
            // fully opaque.
            mPaintStroke.setAlpha(50);

            // The south-west corner gives the bottom-left pixel and the north-east corner gives
            // the top-right pixel once projected.
            GeoPoint gP1 = new GeoPoint((int)(rect.getSw().getLat()*1000000),(int)(rect.getSw().getLon()*1000000));
            GeoPoint gP2 = new GeoPoint((int)(rect.getNe().getLat()*1000000),(int)(rect.getNe().getLon()*1000000));

            Point p1 = new Point();
            Point p2 = new Point();
            Path path = new Path();

            Projection projection = FindActivityActivity.Exchanger.mMapView.getProjection();
            projection.toPixels(gP1, p1);
            projection.toPixels(gP2, p2);

            // Only the outer sides are clamped to 5 px beyond the canvas; e.g. on a 480x800
            // canvas, a south-west pixel at (-3000, 1200) becomes (-5, 805).
            p1.x = Math.max(p1.x, -5);
            p1.y = Math.min(p1.y, canvas.getHeight() + 5);
            p2.x = Math.min(p2.x, canvas.getWidth() + 5);
            p2.y = Math.max(p2.y, -5);
            // Traces the corners bottom-left, top-left, top-right and bottom-right, then back to
            // the start, giving a closed outline.
            path.moveTo(p1.x, p1.y);
            path.lineTo(p1.x, p2.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p2.x, p1.y);
            path.lineTo(p1.x, p1.y);
            canvas.drawPath(path, mPaintStroke);
        }


    }

}
