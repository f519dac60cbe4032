package com.fenrebex.selection;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrebex.R;

/**
 * An adapter for displaying items in the list.
 */
public class ItemAdapter extends ArrayAdapter {
    private Context context;
    private ListItem[] items;
    private int selectedPosition = -1;
    private View[] itemViews = null;

    /**
     * Creates a new item adapter.
     *
     * @param context          Context.
     * @param items            Items to display.
     * @param selectedPosition Position of the item to be selected by default.
     */
    public ItemAdapter(Context context, ListItem[] items, int selectedPosition) {
        super(context, R.id.list_item_text_view, items);

        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.itemViews = new View[items.length];
    }

    /**
     * Sets the highlighted state of an item.
     * <p/>
     * An item is highlighted when it is at the selected position.
     *
     * @param position    Item position.
     * @param highlighted new highlight state of the item.
     */
    private void setItemHighlighted(int position, boolean highlighted) {
        if (position < 0 || position >= itemViews.length) {
            return;
        }

        View itemView = itemViews[position];
        // A recycled view that now shows another position is left alone
        if (itemView == null || !Integer.valueOf(position).equals(itemView.getTag())) {
            return;
        }

        TextView textView = itemView.findViewById(R.id.list_item_text_view);
        if (!highlighted) {
            textView.setBackgroundResource(R.drawable.list_item_bg);

            try {
                XmlResourceParser colors = context.getResources().getXml(R.drawable.list_item_text_color);
                ColorStateList colorStateList = ColorStateList.createFromXml(context.getResources(), colors);
                colors.close();
                textView.setTextColor(colorStateList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            textView.setBackgroundColor(context.getResources().getColor(R.color.highlight_bg));
            textView.setTextColor(context.getResources().getColor(R.color.highlight_text));
        }
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items[position].getType() == 257 ? 1 : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ListItem item = (ListItem) getItem(position);

        if (view == null) {
            LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (item.getType() == 257) {
                view = inflator.inflate(R.layout.list_item_with_arrow, null);
            } else if (item.getType() == 256) {
                view = inflator.inflate(R.layout.list_item_plain, null);
            }
        }

        TextView textView = view.findViewById(R.id.list_item_text_view);
        View indicator = view.findViewById(R.id.checked_indicator);

        textView.setText(item.getLabel());
        if (item.isSelected()) {
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.GONE);
        }

        itemViews[position] = view;
        view.setTag(position);
        if (selectedPosition == position) {
            setItemHighlighted(position, true);
        } else {
            setItemHighlighted(position, false);
        }

        return view;
    }

    /**
     * Sets selected position of the list.
     *
     * @param position New selected position.
     */
    public void setSelectedPosition(int position) {
        if (selectedPosition == position) {
            return;
        }

        if (selectedPosition != -1) {
            setItemHighlighted(selectedPosition, false);
        }

        selectedPosition = position;
        setItemHighlighted(selectedPosition, true);
    }
}
