/*
 * Account settings screen that links to the password, phone and name change screens and offers
 * logout. After confirmation, logout blanks the stored login name, refresh token and password in
 * the private preferences file "HUAMANAGE101K_Data". It then clears the task and opens login. The
 * super-admin row only changes visibility from the shared bean flag. findViews also opens the
 * preferences and their editor, so it must run before the logout dialog can use them.
 */
package com.raltenia.wmf.huamanage101k;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;

public class AccountManageActivity extends BaseActivity {
	private SharedPreferences preferences;
	/**
	 * Created once in findViews and reused by the logout confirm.
	 */
	private SharedPreferences.Editor editor;
	private Bean bean = Bean.getInstance();
	private TextView backView;
	/**
	 * superAdminLayout gets no click listener here; onCreate only sets its visibility.
	 */
	private LinearLayout changePwdLayout, changePhoneLayout, changeNameLayout, superAdminLayout, logoutLayout;

	private void bindListeners() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.out_left_to_right, R.anim.out_right_to_left);
			}
		});
		changePwdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountManageActivity.this, ChangePwdActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_right_to_left, R.anim.in_left_to_right);
			}
		});
		changePhoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountManageActivity.this, ChangePhoneActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_right_to_left, R.anim.in_left_to_right);
			}
		});
		changeNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountManageActivity.this, ChangeNameActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_right_to_left, R.anim.in_left_to_right);
			}
		});
		logoutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
	}

	private void findViews() {
		backView = (TextView) findViewById(R.id.backView);
		changePwdLayout = (LinearLayout) findViewById(R.id.changePwdLayout);
		changePhoneLayout = (LinearLayout) findViewById(R.id.changePhoneLayout);
		changeNameLayout = (LinearLayout) findViewById(R.id.changeNameLayout);
		superAdminLayout = (LinearLayout) findViewById(R.id.superAdminLayout);
		logoutLayout = (LinearLayout) findViewById(R.id.logoutLayout);
		preferences = getSharedPreferences("HUAMANAGE101K_Data", Activity.MODE_PRIVATE);
		editor = preferences.edit();
	}

	private void showLogoutDialog() {
		final Dialog dialog = new Dialog(AccountManageActivity.this, R.style.MyDialog);
		dialog.setContentView(R.layout.logout_dialog);
		Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keys are overwritten with empty strings rather than removed. commit writes
				// synchronously, so the values are stored before the activities close.
				editor.putString("LoginName", "");
				editor.putString("RefreshToken", "");
				editor.putString("Password", "");
				editor.commit();
				// Removes every activity in this task below and including this one, so Back from
				// login cannot reopen account screens.
				finishAffinity();//禁止反向返回上一个
				Intent intent = new Intent(AccountManageActivity.this, LoginActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_manage);
		DeviceHelper.setStatusBarTransparent(this);
		findViews();
		bindListeners();
		// 判断是否是超级管理员
		if (bean.isSuperAdmin()) {
			superAdminLayout.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the row's space in the layout.
			superAdminLayout.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
