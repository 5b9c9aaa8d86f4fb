/*
 * Shows the comment thread of the current activity and lets the user post a new comment. The
 * hosting activity supplies the client, the activity model and the current user through
 * DetailClientProvider. Fetches and posts go out through the details client, and their results
 * come back as RoboGuice events that the handler methods here observe. A successful post clears
 * the input and refetches the list, which is scrolled to its end once that fetch succeeds. It also
 * updates the shared activity model's enrolment and comment counts, then fires an update event.
 */
package com.prirelio.android.ui.details;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelio.android.R;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.model.CommentModel;
import com.prirelio.android.ui.auth.AuthSessionStore;
import com.prirelio.android.ui.details.events.ActivityModelUpdatedEvent;
import com.prirelio.android.ui.details.events.CommentsReceivedFailureEvent;
import com.prirelio.android.ui.details.events.CommentsReceivedSuccessEvent;
import com.prirelio.android.ui.details.events.NewCommentFailureEvent;
import com.prirelio.android.ui.details.events.NewCommentSuccessEvent;
import com.prirelio.android.ui.details.events.RefreshCommentsEvent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class CommentsFragment extends RoboSherlockListFragment {

	public static final String TAG = "COMMENTS_FRAGMENT";
	@InjectResource(R.string.problem_with_internet_connection)
	String failMessage;
	@InjectResource(R.string.loading)
	String loadingMessage;
	@InjectView(R.id.comments_progressbar)
	ProgressBar progressBar;
	@InjectView(R.id.no_comments_yet_textview)
	TextView noCommentsYetText;
	@InjectView(R.id.comment_new_edit_text)
	EditText newCommentText;
	@InjectView(R.id.comment_new_button)
	ImageButton newCommentButton;
	private CommentAdapter adapter;
	ArrayList<String> entries = new ArrayList<String>();
	@Inject
	EventManager eventManager;
	private DetailClientProvider detailClientProvider;

	/**
	 * Becomes true once any fetched comment is by the current user and is never reset, so later
	 * posts are not counted as enrolling again.
	 */
	boolean iCommentedBefore = false;

	/** Set by a posted comment, so the refreshed list is scrolled to it once it arrives. */
	boolean scrollDownOnNextFetch = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement DetailClientProvider, or this cast throws ClassCastException.
		detailClientProvider = (DetailClientProvider) activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Authorizes the client before each start's fetch. onStart runs after onViewCreated, so
		// the adapter and injected views used by refreshComments already exist.
		detailClientProvider.getDetailsClient().authorize();
		refreshComments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.comments_fragment, null);
	}

	private void refreshComments() {
		// Without an activity model nothing is requested and the progress bar and empty-state text
		// stay as they were.
		if (detailClientProvider.getActivityModel() != null) {
			progressBar.setVisibility(View.VISIBLE);
			// The empty-state text is hidden while loading and shown again by
			// handleCommentsFetched only for an empty result.
			noCommentsYetText.setVisibility(View.GONE);
			detailClientProvider.getDetailsClient().getComments(
					detailClientProvider.getActivityModel());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.adapter = new CommentAdapter(getActivity(),
				R.layout.comment_list_item, new ArrayList<CommentModel>());
		setListAdapter(adapter);

		newCommentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String commentBody = newCommentText.getText().toString();

				// An empty body sends nothing; whitespace-only text still passes this check.
				if (!commentBody.equals("")) {
					detailClientProvider.getDetailsClient().authorize();

					CommentModel commentModel = new CommentModel();
					commentModel.setBody(commentBody);

					// This bar is hidden by the failure handler, or by the list fetch that a
					// successful post triggers.
					progressBar.setVisibility(View.VISIBLE);

					Analytics.trackEvent("ui_action",
							"send_comment", null);
					detailClientProvider.getDetailsClient().newComment(
							detailClientProvider.getActivityModel(),
							commentModel);

				}

			}
		});

	}

	private void scrollDown() {
		getListView().post(new Runnable() {

			@Override
			public void run() {
				// Posted to the list view so the selection runs after the rows just added are laid
				// out; with 3 comments it selects index 2.
				getListView().setSelection(adapter.getCount() - 1);

			}
		});
	}

	public void handleNewCommentSuccess(
			@Observes NewCommentSuccessEvent newCommentSuccessEvent) {
		this.newCommentText.setText("");
		// Set before refreshing so the success handler of that very fetch scrolls to the new
		// comment.
		scrollDownOnNextFetch = true;
		refreshComments();

		ActivityModel activityModel = detailClientProvider.getActivityModel();
		// A first comment by a not yet enrolled user counts as enrolling
		if (!activityModel.isEnrolled(AuthSessionStore.getUser(getActivity()))
				&& !iCommentedBefore) {
			activityModel.setEnrolled(true);
			activityModel.incEnrolledCount();
			activityModel.addEnrolledUser(detailClientProvider
					.getCurrentUserModel());
		}
		// The comment count grows by one for every successful post, whether or not it also
		// enrolled the user.
		activityModel.incCommentCount();
		// The changed model is stored back in the host and announced, so observers of
		// ActivityModelUpdatedEvent can redraw from it.
		detailClientProvider.setActivityModel(activityModel);
		eventManager.fire(new ActivityModelUpdatedEvent(activityModel));

	}

	public void handleNewCommentFailure(
			@Observes NewCommentFailureEvent newCommentFailureEvent) {
		progressBar.setVisibility(View.GONE);
		Toast.makeText(getActivity(), failMessage, Toast.LENGTH_SHORT).show();

	}

	private boolean isCurrentUserComment(CommentModel comment) {
		// Matches by id with equals, so the current user's id must not be null.
		return detailClientProvider.getCurrentUserModel().getId()
				.equals(comment.getAuthor().getId());
	}

	public void handleCommentsFetched(
			@Observes CommentsReceivedSuccessEvent commentsReceivedSuccessEvent) {
		// The list is rebuilt on every fetch, so a result replaces what was shown rather than
		// adding to it.
		adapter.clear();
		for (CommentModel comment : commentsReceivedSuccessEvent.getComments()) {
			adapter.add(comment);
			if (isCurrentUserComment(comment)) {
				iCommentedBefore = true;
			}
		}
		adapter.notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);
		if (scrollDownOnNextFetch) {
			scrollDownOnNextFetch = false;
			scrollDown();
		}

		// For a non-empty result the empty-state text stays as refreshComments left it.
		if (commentsReceivedSuccessEvent.getComments().length == 0) {
			noCommentsYetText.setVisibility(View.VISIBLE);
		}

	}

	public void handleCommentsFetchedFailure(
			@Observes CommentsReceivedFailureEvent commentsReceivedFailureEvent) {
		// On failure the list is emptied, so older comments are not left beside the error toast.
		adapter.clear();
		adapter.notifyDataSetChanged();
		progressBar.setVisibility(View.GONE);
		Toast.makeText(getActivity(), failMessage, Toast.LENGTH_SHORT).show();
	}

	public void handleRefreshComments(
			@Observes RefreshCommentsEvent refreshCommentsEvent) {
		// Lets other components ask for a refetch by firing RefreshCommentsEvent.
		refreshComments();
	}

}
