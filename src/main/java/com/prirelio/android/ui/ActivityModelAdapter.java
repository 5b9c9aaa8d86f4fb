/*
 * Turns a list of ActivityModel objects into list rows that show the discipline's display name,
 * the snippet and a formatted date. A row view handed back by the list is reused, and a new one is
 * inflated only when none is given. Discipline names are read from resources once, when the
 * adapter is built, not for each row.
 */
package com.prirelio.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirelio.android.R;
import com.prirelio.android.model.ActivityModel;
import com.prirelio.android.resources.DateTimeStringResolver;
import com.prirelio.android.resources.DisciplinesHandler;

import java.util.ArrayList;

/**
 * List rows of activities: discipline, snippet and date.
 */
public class ActivityModelAdapter extends ArrayAdapter<ActivityModel> {
    private int rowLayout;
    private LayoutInflater inflater;
    private Context context;
    private DisciplinesHandler disciplinesHandler;

    public ActivityModelAdapter(Context context, int textViewResourceId, ArrayList<ActivityModel> activities) {
        super(context, textViewResourceId, activities);
        this.context = context;
        // The resource id given to the superclass is also the row layout inflated here. It must
        // contain all three text views looked up in getView.
        this.rowLayout = textViewResourceId;
        this.disciplinesHandler = new DisciplinesHandler(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Inflating with no parent means the row's root layout parameters are not applied.
            v = inflater.inflate(rowLayout, null);
        }

        ActivityModel activity = getItem(position);
        TextView discipline = (TextView) v.findViewById(R.id.activity_item_discipline_text);
        TextView snippet = (TextView) v.findViewById(R.id.activity_item_snippet_text);
        TextView date = (TextView) v.findViewById(R.id.activity_item_date_text);

        // A discipline the arrays don't know is shown as its server name.
        discipline.setText(disciplinesHandler.getDisplayNameForServerName(activity.getDiscipline()));
        snippet.setText(activity.getSnippet());
        // Shows the server-resolved days in the user's date format, or the date choice's display
        // name when those days are absent.
        date.setText(DateTimeStringResolver.getFormatedDate(activity, context));
        return v;
    }
}
