/*
 * Stand-in for the ad service's list adapter wrapper (not available here): it would put the ad row
 * at the given position; as no ad is shown, it passes the wrapped adapter's rows and changes
 * through unchanged.
 */
package net.mediavrog.irr;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import ads.rules.engine.DisplayRuleEngine;

public class d_2 extends BaseAdapter {

    private final ListAdapter wrapped;

    public d_2(ListAdapter wrapped, int position, View adView, DisplayRuleEngine engine) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrapped.getView(position, convertView, parent);
    }
}
