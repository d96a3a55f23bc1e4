/*
 * Shows one book as turnable pages and can read it aloud page after page. onCreate opens the book
 * through BookPageFactory at a passed or saved position and draws pages into two off-screen
 * bitmaps, which PageWidget animates between when the user taps, presses a volume key or a spoken
 * page ends. A popup menu holds the voice settings, kept in TTSWork's static fields, and the
 * reading settings (font size, brightness, background, night mode, page animation and font model),
 * which are saved to the "config" SharedPreferences. The current page position is saved per book
 * under bookPath + "begin" after each turn or jump. Handler loops refresh the page clock every
 * minute, run a repeated network permission check and can show interstitial ads, and the lifecycle
 * methods stop and restart them.
 */
package com.calvovel.memlisten;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovel.memlisten.model.BookMarks;
import com.calvovel.memlisten.model.BookPageFactory;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity is its own click and seek-bar listener, so every popup control is told apart by its
 * view id inside onClick or onProgressChanged.
 */
public class ReadActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * First two lines of text on the current page, refreshed on every page change and used as a
     * bookmark's label. Being static, it is shared by every instance of this activity.
     */
    private static String word = "";
    private AudioManager audio;
    private int background;
    /**
     * Position passed in the "bigin" extra; 0 means none was passed and the saved position is
     * used.
     */
    private int intentBegin;
    private String bookName;
    private String bookPath;
    private ImageButton btnMark;
    private TextView btnPlay;
    private TextView btnRSet;
    private TextView btnVChild;
    private TextView btnVFemale;
    private TextView btnVMale1;
    private TextView btnVMale2;
    private TextView btnVMale3;
    private TextView btnVSet;
    /**
     * Text colors that mark the selected and unselected tab and voice buttons in the popup.
     */
    private int colorTxtSel;
    private int colorTxtUnsel;
    public SharedPreferences.Editor editor;
    private ImageButton fontMan;
    private ImageButton fontNormal;
    private ImageButton fontWoman;
    /**
     * When true, night colors are drawn no matter which background index is stored.
     */
    private Boolean isNight;
    /**
     * Brightness step; the window brightness is light / 10, so a value of 6 gives 0.6.
     */
    private int light;
    private WindowManager.LayoutParams lp;
    /**
     * Current page and the page being turned to. Both are full display size and are handed to
     * PageWidget through setBitmaps.
     */
    private Bitmap mCurPageBitmap;
    public Canvas mCurPageCanvas;
    private Bitmap mNextPageBitmap;
    public Canvas mNextPageCanvas;
    private PageWidget mPageWidget;
    private PopupWindow mPopupWindow;
    private Toast mToast;
    public int nCurrentPlayPos;
    private ImageButton pageNo;
    private ImageButton pageNormal;
    private ImageButton pageQuick;
    private ImageButton pageSlow;
    private BookPageFactory pagefactory;
    private PermissionCheck perCheck;
    private View popupView;
    /**
     * Page height given to PageWidget and BookPageFactory: screenHeight less screenWidth / 320,
     * which is 3 px on a 1080 px wide screen.
     */
    private int readHeight;
    private SeekBar sbBright;
    private SeekBar sbFont;
    private SeekBar sbVSpeed;
    private SeekBar sbVTune;
    private SeekBar sbVVolum;
    private int screenHeight;
    private int screenWidth;
    public SharedPreferences sp;
    private int statusH;
    private View toolread;
    private View toolvoice;
    /**
     * Text handed to TTSWork.speak when reading starts, resumes or goes on after an automatic page
     * turn.
     */
    public String words;
    private final String TAG = "Read2";
    /**
     * Buffer start of the current page as reported by getM_mbBufBegin. Redraws reset the factory's
     * buffer to this value so the same page is laid out again.
     */
    private int begin = 0;
    /**
     * Per-book value read from bookPath + "count", default 1.
     */
    protected long count = 1;
    /**
     * Font sizes in pixels from dimension resources. The font seek bar spans max minus min, and
     * its progress is added to min.
     */
    private int defaultFontSize = 0;
    private int minFontSize = 0;
    private int maxFontSize = 0;
    /**
     * Solid colors for background indexes 0 to 2; index 3 uses the bg drawable instead.
     */
    private final int[] CLRBACKGROUND = {R.color.read_background0, R.color.read_background1, R.color.read_background2};
    /**
     * Font model index: 0 normal, 1 woman, 2 man, going by the buttons that set it. It defaults to
     * 2 when nothing is saved.
     */
    public int fontmodel = 0;
    private int fontsize = 30;
    /**
     * Whether continuous reading aloud is on. It is restored in onCreate with a default of true
     * and saved in onDestroy.
     */
    private Boolean voiceListining = false;
    /**
     * Set when a voice or font setting changes while the menu is open. On dismiss it makes TTSWork
     * save its parameters and start speaking words again instead of resuming.
     */
    private Boolean bVSetModified = false;
    /**
     * Clock refresh loop; null means stopped, and the task checks for null before it posts itself
     * again.
     */
    protected Handler readTimer = null;
    protected Runnable readTask = null;
    private Handler checkPTimer = null;
    private Runnable checkPTask = null;
    /**
     * Interstitial ad, created lazily by getIAD. bshowInter is true between the ad's open and
     * close callbacks.
     */
    private UnifiedInterstitialAD iad = null;
    private Handler showIADTimer = null;
    private Runnable showIADTask = null;
    private boolean bshowInter = false;
    /**
     * True only when openbook succeeded; onResume restarts the clock and speech only in that case.
     */
    private boolean bOpened = false;
    // When a page has been spoken, turn to the next one and keep reading
    private TTSWork.OnTTSPlayOver ttsListener = new TTSWork.OnTTSPlayOver() {
        @Override
        public void ttsPlayOver() {
            if (ReadActivity.this.mPageWidget != null) {
                // nextPage returns false at the last page or on a read error, so reading stops
                // there and the play button goes back to its idle label.
                if (ReadActivity.this.nextPage()) {
                    TTSWork.speak(ReadActivity.this.words);
                } else {
                    ReadActivity.this.voiceListining = false;
                    ReadActivity.this.btnPlay.setText("开始朗读");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        // Keeps the display on while reading.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registered before any speech can start, so the end of every spoken page reaches
        // ttsListener.
        TTSWork.setTTSPlayOver(this.ttsListener);
        Intent intent = getIntent();
        this.bookPath = intent.getStringExtra("bookpath");
        this.bookName = intent.getStringExtra("bookname");
        this.intentBegin = intent.getIntExtra("bigin", 0);
        this.colorTxtSel = getResources().getColor(R.color.pop_sbutton_text_color);
        this.colorTxtUnsel = getResources().getColor(R.color.pop_button_text_color);
        this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        this.statusH = MyTool.getStatusHeight(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // A status height under 10 px falls back to 24 dp, for example 72 px at density 3.0.
        if (this.statusH < 10) {
            this.statusH = (int) (24.0d * dm.density);
        }
        // screenHeight leaves out the status bar. The page bitmaps below add statusH back so they
        // cover the full real display height.
        this.screenHeight = dm.heightPixels - this.statusH;
        this.screenWidth = dm.widthPixels;
        // With a 1080 px wide display, 1080 / 320 = 3 by integer division, so pages are 3 px
        // shorter than screenHeight.
        this.readHeight = this.screenHeight - (this.screenWidth / 320);
        this.defaultFontSize = (int) getResources().getDimension(R.dimen.reading_default_text_size);
        this.minFontSize = (int) getResources().getDimension(R.dimen.reading_min_text_size);
        this.maxFontSize = (int) getResources().getDimension(R.dimen.reading_max_text_size);
        // RGB_565 has no alpha channel and uses two bytes per pixel for each page bitmap.
        this.mCurPageBitmap = Bitmap.createBitmap(this.screenWidth, this.screenHeight + this.statusH, Bitmap.Config.RGB_565);
        this.mNextPageBitmap = Bitmap.createBitmap(this.screenWidth, this.screenHeight + this.statusH, Bitmap.Config.RGB_565);
        this.mCurPageCanvas = new Canvas(this.mCurPageBitmap);
        this.mNextPageCanvas = new Canvas(this.mNextPageBitmap);
        this.sp = getSharedPreferences("config", MODE_PRIVATE);
        this.editor = this.sp.edit();
        // Saved settings with their defaults: font model 2, the default dimension size, brightness
        // 6, day mode, and reading aloud on.
        this.fontmodel = this.sp.getInt("fontmodel", 2);
        this.fontsize = this.sp.getInt("size", this.defaultFontSize);
        this.light = this.sp.getInt("light", 6);
        this.isNight = this.sp.getBoolean("night", false);
        this.voiceListining = this.sp.getBoolean("voiceListining", true);
        this.count = this.sp.getLong(this.bookPath + "count", 1L);
        // pageAction must be set here, before setPop reads it to highlight the page-animation
        // button.
        this.mPageWidget = new PageWidget(this, this.screenWidth, this.readHeight);
        this.mPageWidget.pageAction = this.sp.getInt("pageaction", 1);
        RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.readac_layout);
        rlayout.addView(this.mPageWidget);
        this.audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        this.lp = getWindow().getAttributes();
        // A setting of 0 gives 0.01 instead of 0; any other step s gives s / 10.
        this.lp.screenBrightness = this.light / 10.0f < 0.01f ? 0.01f : this.light / 10.0f;
        getWindow().setAttributes(this.lp);
        // A passed position of 0 can't be told apart from no extra, so it falls back to the saved
        // position.
        if (this.intentBegin == 0) {
            this.begin = this.sp.getInt(this.bookPath + "begin", 0);
        } else {
            this.begin = this.intentBegin;
        }
        // setPop reads pageAction, audio, fontsize, light and voiceListining, so it has to run
        // after all of them are set.
        setPop();
        this.pagefactory = new BookPageFactory(this.screenWidth, this.readHeight, this);
        this.background = this.sp.getInt("background", 1);
        // drawBackground writes into pagefactory, so it runs only after the factory exists.
        drawBackground();
        try {
            if (this.pagefactory.openbook(this.bookPath, this.begin)) {
                this.bOpened = true;
                // Font size is applied before the first draw so the opening page is laid out at
                // the saved size.
                this.pagefactory.setM_fontSize(this.fontsize);
                this.pagefactory.onDraw(this.mCurPageCanvas);
                this.readTimer = new Handler();
                // Every 60 s adds one to the factory's date value, redraws it onto the current
                // page canvas and posts itself again while readTimer is not null.
                this.readTask = new Runnable() {
                    @Override
                    public void run() {
                        if (ReadActivity.this.readTimer != null) {
                            ReadActivity.this.pagefactory.date++;
                            ReadActivity.this.pagefactory.drawDate(ReadActivity.this.mCurPageCanvas);
                            ReadActivity.this.readTimer.postDelayed(this, 60000L);
                        }
                    }
                };
                this.readTimer.postDelayed(this.readTask, 60000L);
                // The opening position is saved right away, so it is stored even if the user never
                // turns a page.
                word = this.pagefactory.getFirstTwoLineText();
                this.editor.putInt(this.bookPath + "begin", this.begin).apply();
                // getBookInfo runs on its own thread, off the UI thread that draws the first page.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ReadActivity.this.pagefactory.getBookInfo();
                    }
                }).start();
            } else {
                // Open failed: the factory still draws whatever it has, and bOpened stays false so
                // the clock and speech are not restarted in onResume.
                this.pagefactory.onDraw(this.mCurPageCanvas);
                this.mPageWidget.setBitmaps(this.mCurPageBitmap, this.mCurPageBitmap);
                this.bOpened = false;
                Toast.makeText(this, "打开电子书失败，请删除重新添加！", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e1) {
            // On an IOException, bOpened also keeps its false value.
            this.pagefactory.onDraw(this.mCurPageCanvas);
            Toast.makeText(this, "打开电子书失败", Toast.LENGTH_SHORT).show();
        }
        // Both slots hold the current bitmap, so the widget shows one still page until the first
        // turn.
        this.mPageWidget.setBitmaps(this.mCurPageBitmap, this.mCurPageBitmap);
        this.mPageWidget.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                boolean ret = false;
                // Touches during a running animation, or from any other view, return false and are
                // not handled.
                if (ReadActivity.this.mPageWidget.isAnimationOver() && v == ReadActivity.this.mPageWidget) {
                    // Only the down event picks the direction; later move and up events go
                    // straight to doTouchEvent.
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        int x = (int) e.getX();
                        int y = (int) e.getY();
                        // A touch in the middle third of the screen toggles the menu
                        if (x <= ReadActivity.this.screenWidth / 3 || x >= (ReadActivity.this.screenWidth * 2) / 3 || y <= ReadActivity.this.screenHeight / 3 || y >= (ReadActivity.this.screenHeight * 2) / 3) {
                            // The corner for the curl comes from the touch point, and the visible
                            // page is drawn onto the current canvas before the factory moves, so
                            // the animation starts from what is on screen.
                            ReadActivity.this.mPageWidget.abortAnimation();
                            ReadActivity.this.mPageWidget.calcCornerXY(e.getX(), e.getY());
                            ReadActivity.this.pagefactory.onDraw(ReadActivity.this.mCurPageCanvas);
                            // The left half goes back a page. While reading aloud, taps on either
                            // side are ignored.
                            if (x < ReadActivity.this.screenWidth / 2) {
                                if (ReadActivity.this.voiceListining) {
                                    return false;
                                }
                                try {
                                    ReadActivity.this.pagefactory.prePage();
                                    ReadActivity.this.begin = ReadActivity.this.pagefactory.getM_mbBufBegin();
                                    ReadActivity.word = ReadActivity.this.pagefactory.getFirstTwoLineText();
                                    // apply writes the new position in the background and does not
                                    // block the touch handler.
                                    ReadActivity.this.editor.putInt(ReadActivity.this.bookPath + "begin", ReadActivity.this.begin).apply();
                                } catch (IOException e1) {
                                }
                                // At the first page a message is shown and no animation starts.
                                if (ReadActivity.this.pagefactory.isfirstPage()) {
                                    Toast.makeText(ReadActivity.this, "当前是第一页", Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                                ReadActivity.this.pagefactory.onDraw(ReadActivity.this.mNextPageCanvas);
                            } else {
                                if (x < ReadActivity.this.screenWidth / 2 || ReadActivity.this.voiceListining) {
                                    return false;
                                }
                                try {
                                    ReadActivity.this.pagefactory.nextPage();
                                    ReadActivity.this.begin = ReadActivity.this.pagefactory.getM_mbBufBegin();
                                    ReadActivity.word = ReadActivity.this.pagefactory.getFirstTwoLineText();
                                    ReadActivity.this.editor.putInt(ReadActivity.this.bookPath + "begin", ReadActivity.this.begin).apply();
                                } catch (IOException e12) {
                                }
                                // At the last page a message is shown and no animation starts.
                                if (ReadActivity.this.pagefactory.islastPage()) {
                                    Toast.makeText(ReadActivity.this, "已经是最后一页了", Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                                ReadActivity.this.pagefactory.onDraw(ReadActivity.this.mNextPageCanvas);
                            }
                            // The old page goes in the current slot and the new page in the next
                            // slot for the turn animation.
                            ReadActivity.this.mPageWidget.setBitmaps(ReadActivity.this.mCurPageBitmap, ReadActivity.this.mNextPageBitmap);
                        } else {
                            ReadActivity.this.showPop();
                            return false;
                        }
                    }
                    // doTouchEvent gets the down event that set up the turn and every move or up
                    // event after it.
                    ret = ReadActivity.this.mPageWidget.doTouchEvent(e);
                }
                return ret;
            }
        });
        this.perCheck = new PermissionCheck(this, true);
        this.checkPTimer = new Handler();
        // The task posts its next run before calling checkPNet, so the loop goes on even if one
        // check throws partway. The first run comes 10 ms after onCreate and then every
        // CHECKP_TIMER.
        this.checkPTask = new Runnable() {
            @Override
            public void run() {
                if (ReadActivity.this.checkPTimer != null) {
                    ReadActivity.this.checkPTimer.postDelayed(this, Constants.CHECKP_TIMER);
                    ReadActivity.this.perCheck.checkPNet();
                }
            }
        };
        this.checkPTimer.postDelayed(this.checkPTask, 10L);
        initAD();
    }

    /**
     * In night mode, gray text is drawn on main_bg. In day mode, indexes 0 to 2 get a solid color
     * bitmap with read_textColor, and any other index gets the bg drawable with the dark text
     * color set first.
     */
    private void drawBackground() {
        if (this.isNight) {
            this.pagefactory.setM_textColor(Color.rgb(128, 128, 128));
            this.pagefactory.setBgBitmap(BookPageFactory.decodeSampledBitmapFromResource(getResources(), R.drawable.main_bg, this.screenWidth, this.readHeight));
            this.pagefactory.setM_textColor(Color.rgb(128, 128, 128));
            return;
        }
        this.pagefactory.setM_textColor(Color.rgb(50, 65, 78));
        if (this.background < 3) {
            // The solid background is screenWidth by screenHeight, filled with the color for the
            // stored index.
            Bitmap bmp = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(getResources().getColor(this.CLRBACKGROUND[this.background]));
            this.pagefactory.setM_textColor(getResources().getColor(R.color.read_textColor));
            this.pagefactory.setBgBitmap(bmp);
            return;
        }
        this.pagefactory.setBgBitmap(BookPageFactory.decodeSampledBitmapFromResource(getResources(), R.drawable.bg, this.screenWidth, this.readHeight));
    }

    /**
     * Toggles the menu: hideSystemUI dismisses it and showSystemUI opens it, each also hiding or
     * showing the navigation bar.
     */
    private void showPop() {
        if (this.mPopupWindow.isShowing()) {
            hideSystemUI();
            return;
        }
        showSystemUI();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bg_color0:
                // Choosing the current background in day mode does nothing. In night mode, any
                // background choice, including the stored one, leaves night mode through
                // setBackground.
                if (!this.isNight && this.background == 0) {
                    return;
                }
                setBackground(0);
                return;
            case R.id.bg_color1:
                if (!this.isNight && this.background == 1) {
                    return;
                }
                setBackground(1);
                return;
            case R.id.bg_color2:
                if (!this.isNight && this.background == 2) {
                    return;
                }
                setBackground(2);
                return;
            case R.id.bg_color3:
                if (!this.isNight && this.background == 3) {
                    return;
                }
                setBackground(3);
                return;
            case R.id.bg_color4:
                // Switches to night mode; it does nothing when night mode is already on.
                if (!this.isNight) {
                    setDayOrNight(true);
                    return;
                }
                return;
            case R.id.fontmodel_man:
                // Font model buttons map to man 2, normal 0 and woman 1. setFontModel saves the
                // value and refreshes the font.
                setFontModelBtn(2, true);
                setFontModel();
                return;
            case R.id.fontmodel_normal:
                setFontModelBtn(0, true);
                setFontModel();
                return;
            case R.id.fontmodel_woman:
                setFontModelBtn(1, true);
                setFontModel();
                return;
            case R.id.pop_jump:
                // Speech stops first, and the factory and page sizes go to JumpActivity through
                // static Constants fields. onResume clears Constants.pagefactory again, and the
                // result for request 1000 is handled in onActivityResult.
                TTSWork.stopSpeak();
                Constants.pagefactory = this.pagefactory;
                Constants.screenHeight = this.readHeight;
                Constants.screenWidth = this.screenWidth;
                Intent intent = new Intent();
                intent.setClass(this, JumpActivity.class);
                intent.putExtra("bookpath", this.bookPath);
                intent.putExtra("bookname", this.bookName);
                startActivityForResult(intent, 1000);
                this.mPopupWindow.dismiss();
                popDismiss();
                return;
            case R.id.pop_mark:
                // trim removes only characters up to U+0020, so the loop strips leading full-width
                // spaces one at a time, for example two of them before a chapter title.
                word = word.trim();
                while (word.startsWith("　")) {
                    word = word.substring(1, word.length()).trim();
                }
                // The bookmark stores the time to the second, the current page position, the
                // cleaned text and the book path.
                BookMarks bookMarks = new BookMarks();
                try {
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm ss");
                    String time = sf.format(new Date());
                    bookMarks.setTime(time);
                    bookMarks.setBegin(this.begin);
                    bookMarks.setText(word);
                    bookMarks.setBookpath(this.bookPath);
                    bookMarks.save();
                    Toast.makeText(this, "书签添加成功", Toast.LENGTH_SHORT).show();
                    return;
                } catch (SQLException e) {
                    Toast.makeText(this, "该书签已存在", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e2) {
                    Toast.makeText(this, "添加书签失败", Toast.LENGTH_SHORT).show();
                    return;
                }
            case R.id.pop_return:
                finish();
                return;
            // A tap on the blank part of the popup closes the menu.
            case R.id.popmain_blank:
                if (this.mPopupWindow.isShowing()) {
                    hideSystemUI();
                    return;
                }
                return;
            // The tabs switch between reading settings (1) and voice settings (0).
            case R.id.popmain_rset:
                popShow(1);
                return;
            case R.id.popmain_vset:
                popShow(0);
                return;
            case R.id.popvoice_read:
                // hideSystemUI runs first, so popDismiss sees the old voiceListining value; when
                // speech was on, it is resumed there and then stopped here.
                hideSystemUI();
                if (this.voiceListining) {
                    TTSWork.stopSpeak();
                    this.btnPlay.setText("开始朗读");
                    this.voiceListining = false;
                    return;
                }
                TTSWork.speak(this.words);
                this.btnPlay.setText("停止朗读");
                this.voiceListining = true;
                return;
            case R.id.popvoice_vset_child:
                // Voice buttons map to indexes: 0 female, 1 to 3 male, 4 child.
                setVoiceBtn(4, true);
                return;
            case R.id.popvoice_vset_female:
                setVoiceBtn(0, true);
                return;
            case R.id.popvoice_vset_male1:
                setVoiceBtn(1, true);
                return;
            case R.id.popvoice_vset_male2:
                setVoiceBtn(2, true);
                return;
            case R.id.popvoice_vset_male3:
                setVoiceBtn(3, true);
                return;
            case R.id.tv_page_none:
                // Page animation buttons map to 0 quick, 1 normal, 2 slow and 3 none, and the
                // choice is saved to pageaction.
                setPageBtn(3, true);
                setPageAction();
                return;
            case R.id.tv_page_normal:
                setPageBtn(1, true);
                setPageAction();
                return;
            case R.id.tv_page_quick:
                setPageBtn(0, true);
                setPageAction();
                return;
            case R.id.tv_page_slow:
                setPageBtn(2, true);
                setPageAction();
                return;
            default:
                return;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.popread_seek_bright:
                // Brightness is saved and applied to the window at once, with the same 0.01 floor
                // as in onCreate.
                this.light = progress;
                setLight(this.light);
                this.lp.screenBrightness = this.light / 10.0f < 0.01f ? 0.01f : this.light / 10.0f;
                getWindow().setAttributes(this.lp);
                return;
            case R.id.popread_seek_font:
                // Progress is an offset from the minimum, for example 30 + 10 gives 40. The buffer
                // is reset to begin so the same page reflows at the new size.
                this.fontsize = this.minFontSize + progress;
                setSize(this.fontsize);
                this.pagefactory.setM_fontSize(this.fontsize);
                this.pagefactory.setM_mbBufBegin(this.begin);
                this.pagefactory.setM_mbBufEnd(this.begin);
                postInvalidateUI();
                this.bVSetModified = true;
                return;
            case R.id.popvoice_seek_speed:
                // Speed and tune go only into TTSWork's static fields; the flag makes popDismiss
                // save them and restart speech.
                TTSWork.tts_speed = progress;
                this.bVSetModified = true;
                return;
            case R.id.popvoice_seek_tune:
                TTSWork.tts_tune = progress;
                this.bVSetModified = true;
                return;
            case R.id.popvoice_seek_voice:
                // Flag 0 changes the volume without showing the system volume panel.
                this.audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                this.bVSetModified = true;
                return;
            default:
                return;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true keeps the system from also acting on the key.
            case KeyEvent.KEYCODE_BACK:
                if (this.mPopupWindow.isShowing()) {
                    hideSystemUI();
                    return true;
                }
                finish();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (this.voiceListining || this.mPopupWindow.isShowing()) {
                    // While speaking or with the menu open, the volume keys change the music
                    // volume. Otherwise the keys turn pages.
                    this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                } else {
                    // With no menu and no speech, volume up goes back a page and volume down goes
                    // forward.
                    prePage();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (this.voiceListining || this.mPopupWindow.isShowing()) {
                    this.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                } else {
                    nextPage();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (this.mPopupWindow.isShowing()) {
                popDismiss();
            } else {
                popShow();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Clears the settings-changed flag, shows the popup with the voice tab selected, and pauses
     * speech while the menu is open.
     */
    private void popShow() {
        this.bVSetModified = false;
        // On SDK versions 12 to 18 the menu is anchored at the bottom; on all other versions it
        // uses no gravity.
        if (Build.VERSION.SDK_INT <= 11 || Build.VERSION.SDK_INT >= 19) {
            this.mPopupWindow.showAtLocation(this.mPageWidget, Gravity.NO_GRAVITY, 0, 0);
        } else {
            this.mPopupWindow.showAtLocation(this.mPageWidget, Gravity.BOTTOM, 0, 0);
        }
        popShow(0);
        if (this.voiceListining) {
            TTSWork.pauseSpeak();
        }
    }

    /**
     * Type 0 shows the voice panel and 1 the reading panel; any other value leaves both hidden.
     */
    private void popShow(int type) {
        this.toolvoice.setVisibility(View.GONE);
        this.toolread.setVisibility(View.GONE);
        if (type == 0) {
            this.btnVSet.setTextColor(this.colorTxtSel);
            this.btnRSet.setTextColor(this.colorTxtUnsel);
            this.toolvoice.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            this.btnRSet.setTextColor(this.colorTxtSel);
            this.btnVSet.setTextColor(this.colorTxtUnsel);
            this.toolread.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses the menu, saves TTS parameters if any changed, then either speaks words again,
     * when settings changed, or resumes the paused speech. The flag is cleared last so the next
     * open starts clean.
     */
    public void popDismiss() {
        if (this.mPopupWindow != null) {
            this.mPopupWindow.dismiss();
            if (this.bVSetModified) {
                TTSWork.saveTtsParam();
            }
            if (this.voiceListining) {
                if (this.bVSetModified) {
                    TTSWork.speak(this.words);
                } else {
                    TTSWork.resumeSpeak();
                }
            }
            this.bVSetModified = false;
        }
    }

    /**
     * Inflates the menu layout, wires every control to this activity, and sets each control to the
     * current setting before its listener is attached.
     */
    private void setPop() {
        this.popupView = getLayoutInflater().inflate(R.layout.pop_readbook, null);
        this.mPopupWindow = new PopupWindow(this.popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tv = (TextView) this.popupView.findViewById(R.id.popmain_title);
        tv.setText(this.bookName);
        this.toolvoice = this.popupView.findViewById(R.id.popmain_tool_voice);
        this.toolread = this.popupView.findViewById(R.id.popmain_tool_read);
        this.popupView.findViewById(R.id.popmain_blank).setOnClickListener(this);
        this.btnVSet = (TextView) this.popupView.findViewById(R.id.popmain_vset);
        this.btnVSet.setOnClickListener(this);
        this.btnRSet = (TextView) this.popupView.findViewById(R.id.popmain_rset);
        this.btnRSet.setOnClickListener(this);
        this.btnPlay = (TextView) this.popupView.findViewById(R.id.popvoice_read);
        this.btnPlay.setOnClickListener(this);
        if (!this.voiceListining) {
            this.btnPlay.setText("开始朗读");
        } else {
            this.btnPlay.setText("停止朗读");
        }
        this.popupView.findViewById(R.id.pop_return).setOnClickListener(this);
        this.btnMark = (ImageButton) this.popupView.findViewById(R.id.pop_mark);
        this.btnMark.setOnClickListener(this);
        this.popupView.findViewById(R.id.pop_jump).setOnClickListener(this);
        this.sbVSpeed = (SeekBar) this.popupView.findViewById(R.id.popvoice_seek_speed);
        // Speed and tune bars start from TTSWork's static values.
        this.sbVSpeed.setProgress(TTSWork.tts_speed);
        this.sbVSpeed.setOnSeekBarChangeListener(this);
        this.sbVVolum = (SeekBar) this.popupView.findViewById(R.id.popvoice_seek_voice);
        this.sbVVolum.setProgress(TTSWork.tts_volume);
        // setProgress clamps to the current max, so the max is set to the music stream's range
        // before the real stream volume is applied.
        this.sbVVolum.setMax(this.audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        this.sbVVolum.setProgress(this.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        this.sbVVolum.setOnSeekBarChangeListener(this);
        this.sbVTune = (SeekBar) this.popupView.findViewById(R.id.popvoice_seek_tune);
        this.sbVTune.setProgress(TTSWork.tts_tune);
        this.sbVTune.setOnSeekBarChangeListener(this);
        this.btnVChild = (TextView) this.popupView.findViewById(R.id.popvoice_vset_child);
        this.btnVChild.setOnClickListener(this);
        this.btnVFemale = (TextView) this.popupView.findViewById(R.id.popvoice_vset_female);
        this.btnVFemale.setOnClickListener(this);
        this.btnVMale1 = (TextView) this.popupView.findViewById(R.id.popvoice_vset_male1);
        this.btnVMale1.setOnClickListener(this);
        this.btnVMale2 = (TextView) this.popupView.findViewById(R.id.popvoice_vset_male2);
        this.btnVMale2.setOnClickListener(this);
        this.btnVMale3 = (TextView) this.popupView.findViewById(R.id.popvoice_vset_male3);
        this.btnVMale3.setOnClickListener(this);
        // false only repaints the highlight from the current voice and changes no state.
        setVoiceBtn(TTSWork.tts_voice, false);
        this.sbFont = (SeekBar) this.popupView.findViewById(R.id.popread_seek_font);
        // The font bar's progress is the offset of the saved size from the minimum.
        this.sbFont.setProgress(this.fontsize - this.minFontSize);
        this.sbFont.setMax(this.maxFontSize - this.minFontSize);
        this.sbFont.setOnSeekBarChangeListener(this);
        this.sbBright = (SeekBar) this.popupView.findViewById(R.id.popread_seek_bright);
        this.sbBright.setProgress(this.light);
        this.sbBright.setOnSeekBarChangeListener(this);
        this.popupView.findViewById(R.id.bg_color0).setOnClickListener(this);
        this.popupView.findViewById(R.id.bg_color1).setOnClickListener(this);
        this.popupView.findViewById(R.id.bg_color2).setOnClickListener(this);
        this.popupView.findViewById(R.id.bg_color3).setOnClickListener(this);
        this.popupView.findViewById(R.id.bg_color4).setOnClickListener(this);
        this.pageQuick = (ImageButton) this.popupView.findViewById(R.id.tv_page_quick);
        this.pageQuick.setOnClickListener(this);
        this.pageNormal = (ImageButton) this.popupView.findViewById(R.id.tv_page_normal);
        this.pageNormal.setOnClickListener(this);
        this.pageSlow = (ImageButton) this.popupView.findViewById(R.id.tv_page_slow);
        this.pageSlow.setOnClickListener(this);
        this.pageNo = (ImageButton) this.popupView.findViewById(R.id.tv_page_none);
        this.pageNo.setOnClickListener(this);
        // The page-animation and font-model highlights start from their current values without
        // saving anything.
        setPageBtn(this.mPageWidget.pageAction, false);
        this.fontNormal = (ImageButton) this.popupView.findViewById(R.id.fontmodel_normal);
        this.fontNormal.setOnClickListener(this);
        this.fontWoman = (ImageButton) this.popupView.findViewById(R.id.fontmodel_woman);
        this.fontWoman.setOnClickListener(this);
        this.fontMan = (ImageButton) this.popupView.findViewById(R.id.fontmodel_man);
        this.fontMan.setOnClickListener(this);
        setFontModelBtn(this.fontmodel, false);
    }

    /**
     * With isJudg true (a click), an unchanged choice returns at once and a new one is stored in
     * pageAction. Then all four buttons get their _d drawable and the selected one gets its plain
     * drawable.
     */
    private void setPageBtn(int sel, boolean isJudg) {
        if (isJudg) {
            if (this.mPageWidget.pageAction == sel) {
                return;
            }
            this.mPageWidget.pageAction = sel;
        }
        this.pageQuick.setBackgroundResource(R.drawable.page_quick_d);
        this.pageNormal.setBackgroundResource(R.drawable.page_normal_d);
        this.pageSlow.setBackgroundResource(R.drawable.page_slow_d);
        this.pageNo.setBackgroundResource(R.drawable.page_no_d);
        if (sel == 0) {
            this.pageQuick.setBackgroundResource(R.drawable.page_quick);
        } else if (sel == 1) {
            this.pageNormal.setBackgroundResource(R.drawable.page_normal);
        } else if (sel == 2) {
            this.pageSlow.setBackgroundResource(R.drawable.page_slow);
        } else if (sel == 3) {
            this.pageNo.setBackgroundResource(R.drawable.page_no);
        }
    }

    /**
     * Same pattern for the font model, but with the drawables reversed: plain for all buttons and
     * _d for the selected one.
     */
    private void setFontModelBtn(int sel, boolean isJudg) {
        if (isJudg) {
            if (this.fontmodel == sel) {
                return;
            }
            this.fontmodel = sel;
        }
        this.fontNormal.setBackgroundResource(R.drawable.font_normal);
        this.fontWoman.setBackgroundResource(R.drawable.font_woman);
        this.fontMan.setBackgroundResource(R.drawable.font_man);
        if (sel == 0) {
            this.fontNormal.setBackgroundResource(R.drawable.font_normal_d);
        } else if (sel == 1) {
            this.fontWoman.setBackgroundResource(R.drawable.font_woman_d);
        } else if (sel == 2) {
            this.fontMan.setBackgroundResource(R.drawable.font_man_d);
        }
    }

    /**
     * A click that changes the voice also marks the settings as changed. The highlight follows
     * TTSWork.tts_voice, not sel, so with isJudg false it shows the stored voice.
     */
    private void setVoiceBtn(int sel, boolean isJudg) {
        if (isJudg) {
            if (TTSWork.tts_voice == sel) {
                return;
            }
            this.bVSetModified = true;
            TTSWork.tts_voice = sel;
        }
        this.btnVChild.setTextColor(this.colorTxtUnsel);
        this.btnVFemale.setTextColor(this.colorTxtUnsel);
        this.btnVMale1.setTextColor(this.colorTxtUnsel);
        this.btnVMale2.setTextColor(this.colorTxtUnsel);
        this.btnVMale3.setTextColor(this.colorTxtUnsel);
        switch (TTSWork.tts_voice) {
            case 0:
                this.btnVFemale.setTextColor(this.colorTxtSel);
                return;
            case 1:
                this.btnVMale1.setTextColor(this.colorTxtSel);
                return;
            case 2:
                this.btnVMale2.setTextColor(this.colorTxtSel);
                return;
            case 3:
                this.btnVMale3.setTextColor(this.colorTxtSel);
                return;
            case 4:
                this.btnVChild.setTextColor(this.colorTxtSel);
                return;
            default:
                return;
        }
    }

    /**
     * Redraws the page at the factory's buffer position. Callers set the buffer start and end to
     * begin first so currentPage lays out the same page again, which is then drawn into both
     * bitmaps and posted to the widget.
     */
    public void postInvalidateUI() {
        this.mPageWidget.abortAnimation();
        this.pagefactory.onDraw(this.mCurPageCanvas);
        try {
            this.pagefactory.currentPage();
            this.begin = this.pagefactory.getM_mbBufBegin();
            word = this.pagefactory.getFirstTwoLineText();
        } catch (IOException e1) {
            Log.e(TAG, "postInvalidateUI->IOException error", e1);
        }
        this.pagefactory.onDraw(this.mNextPageCanvas);
        this.mPageWidget.setBitmaps(this.mCurPageBitmap, this.mNextPageBitmap);
        this.mPageWidget.postInvalidate();
    }

    /**
     * Reuses one Toast, so a new tip replaces the text of one still on screen.
     */
    private void showTip(String text) {
        this.mToast.setText(text);
        this.mToast.show();
    }

    /**
     * Hides the navigation bar and closes the menu, which also resumes or restarts speech when it
     * is on.
     */
    private void hideSystemUI() {
        MyTool.hideBottomUIMenu(this);
        popDismiss();
    }

    private void showSystemUI() {
        MyTool.showBottomUIMenu(this);
        popShow();
    }

    @Override
    protected void onPause() {
        // Clearing readTimer stops the once-a-minute clock loop; onResume starts it again.
        if (this.readTimer != null) {
            this.readTimer.removeCallbacks(this.readTask);
        }
        this.readTimer = null;
        hideSystemUI();
        // Speech stops while the screen is off or covered; onResume speaks the page shown again.
        TTSWork.stopSpeak();
        super.onPause();
    }

    @Override
    protected void onResume() {
        hideSystemUI();
        if (this.bOpened && this.readTimer == null) {
            this.readTimer = new Handler();
            this.readTimer.postDelayed(this.readTask, 60000L);
        }
        // Drops the reference that the jump action placed in Constants.
        Constants.pagefactory = null;
        if (this.bOpened && this.voiceListining) {
            TTSWork.speak(this.words);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        hideSystemUI();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.pagefactory = null;
        this.mPageWidget = null;
        // With the timers cleared, the network check and the interstitial task stop at their next
        // run.
        this.checkPTimer = null;
        this.showIADTimer = null;
        TTSWork.stopSpeak();
        this.editor.putBoolean("voiceListining", this.voiceListining).commit();
    }

    /**
     * Goes back a page, as the volume-up key does, with the curl corner fixed near the
     * bottom-left. It follows the same steps as the left-side tap, but saves the position with a
     * blocking commit.
     */
    public void prePage() {
        this.mPageWidget.abortAnimation();
        // For a screenHeight of 2000, the corner is at (10, 1990).
        this.mPageWidget.calcCornerXY(10.0f, this.screenHeight - 10);
        this.pagefactory.onDraw(this.mCurPageCanvas);
        try {
            this.pagefactory.prePage();
            this.begin = this.pagefactory.getM_mbBufBegin();
            word = this.pagefactory.getFirstTwoLineText();
        } catch (IOException e1) {
            Log.e(TAG, "onTouch->prePage error", e1);
        }
        if (this.pagefactory.isfirstPage()) {
            Toast.makeText(this, "当前是第一页", Toast.LENGTH_SHORT).show();
            return;
        }
        this.pagefactory.onDraw(this.mNextPageCanvas);
        this.mPageWidget.setBitmaps(this.mCurPageBitmap, this.mNextPageBitmap);
        this.editor.putInt(this.bookPath + "begin", this.begin).commit();
        // Simulated drag that starts the page-turn animation, placed 20 px in from the chosen
        // corner.
        MotionEvent e = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, 20.0f, this.screenHeight - 20, 1);
        this.mPageWidget.doTouchEvent(e);
    }

    /**
     * Goes forward a page for volume-down and for ttsListener. It returns true only when the page
     * was turned and the animation started, and false at the last page or on an IOException.
     */
    public boolean nextPage() {
        this.mPageWidget.abortAnimation();
        this.mPageWidget.calcCornerXY(this.screenWidth - 10, this.screenHeight - 10);
        this.pagefactory.onDraw(this.mCurPageCanvas);
        try {
            this.pagefactory.nextPage();
            this.begin = this.pagefactory.getM_mbBufBegin();
            word = this.pagefactory.getFirstTwoLineText();
        } catch (IOException e1) {
            Log.e(TAG, "onTouch->nextPage error", e1);
            return false;
        }
        if (this.pagefactory.islastPage()) {
            Toast.makeText(this, "已经是最后一页了", Toast.LENGTH_SHORT).show();
            return false;
        }
        this.pagefactory.onDraw(this.mNextPageCanvas);
        this.mPageWidget.setBitmaps(this.mCurPageBitmap, this.mNextPageBitmap);
        this.editor.putInt(this.bookPath + "begin", this.begin).commit();
        // The simulated move sits 20 px in from the bottom-right corner, for example (1060, 1980)
        // on a 1080 by 2000 screen.
        MotionEvent e = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_MOVE, this.screenWidth - 20, this.screenHeight - 20, 1);
        this.mPageWidget.doTouchEvent(e);
        return true;
    }

    @TargetApi(21)
    private void setupWindowAnimations() {
        Fade fade = new Fade();
        fade.setDuration(500L);
        getWindow().setEnterTransition(fade);
        Slide slide = new Slide();
        slide.setDuration(500L);
        getWindow().setReturnTransition(fade);
    }

    /**
     * Path of the open book, as passed in the "bookpath" extra.
     */
    public String getBookPath() {
        return this.bookPath;
    }

    /**
     * Saves the font size with apply, which writes in the background.
     */
    private void setSize(int fontsize) {
        this.editor.putInt("size", fontsize);
        this.editor.apply();
    }

    private void setLight(int light) {
        this.editor.putInt("light", light);
        this.editor.apply();
    }

    /**
     * Choosing any background also turns night mode off. The buffer is reset to begin so the page
     * is redrawn in place with the new colors.
     */
    private void setBackground(int background) {
        this.background = background;
        this.editor.putInt("background", this.background);
        if (this.isNight) {
            this.isNight = false;
            this.editor.putBoolean("night", this.isNight);
        }
        this.editor.apply();
        this.pagefactory.setM_mbBufBegin(this.begin);
        this.pagefactory.setM_mbBufEnd(this.begin);
        drawBackground();
        postInvalidateUI();
    }

    /**
     * Saves the night setting, redraws the background, then relays the current page from begin.
     */
    private void setDayOrNight(Boolean bNight) {
        this.isNight = bNight;
        this.editor.putBoolean("night", this.isNight);
        this.editor.apply();
        drawBackground();
        this.pagefactory.setM_mbBufBegin(this.begin);
        this.pagefactory.setM_mbBufEnd(this.begin);
        postInvalidateUI();
    }

    /**
     * Saves the page animation chosen by setPageBtn.
     */
    private void setPageAction() {
        this.editor.putInt("pageaction", this.mPageWidget.pageAction);
        this.editor.apply();
    }

    /**
     * Saves the font model, tells the factory to reload its font, and relays the current page from
     * begin.
     */
    private void setFontModel() {
        this.editor.putInt("fontmodel", this.fontmodel);
        this.editor.apply();
        this.pagefactory.refreshFont();
        this.pagefactory.setM_mbBufBegin(this.begin);
        this.pagefactory.setM_mbBufEnd(this.begin);
        postInvalidateUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing "begin" extra defaults to -1 and leaves the position unchanged.
        if (resultCode == RESULT_OK) {
            int t = data.getIntExtra("begin", -1);
            if (t >= 0) {
                this.begin = t;
                // The new position is committed first, then laid out into both bitmaps so no turn
                // animation shows.
                this.editor.putInt(this.bookPath + "begin", this.begin).commit();
                this.pagefactory.setM_mbBufBegin(this.begin);
                this.pagefactory.setM_mbBufEnd(this.begin);
                try {
                    this.pagefactory.currentPage();
                } catch (IOException e1) {
                    Log.e(TAG, "postInvalidateUI->IOException error", e1);
                }
                this.pagefactory.onDraw(this.mCurPageCanvas);
                this.pagefactory.onDraw(this.mNextPageCanvas);
                this.mPageWidget.setBitmaps(this.mCurPageBitmap, this.mNextPageBitmap);
                this.mPageWidget.postInvalidate();
            }
        }
    }

    /**
     * Starts the interstitial timer only when ads are not turned off and are allowed.
     */
    private void initAD() {
        // The interstitial timer starts only when ads are both allowed and enabled. The first run
        // is after NEWS_TIMER_INSERT and it repeats at that interval.
        if (!Constants.bNoAD && Sysconfig.bCanShowAD) {
            this.showIADTimer = new Handler();
            this.showIADTask = new Runnable() {
                @Override
                public void run() {
                    if (ReadActivity.this.showIADTimer != null) {
                        ReadActivity.this.showIADTimer.postDelayed(this, Constants.NEWS_TIMER_INSERT);
                        // An ad is requested only when none has been created yet or none is open
                        // at the moment.
                        if (ReadActivity.this.iad == null || !ReadActivity.this.bshowInter) {
                            ReadActivity.this.showInsertAD();
                        }
                    }
                }
            };
            this.showIADTimer.postDelayed(this.showIADTask, Constants.NEWS_TIMER_INSERT);
        }
    }

    /**
     * Creates the ad once and reuses it. Its listener shows each received ad as a popup, loads
     * again when no ad is returned, tracks open and close in bshowInter, and hides the navigation
     * bar after a close.
     */
    private UnifiedInterstitialAD getIAD() {
        if (this.iad == null) {
            UnifiedInterstitialADListener adlistener = new UnifiedInterstitialADListener() {
                @Override
                public void onADReceive() {
                    ReadActivity.this.iad.showAsPopupWindow();
                }

                @Override
                public void onNoAD(AdError error) {
                    ReadActivity.this.iad.loadAD();
                }

                @Override
                public void onADOpened() {
                    ReadActivity.this.bshowInter = true;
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
                    ReadActivity.this.bshowInter = false;
                    MyTool.hideBottomUIMenu(ReadActivity.this);
                }
            };
            this.iad = new UnifiedInterstitialAD(this, Constants.APPID, "YOUR_AD_PLACEMENT_ID", adlistener);
        }
        return this.iad;
    }

    private void showInsertAD() {
        // bCanShowAD is checked again on every tick, so a change to it takes effect on the next
        // run.
        if (Sysconfig.bCanShowAD) {
            getIAD().loadAD();
        }
    }
}
