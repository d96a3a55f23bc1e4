/*
 * Dialog base that plays a modal-in animation when shown and a modal-out animation before it
 * closes, optionally hiding the system bottom menu. Every close goes through dismissWithAnimation:
 * it records whether the close came from cancel and starts the out animation. The animation's end
 * listener then hides the content view and calls Dialog's own cancel or dismiss. Subclasses react
 * to clicks by overriding clicked, which onClick forwards to.
 */
package com.calvovel.memlisten.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.calvovel.memlisten.MyTool;
import com.calvovel.memlisten.R;
import com.calvovel.memlisten.alertdlg.OptAnimationLoader;

public class DialogBase extends Dialog implements View.OnClickListener {
    protected Activity parent;

    private View mDialogView;
    private OnSelClickListener mClickListener = null;
    private OnSelCancel mCancelListener = null;

    private AnimationSet mModalInAnim;
    private AnimationSet mModalOutAnim;
    private boolean bHideSys = false;
    /**
     * Set by dismissWithAnimation and read when the out animation ends, to choose between Dialog's
     * cancel and dismiss.
     */
    private boolean mCloseFromCancel;

    public DialogBase(Activity pa) {
        super(pa, R.style.dialog_normal_style);
        parent = pa;
    }

    public DialogBase(Activity pa, boolean hidesys) {
        super(pa, R.style.dialog_normal_style);
        parent = pa;
        bHideSys = hidesys;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window's content frame; both animations run on it, and it is hidden once the out
        // animation ends.
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        mModalInAnim  = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in);
        mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_out);
        mModalOutAnim.setAnimationListener (new Animation.AnimationListener() {
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation){
                mDialogView.setVisibility (View.GONE);
                // Posted to the view's queue so the real cancel or dismiss runs after this
                // animation callback has returned.
                mDialogView.post (new Runnable() {
                    @Override
                    public void run() {
                        // DialogBase.super reaches Dialog's cancel directly; calling the
                        // overridden cancel here would start the out animation again and never
                        // close.
                        if (mCloseFromCancel) DialogBase. super.cancel();
                        else DialogBase. super.dismiss();
                    }
                });
            }
        }) ;
    }

    public interface OnSelClickListener {
        public void onClick();
    }

    public interface OnSelCancel {
        public void onCancel();
    }

    public DialogBase setClickListener(OnSelClickListener listener) {
        mClickListener = listener;
        return this;
    }

    public DialogBase setCancelListener(OnSelCancel listener) {
        mCancelListener = listener;
        return this;
    }

    protected void onStart() {
        if (bHideSys) MyTool.hideBottomUIMenu(this);
        // mDialogView is assigned in onCreate, which Dialog runs before the first onStart, so it
        // is set by the time this runs.
        mDialogView.startAnimation (mModalInAnim);
    }

    /**
     * The cancel listener is notified at once, while the out animation is still running;
     * dismissWithAnimation() closes without notifying anyone.
     */
    @Override public void cancel () {
        dismissWithAnimation(true);
        if (mCancelListener != null) mCancelListener.onCancel();
    }

    public void dismissWithAnimation () {
        dismissWithAnimation(false);
    }

    private void dismissWithAnimation (boolean fromCancel) {
        // Applied to the parent activity here, while onStart applies it to the dialog itself.
        if (bHideSys) MyTool.hideBottomUIMenu(parent);
        mCloseFromCancel = fromCancel;
        mDialogView.startAnimation (mModalOutAnim);
    }

    public void onClick (View v) {
        clicked(v);
    }
    /**
     * Empty hook; subclasses override it to handle clicks on views that use this dialog as their
     * listener.
     */
    protected void clicked(View v) {
    }
}
