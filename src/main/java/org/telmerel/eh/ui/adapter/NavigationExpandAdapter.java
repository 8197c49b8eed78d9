/*
 * Backs an expandable list whose groups are the given topics. getChildrenCount returns 0 for every
 * group. Each group row caches its views in a holder stored in the view's tag. The row's icon
 * drawable is looked up by name at runtime. The title colour comes from MenuTopicAdapter's
 * five-colour position cycle, paired with small arrow drawables.
 */
package org.telmerel.eh.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.Topic;

public class NavigationExpandAdapter extends BaseExpandableListAdapter {

    /**
     * Held by reference rather than copied, so changes to the caller's list are what the adapter
     * reports.
     */
    private List<Topic> topics;

    private static final int CHILD_HEADER_TYPE = 0;
    private static final int CHILD_REGULAR_TYPE = 1;
    private static final int CHILD_TYPE_COUNT = 2;

    public NavigationExpandAdapter(List<Topic> topics) {
        this.topics = topics;
    }

    @Override
    public int getGroupCount() {
        return topics.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Topic getGroup(int groupPosition) {
        return topics.get(groupPosition);
    }

    @Override
    public Topic getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // hasStableIds returns true, which relies on each topic keeping a unique, unchanging id.
        return topics.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child reports its group's topic id.
        return topics.get(groupPosition).getId();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getChildTypeCount() {
        // The list recycles child views separately for each of these two types.
        return CHILD_TYPE_COUNT;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Topic nodeForChild = getChild(groupPosition, childPosition);
        if (nodeForChild.getType().equals("subcategoryHeader")) {
            return CHILD_HEADER_TYPE;
        }
        return CHILD_REGULAR_TYPE;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Topic group = getGroup(groupPosition);
        final GroupViewHolder groupViewHolder;
        Context context = parent.getContext();

        // On first inflation the holder is filled and stored as the tag. Recycled rows reuse it
        // without calling findViewById, so any convertView passed back must have a GroupViewHolder
        // tag.
        if (null == convertView) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.navitem_category, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.imageView = convertView.findViewById(R.id.parent_icon);
            groupViewHolder.textView = convertView.findViewById(R.id.parent_title);
            groupViewHolder.accessoryImageView = convertView.findViewById(R.id.navitem_category_arrow);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        // Finds a drawable by name in the package named by the app_id string; getIdentifier
        // returns 0 when no drawable has that name.
        int imageResourceId = context.getResources().getIdentifier(group.getSideMenuIconName(), "drawable", context.getString(R.string.app_id));
        groupViewHolder.imageView.setImageResource(imageResourceId);
        groupViewHolder.textView.setText(group.getName());
        // Uses the same cycle as the flat topic menu, so group 6 is GREEN there too.
        MenuTopicAdapter.MenuCellColor cellColor = MenuTopicAdapter.MenuCellColor.colorFromCellRowIndex(groupPosition);
        int textColor = ContextCompat.getColor(context, MenuTopicAdapter.colorFromMenuCellColor(cellColor));
        groupViewHolder.textView.setTextColor(textColor);
        groupViewHolder.accessoryImageView.setImageResource(arrowIdFromColor(cellColor));
        return convertView;
    }

    private int arrowIdFromColor(MenuTopicAdapter.MenuCellColor color) {
        switch(color) {
            case BLUE: return R.drawable.menu_item_arrow_blue_small;
            case GREEN: return R.drawable.menu_item_arrow_green_small;
            case ORANGE: return R.drawable.menu_item_arrow_orange_small;
            case RED: return R.drawable.menu_item_arrow_red_small;
            case VIOLET: return R.drawable.menu_item_arrow_violet_small;
        }
        return R.drawable.menu_item_arrow_blue_small;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Filled once for each inflated group view and reused afterward.
     */
    class GroupViewHolder {
        ImageView imageView;
        TextView textView;
        ImageView accessoryImageView;
    }

    class ChildViewHolder {
        TextView textView;
    }
}
