/*
 * Builds a titled dialog with up to fifteen caller-named buttons, an optional text field with its
 * own action button, and an exit button, animated in and out the same way as DialogBase. The
 * constructors, setEditTxt and setEditType only store settings; onCreate reads them once to fill
 * the layout, so they must be called before the dialog is first shown. A button click cancels the
 * dialog with its out animation and then reports to the listener an index (the button's position,
 * EDITBUTTON or EXITBUTTON) plus any typed text.
 */
package com.calvovel.memlisten.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvovel.memlisten.MyTool;
import com.calvovel.memlisten.R;
import com.calvovel.memlisten.alertdlg.OptAnimationLoader;

import java.util.ArrayList;

public class DialogCommon extends Dialog implements View.OnClickListener {
    private Activity parent;

    private View mDialogView;
    private OnSelClickListener mClickListener = null;

    private AnimationSet mModalInAnim;
    private AnimationSet mModalOutAnim;
    private boolean bHideSys = true;
    private boolean mCloseFromCancel;

    /**
     * Equals the length of itemID; names beyond this count are never shown.
     */
    private final int maxItemNum = 15;  //最大数
    private ArrayList<Button> plButtons;
    private EditText editTxt;
    private Button editButton;

    /**
     * Codes reported for the exit and edit buttons, kept above 0 to 14, which item buttons use, so
     * the listener can tell them apart.
     */
    public static final int EXITBUTTON = 254;
    public static final int EDITBUTTON = 255;

    /**
     * IME action that fires the edit button from the keyboard, and the input type of the text
     * field; both default to Done and plain text in the constructors.
     */
    private int m_nImeOp;
    private int m_nInputType;

    /**
     * Free slot a caller can attach data to; nothing in this class reads or writes it.
     */
    public Object object = null;

    /**
     * Item button ids in display order; the slot used for itemNames[i] is itemID[i].
     */
    private int[] itemID =
            {
                    R.id.commondlg_btn0,
                    R.id.commondlg_btn1,
                    R.id.commondlg_btn2,
                    R.id.commondlg_btn3,
                    R.id.commondlg_btn4,
                    R.id.commondlg_btn5,
                    R.id.commondlg_btn6,
                    R.id.commondlg_btn7,
                    R.id.commondlg_btn8,
                    R.id.commondlg_btn9,
                    R.id.commondlg_btn10,
                    R.id.commondlg_btn11,
                    R.id.commondlg_btn12,
                    R.id.commondlg_btn13,
                    R.id.commondlg_btn14
            };
    private String editItemName,editItemHint;
    private String sTitle;
    private String[] itemNames;
    /**
     * Stays null with the shorter constructor, in which case the exit button only cancels and the
     * listener is not called.
     */
    private String exitBtnName;

    public DialogCommon(Activity pa, String title, String[] items, String exitname, boolean hidesys) {
        super(pa, R.style.dialog_normal_style);
        this.parent = pa;
        this.itemNames = items;
        this.sTitle = title;
        this.bHideSys = hidesys;
        this.m_nImeOp = EditorInfo.IME_ACTION_DONE;
        this.m_nInputType = InputType.TYPE_CLASS_TEXT;
        this.exitBtnName=exitname;
    }

    public DialogCommon(Activity pa, String title, String[] items, boolean hidesys) {
        super(pa, R.style.dialog_normal_style);
        this.parent = pa;
        this.itemNames = items;
        this.sTitle = title;
        this.bHideSys = hidesys;
        this.m_nImeOp = EditorInfo.IME_ACTION_DONE;
        this.m_nInputType = InputType.TYPE_CLASS_TEXT;
    }

