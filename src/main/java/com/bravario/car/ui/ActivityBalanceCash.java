/*
 * Lets the logged-in user withdraw balance to a bank card. onCreate takes the user and balance
 * items from the application model, registers as observer of both, and fills the form from the
 * user record through updateAccordingToUser. Tapping next validates card, bank and amount, shows a
 * spinner that cannot be cancelled, and calls Item_Balance.cash. The outcome returns through
 * onCashRequestSentOK, onCashRequestSentFailed or onItemError, and each of these dismisses the
 * spinner. Success refreshes user info and opens ActivityBalanceHistory, and onUserInfoUpdated
 * repaints the form.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Balance;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_User;
import com.bravario.car.util.Utils;

public class ActivityBalanceCash extends Activity implements View.OnClickListener, AppConstants,
		Item_Balance.Item_BalanceObserver, Item_User.Item_UserObserver {
	private AppModel mModel;
	private BravarioApplication mApp;
	private TextView mTextUserName;
	private EditText mEditBankCard;
	private TextView mTextBankName;
	private TextView mTextCashAvailable;
	private EditText mEditCashHowMuch;
	private TextView mTextCashedTimes;
	private Item_User mItem_User;
	private ProgressDialog mDialogProgress;
	private Item_Balance mItem_Balance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_Balance = (Item_Balance) mModel.getOrNewItem(IItem.ItemType.ITEM_BALANCE);
		// Both observers are detached in onDestroy; without that the items would keep calling back
		// into a finished activity.
		mItem_Balance.attach(this);
		mItem_User.attach(this);

		setupViews(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mItem_Balance.detach(this);
		mItem_User.detach(this);
	}

	/**
	 * Copies the user record into the form, and also runs after each successful user-info refresh.
	 * Card and bank fields are locked once the record holds a non-blank value, so a stored card
	 * cannot be edited here. Fields whose values are null or blank keep what is already on screen.
	 */
	public void updateAccordingToUser() {
		Gson_User user = mItem_User.getUser();
		if (user.real_name != null) {
			mTextUserName.setText(user.real_name);
		}
		if (user.bank_card != null && user.bank_card.trim().length() > 0) {
			mEditBankCard.setText(user.bank_card);
			mEditBankCard.setEnabled(false);
		}
		if (user.bank != null && user.bank.trim().length() > 0) {
			mTextBankName.setText(user.bank);
			// A disabled view does not deliver clicks, so once a bank is stored the bank picker in
			// onClick no longer opens.
			mTextBankName.setEnabled(false);
		}
		// balance_available is fixed to two decimals before it goes into the resource template,
		// e.g. 1234.5 is shown as 1234.50.
		String text = String.format(getString(R.string.balance_summary_text),
				String.format("%.2f", user.balance_available));
		mTextCashAvailable.setText(text);
		text = String.format(getString(R.string.balance_cash_times), user.pay_count);
		mTextCashedTimes.setText(text);
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_balance_cash);

		findViewById(R.id.title_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.balance_cash_title);

		mTextUserName = (TextView) findViewById(R.id.text_name_summary);
		mEditBankCard = (EditText) findViewById(R.id.edit_bank);
		mTextBankName = (TextView) findViewById(R.id.text_bank_name_summary);
		mTextCashAvailable = (TextView) findViewById(R.id.text_cash_available_summary);
		mEditCashHowMuch = (EditText) findViewById(R.id.edit_how_much);
		mTextCashedTimes = (TextView) findViewById(R.id.text_cashed_times);

		mTextBankName.setOnClickListener(this);
		findViewById(R.id.view_next).setOnClickListener(this);

		updateAccordingToUser();
	}

	/**
	 * The dialog is created once and reused for later sends; it cannot be cancelled, so it stays
	 * up until a cash callback dismisses it.
	 */
	private void popupProgress(String msg) {
		if (null == mDialogProgress) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back :
				finish();
				break;
			case R.id.text_bank_name_summary : {
				final String[] items = getResources().getStringArray(R.array.items_bank);
				new AlertDialog.Builder(this).setTitle(R.string.balance_cash_hint_bank_name)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mTextBankName.setText(items[which]);
								Gson_User user = mItem_User.getUser();
								// The chosen bank is stored on the user object as well as shown,
								// because the next-button check and the cash call read user.bank
								// rather than the label.
								user.bank = items[which];
							}
						}).setNegativeButton(R.string.button_cancel, null).show();
			}
				break;
			case R.id.view_next : {
				Gson_User user = mItem_User.getUser();

				String card = mEditBankCard.getText().toString().trim();
				if (card.length() == 0) {
					Toast.makeText(this, R.string.msg_input_card, Toast.LENGTH_SHORT).show();
					break;
				}

				if (null == user.bank || user.bank.length() == 0) {
					Toast.makeText(this, R.string.msg_choose_bank, Toast.LENGTH_SHORT).show();
					break;
				}

				String str_how_much = mEditCashHowMuch.getText().toString();
				if (str_how_much.length() == 0) {
					Toast.makeText(this, R.string.msg_input_howmuch, Toast.LENGTH_SHORT).show();
					break;
				}
				// Checks run in order and stop at the first failure: parse, not above the balance,
				// at least 100, then a whole multiple of 100. With 500 available, 250 passes the
				// first two but fails the modulo test because 250 % 100 is 50, while 300 passes
				// all of them. NaN passes both comparisons, but NaN % 100 is NaN, which is not 0,
				// so it is still rejected.
				double howmuch;
				try {
					howmuch = Double.parseDouble(str_how_much);
				} catch (NumberFormatException e) {
					Toast.makeText(this, R.string.msg_input_howmuch, Toast.LENGTH_SHORT).show();
					break;
				}

				// Because this runs before the minimum check, a user with 50 available who enters
				// 80 sees the over-balance message rather than the 100 minimum.
				if (howmuch > user.balance_available) {
					Toast.makeText(this, R.string.msg_howmuch_over_inputted, Toast.LENGTH_SHORT)
							.show();
					break;
				}

				if (howmuch < 100.0) {
					Toast.makeText(this, R.string.msg_howmuch_min100, Toast.LENGTH_SHORT).show();
					break;
				}

				if (howmuch % 100.0 != 0) {
					Toast.makeText(this, "对不起，只能取现100整数倍，请重新输入！", Toast.LENGTH_SHORT)
							.show();
					break;
				}

				// The modal spinner goes up before the request, so a second tap cannot start
				// another send while this one is pending.
				popupProgress(getString(R.string.balance_cash_sending));
				mItem_Balance.cash(user.phone, card, user.bank, howmuch);
			}
				break;
			default :
				break;
		}
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
		Utils.Log.d("ActivityBalanceCash onItemError :" + err);
		// Only balance errors are reported; errors from the user item, such as a failed info
		// refresh, are ignored here.
		if (item instanceof Item_Balance) {
			Utils.ErrHandler.popupErrMsg(this, err);
			if (null != mDialogProgress) {
				mDialogProgress.dismiss();
			}
		}
	}

	@Override
	public void onCashRequestSentOK() {
		Utils.Log.d("ActivityBalanceCash onCashRequestSentOK");
		if (null != mDialogProgress) {
			mDialogProgress.dismiss();
		}
		// Refreshing user info lets onUserInfoUpdated redraw the new balance and withdrawal count
		// if the user returns to this screen.
		mItem_User.updateUserInfo();
		Intent intent = new Intent();
		intent.setClass(this, ActivityBalanceHistory.class);
		startActivity(intent);
	}

	@Override
	public void onCashRequestSentFailed(String reason) {
		Utils.Log.d("ActivityBalanceCash onCashRequestSentFailed");
		if (null != mDialogProgress) {
			mDialogProgress.dismiss();
		}
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onResetOK() {
	}

	@Override
	public void onResetFailed(String reason) {
	}

	@Override
	public void onVeriCodeGot(int valid_period) {
	}

	@Override
	public void onVeriCodePass() {
	}

	@Override
	public void onVeriCodeFailed() {
	}

	@Override
	public void onUpdateOK() {
	}

	@Override
	public void onUpdateFailed() {
	}

	@Override
	public void onUserLoggedOn() {
	}

	@Override
	public void onUserLoggedFailed(String reason) {
	}

	@Override
	public void onUserLoggedOff() {
	}

	/**
	 * Only a successful refresh repaints the form; on failure the previous values stay.
	 */
	@Override
	public void onUserInfoUpdated(boolean success) {
		if (success) {
			updateAccordingToUser();
		}
	}
}
