package com.alibaba.aliedu.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.view.HorizontalListView;

import java.util.List;
import java.util.regex.Pattern;

/**
* Static helpers for file types and views.
*/
public class FileTypeUtils {
    private static final String EXT_PDF = "pdf";
    private static final String EXT_PNG = "png";
    private static final String EXT_JPEG = "jpeg";
    private static final String EXT_JPG = "jpg";

    private static final String[] TEXT_EXTENSIONS = {"txt", "text"};
    private static final String[] DOC_EXTENSIONS = {"doc", "docx"};
    private static final String[] EXCEL_EXTENSIONS = {"xls", "xlsx"};
    private static final String[] PPT_EXTENSIONS = {"ppt", "pptx", "pps", "ppsx"};
    private static final String[] WPS_EXTENSIONS = {"wps"};
    private static final String[] IMAGE_EXTENSIONS = {"bmp", "png", "jpg", "jpeg", "gif"};
    private static final String[] ARCHIVE_EXTENSIONS = {"zip", "gz", "zip", "z", "tgz"};
    private static final String EXT_EML = "eml";
    private static final String EXT_PSD = "psd";
    private static final String EXT_HTML = "html";
    private static final String[] CSV_EXTENSIONS = {"csv"};

    public static final String[] VIDEO_MIME_TYPES = new String[]{"video/*"};
    public static final String[] IMAGE_MIME_TYPES = new String[]{"image/*"};

    private FileTypeUtils() {}

    /**
     * Unchecked cast: the caller's target type must match the view, or ClassCastException is
     * thrown where the result is assigned. A missing id gives null.
     */
    public static <T extends View> T findView(Activity ctx, int id) {
        return (T) ctx.findViewById(id);
    }

    /**
     * A missing id throws IllegalArgumentException instead of returning null.
     */
    public static <T extends View> T findNonNullView(Activity ctx, int id) {
        return (T) requireView(ctx.findViewById(id));
    }

    public static <T extends View> T findChildView(View parent, int id) {
        return (T) requireView(parent.findViewById(id));
    }

    /**
     * Returns -1 for extensions not listed, including images, archives and wps, and for names
     * without an extension. Checks run in order and the first match wins.
     */
    public static int getFileIconResId(String fileName, String mimeType) {
        int resId = -1;
        String extension = getFileExtension(fileName);
        // default types
        if (matchesAnyExtension(extension, DOC_EXTENSIONS)) {
            resId = R.drawable.edu_word;
        } else if (matchesExtension(extension, EXT_PDF)) {
            resId = R.drawable.edu_pdf;
        } else if (matchesAnyExtension(extension, TEXT_EXTENSIONS)) {
            resId = R.drawable.edu_txt;
        } else if (matchesAnyExtension(extension, EXCEL_EXTENSIONS)) {
            resId = R.drawable.edu_xls;
        } else if (matchesAnyExtension(extension, PPT_EXTENSIONS)) {
            resId = R.drawable.edu_ppt;
        } else if (matchesAnyExtension(extension, CSV_EXTENSIONS)) {
            resId = R.drawable.edu_csv;
        }

        return resId;
    }

    /**
     * Same table as getFileIconResId; null when nothing matches, otherwise each call decodes a new
     * bitmap through Email.instance resources.
     */
    public static Bitmap getFileIconBitmap(String fileName) {
        String extension = getFileExtension(fileName);
        Bitmap bmp = null;
        // default types
        int resId = -1;
        if (matchesAnyExtension(extension, DOC_EXTENSIONS)) {
            resId = R.drawable.edu_word;
        } else if (matchesExtension(extension, EXT_PDF)) {
            resId = R.drawable.edu_pdf;
        } else if (matchesAnyExtension(extension, TEXT_EXTENSIONS)) {
            resId = R.drawable.edu_txt;
        } else if (matchesAnyExtension(extension, EXCEL_EXTENSIONS)) {
            resId = R.drawable.edu_xls;
        } else if (matchesAnyExtension(extension, PPT_EXTENSIONS)) {
            resId = R.drawable.edu_ppt;
        } else if (matchesAnyExtension(extension, CSV_EXTENSIONS)) {
            resId = R.drawable.edu_csv;
        }
        if (resId >= 0) {
            bmp = BitmapFactory.decodeResource(Email.instance.getResources(), resId);
        }
        return bmp;
    }

    /**
     * Falls back to R.drawable.notype rather than -1.
     */
    public static int getFileTypeResId(String fileName) {
        String extension = getFileExtension(fileName);
        int resId = R.drawable.notype;
        if (matchesAnyExtension(extension, DOC_EXTENSIONS)) {
            resId = R.drawable.word;
        } else if (matchesExtension(extension, EXT_PDF)) {
            resId = R.drawable.pdf;
        } else if (matchesAnyExtension(extension, TEXT_EXTENSIONS)) {
            resId = R.drawable.txt;
        } else if (matchesAnyExtension(extension, EXCEL_EXTENSIONS)) {
            resId = R.drawable.excel;
        } else if (matchesAnyExtension(extension, PPT_EXTENSIONS)) {
            resId = R.drawable.ppt;
        } else if (matchesAnyExtension(extension, CSV_EXTENSIONS)) {
            resId = R.drawable.csv;
        }

        return resId;
    }

