/*
 * Collects a cash-out request and sends it through the balance action. The screen shows the user's
 * name, bank card, bank and available balance; the user types a card number and an amount and
 * picks a bank. The activity listens to both the balance action and the user action. A successful
 * "BalanceAction_cash" closes the progress dialog, asks for a user-info reload and opens the
 * history screen; the later "UserAction_updateUserInfo" success redraws this screen from the
 * reloaded user. The chosen bank is written into the shared user object, and validation reads it
 * from there. A text watcher regroups the typed card number into blocks of four.
 */
package com.bravario.car.ui.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.BalanceAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.UserBean;
import com.bravario.car.ui.BActivity;

public class ActivityBalanceCash extends BActivity implements View.OnClickListener, AppConstants, ActionListener {
	
    private BravarioApplication mApp;
	private AppModel mModel;
	private BalanceAction mBalanceAction;
	private UserAction mUserAction;
	private TextView mTextUserName;
	private EditText mEditBankCard;
	private TextView mTextBankName;
	private TextView mTextCashAvailable;
	private EditText mEditCashHowMuch;
	private TextView mTextCashedTimes;
	
	private ProgressDialog mDialogProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
        mUserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
        mBalanceAction = (BalanceAction) mModel.getAction(AppModel.ActionType.BalanceAction);
        
        // Both actions report to this activity until onDestroy detaches it, so replies from the
        // cash request and the user reload arrive here.
        mBalanceAction.attach(this);
        mUserAction.attach(this);
		
		//setupViews
		setupViews(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy(); 
	    
	    mBalanceAction.detach(this);
        mUserAction.detach(this);
	}
	
