/*
 * Shows a full-width dialog at the bottom of the screen holding one wheel over the given list of
 * strings, with a title and confirm and cancel buttons. Confirm passes the wheel's selected index,
 * not the string, to the listener given at construction and then closes; cancel only closes.
 */
package com.bravario.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravario.car.R;

import java.util.List;

import wheel.ArrayWheelAdapter;
import wheel.WheelView;

public class MultiItemDialog implements View.OnClickListener
{
	private Dialog mDialog;
	private Activity mActivity;
	private WheelView wheelItem;
	private Button btnCancel;
	private Button btnConfirm;
	private TextView txtTitle;
	private OnItemSelectedListener mListener;
	/**
	 * The listener may be null, in which case confirm just dismisses; items is handed straight to
	 * the wheel's adapter.
	 */
	public MultiItemDialog(Activity activity, String title, List<String> items, OnItemSelectedListener listener)
	{
		mActivity = activity;
		mListener = listener;
		mDialog = new Dialog(mActivity, R.style.caution_dialog);
		mDialog.setContentView(R.layout.dialog_multi_items);

		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		Window dialogWindow = mDialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		layoutParams.width = screenWidth;
		dialogWindow.setAttributes(layoutParams);
		dialogWindow.setWindowAnimations(R.style.timepopwindow_anim_style); // 添加动画

		btnConfirm = (Button) mDialog.findViewById(R.id.btnConfirm);
		btnCancel = (Button) mDialog.findViewById(R.id.btnCancel);
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		txtTitle = (TextView) mDialog.findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		int textSize;
		// Integer division first: a 1280-pixel-high screen gives 12 * 3 = 36.
		textSize = (int) ((screenHeight / 100) * 3);
		wheelItem = (WheelView) mDialog.findViewById(R.id.wheelItem);
		wheelItem.TEXT_SIZE = textSize;
		wheelItem.setAdapter(new ArrayWheelAdapter<String>(items, 8));
	}

	public void show()
	{
		mDialog.show();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnCancel:
			mDialog.dismiss();
			break;

		case R.id.btnConfirm:
			if (mListener != null)
			{
				// The value is a position in the items list passed to the constructor, so callers
				// map it back to the string themselves.
				mListener.onItemSelected(wheelItem.getCurrentItem());
			}
			mDialog.dismiss();
			break;
		}
	}

	public interface OnItemSelectedListener
	{
		public void onItemSelected(int value);
	}
	
}
