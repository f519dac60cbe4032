/*
 * Builds list rows for CreditPackage items using a three-line item layout. A TwoLineViewHolder is
 * kept in the view tag so recycled rows skip the view lookups. Each bind writes the package title
 * to the first line and its detail text to the second line. This adapter shows neither the
 * subtitle nor the enabled flag.
 */
package com.fenrebex.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrebex.R;

import java.util.List;

public class CreditPackageAdapter extends BaseAdapter {

    private Context context;

    private List<CreditPackage> items;

    public CreditPackageAdapter(Context context, List<CreditPackage> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CreditPackage getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the positions, so they follow the list's current order.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View v = convertView;
        TwoLineViewHolder holder;
        CreditPackage item = getItem(i);
        if (v == null) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.three_line_list_item, parent, false);
            holder = new TwoLineViewHolder();
            holder.titleView = v.findViewById(R.id.firstLineText);
            holder.subtitleView = v.findViewById(R.id.secondLineText);
            TextView thirdLine = v.findViewById(R.id.thirdLineText);

            v.setTag(holder);

        } else {
            holder = (TwoLineViewHolder) v.getTag();
        }

            // Both lines are rewritten on every bind, so a recycled row never keeps the previous
            // package's text.
            holder.titleView.setText(item.getTitle());
            holder.subtitleView.setText(item.getDetail());

        return v;
    }

    /**
     * Holds only the first two text views, which are the only ones bound.
     */
    static class TwoLineViewHolder {
        TextView titleView;
        TextView subtitleView;
    }
}
