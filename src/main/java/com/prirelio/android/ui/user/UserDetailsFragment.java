/*
 * Shows a user's name, description and avatar, and lets the viewer follow or unfollow that user
 * with a checkbox. The hosting activity must implement UserModelProvider. It supplies the user
 * model, follower list, API client and profile flags, and this fragment reads and writes that
 * shared state rather than keeping its own copy. A click shows a progress dialog and calls follow
 * or unfollow on the client. The checkbox and the follower list change only in the observers for
 * FollowingSuccessEvent and FollowingFailureEvent, which both close the dialog, while profile
 * fetch events enable or disable the checkbox and redraw the views.
 */
package com.prirelio.android.ui.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelio.android.R;
import com.prirelio.android.api.UserClient;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.UserModel;
import com.prirelio.android.ui.ActivityModelAdapter;
import com.prirelio.android.ui.UserAvatarUrlProvider;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.user.events.FollowingFailureEvent;
import com.prirelio.android.ui.user.events.FollowingSuccessEvent;
import com.prirelio.android.ui.user.events.UserProfileFailureEvent;
import com.prirelio.android.ui.user.events.UserProfileSuccessEvent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class UserDetailsFragment extends RoboSherlockFragment {

    public final static String TAG = "UserDetailsFragment";
    @InjectView(R.id.user_profile_big_avatar)
    ImageView avatarView;
    @InjectResource(R.string.problem_with_internet_connection)
    String netProblem;
    @InjectView(R.id.username_text)
    TextView usernameText;
    @InjectView(R.id.description_text)
    private TextView descriptionText;
    @InjectView(R.id.follow_checkbox)
    private CheckBox followCheckbox;
    /**
     * Set in onAttach from the host activity, so it is null until the fragment is attached.
     */
    UserModelProvider userModelProvider;
    @Inject
    EventManager eventManager;
    /**
     * Created in onAttach, shown by the checkbox click, and closed by either following handler.
     */
    ProgressDialog progressDialog;
    ActivityModelAdapter adapter;
    UserAvatarUrlProvider userAvatarUrlProvider;
    /**
     * The host activity, used to read the logged-in user from AuthSessionStore.
     */
    Context context;

    @Override
    public void onStart() {
        super.onStart();
            // The checkbox is enabled here only once the full profile has arrived; otherwise it
            // keeps its current state until a profile event sets it.
            if(userModelProvider.isFullProfileFetched()){
                followCheckbox.setEnabled(true);
            }
            updateUI(userModelProvider.getUserModel());
        Log.i(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView");
        return inflater.inflate(R.layout.user_details_fragment, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement UserModelProvider.
        userModelProvider = (UserModelProvider) activity;
        userAvatarUrlProvider = new UserAvatarUrlProvider(activity);
        context = activity;
        progressDialog = new ProgressDialog(activity);
    }

    /**
     * Copies the name, description and avatar from the model into the views, resolving the avatar
     * through UserAvatarUrlProvider before UrlImageViewHelper loads it, then rebinds the follow
     * checkbox.
     */
    private void updateUI(UserModel userModel) {
        usernameText.setText(userModel.getName());
        descriptionText.setText(userModel.getDescription());
        String avatarUrl = userModel.getAvatar();
        UrlImageViewHelper.setUrlDrawable(avatarView, userAvatarUrlProvider.getAvatarUrl(avatarUrl));
        setUpFollowing();
    }

    /**
     * Flips both the checkbox and the model's following flag to the opposite of the model's
     * current value, then rebuilds the follower array. For a follow event the logged-in user is
     * appended; otherwise every follower whose id equals that user's id is dropped. Example:
     * followers [A, B, me] with an unfollow event become [A, B], and [A, B] with a follow event
     * become [A, B, me].
     */
    public void followingSuccessHandler(@Observes FollowingSuccessEvent event) {
        followCheckbox.setChecked(!userModelProvider.getUserModel().isFollowing());
        userModelProvider.getUserModel().setIsFollowing(!userModelProvider.getUserModel().isFollowing());
        List<UserModel> updatedFollowers = new LinkedList<UserModel>();
        UserModel currentAppUser = AuthSessionStore.getUser(context);
        if (event.isFollowing()) {
            updatedFollowers.addAll(Arrays.asList(userModelProvider.getFollowers()));
            // Appended without checking whether this user is already in the list.
            updatedFollowers.add(currentAppUser);
        } else {
            UserModel[] followers = userModelProvider.getFollowers();
            for(UserModel userModel : followers) {
                // Each follower's id must be non-null for this comparison.
                if (!userModel.getId().equals(currentAppUser.getId())) {
                    updatedFollowers.add(userModel);
                }
            }
        }
        // The array is sized to the list, so toArray fills it instead of allocating another.
        UserModel[] updatedFollowersArray = updatedFollowers.toArray(new UserModel[updatedFollowers.size()]);

        userModelProvider.setFollowers(updatedFollowersArray);

        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Resets the checkbox to the model's following flag, which the click handler leaves unchanged,
     * so the view matches the state before the click.
     */
    public void followingFailureHandler(@Observes FollowingFailureEvent event){
              if(userModelProvider.getUserModel() != null){
                followCheckbox.setChecked(userModelProvider.getUserModel().isFollowing());
            }
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    public void userProfileFetchedFailureHandler(@Observes UserProfileFailureEvent event){
        // Stops the activity's indeterminate progress spinner and disables the checkbox so no
        // follow request can be sent.
        getActivity().setProgressBarIndeterminateVisibility(false);
        followCheckbox.setEnabled(false);
        Toast.makeText(getActivity(),netProblem, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets the host refresh its own views first, then redraws this fragment from the provider's
     * model, which also rebinds the checkbox.
     */
    public void userProfileFetchedSuccessHandler(@Observes UserProfileSuccessEvent event){
        followCheckbox.setEnabled(true);
        this.userModelProvider.updateUI();
        updateUI(userModelProvider.getUserModel());
        setUpFollowing();
    }

    private void setUpFollowing(){
                // On the viewer's own profile the checkbox is hidden and no listener is installed.
                if(userModelProvider.isMyProfile()){
                    followCheckbox.setVisibility(View.GONE);
                }
                else{
                    final UserModel userModel = userModelProvider.getUserModel();
                    final UserClient userClient = userModelProvider.getUserClient();

                    followCheckbox.setChecked(userModel.isFollowing());
                    // The listener captures the model and client current at this call; each later
                    // setUpFollowing installs a new listener, which replaces this one.
                    followCheckbox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo the click toggle; the state changes once the request succeeds
                            followCheckbox.setChecked(!followCheckbox.isChecked());
                            // Branches on the model's flag rather than the checkbox, because the
                            // checkbox was just reset to match the model. Both branches show the
                            // dialog and authorize the client before sending the request.
                            if (userModel.isFollowing()) {
                                progressDialog.setMessage(getResources().getString(R.string.loading));
                                progressDialog.show();
                                userClient.authorize();
                                userClient.unfollow(userModel.getId());
                                Analytics.trackEvent("ui_action", "unfollow_checbox", "unfollow");
                            } else {
                                progressDialog.setMessage(getResources().getString(R.string.loading));
                                progressDialog.show();
                                userClient.authorize();
                                userClient.follow(userModel.getId());
                                Analytics.trackEvent("ui_action", "follow_checbox", "follow");

                            }
                        }
                    });
                }

    }
}
