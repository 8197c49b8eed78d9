package org.telmerel.eh.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import org.telmerel.eh.model.FilterObject;

/**
 * Filter choices of a node list, topics or tags, shown by name in a spinner. The list is the
 * node list's own, so notifyDataSetChanged shows the choices left after filtering.
 */
public class TopicSpinnerAdapter extends ArrayAdapter<FilterObject> {

    public TopicSpinnerAdapter(Context context, int layoutResourceId, List<FilterObject> filterObjects) {
        super(context, layoutResourceId, filterObjects);
    }
}
