/*
 * Shows the saved map bookmarks in a sliding side list, together with a discipline picker and an
 * add-bookmark button. Bookmarks are loaded once the host activity is created, and the list is
 * built when the received event arrives. Create, rename and delete requests go through the
 * bookmark client, and RoboGuice observer methods update the adapter, the button and the empty
 * hint when the success or failure events come back. The host activity is used as the
 * ActivitiesQueryProvider for map, discipline and sliding-menu actions. isAnySportSelected and
 * currentlySelectedDiscipline are shared between the picker, the button and bookmark creation.
 */
package com.prirelio.android.ui.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelio.android.R;
import com.prirelio.android.api.BookmarkClient;
import com.prirelio.android.commons.Analytics;
import com.prirelio.android.commons.ErrorHandler;
import com.prirelio.android.commons.MapInitializedEvent;
import com.prirelio.android.model.BookmarkModel;
import com.prirelio.android.resources.DisciplinesHandler;
import com.prirelio.android.resources.models.Item;
import com.prirelio.android.ui.user.events.BookmarkCreatedFailureEvent;
import com.prirelio.android.ui.user.events.BookmarkCreatedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarkDeletedFailureEvent;
import com.prirelio.android.ui.user.events.BookmarkDeletedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarkUpdatedFailureEvent;
import com.prirelio.android.ui.user.events.BookmarkUpdatedSuccessEvent;
import com.prirelio.android.ui.user.events.BookmarksReceivedSuccessEvent;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

import roboguice.event.Observes;
import roboguice.inject.InjectView;

/**
 * The list adapter, the autocomplete adapter and the button listeners are only set up after the
 * first BookmarksReceivedSuccessEvent, in prepareBookmarkList.
 */
public class LeftSlidingMenuFragment extends RoboSherlockListFragment {

	public static final String TAG = "LEFT_SLIDING_MENU_FRAGMENT";

	/**
	 * Assigned in onAttach from the host activity, so the host must implement
	 * ActivitiesQueryProvider or the cast throws ClassCastException. BookmarkItem's constructor
	 * also depends on it.
	 */
	ActivitiesQueryProvider activitiesQueryProvider;
	
    @InjectView(R.id.bookmark_button)
    Button bookmarkButton;
    
    @InjectView(R.id.empty_bookmarks_hint)
    TextView emptyBookmarksHint;

    @InjectView(R.id.disciplines_autocomplete)
    AutoCompleteTextView disciplinesAutoComplete;

    /**
     * Set only by prepareBookmarkList. The context menu, click and event handlers read rows from
     * it.
     */
    SampleAdapter adapter;
    
    /**
     * Set when a discipline is picked in the autocomplete. createBookmarkModel reads its server
     * representation as the single discipline of a new bookmark.
     */
    Item currentlySelectedDiscipline;
    
    /**
     * Starts true, so showButton keeps the add button disabled until a discipline other than the
     * header entry is picked.
     */
    boolean isAnySportSelected = true;
    
    @Inject
    BookmarkClient bookmarkClient;
    
