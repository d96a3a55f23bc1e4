/*
 * Shows a grid of news sources and opens NewsActivity for the one tapped. Six parallel arrays
 * hold, index by index, each source's icon, name, type constant, page address and a second data
 * address. The grid shows only the first iconnum entries, so a tapped position indexes every array
 * consistently. The grid view is built once and kept in mainView, and later view creations return
 * that same view without rebuilding items or listener.
 */
package com.calvovel.memlisten.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.calvovel.memlisten.Constants;
import com.calvovel.memlisten.NewsActivity;
import com.calvovel.memlisten.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
   编译器警示当前方法或字段为呗废弃的。不是说代码不能使用，而是要让使用者意识到用了这玩意要折寿的，
   会有兼容性的bug，新手使用时会被这个黄色警示盯上，赶紧换成新方法或字段。
 */
@SuppressWarnings("deprecation")
public class NewsFragment extends Fragment {

    /**
     * This is set in newInstance and again when the view is made, since a fragment Android restores
     * is not made by newInstance. It is the context for the adapter and the intents.
     */
    private Activity ac;
    //保存主视图对象
    private View mainView = null;
    //保存网格视图
    private GridView mGridView;
    //显示的图标数量
    private final int iconnum = 5;
    //保存图标资源
    private final int[] iconnews = { R.drawable.news_icon1,R.drawable.news_icon1,R.drawable.news_icon4,
            R.drawable.news_icon5,R.drawable.news_icon2,R.drawable.news_icon3};
    //保存名字资源
    private final String[] stringnews = { "新浪国内新闻","新浪国际新闻","凤凰资讯","新华网","搜狐新闻","环球新闻"};
    /**
     * Type constant sent with the same index as the names. The first two entries share one type
     * and differ only in their addresses.
     */
    private final int[] newstype = {Constants.NEWSTYPE_SINA, Constants.NEWSTYPE_SINA, Constants.NEWSTYPE_IFENG,
            Constants.NEWSTYPE_XHW, Constants.NEWSTYPE_SOHU, Constants.NEWSTYPE_HQIU};
    private final String[] urinews = {
            "https://news.sina.cn/gn?vt=4&pos=8&cid=56261",
            "https://news.sina.cn/gj?vt=4&pos=9&cid=56262",
            "http://inews.ifeng.com/?srctag=zbs_home_zx1",
            "http://m.xinhuanet.com/politics/index.htm",
            "https://news.sina.cn/?vt=4&pos=108&his=0",
            "http://wap.huanqiu.com/"};
    /**
     * Second address for each source, sent as "jsnxtpath". Entries at indices 2 to 5 are the same
     * value.
     */
    private final String[] jsNxtUris = {
            "https://interface.sina.cn/wap_api/layout_col.d.json?&showcid=56261&col=56261",
            "https://interface.sina.cn/wap_api/layout_col.d.json?&showcid=56262&col=56262",
            "https://news.sina.cn/?vt=4&pos=108&his=0",
            "https://news.sina.cn/?vt=4&pos=108&his=0",
            "https://news.sina.cn/?vt=4&pos=108&his=0",
            "https://news.sina.cn/?vt=4&pos=108&his=0"};
    //定义一个列表数据项
    private List<Map<String,Object>> listItems;
    /**
     * Adapter kept for the life of the fragment together with listItems.
     */
    private SimpleAdapter smp;
    /**
     * Takes no arguments bundle; everything the grid shows comes from the fixed arrays.
     */
    public static NewsFragment newInstance(Activity cn) {
        NewsFragment newsFragment = new NewsFragment();
        newsFragment.ac = cn;
        return newsFragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ac = getActivity();
        // Returning the kept view skips inflation, so the grid, adapter and listener below are set
        // up only once per fragment instance.
        if (mainView != null) {
            return mainView;
        } else {
            mainView = inflater.inflate(R.layout.fragment_news,container,false);
            mGridView = (GridView) mainView.findViewById(R.id.main_news_list);
            listItems = new ArrayList<>();
            // With iconnum at 5, the loop reads indices 0 to 4, so the sixth icon and name never
            // appear in the grid.
            for(int i = 0;i<iconnum;i++)
            {
                Map<String,Object> map = new HashMap<>();
                map.put("name",stringnews[i]);
                map.put("icon",iconnews[i]);
                listItems.add(map);
            }
            // The keys "icon" and "name" map in order onto the image and text ids. SimpleAdapter
            // treats an int value bound to an ImageView as a drawable resource.
            smp = new SimpleAdapter(ac,listItems,R.layout.main_griditem_news,new String[]{"icon","name"},
                    new int[]{R.id.item_news_image,R.id.item_news_text});
            mGridView.setAdapter(smp);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                //根据不同的点击添加不同的网络路径
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent in = new Intent();
                    in.setClass(ac,NewsActivity.class);
                    // Items were added in array order, so position equals the array index. For
                    // example, tapping the third cell sends index 2's addresses, title and type.
                    in.putExtra("jsnxtpath",jsNxtUris[position]);
                    in.putExtra("path",urinews[position]);
                    in.putExtra("title",stringnews[position]);
                    in.putExtra("newstype",newstype[position]);
                    // Started as a normal activity; no result comes back to this fragment.
                    startActivity(in);
                }
            });
            return mainView;
        }
    }
}
