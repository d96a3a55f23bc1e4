/*
 * Shows a list of news headlines fetched page by page through NewsGet and reads them aloud one
 * after another with TTSWork. mHandler receives each page, appends it, splices in native ad rows
 * and may continue playback; the TTS completion callback calls playNext, which advances to the
 * next row immediately or after a delay. curPlayItem is the shared cursor used by row clicks, play
 * buttons, volume keys, the resume task and the screen-off listener, with -1 meaning nothing is
 * playing. A popup edits voice, speed, tune, volume, row delay and auto-scroll, keeping the delay
 * and auto-scroll in the "config" preferences. Repeating Handler tasks for network checks and
 * interstitial ads stop once onDestroy nulls their handlers.
 */
package com.calvovel.memlisten;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovel.memlisten.adapter.NewsAdapter;
import com.calvovel.memlisten.model.NewsInfo;
import com.calvovel.memlisten.newsana.NewsGet;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends AppCompatActivity implements AbsListView.OnScrollListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Toolbar mToolbar;
	/**
	 * One past the last visible row (first visible plus visible count), refreshed by onScroll and
	 * compared with totalItems to detect the list bottom.
	 */
	private int lastItem;
	/**
	 * Mirrors listNews.size(), ad rows included, and is the upper bound for every curPlayItem
	 * index check.
	 */
	private int totalItems = 0;
	private ListView mListView;

	private List<NewsInfo> listNews = new ArrayList<NewsInfo>();
	private NewsAdapter newsAdapter;

	private AudioManager audio;
	private View toolvoice;

	private PopupWindow mPopupWindow;
	private TextView titleText;
	/**
	 * Set when voice, speed, tune or volume change while the popup is open; popDismiss then saves
	 * the TTS settings and restarts the current row instead of resuming it.
	 */
	private Boolean bVSetModified = false;
	private int colorTxtSel;
	private int colorTxtUnsel;
	private View rootView;

	private TextView btnAutoTrue;
	private TextView btnAutofalse;

	private View popupView;
	private TextView btnVChild;
	private TextView btnVFemale;
	private TextView btnVMale1;
	private TextView btnVMale2;
	private TextView btnVMale3;
	private Toast mToast;
	private String uri = "";
	private String jsNxtUri = "";

	/**
	 * Forced to Constants.MAX_NEWSPAGE when a page arrives empty.
	 */
	private int curPage = 2;

	private String title = "";

	private boolean autoScroll = false;
	private Handler playTimer = null;
	private Runnable playTask = null;
	/**
	 * Index of the row being read, or -1 when idle; it starts at 0, so the first resume tries to
	 * play row 0 once data has loaded.
	 */
	public int curPlayItem = 0;
	/**
	 * Seconds to wait between rows, taken from the popup seek bar and stored in preferences; 0
	 * plays the next row at once.
	 */
	private int INTERTIMER = 2;

	/**
	 * Set when playback runs off the end of the list, so the page that arrives next continues
	 * reading from its first row.
	 */
	public boolean needplay = false;
	public SharedPreferences.Editor editor;
	private NewsGet newsGet = null;

	private Handler checkPTimer = null;
	private Runnable checkPTask = null;

	private PermissionCheck perCheck;

	private ScreenObserver screenObv;
	private ViewGroup bannerContainer = null;
	private UnifiedBannerView bv = null;
	private UnifiedInterstitialAD iad = null;

	private Handler showIADTimer = null;
	private Runnable showIADTask = null;
	private Handler showB2ADTimer = null;
	private Runnable showB2ADTask = null;
	private boolean bshowInter = false;

	/**
	 * Consecutive first-page load failures; reset by any successful page.
	 */
	public int nRepeat = 0;

	private NativeAD nativeAD;
	private List<NativeADDataRef> mAds;
	private ADMsgHandler adHandler = new ADMsgHandler();
	/**
	 * Serves both as the ad spacing in rows and as the number of native ads requested per load.
	 */
	private final int RADINTER = 8;
	/**
	 * Index of the last inserted ad row, or 0 before any; the next ad goes RADINTER rows after it.
	 */
	private int nAdpos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		// Keeps the screen on while this activity is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mToolbar = (Toolbar) findViewById(R.id.news_toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		MyTool.hideBottomUIMenu(this);

		

		Intent in = getIntent();
		jsNxtUri = in.getStringExtra("jsnxtpath");
		uri = in.getStringExtra("path");
		title = in.getStringExtra("title");
		newsGet = NewsGet.newInstance(in.getIntExtra("newstype", Constants.NEWSTYPE_SINA), mHandler);
		MyTool.setTitleCenter(this, mToolbar, title);

		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		editor = sp.edit();
		INTERTIMER = sp.getInt("INTERTIMER", 2);
		autoScroll = sp.getBoolean("autoScroll", true);
		// Delay values above 5 seconds fall back to the 2 second default.
		if (INTERTIMER > 5)
			INTERTIMER = 2;
		setPop();

		mToast = Toast.makeText(NewsActivity.this, "", Toast.LENGTH_LONG);

		mListView = (ListView) findViewById(R.id.news_list);
		mListView.setOnScrollListener(this);
		listNews = new ArrayList<NewsInfo>();
		newsAdapter = new NewsAdapter(this, R.layout.list_item_news, listNews);
		mListView.setAdapter(newsAdapter);

		// Loads the first page; the result or failure arrives in mHandler.
		newsGet.getData(uri, totalItems);
		screenObv = new ScreenObserver(this);

		perCheck = new PermissionCheck(this, true);
		checkPTimer = new Handler();
		// The task reposts itself before running the network check, so checks repeat every
		// CHECKP_TIMER until onDestroy clears checkPTimer.
		checkPTask = new Runnable() {
			public void run() {
				if (checkPTimer != null) {
					checkPTimer.postDelayed(this, Constants.CHECKP_TIMER);
					perCheck.checkPNet();
				}
			}
		};
		checkPTimer.postDelayed(checkPTask, 10);
		
		initAD();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_newsctivity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsum = true;
		int id = item.getItemId();
		switch (id) {
		// 返回
		case android.R.id.home:
			finish();
			break;
		// 语音设置
		case R.id.menu_newsset:
			popShow();
			break;
		default:
			isConsum = super.onOptionsItemSelected(item);
			break;
		}
		return isConsum;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back to the foreground ends any volume-key listening started when the screen
		// turned off.
		TTSWork.stopListenVolumn();
		screenObv.startObserver(screenListen);
		TTSWork.setTTSPlayOver(ttsListener);

		// Waits a second before resuming playback; if no rows are loaded yet, playCurItem finds
		// the index out of range and sets curPlayItem to -1.
		Handler resumeTimer = new Handler();
		Runnable resumeTask = new Runnable() {
			public void run() {
				if(curPlayItem != -1)
					playCurItem();
			}
		};
		resumeTimer.postDelayed(resumeTask, 1000);
		MyTool.hideBottomUIMenu(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		screenObv.shutdownObserver();
		TTSWork.stopSpeak();
		TTSWork.setTTSPlayOver(null);
		// With the timers cleared, the network check, the repeating ad task and a pending next
		// row stop at their next run.
		checkPTimer = null;
		playTimer = null;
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

	public void clickNews(int position, View v) {
		NewsInfo news = listNews.get(position);
		// Ad rows forward the click to the ad data; news rows open the detail screen.
		if (news.bAD == true) {
			news.addata.onClicked(v);
		} else {
			Intent in = new Intent();
			in.setClass(NewsActivity.this, DetailNewsActivity.class);
			in.putExtra("path", news.sUrl);
			in.putExtra("title", title);
			in.putExtra("newstype", newsGet.newsType);
			// While reading, the current row's button is reset and the cursor moves past the
			// opened row, e.g. tapping row 5 sets curPlayItem to 6, so the resume task plays row 6
			// on return.
			if (curPlayItem != -1) {
				NewsInfo news1 = listNews.get(curPlayItem);
				if (news1 != null) {
					if (news1.imageButton != null)
						if (TTSWork.isVolumnListeningStarted() == false) {
							news1.imageButton
									.setBackgroundResource(R.drawable.tts_play);
						}
				}
				curPlayItem = position + 1;
				in.putExtra("autoplay", true);
			} else
				in.putExtra("autoplay", false);
			// Detaches the screen and TTS-completion listeners so this list does not react while
			// the detail screen is shown; onResume attaches them again.
			screenObv.shutdownObserver();
			TTSWork.setTTSPlayOver(null);
			NewsActivity.this.startActivity(in);
		}
	}

	public void clickNews(ImageButton vw) {
		// The button carries its NewsInfo as a tag; untagged buttons are ignored.
		NewsInfo news = (NewsInfo) vw.getTag();
		if (news == null)
			return;
		// Clearing playTimer cancels a pending delayed step of playNext.
		if (playTimer != null) {
			playTimer = null;
		}

		// Tapping the button of the row being read stops playback; tapping another row stops the
		// current one and starts reading that row's title.
		if (news.position == curPlayItem) {
			curPlayItem = -1;
			vw.setBackgroundResource(R.drawable.tts_play);
			TTSWork.stopSpeak();
		} else {
			if (curPlayItem >= 0 && curPlayItem < totalItems) {
				NewsInfo old = listNews.get(curPlayItem);
				if (old.imageButton != null)
					old.imageButton.setBackgroundResource(R.drawable.tts_play);
				TTSWork.stopSpeak();
			}

			curPlayItem = news.position;
			vw.setBackgroundResource(R.drawable.tts_pause);
			TTSWork.speak(news.sTitle);
		}
	}

	private void volumnUp() {
		// While reading, volume up restarts the current row from its beginning rather than
		// changing the volume.
		if (curPlayItem != -1) {
			TTSWork.stopSpeak();
			playCurItem();
		} else
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}

	private void volumnDown() {
		// While reading, volume down opens the current row's detail screen through clickNews, with
		// autoplay; otherwise it lowers the volume.
		if (curPlayItem != -1) {
			clickNews(curPlayItem, null);
		} else
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsum = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			volumnUp();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			volumnDown();
			break;

		default:
			isConsum = super.onKeyDown(keyCode, event);
			break;
		}
		return isConsum;
	}

	/**
	 * Speaks the title at curPlayItem, skipping ad rows through playNext; an out-of-range index
	 * ends playback by setting curPlayItem to -1.
	 */
	private void playCurItem() {
		if (curPlayItem >= 0 && curPlayItem < totalItems) {
			NewsInfo news = listNews.get(curPlayItem);
			if (news.bAD == true) {
				playNext();
			} else {
				if (news.imageButton != null) {
					// While volume keys are being listened to with the screen off, button icons
					// and list scrolling are left alone.
					if (TTSWork.isVolumnListeningStarted() == false) {
						news.imageButton
								.setBackgroundResource(R.drawable.tts_pause);
					}
				}
				TTSWork.speak(news.sTitle);
				if (autoScroll) {
					if (TTSWork.isVolumnListeningStarted() == false) {
						mListView.setSelection(curPlayItem);
					}
				}
			}
		} else
			curPlayItem = -1;
	}

	/**
	 * Called when a title finishes speaking; resets the finished row's icon and moves the cursor
	 * to the next row.
	 */
	private void playNext() {
		if (curPlayItem != -1) {
			NewsInfo old = listNews.get(curPlayItem);
			if (old.imageButton != null)
				old.imageButton.setBackgroundResource(R.drawable.tts_play);
		}

		curPlayItem++;
		// Past the last row, playback stops and the next page is requested; mHandler resumes
		// reading once it arrives because needplay is set.
		if (curPlayItem >= totalItems) {
			curPlayItem = -1;
			needplay = true;
			newsGet.getNextData(jsNxtUri, totalItems);
		} else {
			if (INTERTIMER == 0) {
				playCurItem();
			} else {
				// With a delay, the cursor stays on the finished row while waiting, e.g.
				// INTERTIMER 2 and row 3 done: curPlayItem goes 4, back to 3, then 4 after 2000
				// ms.
				curPlayItem--;
				playTimer = new Handler();
				playTask = new Runnable() {
					public void run() {
						// The null check is the cancel switch: clickNews(ImageButton) and onDestroy
						// clear playTimer, so a step already posted does nothing when it fires.
						if (playTimer != null) {
							curPlayItem++;
							playCurItem();
						}
					}
				};
				playTimer.postDelayed(playTask, INTERTIMER * 1000);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// what 1 carries a page of NewsInfo rows; any other message is treated as a failed
			// load.
			if (msg.what == 1) {
				nRepeat = 0;
				// Remembers the old row count so the first new row can be located, e.g. 20 old
				// rows means reading resumes at index 20.
				int count = totalItems;
				ArrayList<NewsInfo> tmp = (ArrayList<NewsInfo>) msg.obj;
				listNews.addAll(tmp);
				// Ads are spliced in before totalItems is recomputed, so the count includes the
				// new ad rows.
				addNativeAD();
				totalItems = listNews.size();
				newsAdapter.notifyDataSetChanged();
				if (tmp.size() > 0) {
					if (needplay) {
						curPlayItem = count;
						playCurItem();
						needplay = false;
					} else {
						// 设置新的选择项
						count++;
						if (autoScroll)
							mListView.setSelection(count);
					}
				} else {
					// An empty page marks the end of the available pages.
					curPage = Constants.MAX_NEWSPAGE;
				}
			} else {
				// Only a failed first load is retried; failures on later pages are ignored.
				if (listNews.size() <= 0) {
					// The post-increment allows five retries with nRepeat 0 to 4; the sixth
					// failure only shows the final message.
					if (nRepeat++ >= 5) {
						Toast.makeText(NewsActivity.this, "内容加载失败，请检查网络是否正常！", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(NewsActivity.this, "内容加载失败，再次尝试中...",
								Toast.LENGTH_LONG).show();
						newsGet.getData(uri, totalItems);
					}
				}
			}
		}
	};

	private TTSWork.OnTTSPlayOver ttsListener = new TTSWork.OnTTSPlayOver() {
		@Override
		public void ttsPlayOver() {
			playNext();
		}
	};

	/**
	 * Runs on the main thread, so ads delivered by onADLoaded are spliced into the list where the
	 * adapter can be notified.
	 */
	private class ADMsgHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				if (addNativeAD())
					newsAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Requests the next page when the last row is visible and scrolling has stopped.
		if (lastItem >= totalItems && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			newsGet.getNextData(jsNxtUri, totalItems);
			Toast.makeText(NewsActivity.this, "更多加载中...", Toast.LENGTH_LONG).show();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.popvoice_autosfalse:
			setAutoBtn(false, true);
			break;
		case R.id.popvoice_autostrue:
			setAutoBtn(true, true);
			break;
		case R.id.popvoice_read:
			popDismiss();
			break;
		case R.id.popvoice_vset_child:
			setVoiceBtn(4, true);
			break;
		case R.id.popvoice_vset_female:
			setVoiceBtn(0, true);
			break;
		case R.id.popvoice_vset_male1:
			setVoiceBtn(1, true);
			break;
		case R.id.popvoice_vset_male2:
			setVoiceBtn(2, true);
			break;
		case R.id.popvoice_vset_male3:
			setVoiceBtn(3, true);
			break;
		}
	}

	/**
	 * isJudg is true for user clicks: an unchanged choice does nothing, otherwise the voice is
	 * stored and marked as modified; false only repaints the buttons from TTSWork.tts_voice.
	 */
	private void setVoiceBtn(int sel, boolean isJudg) {
		if (isJudg) {
			if (TTSWork.tts_voice == sel)
				return;
			bVSetModified = true;
			TTSWork.tts_voice = sel;
		}

		btnVChild.setTextColor(colorTxtUnsel);
		btnVFemale.setTextColor(colorTxtUnsel);
		btnVMale1.setTextColor(colorTxtUnsel);
		btnVMale2.setTextColor(colorTxtUnsel);
		btnVMale3.setTextColor(colorTxtUnsel);
		// Voice values 0 to 4 map to female, three male voices and child; any other value leaves
		// every button unselected.
		switch (TTSWork.tts_voice) {
		case 0:
			btnVFemale.setTextColor(colorTxtSel);
			break;
		case 1:
			btnVMale1.setTextColor(colorTxtSel);
			break;
		case 2:
			btnVMale2.setTextColor(colorTxtSel);
			break;
		case 3:
			btnVMale3.setTextColor(colorTxtSel);
			break;
		case 4:
			btnVChild.setTextColor(colorTxtSel);
			break;
		}
	}

	/**
	 * On a user click (isJudg true) the choice is saved at once; either way the chosen button is
	 * highlighted.
	 */
	private void setAutoBtn(boolean sel, boolean isJudg) {
		if (isJudg) {
			autoScroll = sel;
			editor.putBoolean("autoScroll", autoScroll).commit();
		}
		btnAutofalse.setTextColor(colorTxtUnsel);
		btnAutoTrue.setTextColor(colorTxtUnsel);

		if (sel == true) {
			btnAutoTrue.setTextColor(colorTxtSel);
		} else {
			btnAutofalse.setTextColor(colorTxtSel);
		}
	}

	/**
	 * Builds the settings popup once from onCreate and fills every control from the current TTS,
	 * audio and preference values.
	 */
	private void setPop() {
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);

		// 按钮颜色取值
		colorTxtSel = getResources().getColor(R.color.pop_sbutton_text_color);
		colorTxtUnsel = getResources().getColor(R.color.pop_button_text_color);

		rootView = findViewById(R.id.layout_newsac);

		popupView = getLayoutInflater().inflate(R.layout.pop_tool_voice,
				null);
		mPopupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout layout = (LinearLayout) popupView
				.findViewById(R.id.popvoice_autoscroll);
		layout.setVisibility(View.VISIBLE);

		layout = (LinearLayout) popupView.findViewById(R.id.toolvoice_news);
		layout.setVisibility(View.VISIBLE);

		SeekBar sb = (SeekBar) layout.findViewById(R.id.popvoice_seek_news);
		sb.setProgress(INTERTIMER);
		sb.setOnSeekBarChangeListener(this);

		TextView tv = (TextView) popupView.findViewById(R.id.popvoice_read);
		tv.setText("关闭设置");
		tv.setOnClickListener(this);
		SeekBar sb1 = (SeekBar) popupView
				.findViewById(R.id.popvoice_seek_speed);
		sb1.setProgress(TTSWork.tts_speed);
		sb1.setOnSeekBarChangeListener(this);
		SeekBar sb2 = (SeekBar) popupView
				.findViewById(R.id.popvoice_seek_voice);
		sb2.setProgress(TTSWork.tts_volume);
		// The volume bar uses the music stream's own range and current level.
		sb2.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		sb2.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		sb2.setOnSeekBarChangeListener(this);
		SeekBar sb3 = (SeekBar) popupView
				.findViewById(R.id.popvoice_seek_tune);
		sb3.setProgress(TTSWork.tts_tune);
		sb3.setOnSeekBarChangeListener(this);

		btnVChild = (TextView) popupView
				.findViewById(R.id.popvoice_vset_child);
		btnVChild.setOnClickListener(this);

		btnVFemale = (TextView) popupView
				.findViewById(R.id.popvoice_vset_female);
		btnVFemale.setOnClickListener(this);

		btnVMale1 = (TextView) popupView
				.findViewById(R.id.popvoice_vset_male1);
		btnVMale1.setOnClickListener(this);

		btnVMale2 = (TextView) popupView
				.findViewById(R.id.popvoice_vset_male2);
		btnVMale2.setOnClickListener(this);

		btnVMale3 = (TextView) popupView
				.findViewById(R.id.popvoice_vset_male3);
		btnVMale3.setOnClickListener(this);

		setVoiceBtn(TTSWork.tts_voice, false);

		btnAutoTrue = (TextView) popupView
				.findViewById(R.id.popvoice_autostrue);
		btnAutoTrue.setOnClickListener(this);

		btnAutofalse = (TextView) popupView
				.findViewById(R.id.popvoice_autosfalse);
		btnAutofalse.setOnClickListener(this);
		setAutoBtn(autoScroll, false);
	}

	private void popShow() {
		if (mPopupWindow != null) {
			bVSetModified = false;
			// Opening the popup pauses speech so settings can be changed mid-title.
			mPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
			// 暂停播放
			if (curPlayItem != -1)
				TTSWork.pauseSpeak();
		}
	}

	public void popDismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();

			if (bVSetModified) {
				TTSWork.saveTtsParam();
			}
			// 恢复播放
			if (curPlayItem != -1) {
				// Changed settings restart the current title so they take effect; otherwise speech
				// resumes where it paused.
				if (bVSetModified) {
					playCurItem();
				} else
					TTSWork.resumeSpeak();
			}
			bVSetModified = false;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.popvoice_seek_news:
			// The row delay is saved on every move of the bar and applies from the next playNext.
			INTERTIMER = progress;
			editor.putInt("INTERTIMER", INTERTIMER).commit();
			break;
		case R.id.popvoice_seek_voice:
			// Volume is applied to the music stream immediately; speed and tune are only stored
			// and used on the next speak.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			bVSetModified = true;
			break;
		case R.id.popvoice_seek_speed:
			TTSWork.tts_speed = progress;
			bVSetModified = true;
			break;
		case R.id.popvoice_seek_tune:
			TTSWork.tts_tune = progress;
			bVSetModified = true;
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Inserts one ad row per RADINTER rows past nAdpos while loaded ads remain, e.g. 20 rows and
	 * nAdpos 0 put ads at 8 and 16, leaving 7 news rows between ads; returns true whenever rows
	 * exist past nAdpos.
	 */
	private boolean addNativeAD() {
		boolean nR = false;
		if (mAds != null) {
			int sz = listNews.size() - nAdpos;
			if (sz > 0) {
				int num = sz / RADINTER;
				while (mAds.size() > 0 && num > 0) {
					NativeADDataRef ad = mAds.remove(0);
					NewsInfo adnews = new NewsInfo(ad.getDesc(), "",
							ad.getImgUrl(), "");
					adnews.bAD = true;
					adnews.addata = ad;
					nAdpos += RADINTER;
					int nsz = listNews.size();
					// An ad position past the end is clamped so the ad is appended instead.
					if (nAdpos > nsz)
						nAdpos = nsz;
					listNews.add(nAdpos, adnews);
					num--;
				}

				totalItems = listNews.size();
				// Once the loaded ads are used up, the next batch is requested.
				if (mAds.size() == 0) {
					nativeAD.loadAD(RADINTER);
				}
				nR = true;
			}
		}

		return nR;
	}

	/**
	 * Does nothing when ads are disabled; otherwise starts the repeating interstitial task and the
	 * native ad loading.
	 */
	private void initAD() {
		if (Constants.bNoAD == true)
			return;
		if (Sysconfig.bCanShowAD == false)
			return;
		// 插入广告
		showIADTimer = new Handler();
		showIADTask = new Runnable() {
			public void run() {
				if (showIADTimer != null) {
					showIADTimer.postDelayed(this, Constants.NEWS_TIMER_INSERT);
					// A new interstitial is requested only when none exists or the previous one is
					// not on screen.
					if (iad == null || bshowInter == false) {
						showInsertAD();
					}
				}
			}
		};
		showIADTimer.postDelayed(showIADTask, Constants.NEWS_TIMER_INSERT);

		nativeAD = new NativeAD(this, "6601152570", Constants.DNEWS_NativeID,
				new NativeAD.NativeAdListener() {
					@Override
					public void onADLoaded(List<NativeADDataRef> list) {
						mAds = list;
						adHandler.sendEmptyMessage(1000);
					}

					@Override
					public void onNoAD(AdError error) {
						// A failed native load is retried at once.
						nativeAD.loadAD(RADINTER);
					}

					@Override
					public void onADStatusChanged(NativeADDataRef ad) {
					}

					@Override
					public void onADError(NativeADDataRef ad, AdError error) {
					}
				});
		nativeAD.loadAD(RADINTER);
	}

	/**
	 * Creates the interstitial once and reuses it; received ads are shown straight away and
	 * bshowInter tracks whether one is open.
	 */
	private UnifiedInterstitialAD getIAD() {
		if (iad == null) {
			UnifiedInterstitialADListener adlistener = new UnifiedInterstitialADListener() {
				@Override
				public void onADReceive() {
					iad.showAsPopupWindow();
				}

				@Override
				public void onNoAD(AdError error) {
					// A failed interstitial load is retried at once.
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
					// Closing the ad hides the system navigation bar again.
					MyTool.hideBottomUIMenu(NewsActivity.this);
				}
			};

			iad = new UnifiedInterstitialAD(this, "6601152570",
					Constants.NEWS_InsertPosID, adlistener);
		}
		return iad;
	}

	private void showInsertAD() {
		if (Sysconfig.bCanShowAD == false)
			return;
		getIAD().loadAD();
	}

	private ScreenObserver.ScreenStateListener screenListen = new ScreenObserver.ScreenStateListener() {
		public void onUserPresent() {
		}

		public void onScreenOn() {
		}

		// With the screen off during playback, volume keys are handled through TTSWork's listener
		// instead of onKeyDown.
		public void onScreenOff() {
			if (curPlayItem != -1)
				TTSWork.startListenVolumn(volumnListen);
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
			// Volume down also ends the listening started at screen off.
			TTSWork.stopListenVolumn();
		}
	};
}
