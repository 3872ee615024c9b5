/*
 * Shows the user's catalogue of web apps in a grid and opens the one tapped. onCreate wires the
 * grid and starts a Timer that calls canRefresh periodically. onResume also calls canRefresh while
 * needsReload is set. canRefresh sends the current account name and access token through an
 * HttpAsyncTask, whose callbacks onStart2 and onResult toggle the loading view, parse the JSON
 * reply into AppItem entries and bind them through AppAdapter. needsReload is cleared after a
 * successful parse and set again by a role change or by a failed load that leaves the grid empty.
 * A tap opens the home page for type 0, otherwise the entrance URL in WindvaneActivity or
 * WebAppActivity, optionally with a freshly fetched web token appended.
 */
package com.alibaba.aliedu.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.setup.settings.RoleChangeListener;
import com.alibaba.aliedu.activity.setup.settings.RoleManager;
import com.alibaba.aliedu.connect.ApiUrls;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.contacts.common.ContactsAccountManager;
import com.alibaba.aliedu.contacts.model.Account;
import com.alibaba.aliedu.http.HttpAsyncTask;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.util.AsyncImageLoader;
import com.alibaba.aliedu.view.CustomDialog;
import com.alibaba.aliedu.windvane.WindvaneActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用中心
 */
public class MoreAppsActivity extends AliEduActionBarBaseActivity
        implements AdapterView.OnItemClickListener