    /**
     * @return true, if file extension is any of {@code pattern};
     * otherwise, false.
     * @throws NullPointerException
     */
    public static boolean matchesAnyExtension(String fileName, String[] pattern) {
        boolean found = false;
        for (String ext : pattern) {
            if (matchesExtension(fileName, ext)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * @return true, if the whole {@code filename} matches {@code extension},
     * ignoring case
     * @param filename the text to check
     * @param extension pattern to match; '*' acts as a wildcard
     * @throws NullPointerException
     */
    public static boolean matchesExtension(String filename, String extension) {
        // Every caller in this class passes an extension from getFileExtension here, not a full
        // name; null or "" gives false.
        if (TextUtils.isEmpty(filename)) {
            return false;
        }

        // Each '*' becomes '.*'; other regex characters keep their regex meaning. With matches()
        // the whole text must fit, e.g. "do*" becomes "do.*" and matches "docx", while "doc" does
        // not match "docx".
        extension = extension.replaceAll("\\*", "\\.\\*");
        return Pattern.compile(extension, Pattern.CASE_INSENSITIVE).matcher(filename).matches();
    }

    /**
     * Lower-cased text after the last dot, or null when there is none. "Report.Final.PDF" gives
     * "pdf"; ".bashrc" (dot at 0), "notes." (trailing dot) and "readme" all give null.
     */
    public static String getFileExtension(String fileName) {
        String ext = null;
        if (!TextUtils.isEmpty(fileName)) {
            int pos = fileName.lastIndexOf('.');
            if (pos > 0 && pos < fileName.length() - 1) {
                ext = fileName.substring(pos + 1).toLowerCase();
            }
        }
        return ext;
    }

    /**
     * @param view specified view
     * @return specified {@code view} if it is not null, throws exception
     * otherwise
     * @throws IllegalArgumentException thrown in case when {@code
     *                                  view} is null
     */
    private static View requireView(final View view) {
        if (view == null) {
            throw new IllegalArgumentException("View doesn't exist");
        }

        return view;
    }

    /**
     * @param v A view
     * @param x The X coordinate of the point being tested for containment
     * @param y The Y coordinate of the point being tested for containment
     * @return True if the point is contained within the bounds of v.
     */
    public static boolean isPointInView(View v, float x, float y) {
        // x and y must be screen coordinates, matching getLocationOnScreen. Edges count as inside.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        if (x < left || x > left + v.getWidth() ||
                y < top || y > top + v.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Similar as isPointInView(View v, float x, float y), but has some vertical extension to the
     * top and bottom.
     * 
     * @param v A view
     * @param top Number of pixels that will be added to the exterior of the top
     * @param bottom Number of pixels that will be added to the exterior of the bottom
     * @param x The X coordinate of the point being tested for containment
     * @param y The Y coordinate of the point being tested for containment
     * @return True if the point is contained within the bounds of v.
     */
    public static boolean isPointInViewWithMargin(View v, int top, int bottom, float x, float y) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        // The parameters are reused as absolute bounds. A view at screen y = 100 with height 50,
        // top 10 and bottom 20, accepts y from 90 to 170.
        top = location[1] - top;
        bottom = location[1] + v.getHeight() + bottom;

        if (x < left || x > left + v.getWidth() ||
                y < top || y > bottom) {
            return false;
        }
        return true;
    }

    /**
     * Check if horizontally scrollable
     * 
     * @param hView The HorizontalScrollView instance
     * @return True if the HorizontalScrollview is horizontal scrollable, otherwise false
     */
    public static boolean isHorizontallyScrollable(HorizontalScrollView hView) {
        boolean result = false;
        if (hView != null) {
            View child = hView.getChildAt(0);
            if (child != null) {
                final int childWidth = child.getWidth();
                // Width 300 with padding 10 + 10 and a child of 290 gives 300 < 310, so true.
                if (hView.getWidth() < childWidth + hView.getPaddingLeft() + hView.getPaddingRight()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Check if the HorizontalListView is scrollable
     * 
     * @param listView The HorizontalListView instance
     * @return True if the HorizontalListView is scrollable, otherwise false
     */
    public static boolean isListScrollable(HorizontalListView listView) {
        boolean result = false;
        if (listView != null) {
            // A missing adapter or a NullPointerException anywhere here is reported as not
            // scrollable, as is a list with no children.
            try {
                final int firstVisibleItem = listView.getFirstVisiblePosition();
                final int lastVisibleItem = listView.getLastVisiblePosition();
                final int itemCount = listView.getItemAdapter().getCount();
                View child = listView.getChildAt(0);
                if (child != null) {
                    // Not scrollable only when every item is visible and the first child is not
                    // shifted left. With 5 items and positions 0..4 visible, 5 <= 5 holds.
                    if (itemCount <= lastVisibleItem - firstVisibleItem + 1 && child.getLeft() >= 0) {
                        // One page can show all item, and no scrolled
                    } else {
                        result = true;
                    }
                }

            } catch (NullPointerException e) {

            }

        }

        return result;
    }

    /**
     * Set ClickListener
     *
     * @param activity The owner activity for findViewById()
     * @param viewId View Id
     * @param listener OnClickListener
     * 
     */
    public static void setClickListenerById(Activity activity, int viewId, View.OnClickListener listener) {
        findNonNullView(activity, viewId).setOnClickListener(listener);
    }

    /**
     * @param activity The owner activity for findViewById()
     * @param viewId View Id
     * @param enable this view is enabled (e.g. can be interacted with)
     * 
     */
    public static void setEnabledById(Activity activity, int viewId, boolean enable) {
        findNonNullView(activity, viewId).setEnabled(enable);
    }

    /**
     * Set ClickListener
     * 
     * @param view The parent view for findViewById()
     * @param viewId View Id
     * @param listener OnClickListener
     */
    public static void setClickListener(View view, int viewId, View.OnClickListener listener) {
        findChildView(view, viewId).setOnClickListener(listener);
    }

    /**
     * Set visible / gone
     * 
     * @param view The parent view for findViewById()
     * @param viewId View Id
     * @param visible visible or gone
     */
    public static void setVisibleById(View view, int viewId, boolean visible) {
        // Unlike findNonNullView, these setters throw NullPointerException when the id is missing.
        view.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Set Visibility by view ID
     * 
     * @param view The parent view for findViewById()
     * @param viewId View Id
     * @param visibility Should be one of View.VISIBLE View.INVISIBLE View.GONE
     */
    public static void setVisibilityById(View view, int viewId, int visibility) {
        view.findViewById(viewId).setVisibility(visibility);
    }

    /**
     * Set Text by Resource ID
     * 
     * @param view The parent view for findViewById()
     * @param viewId View Id
     * @param stringId string resource id
     */
    public static void setTextFromResource(View view, int viewId, int stringId) {
        ((TextView)view.findViewById(viewId)).setText(Email.instance.getResources().getString(
                stringId));
    }

    /**
     * Set Text with string
     * 
     * @param activity The Activity with allocated view
     * @param viewId View Id
     * @param text String
     */
    public static void setTextById(Activity activity, int viewId, String text) {
        ((TextView)activity.findViewById(viewId)).setText(text);
    }

    public static void setCheckedListener(View view, int viewId, CompoundButton.OnCheckedChangeListener listener) {
        ((CompoundButton)view.findViewById(viewId)).setOnCheckedChangeListener(listener);
    }

    /**
     * Set visible / gone
     * 
     * @param activity The Activity with allocated view
     * @param viewId View Id
     * @param visible visible or gone
     */
    public static void setVisibleInActivity(Activity activity, int viewId, boolean visible) {
        activity.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Set hint text with string
     * 
     * @param activity The Activity with allocated view
     * @param viewId View Id
     * @param text String
     */
    public static void setHintById(Activity activity, int viewId, String text) {
        ((TextView)activity.findViewById(viewId)).setHint(text);
    }

    /**
     * Update text of the view specified by viewId
     * 
     * @param view The parent view
     * @param viewId View Id
     * @param text Text to update
     */
    public static void setTextOfView(View view, int viewId, String text) {
        ((TextView)view.findViewById(viewId)).setText(text);
    }

    /**
     * Used for get string
     * 
     * @param activity The Activity with allocated view
     * @param viewId View id whose text is read
     * @return string value, or null on failure
     */
    public static String getTextById(Activity activity, int viewId) {
        // Null when the view is missing or not a TextView, since every exception is caught.
        String result = null;
        try {
            CharSequence seq = ((TextView)activity.findViewById(viewId)).getText();
            result = seq.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * False when the home screen has no instance. Otherwise true only when this app's own process
     * is reported with foreground importance.
     */
    public static boolean isAppInForeground() {
        HomePageActivity mainActivity = HomePageActivity.getInstance();
        if(mainActivity == null) {
            return false;
        }
        ActivityManager am = (ActivityManager)mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return false;
        }
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * 使content区域滚动到底部
     * 
     * @param view 容器view
     * @param contentView 需要滚动的内容view
     */
    public static void scrollToBottom(final View view, final View contentView) {
        if (view == null || contentView == null)
            return;
        // Target is the content height minus the container height, floored at 0: content 800 and
        // container 500 scroll to 300; content 400 scrolls to 0.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view != null && contentView != null)
                    view.scrollTo(
                            0,
                            contentView.getMeasuredHeight() - view.getHeight() < 0 ? 0
                                    : contentView.getMeasuredHeight()
                                            - view.getHeight());

            }
        });

    }

    public static boolean isVerticallyScrollable(ScrollView scrollView) {
        boolean result = false;
        if (scrollView != null) {
            // The ScrollView must have a child; getChildAt(0) returns null otherwise and this line
            // throws.
            int childHeight = scrollView.getChildAt(0).getMeasuredHeight();
            if (scrollView.getHeight() < childHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom())
                result = true;
        }
        return result;
    }
}
