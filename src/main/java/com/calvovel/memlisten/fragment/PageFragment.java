/*
 * Lets the user pick a reading position by percentage on a seek bar while previewing the page
 * there. It reads the current start offset from the page factory shared through Constants and
 * draws that page into a screen-sized bitmap shown in an image view. Each seek-bar change moves
 * the factory to the new offset and redraws. OK returns the chosen offset to the host activity as
 * a result and finishes it, while Cancel restores the starting offset. The listener moves the
 * shared factory directly, so closing by other means leaves it at the last previewed offset.
 */
package com.calvovel.memlisten.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvovel.memlisten.Constants;
import com.calvovel.memlisten.R;
import com.calvovel.memlisten.ReadActivity;
import com.calvovel.memlisten.model.BookPageFactory;

import java.io.IOException;
import java.text.DecimalFormat;

public class PageFragment extends Fragment {

    private ImageView mWidget;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Start offset read when the view was created; Cancel returns to it.
     */
    public int oldbegin = 0;
    private TextView markTv;
    /**
     * Offset that OK hands back; it equals oldbegin until the bar moves.
     */
    private int newbegin = 0;
    private String strOldPercent = "";
    /**
     * Set true by any progress change and back to false by Cancel.
     */
    public Boolean bModified = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_page, container, false);

        // Without a factory, the layout is returned with no preview, and OK, Cancel and the seek
        // bar get no listeners.
        if (Constants.pagefactory != null) {
            oldbegin = Constants.pagefactory.getM_mbBufBegin();
            newbegin = oldbegin;
            // RGB_565 uses two bytes per pixel and stores no alpha. This bitmap and canvas are
            // reused for every redraw.
            mBitmap = Bitmap.createBitmap(Constants.screenWidth, Constants.screenHeight,
                    Bitmap.Config.RGB_565);
            mCanvas = new Canvas(mBitmap);
            mWidget = (ImageView) view.findViewById(R.id.jumppage_layout);
            Constants.pagefactory.onDraw(mCanvas);
            mWidget.setImageBitmap(mBitmap);

            // For a start of 2500 in a buffer of 10000, the ratio is 0.25, shown as "25%" and set
            // as seek progress 25.
            float fPercent = (float) (oldbegin * 1.0 / BookPageFactory.getM_mbBufLen());
            DecimalFormat df = new DecimalFormat("#0");
            strOldPercent = df.format(fPercent * 100) + "%";


            markTv = (TextView) view.findViewById(R.id.jumppage_mark);
            markTv.setText(strOldPercent);
            SeekBar markSeek = (SeekBar) view.findViewById(R.id.jumppage_seek);
            // Progress is set before the listener is attached, so this initial value neither marks
            // the position modified nor moves the factory.
            markSeek.setProgress(Integer.parseInt(df.format(fPercent * 100)));
            markSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // fromUser is not checked, so programmatic changes such as Cancel's
                    // setProgress also run this code.
                    bModified = true;
                    markTv.setText(progress + "%");
                    // Progress 40 over a buffer length of 10000 gives 4000. Begin and end are both
                    // set to that offset before currentPage is asked for the page there.
                    newbegin = (BookPageFactory.getM_mbBufLen() * progress) / 100;
                    Constants.pagefactory.setM_mbBufBegin(newbegin);
                    Constants.pagefactory.setM_mbBufEnd(newbegin);
                    try {
                        Constants.pagefactory.currentPage();
                        // At 100% the offset sits at the very end, so the code steps back one page
                        // and restarts at that page's begin.
                        if (progress == 100) {
                            Constants.pagefactory.prePage();
                            newbegin = Constants.pagefactory.getM_mbBufBegin();
                            Constants.pagefactory.setM_mbBufBegin(newbegin);
                            Constants.pagefactory.setM_mbBufEnd(newbegin);
                            Constants.pagefactory.currentPage();
                        }
                    } catch (IOException e) {
                    }
                    Constants.pagefactory.onDraw(mCanvas);
                    mWidget.setImageBitmap(mBitmap);
                    mWidget.invalidate();
                }
            });
            TextView jumpOk = (TextView) view.findViewById(R.id.jumppage_ok);
            jumpOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ReadActivity.class);
                    // Sends the offset last set by the bar, or the starting one if the bar never
                    // moved.
                    intent.putExtra("begin", newbegin);

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });
            TextView jumpCancel = (TextView) view.findViewById(R.id.jumppage_cancel);
            jumpCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Cancel puts the seek bar, the label text, the offset OK returns and the shared
                    // factory back to the offset saved when the view was created, then redraws.
                    markSeek.setProgress(Integer.parseInt(df.format(fPercent * 100)));
                    // The setProgress above fires onProgressChanged when the value differs, which
                    // sets bModified and moves the factory. These resets run after that call and
                    // so override it.
                    bModified = false;
                    newbegin = oldbegin;
                    markTv.setText(strOldPercent);
                    Constants.pagefactory.setM_mbBufBegin(oldbegin);
                    Constants.pagefactory.setM_mbBufEnd(oldbegin);
                    try {
                        Constants.pagefactory.currentPage();
                    } catch (IOException e) {
                    }
                    Constants.pagefactory.onDraw(mCanvas);
                    mWidget.setImageBitmap(mBitmap);
                    mWidget.invalidate();
                }
            });
        }

        return view;

    }


    /**
     * No arguments are needed, because the position comes from the shared factory when the view is
     * created.
     */
    public static PageFragment newInstance() {

        PageFragment pageFragment = new PageFragment();
        return pageFragment;
    }

}
