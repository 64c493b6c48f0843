/*
 * Runs the login screen and holds the static helpers that the account screens share. Login
 * prefills account and password from the 'sharedata' preferences and validates them. It then posts
 * a login call through request, whose worker thread answers this screen's Handler. On success,
 * saveLogin stores the account and returns to MainActivity. open swaps screens and finishes the
 * current one, and homepage opens MainActivity.website in a browser when it is set.
 */
package com.mitavex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends Activity {
	private TextView title;
	//顶部导航
	private Button btn_homepage;
	//账号输入框
	private EditText account, password;
	//导航按钮
	private Button btn_login, btn_modify, btn_create;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		initdata();
	}

	private void initdata(){
		//官网，开启官网
		btn_homepage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				homepage(LoginActivity.this);
			}
		});
		//获取存储的账号及密码
		SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
		account.setText(sp.getString("account", ""));
		password.setText(sp.getString("password", ""));
		//登录，先本地验证，再在线登录
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same order and same inclusive 3-11 lengths as the create screen; e.g. account
				// 'player1' (7) with password 'p1' (2) gets the password-length toast, and no
				// request is sent.
				if (account.getText().toString().equals("")) {
					Toast.makeText(LoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
				} else if (account.getText().toString().length() < 3 || account.getText().toString().length() > 11) {
					Toast.makeText(LoginActivity.this, "账号长度必须在3-11位之间", Toast.LENGTH_SHORT).show();
				} else if (password.getText().toString().equals("")) {
					Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				} else if (password.getText().toString().length() < 3 || password.getText().toString().length() > 11) {
					Toast.makeText(LoginActivity.this, "密码长度必须在3-11位之间", Toast.LENGTH_SHORT).show();
				} else {
					try {
						request("?method=login&account=" + URLEncoder.encode(account.getText().toString(), "UTF-8") + "&password=" + URLEncoder.encode(password.getText().toString(), "UTF-8"), handler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		//改密，转到改密触屏
		btn_modify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(LoginActivity.this, ModifyActivity.class);
			}
		});
		//新用户，转到创建新用户触屏
		btn_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(LoginActivity.this, CreateActivity.class);
			}
		});
	}

	//开启官网，没有官网时不动
	static void homepage(Activity activity) {
		if (MainActivity.website.equals(""))
			return;
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.website)));
	}

	//开启新页面，当前界面退出
	static void open(Activity activity, Class<?> page) {
		Intent it = new Intent(activity, page);
		it.putExtras(new Bundle());
		activity.startActivity(it);
		// overridePendingTransition(0, 0), called right after startActivity, drops the switch
		// animation. finish then removes this screen, so the account screens replace each other
		// instead of stacking.
		activity.overridePendingTransition(0, 0);
		activity.finish();
	}

	//在线请求：返回正常时 what=200，返回错误时提示 errormsg
	static void request(final String param, final Handler handler) {
		new Thread() {
			public void run() {
				try {
					// The default endpoint is the hostname on port 20000. Once MainActivity has
					// loaded its ini (loginInited), a non-empty loginsite replaces it.
					String url = "http://" + MainActivity.hostname + ":20000/apiwadmin.php";
					if (MainActivity.loginInited && !MainActivity.loginsite.equals("")) {
						url = MainActivity.loginsite;
					}
					// param must begin with '?method=...' because version and platform are
					// appended with '&'; e.g. '?method=login&account=player1&password=pass111'
					// gets '&version=' plus the version, then '&platform=android'.
					HttpURLConnection conn = (HttpURLConnection) new URL(url + param + "&version=" + MainActivity.version + "&platform=android").openConnection();
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					String content = "";
					// A non-200 status sends one '请求失败' message and leaves content empty, so the
					// JSON branch below is skipped and no second message follows.
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
						}
						is.close();
						baos.close();
						content = new String(baos.toByteArray());
					} else {
						Message msg = Message.obtain();
						msg.obj = "请求失败";
						handler.sendMessage(msg);
					}
					// A 200 reply with an empty body sends nothing to the handler.
					if (!content.equals("")) {
						JSONObject responsejson = new JSONObject(content);
						Message msg = Message.obtain();
						// result 0, or a missing result since optInt gives 0, counts as success;
						// otherwise errormsg, or '' when it is absent, becomes the toast text.
						if (responsejson.optInt("result") == 0) {
							msg.what = 200;
						} else {
							msg.obj = responsejson.optString("errormsg");
						}
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.obj = "请求失败";
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	//保存账号、密码及登录状态，回到游戏盒
	static void saveLogin(Activity activity, String account, String password) {
		SharedPreferences sp = activity.getSharedPreferences("sharedata", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("account", account);
		editor.putString("password", password);
		editor.putString("loginsite", MainActivity.loginsite);
		editor.putString("logined", "1");
		// commit writes synchronously, so MainActivity, started next, reads the new login.
		// loginsite is saved alongside it, taken from MainActivity's current value.
		editor.commit();
		open(activity, MainActivity.class);
	}

	/**
	 * This field initializer runs on the main thread when the activity is created, which binds the
	 * Handler to the main looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg){
			if (msg.what == 200) {
				saveLogin(LoginActivity.this, account.getText().toString(), password.getText().toString());
			} else {
				Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		};
	};

	private void initView() {
		//修改标题内容
		title = (TextView) findViewById(R.id.txt_title);
		title.setText(MainActivity.gamename + " - " + MainActivity.version);
		//顶部导航
		btn_homepage = (Button) findViewById(R.id.btn_homepage);
		//账号输入框
		account = (EditText) findViewById(R.id.input_account);
		password = (EditText) findViewById(R.id.input_password);
		//导航按钮
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_modify = (Button) findViewById(R.id.btn_modify);
		btn_create = (Button) findViewById(R.id.btn_create);
	}
}
