/*
 * Lists the bookmarks saved for one book and hands the chosen one back to the host activity. The
 * book's path arrives in the arguments that newInstance sets. onCreateView queries the BookMarks
 * rows for that path through LitePal and shows each mark's text and time. Picking a row sets
 * RESULT_OK with the mark's start offset under "begin" and finishes the host.
 */
package com.calvovel.memlisten.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovel.memlisten.R;
import com.calvovel.memlisten.ReadActivity;
import com.calvovel.memlisten.model.BookMarks;

import java.util.List;

import org.litepal.crud.DataSupport;

public class MarkFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * The same list the adapter shows, so a clicked position indexes it directly.
     */
    private List<BookMarks> bookMarksList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mark, container, false);
        ListView markListView = (ListView) view.findViewById(R.id.markframe_list);
        markListView.setOnItemClickListener(this);

        String bookPath = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            bookPath = bundle.getString("bookpath");
        }
        // Read once per view creation, so marks added later appear only when the view is built
        // again.
        bookMarksList = DataSupport.where("bookpath = ?", bookPath).find(BookMarks.class);
        markListView.setAdapter(new ArrayAdapter<BookMarks>(getActivity(), R.layout.item_mark, bookMarksList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the row the ListView hands back instead of inflating a new one.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mark, parent, false);
                }
                BookMarks mark = getItem(position);
                ((TextView) convertView.findViewById(R.id.mark_item_text)).setText(mark.getText());
                ((TextView) convertView.findViewById(R.id.mark_item_time)).setText(mark.getTime());
                return convertView;
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ReadActivity.class);
        intent.putExtra("begin", bookMarksList.get(position).getBegin());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Whoever started the host for a result receives this intent in onActivityResult once
        // finish() below closes the host.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Use this instead of the constructor so the path is kept in the arguments bundle across
     * recreation.
     */
    public static MarkFragment newInstance(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("bookpath", path);
        MarkFragment markFragment = new MarkFragment();
        markFragment.setArguments(bundle);
        return markFragment;
    }
}
