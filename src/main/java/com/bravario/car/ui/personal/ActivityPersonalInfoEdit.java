/*
 * Edits the profile of the user held by UserAction. Name and birthday fields are locked once the
 * user already has them; gender is picked among three tap targets through their selected state,
 * and birthday through a DateDialog. Emergency contact and signature are edited in other
 * activities and shown here when UserAction reports their success. Saving sends only fields that
 * differ from the stored user, checks a changed email, finishes at once when nothing changed, and
 * asks for confirmation before submitting a name or birthday. The submit-info success closes the
 * screen; logout success restarts ActivityMain.
 */
package com.bravario.car.ui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.main.ActivityMain;
import com.bravario.car.util.Utils;
import com.bravario.car.view.CautionDialog;
import com.bravario.car.view.DateDialog;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 修改个人信息
 */
public class ActivityPersonalInfoEdit extends BaseActivity implements View.OnClickListener,ActionListener, DateDialog.OnDateDialogListener {
	
	// 头部
	private RelativeLayout lytBack;
	
	private TextView txtTitle;
	private TextView txtSave;
	
	// 正文
	private LinearLayout lytPersonalSignature;
	private TextView txtPersonalSignature;
	
	private EditText editName;
	private TextView txtGenderBoy;
	private TextView txtGenderGirl;
	private TextView txtGenderSecret;
	private EditText editBirthday;
	private EditText editEmail;
	private EditText editEmergencyContact;
	
	private LinearLayout lytModifyPassword;
	private LinearLayout lytLogout;
	
	// 通用参数
	private UserAction mUserAction;
	
	
	
