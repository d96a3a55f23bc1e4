/*
 * Binds a list of NewsInfo items to the rows of a news list inside NewsActivity, filling in title,
 * source, an optional image and a play button. Taps go back to the activity: a row tap sends its
 * position, and a play tap sends the button itself. Adapter and activity share state through the
 * items. getView writes each item's position and the button now showing it, and reads the
 * activity's current playing position to choose the play or pause icon. A helper downloads an
 * image over HTTP into a bitmap.
 */
package com.calvovel.memlisten.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvovel.memlisten.NewsActivity;
import com.calvovel.memlisten.R;
import com.calvovel.memlisten.model.NewsInfo;
import com.calvovel.memlisten.ui.MyImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class NewsAdapter extends ArrayAdapter<NewsInfo> {

    /**
     * Row layout id, also passed to the superclass, and inflated for each new row.
     */
    private int resourceId;
    //声明上下文Context对象
    private NewsActivity mContext;

    public NewsAdapter(NewsActivity context, int textViewResourceId, List<NewsInfo> objects){
        super(context,textViewResourceId,objects);
        resourceId = textViewResourceId;
        mContext = context;
    }

    //跟SimplyListview_Item异曲同工，需要返回一个View
    @Override
    public View getView(final int position,View convertView, ViewGroup parent){
        final NewsInfo news = getItem(position); //根据数据对象设置，替代simpleadapter的hashmap
        // The row index is stored on the item itself, so the item records where it sat the last
        // time it was shown.
        news.position = position ;
        View view;
        if (convertView == null ){
            // With a null parent, the layout_ attributes of the row root are not applied.
            view= LayoutInflater.from(getContext()).inflate(resourceId,null);
        }else{
            view = convertView;
        }
        //添加OnClickListener对象，点击整个子项
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击事件实现
                mContext.clickNews(position,v);
            }
        });
        TextView txt = (TextView) view.findViewById(R.id.itemac_news_text);
        txt.setText(news.sTitle);
        TextView txt1 = (TextView) view.findViewById(R.id.itemac_news_source);
        txt1.setText(news.sSrc);
        //设置网络获取图片,若没有图片隐藏相应的ImageView控件
        MyImageView imView = (MyImageView)view.findViewById(R.id.itemac_news_image);
        // An empty image address means no picture, and GONE collapses the view so the text takes
        // its space.
        if(news.imUrl.equals("")){
            imView.setVisibility(View.GONE);
        }
        else {
            imView.setImageURL(news.imUrl);
            imView.setVisibility(View.VISIBLE);
        }
        //获取播放控件并设置监听事件
        ImageButton vw = (ImageButton) view.findViewById(R.id.itemac_news_play);
        //使用了重复利用实例，所以ImageButton还是那个ImageButton，但是数据已经改变了，需要重新设置监听器
        NewsInfo oldnews = (NewsInfo) vw.getTag();
        if(oldnews != null){
            // The older item drops its button reference, so only the item now shown in this row
            // points at the button.
            oldnews.imageButton = null;
        }
        vw.setTag(news);
        //当出现拖动ListView时，该条新闻会被释放重新来过，所以将播放按钮的资源一次性放在这里
        news.imageButton = vw;
        //广告条目上报曝光，否则显示播放按钮
        if(news.bAD){
            // Exposure is reported every time an ad row is bound, including when a recycled row
            // shows it again.
            news.addata.onExposured(view);
            vw.setVisibility(View.GONE);
        }else{
            vw.setVisibility(View.VISIBLE);
        }
        //判断是否需要改变背景事件
        if(position == mContext.curPlayItem )
        {
            vw.setBackgroundResource(R.drawable.tts_pause);
        }
        else
        {
            vw.setBackgroundResource(R.drawable.tts_play);
        }
        vw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is passed instead of a position; its tag is this row's item.
                mContext.clickNews((ImageButton)v);
            }
        });
        return view;
    }


    //获取网络图片 Bitmap对象
    public  Bitmap returnBitMap(String url){
        URL myFileUrl = null;
        Bitmap bitmap = null;
        url = "http://ww4.sinaimg.cn/large/c63ba804jw1e936w74uvsj20f0078dh8.jpg";
        try {
            myFileUrl = new URL(url);
        }catch (MalformedURLException e){
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            if(conn.getResponseCode() == 200){
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
