/*
 * Fetches one news item through NewsGet, shows its HTML in a WebView and reads its paragraph
 * strings through TTSWork. onCreate registers ttsListener and requests the content. The reply
 * reaches mHandler, which fills words or retries, and each finished utterance moves curPlayItem
 * forward in ttsPlayOver. words, curPlayItem, haveSpeaked and bPlay are shared by the handler, the
 * menu, the volume keys and the TTS callbacks. When the screen turns off in autoplay, volume keys
 * are taken over through TTSWork until onResume releases them. Two Handler loops reload a banner
 * and an interstitial ad, and they stop rescheduling once onDestroy sets their Handler fields to
 * null.
 */
package com.calvovel.memlisten;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calvovel.memlisten.model.NewsData;
import com.calvovel.memlisten.newsana.NewsGet;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

/**
 * Shows one news item in a WebView and reads its sParagraphs strings aloud one after another. With
 * autoplay it closes itself after the last one.
 */
public class DetailNewsActivity extends AppCompatActivity {
	
    private Toolbar mToolbar;
    private String uri = "";
	/**
	 * bPlay mirrors the play/pause icon. autoplay comes from the intent and defaults to true.
	 */
	public boolean bPlay = false, autoplay;
	private WebView webView;
	private WebSettings wSet;
	/**
	 * True once a reading has started, so the play button resumes it instead of starting again
	 * from the first paragraph.
	 */
	private Boolean haveSpeaked = false;
	private NewsGet newsGet = null;
	/**
	 * Null until content arrives. curPlayItem indexes the string being spoken.
	 */
	private String[] words = null;
	private int curPlayItem = 0;
	private MenuItem playMenu;
    protected GestureDetector detector;
    private AudioManager audio;
    private ViewGroup bannerContainer = null;
    private UnifiedBannerView bv = null;
    private UnifiedInterstitialAD iad = null;
    private Handler showIADTimer = null;
    private Runnable showIADTask = null;
    private Handler showB2ADTimer = null;
    private Runnable showB2ADTask = null;
    /**
     * True between onADOpened and onADClosed. The interstitial task skips loading while it is set,
     * unless iad is still null.
     */
    private boolean bshowInter = false;
    private ScreenObserver screenObv;

