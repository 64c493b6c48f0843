/*
 * Shows a password-change screen. onCreate binds the views first, then initdata wires the buttons
 * and fills the account and old-password fields from the "sharedata" preferences. The modify
 * button checks all four fields and, if every check passes, sends a modifypassword query through
 * LoginActivity.request. The reply comes back to the handler, which either saves the new login
 * through LoginActivity.saveLogin or shows the returned message.
 */
package com.mitavex.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

public class ModifyActivity extends Activity {
	private Bundle bundle;
	private TextView title;
	private TextView tips;
	//顶部导航
	private Button btn_homepage;
	//账号输入框
	private EditText account, password, passwordnew, passwordfirm;
	//导航按钮
	private Button btn_login, btn_modify, btn_create;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify);
		// initView must run before initdata, because initdata sets listeners and text on the
		// fields that initView assigns.
		initView();
		initdata();
	}
	
	private void initdata(){
		//接收传递过来的数据
		bundle = this.getIntent().getExtras();
		//官网，开启官网
		btn_homepage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.homepage(ModifyActivity.this);
			}
		});
		//获取存储的账号及密码
		SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
		// On first use both keys are missing, so the empty default leaves the fields blank.
		account.setText(sp.getString("account", ""));
		password.setText(sp.getString("password", ""));
		//登录，转到登录触屏
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.open(ModifyActivity.this, LoginActivity.class);
			}
		});
		//改密，先本地验证，再在线修改
		btn_modify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order, and only the first rule that fails shows a toast.
				// Length limits are inclusive, so "ab" (2) is rejected and "abc" (3) passes. The
				// confirmation field is checked only for emptiness and equality with the new
				// password, so its length follows from the new password's.
				if (account.getText().toString().equals("")) {
					Toast.makeText(ModifyActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
				} else if (account.getText().toString().length() < 3 || account.getText().toString().length() > 11) {
					Toast.makeText(ModifyActivity.this, "账号长度必须在3-11位之间", Toast.LENGTH_SHORT).show();
				} else if (password.getText().toString().equals("")) {
					Toast.makeText(ModifyActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (password.getText().toString().length() < 3 || password.getText().toString().length() > 11) {
					Toast.makeText(ModifyActivity.this, "密码长度必须在3-11位之间", Toast.LENGTH_SHORT).show();
				} else if (passwordnew.getText().toString().equals("")) {
					Toast.makeText(ModifyActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (passwordnew.getText().toString().length() < 3 || passwordnew.getText().toString().length() > 11) {
					Toast.makeText(ModifyActivity.this, "新密码长度必须在3-11位之间", Toast.LENGTH_SHORT).show();
				} else if (passwordfirm.getText().toString().equals("")) {
					Toast.makeText(ModifyActivity.this, "密码确认不能为空", Toast.LENGTH_SHORT).show();
				} else if (!passwordnew.getText().toString().equals(passwordfirm.getText().toString())) {
					Toast.makeText(ModifyActivity.this, "密码确认不一致", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// Each value is URL-encoded as UTF-8 so that characters such as & or
						// spaces cannot split the query. If encoding throws, the stack trace is
						// printed and no request is sent.
						LoginActivity.request("?method=modifypassword&account=" + URLEncoder.encode(account.getText().toString(), "UTF-8") + "&password=" + URLEncoder.encode(password.getText().toString(), "UTF-8") + "&passwordnew=" + URLEncoder.encode(passwordnew.getText().toString(), "UTF-8"), handler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		//新用户，转到创建新用户触屏
		btn_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.open(ModifyActivity.this, CreateActivity.class);
			}
		});
	}
	
	/**
	 * The handler is created during field initialization, while the activity is being built, so
	 * handleMessage runs on that thread's looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg){
			if (msg.what == 200) {  
				//保存账号、新密码及登录状态
				LoginActivity.saveLogin(ModifyActivity.this, account.getText().toString(), passwordnew.getText().toString());
			} else {
				// Any code other than 200 shows the text of msg.obj.
				Toast.makeText(ModifyActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	private void initView() {
		//修改标题内容
		title = (TextView) findViewById(R.id.txt_title);
		// The title joins two static values held by MainActivity.
		title.setText(MainActivity.gamename + " - " + MainActivity.version);
		//账号提示文字
		tips = (TextView) findViewById(R.id.txt_tips);
		//顶部导航
		btn_homepage = (Button) findViewById(R.id.btn_homepage);
		//账号输入框
		account = (EditText) findViewById(R.id.input_account);
		password = (EditText) findViewById(R.id.input_password);
		passwordnew = (EditText) findViewById(R.id.input_passwordnew);
		passwordfirm = (EditText) findViewById(R.id.input_passwordfirm);
		//导航按钮
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_modify = (Button) findViewById(R.id.btn_modify);
		btn_create = (Button) findViewById(R.id.btn_create);
	}
}
