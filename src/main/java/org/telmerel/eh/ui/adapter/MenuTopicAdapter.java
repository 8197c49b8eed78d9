/*
 * Fills menu rows from a topic list. Each row shows the topic's name and icon, and a colour that
 * cycles through five values by row position. That colour is applied to the text, the arrow image
 * and two coloured lines. The enum and the colour-resource mapping are public and static, so
 * NavigationExpandAdapter reuses the same cycle.
 */
package org.telmerel.eh.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.Topic;

public class MenuTopicAdapter extends ArrayAdapter<Topic> {

    int layoutResourceId;
    Context mContext = null;
    List<Topic> data = null;

    public MenuTopicAdapter(Context context, int layoutResourceId, List<Topic> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        mContext = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as is; every view below is set again for each position, so
        // nothing from the previous topic carries over.
        if (row == null) {
            // Requires the constructor's Context to be an Activity; any other Context causes a
            // ClassCastException the first time a row is inflated.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }
        Topic singleItem = data.get(position);
        TextView topicName = row.findViewById(R.id.topic_name);
        topicName.setText(singleItem.getName());
        ImageView topicIcon = row.findViewById(R.id.topic_icon);
        // getIcon must return a drawable resource id.
        topicIcon.setImageResource(singleItem.getIcon());

        // Example: position 7 gives 7 % 5 = 2, so ORANGE.
        MenuCellColor color = MenuCellColor.colorFromCellRowIndex(position);
        int colorResource = colorFromMenuCellColor(color);
        // Turns the colour resource id into the actual colour value, which setTextColor and
        // setBackgroundColor need.
        int colorFromResource = ContextCompat.getColor(mContext, colorResource);
        topicName.setTextColor(colorFromResource);
        ImageView arrowImage = row.findViewById(R.id.menu_item_arrow);
        arrowImage.setImageResource(arrowIdFromColor(color));
        row.findViewById(R.id.upper_colored_line).setBackgroundColor(colorFromResource);
        row.findViewById(R.id.lower_colored_line).setBackgroundColor(colorFromResource);
        return row;

    }

    /**
     * Java does not treat an enum switch as exhaustive, so the trailing return is needed; a null
     * color throws in the switch before reaching it.
     */
    public static int colorFromMenuCellColor(MenuCellColor color) {
        switch(color) {
            case BLUE: return R.color.menu_item_blue_color;
            case GREEN: return R.color.menu_item_green_color;
            case ORANGE: return R.color.menu_item_orange_color;
            case RED: return R.color.menu_item_red_color;
            case VIOLET: return R.color.menu_item_violet_color;
        }
        return R.color.menu_item_blue_color;
    }

    /**
     * Large arrow drawables; NavigationExpandAdapter maps the same colours to small ones.
     */
    private int arrowIdFromColor(MenuCellColor color) {
        switch(color) {
            case BLUE: return R.drawable.menu_item_arrow_blue_big;
            case GREEN: return R.drawable.menu_item_arrow_green_big;
            case ORANGE: return R.drawable.menu_item_arrow_orange_big;
            case RED: return R.drawable.menu_item_arrow_red_big;
            case VIOLET: return R.drawable.menu_item_arrow_violet_big;
        }
        return R.drawable.menu_item_arrow_blue_big;
    }

    public enum MenuCellColor {
        BLUE(0),
        GREEN(1),
        ORANGE(2),
        RED(3),
        VIOLET(4);

        private int index;

        MenuCellColor(int index) {
            this.index = index;
        }

        /**
         * Java's % keeps the sign, so a negative index such as -1 gives -1, matches no case and
         * falls back to BLUE.
         */
        public static MenuCellColor colorFromCellRowIndex(int index) {
            switch (index % 5) {
                case 0: return BLUE;
                case 1: return GREEN;
                case 2: return ORANGE;
                case 3: return RED;
                case 4: return VIOLET;
            }
            return BLUE;
        }
    }
}
