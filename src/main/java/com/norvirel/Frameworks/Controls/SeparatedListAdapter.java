package com.norvirel.Frameworks.Controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvirel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of sections: each section is a header row (res/layout/list_header.xml) followed by the
 * rows of its own adapter. getItem gives the header String or the section adapter's item; header
 * rows are not enabled, so they can't be clicked. Add every section before setAdapter.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;

    private final LayoutInflater _inflater;
    private final List<String> _headers = new ArrayList<>();
    private final List<Adapter> _sections = new ArrayList<>();

    public SeparatedListAdapter(Context context) {
        _inflater = LayoutInflater.from(context);
    }

    public void addSection(String header, Adapter adapter) {
        _headers.add(header);
        _sections.add(adapter);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : _sections) {
            // One extra position per section for its header: sections of 2 and 3 rows give 7
            // positions (header, 2 rows, header, 3 rows).
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < _sections.size(); i++) {
            Adapter adapter = _sections.get(i);
            if (position == 0)
                return _headers.get(i);
            if (position <= adapter.getCount())
                return adapter.getItem(position - 1);
            // Skip this section's header and rows, so position becomes relative to the next
            // section: in the 2-and-3 example, 4 becomes 0 there.
            position -= adapter.getCount() + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The flat position is the id, so ids shift when an earlier section changes size.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The header type plus the types of every section.
        int total = 1;
        for (Adapter adapter : _sections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Section types are shifted past the header type and past earlier sections' types: with
        // sections of 1 and 2 types, the first uses 1, the second 2 and 3.
        int typeOffset = TYPE_HEADER + 1;
        for (Adapter adapter : _sections) {
            if (position == 0)
                return TYPE_HEADER;
            if (position <= adapter.getCount()) {
                int type = adapter.getItemViewType(position - 1);
                // A negative type (IGNORE_ITEM_VIEW_TYPE) passes through unshifted, so that row is
                // not recycled.
                return type < 0 ? type : typeOffset + type;
            }
            position -= adapter.getCount() + 1;
            typeOffset += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < _sections.size(); i++) {
            Adapter adapter = _sections.get(i);
            if (position == 0) {
                // A recycled view of the header type is always a header, so only its title needs
                // setting.
                View header = convertView != null ? convertView : _inflater.inflate(R.layout.list_header, parent, false);
                TextView title = header.findViewById(R.id.list_header_title);
                title.setText(_headers.get(i));
                return header;
            }
            if (position <= adapter.getCount())
                return adapter.getView(position - 1, convertView, parent);
            position -= adapter.getCount() + 1;
        }
        return null;
    }
}