	/* (non-Javadoc)
	 * @see com.bravario.car.ui.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base_with_right);
		setContent(R.layout.activity_personal_info_edit);
		
		mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
		// Registers for the logout, signature, emergency-contact and submit-info results handled
		// in onSuccess and onFailure.
		mUserAction.attach(this);
		
		initView();
	}

	/* (non-Javadoc)
	 * @see com.bravario.car.ui.BaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mUserAction.detach(this);
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		// 头部
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.edit_personal_information);
		
		txtSave = (TextView) findViewById(R.id.txt_right_menu);
		txtSave.setText(R.string.save);
		txtSave.setOnClickListener(this);
		
		// 正文
		lytPersonalSignature = (LinearLayout) findViewById(R.id.lyt_personal_signature);
		lytPersonalSignature.setOnClickListener(this);
		txtPersonalSignature = (TextView) findViewById(R.id.txt_personal_signature);
		// With an empty signature the text view keeps the visibility it has in the layout.
		if (!TextUtils.isEmpty(mUserAction.getUser().getSignature())) {
			txtPersonalSignature.setText(mUserAction.getUser().getSignature());
			txtPersonalSignature.setVisibility(View.VISIBLE);
		}

		editName = (EditText) findViewById(R.id.edit_name);
		if (!TextUtils.isEmpty(mUserAction.getUser().getReal_name())) {
			editName.setText(mUserAction.getUser().getReal_name());
			// Locked because saveInfo drops the name whenever a stored real name exists.
			editName.setEnabled(false);
		}

		txtGenderBoy = (TextView) findViewById(R.id.txt_boy);
		txtGenderBoy.setOnClickListener(this);
		txtGenderGirl = (TextView) findViewById(R.id.txt_girl);
		txtGenderGirl.setOnClickListener(this);
		txtGenderSecret = (TextView) findViewById(R.id.txt_keep_secret);
		txtGenderSecret.setOnClickListener(this);
		// A stored value matching none of the three gender strings leaves all three unselected.
		if (!TextUtils.isEmpty(mUserAction.getUser().getSex())) {
			setGender(mUserAction.getUser().getSex());
		}

		editBirthday = (EditText) findViewById(R.id.edit_birthday);
		// A stored age value fills and locks the field; otherwise touching it opens the date
		// dialog.
		if (!TextUtils.isEmpty(mUserAction.getUser().getAge())) {
			editBirthday.setText(mUserAction.getUser().getAge());
			editBirthday.setEnabled(false);
		} else {
			editBirthday.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Input type is switched to TYPE_NULL while the field handles the touch, so it
					// takes focus without opening the soft keyboard. The original type is then
					// restored.
					int inType = editBirthday.getInputType();
					editBirthday.setInputType(InputType.TYPE_NULL);
					editBirthday.onTouchEvent(event);
					editBirthday.setInputType(inType);
					
					// Only ACTION_DOWN opens the dialog, so a tap (down, moves, up) opens one
					// dialog, not several.
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						DateDialog dateDialog = new DateDialog(ActivityPersonalInfoEdit.this,
								getString(R.string.choose_birthday), Calendar.getInstance(), 70);
		        		dateDialog.setDateSelectedListener(ActivityPersonalInfoEdit.this);
		        		dateDialog.show();
					}
					// Returning true consumes the event, so the field's normal touch handling does
					// not run again.
					return true;
				}
			});
		}

		editEmail = (EditText) findViewById(R.id.edit_email);
		// Prefilled so saveInfo can tell an unchanged email by comparing it with the stored value.
		editEmail.setText(mUserAction.getUser().getMail());
		editEmergencyContact = (EditText) findViewById(R.id.edit_emergency_contact);
		editEmergencyContact.setText(mUserAction.getUser().getEmergency());
		// Same keyboard-suppressing pattern; the field is never typed into and only opens
		// ActivityEmergencyContact, whose result comes back as
		// "UserAction_updateEmergencyContacts".
		editEmergencyContact.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int inType = editEmergencyContact.getInputType();
				editEmergencyContact.setInputType(InputType.TYPE_NULL);
				editEmergencyContact.onTouchEvent(event);
				editEmergencyContact.setInputType(inType);
				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					startActivity(new Intent(ActivityPersonalInfoEdit.this, ActivityEmergencyContact.class));
				}
				return true;
			}
		});
		
		lytModifyPassword = (LinearLayout) findViewById(R.id.lyt_modify_password);
		lytModifyPassword.setOnClickListener(this);
		lytLogout = (LinearLayout) findViewById(R.id.lyt_logout);
		lytLogout.setOnClickListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 顶部返回
		case R.id.lyt_back:
			finish();
			break;
		// 顶部保存
		case R.id.txt_right_menu:
			saveInfo();
			break;
		// 个性签名
		case R.id.lyt_personal_signature:
			startActivity(new Intent(this, ActivityPersonalSignature.class));
			break;	
		// 性别
		case R.id.txt_boy:
			// These three strings must match those tested in setGender and saveInfo and the user's
			// stored sex value.
			setGender("\u7537");
			break;	
		case R.id.txt_girl:
			setGender("\u5973");
			break;
		case R.id.txt_keep_secret:
			setGender("\u4fdd\u5bc6");
			break;
		// 修改密码
		case R.id.lyt_modify_password:
			startActivity(new Intent(this, ActivityModifyPassword.class));
			break;
		// logout
		case R.id.lyt_logout:
			CautionDialog dialog = new CautionDialog(this,
				getString(R.string.logout),
				getString(R.string.login_out_caution),
				getString(R.string.cancel),
				getString(R.string.confirm),
				new CautionDialog.DialogTwoButtonOnClickListener() {
					@Override
					public void onPositiveClick() {
						// Local user data is cleared right after logout is requested; navigation
						// waits for the "UserAction_logout" success.
						mUserAction.logout();
						mAppModel.clearUserData();
					}

					@Override
					public void onNegativeClick() {
					}
				}, true);
			dialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置性别
	 * @param gender
	 */
	private void setGender(String gender) {
		if ("\u7537".equals(gender)) {
			txtGenderBoy.setSelected(true);
			txtGenderGirl.setSelected(false);
			txtGenderSecret.setSelected(false);
		} else if ("\u5973".equals(gender)) {
			txtGenderBoy.setSelected(false);
			txtGenderGirl.setSelected(true);
			txtGenderSecret.setSelected(false);
		}
		// A separate if, but only one of the three strings can match, so exactly one target is
		// selected. A string matching none leaves the current selection unchanged.
		if ("\u4fdd\u5bc6".equals(gender)) {
			txtGenderBoy.setSelected(false);
			txtGenderGirl.setSelected(false);
			txtGenderSecret.setSelected(true);
		}
	}
	
