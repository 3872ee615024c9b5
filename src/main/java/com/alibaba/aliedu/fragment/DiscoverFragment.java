/*
 * Shows a grid of web apps grouped by school and then by user, fetched from a server endpoint and
 * kept in cachedApps for the fragment's lifetime. onResume draws from cachedApps when it holds
 * entries and otherwise starts LoadAppsTask. That task requests the list off the main thread,
 * parses it with parseApps into a school-to-user-to-apps map, stores it in cachedApps and draws it
 * through showApps, while a Timer re-runs the load on a fixed period. Tapping a tile opens the
 * app's entrance URL in WindvaneActivity or WebAppActivity, first fetching a web token when the
 * entry asks for one. A connectivity receiver registered in onCreate and removed in onDestroy
 * toggles a slow-network tip.
 */
package com.alibaba.aliedu.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.apps.WebAppActivity;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.gan.GanHttpClient;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.util.AsyncImageLoader;
import com.alibaba.aliedu.view.CustomDialog;
import com.alibaba.aliedu.windvane.WindvaneActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends HomePageFragment implements View.OnClickListener {
	public final static String TAG = "DisconverFragment";
	public final static boolean DEBUG = true;

	public static final long CACHE_DURATION = 60L * 60 * 24 * 60;

	public static String KEY_NAME = "name";
	public static String KEY_DESCRIPTION = "description";
	public static String KEY_ICON = "icon";
	public static String KEY_TYPE = "type";
	public static String KEY_ENTRANCE = "entrance";
	public static String KEY_ROLE_TYPE = "role_type";
	public static String KEY_ROLE_TYPE_TEACHER = "role_type_teacher";
	public static String KEY_ROLE_TYPE_PARENT = "role_type_parent";
	public static String KEY_URL = "url";
	public static String KEY_WEB_APP = "web_app";

	/**
	 * Parallel arrays: buildMockResponse reads the title, icon and entrance URL at the same index,
	 * so all three need the same length of at least three.
	 */
	private final static String[] MENU_TITLES = {
			"签到请假", "营养评测", "健康管理"
	};

	private final static String[] ENTRANCE_URLS = {
			"http://203.0.113.10:8081/user/exemptLogin?roleId=ROLE_ID&appId=H500012",
			"http://203.0.113.10:8081/user/exemptLogin?roleId=ROLE_ID&appId=H500022",
			"http://203.0.113.10:8081/user/exemptLogin?roleId=ROLE_ID&appId=H500032",
	};

	private final static String[] ICON_URLS = {
			"http://203.0.113.10:8081/static/img/logo-attendance@2x.png",
			"http://203.0.113.10:8081/static/img/logo-health@2x.png",
			"http://203.0.113.10:8081/static/img/logo-nutrition@2x.png",
	};


	/**
	 * refreshTimer runs refreshTask; both are created in onActivityCreated, and cancelling the
	 * timer in onDestroy stops further runs.
	 */
	private RefreshTask refreshTask;
	private LoadAppsTask loadTask;
	private Timer refreshTimer;
	/**
	 * Last resultCode read by parseApps; it is not reset between parses, so a response without
	 * "resultCode" is judged by the previous value, 0 at first, which is not 200.
	 */
	private int resultCode;
	private String errorMessage;
	/**
	 * Keys are school names; each value maps "userId&userName" to that user's AppEntry list.
	 * Written from LoadAppsTask's background thread and read on the main thread.
	 */
	private Map<String, Map> cachedApps;
	private ScrollView scrollView;
	private LinearLayout rootLayout;
	private ViewGroup loadingLayout;
	private View errorView;
	private AsyncImageLoader imageLoader;
	private TextView networkErrorTips;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		createPage(DiscoverFragment.class.getSimpleName());
		// Registered here and unregistered in onDestroy; the two calls must stay paired, since
		// unregistering a receiver that is not registered throws.
		getActivity().registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The tip view exists only after onCreateView, so broadcasts arriving earlier are
			// dropped.
			if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || networkErrorTips == null){
				return;
			}

			Bundle bundle = intent.getExtras();// 通过调用extras方法获取Bundle对象。
			Log.d(TAG, "network extra = " + bundle);
			// With no extras or no active network, the tip keeps its current visibility.
			if (bundle != null) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				Log.d(TAG, "networkInfo = " + mNetworkInfo);
				if (mNetworkInfo != null) {
					// CDMA, GPRS and EDGE are 2G subtypes: show the slow network tip
					int type = mNetworkInfo.getSubtype();
					if ((type == TelephonyManager.NETWORK_TYPE_CDMA || type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE)) {
						networkErrorTips.setVisibility(View.VISIBLE);
					} else {
						networkErrorTips.setVisibility(View.GONE);
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		actionBarListener.onActionBarEvent(2, getString(R.string.edu_grow_up));
		View v = inflater.inflate(R.layout.aliedu20_discover_fragment, null);
		scrollView = (ScrollView) v.findViewById(R.id.sl_scrollView);
		rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
		loadingLayout = (ViewGroup) v.findViewById(R.id.edu_loading_layout);
		errorView = v.findViewById(R.id.edu_connect_error);
		networkErrorTips = (TextView) v.findViewById(R.id.net_work_error_tips);
		// Tapping the error view reloads the list through onClick.
		errorView.setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.imageLoader = new AsyncImageLoader(this.getActivity());
		this.refreshTask = new RefreshTask();
		// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, well inside int range; the dev interval
		// 1000 * 60 * 5 is 300,000 ms, five minutes. The first run waits one full interval.
		this.refreshTimer = new Timer();
		if (!ApiUrls.IS_DEV_ENV) {
			this.refreshTimer.schedule(refreshTask, 1000 * 60 * 60 * 24, 1000 * 60 * 60 * 24);
		} else {
			this.refreshTimer.schedule(refreshTask, 1000 * 60 * 5, 1000 * 60 * 5);
		}
		// Sets the tip once from the current network; later changes arrive through
		// networkReceiver.
		if (isSlowNetwork(getActivity())) {
			networkErrorTips.setVisibility(View.VISIBLE);
		} else {
			networkErrorTips.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides any earlier error before deciding: a non-empty cache is redrawn without a request,
		// while a null or empty cache triggers a fresh load.
		errorView.setVisibility(View.GONE);
		if (this.cachedApps != null && this.cachedApps.size() > 0) {
			showApps(this.cachedApps);
		} else {
			this.loadApps();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels an in-flight load so its result is not drawn while paused; onResume loads or
		// redraws again.
		cancelLoad();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}
		getActivity().unregisterReceiver(networkReceiver);
	}

	private void loadApps() {
		// Only one load runs at a time: any earlier task is cancelled before a new one is made,
		// and a new task is needed because an AsyncTask can execute only once.
		cancelLoad();
		loadTask = new LoadAppsTask(getActivity());
		loadTask.execute();
	}

	private void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Rebuilds the whole list: a school header, then for each user a group header followed by rows
	 * of four tiles. Iteration follows HashMap order, so schools and users have no fixed order.
	 */
	private void showApps(Map<String, Map> cachedApps) {
		scrollView.setVisibility(View.VISIBLE);
		rootLayout.removeAllViews();

		for (String school : cachedApps.keySet()) {
			addSchoolHeader(school);
			Map<String, List<AppEntry>> appList = (Map<String, List<AppEntry>>) cachedApps.get(school);
			Set<String> users = appList.keySet();
			for (String userIdandName : users) {
				List<AppEntry> apps = appList.get(userIdandName);
				// The key is "userId&userName", so index 1 is the text after the first '&' up to
				// any next '&'.
				String UserName = userIdandName.split("&")[1];
				addGroupHeader(UserName);
				// Ceiling of apps / 4: 6 apps give 6 / 4 = 1 plus one for the remainder 2, so two
				// rows; row 0 fills k = 0..3 and row 1 fills k = 4..5, leaving its slots 3 and 4
				// untouched.
				int lineNum = (apps.size()) / 4;
				if (apps.size() % 4 != 0) {
					lineNum = lineNum + 1;
				}
				View[] linearv = new View[lineNum];
				for (int i = 0; i < lineNum; i++) {
					linearv[i] = getActivity().getLayoutInflater().inflate(R.layout.aliedu20_group_grid_row, null);
					for (int k = i * 4; k <= (i + 1) * 4 - 1 && k < apps.size(); k++) {
						ImageView imgView = null;
						TextView textview = null;
						// k % 4 picks the slot within the row: k = 5 gives 5 % 4 = 1, which
						// selects iv_img2 and tv_text2.
						if (k % 4 == 0) {
							imgView = (ImageView) linearv[i].findViewById(R.id.iv_img1);
							textview = (TextView) linearv[i].findViewById(R.id.tv_text1);
						} else if (k % 4 == 1) {
							imgView = (ImageView) linearv[i].findViewById(R.id.iv_img2);
							textview = (TextView) linearv[i].findViewById(R.id.tv_text2);
						} else if (k % 4 == 2) {
							imgView = (ImageView) linearv[i].findViewById(R.id.iv_img3);
							textview = (TextView) linearv[i].findViewById(R.id.tv_text3);
						} else if (k % 4 == 3) {
							imgView = (ImageView) linearv[i].findViewById(R.id.iv_img4);
							textview = (TextView) linearv[i].findViewById(R.id.tv_text4);
						}
						imgView.setVisibility(View.VISIBLE);
						textview.setVisibility(View.VISIBLE);
						// Both views carry the AppEntry as their tag so onClick can read it back.
						imgView.setTag(apps.get(k));
						textview.setTag(apps.get(k));
						textview.setText(apps.get(k).appName);
						imgView.setOnClickListener(this);
						textview.setOnClickListener(this);

						// loadDrawable may return a drawable at once; otherwise the callback sets
						// it later and the placeholder icon shows meanwhile.
						Drawable drawable = imageLoader.loadDrawable(imgView, apps.get(k).iconUrl, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(ImageView imageView, Drawable imageDrawable, String imageUrl) {
								imageView.setImageDrawable(imageDrawable);
							}
						});
						if (drawable != null) {
							imgView.setImageDrawable(drawable);
						} else {
							imgView.setImageResource(R.drawable.edu_app_building_icon);
						}
					}
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Every row gets 20dp top padding; only the last row of a user's group also
					// gets 20dp at the bottom.
					if (i == lineNum - 1) {
						linearv[i].setPadding(0, dpToPx(20), 0, dpToPx(20));
					} else {
						linearv[i].setPadding(0, dpToPx(20), 0, 0);
					}
					rootLayout.addView(linearv[i]);
				}
			}
		}
	}

	private void addSchoolHeader(String school) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView textView = new TextView(getActivity());
		textView.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
		textView.setText(school);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(Color.parseColor("#67717f"));
		rootLayout.addView(textView, lp);
	}

	private void addGroupHeader(String title) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.aliedu20_group_grid_row_title, null);

		ImageView iv_headIcon = (ImageView) view.findViewById(R.id.iv_headIcon);
		// The head icon shows the current account's photo for every group, whichever user the
		// group belongs to.
		ContactController.getInstance(getActivity()).displayPhoto(
				iv_headIcon,
				ContactsAccountManager.getCurrentAccount(getActivity()).getAccountName());
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_name.setText(title);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.addView(view, lp);
	}

	@Override
	public void onClick(View v) {
		// Any other clicked view is a tile whose tag holds an AppEntry; entries with appType 0 are
		// ignored.
		if (v.getId() == R.id.edu_connect_error) {
			loadApps();
		} else {
			final AppEntry entry = (AppEntry) v.getTag();
			if (entry.appType != 0) {
				Log.e(TAG, entry.entranceUrl);
				// The Windvane path needs the URL flag and an SDK level above 10; it appends fixed
				// version parameters and passes the token flag on to WindvaneActivity.
				if (entry.entranceUrl.contains("useWindvane=true") && Build.VERSION.SDK_INT > 10) {
					String url = entry.entranceUrl + "&ver=2.0&support=windvane&ex_ver=1";
					WindvaneActivity.launch(getActivity(), url, entry.appName, entry.needAppendToken, null);
				} else if (entry.needAppendToken) {
					// The token request runs on a background thread, and the URL is opened on the
					// main thread in onPostExecute.
					new AsyncTask<Void, Void, Map<String, Object>>() {
						@Override
						protected Map<String, Object> doInBackground(Void... params) {
							return requestWebToken(params);
						}

						@Override
						protected void onPostExecute(Map<String, Object> resultMap) {
							openApp(resultMap);
						}

						protected Map<String, Object> requestWebToken(Void... params) {
							return AliEduHttpUtils.getWebToken();
						}

						protected void openApp(Map<String, Object> resultMap) {
							String url = entry.entranceUrl;
							String webToken = (String) resultMap.get("webToken");
							if (webToken != null) {
								if (url.contains("?")) {
									url += "&token=" + webToken;
								} else {
									url += "?token=" + webToken;
								}
							}
							// The app name is passed only when needDisplayNavBar is true,
							// otherwise null.
							WebAppActivity.start24(entry.needDisplayNavBar ? entry.appName : null, url, getActivity());
						}
					}.execute();
				} else {
					WebAppActivity.start24(entry.needDisplayNavBar ? entry.appName : null, entry.entranceUrl, getActivity());
				}
			}
		}
	}

	/**
	 * Receives button presses from showDialog together with the underlying Dialog.
	 */
	private interface DialogCallback {
		public void onConfirm(Dialog dialog);

		public void onCancel(Dialog dialog);
	}

	private void showDialog(String msg, final DialogCallback callback) {
		final CustomDialog dialog = new CustomDialog(getActivity(), true);
		dialog.setTitle(R.string.edu_more_apps);
		dialog.setMessage(msg);
		// The handlers only forward to the callback with the underlying dialog; closing it is left
		// to the callback.
		dialog.setPositiveButton(getString(R.string.okay_action), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onConfirm(dialog.getDialog());
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel_action), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onCancel(dialog.getDialog());
			}
		});
		dialog.show();
	}

	/**
	 * Never intercepts touches.
	 */
	public boolean interceptTouch(float downX, float downY) {
		return false;
	}

	/**
	 * Runs on the UI thread via homeActivity, which HomePageFragment sets in onAttach. false shows
	 * the loading layout and hides the list, true does the reverse, and both hide the error view.
	 */
	private void setLoading(final boolean isFinished) {
		homeActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				errorView.setVisibility(View.GONE);
				loadingLayout.setVisibility(isFinished ? View.GONE : View.VISIBLE);
				scrollView.setVisibility(isFinished ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Fetches and parses the app list in the background and touches the views only while the
	 * fragment is resumed.
	 */
	private class LoadAppsTask extends AsyncTask<Object, Integer, Object> {
		private Context context;

		public LoadAppsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isResumed()) {
				setLoading(false);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Object doInBackground(Object... params) {
			Map<String, Map> appList = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The request sends a "data" parameter holding {"terminalType":"android"} plus the
			// account's access token.
			JSONObject obj = new JSONObject();
			try {
				obj.put("terminalType", "android");
			} catch (Exception e) {
				e.printStackTrace();
			}
			nameValuePairs.add(new BasicNameValuePair("data", obj.toString()));

			String accessToken = AliEduAccountModel.getInstance().getAccessToken();
			nameValuePairs.add(new BasicNameValuePair("accesstoken", accessToken));

			String apiHostBasic = ApiUrls.getApiHostBasic();
			try {
				// Result paths: an exception returns null and leaves cachedApps unchanged; a null
				// response or a failed parse stores null in cachedApps; a successful parse
				// replaces it.
				HttpResponse response = GanHttpClient.get(apiHostBasic + "/v1/shisheng/application", nameValuePairs);
				if (response != null) {
					String result = EntityUtils.toString(response.getEntity(), "utf-8");
					Log.e(TAG, "result = " + result);
					appList = parseApps(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return appList;
			}
			cachedApps = appList;
			return appList;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// On success the fresh cache is drawn. On failure the error view appears only when
			// there is no cache to fall back on; otherwise the list already on screen stays.
			if (isResumed()) {
				setLoading(true);
				if (result != null) {
					Log.e(TAG, result.toString());
					showApps(cachedApps);
					errorView.setVisibility(View.GONE);
				} else {
					if (cachedApps == null || cachedApps.size() == 0) {
						errorView.setVisibility(View.VISIBLE);
						scrollView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Runs on the Timer's own thread, so the reload is posted to the UI thread, where the
	 * AsyncTask is started.
	 */
	private class RefreshTask extends TimerTask {
		@Override
		public void run() {
			homeActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadApps();
				}
			});
		}
	}

	/**
	 * Builds a response string in the resultCode/resultMsg/data form with three entries taken from
	 * the parallel arrays, each with type 1 and needAppendToken true.
	 */
	private String buildMockResponse() {
		JSONObject rv = null;
		try {
			rv = new JSONObject();
			rv.put("resultCode", 200);
			rv.put("resultMsg", "xxxx");
			JSONArray data = new JSONArray();
			for (int i = 0; i < 3; i++) {
				JSONObject o = new JSONObject();
				o.put("type", 1);
				o.put("id", "xxxx" + i);
				o.put("name", MENU_TITLES[i]);
				o.put("picUrl", ICON_URLS[i]);
				o.put("entranceUrl", ENTRANCE_URLS[i]);
				o.put("identify", "00000 " + i);
				o.put("desc", "" + i);
				o.put("needAppendToken", true);
				o.put("needDisplayNavBar", false);
				data.put(i, o);
			}
			rv.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rv.toString();
	}

	/**
	 * Expects {"resultCode":200,"data":[{aliasAccount,userId,userName,apps:[...]}]}. Any other
	 * code stores resultMsg in errorMessage and returns null, and malformed JSON also returns
	 * null. Optional per-app fields left out keep the AppEntry defaults.
	 */
	private Map<String, Map> parseApps(String result) {
		Map<String, Map> schoolApps = new HashMap<String, Map>();
		Map<String, List<AppEntry>> userApps = new HashMap<String, List<AppEntry>>();
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("resultCode")) {
				resultCode = json.getInt("resultCode");
			}
			if (resultCode == 200) {
				JSONArray data = json.getJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					JSONObject user = data.getJSONObject(i);
					// These three keys and "apps" are required; a missing one throws, and the
					// whole parse returns null.
					String aliasAccount = user.getString("aliasAccount");
					String userId = user.getString("userId");
					String userName = user.getString("userName");
					JSONArray menus = user.getJSONArray("apps");
					List<AppEntry> apps = new ArrayList<AppEntry>();

					for (int j = 0; j < menus.length(); j++) {
						AppEntry appEntry = new AppEntry();
						JSONObject menu = menus.getJSONObject(j);
						if (menu.has("type")) {
							appEntry.appType = menu.getInt("type");
						}
						if (menu.has("id")) {
							appEntry.appId = menu.getString("id");
						}

						if (menu.has("name")) {
							appEntry.appName = menu.getString("name");
						}

						if (menu.has("desc")) {
							appEntry.description = menu.getString("desc");
						}

						if (menu.has("picUrl")) {
							appEntry.iconUrl = menu.getString("picUrl");
						}

						if (menu.has("identify")) {
							appEntry.identify = menu.getString("identify");
						}

						if (menu.has("downloadUrl")) {
							appEntry.downloadUrl = menu.getString("downloadUrl");
						}

						if (menu.has("entranceUrl")) {
							appEntry.entranceUrl = menu.getString("entranceUrl");
						}

						if (menu.has("needAppendToken")) {
							appEntry.needAppendToken = menu.getBoolean("needAppendToken");
						}

						if (menu.has("needDisplayNavBar")) {
							appEntry.needDisplayNavBar = menu.getBoolean("needDisplayNavBar");
						}
						apps.add(appEntry);
					}
					userApps.put(userId + "&" + userName, apps);

					// The school comes from the contact account matching aliasAccount; users of
					// the same school share one inner map, keyed "userId&userName".
					String schoolName = ContactController.getInstance(getActivity()).getAccountByName(aliasAccount).getSchoolName();
					Map<String, List<AppEntry>> temp = null;
					if (schoolApps.containsKey(schoolName)) {
						temp = schoolApps.get(schoolName);
					} else {
						temp = new HashMap<String, List<AppEntry>>();
					}
					temp.put(userId + "&" + userName, apps);
					schoolApps.put(schoolName, temp);
				}
			} else {
				errorMessage = json.getString("resultMsg");
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return schoolApps;
	}

	/**
	 * Appends three fixed entries, all type 1, with differing token, nav bar and URL flags; the
	 * third carries "useWindvane=true", so on click it takes the WindvaneActivity path.
	 */
	private void addDefaultApps(List<AppEntry> apps) {

		AppEntry dataApp = new AppEntry();
		dataApp.appType = 1;
		dataApp.appId = "tmp-H500003";
		dataApp.appName = "数字化校园";
		dataApp.iconUrl = "https://assets.example/static/img/creditMarket@2x.png";
		dataApp.entranceUrl = "http://campus.example/mob.php";
		dataApp.description = "数字化校园";
		dataApp.needAppendToken = true;
		dataApp.needDisplayNavBar = true;
		apps.add(dataApp);

		AppEntry dataApp2 = new AppEntry();
		dataApp2.appType = 1;
		dataApp2.appId = "tmp-H500003";
		dataApp2.appName = "测试页面";
		dataApp2.iconUrl = "https://assets.example/static/img/creditMarket@2x.png";
		dataApp2.entranceUrl = "http://203.0.113.20:8888/app/bridge.php";
		dataApp2.description = "测试页面";
		dataApp2.needAppendToken = true;
		dataApp2.needDisplayNavBar = false;
		apps.add(dataApp2);

		AppEntry baiduApp = new AppEntry();
		baiduApp.appType = 1;
		baiduApp.appId = "tmp-H500003";
		baiduApp.appName = "baidu";
		baiduApp.iconUrl = "https://assets.example/static/img/creditMarket@2x.png";
		baiduApp.entranceUrl = "http://www.baidu.com?aaa=bbb&useWindvane=true";
		baiduApp.description = "baidu";
		baiduApp.needAppendToken = false;
		baiduApp.needDisplayNavBar = false;
		apps.add(baiduApp);
	}

	public int dpToPx(float dp) {
		// Rounds to the nearest pixel: 20dp at density 1.5 gives 20 * 1.5 + 0.5 = 30.5, truncated
		// to 30.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	public int spToPx(float sp) {
		// Same rounding with scaledDensity, which follows the user's font scale.
		return (int) (sp * getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/**
	 * True only for the CDMA, GPRS and EDGE subtypes; no active network gives false.
	 */
	public static boolean isSlowNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		return netInfo != null
				&& (netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA
				|| netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
				|| netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE);
	}
	/**
	 * One tile's data from the server. appType 0 makes the tile inert, iconUrl feeds the image
	 * loader, and entranceUrl with the two flags decides how onClick opens it.
	 */
	private static class AppEntry {
		public int appType;
		public String appId;
		public String appName;
		public String iconUrl;
		public String entranceUrl;
		public String downloadUrl;
		public String identify;
		public String description;
		public boolean needAppendToken;
		public boolean needDisplayNavBar;
	}
}
