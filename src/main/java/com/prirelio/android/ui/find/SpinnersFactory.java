/*
 * Fills spinners with items from an ItemsHandler, optionally with its header first. It sets the
 * starting selection and can attach a selection listener after that.
 */
package com.prirelio.android.ui.find;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.prirelio.android.R;
import com.prirelio.android.resources.ItemsHandler;
import com.prirelio.android.resources.models.Item;
import com.google.inject.Inject;

public class SpinnersFactory {
	
	@Inject
	protected Context context;
	
	/**
	 * Used by prepare as the row layout for every spinner built here. The drop-down rows use
	 * spinner_row_dropdown.
	 */
	public int getRowLayout(){
		return R.layout.spinner_row;
	}
	
	/**
	 * Adds the header first when includeHeader is true, then all items. The starting index comes
	 * from itemsHandler.getIndex, which receives includeHeader along with the selection.
	 */
	private void prepare(Spinner spinner, ItemsHandler itemsHandler, String initialSelection, boolean includeHeader){
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(context, getRowLayout(), R.id.discipline_text);
        
        if(includeHeader)
        	adapter.add(itemsHandler.getHeader());
        
        for (Item item : itemsHandler.getItems()) {
            adapter.add(item);
        }
        
        adapter.setDropDownViewResource(R.layout.spinner_row_dropdown);
        spinner.setAdapter(adapter);
        spinner.setSelection(itemsHandler.getIndex(initialSelection, includeHeader));
	}
	
	  public void setUpSpinner(final Spinner spinner, ItemsHandler itemsHandler, String initialSelection, boolean includeHeader, final AdapterView.OnItemSelectedListener onItemSelectedListener){
		  prepare(spinner, itemsHandler, initialSelection, includeHeader);

	        // it is necessary to post listener. Otherwise it will receive first selection event
		  spinner.post(new Runnable() {
	            public void run() {
	                spinner.setOnItemSelectedListener(onItemSelectedListener);
	            }
	        });		
	  }
	  
	  
	  /**
	   * Same setup as the other overload, but attaches no selection listener.
	   */
	  public void setUpSpinner(final Spinner spinner, ItemsHandler itemsHandler, String initialSelection, boolean includeHeader){
		  prepare(spinner, itemsHandler, initialSelection, includeHeader);
	  }

}
