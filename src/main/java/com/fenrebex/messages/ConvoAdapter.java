/*
 * Builds swipeable conversation rows, one per Convo, each showing the contact name, a date line,
 * the message text and a delete button. Rows are reused through a SwipeViewHolder kept in the view
 * tag. Each row is handed to the parent SwipeListView's recycle method before its fields are
 * filled. A delete tap reports the row's position to the ConvoActionListener given at
 * construction. getView requires its parent to be a SwipeListView.
 */
package com.fenrebex.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenrebex.Library.SwipeListView.SwipeListView;
import com.fenrebex.R;

import java.util.List;

public class ConvoAdapter extends BaseAdapter {

    /**
     * May be null; delete taps are then ignored.
     */
    private ConvoActionListener listener;

    private Context context;

    private List<Convo> messages;

    public ConvoAdapter(Context context, List<Convo> items, ConvoActionListener listener) {
        this.context = context;
        this.messages = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Convo getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SwipeViewHolder holder;
        Convo convo = getItem(position);
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.swipe_layout_default, parent, false);
            holder = new SwipeViewHolder();
            holder.nameView = v.findViewById(R.id.nameLineText);
            holder.dateView = v.findViewById(R.id.dateLineText);
            holder.previewView = v.findViewById(R.id.messageLineText);
            holder.previewView.setTag(position);
            holder.deleteButton = v.findViewById(R.id.deleteButton);
            holder.deleteButton.setTag(position);

            v.setTag(holder);
        } else {
            holder = (SwipeViewHolder) v.getTag();
        }

        // The cast throws ClassCastException if this adapter is attached to any other kind of list
        // view.
        SwipeListView mListView = (SwipeListView) parent;
        // Passes the reused row and its new position to the SwipeListView before any text is set.
        mListView.recycle(v, position);

        i.a.a.c_2 helper = new i.a.a.c_2();

        holder.nameView.setText(convo.getContactName());
        holder.dateView.setText(helper.b(convo.getCreatedAt()) + " >");
        holder.previewView.setText(convo.getText());
        // Recycled rows must report their current position
        holder.deleteButton.setTag(position);
        // A new listener is set on each bind, replacing the one from the row's earlier position.
        // It reads the position from the tag when clicked instead of capturing it.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the Integer tag written just above for this bind.
                int num = (int) v.getTag();
                if (listener != null) {
                    listener.onDelete(num);
                }
            }
        });

        return v;
    }

    static class SwipeViewHolder {
        TextView nameView;
        TextView dateView;
        TextView previewView;
        Button deleteButton;
    }

    public static interface ConvoActionListener {
        public void onDelete(int pos);
    }

}
