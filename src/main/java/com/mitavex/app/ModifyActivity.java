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
				if (MainActivity.website.equals(""))
					return;
				Uri uri = Uri.parse(MainActivity.website);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
	            startActivity(it);
			}
		});
		//获取存储的账号及密码
		SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
		account.setText(sp.getString("account", ""));
		password.setText(sp.getString("password", ""));
		//登录，转到登录触屏
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//开启新页面
				Intent it = new Intent(ModifyActivity.this, LoginActivity.class);
				it.putExtras(new Bundle());
				startActivity(it);
				//当前界面退出
				overridePendingTransition(0, 0);
				ModifyActivity.this.finish();
			}
		});
		//改密，先本地验证，再在线修改
		btn_modify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
					new Thread() {
						public void run() {
							try {
								String url = "http://" + MainActivity.hostname + ":20000/apiwadmin.php";
								if (MainActivity.loginInited && !MainActivity.loginsite.equals("")) {
									url = MainActivity.loginsite;
								}
								String param = "?method=modifypassword&account=" + URLEncoder.encode(account.getText().toString(), "UTF-8") + "&password=" + URLEncoder.encode(password.getText().toString(), "UTF-8") + "&passwordnew=" + URLEncoder.encode(passwordnew.getText().toString(), "UTF-8") + "&version=" + MainActivity.version + "&platform=android";
								//创建远程url连接对象
								URL url2 = new URL(url + param);
								//通过远程url连接对象打开一个连接，强转成httpURLConnection类
								HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
								//设置连接方式：post
								conn.setRequestMethod("POST");
								//设置连接主机超时时间（单位：毫秒）
								conn.setConnectTimeout(5000);
								//设置从主机读取数据超时时间（单位：毫秒）
								conn.setReadTimeout(5000);  
								conn.setDoOutput(true);
								conn.setDoInput(true);
								conn.setUseCaches(false);
								String content = "";
								//判断请求是否成功
								if (conn.getResponseCode() == 200) {
									//获取返回的数据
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
								if (!content.equals("")) {
									//转换成json
									JSONObject responsejson = new JSONObject(content);
									//返回正常
									if (responsejson.optInt("result") == 0) {
										String errormsg = responsejson.optString("errormsg");
										Message msg = Message.obtain();
										msg.what = 200;
										handler.sendMessage(msg);
									//返回错误
									} else {
										String msg = responsejson.optString("errormsg");
										Message msg2 = Message.obtain();
										msg2.obj = msg;
										handler.sendMessage(msg2);
									}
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
			}
		});
		//新用户，转到创建新用户触屏
		btn_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//开启新页面
				Intent it = new Intent(ModifyActivity.this, CreateActivity.class);
				it.putExtras(new Bundle());
				startActivity(it);
				//当前界面退出
				overridePendingTransition(0, 0);
				ModifyActivity.this.finish();
			}
		});
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg){
			if (msg.what == 200) {  
				//保存账号、新密码及登录状态
				SharedPreferences sp = getSharedPreferences("sharedata", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("account", account.getText().toString());
				editor.putString("password", passwordnew.getText().toString());
				editor.putString("loginsite", MainActivity.loginsite);
				editor.putString("logined", "1");
				editor.commit();
				//开启新页面
				Intent it = new Intent(ModifyActivity.this, MainActivity.class);
				it.putExtras(new Bundle());
				startActivity(it);
				//当前界面退出
				overridePendingTransition(0, 0);
				ModifyActivity.this.finish();
			} else {
				Toast.makeText(ModifyActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	private void initView() {
		//修改标题内容
		title = (TextView) findViewById(R.id.txt_title);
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
