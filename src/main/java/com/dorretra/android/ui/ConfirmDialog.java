/*
 * Yes/no dialog that shows a title in a full-width window with a transparent background. It can
 * optionally relabel its two buttons. OK notifies an OnOkClickListener and then an
 * OnClickListener, whichever are set; cancel notifies only the OnClickListener. Either button then
 * dismisses the dialog.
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

public class ConfirmDialog extends Dialog {
	private String mTitle;
	/**
	 * OK-only callback, set through the setListener overload taking OnOkClickListener.
	 */
	private OnOkClickListener mListener;
	/**
	 * Two-button callback; it is the only listener told about cancel.
	 */
	private OnClickListener mDialogListener;
	/**
	 * Applied to the buttons when not empty; otherwise the layout's own button labels show.
	 */
	private String mPositiveText = "";
	/**
	 * Same rule as the positive text, for the cancel button.
	 */
	private String mNegativeText = "";
		
	public ConfirmDialog(Context context, String title) {
		super(context);
		mTitle = title;
	}
	
	public ConfirmDialog(Context context, String title, String positive, String negative) {
		super(context);
		mTitle = title;
		mPositiveText = positive;
		mNegativeText = negative;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android does not accept window features after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.view_dialog);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		// Transparent so only the layout's own drawing shows around the content in the full-width
		// window.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final TextView okeBtn = (TextView) findViewById(R.id.btn_yes);
		final TextView cancelBtn = (TextView) findViewById(R.id.btn_no);
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(mTitle);
		// A null label is treated like an empty one: the label from the layout stays.
		if(mPositiveText != null && !mPositiveText.equals("")) okeBtn.setText(mPositiveText);
		if(mNegativeText != null && !mNegativeText.equals("")) cancelBtn.setText(mNegativeText);
		
		okeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When both listeners are set, the OK-only one runs first, then onOkClick, then
				// the dialog closes.
				if(mListener != null) {
					mListener.onClick();
				} 
				if(mDialogListener != null) {
					mDialogListener.onOkClick();
					
				}
				dismiss();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDialogListener != null) {
					mDialogListener.onCancelClick();
				}
				dismiss();
			}
		});
	}
	
	public void setListener(OnOkClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * The two overloads fill separate fields, so setting one does not replace the other.
	 */
	public void setListener(OnClickListener listener) {
		mDialogListener = listener;
	}
	
	public interface OnOkClickListener {
		void onClick();
	}
	
	public interface OnClickListener {
		void onOkClick();
		void onCancelClick();
	}
	
}
