/*
 * Shows the page whose URL comes in the launching intent's "path" extra, in a WebView with
 * JavaScript enabled, and keeps link navigation inside the view. After each page loads, it sends
 * the page HTML and its share-description meta content back to Java through the java_obj bridge,
 * which prints them. At the same time it fetches the same URL with Jsoup on a background thread
 * and collects card links into plNews as NewsInfo items. The toolbar shows a centered app-name
 * title, and its home button closes the activity.
 */
package com.calvovel.memlisten;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvovel.memlisten.model.NewsInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebViewActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private TextView titleText;
    /**
     * Appended to from the Jsoup worker thread, not the main thread.
     */
    private List<NewsInfo> plNews = new ArrayList<>();
    private String uri="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        mToolbar = (Toolbar) findViewById(R.id.web_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitleCenter(mToolbar);
        MyTool.hideBottomUIMenu(this);

        Intent intent = getIntent();
        // getDataByJsoup reads uri later in this method, so it must be set first; a missing extra
        // gives null.
        uri = intent.getStringExtra("path");
        WebView wView  = (WebView) findViewById(R.id.web_webview);

        wView.setVisibility(View.VISIBLE);
        WebSettings wSet = wView.getSettings();
        wSet.setJavaScriptEnabled(true);

        // Registered before the first load so java_obj exists when the scripts in onPageFinished
        // run.
        wView.addJavascriptInterface(new InJavaScriptLocalObj(), "java_obj");
        wView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps links inside this WebView.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished page sends back the inner HTML of the html element and the
                // share-description meta content; when that meta tag is absent, the second script
                // throws in the page and showDescription is not called.
                view.loadUrl("javascript:window.java_obj.showSource(document.getElementsByTagName('html')[0].innerHTML);");
                view.loadUrl("javascript:window.java_obj.showDescription(document.querySelector('meta[name=\"share-description\"]').getAttribute('content'));");
                super.onPageFinished(view, url);
            }
        });
        wView.loadUrl(uri);

        getDataByJsoup();
    }

    /**
     * Replaces the toolbar's built-in title with a centered TextView showing the app name at size
     * 22.
     */
    private void setTitleCenter(Toolbar mToolbar) {
        mToolbar.setTitle("");
        titleText = new TextView(this);
        titleText.setTextColor(ContextCompat.getColor(this, R.color.textColorTitle));
        titleText.setText(R.string.app_name);
        titleText.setTextSize(22);
        titleText.setGravity(android.view.Gravity.CENTER);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER;
        titleText.setLayoutParams(params);
        mToolbar.addView(titleText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow enabled in onCreate closes the activity.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private  void getDataByJsoup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document doc = Jsoup.connect(uri).timeout(5000).get();
                    // Keeps a.m_f_a elements found among the a.f_card matches, whether the matches
                    // themselves or their descendants.
                    Elements listE = doc.select("a.f_card").select("a.m_f_a");
                    for(Element le : listE){
                        String title = le.select("h2").text();
                        // The image link gets an https: prefix, so a card without data-src still
                        // yields the string "https:".
                        String im = "https:" + le.select("img.img_width").attr("data-src");
                        String url = le.attr("href");
                        NewsInfo news = new NewsInfo(title, url, im, "");
                        plNews.add(news);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    public final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            System.out.println("====>html=" + html);
        }

        @JavascriptInterface
        public void showDescription(String description) {
            System.out.println("====>html=" + description);
        }
    }

}
