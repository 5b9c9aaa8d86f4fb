/*
 * Runs Android Geocoder lookups off the UI thread and reports results as RoboGuice events.
 * geocode() turns coordinates into one joined address string and fires GeocodeDoneEvent, or
 * GeocodeFailEvent on an exception. reverseGeo() turns a place name into an Address while a
 * progress dialog shows, then fires ReverseGeocodeDoneEvent or GeocodeFailEvent. Both tasks use
 * the one Geocoder and Context set by the injected constructor, and each call builds a new task.
 */
package com.prirelio.android.commons;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.prirelio.android.R;
import com.prirelio.android.ui.details.events.ReverseGeocodeDoneEvent;
import com.google.inject.Inject;

import java.util.List;

import roboguice.event.EventManager;
import roboguice.util.RoboAsyncTask;

public class GeocodingService {

	private static final String TAG = "GeocodingService";

	@Inject
	protected EventManager eventManager;
	
	private Geocoder geocoder;
	private Context context;
	
	   
    @Inject
	public  GeocodingService(Context context) {
        geocoder = new Geocoder(context);
        this.context = context;
 	}
    
    public void geocode(double lat, double lon) {
    	new GeocodeTask(context, lat, lon).execute();
    }
    
    public void reverseGeo(String locationName) {
    	new ReverseGeocodingTask(context, locationName).execute();
    }
    
	/**
	 * Appends every address line followed by a space. For example, lines "1 Main St" and
	 * "Springfield" give "1 Main St Springfield ", and an address with no lines gives "".
	 */
	public static String addressToString(Address address) {
		StringBuilder sb = new StringBuilder();
		
		// getMaxAddressLineIndex() is the last valid index, or -1 when there are no lines
		int numberOfLines = address.getMaxAddressLineIndex();
		for(int i = 0; i <= numberOfLines; i++) {
			sb.append(address.getAddressLine(i));
			sb.append(" ");
		}
		
		return sb.toString();
	}
	
	/**
	 * An inner, non-static class, so call() uses the outer geocoder and onSuccess fires through
	 * the outer eventManager.
	 */
	class GeocodeTask extends RoboAsyncTask<String> {
		protected double lat;
		protected double lon;
		

		public GeocodeTask(Context context, double lat, double lon) {
			super(context);
			this.lat = lat;
			this.lon = lon;
		}


		@Override
		public String call() throws Exception {
			
            //Geocode in a separate thread
            List<Address> foundGeocode = geocoder.getFromLocation(lat, lon, 1);
            // Stays empty when no address matches (an empty list or null), so GeocodeDoneEvent can
            // carry "" instead of a failure.
            String result = "";
			if (foundGeocode != null && foundGeocode.size() > 0) {
                result = addressToString(foundGeocode.get(0));
            }
			
			return result;
		}
		
		@Override
		protected void onSuccess(String result) {
			
			eventManager.fire(new GeocodeDoneEvent(result));
		}
		
		/**
		 * An IOException from Geocoder, for example when the network or backend is unavailable,
		 * ends here and not in onSuccess.
		 */
		@Override
		protected void onException(Exception e) {
			eventManager.fire(new GeocodeFailEvent());
		}
	}
	
	/**
	 * Declares its own injected eventManager, which hides the outer field of the same name, so
	 * this task fires its events through its own field.
	 */
	class ReverseGeocodingTask extends RoboAsyncTask<Address> {

		@Inject
		protected EventManager eventManager;
		protected ProgressDialog dialog;
		protected String searchLocaton;

		public ReverseGeocodingTask(Context context, String searchLocaton) {
			super(context);
			// The dialog is built in the constructor, on the caller's thread, and shown in
			// onPreExecute before call() starts.
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.finding_location_loading));

			this.searchLocaton = searchLocaton;
		}


		@Override
		public Address call() throws Exception {
			
            //Geocode in a separate thread
			List<Address> foundGeocode = geocoder.getFromLocationName(searchLocaton, 1);
			// An empty match list is turned into an exception so that it takes the onException
			// path and fires GeocodeFailEvent, unlike GeocodeTask, which reports "".
			if(foundGeocode.isEmpty( )){
				Log.d(TAG, "No geocode found");
				throw new Exception("No Coordinates found for the given name");
			}
			else {
				return foundGeocode.get(0);
			}
		}
		
		@Override
		protected void onPreExecute() {
			dialog.show();
		}
		
		@Override
		protected void onSuccess(Address address) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			eventManager.fire(new ReverseGeocodeDoneEvent(address));
		}

		@Override
		protected void onException(Exception e) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			eventManager.fire(new GeocodeFailEvent());
		}

		/**
		 * Runs after either onSuccess or onException; the isShowing check makes a second dismiss
		 * harmless.
		 */
		@Override
		protected void onFinally() {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
