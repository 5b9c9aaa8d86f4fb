/*
 * Shows a centered text view whose text is the string passed to newInstance.
 */
package com.prirelio.android.ui.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Placeholder tab showing its own name.
 */
public class TestFragment extends Fragment {
    private static final String KEY_CONTENT = "TestFragment:Content";

    /**
     * Use this factory: content goes in the arguments bundle, which Android keeps when it
     * recreates the fragment, unlike constructor fields.
     */
    public static TestFragment newInstance(String content) {
        TestFragment fragment = new TestFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        // getArguments is null for a fragment built without newInstance, and this line would then
        // throw.
        text.setText(getArguments().getString(KEY_CONTENT));
        return text;
    }
}
