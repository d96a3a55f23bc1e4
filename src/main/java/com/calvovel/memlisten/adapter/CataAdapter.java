/*
 * Feeds a ListView one row per BookCatalogue, showing the chapter title. Rows are inflated from
 * item_cata and reused when the ListView hands one back. The list is held by reference, so later
 * changes to it appear after notifyDataSetChanged.
 */
package com.calvovel.memlisten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvovel.memlisten.R;
import com.calvovel.memlisten.model.BookCatalogue;

import java.util.List;

public class CataAdapter extends BaseAdapter {

    private Context mContext;
    private List<BookCatalogue> list;

    public CataAdapter(Context context, List<BookCatalogue> list) {
        this.mContext = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cata, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.cata_item_title);
        title.setText(list.get(position).getBookCatalogue());
        return convertView;
    }
}
