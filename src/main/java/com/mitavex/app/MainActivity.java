/*
 * Runs a game launcher screen. It picks a server host, downloads a text config for the current
 * game, parses it into links, flags and a server list, and shows rows in one of several tabs.
 * Network calls run on background threads and report back through one Handler keyed by message
 * code: 100 means config text, 200 a balance, 300 a payment accepted, 400 a payment confirmed, and
 * any other code toasts msg.obj. Tapping a row either reloads the config for another game or, once
 * a stored login matches, records the game in the "mygame" preference and opens AppActivity with a
 * built URL. Static fields hold host, site and flag values that outlive this activity.
 */
package com.mitavex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Set in onCreate to the most recently created activity; being static, it keeps that reference
	 * after the activity is finished.
	 */
	public static MainActivity instance;
	
	/**
	 * Game whose config and server list are requested; reopenGame overwrites it, and initview
	 * shows it with version in the title.
	 */
	public static String gamename = "醉爱传奇";
	public static String version = "1.0.7";
	public static String gamewebsite = "http://gamebox.example";
	public static String boxwebsite = "http://gamebox.example";
	/**
	 * hostname0 to hostname4 form the rotation that onCreate's retry loop walks through while no
	 * config response has been handled.
	 */
	public static String hostname0 = "gamebox.example";
	public static String hostname1 = "gamebox.example";
	public static String hostname2 = "gamebox.example";
	public static String hostname3 = "gamebox.example";
	public static String hostname4 = "gamebox.example";
	
	/**
	 * An empty hostname means no host has been chosen in this process; onCreate uses that to
	 * choose between loading at once and starting the host rotation. The fields below it are
	 * filled by refleshList from config lines.
	 */
	public static String hostname = "";
	public static String agentid = "";
	public static String packsite = "";
	public static String website = "";
	public static String downsite = "";
	public static String logosite = "";
	/**
	 * When loginInited is true and this is non-empty, it replaces the default apiwadmin.php URL
	 * for the balance and payment calls. enterGame only accepts a stored login whose "loginsite"
	 * preference equals it.
	 */
	public static String loginsite = "";
	public static String mygamename = "";
	/**
	 * showpay 1 makes the third tab open tab type 3, and any other value opens type 6. showsearch,
	 * logosite and searchgame keep the first non-zero or non-empty value they get, because they
	 * are static and are not reset between reloads.
	 */
	public static int showpay = 0;
	public static int showsearch = 0;
	public static boolean loginInited = false;
	/**
	 * Set once a config response arrives while gameInited is 0 or 1; while it is true,
	 * initLoadThread keeps fetching the .ini file instead of calling the server-list API.
	 */
	public static boolean loginHosted = false;
	
	
	private TextView title;
	private TextView tips;
	private ImageView logoimg;
	private Button btn_homepage;
	private Button btn_gamehall;
	private Button txt_gamehall;
	private Button btn_mygame;
	private Button txt_mygame;
	private Button btn_gamepay;
	private Button txt_gamepay;
	private AddItemAdapter adapter;
	private List<ContentItem> listData;
	private List<String> searchgame;
	private ListView listview;
	private int QR_WIDTH = 300, QR_HEIGHT = 300;
	private long time = Calendar.getInstance().getTimeInMillis();
	private boolean finishCount = false;
	private BufferedOutputStream outStream;
	private Map<String, GameData> gamemap;
	/**
	 * Last raw config text delivered by message 100. refleshList parses it on every call and
	 * returns at once while it is empty.
	 */
	private String resultStr = "";
	/**
	 * Tab state: 0 before any tab is chosen, 1 additem_list with the server list, 2 additem_list
	 * with saved games, 3 gamepay_list, 4 gamepay_qqqianbao, 5 gamepay_zhifubao, 6 the web view
	 * loading logosite. The polling loops read this value to decide whether to keep running.
	 */
	private int tabtype = 0;
	private boolean isloading = false;
	/**
	 * Balance last reported by checkrmb. The confirm button refuses any amount above it.
	 */
	private Double myrmb = 0.0;
	/**
	 * paygamename and paygameserver are fixed when confirm is pressed and reused by every checkpay
	 * poll. paygamesuccess stops that polling and limits the success toast to one.
	 */
	private String paygamename = "";
	private int paygameserver = 0;
	private boolean paygamesuccess = false;
	/**
	 * hostInited becomes true once a config message is handled, which stops the host rotation.
	 * gameInited is 0 until an .ini request completes, then 1; the rotation moves it to 2, after
	 * which initLoadThread uses the server-list branch unless loginHosted is set.
	 */
	private boolean hostInited = false;
	private int gameInited = 0;
	
	public class GameData{
		public String name;
		public String desc;
		public String server;
		public String url;
		public String icon;
		public int status;
		public String author;
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so every message is handled
	 * there. That is why worker threads send results here instead of touching views themselves.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 400){
				if(!paygamesuccess){
					Toast.makeText(MainActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
					paygamesuccess = true;
				}
			}else if(msg.what == 300){
				// Payment accepted: a loop is started that checks one second later, and then every
				// second, whether the game received it. The loop stops once paygamesuccess is set
				// or the user leaves tab 3.
				Toast.makeText(MainActivity.this, "正在充值到游戏, 请等待...", Toast.LENGTH_SHORT).show();
				final Handler checkhandler = new Handler();
		    	checkhandler.postDelayed(new Runnable() {
		    		public void run() {
						// Each tick starts a new thread. The next tick is scheduled without
						// waiting for this request, so a slow reply can still be pending when the
						// next one starts.
						new Thread(){
							public void run() {
								try {
									SharedPreferences sharedata = getSharedPreferences("sharedata", MODE_PRIVATE);
									// Defaults to the host chosen by the rotation on port 20000,
									// unless the config supplied a loginsite.
									String url = "http://" + MainActivity.hostname + ":20000/apiwadmin.php";
									if(loginInited && !loginsite.equals(""))
										url = loginsite;
									// Account and password come from the "sharedata" preferences.
									// Every parameter goes in the query string, and nothing is
									// written to the request body.
									String param = "?method=checkpay&account=" + URLEncoder.encode(sharedata.getString("account", ""), "UTF-8") + 
											"&password=" + URLEncoder.encode(sharedata.getString("password", ""), "UTF-8") +
											"&game=" + URLEncoder.encode(paygamename, "UTF-8") + 
											"&server=" + paygameserver + 
											"&platform=android";
									HttpURLConnection conn = (HttpURLConnection) new URL(url + param).openConnection();
									conn.setRequestMethod("POST");
									conn.setReadTimeout(5000);
									conn.setConnectTimeout(5000);
									conn.setDoOutput(true);
									conn.setDoInput(true);
									conn.setUseCaches(false);
									
									String resultStr = "";
									if (conn.getResponseCode() == 200) {
										InputStream input = conn.getInputStream();
										ByteArrayOutputStream byteout = new ByteArrayOutputStream();
										byte[] data = new byte[1024];
										int len = 0;
										while ((len = input.read(data)) != -1) {
											byteout.write(data, 0, len);
										}
										input.close();
										byteout.close();
										resultStr = new String(byteout.toByteArray());
									}else{
										// A message with no what code (0) falls into the handler's
										// last branch, so the text is shown as a toast. resultStr
										// stays empty, so the parse below is skipped.
										Message msgLoad = Message.obtain();
										msgLoad.obj = "请求失败";
										handler.sendMessage(msgLoad);
									}
									if(!resultStr.equals("")){
										JSONObject item = new JSONObject(resultStr);
										// Only result 0 counts as delivered. Any other result is
										// ignored, and the loop simply asks again on the next
										// tick.
										if(item.optInt("result") == 0){
											item.optString("errormsg");
											Message msgLoad = Message.obtain();
											msgLoad.what = 400;
											msgLoad.obj = item.optDouble("rmb");
											handler.sendMessage(msgLoad);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						}.start();
						// Read on the main thread after the worker has started, so a success that
						// arrives later stops the loop on the tick after it.
						if(tabtype == 3 && !paygamesuccess){
							checkhandler.postDelayed(this,1000);
						}
		    		}
		    	},1000);		    	
			}else if(msg.what == 200){
				// msg.obj is the Double from optDouble. The amount field is pre-filled only when
				// it still holds the "0" that setTabType writes, and only with the integer part: a
				// balance of 25.5 prints as "25.5", the dot is at index 2, and "25" is written.
				myrmb = (Double) msg.obj;
				((TextView) findViewById(R.id.txt_zhanghuyue)).setText("我的账户余额: " + myrmb.toString() + " 元");
				if(myrmb >= 1 && ((EditText) findViewById(R.id.input_chongzhijine)).getText().toString().equals("0")){
					int index = myrmb.toString().indexOf(".");
					String payvalue = (index != -1) ? myrmb.toString().substring(0,index) : myrmb.toString();
					((EditText) findViewById(R.id.input_chongzhijine)).setText(payvalue);
				}
			}else if(msg.what == 100){
				// Config text arrived, either the .ini file or a "[serverlist]" reply. If
				// refleshList throws, hostInited stays false and the rotation keeps retrying.
				isloading = false;
				try {
					Toast.makeText(MainActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();
					Object result = msg.obj;
					resultStr = result.toString();
					refleshList();
					
					hostInited = true;
					if(gameInited == 0 || gameInited == 1)
						loginHosted = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// Fallback for every message without a known code; msg.obj must be non-null text.
				Object result = msg.obj;
				Toast.makeText(MainActivity.this, result.toString(), Toast.LENGTH_SHORT).show();
			}
		};
	};
	
	// 初始化控件
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initview must run before initdata, because initdata attaches listeners to the views that
		// initview stores in fields.
		setContentView(R.layout.activity_main);
		
		initview();
		initdata();
		
		// Makes sure a fly3dbox folder exists under external storage; deleteCache clears this same
		// folder.
		File path = Environment.getExternalStorageDirectory();
		File modeFile = null;
		try {
			modeFile = new File(path.getCanonicalPath() + "/fly3dbox/");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (!modeFile.exists()) {
			modeFile.mkdirs();
		}
		
		instance = this;
		// The adapter receives this list now, but refleshList later hands it a new list and
		// reassigns listData, so both always point at the same rows.
		listData = new ArrayList<ContentItem>();
		listview = (ListView) findViewById(R.id.additem_list);
		adapter = new AddItemAdapter(this, listview, listData);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		// hostname is static and survives recreating this activity in the same process; when it is
		// already set, the config is loaded at once with no rotation.
		hostInited = !hostname.equals("");
		// Cleared so that only a config parsed after this start can set loginsite and loginInited.
		loginsite = "";
		loginInited = false;
		if(!hostInited)
			gameInited = 0;
		if(hostInited){
			// 加载界面数据
			initLoadThread();
		}else{
			// Retry loop on the main thread, first after 100 ms and then every second until
			// hostInited is set. With gameInited 0 every tick uses hostname0 for an .ini fetch.
			// Once a fetch completes and sets gameInited to 1, the next tick sets it to 2. After
			// that, ticks cycle hostname0, 1, 2, 3, 4 and back to 0. Each tick starts
			// initLoadThread.
			final Handler checkhandler = new Handler();
	    	checkhandler.postDelayed(new Runnable() {
	    		public void run() {
					if(!hostInited){
						if(gameInited == 0){
							hostname = hostname0;
						}else if(gameInited == 1){
							hostname = hostname0;
							gameInited = 2;
						}else if(hostname.equals(hostname0)){
							hostname = hostname1;
						}else if(hostname.equals(hostname1)){
							hostname = hostname2;
						}else if(hostname.equals(hostname2)){
							hostname = hostname3;
						}else if(hostname.equals(hostname3)){
							hostname = hostname4;
						}else{
							hostname = hostname0;
						}
						
						initLoadThread();
						checkhandler.postDelayed(this,1000);
					}
	    		}
	    	},100);
		}
	}
	
	/**
	 * Falls back to gamename when mygamename has never been set, and stores that fallback.
	 */
	public String getgamename(){
		if(MainActivity.mygamename.length() == 0)
			MainActivity.mygamename = MainActivity.gamename;
		return MainActivity.mygamename;
	}
	
	public void reopenGame(String name){
		if(MainActivity.mygamename.length() == 0)
			MainActivity.mygamename = MainActivity.gamename;
		// Switching to a different game is allowed only when the name appears in searchgame. When
		// searchgame is null or empty, or the name matches mygamename, no check is made.
		if(!name.equals(MainActivity.mygamename) && searchgame != null && searchgame.size() > 0){
			boolean searchrst = false;
			for(int i=0; i<searchgame.size(); i++){
				String game = searchgame.get(i);
				if(game.length() > 0 && game.equals(name)){
					searchrst = true;
					break;
				}
			}
			if(!searchrst){
				Toast.makeText(MainActivity.this, "找不到此游戏", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		MainActivity.gamename = name;
		// The new game's config must supply its own loginsite, so the previous one is cleared
		// before loading.
		loginsite = "";
		loginInited = false;
		initLoadThread();
	}
	
	/**
	 * Fetches config text on a worker thread and delivers it as message 100. It uses one of two
	 * sources, chosen by gameInited and loginHosted.
	 */
	protected void initLoadThread() {
		new Thread(){
			public void run() {
				try {
					if(gameInited == 0 || loginHosted){
						// For example, gamename "abc" gives gamewebsite + "/games/abc.ini". A
						// non-200 reply sends nothing, and the rotation tries again on a later
						// tick.
						URL url = new URL(gamewebsite + "/games/" + URLEncoder.encode(gamename, "UTF-8") + ".ini");
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(5000);
						
						int code = conn.getResponseCode();
						if (code == 200) {
							InputStream input = conn.getInputStream();
							ByteArrayOutputStream byteout = new ByteArrayOutputStream();
							byte[] data = new byte[1024];
							int len = 0;
							while ((len = input.read(data)) != -1) {
								byteout.write(data, 0, len);
							}
							input.close();
							byteout.close();
							
							Message msg = Message.obtain();
							msg.what = 100;
							msg.obj = byteout.toString();
							handler.sendMessage(msg);
						}
						
						// Set after any completed request, whatever the status code. An exception
						// such as a timeout skips it, and gameInited stays 0.
						gameInited = 1;
					}else{
						String urlParams = "/apiwadmin.php?method=getserverlist" +
								"&game=" + URLEncoder.encode(gamename, "UTF-8") + 
								"&platform=android";
						if(urlParams.charAt(4) != '*' || urlParams.charAt(10) != ':')
							return;
						
						// This local name hides the static hostname, which is still read through
						// MainActivity.hostname.
						String hostname = "http://" + MainActivity.hostname + ":20000" + urlParams;
						HttpURLConnection conn = (HttpURLConnection) new URL(hostname).openConnection();
						conn.setRequestMethod("POST");
						conn.setReadTimeout(5000);
						conn.setConnectTimeout(5000);
						conn.setDoOutput(true);
						conn.setDoInput(true);
						conn.setUseCaches(false);
						
						String resultStr = "";
						if (conn.getResponseCode() == 200) {
							InputStream input = conn.getInputStream();
							ByteArrayOutputStream byteout = new ByteArrayOutputStream();
							byte[] data = new byte[1024];
							int len = 0;
							while ((len = input.read(data)) != -1) {
								byteout.write(data, 0, len);
							}
							input.close();
							byteout.close();
							resultStr = new String(byteout.toByteArray());
						}else{
							Message msg = Message.obtain();
							msg.obj = "请求失败";
							handler.sendMessage(msg);
						}
						
						if(!resultStr.equals("")){
							// A reply starting with "{" is dropped without a message. A reply
							// shorter than 12 characters makes substring throw, and the outer
							// catch swallows it, so only text starting with "[serverlist]" reaches
							// the handler.
							char lock = resultStr.charAt(0);
							if(lock == '{')
								return;
							if(resultStr.substring(0,12).equals("[serverlist]")){
								Message msg = Message.obtain();
								msg.what = 100;
								msg.obj = resultStr;
								handler.sendMessage(msg);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	public void deleteCache(){
		// Clears what is inside /sdcard/fly3d/data/ but keeps the folder. refleshList runs right
		// away so the cache-size row shows the new size.
		deleteFolderFile("/sdcard/fly3d/data/", false);
		refleshList();
		
		File storageDir = Environment.getExternalStorageDirectory();
		String cachePath = "";
		try {
			// If the path cannot be resolved, cachePath stays empty and deleteFolderFile skips it
			// because of its length check.
			cachePath = storageDir.getCanonicalPath() + "/fly3dbox/";
		} catch (Exception e) {
			e.printStackTrace();
		}
		deleteFolderFile(cachePath, false);
		
		initLoadThread();
	}

	/**
	 * Adds file lengths recursively and returns whole megabytes by integer division by 1048576
	 * (2^20); for example 3,500,000 bytes gives 3. A missing folder makes listFiles return null,
	 * and the exception is caught, giving 0.
	 */
	public static long getFolderSize(File file) {
		long size = 0;
		try {
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					size += getFolderSize(fileList[i]);
				} else {
					size += fileList[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size / 1048576;
	}

	// 删除指定目录下文件及目录
	public void deleteFolderFile(String filePath, boolean deleteThisPath) {
		// Depth first: every child is deleted with deleteThisPath true. The given path is kept
		// when the flag is false, and a directory is removed only once it is empty. Failures are
		// printed and otherwise ignored.
		if (filePath.length() > 0) {
			try {
				File file = new File(filePath);
				if (file.isDirectory()) {// 如果下面还有文件
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFolderFile(files[i].getAbsolutePath(), true);
					}
				}
				if (deleteThisPath) {
					if (!file.isDirectory()) {// 如果是文件，删除
						file.delete();
					} else {// 目录
						if (file.listFiles().length == 0) {// 目录下没有文件或者目录，删除
							file.delete();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 初始化添加网页界面数据
	public void refleshList(){
		// Parses resultStr into static settings and serverlist, then rebuilds the rows for the
		// current tab. Without text it returns at once and leaves the current rows shown.
		if(resultStr.length() == 0)
			return;
		
		serverlist = new ArrayList<String>();
		// Lines are split on CRLF only. A "[" line opens a section, and the androidlist section
		// stays active until the next header. Inside it, the value after "=" on every line is
		// added to serverlist; for example "s1=East:5" adds "East:5". Outside it, known key
		// prefixes are read.
		String[] rstlist = resultStr.split("\r\n");
		if(rstlist != null){
			boolean androidlist = false;
			for(int i=0; i<rstlist.length; i++){
				if(rstlist[i].length() > 0){
					if(rstlist[i].indexOf("[") == 0){
						String cellname = rstlist[i].substring(1);
						androidlist = cellname.indexOf("androidlist") == 0;
					}else if(androidlist && rstlist[i].indexOf("=") != -1){
						int index = rstlist[i].indexOf("=") + 1;
						serverlist.add(rstlist[i].substring(index));
					}else if(rstlist[i].indexOf("agentid=") == 0){
						// Each substring length equals its prefix length, so "agentid=" (8
						// characters) leaves only the value.
						agentid = rstlist[i].substring(8);
					}else if(rstlist[i].indexOf("packsite=") == 0){
						packsite = rstlist[i].substring(9);
					}else if(rstlist[i].indexOf("website=") == 0){
						website = rstlist[i].substring(8);
					}else if(rstlist[i].indexOf("downsite=") == 0){
						downsite = rstlist[i].substring(9);
					}else if(rstlist[i].indexOf("logosite=") == 0){
						if(logosite.length() == 0)
							logosite = rstlist[i].substring(9);
					}else if(rstlist[i].indexOf("loginsite=") == 0){
						loginsite = rstlist[i].substring(10);
						loginInited = true;
					}else if(rstlist[i].indexOf("showpay=") == 0){
						// A value that is not a number throws here, which stops parsing and is
						// caught in the handler's 100 branch.
						showpay = Integer.parseInt(rstlist[i].substring(8));
					}else if(rstlist[i].indexOf("showsearch=") == 0){
						if(showsearch == 0)
							showsearch = Integer.parseInt(rstlist[i].substring(11));
					}else if(rstlist[i].indexOf("searchgame=") == 0){
						if(searchgame == null)
							searchgame = new ArrayList<String>();
						// The list is filled only while it is empty, so the first searchgame line
						// ever parsed is the one that sticks.
						if(searchgame.size() == 0){
							String search = rstlist[i].substring(11);
							String[] gamelist = search.split(",");
							for(int j=0; j<gamelist.length; j++){
								searchgame.add(gamelist[j]);
							}
						}
					}
				}
			}
		}
		// The third tab's icon and label follow showpay, in line with the click handler that opens
		// type 3 or 6.
		if(showpay == 1){
			findViewById(R.id.btn_gamepay).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.gamepay));
			((Button) findViewById(R.id.txt_gamepay)).setText("游戏充值");
		}else{
			findViewById(R.id.btn_gamepay).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.homepage));
			((Button) findViewById(R.id.txt_gamepay)).setText("游戏公告");
		}

		listData = new ArrayList<ContentItem>();
		SharedPreferences sharedata = getSharedPreferences("sharedata", MODE_PRIVATE);
		// "mygame" holds comma-separated "game" or "game:server" entries, most recently entered
		// first (see enterGame).
		String mygame = sharedata.getString("mygame", "");
		String[] splitgame = mygame.split(",");
		
		boolean hasmygame = false;
		// Without packsite, any saved entry counts; with it, only entries for the current gamename
		// count.
		if(splitgame.length > 0 && splitgame[0].length() > 0){
			for(int i=0; i<splitgame.length; i++){
				if(splitgame[i].length() > 0){
					String[] gamename = splitgame[i].split(":");
					if(packsite.length() == 0){
						hasmygame = true;
						break;
					}else if(gamename[0].equals(MainActivity.gamename)){
						hasmygame = true;
						break;
					}
				}
			}
		}
		// Saved games take priority over the server list when the tab is 0 or 2. Tab 0 moves to 2
		// with onclick false, so setTabType does not call back into this method.
		if(hasmygame && (tabtype == 0 || tabtype == 2)){
			if(tabtype == 0)
				setTabType(2, false);
			
			for(int i=0; i<splitgame.length; i++){
				if(splitgame[i].length() > 0){
					String[] gamename = splitgame[i].split(":");
					// Without packsite, each distinct game name gets one row, and duplicates are
					// skipped by comparing getFrom.
					if(packsite.length() == 0){
						String findgame = gamename[0];
						boolean findres = false;
						for(int j=0; j<listData.size(); j++){
							if(listData.get(j).getFrom().equals(findgame)){
								findres = true;
								break;
							}
						}
						if(!findres){
							ContentItem addItem = new ContentItem();
							addItem.setFrom(findgame);
							addItem.setFrom_icon(-2);
							listData.add(addItem);
						}
					}else if(gamename[0].equals(MainActivity.gamename)){
						// The server number is matched against "name:number" entries in serverlist
						// to show the name instead. Entry "abc:5" with "East:5" listed shows
						// "East", an entry with no match shows the raw "abc:5", and an entry with
						// no server uses 0.
						int server = 0;
						if(gamename.length > 1)
							server = Integer.parseInt(gamename[1]);
						String findgame = splitgame[i];
						for(int j=0; j<serverlist.size(); j++){
							if(serverlist.get(j).length() > 0){
								String[] findcell = serverlist.get(j).split(":");
								if(findcell.length > 1 && server == Integer.parseInt(findcell[1])){
									findgame = findcell[0];
									break;
								}
							}
						}
						ContentItem addItem = new ContentItem();
						addItem.setFrom(findgame);
						addItem.setFrom_icon(-2);
						listData.add(addItem);
					}
				}
			}
		}else if(tabtype == 0 || tabtype == 1){
			if(tabtype == 0)
				setTabType(1, false);
			if(showsearch == 1){
				ContentItem addItem = new ContentItem();
				addItem.setEnterGame(true);
				addItem.setFrom_icon(-1);
				listData.add(addItem);
			}
			for(int i=0; i<serverlist.size(); i++){
				String serveritem = serverlist.get(i);
				if(serveritem.length() > 0){
					ContentItem addItem = new ContentItem();
					if(serveritem.indexOf(":") != -1)
						addItem.setFrom(serveritem.substring(0,serveritem.indexOf(":")));
					else
						addItem.setFrom(serveritem);
					addItem.setFrom_icon(-3);
					listData.add(addItem);
				}
			}
		}
		// The cache-size row is added in every tab except 3, even when no branch above added rows,
		// as happens for tabs 4 to 6.
		if(tabtype != 3){
			File file = new File("/sdcard/fly3d/data/");
			String folderSize = "已缓存: " + getFolderSize(file) + "M";
			ContentItem addItem = new ContentItem();
			addItem.setFrom(folderSize);
			addItem.setFrom_icon(-1);
			listData.add(addItem);
		}
		
		// The adapter gets the same new list that listData now points to, so onItemClick positions
		// match the rows shown.
		adapter.listData = listData;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Does nothing and returns false until serverlist exists. A login counts only when the stored
	 * "logined" is "1" and the stored loginsite equals the current one.
	 */
	public boolean enterGame(int server){
		boolean hasserver = false;
		if(serverlist != null){
			SharedPreferences sharedata = getSharedPreferences("sharedata", MODE_PRIVATE);
			if(sharedata.getString("logined", "").equals("1") && sharedata.getString("loginsite", "").equals(loginsite)){
				hasserver = true;
				// Server 0 is stored as the bare game name, with no ":0".
				String currgame = (server != 0) ? gamename + ":" + server : gamename;
				String packurl = MainActivity.packsite;
				String mygame = sharedata.getString("mygame", "");
				String[] gamelist = mygame.split(",");
				boolean findres = false;
				// Moves an existing entry to the front. For mygame "a:1,b:2,c" and currgame "b:2":
				// j is 1, the shift gives [b:2, a:1, c], and the join gives "b:2,a:1,c". A new
				// entry "d" gives "d,a:1,b:2,c".
				for(int j=0; j<gamelist.length; j++){
					if(gamelist[j].length() > 0 && gamelist[j].equals(currgame)){
						for(int i=j; i>=1; i--){
							gamelist[i] = gamelist[i-1];
						}
						gamelist[0] = currgame;
						findres = true;
						break;
					}
				}
				String addgame = (findres) ? "" : currgame;
				for(int i=0; i<gamelist.length; i++){
					if(gamelist[i].length() > 0){
						// The first kept entry is added without a comma only when the current game
						// was found. Otherwise addgame already starts with it, and each entry
						// after it gets a comma.
						if(findres && addgame.length() == 0)
							addgame = addgame + gamelist[i];
						else
							addgame = addgame + "," + gamelist[i];
					}
				}
				SharedPreferences.Editor editor = sharedata.edit();
				editor.putString("mygame", addgame);
				editor.commit();
				
				// Values are wrapped in single quotes. Account and password are Uri-encoded,
				// agentid is not, and the query starts "?&" because the parameters begin with "&".
				String encode_params = "&account='" + Uri.encode(sharedata.getString("account", "")) + "'" +
						"&password='" + Uri.encode(sharedata.getString("password", "")) + "'" +
						"&server=" + server +
						"&agentid='" + MainActivity.agentid + "'" +
						"&key='KEY_PLACEHOLDER'";
				packurl = packurl + "?" + encode_params;

				// AppActivity receives the full URL in the "url" extra, and no transition
				// animation is shown.
				Intent intent = new Intent(MainActivity.this, AppActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", packurl);
				intent.putExtras(bundle);
				MainActivity.this.startActivity(intent);
				MainActivity.this.overridePendingTransition(0, 0);
			}
			// Without an accepted login this screen moves to LoginActivity and finishes. The
			// exception is when the config set loginInited with an empty loginsite, in which case
			// nothing happens.
			if(!hasserver && (!loginInited || !loginsite.equals(""))){
				Intent intent = new Intent(MainActivity.this, LoginActivity.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				MainActivity.this.startActivity(intent);
				MainActivity.this.overridePendingTransition(0, 0);
				MainActivity.this.finish();
			}
		}
		return hasserver;
	}
	
	/**
	 * Entries are "name:number" or a bare name. The field stays null until the first refleshList
	 * and is replaced on every call.
	 */
	private List<String> serverlist;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.additem_list:
			// Icon -1 marks the search and cache rows, which do nothing when tapped.
			if(listData.get(position).getFrom_icon() == -1)
				break;
			String clickapp = listData.get(position).getFrom();
			int server = 0;
			// Finds the row's server number by matching its text against the part of each entry
			// before ":"; with no match the number is 0. Text after ":" that is not a number
			// throws.
			for(int i=0; i<serverlist.size(); i++){
				String findgame = serverlist.get(i);
				if(findgame.length() > 0){
					int index = findgame.indexOf(":");
					if(index != -1 && clickapp.equals(findgame.substring(0,index))){
						server = Integer.parseInt(findgame.substring(index+1));
						break;
					}
				}
			}
			// A server of -2 reloads the current game and -1 does nothing. With packsite the
			// number opens that server; without it, the row text is taken as a game name to switch
			// to.
			if(packsite.length() > 0){
				if(server == -2){
					reopenGame(getgamename());
				}else if(server != -1){
					enterGame(server);
				}
			}else{
				if(server == -2){
					reopenGame(getgamename());
				}else if(server != -1){
					reopenGame(clickapp);
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void initdata() {
		btn_homepage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				LoginActivity.homepage(MainActivity.this);
			}
		});

		// Tapping the logo reloads the config with the current host and mode.
		logoimg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				initLoadThread();
			}
		});
		
		findViewById(R.id.d_gamehall).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTabType(1, true);
			}
		});
		
		findViewById(R.id.d_mygame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTabType(2, true);
			}
		});
		
		findViewById(R.id.d_gamepay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(showpay == 1)
					setTabType(3, true);
				else
					setTabType(6, true);
			}
		});

		// Hides the tip image and its two texts; setTabType shows them again when type 3 is
		// entered from tab 1 or 2.
		findViewById(R.id.imgmax_chongzhitishi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				findViewById(R.id.imgmax_chongzhitishi).setVisibility(View.INVISIBLE);
				findViewById(R.id.txt_chongzhitishi1).setVisibility(View.INVISIBLE);
				findViewById(R.id.txt_chongzhitishi2).setVisibility(View.INVISIBLE);
			}
		});

		findViewById(R.id.img_qqqianbao).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTabType(4, true);
			}
		});

		findViewById(R.id.img_zhifubao).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTabType(5, true);
			}
		});

		// The enlarged images on panels 4 and 5 lead back to the payment form.
		findViewById(R.id.imgmax_qqqianbao).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTabType(3, true);
			}
		});

		findViewById(R.id.imgmax_zhifubao).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setTabType(3, true);
			}
		});

		// Tapping the field copies its text to the clipboard instead of letting the user edit it.
		findViewById(R.id.input_qqzhanghao).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(((EditText) findViewById(R.id.input_qqzhanghao)).getText().toString());
				Toast.makeText(MainActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.input_zhifubaozhanghao).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(((EditText) findViewById(R.id.input_zhifubaozhanghao)).getText().toString());
				Toast.makeText(MainActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
			}
		});

		// Checks in order that a game is selected, the amount is above 0 and the amount is at most
		// the balance; the first check that fails shows its own toast.
		findViewById(R.id.btn_quding).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0){
				final Spinner chongzhiyouxi = (Spinner) findViewById(R.id.spinner_chongzhiyouxi);
				final String amount = ((EditText) findViewById(R.id.input_chongzhijine)).getText().toString();
				final int rmb = amount.equals("") ? 0 : Integer.parseInt(amount);
				if(chongzhiyouxi.getSelectedItem() == null || chongzhiyouxi.getSelectedItem().toString().equals("")){
					Toast.makeText(MainActivity.this, "游戏名称不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if(rmb <= 0){
					Toast.makeText(MainActivity.this, "请输入充值金额", Toast.LENGTH_SHORT).show();
					return;
				}
				if(rmb > myrmb){
					Toast.makeText(MainActivity.this, "余额不足, 请先充值", Toast.LENGTH_SHORT).show();
					return;
				}
				// The payment always targets the current gamename. The server number comes from
				// the spinner text matched in serverlist: "East" with "East:5" gives 5, and no
				// match gives 0. paygamesuccess is reset so the 400 toast can show again.
				paygamename = gamename;
				paygameserver = 0;
				paygamesuccess = false;
				if(serverlist != null){
					for(int i=0; i<serverlist.size(); i++){
						String findgame = serverlist.get(i);
						if(findgame.length() > 0){
							String[] split = findgame.split(":");
							if(split[0].equals(chongzhiyouxi.getSelectedItem().toString()) && split.length > 1){
								paygameserver = Integer.parseInt(split[1]);
								break;
							}
						}
					}
				}
				
				new Thread(){
					public void run() {
						try {
							SharedPreferences sharedata = getSharedPreferences("sharedata", MODE_PRIVATE);
							String url = "http://" + MainActivity.hostname + ":20000/apiwadmin.php";
							if(loginInited && !loginsite.equals(""))
								url = loginsite;
							String param = "?method=paytogame&account=" + URLEncoder.encode(sharedata.getString("account", ""), "UTF-8") + 
									"&password=" + URLEncoder.encode(sharedata.getString("password", ""), "UTF-8") + 
									"&game=" + URLEncoder.encode(paygamename, "UTF-8") + 
									"&server=" + paygameserver + 
									"&rmb=" + rmb + 
									"&platform=android";
							HttpURLConnection conn = (HttpURLConnection) new URL(url + param).openConnection();
							conn.setRequestMethod("POST");
							conn.setReadTimeout(5000);
							conn.setConnectTimeout(5000);
							conn.setDoOutput(true);
							conn.setDoInput(true);
							conn.setUseCaches(false);
							
							String resultStr = "";
							if (conn.getResponseCode() == 200) {
								InputStream input = conn.getInputStream();
								ByteArrayOutputStream byteout = new ByteArrayOutputStream();
								byte[] data = new byte[1024];
								int len = 0;
								while ((len = input.read(data)) != -1) {
									byteout.write(data, 0, len);
								}
								input.close();
								byteout.close();
								resultStr = new String(byteout.toByteArray());
							}else{
								Message msgLoad = Message.obtain();
								msgLoad.obj = "请求失败";
								handler.sendMessage(msgLoad);
							}
							if(!resultStr.equals("")){
								JSONObject item = new JSONObject(resultStr);
								// Success sends 300, which starts the checkpay polling. A server
								// error shows its errormsg, and an exception shows a generic
								// toast.
								if(item.optInt("result") == 0){
									item.optString("errormsg");
									Message msgLoad = Message.obtain();
									msgLoad.what = 300;
									handler.sendMessage(msgLoad);
								}else{
									String errormsg = item.optString("errormsg");
									Message msgLoad = Message.obtain();
									msgLoad.obj = errormsg;
									handler.sendMessage(msgLoad);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Message msgLoad = Message.obtain();
							msgLoad.obj = "请求失败";
							handler.sendMessage(msgLoad);
						}
					};
				}.start();
			}
		});
	}
	
	/**
	 * Returns early when the tab is unchanged, so pressing the current tab again does not restart
	 * its loading or polling.
	 */
	private void setTabType(int type, boolean onclick){
		if(tabtype == type)
			return;
		if(type == 1){
			// The selected tab's label is white and the others grey; tabs 3 to 6 all light the
			// third label.
			this.txt_gamehall.setTextColor(0xffffffff);
			this.txt_mygame.setTextColor(0xffacacac);
			this.txt_gamepay.setTextColor(0xffacacac);
		}else if(type == 2){
			this.txt_gamehall.setTextColor(0xffacacac);
			this.txt_mygame.setTextColor(0xffffffff);
			this.txt_gamepay.setTextColor(0xffacacac);
		}else{
			this.txt_gamehall.setTextColor(0xffacacac);
			this.txt_mygame.setTextColor(0xffacacac);
			this.txt_gamepay.setTextColor(0xffffffff);
		}
		// The tip appears only when moving from tab 1 or 2 to 3. Its height is set to its current
		// width to make it square.
		if((tabtype == 1 || tabtype == 2) && type == 3){
			ViewGroup.LayoutParams params = findViewById(R.id.imgmax_chongzhitishi).getLayoutParams();
			params.height = findViewById(R.id.imgmax_chongzhitishi).getWidth();
			findViewById(R.id.imgmax_chongzhitishi).setLayoutParams(params);
			findViewById(R.id.imgmax_chongzhitishi).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_chongzhitishi1).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_chongzhitishi2).setVisibility(View.VISIBLE);
		}
		tabtype = type;	
		
		findViewById(R.id.additem_list).setVisibility((tabtype < 3) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.gamelogo_list).setVisibility((tabtype == 6) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.gamepay_list).setVisibility((tabtype == 3) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.gamepay_qqqianbao).setVisibility((tabtype == 4) ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.gamepay_zhifubao).setVisibility((tabtype == 5) ? View.VISIBLE : View.INVISIBLE);
		
		if(tabtype == 6){
			((WebView)findViewById(R.id.webView)).loadUrl(logosite);
		}else if(tabtype == 4){
			// Width is set to the current height to make the image square; tab 5 does the same.
			ViewGroup.LayoutParams params = findViewById(R.id.imgmax_qqqianbao).getLayoutParams();
			params.width = findViewById(R.id.imgmax_qqqianbao).getHeight();
			findViewById(R.id.imgmax_qqqianbao).setLayoutParams(params);
		}else if(tabtype == 5){
			ViewGroup.LayoutParams params = findViewById(R.id.imgmax_zhifubao).getLayoutParams();
			params.width = findViewById(R.id.imgmax_zhifubao).getHeight();
			findViewById(R.id.imgmax_zhifubao).setLayoutParams(params);
		}else if(tabtype == 3){
			// The spinner lists saved entries of the current game, with server numbers mapped to
			// names the same way refleshList does.
			SharedPreferences sharedata = getSharedPreferences("sharedata", MODE_PRIVATE);
			((TextView)findViewById(R.id.txt_zhanghao)).setText("我的账号: " + sharedata.getString("account", ""));
			
			Spinner chongzhiyouxi = (Spinner) findViewById(R.id.spinner_chongzhiyouxi);
			String mygame = sharedata.getString("mygame", "");
			String[] gamelist = mygame.split(",");
			List<String> listdata = new ArrayList<String>();
			for(int j=0; j<gamelist.length; j++){
				if(gamelist[j].length() > 0){
					String[] gamename = gamelist[j].split(":");
					if(gamename[0].equals(MainActivity.gamename)){
						int server = 0;
						if(gamename.length > 1)
							server = Integer.parseInt(gamename[1]);
						String findgame = gamelist[j];
						for(int i=0; i<serverlist.size(); i++){
							if(serverlist.get(i).length() > 0){
								String[] findcell = serverlist.get(i).split(":");
								if(findcell.length > 1 && server == Integer.parseInt(findcell[1])){
									findgame = findcell[0];
									break;
								}
							}
						}
						listdata.add(findgame);
					}
				}
			}
			// An adapter is set whenever mygame has any entry, even if none belong to the current
			// game, and that gives an empty spinner.
			if(gamelist.length > 0 && gamelist[0].length() > 0){
				ArrayAdapter<String> array = new ArrayAdapter<String>(this,R.layout.item_select, listdata);
				array.setDropDownViewResource(R.layout.item_drop);
				chongzhiyouxi.setAdapter(array);
			}else{
				chongzhiyouxi.setAdapter(null);
			}
			
			((EditText) findViewById(R.id.input_chongzhijine)).setText("0");
			
			// Balance polling: first after 100 ms, then every second while tab 3 stays open. A
			// result of 0 sends the balance as 200, and any error message is shown as a toast on
			// each tick.
			final Handler checkhandler = new Handler();
	    	checkhandler.postDelayed(new Runnable() {
	    		public void run() {
					new Thread(){
						public void run() {
							try {
								SharedPreferences sharedata = getSharedPreferences("sharedata", MODE_PRIVATE);
								String url = "http://" + MainActivity.hostname + ":20000/apiwadmin.php";
								if(loginInited && !loginsite.equals(""))
									url = loginsite;
								String param = "?method=checkrmb&account=" + URLEncoder.encode(sharedata.getString("account", ""), "UTF-8") + 
										"&password=" + URLEncoder.encode(sharedata.getString("password", ""), "UTF-8") +
										"&platform=android";
								HttpURLConnection conn = (HttpURLConnection) new URL(url + param).openConnection();
								conn.setRequestMethod("POST");
								conn.setReadTimeout(5000);
								conn.setConnectTimeout(5000);
								conn.setDoOutput(true);
								conn.setDoInput(true);
								conn.setUseCaches(false);
								
								String resultStr = "";
								if (conn.getResponseCode() == 200) {
									InputStream input = conn.getInputStream();
									ByteArrayOutputStream byteout = new ByteArrayOutputStream();
									byte[] data = new byte[1024];
									int len = 0;
									while ((len = input.read(data)) != -1) {
										byteout.write(data, 0, len);
									}
									input.close();
									byteout.close();
									resultStr = new String(byteout.toByteArray());
								}else{
									Message msgLoad = Message.obtain();
									msgLoad.obj = "请求失败";
									handler.sendMessage(msgLoad);
								}
								if(!resultStr.equals("")){
									JSONObject item = new JSONObject(resultStr);
									if(item.optInt("result") == 0){
										item.optString("errormsg");
										Message msgLoad = Message.obtain();
										msgLoad.what = 200;
										msgLoad.obj = item.optDouble("rmb");
										handler.sendMessage(msgLoad);
									}else{
										String errormsg = item.optString("errormsg");
										Message msgLoad = Message.obtain();
										msgLoad.obj = errormsg;
										handler.sendMessage(msgLoad);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
					if(tabtype == 3){
						checkhandler.postDelayed(this,1000);
					}
	    		}
	    	},100);
		}
		else{
			// For tabs 1 and 2 the list is rebuilt only on a user tap; calls from refleshList pass
			// false so the two methods do not loop.
			if(onclick)
				refleshList();
		}
	}

	private void initview() {
		title = (TextView) findViewById(R.id.txt_title);
		this.title.setText(gamename + " - " + version);
		tips = (TextView) findViewById(R.id.txt_tips);
		logoimg = (ImageView) findViewById(R.id.img_logo);
		btn_homepage = (Button) findViewById(R.id.btn_homepage);
		btn_gamehall = (Button) findViewById(R.id.btn_gamehall);
		txt_gamehall = (Button) findViewById(R.id.txt_gamehall);
		btn_mygame = (Button) findViewById(R.id.btn_mygame);
		txt_mygame = (Button) findViewById(R.id.txt_mygame);
		btn_gamepay = (Button) findViewById(R.id.btn_gamepay);
		txt_gamepay = (Button) findViewById(R.id.txt_gamepay);
	}

	// 设置返回键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores key repeats from holding Back. A second press within 2
		// seconds finishes the activity, and the delayed runnable resets the flag after that
		// window.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (this.finishCount) {
				this.finish();
			} else {
				this.finishCount = true;
				Toast.makeText(MainActivity.this, "再按一次返回键退出", 2000).show();
				Handler mFinishHandler = new Handler();
				mFinishHandler.postDelayed(new Runnable() {
					public void run() {
						MainActivity.this.finishCount = false;
					}
				}, 2000);
			}

			// Back is consumed even when the activity stays open; other keys return false and are
			// not handled here.
			return true;
		}
		return false;
	}
}
