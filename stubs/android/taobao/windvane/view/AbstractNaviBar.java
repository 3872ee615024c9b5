package android.taobao.windvane.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the navigation-bar base of the maker's hybrid-web SDK (WindVane), which can't be
 * had. A bar shown with a web view; the web view tells it when a page starts and stops loading.
 */
public abstract class AbstractNaviBar extends LinearLayout {

    public AbstractNaviBar(Context context) {
        super(context);
    }

    public abstract void startLoading();

    public abstract void stopLoading();
}
