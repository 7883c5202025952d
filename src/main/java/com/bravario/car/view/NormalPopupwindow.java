/*
 * Shows a full-screen popup centered over its own content with a main text, an optional
 * description line and OK and cancel buttons. Either button calls an optional listener and then
 * dismisses. Tapping anywhere else on the root view also dismisses, without notifying the
 * listener.
 */
package com.bravario.car.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravario.car.R;

public class NormalPopupwindow extends PopupWindow implements View.OnClickListener {
	private final View rootView;
	private TextView tv_ok;
	private TextView tv_cancel;
	private TextView tv_describe;
	private TextView tv_content;
	private OnOkOrCancelClickListener  onOkOrCancelClickListener;

	public NormalPopupwindow(Context context,String content,String describe) {
		super(context, null,R.style.NormalPopupAnimation);
		// Inflated without a parent; the size comes from the MATCH_PARENT width and height set
		// below.
		rootView = LayoutInflater.from(context).inflate(R.layout.popupwindow_normal, null, false);
		tv_ok = (TextView) rootView.findViewById(R.id.tv_ok);
		tv_cancel = (TextView) rootView.findViewById(R.id.tv_cancel);
		tv_describe = (TextView) rootView.findViewById(R.id.tv_describe);
		tv_content = (TextView) rootView.findViewById(R.id.tv_content);

		//设置弹出框动画
		setAnimationStyle(R.style.NormalPopupAnimation);
		setContentView(rootView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true); // 设置外面可点击
		// A non-null background together with outside-touchable lets touches outside the popup
		// dismiss it.
		setBackgroundDrawable(new BitmapDrawable());

		// Clicks on the two buttons are consumed by their own listener, so only taps on the rest
		// of the root reach this dismiss.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		tv_ok.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);

		tv_content.setText(content);
		tv_describe.setText(describe);
		// An empty or null description hides its line instead of leaving a blank gap.
		tv_describe.setVisibility(TextUtils.isEmpty(describe) ? View.GONE : View.VISIBLE);
	}

	public final void show() {
		showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_ok:
				if (onOkOrCancelClickListener!=null){
					onOkOrCancelClickListener.onOkClick();
				}
				dismiss();
				break;
			case R.id.tv_cancel:
				if (onOkOrCancelClickListener!=null){
					onOkOrCancelClickListener.onCancelClick();
				}
				dismiss();
				break;
		}
	}

	public void setOnOkOrCancelClickListener(OnOkOrCancelClickListener onOkOrCancelClickListener){
		this.onOkOrCancelClickListener = onOkOrCancelClickListener;
	}

	public interface  OnOkOrCancelClickListener{
		void onOkClick();
		void onCancelClick();
	}
}
