/*
 * Shows one activity held by the hosting screen, which must implement DetailClientProvider, fills
 * the detail views from its model, toggles the user's enrollment and posts the activity to the
 * user's Facebook feed. The host owns the current ActivityModel: views are filled from it in
 * onActivityCreated when it is already loaded, and each ActivityModelUpdatedEvent stores the new
 * model back into the host before redrawing. Publishing checks for the publish_actions permission
 * first. When it is missing, it requests it and sets pendingPublishReauthorization, and the
 * Facebook session callback finishes the post once the session reports an updated token.
 */
package com.prirelio.android.ui.details;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.resources.DateTimeStringResolver;
import com.prirelio.android.resources.DisciplinesHandler;
import com.prirelio.android.resources.TimesResolver;
import com.prirelio.android.ui.UserAvatarUrlProvider;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.details.events.ActivityModelUpdatedEvent;
import com.prirelio.android.ui.user.UserActivity;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class DetailsFragment extends RoboSherlockFragment {
	public static final String TAG = "DetailsFragment";
	/**
	 * Set from the hosting activity in onAttach. The host is the single owner of the current
	 * ActivityModel, the progress dialog and the client that performs enroll and disenroll.
	 */
	private DetailClientProvider detailClientProvider;

	@InjectView(R.id.time_text)
	private TextView timeText;
	
	@InjectView(R.id.description_text)
	private TextView descrptionText;
	
	@InjectView(R.id.last_updated_text)
	private TextView laseUpdatedText;
	
	@InjectView(R.id.details_avatar)
	private ImageView avatarView;
	
	@InjectView(R.id.discipline_text)
	private TextView discipineText;

	@InjectView(R.id.date_text)
	private TextView dateText;

	@InjectView(R.id.enrolled_count_text)
	private TextView enrolledCountText;

	@InjectView(R.id.comments_count_text)
	private TextView commentsCountText;

	@InjectView(R.id.liked_count_text)
	private TextView likedCountText;
	
	@InjectView(R.id.author_button)
	private Button authorButton;
	
	@InjectView(R.id.share_activity_fb_button)
	private Button shareActivityOnFacebook;
	
	@InjectView(R.id.enroll_checkbox)
	private CheckBox enrollCheckbox;
	
	@Inject
	TimesResolver timesResolver;
	
	@InjectResource(R.string.disenroll_button_text)
	String disenrollButtonText;
	
	@InjectView(R.id.location_name_text)
	private TextView locationNameText;
	
	@InjectView(R.id.location_image)
	private ImageView locationImage;
	
	@Inject DisciplinesHandler disciplinesHandler;
	ProgressDialog progressDialog;
	DisplayMetrics metrics;
	
	private UiLifecycleHelper uiHelper;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Throws ClassCastException if the host activity does not implement DetailClientProvider.
		detailClientProvider = (DetailClientProvider) activity;
		// May be null. Every later use of the dialog checks for null first.
		progressDialog = detailClientProvider.getProgressDialog();
	}

	
	@Override
	public void onResume() {
	    super.onResume();
	    // The Facebook UiLifecycleHelper must receive every lifecycle call so that session state
	    // changes reach the callback field.
	    uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The result of the publish-permission dialog comes back here. Forwarding it lets the
	    // session move to OPENED_TOKEN_UPDATED, which resumes a pending post.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saves the flag so that a permission request still in flight survives recreation.
	    // onCreateView restores it.
	    outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	    uiHelper.onSaveInstanceState(outState);
	}

	private void hideShareWithFb(){
		shareActivityOnFacebook.setVisibility(View.GONE);
	}
	
	/**
	 * Only makes the button visible, and only for users logged in via Facebook. It never hides the
	 * button.
	 */
	private void showShareWithFbIfAppropriate(){
				
		if(AuthSessionStore.getUser(getActivity()).isLoggedInViaFacebook()){
			shareActivityOnFacebook.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Opens the author's profile; the author is read at click time so a model replaced by an
		// update event is used. Before a model is loaded a click does nothing.
		authorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (detailClientProvider.getActivityModel() == null)
					return;
				Context context = getActivity();
				Analytics.trackEvent("ui_action", "show_user_profile", "author_text_click");
				Intent intent = new Intent(context, UserActivity.class);
				intent.putExtra("UserModel", detailClientProvider.getActivityModel().getAuthor());
		        context.startActivity(intent);
			}
		});
		
		// Does the same as the author button, tracked under a different analytics label.
		avatarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (detailClientProvider.getActivityModel() == null)
					return;
				Context context = getActivity();
				Analytics.trackEvent("ui_action", "show_user_profile", "author_avatar_click");
				Intent intent = new Intent(context, UserActivity.class);
				intent.putExtra("UserModel", detailClientProvider.getActivityModel().getAuthor());
		        context.startActivity(intent);
			}
		});
		
		// Whether to wire the share button is decided once, at creation. Users not logged in via
		// Facebook never get a listener, and their button is hidden.
		if(AuthSessionStore.getUser(getActivity()).isLoggedInViaFacebook()){
			shareActivityOnFacebook.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Analytics.trackSocial("Facebook",  "share", "activity_from_details");
					Analytics.trackEvent("ui_action", "share_on_facebook", "from_details");
					publishStory(); // TODO: move this to controller 
				}
			});
		}else{
			hideShareWithFb();
		}
		
		// The model may not be loaded yet. In that case the views stay empty until
		// handleActivityModelUpdated fills them.
		if (detailClientProvider.getActivityModel() != null) {
			updateUI(detailClientProvider.getActivityModel());
		}
		
	}
	
    /**
     * Initialized at construction, so it already exists when onCreate hands it to
     * UiLifecycleHelper.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * An opened session may show the share button. A closed session hides it. A deferred post is
     * retried only when the session reports OPENED_TOKEN_UPDATED while a post is pending.
     */
    private void onSessionStateChange(Session session,
			SessionState state, Exception exception) {
		if (state.isOpened()) {
        	showShareWithFbIfAppropriate();
            if (pendingPublishReauthorization &&
            		state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
            	// Cleared before publishing. If the post triggers another permission request, the
            	// flag is set again rather than looping.
            	pendingPublishReauthorization = false;
                publishStory();
            }
        } else if (state.isClosed()) {
        	hideShareWithFb();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onResume and the other lifecycle forwards, which dereference uiHelper.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	}
	
	/**
	 * The permissions that publishStory requires before it posts to the feed.
	 */
	private static final List<String> PERMISSIONS =
	        Arrays.asList("publish_actions");
	
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * True between a permission request and the session callback that completes it. It is saved
	 * and restored across recreation.
	 */
	private boolean pendingPublishReauthorization = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Restores a pending publish started before the fragment was recreated.
		if (savedInstanceState != null) {
		    pendingPublishReauthorization = 
		        savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		}
		
		// The host can request a single share, for example right after an activity is created. The
		// flag is reset before publishing so that a second onCreateView does not post again. This
		// runs before the views are injected, which is why publishStory checks the share button
		// for null.
		if(detailClientProvider.getShouldShareOnFb()){
			detailClientProvider.resetShouldShareOnFb();
			publishStory();
		}
		
		// The layout is inflated without a parent. RoboGuice injects the @InjectView fields after
		// the view is created.
		return inflater.inflate(R.layout.details_fragment, null);
	}
	
	/**
	 * Set when a post returned no graph object and no error, forcing the next publishStory to ask
	 * for permissions again instead of retrying the post directly.
	 */
	protected boolean shouldRecreatePermissions;
	
    /**
     * Returns true when every string in subset is contained in superset, so an empty subset gives
     * true. For example, ["publish_actions"] against ["email"] returns false at the first string.
     * The superset must not be null.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
    	
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

	
    /**
     * Does nothing when there is no active Facebook session. Otherwise it either requests
     * permissions and returns, or posts asynchronously and handles the result in the callback.
     */
    private void publishStory() {
        Session session = Session.getActiveSession();
        
        if (session != null){

            // Check for publish permissions    
            List<String> permissions = session.getPermissions();
            
            // Takes this branch when the permission is missing or a reset was forced. The reset
            // flag is cleared here, so a forced re-request happens only once.
            if (!isSubsetOf(PERMISSIONS, permissions) || shouldRecreatePermissions) {
                pendingPublishReauthorization = true;
                shouldRecreatePermissions = false;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                return;
            }
            
            // The story content comes entirely from the host.
            Bundle postParams = detailClientProvider.getFacebookTimelineStoryBundle();

            Request.Callback callback = new Request.Callback() {
                public void onCompleted(Response response) {
                	// TODO: move this implementation to controller

                	// The user may have left the screen before the post completed.
                	if (getActivity() == null)
                		return;

                	// The button can be null when the post was started from onCreateView, before
                	// the views were injected.
                	if (shareActivityOnFacebook != null) {
                		showShareWithFbIfAppropriate();
                	}
                	
                	// A failed post with an error shows it. Any other null response or graph object
                	// is treated as a permission problem: permissions are re-requested via
                	// shouldRecreatePermissions, which the next call clears.
                	if(response != null && response.getGraphObject() == null && response.getError() != null){
                		// An error with no graph object only shows the error message; nothing is
                		// retried.
                		Toast.makeText(getActivity().getApplicationContext(), response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                	}else if(response == null || response.getGraphObject() == null){
                		// Example trace for a null response: the flag is set, the recursive call
                		// takes the permission branch, clears the flag and returns. The recursion
                		// therefore goes at most one level deep.
                		shouldRecreatePermissions = true;
                		publishStory();
                	}else{
                        JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                        String postId = null;
                        try {
                            // A missing "id" field is only logged. The success or error toast is
                            // still shown.
                            postId = graphResponse.getString("id");
                        } catch (JSONException e) {
                            Log.i(TAG, "JSON error "+ e.getMessage());
                        }
                        // The error is checked again because a response can carry both a graph
                        // object and an error.
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Toast.makeText(getActivity().getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(getActivity()
                                 .getApplicationContext(), 
                                 R.string.fb_share_activity_posted,
                                 Toast.LENGTH_LONG).show();

                        }
                	}
                }
            };

            // Posts the bundle to the user's feed as an HTTP POST. The RequestAsyncTask below runs
            // it off the calling thread.
            Request request = new Request(session, "me/feed", postParams, 
                                  HttpMethod.POST, callback);

            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
            // The button stays hidden while the post is in flight, so it cannot be tapped again.
            // The callback shows it again.
            if(shareActivityOnFacebook != null)
            	hideShareWithFb(); // TODO move to controller, click implementation
        }

    }
	
	/**
	 * Stores the new model in the host before calling updateUI. The enroll checks and click
	 * listeners read the host's model, so reversing this order would draw with the old one.
	 */
	protected void handleActivityModelUpdated(@Observes ActivityModelUpdatedEvent activityModelUpdatedEvent)
	{
		Log.d(TAG, "Activity model updated");
		detailClientProvider.setActivityModel(activityModelUpdatedEvent.getActivityModel());
		updateUI(activityModelUpdatedEvent.getActivityModel());	
		// Closes the dialog opened by an enroll checkbox click once the server's updated model
		// arrives.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	/**
	 * Returns true when no model is loaded, when the status is "canceled" or "past", or when the
	 * current user is the author.
	 */
	private boolean enrollButtonShouldNotAppear(){
		ActivityModel activityModel = detailClientProvider.getActivityModel();
		if (activityModel != null) {
			UserModel user = AuthSessionStore.getUser(getActivity());
			return (activityModel.getStatus().equals("canceled") || activityModel.getStatus().equals("past") || user.isAuthorOf(activityModel));
		}else
			return true;
	}
	
	/**
	 * Returns true for the author of an activity that is neither canceled nor past. Such an author
	 * gets no checkbox but may still share.
	 */
	private boolean isAuthorAndActive(){
		ActivityModel activityModel = detailClientProvider.getActivityModel();
		UserModel user = AuthSessionStore.getUser(getActivity());
		return activityModel != null && !activityModel.getStatus().equals("canceled") && !activityModel.getStatus().equals("past") && user.isAuthorOf(activityModel);
	}
	
	/**
	 * Keeps the share button in step with the checkbox. Checked shows it for Facebook users;
	 * unchecked hides it.
	 */
	private void updateCheckbox(boolean isChecked){
		enrollCheckbox.setChecked(isChecked);
		if(isChecked)
			showShareWithFbIfAppropriate();
		else
			hideShareWithFb();
	}
	
	private void updateUI(final ActivityModel activityModel) {
		// Lets the host refresh its own views first.
		detailClientProvider.updateUI();
		final UserModel user = AuthSessionStore.getUser(getActivity());
		if (enrollButtonShouldNotAppear()) {
			enrollCheckbox.setVisibility(View.GONE);
			if(isAuthorAndActive())
				showShareWithFbIfAppropriate();
			else
				hideShareWithFb();
		} else {
			// The checkbox starts from the model's enrollment state. Each updateUI call replaces
			// the listener with one bound to the new model.
			updateCheckbox(activityModel.isEnrolled(user));
			enrollCheckbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the checkbox immediately, before the server answers. The next update
					// event redraws it from the real state.
					updateCheckbox(!enrollCheckbox.isChecked());
					
					Log.d(TAG, Boolean.toString(enrollCheckbox.isChecked()));

					if (progressDialog != null) {
						progressDialog.setMessage(getResources().getString(R.string.loading));
						progressDialog.show();
					}

					// The action is chosen from the model captured by this updateUI call, not from
					// the checkbox. For example, an enrolled user's click disenrolls them even
					// though the box now shows unchecked.
					if (activityModel.isEnrolled(user)) {
						// authorize() is called on the client before each enroll or disenroll
						// request.
						detailClientProvider.getDetailsClient().authorize();
						detailClientProvider.getDetailsClient().disenroll(activityModel);
						Analytics.trackEvent("ui_action", "interested_checbox_clicked", "disenroll");
					} else {
						detailClientProvider.getDetailsClient().authorize();
						detailClientProvider.getDetailsClient().enroll(activityModel);
						Analytics.trackEvent("ui_action", "interested_checbox_clicked", "enroll");
					}
				}
			});
		}
		
		discipineText.setText(disciplinesHandler.getDisplayNameForServerName(activityModel.getDiscipline()));
		dateText.setText(DateTimeStringResolver.getFormatedDate(activityModel, getActivity()));
		// The count is the length of the enrolled-users array.
		enrolledCountText.setText(String.valueOf(activityModel.getEnrolledUsers().length));
		commentsCountText.setText(String.valueOf(activityModel.getCommentsCount()));
		likedCountText.setText(String.valueOf(activityModel.getLikedCount()));
		authorButton.setText(activityModel.getAuthor().getName());
		timeText.setText(timesResolver.resolveString(activityModel));
		descrptionText.setText(activityModel.getDescription());
		String lastUpdatedScheme = getString(R.string.last_updated);
		String lastUpdated = String.format(lastUpdatedScheme, DateTimeStringResolver.getFormatedDateTime(activityModel.getUpdatedAt(), getActivity()));  
		laseUpdatedText.setText(lastUpdated);
		locationNameText.setText(activityModel.getLocationName());
		// Screen metrics fix the pixel size of the static map image.
		metrics = new DisplayMetrics();
		getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Integer zoomLevel = activityModel.getLocationZoom();
		
		// A zoom of 12 is used when the model has no zoom level.
		if (zoomLevel == null)
			zoomLevel = 12; // this might not be optimal
		
		GoogleMapsStaticUrlBuilder mapUrl = new GoogleMapsStaticUrlBuilder(activityModel.getLat(), activityModel.getLon(), zoomLevel, metrics);
		// The click handler is attached only after the map bitmap loads. Until then, tapping the
		// image does not open the maps app.
		UrlImageViewHelper.setUrlDrawable(locationImage, mapUrl.toString(), new UrlImageViewCallback() {
			@Override
			public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.trackEvent("ui_action", "open_location_map", null);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GoogleMapsAppUrlBuilder.getUrl(activityModel)));
						startActivity(intent);
					}
				});

			}
		});
		
		String avatarUrl = activityModel.getAuthor().getAvatar();
		
		// With no avatar URL the avatar view is left unchanged, so an earlier author's avatar can
		// remain visible.
		if(avatarUrl != null){
			UserAvatarUrlProvider userAvatarUrlProvider = new UserAvatarUrlProvider(getActivity());
        	UrlImageViewHelper.setUrlDrawable(avatarView, userAvatarUrlProvider.getAvatarUrl(avatarUrl));
		}
	}
}