    @Inject
    SpinnersFactory spinnersFactory;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.sliding_menu_layout, null);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The cast ties the fragment to its host, and every later call to activitiesQueryProvider
    	// depends on it.
    	activitiesQueryProvider = (ActivitiesQueryProvider) activity;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Only starts the fetch. The list itself is built in prepareBookmarkList once
    	// handleBookmarkFetched observes a BookmarksReceivedSuccessEvent.
    	bookmarkClient.getBookamrks();
    }
    

	/**
	 * Turns hyphens into underscores to get a drawable name, so a server name like a-b looks up
	 * drawable a_b. If no such drawable exists, getIdentifier returns 0 and the drawable named
	 * other is used instead.
	 */
	private int getIconIdentifierForSport(String serverName) {
		String underscoreName = serverName.replace("-", "_");
		int identifier = getResources().getIdentifier(underscoreName,
				"drawable", getActivity().getPackageName());

		if (identifier == 0) {
			identifier = getResources().getIdentifier("other", "drawable",
					getActivity().getPackageName());
		}

		return identifier;
	}

	
	/**
	 * Builds a fresh adapter from the fetched models and then wires the picker, button, context
	 * menu and row clicks. this.adapter must be assigned before setUpEmptyBookmarkHint, which
	 * reads its count.
	 */
	private void prepareBookmarkList(BookmarkModel[] bookmarkModels){
        SampleAdapter adapter = new SampleAdapter(getActivity());
        
        for(BookmarkModel bookmarkModel : bookmarkModels){
        	adapter.add(new BookmarkItem(bookmarkModel));
        }
        
        setListAdapter(adapter);
        this.adapter = adapter;
        setUpSpinner();
        setUpButton();
        setUpEmptyBookmarkHint();
        ListView lv = getListView();      
        registerForContextMenu(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) { 
				onListItemClick(v, pos, id);
			}
          });
        
        // The picker hint starts out as the display name of the favourite discipline from the
        // initial configuration.
        DisciplinesHandler disciplinesHandler = activitiesQueryProvider.getDisciplinesHandler();
        String favDiscipline = disciplinesHandler.getDisplayNameForServerName(activitiesQueryProvider.getInitialConfiguration().getFavouriteDiscipline());
        disciplinesAutoComplete.setHint(favDiscipline);

	}
	
	private void setUpEmptyBookmarkHint(){
		// The hint is shown only when the list has no rows. It is rechecked after each add and
		// delete.
		if(adapter.getCount() > 0){
			emptyBookmarksHint.setVisibility(View.GONE);				
		} else {
			emptyBookmarksHint.setVisibility(View.VISIBLE);
		}		
	}
	
    /**
     * Opening a bookmark closes the menu, moves the map to the saved rect and makes the bookmark's
     * first discipline the favourite. Only after that does it request activities, so the request
     * uses the new discipline.
     */
    protected void onListItemClick(View v, int pos, long id) {
    	BookmarkItem item = adapter.getItem(pos);
    	disciplinesAutoComplete.setHint(item.getDisplayDiscipline());
    	activitiesQueryProvider.toggleSlidingMenu();
    	activitiesQueryProvider.animateMapTo(item.getBookmarkModel().getRect());
    	activitiesQueryProvider.updateFavouriteDiscipline(item.getBookmarkModel().getFirstDiscipline());
    	activitiesQueryProvider.makeRequestForFavouriteDescipline();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// Only the bookmark list gets a menu. Each entry's id and order equal its index in
    	// R.array.bookmark_menu, which is what onContextItemSelected switches on.
    	if (v.getId() == android.R.id.list) {
    		
    		Analytics.trackEvent("ui_action", "bookmark_context_menu", null);
    		
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		BookmarkItem item = adapter.getItem(info.position);
    		
    		menu.setHeaderTitle(item.getDisplayDiscipline());
    		
    		String[] menuItems = getResources().getStringArray(R.array.bookmark_menu);
    		
    		for (int i = 0; i<menuItems.length; i++) {
    			menu.add(Menu.NONE, i, i, menuItems[i]);
    		}
    	}
    }
    
    /**
     * This is the bookmark the context menu acted on. The delete and update handlers set it back
     * to null.
     */
    private BookmarkItem selectedItem;
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Id 0 renames and id 1 deletes. Any other id does nothing, but the selection is still
    	// reported as handled by returning true.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	int menuItemIndex = item.getItemId();
    	selectedItem = adapter.getItem(info.position);
    	BookmarkModel bookmarkModel = selectedItem.getBookmarkModel();
    	switch (menuItemIndex) {
    	case 0: 
    		Analytics.trackEvent("ui_action", "bookmark_edit", "rename");
    		showEditName(bookmarkModel);
    		break;
    	case 1:
    		Analytics.trackEvent("ui_action", "bookmark_edit", "delete");
    		showDeleteConfimation(bookmarkModel);
    		break;
    	}
    	
    	return true;
    }
	
	private void setUpButton(){
		
		bookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.trackEvent("ui_action", "bookmark_add_button", null);
				// The button is disabled while the create request is pending. Both create handlers
				// show it again through showButton.
				bookmarkButton.setEnabled(false);
				bookmarkButton.setText(R.string.bookmark_button_wait);
				BookmarkModel bookmarkModel = createBookmarkModel();				
				bookmarkClient.createBookmark(bookmarkModel);
			}
		});

	}
	
	/**
	 * Once the map is ready, the button is refreshed if a specific discipline is already chosen.
	 */
	protected void handleMapInitializedEvent(@Observes MapInitializedEvent event){
		if(!isAnySportSelected)
			showButton();
	}
	
	/**
	 * The name starts as an empty string, which SampleAdapter shows as the change-name hint. The
	 * rect is taken from the map's current view.
	 */
	private BookmarkModel createBookmarkModel(){
		BookmarkModel bookmarkModel = new BookmarkModel();
		bookmarkModel.setName("");
		String[] disciplines = {currentlySelectedDiscipline.getServerRepresentation()};
		bookmarkModel.setDisciplines(disciplines);
		bookmarkModel.setRect(activitiesQueryProvider.getMapRect());
		
		return bookmarkModel;				
	}
	
	protected void handleBookmarkDeletedSuccess(@Observes BookmarkDeletedSuccessEvent event){
		Analytics.trackEvent("ui_action", "bookmark_delete", "success");
		// Removes the row of the bookmark that was deleted, which the event carries; selectedItem
		// may by now point at another row.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getBookmarkModel() == event.getBookmarkModel()) {
				adapter.remove(adapter.getItem(i));
				break;
			}
		}
		adapter.notifyDataSetChanged();
		selectedItem = null;
		showButton();
		setUpEmptyBookmarkHint();
	}

	protected void handleBookmarkDeletedFailure(@Observes BookmarkDeletedFailureEvent event){
		Analytics.trackEvent("ui_action", "bookmark_delete", "failed");
		selectedItem = null;
		Toast.makeText(getActivity(), R.string.bookmark_delete_failure, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Appends the created bookmark as a new row, then restores the button and updates the empty
	 * hint.
	 */
	protected void handleBookmarkSaved(@Observes BookmarkCreatedSuccessEvent bookmarkCreatedSuccessEvent){
		Analytics.trackEvent("ui_action", "bookmark_add", "success");
		BookmarkModel bookmarkModel = bookmarkCreatedSuccessEvent.getBookmarkModel();
		adapter.add(new BookmarkItem(bookmarkModel));
		adapter.notifyDataSetChanged();
		showButton();
		setUpEmptyBookmarkHint();
	}
	
	/**
	 * The error code goes to both analytics and the toast. The button is restored so the user can
	 * try again.
	 */
	protected void handleBookmarkSavedFailure(@Observes BookmarkCreatedFailureEvent bookmarkCreatedFailureEvent){
		Analytics.trackEvent("ui_action", "bookmark_add", bookmarkCreatedFailureEvent.getErrorModel().getCode());
		showButton();
		ErrorHandler.makeToast(bookmarkCreatedFailureEvent.getErrorModel().getCode());
	}
	
	/**
	 * showEditName already renamed the model in place before sending the update. The row holds the
	 * same model, so redrawing is enough to show the new name.
	 */
	protected void handleBookmarkUpdated(@Observes BookmarkUpdatedSuccessEvent bookmarkUpdatedSuccessEvent){
		Analytics.trackEvent("ui_action", "bookmark_update", "success");
		adapter.notifyDataSetChanged();
		selectedItem = null;
	}
	
	protected void handleBookmarkUpdatedFailure(@Observes BookmarkUpdatedFailureEvent bookmarkUpdatedFailureEvent){
		Log.d(TAG, "Bookmark not updated!");
		Analytics.trackEvent("ui_action", "bookmark_update", "failed");
		Toast.makeText(getActivity(), R.string.bookmark_update_failure, Toast.LENGTH_LONG).show();
	}
	
	protected void handleBookmarkFetched(@Observes BookmarksReceivedSuccessEvent bookmarksReceivedSuccessEvent){
		BookmarkModel[] bookmarkModels = bookmarksReceivedSuccessEvent.getBookmarks();
		prepareBookmarkList(bookmarkModels);
	}

	/**
	 * Loads the disciplines into the autocomplete. Tapping the field opens the full drop-down and
	 * clears the hint.
	 */
	private void setUpSpinner(){
		final DisciplinesHandler disciplinesHandler = activitiesQueryProvider.getDisciplinesHandler();
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(getActivity(), R.layout.spinner_row_dropdown, R.id.discipline_text);
        for (Item discipline : disciplinesHandler.getItems()) {
            adapter.add(discipline);
        }
        adapter.setDropDownViewResource(R.layout.spinner_row);
        disciplinesAutoComplete.setAdapter(adapter);
        
        disciplinesAutoComplete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.trackEvent("ui_action", "filer_activities_clicked", null);
				disciplinesAutoComplete.showDropDown();
				disciplinesAutoComplete.setHint("");
			}
		});
        
        disciplinesAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!isAnySportSelected){
					showButton();
				}
				
				if(!hasFocus){
					hideKeyboard(disciplinesAutoComplete);
				}
			}
		});
        
        disciplinesAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {

				currentlySelectedDiscipline = (Item)parentView.getItemAtPosition(position);
				// A pick counts as "any sport" when its server representation equals the header
				// item's, and in that case the button stays disabled. Any other pick enables the
				// button and becomes the discipline used for new bookmarks.
				isAnySportSelected = currentlySelectedDiscipline.getServerRepresentation().equals(disciplinesHandler.getHeader().getServerRepresentation());
				activitiesQueryProvider.updateFavouriteDiscipline(currentlySelectedDiscipline.getServerRepresentation());
				
                if(!isAnySportSelected){
                	showButton();
                } else {
                	bookmarkButton.setEnabled(false);
                }
                
                hideKeyboard(disciplinesAutoComplete);
                Analytics.trackEvent("ui_action", "filer_activities", "disciplines", position);
                activitiesQueryProvider.makeRequestForFavouriteDescipline();
			}
        });

	}
	
	/**
	 * Prefills the current name with all of it selected, so typing replaces it. The length is
	 * capped by the bookmark_name_length integer resource.
	 */
	private void showEditName(BookmarkModel bookmarkModel){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.bookmark_edit_name);
		final EditText input = new EditText(getActivity());
		input.setSingleLine();
		input.setText(bookmarkModel.getName());
		input.selectAll();
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.bookmark_name_length));
		input.setFilters(filters);
		builder.setView(input);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Renames the model held by the row before the update request is sent.
				bookmarkModel.setName(input.getText().toString());
				bookmarkClient.updateBookmark(bookmarkModel);
				hideKeyboard(input);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(input);
			}
		});
		AlertDialog dialog = builder.create();  
		dialog.show();
	}
	
	
	/**
	 * Confirming only sends the delete request. The row stays until handleBookmarkDeletedSuccess
	 * removes it.
	 */
	private void showDeleteConfimation(BookmarkModel bookmarkModel){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.bookmark_delete_confirm);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bookmarkClient.deleteBookamrk(bookmarkModel);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();  
		dialog.show();
	}
	
	/**
	 * With no specific discipline the button shows the add text, greyed out and disabled.
	 * Otherwise it is enabled.
	 */
	private void showButton(){

		if(isAnySportSelected){
			disableButton(R.string.bookmark_button_add, false);
		} else {
			enableButton();
		}		
	}
	
	/**
	 * isHint picks small text on the yellow hint background. Otherwise the text is medium on grey.
	 */
	private void disableButton(int reason, boolean isHint){
		bookmarkButton.setText(reason);
		bookmarkButton.setEnabled(false);
		if(isHint){
			bookmarkButton.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
			bookmarkButton.setBackgroundResource(R.drawable.yellow_hint_button);
		} else {
			bookmarkButton.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
			bookmarkButton.setBackgroundResource(R.drawable.grey_button);
		}
	}
	
	/**
	 * Reached from showButton only when isAnySportSelected is false, so the button ends up
	 * enabled.
	 */
	private void enableButton(){
		bookmarkButton.setBackgroundResource(R.drawable.grey_button);
		bookmarkButton.setText(R.string.bookmark_button_add);
		bookmarkButton.setEnabled(!isAnySportSelected);
		bookmarkButton.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
	}
	
	private void hideKeyboard(View v){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard for the window that holds the given view.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	
	/**
	 * Display name and icon are worked out once, at construction, from the model's first
	 * discipline. Because it uses getResources and the host, the fragment must be attached when a
	 * row is created.
	 */
	private class BookmarkItem {
		
		private BookmarkModel bookmarkModel;
		private String displayDiscipline;
		
		public int getIconRes() {
			return iconRes;
		}

		public int iconRes;
		
		public BookmarkItem(BookmarkModel bookmarkModel) {
			this.bookmarkModel = bookmarkModel;
			
			displayDiscipline = activitiesQueryProvider.getDisciplinesHandler().getDisplayNameForServerName(bookmarkModel.getFirstDiscipline());
			iconRes = getIconIdentifierForSport(bookmarkModel.getFirstDiscipline());

		}
		
		public BookmarkModel getBookmarkModel(){
			return bookmarkModel;
		}
		
		public String getDisplayDiscipline(){
			return displayDiscipline;
		}
	}
	
	/**
	 * Passes 0 as the layout resource because getView inflates R.layout.row itself. Views handed
	 * back by the list are reused instead of inflating new ones.
	 */
	public class SampleAdapter extends ArrayAdapter<BookmarkItem> {

		public SampleAdapter(Context context) {
			super(context, 0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).getIconRes());

			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setText(getItem(position).getDisplayDiscipline());
			
			TextView bookmarkNameText = (TextView) convertView.findViewById(R.id.bookmark_name);
			String bookmarkName = getItem(position).getBookmarkModel().getName();
			
			if(bookmarkName != null){
				// An empty name shows the change-name hint in grey italics. Any other name is
				// shown as small text.
				if(bookmarkName.equals("")){
					bookmarkNameText.setText(R.string.bookmark_change_name_hint);
					bookmarkNameText.setTextAppearance(getContext(), R.style.PrirelioLight_TextAppearance_Small_Italic);
					bookmarkNameText.setTextColor(getResources().getColor(R.color.prirelio_grey_dark));
				} else {
					bookmarkNameText.setText(bookmarkName);
					bookmarkNameText.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
				}
			}		
			
			return convertView;
		}
	}
}
