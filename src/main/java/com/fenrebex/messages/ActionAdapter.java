/*
 * Supplies rows for a list of MenuItem2 entries. Each row shows a title label and one action
 * button. getView reuses recycled rows through an ActionViewHolder kept in the view's tag. When a
 * row is first inflated, it saves the button's starting text colors. A checked item turns the
 * button into a disabled green "COMPLETED!" marker. Otherwise the button takes the item's enabled
 * flag, subtitle text and click listener.
 */
package com.fenrebex.messages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenrebex.R;
import com.fenrebex.menu.MenuItem2;

import java.util.List;

public class ActionAdapter extends BaseAdapter {

    private Context context;

    private List<MenuItem2> items;

    public ActionAdapter(Context context, List<MenuItem2> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem2 getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the positions themselves, so an id only means something for the current order of
        // the backing list.
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        View v = convertView;
        ActionViewHolder holder;
        final MenuItem2 item = getItem(i);
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.action_item, parent, false);
            holder = new ActionViewHolder();
            holder.label = v.findViewById(R.id.actionItemLabel);
            holder.actionButton = v.findViewById(R.id.actionItemButton);
            // This runs before any binding changes the button, so the colors stay the layout's
            // defaults for the life of the row.
            holder.textColors = holder.actionButton.getTextColors();
            v.setTag(holder);
        } else {
            holder = (ActionViewHolder) v.getTag();
        }

        holder.label.setText(item.getTitle());
        if (item.getChecked()) {
            holder.actionButton.setText("COMPLETED!");
            holder.actionButton.setTextColor(Color.GREEN);
            holder.actionButton.setEnabled(false);
        } else {
            holder.actionButton.setEnabled(item.getEnabled());
            // This restores the colors saved at inflation, which undoes the green set when this
            // recycled row last showed a checked item.
            holder.actionButton.setTextColor(holder.textColors);
            holder.actionButton.setText(item.getSubtitle());
            holder.actionButton.setOnClickListener(item.getClickListener());
        }

        return v;
    }

    static class ActionViewHolder {
        TextView label;
        Button actionButton;
        ColorStateList textColors;
    }

}
