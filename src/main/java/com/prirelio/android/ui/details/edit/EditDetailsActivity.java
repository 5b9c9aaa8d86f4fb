/*
 * Lets the user create or edit an activity's location, discipline, date, time and description, and
 * choose whether to share a new one on Facebook. onCreate picks creation or edition from whether
 * the model has an id. It then geocodes the model's coordinates to fill the location label and
 * draws a static map. Accepting copies the form into the model. If the location text was edited, a
 * reverse geocode runs first and its event handler saves; otherwise the save starts at once. The
 * two flags userChangedLocationText and saveAfterReverseGeocode tie the text watcher, the
 * geocoding events and the save together, and the client's success or failure events finish the
 * screen or show a toast.
 */
package com.prirelio.android.ui.details.edit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.prirelio.android.R;
import com.prirelio.android.api.DetailsEditClient;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.commons.GeocodeDoneEvent;
import com.prirelio.android.commons.GeocodeFailEvent;
import com.prirelio.android.commons.GeocodingService;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.time.TimeModel;
import com.prirelio.android.model.time.TimeRange;
import com.prirelio.android.resources.DateTimeStringResolver;
import com.prirelio.android.resources.DatesHandler;
import com.prirelio.android.resources.DisciplinesHandler;
import com.prirelio.android.resources.TimesHandler;
import com.prirelio.android.resources.models.Item;
import com.prirelio.android.resources.models.TimeRangeItem;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.details.DetailsActivity;
import com.prirelio.android.ui.details.GoogleMapsStaticUrlBuilder;
import com.prirelio.android.ui.details.UserSharingPrefsStore;
import com.prirelio.android.ui.details.events.DetailsActivityFailureEvent;
import com.prirelio.android.ui.details.events.DetailsActivitySuccessEvent;
import com.prirelio.android.ui.details.events.ReverseGeocodeDoneEvent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import roboguice.event.Observes;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class EditDetailsActivity extends RoboSherlockFragmentActivity {

	private static final String TAG = "EditDetailsActivity";
	
	/**
	 * Mutated in place by the form and the geocoding handlers, then sent to the client as is.
	 */
	@InjectExtra("activityDetails") ActivityModel activityModel;
	/**
	 * Chooses the request kind passed to client.request and the success path. It is separate from
	 * isCreation, which onCreate derives from a null id.
	 */
	@InjectExtra("isNewActivity") boolean isNewActivity;
	/**
	 * Optional extra; onCreate falls back to 12 when it is absent.
	 */
	@InjectExtra(optional = true, value = ZOOM_LEVEL) Integer zoomLevel;
	
	@InjectView(R.id.location_text) TextView locationText;

	@InjectView(R.id.disciplines_spinner_in_details) Spinner disciplinesSpinner;

	@InjectView(R.id.date_content) TextView dateText;
	@InjectView(R.id.dates_spinner_in_details) Spinner datesSpinner;
	@InjectView(R.id.times_spinner_in_details) Spinner timesSpinner;
	@InjectView(R.id.time_content) TextView timeText;

	@InjectView(R.id.et_location) EditText editLocation;
	@InjectView(R.id.et_description) EditText editDescription;
	@InjectView(R.id.location_image) ImageView locationImage;
	@InjectView(R.id.share_checkbox) CheckBox shareCheckbox;
	
	@Inject SpinnersFactoryEdit spinnersFactory;
	@Inject DetailsEditClient client;
	@Inject GeocodingService geocodingService;
	@Inject DatesHandler datesHandler;
	@Inject TimesHandler timesHandler;
    @Inject DisciplinesHandler disciplinesHandler;

    @InjectResource(R.string.saving_activity_details_message) String savingMessage;
    @InjectResource(R.string.update_failed_message) String updateFailedMessage;
    
    /**
     * Created on the first onCreateOptionsMenu and reused afterwards.
     */
    MenuInflater inflater;
    /**
     * Measured once on the first updateMap and reused to size every later map.
     */
    DisplayMetrics metrics; 
    /**
     * Shown while a save request runs; dismissed on success, failure or destroy.
     */
    ProgressDialog dialog;
    
    /**
     * Set by every change to editLocation, including programmatic setText calls. The geocoding
     * handlers clear it afterwards, so only real edits trigger the reverse geocode on accept.
     */
    boolean userChangedLocationText = false;
    /** Set when accept waits for the reverse geocode of the typed location before saving. */
    boolean saveAfterReverseGeocode = false;
	
	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
	 */
	public static final String DISCIPLINE_KEY = "DISCIPLINE_KEY";
	public static final String TIME_KEY = "TIME_KEY";
	public static final String TIME_OBJECT_KEY = "TIME_OBJECT_KEY";
	public static final String DESCRIPTION_KEY = "EXACT_DATE_SELECTED_KEY";
	public static final String DATE_KEY = "DATE_KEY";
	public static final String DATE_OBJECT_KEY = "DATE_OBJECT_KEY";
    /**
     * Extra handed to DetailsActivity with the checkbox state after a successful creation.
     */
    public static final String PLEASE_SHARE_ON_FB = "PleaseShareOnFacebookKey";

	/**
	 * Server string of the time item that carries explicit start and end times; it is sent as a
	 * "range" type instead.
	 */
	public static final String EXACT_TIME_TYPE = "exact";
	public static final String ZOOM_LEVEL = "ZoomLevel";
	
	/**
	 * Set only in onCreate, before any spinner exists; save/restore and updateActivityModelState
	 * read it to decide whether the date spinner is in play.
	 */
	boolean isCreation = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_edit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
        if (this.activityModel.getDescription() != null) {
            this.editDescription.setText(this.activityModel.getDescription());
        }
        
		if (zoomLevel == null) zoomLevel = 12;
		if (activityModel.getId() == null) {
		    isCreation = true;
			setUpCreation();
		} else {
			setUpEdition();
            if (activityModel.getLocationZoom() != null) {
                zoomLevel = activityModel.getLocationZoom();
            }
		}
		
		activityModel.setLocationZoom(zoomLevel);
		
		setUpLocationEditText();
		
		dialog = new ProgressDialog(this);
		dialog.setMessage(savingMessage);
		
		// The GeocodeDoneEvent from this call arrives in handleDoneGeolocation, which replaces the
		// raw "lat, lon" text set below with the decoded name.
		geocodingService.geocode(activityModel.getLat(), activityModel.getLon());
		locationText.setText(activityModel.getLat() + ", " + activityModel.getLon());
        updateMap();
        
        // Tapping the read-only label swaps it for the editable location field.
        locationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Analytics.trackEvent("ui_action",
			            "editing_activity_touch",
			            "location");
				editLocation.setVisibility(View.VISIBLE);
				locationText.setVisibility(View.GONE);
			}
		});
		
		// Only Facebook users see the checkbox, and toggling it persists the preference. For
		// everyone else the preference is forced off and the box unchecked, so a successful
		// creation always passes false for PLEASE_SHARE_ON_FB.
		if (AuthSessionStore.getUser(this).isLoggedInViaFacebook()) {
		    final Context activity = this;
		    shareCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            UserSharingPrefsStore.setShareOnCreation(isChecked, activity);
		            Analytics.trackEvent(
		                       "ui_action",
		                       "change_sharing_activity_on_edit", 
		                       String.valueOf(isChecked));
		        }
		    });
		} else {
		    UserSharingPrefsStore.setShareOnCreation(false, this);
		    shareCheckbox.setChecked(false);
		    shareCheckbox.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores both positions and the selected Item objects. Restore copies each saved item's
	 * display and server strings back onto the adapter item at the saved position, so those
	 * strings survive along with the index; with no selection, position 0's item is stored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(DESCRIPTION_KEY, editDescription.getText().toString());
	    outState.putInt(DISCIPLINE_KEY, disciplinesSpinner.getSelectedItemPosition());
	    outState.putInt(TIME_KEY, timesSpinner.getSelectedItemPosition());
	    outState.putInt(DATE_KEY, datesSpinner.getSelectedItemPosition());

	    // The date spinner is shown only when creating, so its item is saved only then.
	    if (isCreation) {
            Item dateItem = (Item) datesSpinner.getSelectedItem();
            if (dateItem == null) {
                dateItem = (Item) datesSpinner.getItemAtPosition(0);
            }
	        outState.putSerializable(DATE_OBJECT_KEY, dateItem);
	    }
	    
        Item timeItem = (Item) timesSpinner.getSelectedItem();
        if (timeItem == null) {
            timeItem = (Item) timesSpinner.getItemAtPosition(0);
        }
	    outState.putSerializable(TIME_OBJECT_KEY, timeItem);
	}
	
	/**
	 * Android calls this after onStart, so the spinners already have adapters from onCreate and
	 * setUpSpinner when the positions and strings are applied.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		editDescription.setText(savedInstanceState.getString(DESCRIPTION_KEY));
		disciplinesSpinner.setSelection(savedInstanceState.getInt(DISCIPLINE_KEY));
		datesSpinner.setSelection(savedInstanceState.getInt(DATE_KEY));
		timesSpinner.setSelection(savedInstanceState.getInt(TIME_KEY));

	    // Mirrors onSaveInstanceState: the date item exists in the bundle only for a creation.
	    if (isCreation) {
            Item dateItem = (Item) savedInstanceState.getSerializable(DATE_OBJECT_KEY);
	        ((Item) datesSpinner.getAdapter().getItem(savedInstanceState.getInt(DATE_KEY)))
	            .setDisplayString(dateItem.getDisplayRepresentation());
	        ((Item) datesSpinner.getAdapter().getItem(savedInstanceState.getInt(DATE_KEY)))
	            .setServerString(dateItem.getServerRepresentation());
	    }
	    
        Item timeItem = (Item) savedInstanceState.getSerializable(TIME_OBJECT_KEY);
        ((Item) timesSpinner.getAdapter().getItem(savedInstanceState.getInt(TIME_KEY)))
            .setDisplayString(timeItem.getDisplayRepresentation());
        ((Item) timesSpinner.getAdapter().getItem(savedInstanceState.getInt(TIME_KEY)))
            .setServerString(timeItem.getServerRepresentation());
    }
	

    @Override
	public void onStart() {
		super.onStart();
		// Set up once, so returning to the screen keeps the user's selections.
		if (disciplinesSpinner.getAdapter() == null)
			setUpSpinner();
		Analytics.activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
        Analytics.activityStop(this);
	}

	/**
	 * The date spinner preselects the first date item unless the model already has a date whose
	 * type is not "range". In that case the type string itself is the preselection; a "range" date
	 * falls back to the first item.
	 */
	private void setUpCreation() {
		datesSpinner.setVisibility(View.VISIBLE);
		timesSpinner.setVisibility(View.VISIBLE);
		String creationDatePreloadString = datesHandler.getItemAtPosition(0, true).getServerRepresentation();
		if (activityModel.getTime() != null
		        && activityModel.getTime().getDate() != null 
		        && !activityModel.getTime().getDate().getType().equals("range")) {
			creationDatePreloadString = activityModel.getTime().getDate().getType();
		}
		shareCheckbox.setChecked(UserSharingPrefsStore.getShareOnCreation(this));
		spinnersFactory.setUpDatesEditSpinner(datesSpinner, datesHandler, creationDatePreloadString, true);
	}
	
	/**
	 * Dates cannot change on an existing activity, so the spinner is replaced by formatted text
	 * whose tap only shows an explanatory toast.
	 */
	private void setUpEdition() {
		datesSpinner.setVisibility(View.GONE);
		dateText.setVisibility(View.VISIBLE);
		shareCheckbox.setChecked(false);
		shareCheckbox.setVisibility(View.GONE);
        final Context activity = this;
		dateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            Analytics.trackEvent("ui_action",
	                       "editing_activity_touch",
	                       "date");
				Toast.makeText(activity , R.string.cannot_edit_dates_message ,Toast.LENGTH_LONG).show();
			}
		});

		dateText.setText(DateTimeStringResolver.getFormatedDate(activityModel, this));
		timesSpinner.setVisibility(View.VISIBLE);
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending requests are cancelled so their success or failure events do not reach an
		// activity that has been destroyed; the save dialog goes with it.
		client.cancelRequests();
		if (dialog.isShowing()) dialog.dismiss();
	}

	/**
	 * Losing focus starts a reverse geocode of the typed text so the map updates before saving;
	 * any text change marks the location as user-edited.
	 */
	private void setUpLocationEditText() {
		editLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					geocodingService.reverseGeo(editLocation.getText().toString());
				}
			}
		});
		editLocation.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				userChangedLocationText  = true; 
			}
		});
	}


	/**
	 * The discipline spinner preselects the model's discipline, or the first entry when it has
	 * none. The time spinner uses the same "non-range type or first item" rule as the dates.
	 */
	private void setUpSpinner() {
	    String selectedDiscipline = activityModel.getDiscipline() == null ? disciplinesHandler.getItemAtPosition(0, false).getServerRepresentation() : activityModel.getDiscipline();
	    
		spinnersFactory.setUpSpinner(disciplinesSpinner, disciplinesHandler, selectedDiscipline, false);
		
		String creationTimePreloadString = timesHandler.getItemAtPosition(0, true).getServerRepresentation();
		if (activityModel.getTime() != null
		        && activityModel.getTime().getTime() != null 
		        && !activityModel.getTime().getTime().getType().equals("range")) {
			creationTimePreloadString = activityModel.getTime().getTime().getType();
		}
		
		spinnersFactory.setUpTimesEditSpinner(timesSpinner, timesHandler, creationTimePreloadString, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (inflater == null) {
			inflater = getSupportMenuInflater();
		}
		inflater.inflate(R.menu.details_menu_edit, menu);
		return true;
	}

	/**
	 * Copies the form into the model, then saves it. A creation builds a fresh TimeModel with both
	 * date and time, while an edit keeps the existing TimeModel and replaces only its time part.
	 * If the selected time item's server string is "exact", it is cast to TimeRangeItem and sent
	 * as type "range" with its formatted start and end. Any other item's server string becomes the
	 * type directly, with no from or to.
	 */
	private void updateActivityModelState() {
		activityModel.setDescription(editDescription.getText().toString());
		activityModel.setDiscipline(((Item) disciplinesSpinner.getSelectedItem()).getServerRepresentation());
		
		TimeModel time;
        if (isCreation) {
			// A creation will update the activity model from scratch, a
			// modification just change the time
			time = new TimeModel();
		} else {
			time = activityModel.getTime();
		}
		
		TimeRange range = new TimeRange();
		Item timeItem = (Item) timesSpinner.getSelectedItem();
		if (timeItem.getServerRepresentation().equals(EXACT_TIME_TYPE)) {
            TimeRangeItem timeRangeItem = (TimeRangeItem) timeItem;
			range.setFrom(timeRangeItem.getStartDateFormated());
			range.setTo(timeRangeItem.getEndDateFormated());
			range.setType("range");
		} else {
			range.setType(timeItem.getServerRepresentation());
		}

		time.setTime(range);

		if (isCreation) {
            TimeRange dateRange = new TimeRange();
            dateRange.setType(((Item) datesSpinner.getSelectedItem()).getServerRepresentation());
            time.setDate(dateRange);
		}
		activityModel.setTime(time);
		
		// When the location text was edited, a reverse geocode runs first, and handleReverseGeoDone
		// saves once the model holds its result.
		if (userChangedLocationText) {
            saveAfterReverseGeocode = true;
            geocodingService.reverseGeo(editLocation.getText().toString());
        } else {
            saveActivityModelChangesAndFinish();
        }
	}
	
	/**
	 * Runs when the client reports a saved activity; event.getActivity() is the model handed
	 * onward, not activityModel.
	 */
	protected void handleActivitySavesSuccessEvent(@Observes DetailsActivitySuccessEvent event) {
	    if (dialog.isShowing()) dialog.dismiss();
	    // A new activity opens DetailsActivity with the saved model and the sharing choice, and
	    // this screen closes. An edit returns RESULT_OK, with the updated activity put on the
	    // launching intent.
	    if (isNewActivity) {
	        Analytics.trackEvent("api_action", "created_activity_success", null);
	        Intent intent = new Intent(this, DetailsActivity.class);
	        intent.putExtra("activityDetails", event.getActivity());
	        intent.putExtra(PLEASE_SHARE_ON_FB, shareCheckbox.isChecked());
	        startActivity(intent);
	        finish();
	    } else {
	        Analytics.trackEvent("api_action", "edit_activity_success", null);
	        Intent intent = getIntent();
	        intent.putExtra("activityDetails", event.getActivity());
	        // getIntent() returns the same intent just given the updated activity, so the caller
	        // receives it with RESULT_OK.
	        setResult(RESULT_OK, getIntent());
	        finish();
	    }
    }

	/**
	 * Leaves the model and form as they are, so the user can press accept again.
	 */
	protected void handleActivitySavesFailureEvent(@Observes DetailsActivityFailureEvent event) {
        if (dialog.isShowing()) dialog.dismiss();
        Toast.makeText(this, updateFailedMessage, Toast.LENGTH_LONG).show();
    }
	
	/**
	 * Authorizes the client before the request; the dialog stays up until a success or failure
	 * event dismisses it.
	 */
	private void saveActivityModelChangesAndFinish() {
		client.authorize();
		dialog.show();
		client.request(activityModel, isNewActivity);
	}
	
	/**
	 * Writes the decoded coordinates and name into the model and redraws the map. Clearing
	 * userChangedLocationText means a later accept saves directly without another lookup. A save
	 * that was waiting for this result runs only once, because its flag is reset first.
	 */
	protected void handleReverseGeoDone(@Observes ReverseGeocodeDoneEvent reverseGeocodeDoneEvent) {
	    Log.d(TAG, "handleReverseGeoDone()");
		activityModel.setLat(reverseGeocodeDoneEvent.getLatitude());
		activityModel.setLon(reverseGeocodeDoneEvent.getLongitude());
		activityModel.setLocationName(reverseGeocodeDoneEvent.getLocationName());

		updateMap();
		userChangedLocationText = false;
		if (saveAfterReverseGeocode) {
			saveAfterReverseGeocode = false;
			saveActivityModelChangesAndFinish();
		}
	}

    /**
     * Builds a static map URL from the model's coordinates, the current zoom and the display
     * metrics, and loads it into the image view, whose minimum size matches the builder's reported
     * width and height.
     */
    private void updateMap() {
        Log.d(TAG, "show map");
        if (metrics == null) {
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        GoogleMapsStaticUrlBuilder googleMapsStaticUrlBuilder = new GoogleMapsStaticUrlBuilder(
                activityModel.getLat(),
                activityModel.getLon(),
                zoomLevel,
                metrics);
        UrlImageViewHelper.setUrlDrawable(locationImage, googleMapsStaticUrlBuilder.toString());
        locationImage.setMinimumWidth(googleMapsStaticUrlBuilder.getWidth());
        locationImage.setMinimumHeight(googleMapsStaticUrlBuilder.getHeight());
    }

	/**
	 * A save waiting for a reverse geocode is dropped here, and the typed text stays marked as
	 * edited.
	 */
	protected void handleFaildGeolocation(@Observes GeocodeFailEvent geoCodeFailEvent) {
	    Log.d(TAG, "handleFaildGeolocation()");
	    // A save waiting for this geocode is dropped; the user can correct the location.
	    saveAfterReverseGeocode = false;
	    Toast.makeText(this, R.string.localization_not_decoded_message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * editLocation.setText fires the text watcher and sets userChangedLocationText to true, so it
	 * is reset after the texts are filled; otherwise the decoded name would count as a user edit.
	 */
	protected void handleDoneGeolocation(@Observes GeocodeDoneEvent geoCodeDoneEvent) {
	    Log.d(TAG, "handleDoneGeolocation()");
	    editLocation.setText(geoCodeDoneEvent.getResult());
		locationText.setText(geoCodeDoneEvent.getResult());
		activityModel.setLocationName(geoCodeDoneEvent.getResult());
		userChangedLocationText = false;
	}
	
	/**
	 * Cancel returns RESULT_CANCELED without touching the server. Accept only starts the save, now
	 * or after a reverse geocode, so the "saved" event is tracked before the outcome is known.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
            case R.id.ic_edit_cancel:
                Analytics.trackEvent("ui_action",
                        "editing_activity_result", "discard");
                setResult(RESULT_CANCELED, getIntent());
                finish();
                break;
            case R.id.ic_edit_accept:
                updateActivityModelState();
                Analytics.trackEvent("ui_action",
                        "editing_activity_result", "saved");
                break;
            default:
                break;
        }
	    return super.onOptionsItemSelected(item);
	}
}