    /**
     * Counts consecutive failed loads. It is reset to 0 on success.
     */
    public int nRepeat = 0;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
  	    // A message with what == 1 carries NewsData. Any other value is treated as a failed load.
  	    public void handleMessage(Message msg) {
  	    	
  	    	if (msg.what == 1) {
  	    		nRepeat = 0;
  	    		NewsData newsData = (NewsData)msg.obj;
  	    		
  	    		webView.loadDataWithBaseURL(null, newsData.sHtml, "text/html", newsData.encoding, null);
  	    		
  	    		words = newsData.sParagraphs;
  	    		
  	    	} else {
  	    		// nRepeat values 0 to 4 pass the check, so the content is requested again and
  	    		// return skips playback. At 5 the final message is shown and control falls through
  	    		// with words still unset, so autoplay quits.
  	    		if (nRepeat++ < Constants.REPEAT_TIMES) {
					webView.loadDataWithBaseURL(null, "内容加载失败，再次尝试中...", "text/html", "utf-8", null);
					newsGet.getContentData(uri);
					return;
  	    		} else {
					webView.loadDataWithBaseURL(null, "内容加载失败，请检查网络是否正常！", "text/html", "utf-8", null);
  	    		}
  	    	}
  	    	
  	    	// Reached after a success or after the final failure.
  	    	if (words != null && words.length > 0) {
  	    		curPlayItem = 0;
  	    		
  				if (autoplay) {
					haveSpeaked = true;
  	  	    		TTSWork.speak(words[curPlayItem]);
  	  	    		setPlayMode(true);
  	  	    	}
  				
  	    	} else {
  				if (autoplay) {
  					quitDetailNews();
  				}
  			}

  	    }
  	};
  	
  	
  	/**
  	 * Runs when one string finishes. It is only set after speak was called with words, so words is
  	 * non-null here.
  	 */
  	private TTSWork.OnTTSPlayOver ttsListener = new TTSWork.OnTTSPlayOver() {

		@Override
		public void ttsPlayOver() {
			curPlayItem++;
			// With 3 strings, finishing index 2 makes curPlayItem 3, which ends the reading.
			if (curPlayItem >= words.length) {
				if (autoplay) {
					quitDetailNews();
				} else {
					// Cleared so that the next press of play starts again from index 0 instead of
					// resuming.
					haveSpeaked = false;
					setPlayMode(false);
				}
			} else {
				TTSWork.speak(words[curPlayItem]);
			}
		}
		
	};
	
	    private TTSWork.OnTTSNotifyVolumn volumnListen = new TTSWork.OnTTSNotifyVolumn() {
		@Override
		public void VolumnUp() {

            volumnUp();
		}

		@Override
		public void VolumnDown() {

            volumnDown();

            // Only volume-down stops the listening. Volume-up keeps it active so the reading can
            // be restarted again.
            TTSWork.stopListenVolumn();
		}
	};
    
    private ScreenObserver.ScreenStateListener screenListen = new ScreenObserver.ScreenStateListener() {
		@Override
		public void onScreenOn() {
		}

		@Override
		public void onScreenOff() {
			// 息屏后，自动播放时改由音量键控制
			if (autoplay) {
				// With the screen off, volume keys no longer reach onKeyDown, so TTSWork forwards
				// them to volumnListen.
				TTSWork.startListenVolumn(volumnListen);
			}
		}

		@Override
		public void onUserPresent() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailnews);

        // Keeps the screen on so that onScreenOff only happens when the user turns it off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mToolbar = (Toolbar) findViewById(R.id.news_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true); //设置返回键可用
        MyTool.hideBottomUIMenu(this);

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        Intent in = getIntent();
        // Defaults to true, so the activity reads and then closes itself unless the caller passes
        // false.
        autoplay = in.getBooleanExtra("autoplay", true);
		uri = in.getStringExtra("path");
		String title=in.getStringExtra("title");

		int iType = in.getIntExtra("newstype", Constants.NEWSTYPE_SINA);
		newsGet = NewsGet.newInstance(iType, mHandler);
		
        MyTool.setTitleCenter(this, mToolbar, title);
        TTSWork.setTTSPlayOver(ttsListener);

        newsGet.getContentData(uri);
        
        screenObv = new ScreenObserver(this);
        
        webView = (WebView) findViewById(R.id.news_webview);

        wSet = webView.getSettings(); 
        wSet.setJavaScriptEnabled(true);

        wSet.setSupportZoom(true);

        // Read from the same "config" key that the font menu items write, defaulting to 135
        // percent.
        newsfont = getSharedPreferences("config", MODE_PRIVATE).getInt("newsfont", 135);
        wSet.setTextZoom(newsfont);
        
        webView.setBackgroundColor(getResources().getColor(R.color.windowBackground)); 
        webView.loadDataWithBaseURL(null, "加载中...", "text/html", "utf-8", null);
        
        detector = new GestureDetector(this, new MyGestureListener()); 

        initAD();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
        // While visible, volume keys go back to onKeyDown. The screen observer is restarted on
        // each resume.
        TTSWork.stopListenVolumn();
        screenObv.startObserver(screenListen);
	}
	
	@Override
	protected void onDestroy() {
		TTSWork.stopSpeak();
		
		// Setting the timers to null makes any pending runnable stop rescheduling, because each
		// run checks its Handler field.
		showIADTimer = null;
        if (iad != null) {
            iad.close();
            iad.destroy();
            iad = null;
        }
        
        showB2ADTimer = null;
        if (bv != null) {
        	bv.destroy();
        }

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_dnewsctivity, menu);
		
		// The icon shows bPlay, which may already have been set by autoplay before the menu
		// existed.
		playMenu = menu.getItem(0);
		
		setPlayMode(bPlay);
		
		return true;
	}
	
	/**
	 * Clearing the TTS listener keeps a late ttsPlayOver from advancing curPlayItem after the
	 * activity has finished.
	 */
	public void quitDetailNews() {

        screenObv.shutdownObserver();
		TTSWork.stopSpeak();
		TTSWork.setTTSPlayOver(null);
		finish();
	}

	//调节内容字体大小
	private int newsfont;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			quitDetailNews();
			break;
		case R.id.menu_newsfonta:	//字体放大
			// Steps of 10 starting from 135: 195 passes the check and becomes 205, and 95 passes
			// the lower check and becomes 85, so the value stays within 85 to 205.
			if (newsfont < 200) {
				newsfont += 10;
				SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
				sp.edit().putInt("newsfont", newsfont).commit();
				wSet.setTextZoom(newsfont);
			}
			break;
		case R.id.menu_newsfontm:	//字体变小
			if (newsfont > 90) {
				newsfont -= 10;
				SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
				sp.edit().putInt("newsfont", newsfont).commit();
				wSet.setTextZoom(newsfont);
			}
			break;
		case R.id.menu_newsplay:	//播放
			if (bPlay) {
				TTSWork.pauseSpeak();
				setPlayMode(false);
			} else {
				// Nothing to play before the content has loaded.
				if (words == null || words.length == 0) {
					break;
				}
				if (haveSpeaked) {
					TTSWork.resumeSpeak();
				} else {
					curPlayItem = 0;
					TTSWork.speak(words[curPlayItem]);
				}
				
				haveSpeaked = true;
				setPlayMode(true);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public void setPlayMode(boolean isplay) {

		// Before the menu is created, only bPlay is kept; onCreateOptionsMenu shows it.
		bPlay = isplay;
		if (playMenu == null) return;
		
		if (bPlay) {
			playMenu.setIcon(R.drawable.tts_pause);
		} else {
			playMenu.setIcon(R.drawable.tts_play);
		}
	}

	private void volumnUp() {

        // In autoplay, volume-up restarts from the first paragraph. Otherwise it raises music
        // volume and shows the system volume UI.
        if (autoplay && words != null && words.length != 0) {
            curPlayItem = 0;
            TTSWork.stopSpeak();
            TTSWork.speak(words[curPlayItem]);
        } else {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
    }

    private void volumnDown() {

        // In autoplay, volume-down closes the page. Otherwise it lowers the volume.
        if (autoplay) {
            quitDetailNews();
        } else {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        boolean result = true;

        // Volume and back keys are consumed by returning true. Other keys go to the default
        // handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            volumnUp();
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            volumnDown();
            break;
        case KeyEvent.KEYCODE_BACK:	//监听返回键
        	quitDetailNews();
            break;
        default:
            result = super.onKeyDown(keyCode, event);
        }

        return result;
	}
	
    //手势监听
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override 
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
            float minMove = 120;//最小滑动距离 
            float minVelocity = 0;    //最小滑动速度 
            float beginX = e1.getX(); 
            float endX = e2.getX(); 
            float beginY = e1.getY(); 
            float endY = e2.getY(); 

            float minYMove = 200;
            // Vertical moves over 200 px are checked first and do nothing. Only a left-to-right
            // move of more than 120 px with any nonzero horizontal speed closes the page.
            if (beginY - endY > minYMove) {
                //bottom2top（end--y更小）； 
            } else if (endY - beginY > minYMove) {
                //top2bottom（end--y更大）； 
            } else if (endX - beginX > minMove && Math.abs(velocityX) > minVelocity) { 
            	//left2right（end--x更大）； 
                quitDetailNews(); 
            } 

            return false; 
        } 
    }

    @Override 
    public boolean dispatchTouchEvent(MotionEvent ev) { 
        // Every touch first goes to the gesture detector and then to the normal dispatch. The
        // method returns false whatever either of them returns.
        detector.onTouchEvent(ev); 
        super.dispatchTouchEvent(ev); 
        return false; 
    } 

    @Override 
    public boolean onTouchEvent (MotionEvent event) { 
        return detector.onTouchEvent(event); 
    }

    //开放广告
	private void initAD() {
		// Returns at once when ads are disabled either in Constants or in Sysconfig.
		if (Constants.bNoAD || !Sysconfig.bCanShowAD) return;
		
		//显示BANNER广告
        bannerContainer = (ViewGroup)this.findViewById(R.id.dnews_banner);
        // The container is shown while the banner is added, then hidden until onADReceive makes it
        // visible again.
        bannerContainer.setVisibility(View.VISIBLE);
        
        UnifiedBannerADListener adlistener = new UnifiedBannerADListener() {
			
			@Override
			public void onNoAD(AdError error) {
				// On failure, the banner asks again after ADASKAGAIN_TIMER ms.
				Handler bTimer = new Handler();
				Runnable bTask = new Runnable() {
					
					@Override
					public void run() {
						
						bv.loadAD();
					}
				};
				bTimer.postDelayed(bTask, Constants.ADASKAGAIN_TIMER);
				
			}
			
			@Override
			public void onADReceive() {
				bannerContainer.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onADExposure() {
				
			}
			
			@Override
			public void onADClosed() {
				bv.loadAD();
			}
			
			@Override
			public void onADClicked() {
				
			}
			
			@Override
			public void onADLeftApplication() {
				
			}
			
			@Override
			public void onADOpenOverlay() {
				
			}
			
			@Override
			public void onADCloseOverlay() {
				
			}
		};
        bv = new UnifiedBannerView(this, Constants.APPID, Constants.DNEWS_BOTTOM_BannerPosID, adlistener);
		
        bannerContainer.addView(bv, MyTool.getUnifiedBannerLayoutParams(this));
        bannerContainer.setVisibility(View.GONE);
        
        showB2ADTimer = new Handler();
        showB2ADTask = new Runnable() {
			
			@Override
			public void run() {
				if (showB2ADTimer != null) {
					// Reschedules itself before loading, so the banner reloads every 30 s after
					// the first run at 1 s.
					showB2ADTimer.postDelayed(this, 1000 * Constants.BANNER_REFRESH);
					
					if (bv != null 
							&& Sysconfig.bCanShowAD) {
						bv.loadAD();
					}
				}
			}
		};
		showB2ADTimer.postDelayed(showB2ADTask, 1000);

        //显示插屏广告
        showIADTimer = new Handler();
        showIADTask = new Runnable(){

			@Override
			public void run() {
				if (showIADTimer != null) {
					// Repeats every NEWS_TIMER_INSERT ms and loads only when no interstitial
					// exists or none is on screen.
					showIADTimer.postDelayed(this, Constants.NEWS_TIMER_INSERT);
					
					if (iad == null
						|| !bshowInter) {
						
						showInsertAD();
					}
				}
			}
			
		};
		showIADTimer.postDelayed(showIADTask, Constants.NEWS_TIMER_INSERT);
	}
	
    /**
     * Creates the interstitial once and reuses it. It pops up as soon as an ad is received, and
     * onNoAD reloads at once.
     */
    private UnifiedInterstitialAD getIAD() {
        if (iad == null) {
            UnifiedInterstitialADListener adlistener = new UnifiedInterstitialADListener(){

                @Override
                public void onADReceive() {
                    iad.showAsPopupWindow();
                }

                @Override
                public void onNoAD(AdError error) {
                    iad.loadAD();
                }

                @Override
                public void onADOpened() {
                    bshowInter = true;
                }

                @Override
                public void onADExposure() {

                }

                @Override
                public void onADClicked() {

                }

                @Override
                public void onADLeftApplication() {

                }

                @Override
                public void onADClosed() {
                    bshowInter = false;
                    // Reapplies the hidden bottom UI after the popup closes.
                    MyTool.hideBottomUIMenu(DetailNewsActivity.this);
                }

            };
            iad = new UnifiedInterstitialAD(this, Constants.APPID, Constants.NEWS_InsertPosID, adlistener);
        }

        return iad;
    }

    private void showInsertAD() {
        // Checked again here because Sysconfig.bCanShowAD can change after the timer was set up.
        if (Sysconfig.bCanShowAD) {
            getIAD().loadAD();
        }
    }

}
