/*
 * An alert dialog on top of DialogBase. Its setters store their values in fields and also apply
 * them to the views once those exist. onCreate inflates the layout, makes this dialog the listener
 * of both buttons and replays the stored values, so texts set before show() still appear. clicked
 * then picks the confirm or cancel listener by which button was hit.
 */
package com.calvovel.memlisten.alertdlg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvovel.memlisten.R;
import com.calvovel.memlisten.ui.DialogBase;

// 提示对话框：标题、内容、取消和确认按键；显示中也可以改文字和监听
public class SweetAlertDialog extends DialogBase {
    private TextView mTitleTextView;
    private TextView mContentTextView;
    private Button mConfirmButton;
    private Button mCancelButton;

    private String mTitleText;
    private String mContentText;
    private String mConfirmText;
    private String mCancelText;
    /**
     * Read by onCreate to choose between setCancelText and hideCancelBtn.
     */
    private boolean mShowCancel = true;
    private OnSweetClickListener mConfirmClickListener;
    private OnSweetClickListener mCancelClickListener;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Activity context, int alertType, boolean hideSys) {
        super(context, hideSys);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);

        mTitleTextView = (TextView) findViewById(R.id.alert_title);
        mContentTextView = (TextView) findViewById(R.id.alert_content);
        mConfirmButton = (Button) findViewById(R.id.alert_confirm);
        mCancelButton = (Button) findViewById(R.id.alert_cancel);
        mConfirmButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // Setters called before show() had no views to write to; these calls apply what they
        // stored.
        setTitleText(mTitleText);
        setContentText(mContentText);
        setConfirmText(mConfirmText);
        if (mShowCancel) {
            setCancelText(mCancelText);
        } else {
            hideCancelBtn();
        }
    }

    public void setTitleText(String text) {
        mTitleText = text;
        // A null text leaves the layout's own text in place.
        if (mTitleTextView != null && text != null) mTitleTextView.setText(text);
    }

    public void setContentText(String text) {
        mContentText = text;
        if (mContentTextView != null && text != null) mContentTextView.setText(text);
    }

    public void setConfirmText(String text) {
        mConfirmText = text;
        if (mConfirmButton != null && text != null) mConfirmButton.setText(text);
    }

    public void setCancelText(String text) {
        mCancelText = text;
        // Setting a cancel text always makes the button visible again, even after hideCancelBtn.
        mShowCancel = true;
        if (mCancelButton != null) {
            if (text != null) mCancelButton.setText(text);
            mCancelButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideCancelBtn() {
        mShowCancel = false;
        if (mCancelButton != null) mCancelButton.setVisibility(View.GONE);
    }

    public void setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmClickListener = listener;
    }

    public void setCancelClickListener(OnSweetClickListener listener) {
        mCancelClickListener = listener;
    }

    @Override
    protected void clicked(View v) {
        // Any view other than the confirm button counts as cancel.
        OnSweetClickListener listener = v == mConfirmButton ? mConfirmClickListener : mCancelClickListener;
        if (listener != null) {
            listener.onClick(this);
        } else {
            // With no listener the button just dismisses. A listener replaces that default, so it
            // must dismiss the dialog itself if the dialog should close.
            dismissWithAnimation();
        }
    }
}
