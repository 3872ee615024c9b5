package android.taobao.windvane.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the container parameters of the maker's hybrid-web SDK (WindVane), which can't be
 * had. They travel in an intent extra and tell the container whether to show a navigation bar
 * under the page, a loading view while it loads, and whether the page's JS calls reach the
 * plugins. A new instance holds the defaults: no navigation bar, loading view shown, bridge on.
 */
public class ParamsParcelable implements Parcelable {
    private boolean navBarEnabled = false;
    private boolean showLoading = true;
    private boolean jsbridgeEnabled = true;

    public ParamsParcelable() {
    }

    private ParamsParcelable(Parcel in) {
        navBarEnabled = in.readInt() != 0;
        showLoading = in.readInt() != 0;
        jsbridgeEnabled = in.readInt() != 0;
    }

    public boolean isNavBarEnabled() {
        return navBarEnabled;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public boolean isJsbridgeEnabled() {
        return jsbridgeEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(navBarEnabled ? 1 : 0);
        dest.writeInt(showLoading ? 1 : 0);
        dest.writeInt(jsbridgeEnabled ? 1 : 0);
    }

    public static final Parcelable.Creator<ParamsParcelable> CREATOR = new Parcelable.Creator<ParamsParcelable>() {
        @Override
        public ParamsParcelable createFromParcel(Parcel in) {
            return new ParamsParcelable(in);
        }

        @Override
        public ParamsParcelable[] newArray(int size) {
            return new ParamsParcelable[size];
        }
    };
}
