/*
 * Renders rows for nodes that are either topics or entries, choosing the background, icon, lock
 * icon and overview text by type. A selection mode, toggled with setSelectionStarted, shows a
 * checkbox on every row that reflects that node's selected flag.
 */
package org.telmerel.eh.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.SingleNode;

public class NodeAdapter extends ArrayAdapter<SingleNode> {

    int layoutResourceId;
    Context mContext = null;
    List<SingleNode> data = null;

    /**
     * False until setSelectionStarted(true); read for each row in getView.
     */
    boolean selectionStarted;

    public NodeAdapter(Context context, int layoutResourceId, List<SingleNode> data) {
        super(context, layoutResourceId, data);
        this.selectionStarted = false;
        this.layoutResourceId = layoutResourceId;
        mContext = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        SingleNode node = data.get(position);
        CheckBox checkBox = row.findViewById(R.id.node_checkbox);
        // Both branches set the checkbox state, so a recycled row never keeps a checkbox from the
        // other mode; GONE frees its space outside selection mode.
        if (this.selectionStarted) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(node.isSelected());
        } else {
            checkBox.setVisibility(View.GONE);
        }

        LinearLayout singleNodeBackground = row.findViewById(R.id.node_single);



        ImageView icon = row.findViewById(R.id.node_icon);
        TextView overview = row.findViewById(R.id.node_overview);

        // Only the exact type "topic" is drawn as a folder; every other type is drawn as an entry.
        // getType must not be null.
        if(node.getType().equals("topic")) {
            singleNodeBackground.setBackgroundResource(R.drawable.node_item_topic_background);
            icon.setImageResource(R.drawable.folder_icon);
            row.findViewById(R.id.protected_icon).setVisibility(View.GONE);

            // INVISIBLE keeps the overview's space in the layout, unlike the GONE used for the
            // lock icon.
            if(overview.getVisibility() != View.INVISIBLE) {
                overview.setVisibility(View.INVISIBLE);
            }
        } else {
            singleNodeBackground.setBackgroundResource(R.drawable.node_item_entry_background);
            icon.setImageResource(R.drawable.entry_icon);

            // The lock icon shows only for password-protected entries; topic rows always hide it.
            View protectedIcon = row.findViewById(R.id.protected_icon);
            int visibility = node.isPasswordProtected() ? View.VISIBLE : View.GONE;
            protectedIcon.setVisibility(visibility);

            // Set visible explicitly because a recycled topic row may have left it INVISIBLE.
            overview.setVisibility(View.VISIBLE);
            overview.setText(node.getOverview());
        }

        TextView title = row.findViewById(R.id.node_name);
        title.setText(node.getName());
        return row;

    }

    public void setSelectionStarted(boolean selectionStarted) {
        this.selectionStarted = selectionStarted;
        // notifyDataSetChanged makes the list rebind its rows, so checkboxes appear or disappear
        // at once.
        notifyDataSetChanged();
    }
}