, RoleChangeListener, HttpAsyncTask.HttpAsyncTaskCallback {

    /**
     * Last resultCode read by parseApps; it is only assigned when the reply carries the field, so
     * a reply without it is judged by the previous value (0 before any reply, which fails the 200
     * check).
     */
    private int resultCode;
    /**
     * Set only when a reply's resultCode is not 200.
     */
    private String resultMsg;

    /**
     * One catalogue entry, filled by parseApps from JSON keys of the same names, except
     * description, which comes from "desc". Type 0 opens the home page on tap; any other type
     * opens entranceUrl.
     */
    private static class AppItem{
        public int type;
        public String id;
        public String name;
        public String picUrl;
        public String entranceUrl;
        public String downloadUrl;
        public String identify;
        public String description;
        /**
         * When true and the URL is not a Windvane one, a web token is fetched and appended as a
         * token query parameter before opening; for Windvane URLs the flag is passed to
         * WindvaneActivity.launch.
         */
        public boolean needAppendToken;
        /**
         * When true the item name becomes the WebAppActivity title; when false a null title makes
         * that activity hide its title bar.
         */
        public boolean needDisplayNavBar;
    }

    public static String KEY_NAME = "name";
    public static String KEY_DESCRIPTION = "description";
    public static String KEY_ICON = "icon";
    public static String KEY_TYPE = "type";
    public static String KEY_ENTRANCE = "entrance";
    public static String KEY_ROLE_TYPE = "role_type";

    public static String ROLE_TYPE_TEACHER = "role_type_teacher";
    public static String ROLE_TYPE_PARENT = "role_type_parent";

    public static String KEY_URL = "url";

    public static String WEB_APP = "web_app";

    /**
     * Read once in onCreate, so changing it later does not reshape an existing grid.
     */
    public static int gridColumns = 2;
    private AliEduAppGridView appGrid;
    private ViewGroup loadingLayout;
    private TextView errorView;

    /**
     * Request in flight; cancelled and cleared in onPause and replaced by every canRefresh.
     */
    private HttpAsyncTask httpTask;

    public static final String TAG = "MoreAppsActivity";

    public static final boolean DEBUG = true;

    public static final long CACHE_EXPIRY = 3600L * 24L * 60L;

    /**
     * Starts true so the first onResume loads the catalogue.
     */
    private boolean needsReload = true;

    private boolean loaded = false;

    /**
     * Last successfully parsed list; a later failed load keeps it, so the grid keeps showing the
     * previous apps.
     */
    private List<AppItem> appItems;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setPageName(MoreAppsActivity.class.getSimpleName());
        setContentView(R.layout.edu_more_apps);
        appGrid = (AliEduAppGridView) findViewById(R.id.edu_apps_grid_container);
        appGrid.setNumColumns(gridColumns);
        appGrid.setOnItemClickListener(this);
        loadingLayout = (ViewGroup) findViewById(R.id.edu_loading_layout);
        errorView = (TextView) findViewById(R.id.edu_connect_error);
        refreshTask = new RefreshTask();
        // The Timer's own thread runs RefreshTask; canRefresh moves the request creation onto the
        // UI thread itself.
        refreshTimer = new Timer();
        if (!ApiUrls.IS_DEV_ENV){
            // First run and period are both 86,400,000 ms (one day) outside the development
            // environment and 60,000 ms (one minute) inside it.
            refreshTimer.schedule(refreshTask, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000);
        }else{
            refreshTimer.schedule(refreshTask, 1 * 60 * 1000, 1 * 60 * 1000);
        }

        // Paired with removeListener in onDestroy so the role manager drops this activity when it
        // goes away.
        RoleManager.getInstance().addListener(this);
        setTitleIds(-1, R.string.edu_more_apps, -1);
        setTitleBarNextVisible(false);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Clears an error left from an earlier failed load; onResult shows it again if the reload
        // fails too.
        if (errorView.getVisibility() == View.VISIBLE){
            errorView.setVisibility(View.GONE);
        }
        if (needsReload){
            canRefresh();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Stops the reply from arriving while the activity is not in front; needsReload stays set
        // unless a load succeeded, so the next onResume retries.
        cancelRequest();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        RoleManager.getInstance().removeListener(this);
        if (refreshTimer != null){
            // Stops the periodic RefreshTask scheduled in onCreate; the field is nulled so a
            // repeat call skips the cancel.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private RefreshTask refreshTask;

    private Timer refreshTimer;

    private class RefreshTask extends TimerTask{
        @Override
        public void run(){
           canRefresh();
        }
    }

    /**
     * Builds two form parameters: "data" holds a JSON object with the current account name under
     * "aliasAccount", and "accesstoken" carries the account model's token. If the account lookup
     * throws, the trace is printed and "data" is sent as an empty JSON object.
     */
    private void canRefresh(){
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("aliasAccount", ContactsAccountManager.getCurrentAccount(this).getAccountName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("data", jObj.toString()));
        params.add(new BasicNameValuePair("accesstoken", AliEduAccountModel.getInstance().getAccessToken()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The host is resolved on a worker thread; the task is created and executed on the
                // UI thread, with the fixed path appended to the host and this activity as the
                // callback receiving onStart2 and onResult.
                final String url = ApiUrls.getApiHostBasic();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        httpTask = new HttpAsyncTask(MoreAppsActivity.this, url + "/v1/shisheng/application",
                                0, params, MoreAppsActivity.this);
                        httpTask.execute();
                    }
                });
            }
        }).start();
    }

    private void cancelRequest(){
        if (httpTask != null){
            httpTask.cancel(true);
            httpTask = null;
        }
    }

    @Override
    public void onRoleChanged(Account newAccount) {
        // Only marks the list stale; the request itself is sent on the next onResume.
        needsReload = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The adapter disables positions past the list end, so only real entries reach this cast.
        final AppItem item = (AppItem) appGrid.getAdapter().getItem(position);
        if (item.type == 0){
            startActivity(new Intent(this, HomePageActivity.class));
        }else{
            if (item.entranceUrl == null){
                return;
            }
            if (DEBUG){
                Log.e(TAG, item.entranceUrl);
            }
            // URLs carrying the Windvane marker get two more query parameters joined with '&',
            // following the query string that holds the marker.
            if (item.entranceUrl.contains("useWindvane=true")){
                WindvaneActivity.launch(this, item.entranceUrl + "&ver=1.0&support=windvane",
                        item.name, item.needAppendToken, null);
            }else {
                if (item.needAppendToken) {
                    // The token is fetched in doInBackground off the UI thread; onPostExecute then
                    // opens the page on the UI thread.
                    new AsyncTask() {
                        protected Map<String, Object> fetchToken(Void... params) {
                            Map<String, Object> res = AliEduHttpUtils.getWebToken();
                            return res;
                        }

                        @Override
                        protected Object doInBackground(Object[] params) {
                            return fetchToken((Void[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            openWithToken((Map<String, Object>) o);
                        }

                        protected void openWithToken(Map<String, Object> res) {
                            AppItem appItem = item;
                            String entrance = appItem.entranceUrl;
                            // The token is joined with '?' when the URL has no query yet and '&'
                            // when it has one: /p becomes /p?token=T and /p?a=1 becomes
                            // /p?a=1&token=T. A missing webToken opens the URL unchanged.
                            String token = (String) res.get("webToken");
                            if (token != null) {
                                if (entrance.contains("?")) {
                                    entrance += "&token=" + token;
                                } else {
                                    entrance += "?token=" + token;
                                }
                            }
                            WebAppActivity.start24(appItem.needDisplayNavBar ? appItem.name : null,
                                    entrance, MoreAppsActivity.this);
                        }
                    }.execute(new Void[0]);
                } else {
                    WebAppActivity.start24(item.needDisplayNavBar ? item.name : null,
                            item.entranceUrl, this);
                }
            }
        }
    }

    private interface DialogCallback{

        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }

    private void showConfirmDialog(String text, final DialogCallback callback){
        final CustomDialog dialog = new CustomDialog(this, true);
        dialog.setTitle(R.string.edu_more_apps);
        dialog.setMessage(text);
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

    @Override
    public boolean canSlide(float x, float y) {
        return false;
    }

    /**
     * Start callback of HttpAsyncTask: shows the loading layout and hides the grid.
     */
    @Override
    public void onStart2() {
        setLoading(false);
    }

    /**
     * A null reply or one parseApps rejects gives null. On success the list and adapter are
     * replaced and needsReload cleared. On failure with nothing loaded before, a toast and the
     * error view replace the grid and needsReload stays true; with an earlier list, that grid
     * stays visible and needsReload keeps its current value.
     */
    @Override
    public void onResult(Object object) {
        setLoading(true);
        List<AppItem> parsed = null;
        if (object != null){
            if (DEBUG){
                Log.e(TAG, object.toString());
            }
            parsed = parseApps(object.toString());
        }
        if (parsed != null){
            appItems = parsed;
            AppAdapter adapter = new AppAdapter(MoreAppsActivity.this, appItems);
            appGrid.setAdapter(adapter);
            needsReload = false;
            errorView.setVisibility(View.GONE);
        }else{
            if (appItems == null || appItems.size() == 0){
                Toast.makeText(this, getString(R.string.connectivity_error), Toast.LENGTH_SHORT).show();
                errorView.setVisibility(View.VISIBLE);
                appGrid.setVisibility(View.GONE);
                needsReload = true;
            }
        }
    }

    /**
     * Exactly one of the loading layout and the grid is visible: true shows the grid, false shows
     * the spinner.
     */
    private void setLoading(boolean done){
        loadingLayout.setVisibility(done ? View.GONE : View.VISIBLE);
        appGrid.setVisibility(done ? View.VISIBLE : View.GONE);
    }

    private static final String[] TITLES = {"签到请假", "营养评测", "健康管理"};
    private static final String[] ENTRANCE_URLS = {
            "http://10.101.168.196:8081/user/exemptLogin?roleId=YOUR_ROLE_ID&appId=H500012",
            "http://10.101.168.196:8081/user/exemptLogin?roleId=YOUR_ROLE_ID&appId=H500022",
            "http://10.101.168.196:8081/user/exemptLogin?roleId=YOUR_ROLE_ID&appId=H500032",
    };
    private static final String[] ICON_URLS = {
            "http://10.101.168.196:8081/static/img/logo-attendance@2x.png",
            "http://10.101.168.196:8081/static/img/logo-health@2x.png",
            "http://10.101.168.196:8081/static/img/logo-nutrition@2x.png",
    };

    private String buildMockResponse(){
        JSONObject response = null;
        try{
            response = new JSONObject();
            response.put("resultCode", 200);
            response.put("resultMsg", "xxxx");
            JSONArray items = new JSONArray();
            for (int i = 0; i < 3; i++){
                JSONObject item = new JSONObject();
                item.put("type", 1);
                item.put("id", "xxxx" + i);
                item.put("name", TITLES[i]);
                item.put("picUrl", ICON_URLS[i]);
                item.put("entranceUrl", ENTRANCE_URLS[i]);
                item.put("identify", "00000 " + i);
                item.put("desc", i + "");
                item.put("needAppendToken", true);
                item.put("needDisplayNavBar", false);
                items.put(i, item);
            }
            response.put("data", items);
        }catch(Exception e){
            e.printStackTrace();
        }
        return response.toString();
    }

    /**
     * Returns the parsed entries, an empty list when "data" is empty, or null when resultCode is
     * not 200 or the JSON is malformed, including a missing "data" array. Each entry field is
     * optional; absent keys keep their defaults (null, 0, false), so an entry without "type" opens
     * the home page.
     */
    private List<AppItem> parseApps(String responseBody){
       List<AppItem> apps = new ArrayList<AppItem>();
        try {
            JSONObject json = new JSONObject(responseBody);
            if (json.has("resultCode")) {
                resultCode = json.getInt("resultCode");
            }
            if (resultCode == 200) {
                JSONArray items = json.getJSONArray("data");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AppItem appItem = new AppItem();
                    if (item.has("type")) {
                        appItem.type = item.getInt("type");
                    }
                    if (item.has("id")) {
                        appItem.id = item.getString("id");
                    }
                    if (item.has("name")) {
                        appItem.name = item.getString("name");
                    }
                    if (item.has("desc")) {
                        appItem.description = item.getString("desc");
                    }
                    if (item.has("picUrl")) {
                        appItem.picUrl = item.getString("picUrl");
                    }
                    if (item.has("identify")) {
                        appItem.identify = item.getString("identify");
                    }
                    if (item.has("downloadUrl")) {
                        appItem.downloadUrl = item.getString("downloadUrl");
                    }
                    if (item.has("entranceUrl")) {
                        appItem.entranceUrl = item.getString("entranceUrl");
                    }
                    if (item.has("needAppendToken")) {
                        appItem.needAppendToken = item.getBoolean("needAppendToken");
                    }
                    if (item.has("needDisplayNavBar")) {
                        appItem.needDisplayNavBar = item.getBoolean("needDisplayNavBar");
                    }
                    apps.add(appItem);
                }
            } else {
                // getString throws when "resultMsg" is absent; the catch below still returns null.
                resultMsg = json.getString("resultMsg");
                return null;
            }
        }catch(JSONException e){
            e.printStackTrace();
            return null;
        }
        return apps;
    }

    private void addDefaultApps(List<AppItem> apps){
        AppItem defaultApp = new AppItem();
        defaultApp.type = 1;
        defaultApp.id = "tmp-H500003";
        defaultApp.name = "数字化校园";
        defaultApp.picUrl = "https://api.example/static/img/creditMarket@2x.png";
        defaultApp.entranceUrl = "http://campus.example/mob.php";
        defaultApp.description = "数字化校园";
        defaultApp.needAppendToken = true;
        defaultApp.needDisplayNavBar = true;
        apps.add(defaultApp);

        AppItem defaultApp1 = new AppItem();
        defaultApp1.type = 1;
        defaultApp1.id = "tmp-H500003";
        defaultApp1.name = "测试页面";
        defaultApp1.picUrl = "https://api.example/static/img/creditMarket@2x.png";
        defaultApp1.entranceUrl = "http://10.62.52.98:8888/app/bridge.php";
        defaultApp1.description = "测试页面";
        defaultApp1.needAppendToken = true;
        defaultApp1.needDisplayNavBar = false;
        apps.add(defaultApp1);

        AppItem defaultApp2 = new AppItem();
        defaultApp2.type = 1;
        defaultApp2.id = "tmp-H500003";
        defaultApp2.name = "baidu";
        defaultApp2.picUrl = "https://api.example/static/img/creditMarket@2x.png";
        defaultApp2.entranceUrl = "http://www.baidu.com?aaa=bbb&useWindvane=true";
        defaultApp2.description = "baidu";
        defaultApp2.needAppendToken = false;
        defaultApp2.needDisplayNavBar = false;
        apps.add(defaultApp2);
    }

    /**
     * Binds the entries to grid cells; a null list reports zero items. Each adapter creates its
     * own AsyncImageLoader.
     */
    public static class AppAdapter extends BaseAdapter {

        private List<AppItem> items;

        private Context context;

        private AsyncImageLoader imageLoader;

        public AppAdapter(Context context, List<AppItem> items){
            this.context = context;
            this.items = items;
            imageLoader = new AsyncImageLoader(context);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Standard holder reuse: the holder lives in the view's tag so recycled cells skip the
         * findViewById lookups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.edu_more_app_view, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.edu_app_name);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.edu_app_description);
                holder.iconView = (ImageView) convertView.findViewById(R.id.edu_app_icon);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            // Positions at or past the list end get an invisible, non-clickable cell; isEnabled
            // rejects the same positions.
            if (position >= items.size()){
                holder.titleView.setVisibility(View.INVISIBLE);
                holder.descriptionView.setVisibility(View.INVISIBLE);
                holder.iconView.setVisibility(View.INVISIBLE);
                convertView.setClickable(false);
            }else{
                final AppItem item = items.get(position);
                holder.titleView.setText(item.name);
                holder.descriptionView.setText(item.description);
                // A non-null return is shown at once; otherwise the placeholder icon is set, and
                // the callback writes the image into the view it is handed.
                Drawable cachedBitmap = imageLoader.loadDrawable(holder.iconView, item.picUrl, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(ImageView imageView, Drawable image, String url) {
                        imageView.setImageDrawable(image);
                    }
                });
                if (cachedBitmap != null){
                    holder.iconView.setImageDrawable(cachedBitmap);
                }else{
                    holder.iconView.setImageResource(R.drawable.edu_app_building_icon);
                }

            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return position < items.size();
        }

        private static class ViewHolder{

            TextView titleView;
            TextView descriptionView;
            ImageView iconView;
        }
    }
}
