/*
 * Backs the language spinner with a list of SpinnerHelper entries that only grows. addItems
 * appends entries and tells the attached view to redraw. getPosition looks an entry up by its
 * title, and getView shows each title in a platform drop-down row, reusing a row passed back in
 * when there is one.
 */
package com.download.subtitles.subtitles.Custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.download.subtitles.subtitles.Helpers.SpinnerHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the language spinner's entries and shows each one's title.
 */
public class CustomSpinnerAdapter extends BaseAdapter {

    private final ArrayList<SpinnerHelper> items = new ArrayList<SpinnerHelper>();

    public void addItems(List<SpinnerHelper> list) {
        // Entries are appended, never replaced, so passing the same list twice shows each language
        // twice.
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The position of the entry with this title, or -1 when there is none.
     */
    public int getPosition(String title) {
        // A linear scan in list order; when two entries share a title, the lower position is
        // returned.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        view.setText(items.get(position).getTitle());
        return view;
    }
}
