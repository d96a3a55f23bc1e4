/*
 * Shows the chapter list of one book and returns the chosen chapter's start offset to the host
 * activity. The book path comes from the arguments bundle that newInstance sets. Each time the
 * view is created, the chapters are loaded from the LitePal database by that path. A tap puts the
 * chapter's offset in a result intent and finishes the host.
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
import android.widget.ListView;

import com.calvovel.memlisten.R;
import com.calvovel.memlisten.ReadActivity;
import com.calvovel.memlisten.adapter.CataAdapter;
import com.calvovel.memlisten.model.BookCatalogue;

import java.util.List;

import org.litepal.crud.DataSupport;

public class CataFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView catalogueListView;
    private String bookPath;
    private List<BookCatalogue> bookCatalogueList;
    private int catalogueStartPos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cata, container, false);
        catalogueListView = (ListView) view.findViewById(R.id.cataframe_catalogue);
        catalogueListView.setOnItemClickListener(this);

        // Arguments exist only when the fragment was made through newInstance; without them
        // bookPath stays null and the query runs with it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            bookPath = bundle.getString("bookpath");
        }


        //数据库查询
        bookCatalogueList = DataSupport.where("bookpath = ?", bookPath).find(BookCatalogue.class);
        //构建adapter
        CataAdapter cataAdapter = new CataAdapter(getActivity(), bookCatalogueList);

        catalogueListView.setAdapter(cataAdapter);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        catalogueStartPos = bookCatalogueList.get(position).getBookCatalogueStartPos();
        bookPath = bookCatalogueList.get(position).getBookpath();
        Intent intent = new Intent();
        intent.setClass(getActivity(), ReadActivity.class);
        // The "begin" extra carries the chapter's start offset. RESULT_OK plus finish hands it
        // back to whatever started the host activity for a result.
        intent.putExtra("begin", catalogueStartPos);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Stores the path under "bookpath", the key onCreateView reads. The arguments bundle survives
     * the system recreating the fragment.
     */
    public static CataFragment newInstance(String path) {

        Bundle bundle = new Bundle();
        bundle.putString("bookpath", path);

        CataFragment catalogueFragment = new CataFragment();

        catalogueFragment.setArguments(bundle);

        return catalogueFragment;
    }

}