	/**
	 * 保存个人信息，除签名信息以外
	 */
	private void saveInfo() {
		String name = editName.getText().toString();
		String gender = null;
		String birthday = editBirthday.getText().toString();
		String email = editEmail.getText().toString();
		
		
		// Each field becomes null when it should not be sent. The name is sent only if no real
		// name is stored and the field is not empty.
		if(!TextUtils.isEmpty(mUserAction.getUser().getReal_name()) ||
			TextUtils.isEmpty(name)) {
			name = null;
		}
		if (txtGenderBoy.isSelected()) {
			gender = "\u7537";
		} else if (txtGenderGirl.isSelected()) {
			gender = "\u5973";
		} else if (txtGenderSecret.isSelected()) {
			gender = "\u4fdd\u5bc6";
		}
		// Re-selecting the stored gender counts as no change.
		if (gender != null && gender.equals(mUserAction.getUser().getSex())) {
			gender = null;
		}
		// Birthday follows the same rule as name: sent only when none is stored and one was
		// picked.
		if(!TextUtils.isEmpty(mUserAction.getUser().getAge()) ||
			TextUtils.isEmpty(birthday)) {
			birthday = null;
		}
		if (email.equals(mUserAction.getUser().getMail())) {
			email = null;
		} else {
			// check email
			Pattern p = Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
			Matcher m = p.matcher(email);
			if(!m.matches())
			{
				editEmail.requestFocus();
				Toast.makeText(this, R.string.please_input_correct_email, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		
		// Nothing changed, so the screen closes without sending a request.
		if(name == null && gender == null && birthday == null
				&& email == null) {
			finish();
			return;
		}
		
		// 不允许修改的提示 
		final String nameParam = name;
		final String genderParam = gender;
		final String birthdayParam = birthday;
		final String emailParam = email;
		// Submitting a name or birthday locks it from later edits, so the user confirms first;
		// gender- or email-only changes are submitted directly.
		if(name != null || birthday != null) {
			CautionDialog dialog = new CautionDialog(this, getString(R.string.title_custom_service),
					getString(R.string.submit_info_will_not_be_modified_and_confirm_submit), 
					getString(R.string.cancel), getString(R.string.confirm),
					new CautionDialog.DialogTwoButtonOnClickListener() {
					
					@Override
					public void onPositiveClick() {
						showProgress();
						mUserAction.submitUserInfo(nameParam, genderParam,
								birthdayParam, emailParam, "UserAction_submitUserInfo");
					}
					
					@Override
					public void onNegativeClick() {
					}
			}, true);
			dialog.show();
		} else {
			showProgress();
			mUserAction.submitUserInfo(nameParam, genderParam,
					birthdayParam, emailParam, "UserAction_submitUserInfo");
		}
	}

	@Override
	public void onDateSelected(Calendar cal) {
		editBirthday.setText(Utils.Time.stringFrom3(cal));
		// Moves the cursor to the end of the formatted date text.
		editBirthday.setSelection(editBirthday.getText().length());
	}

	@Override
	public void onSuccess(String operation) {
		if ("UserAction_logout".equals(operation)) {
			Intent intent = new Intent(this, ActivityMain.class);
			// CLEAR_TOP with NEW_TASK brings ActivityMain forward and removes the activities above
			// it in its task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else if("UserAction_updateSignature".equals(operation))
		{
			if(!TextUtils.isEmpty(mUserAction.getUser().getSignature())) {
				txtPersonalSignature.setText(mUserAction.getUser().getSignature());
				txtPersonalSignature.setVisibility(View.VISIBLE);
			} else {
				txtPersonalSignature.setVisibility(View.GONE);
			}
		}
		else if("UserAction_updateEmergencyContacts".equals(operation))
		{
			editEmergencyContact.setText(mUserAction.getUser().getEmergency());
			// Puts the cursor at the end of the updated contact text.
			editEmergencyContact.setSelection(mUserAction.getUser().getEmergency().length());
		}
		else if("UserAction_submitUserInfo".equals(operation))
		{
			// Closes the progress shown by saveInfo before the toast and finish.
			dismissProgress();
			
			Toast.makeText(this, R.string.save_info_success, Toast.LENGTH_SHORT).show();
    		finish();
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("UserAction_logout".equals(operation)) {
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
		else if("UserAction_submitUserInfo".equals(operation)) 
		{
			// On failure the screen stays open with the server's reason, so the user can retry.
			dismissProgress();
			
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
	}
}