	/** 根据用户信息，初始化或刷新页面 */
    public void updateAccordingToUser() {
        // No null check is made here, so this expects the user action to hold a user.
        UserBean mUser = mUserAction.getUser();
        
        if(mUser.getReal_name() != null) {
        	mTextUserName.setText( mUser.getReal_name() );
        }
        // A stored non-blank card fills the field and locks it against editing; a blank or missing
        // card leaves the field editable.
        if(mUser.getBank_card()!=null && mUser.getBank_card().trim().length()>0) {
        	mEditBankCard.setText( mUser.getBank_card() );
        	mEditBankCard.setEnabled(false);
        }
        if(mUser.getBank()!=null && mUser.getBank().trim().length()>0) {
        	mTextBankName.setText( mUser.getBank() );
        	// Disabling the bank label also stops its clicks from opening the bank picker in
        	// onClick.
        	mTextBankName.setEnabled(false);
        }
        
        String text = String.format("%.2f", mUser.getBalance_available());
        text = String.format(getString(R.string.balance_summary_text), text);
        mTextCashAvailable.setText( text );
        
        // The number of past cash-outs is substituted into the resource text.
        text = String.format(getString(R.string.balance_cash_times), mUser.getPay_count());
        mTextCashedTimes.setText(text);
    }
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_balance_cash);
		findViewById(R.id.lyt_back).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_title)).setText(R.string.balance_cash_title);
		
		mTextUserName = (TextView) findViewById(R.id.text_name_summary);
		
		mEditBankCard = (EditText) findViewById(R.id.edit_bank);
		// The watcher is added before updateAccordingToUser runs, so a stored card set with
		// setText is regrouped too.
		mEditBankCard.addTextChangedListener(new EditBankWatcher());
		mTextBankName = (TextView) findViewById(R.id.text_bank_name_summary);
		mTextCashAvailable = (TextView) findViewById(R.id.text_cash_available_summary);
		mEditCashHowMuch = (EditText) findViewById(R.id.edit_how_much);
		mTextCashedTimes = (TextView) findViewById(R.id.text_cashed_times);
		
		mTextBankName.setOnClickListener(this);
		findViewById(R.id.view_next).setOnClickListener(this);
		
		// Runs last because it writes to every view bound above.
		updateAccordingToUser();
	}
	
	/**
	 * Regroups the card field into blocks of four separated by spaces; for example, typing 1234567
	 * yields "1234 567". The three callbacks share state. beforeTextChanged records the old length
	 * and space count, onTextChanged copies the new text into buffer and decides whether to
	 * regroup, and afterTextChanged rebuilds the text and restores the cursor.
	 */
	class EditBankWatcher implements TextWatcher {
		private char[] tempChar;
		private int beforeTextLength = 0;
		private int onTextLength = 0;
		/**
		 * Set when a regroup is due. The watcher's own setText re-enters onTextChanged while this
		 * is still true, so the flag is cleared there and that nested change is not reformatted
		 * again.
		 */
		private boolean isChanged = false;
		private int location = 0;	// 记录光标的位置
		private StringBuffer buffer = new StringBuffer();
		private int konggeNumberB = 0;// 空格数目

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			beforeTextLength = s.length();
			// The buffer is emptied on each change so that onTextChanged leaves only the newest
			// text in it.
			if (buffer.length() > 0) {
				buffer.delete(0, buffer.length());
			}
			konggeNumberB = 0;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == ' ') {
					konggeNumberB++;
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onTextLength = s.length();
			buffer.append(s.toString());
			// No regroup happens when the length is unchanged, when the text has three characters
			// or fewer, or when the change comes from the watcher's own setText.
			if (onTextLength == beforeTextLength || onTextLength <= 3
					|| isChanged) {
				isChanged = false;
				return;
			}
			isChanged = true;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isChanged) {
				// The cursor position is read before the text is rewritten, so it still refers to
				// the user's edit.
				location = mEditBankCard.getSelectionEnd();
				int index = 0;
				// Strips all old spaces so grouping restarts from the digits alone.
				while (index < buffer.length()) {
					if (buffer.charAt(index) == ' ') {
						buffer.deleteCharAt(index);
					} else {
						index++;
					}
				}

				index = 0;
				int konggeNumberC = 0;
				while (index < buffer.length()) {
					// A space is inserted at each index whose index+1 is a multiple of five, which
					// puts one after every four characters; for example, 123456789 becomes "1234
					// 5678 9". The loop then steps past the inserted space.
					if ((index + 1) % 5 == 0) {
						buffer.insert(index, ' ');
						konggeNumberC++;
					}
					index++;
				}

				// The cursor moves right by the number of spaces gained since before the edit. For
				// example, typing a fifth digit after "1234" turns end position 5 into 6, behind
				// "1234 5". When spaces are lost, the cursor is not moved.
				if (konggeNumberC > konggeNumberB) {
					location += (konggeNumberC - konggeNumberB);
				}

				tempChar = new char[buffer.length()];
				buffer.getChars(0, buffer.length(), tempChar, 0);
				String str = buffer.toString();
				// Clamped so setSelection receives an index within the new text.
				if (location > str.length()) {
					location = str.length();
				} else if (location < 0) {
					location = 0;
				}

				mEditBankCard.setText(str);
				Editable etable = mEditBankCard.getText();
				Selection.setSelection(etable, location);
				isChanged = false;
			}
		}
	}

	private void popupProgress(String msg) {
		// The dialog is created once and reused, and it cannot be cancelled, so it stays up until
		// a cash result dismisses it.
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}

		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.lyt_back:
			finish();
			break;
		case R.id.text_bank_name_summary:
			final String[] items = getResources().getStringArray(R.array.items_bank);
			new AlertDialog.Builder(this).setTitle(R.string.balance_cash_hint_bank_name)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mTextBankName.setText(items[which]);
						
						UserBean user = mUserAction.getUser();
						// The pick is stored on the shared user object; the view_next check reads
						// the bank from there, not from the label text.
						user.setBank(items[which]);
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
			break;
		case R.id.view_next:
			UserBean user = mUserAction.getUser();
		
			// check if bank card is OK//
			String card = mEditBankCard.getText().toString().replace(" ", "").trim();
			if (card.length() == 0) {
				Toast.makeText(this, R.string.msg_input_card, Toast.LENGTH_SHORT).show();
				return;
			}
			// check bank //
			if(user.getBank() == null || user.getBank().length() == 0) {
				Toast.makeText(this, R.string.msg_choose_bank, Toast.LENGTH_SHORT).show();
				return;
			}
			// check how mcuh 
			String text = mEditCashHowMuch.getText().toString();
			if (text.length() == 0) {
				Toast.makeText(this, R.string.msg_input_howmuch, Toast.LENGTH_SHORT).show();
				return;
			}
			double howmuch;
			try {
				howmuch = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.msg_input_howmuch, Toast.LENGTH_SHORT).show();
				return;
			}
			// Checks stop at the first failure: above the available balance, below 100, then not a
			// multiple of 100. For example, with 450 available, 500 is over the balance, 50 is
			// under the minimum, 250 is not a multiple and 400 is sent.
			if (howmuch > user.getBalance_available()) {
				Toast.makeText(this, R.string.msg_howmuch_over_inputted, Toast.LENGTH_SHORT).show();
				return;
			}
			if (howmuch < 100) {
				Toast.makeText(this, R.string.msg_howmuch_min100, Toast.LENGTH_SHORT).show();
				return;
			}
			// The remainder is taken on a double, so 300 passes while 150.5 or 250 are rejected.
			if (howmuch % 100 != 0) {
				Toast.makeText(this, "对不起，只能取现100整数倍，请重新输入！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The dialog is shown before sending and is dismissed in onSuccess or onFailure for
			// the cash tag.
			popupProgress(getString(R.string.balance_cash_sending));
			
			mBalanceAction.cash(user.getPhone(), user.getToken(), 
					card, user.getBank(), howmuch, "BalanceAction_cash");
			break;
		}
	}

	@Override
	public void onSuccess(String operation) {
		if("BalanceAction_cash".equals(operation)) {
		    if(mDialogProgress != null) {
		        mDialogProgress.dismiss();
		    }
			// Reloads the user so the balance and cash-out count reflect the request. The activity
			// stays attached while history is on top, so the reload's success still redraws this
			// screen.
			mUserAction.updateUserInfo("UserAction_updateUserInfo");
			
			Intent intent = new Intent();
			intent.setClass(this, ActivityBalanceHistory.class);
			startActivity(intent);
		} else if("UserAction_updateUserInfo".equals(operation)) {
			updateAccordingToUser();
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		// The reason is shown for every failed operation, including a failed user-info reload.
		Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		
		if("BalanceAction_cash".equals(operation)) {
		    if(mDialogProgress != null) {
		        mDialogProgress.dismiss();
		    }
		} else if("UserAction_updateUserInfo".equals(operation)) {
		}
	}
}
