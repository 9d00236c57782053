/*
 * Shows a title-less dialog in one of two modes, picked by the constructor used: a single OK
 * button, or a left and right button pair. The constructor stores the strings and sets mOneBtn,
 * and onCreate reads that flag to wire one set of buttons or the other. Left and right clicks call
 * the optional OnActionClickListener and then dismiss. OK only dismisses. The listener is read
 * when a button is clicked, so setListener may be called before or after show.
 */
package com.dorretra.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorretra.android.R;

public class CustomAlertDialog extends Dialog {
	private String mTitle;
	private String mMessage;
	
	private String mOkBtnStr;
	private String mLeftBtnStr;
	private String mRightBtnStr;
	
	/**
	 * Both constructors overwrite this, so the initializer never decides the mode.
	 */
	private boolean mOneBtn = false; 
	
    /**
     * May stay null; every click handler checks it before calling.
     */
    private OnActionClickListener mListener;
 
	public CustomAlertDialog(Context context, String title, String message, String okBtn) {
		super(context);
		this.mTitle = title;
		this.mMessage = message;
		this.mOkBtnStr = okBtn;
		this.mOneBtn = true;
	}
	
	public CustomAlertDialog(Context context, String title, String message,String leftBtn, String rightBtn) {
		super(context);
		this.mTitle = title;
		this.mMessage = message;
		this.mLeftBtnStr = leftBtn;
		this.mRightBtnStr = rightBtn;
		this.mOneBtn = false;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to come before setContentView, because Android rejects requestFeature once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.view_dialog);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Makes the dialog window as wide as its parent instead of wrapping its content.
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView)findViewById(R.id.tv_title)).setText(mTitle);
        ((TextView)findViewById(R.id.tv_message)).setText(mMessage);
        findViewById(R.id.tv_message).setVisibility(View.VISIBLE);

        if(!mOneBtn) {
            TextView leftBtn = (TextView) findViewById(R.id.btn_yes);
            TextView rightBtn = (TextView) findViewById(R.id.btn_no);

            // A null or empty label leaves the button text from the layout unchanged, and the same
            // check is used for the right and OK buttons.
            if(mLeftBtnStr != null && !mLeftBtnStr.equals("")) {
                leftBtn.setText(mLeftBtnStr);
            }

            leftBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The listener runs before dismiss, and dismiss runs even when no listener is
                    // set.
                    if (mListener != null) {
                        mListener.onLeftClick();
                    }

                    dismiss();
                }
            });

            if(mRightBtnStr != null && !mRightBtnStr.equals("")) {
                rightBtn.setText(mRightBtnStr);
            }

            rightBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mListener != null) {
                        mListener.onRightClick();
                    }

                    dismiss();
                }
            });
        } else {

            // hide the two-button row
            findViewById(R.id.btn_yesno).setVisibility(View.GONE);

            // Only this button is used in single-button mode, so it is made visible here.
            TextView okBtn = (TextView) findViewById(R.id.btn_ok);
            okBtn.setVisibility(View.VISIBLE);

            if(mOkBtnStr != null && !mOkBtnStr.equals("")) {
                okBtn.setText(mOkBtnStr);
            }

            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The OK button never reaches the listener, because the interface only has
                    // left and right callbacks.
                    dismiss();
                }
            });
        }
    }
 
    public interface OnActionClickListener {
        void onLeftClick();
        void onRightClick();
    }
 
    public void setListener(OnActionClickListener itemListener) {
        mListener = itemListener;
    }
}