    /**
     * If this is never called, editItemName stays null and onCreate hides the whole edit row; an
     * empty name keeps the field but hides its button.
     */
    public void setEditTxt(String sTxt, String sHint) {
        this.editItemName = sTxt;
        this.editItemHint = sHint;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_common);

        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        mModalInAnim  = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in);
        mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_out);
        mModalOutAnim.setAnimationListener (new Animation.AnimationListener() {
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation){
                mDialogView.setVisibility (View.GONE);
                mDialogView.post (new Runnable() {
                    @Override
                    public void run() {
                        // The super calls reach Dialog directly, because the overridden cancel
                        // would restart the out animation.
                        if (mCloseFromCancel) DialogCommon. super.cancel();
                        else DialogCommon. super.dismiss();
                    }
                });
            }
        }) ;

        // i lives outside both loops so the hiding loop continues from the first unused slot: 4
        // names fill slots 0 to 3 and hide 4 to 14, and null names leave i at 0 so all 15 are
        // hidden.
        int i = 0;
        TextView tv = (TextView)findViewById(R.id.commondlg_title);
        tv.setText(sTitle);

        plButtons = new ArrayList<>();
        //生成dialog上按键列表
        if (itemNames != null) {
            int num = itemNames.length;
            // With 20 names, num becomes 15 and names 15 to 19 are dropped.
            if (num >= maxItemNum) num = maxItemNum;
            for (i = 0; i < num; i++) {
                Button btn = (Button) findViewById(itemID[i]);
                btn.setOnClickListener(this);
                plButtons.add(btn);
                btn.setText(itemNames[i]);
            }
        }

        //隐藏其余的按键
        for ( ; i < maxItemNum; i++) {
            Button btn = (Button) findViewById(itemID[i]);
            btn.setVisibility(View.GONE);
        }

        //是否需要编辑框
        editButton = (Button)findViewById(R.id.commondlg_laybtn);
        if (editItemName == null) {
            LinearLayout lay=(LinearLayout)findViewById(R.id.commondlg_layout);
            lay.setVisibility(View.GONE);
        } else {
            editTxt = (EditText)findViewById(R.id.commondlg_layedit);
            editTxt.setImeOptions(m_nImeOp);
            editTxt.setHint(editItemHint);
            editTxt.setInputType(m_nInputType);
            editTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The configured IME action behaves like tapping the edit button, even if that
                    // button is hidden; returning false leaves the event unconsumed, so the
                    // default action handling still runs.
                    if (actionId == m_nImeOp) {
                        DialogCommon.this.onClick(editButton);
                    }
                    return false;
                }
            });

            // With an empty name the button is hidden, so the keyboard action above is the only
            // way to submit the text.
            if (editItemName.equals("")) {
                editButton.setVisibility(View.GONE);
            } else {
                editButton.setText(editItemName);
                editButton.setOnClickListener(this);
            }
        }

        Button btn = (Button)findViewById(R.id.commondlg_cancel);
        // A named exit button is routed through onClick and reports EXITBUTTON; otherwise it just
        // cancels.
        if(exitBtnName!=null)
        {
            btn.setText(exitBtnName);
            btn.setOnClickListener(this);

        }
        else{
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogCommon.this.cancel();
                }
            });
        }
    }

    public interface OnSelClickListener {
        public void onClick(int index, String mesg, DialogCommon dlg);
    }

    public DialogCommon setClickListener(OnSelClickListener listener) {
        mClickListener = listener;
        return this;
    }

    protected void onStart() {
        if (bHideSys) MyTool.hideBottomUIMenu(this);
        mDialogView.startAnimation (mModalInAnim);
    }

    /**
     * Unlike DialogBase, no cancel listener is called; cancel only starts the out animation with
     * fromCancel true.
     */
    @Override public void cancel () {
        dismissWithAnimation(true);
    }

    public void dismissWithAnimation () {
        dismissWithAnimation(false);
    }

    private void dismissWithAnimation (boolean fromCancel) {
        if (bHideSys) MyTool.hideBottomUIMenu(parent);
        mCloseFromCancel = fromCancel;
        mDialogView.startAnimation (mModalOutAnim);
    }


    public void onClick (View v) {
        // Each branch calls cancel before the listener, so the out animation is already running
        // when the listener runs; the listener is called without a null check, so it has to be set
        // before any button is pressed.
        if (v == editButton) {  //编辑按键
            cancel();
            mClickListener.onClick(EDITBUTTON, editTxt.getText().toString(), this);
        } else if (v.getId() == R.id.commondlg_cancel) {    //返回
            cancel();
            // editTxt is null when no edit row was set up, so an empty string is reported instead.
            if (editTxt != null) {
                mClickListener.onClick(EXITBUTTON, editTxt.getText().toString(), this);
            } else {
                mClickListener.onClick(EXITBUTTON, "", this);
            }
        } else {    //普通按键
            // The reported index is the button's position in plButtons, which follows itemNames
            // order: the third name reports 2.
            int num = plButtons.size();
            for (int i = 0; i < num; i++) {
                Button btn = plButtons.get(i);
                if (btn == v) {
                    cancel();
                    mClickListener.onClick(i, "", this);
                    break;
                }
            }
        }
    }

    /**
     * onCreate applies these values only once, so later calls do not reach an already created
     * field; nImeOp also decides which editor action counts as pressing the edit button.
     */
    public void setEditType(int nImeOp, int inputType) {
        m_nImeOp = nImeOp;
        m_nInputType = inputType;
    }
}
