/*
 * Gives spinner listeners an empty onNothingSelected, so subclasses only have to implement
 * onItemSelected.
 */
package com.prirelio.android.ui.find;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnItemSelectedBaseListener implements AdapterView.OnItemSelectedListener{
	
	  @Override
	  public void onNothingSelected(AdapterView<?> parent) {
	  }

	  @Override
	  public abstract void onItemSelected(AdapterView<?> parent, View view, int position, long id);

}
