/*
 * Builds a popup that lists a menu item's children, one row each. The constructor inflates the
 * layout, fills the rows and wraps them in a PopupWindow, with a width or height of 0 meaning wrap
 * content. Each row click fetches a web token on a background task, opens the child's URL with the
 * token added, and closes the popup. The two show methods differ only in placement: below the
 * anchor, or offset from the bottom-left.
 */
package com.alibaba.aliedu.activity.feed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.push.syncapi.entity.voip.FeedMenuItem;
import com.alibaba.aliedu.windvane.WindvaneActivity;
import com.android.emailcommon.utility.AsyncTask;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PopMenus {
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private ArrayList<FeedMenuItem> menuItems;
    private LinearLayout menuContainer;
    private int width;
    private int height;
    private JSONArray menuJson;

    public PopMenus(Context context, ArrayList<FeedMenuItem> items, int width, int height) {
        this.context = context;
        this.menuItems = items;
        this.width = width;
        this.height = height;

        contentView = LayoutInflater.from(context).inflate(R.layout.popmenus, null);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        menuContainer = (LinearLayout) contentView.findViewById(R.id.layout_subcustommenu);

        // Rows are built before the PopupWindow exists, because populateItems only touches views.
        try {
            populateItems();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        menuContainer.setBackgroundColor(context.getResources().getColor(R.color.black));
        menuContainer.setFocusableInTouchMode(true);
        menuContainer.setFocusable(true);

        // A size of 0 becomes WRAP_CONTENT. For example, FeedListActivity passes the button width
        // plus 10 and a height of 0, giving a fixed width and a wrapped height.
        popupWindow = new PopupWindow(contentView, width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width, height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height);
    }

    /**
     * The background is set before showing. Focus and outside-touch flags are changed after
     * showing, and update() applies them to the visible window.
     */
    public void showAsDropDown(View anchor) {
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.showAsDropDown(anchor);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    public void showAtLocation(View anchor) {
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        contentView.measure(0, 0);

        // For example, an anchor at screen x 200 with height 48 places the popup at x 195, 48
        // pixels up from the bottom edge, given BOTTOM|LEFT gravity.
        final int[] lo = new int[2];
        anchor.getLocationOnScreen(lo);
        // 弹出位置：锚点左侧前移5，距底部为锚点高度
        lo[0] = lo[0] - 5;
        lo[1] = anchor.getHeight();

        popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, lo[0], lo[1]);
        popupWindow.setAnimationStyle(R.style.myPopup);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.update();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Also called by each row's click handler, right after it starts the task that opens the URL.
     */
    public void dismissMenu() {
        popupWindow.dismiss();
    }

    void populateItems() throws JSONException {
        // Old rows are cleared first, so calling this again does not duplicate entries.
        menuContainer.removeAllViews();
        for (int i = 0; i < menuItems.size(); i++) {
            final FeedMenuItem item = menuItems.get(i);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout menuItem = (LinearLayout) inflater.inflate(R.layout.pomenu_menuitem, null);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            contentView.setLayoutParams(params);

            menuItem.setFocusable(true);
            TextView tvMenu = (TextView) menuItem.findViewById(R.id.pop_item_textView);
            View line = menuItem.findViewById(R.id.pop_item_line);

            // The divider is hidden only under the last row. With three items, the row at index 2
            // hides it.
            if (i + 1 == menuItems.size()) {
                line.setVisibility(View.GONE);
            }
            tvMenu.setText(item.getName());

            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The token is fetched in the background. The URL is then built and opened in
                    // onPostExecute using the same rules as the activity's menu buttons.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return fetchWebParams((Void[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            openMenuUrl((Map<String, Object>) result);
                        }

                        protected Map<String, Object> fetchWebParams(Void... params) {
                            Map<String, Object> webParamMap = AliEduHttpUtils.getWebToken();
                            return webParamMap;
                        }

                        protected String openMenuUrl(Map<String, Object> result) {
                            String url = item.getUrl();
                            String webToken = (String) result.get("webToken");
                            // Uses & when the URL already has a query and ? otherwise. A missing
                            // token leaves the URL unchanged.
                            if (webToken != null && !TextUtils.isEmpty(url)) {
                                if (url.contains("?")) {
                                    url += "&token=" + webToken;
                                } else {
                                    url += "?token=" + webToken;
                                }
                            }
                            if (!TextUtils.isEmpty(url)) {
                                WindvaneActivity.launch(context, url, item.getName(), true, null);
                            }
                            return null;
                        }
                    }.execute(new Void[0]);
                    // The popup closes right away, before the token arrives. The task still
                    // launches the page using the Context stored in this object.
                    dismissMenu();
                }
            });

            menuContainer.addView(menuItem);
        }

        menuContainer.setVisibility(View.VISIBLE);
    }
}
