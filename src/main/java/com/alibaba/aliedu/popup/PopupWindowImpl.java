package com.alibaba.aliedu.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.aliedu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持三种类型的弹出菜单:
 * <li>
 * VERTICAL: 纵向;
 * <li>
 * HORIZONTAL: 横向;
 * <li>
 * FEED: 纵向, feed样式.<br>
 * 
 * <br>
 * 弹层可以设置对齐方式:
 * <li>
 * ALIGN_LEFT: 左对齐;
 * <li>
 * ALIGN_RIGHT: 右对齐;
 * <li>
 * ALIGN_CENTER: 居中对齐;
 * <li>
 * ALIGN_AUTO: 自动;<br>
 * 
 * <br>
 * 弹层的菜单项支持图文形式, 并可以设置弹层的创建类型;<br>
 */
public class PopupWindowImpl extends BasePopupWindow implements PopupWindow.OnDismissListener {

    // 对齐方式
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_CENTER = 3;
    public static final int ALIGN_AUTO = 4;

    /**
     * Popup types. Any value other than HORIZONTAL or VERTICAL is treated as FEED by initView and
     * addItem.
     */
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;
    public static final int FEED = 2;

    // 弹层item点击事件
    public interface OnPopupItemClickListener {
        /**
         * position is the item's insertion index; id is the id of that PopupItem.
         */
        public void onItemClick(PopupWindowImpl popUpMenu, int position, int id);
    }

    // 上面的小三角形
    private View arrowUp;

    // 下面的小三角形
    private View arrowDown;

    // 弹层内容
    private ViewGroup itemContainer;

    // 记录弹层设置的菜单项数目
    protected int itemCount = 0;

    // 对齐方式
    private int animationMode;

    // 点击或长按监听器
    private OnPopupItemClickListener itemClickListener;

    // 记录弹层创建的类型
    private int popupType;

    // 触发弹层关闭时判断点击是否有效
    private boolean itemClicked;

    private PopupWindow.OnDismissListener dismissListener2;

    // Inflate view
    private LayoutInflater inflater;

    // Our items
    protected List<PopupItem> items = new ArrayList<PopupItem>();


    /**
     * The default type is HORIZONTAL.
     */
    public PopupWindowImpl(Context context){
        this(context, HORIZONTAL);
    }
    
    /**
     * 创建一个PopupWindowImpl
     * 
     * @param context
     *            context
     * @param type
     *            弹层类型(VERTICAL, HORIZONTAL or FEED)
     */
    public PopupWindowImpl(Context context, int type) {
        super(context);

        popupType = type;
        initView(context);
    }

    /**
     * 弹层初始化
     */
    private void initView(Context context) {
        // Inflate the layout for the popup type
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every popup layout must contain popup_container, arrow_up and arrow_down. FEED still
        // needs the arrows, because positionArrow hides them.
        if (popupType == HORIZONTAL) {
            contentView = inflater.inflate(R.layout.popup_horizontal, null);
        } else if (popupType == VERTICAL) {
            contentView = inflater.inflate(R.layout.popup_vertical, null);
        } else {
            contentView = inflater.inflate(R.layout.popup_feed, null);
        }
        // Find our container
        itemContainer = (ViewGroup) contentView.findViewById(R.id.popup_container);

        // Find the arrows
        arrowUp = contentView.findViewById(R.id.arrow_up);
        arrowDown = contentView.findViewById(R.id.arrow_down);
        // WRAP_CONTENT lets the manual measure in show() report the content's natural size.
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        this.setContentView(contentView);
    }

    /**
     * setContentView
     * 
     * @param layoutResId
     */
    public void setContentViewResource(int layoutResId) {
        // Only the content view changes. itemContainer and the arrows still point at the views
        // found by initView.
        View contentView = inflater.inflate(layoutResId, null);

        setContentView(contentView);
    }

    /**
     * Show only the content view.
     * 
     * @param anchor
     *            : Defines the view to which the PopupWindow should be pinned.
     */
    @Override
    public void show(View anchor) {
        // A null anchor shows nothing.
        if (anchor == null) {
            return;
        }

        // Configures the window first; this throws IllegalStateException if no content view is
        // set.
        show();

        // Set when the popup is dismissed by clicking an item rather than
        // by touching outside
        itemClicked = false;

        int[] location = new int[2];

        // Get the position of the anchor view
        anchor.getLocationOnScreen(location);

        // Get the anchor Rect
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());

        // Must manually measure the contentView to get real size
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight = contentView.getMeasuredHeight();
        int rootWidth = contentView.getMeasuredWidth();
        int screenWidth = anchor.getContext().getResources().getDisplayMetrics().widthPixels;

        // Calculate x-offset position
        int xOffset = 0;
        // When the popup would run past the right edge, the offset reduces to screenWidth -
        // rootWidth, clamped at 0. Screen 1080, popup 400, anchor left 900 gives 680.
        if (anchorRect.left + rootWidth > screenWidth) {
            xOffset = Math.max(anchorRect.left
                    - (rootWidth - anchor.getWidth() - (screenWidth - anchorRect.right)), 0);
        } else {
            // A popup wider than the anchor is centred on it and clamped at the left edge. Anchor
            // left 100 and width 80 with a popup 300 wide gives -10, which clamps to 0.
            if (rootWidth > anchorRect.width()) {
                xOffset = Math.max(anchorRect.left - (rootWidth - anchor.getWidth()) / 2, 0);
            } else {
                // A popup no wider than the anchor is centred over it.
                xOffset = anchorRect.left + (anchor.getWidth() - rootWidth) / 2;
                xOffset = Math.max(xOffset, 0);
            }
        }

        // Calculate y-offset position
        boolean isOnTop = false;
        int yOffset = 0;
        // The popup opens below the anchor unless the anchor's top is more than twice the popup
        // height from the screen top. With rootHeight 200, top 400 opens below and top 401 opens
        // above.
        if (anchorRect.top <= rootHeight * 2) {
            yOffset = anchorRect.bottom;
            isOnTop = false;
        } else {
            yOffset = anchorRect.top - rootHeight;
            isOnTop = true;
        }
        // The arrow x is relative to the popup's left edge, so the arrow points at the anchor's
        // centre.
        positionArrow(anchorRect.centerX() - xOffset, isOnTop);

        this.applyAnimationStyle(screenWidth, anchorRect.centerX(), isOnTop);

        // Show the popup menu
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    /**
     * position the arrow
     * 
     * @param xPos
     *            : position, pointing to the center of the view which was
     *            clicked
     * @param isOnTop
     *            : whether the popup is shown above the anchor (arrow pointing down)
     */
    private void positionArrow(int xPos, boolean isOnTop) {
        // FEED popups have no arrow at all.
        if (popupType == FEED) { // No arrow for feed style
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.GONE);
            return;
        }
        View arrowShow;
        View arrowHide;

        if (isOnTop) {
            arrowShow = arrowDown;
            arrowHide = arrowUp;
        } else {
            arrowShow = arrowUp;
            arrowHide = arrowDown;
        }

        arrowShow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrowShow
                .getLayoutParams();

        // Centres the arrow on xPos, using the width measured by the manual measure in show().
        param.leftMargin = xPos - arrowShow.getMeasuredWidth() / 2;

        // INVISIBLE, unlike GONE, keeps the hidden arrow's space in the layout.
        arrowHide.setVisibility(View.INVISIBLE);
    }

    /**
     * Set the animation mode to PopUpMenu.
     * 
     * @param animationMode
     *            ALIGN_LEFT, ALIGN_RIGHT, ALIGN_CENTER, ALIGN_AUTO
     */
    public void setAnimationMode(int animationMode) {
        // The value is read on each show(). The default 0 matches no ALIGN_* case, so no animation
        // style is set.
        this.animationMode = animationMode;
    }

    /**
     * Apply animation style to popup.
     * 
     * @param screenWidth
     *            screen width
     * @param requestedX
     *            distance from the left edge (in pixels)
     * @param onTop
     *            flag to indicate where the popup should be displayed. Set TRUE if displayed on top
     *            of anchor view and vice versa
     */
    private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // arrowUp's width serves for both arrows.
        int arrowPos = requestedX - arrowUp.getMeasuredWidth() / 2;

        switch (animationMode) {
            case ALIGN_LEFT:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
                        : R.style.Animations_PopDownMenu_Left);
                break;
            case ALIGN_RIGHT:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
                        : R.style.Animations_PopDownMenu_Right);
                break;
            case ALIGN_CENTER:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
                        : R.style.Animations_PopDownMenu_Center);
                break;
            case ALIGN_AUTO:
                // The screen is split into a left quarter, a middle half and a right quarter. At
                // width 1080: up to 270 is left, 271-809 is centre, and 810 or more is right.
                if (arrowPos <= screenWidth / 4) {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
                            : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth / 4 && arrowPos < screenWidth / 4 * 3) {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
                            : R.style.Animations_PopDownMenu_Center);
                } else {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
                            : R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }

    /**
     * 为弹层添加菜单项.
     * 
     * @param item
     */
    public void addItem(PopupItem item) {
        if (item == null) {
            return;
        }
        // Items are only ever appended, so position is both the index in items and the index in
        // itemContainer.
        final int position = itemCount;

        View itemView = null;
        if (popupType == VERTICAL) {
            itemView = inflater.inflate(R.layout.popup_vertical_item, null);
        } else if (popupType == HORIZONTAL) {
            itemView = inflater.inflate(R.layout.popup_horizontal_item, null);
        } else {
            itemView = inflater.inflate(R.layout.popup_feed_item, null);
        }
        itemView.setClickable(true);
        itemView.setFocusable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a click does nothing and does not dismiss.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(PopupWindowImpl.this, position,
                            getItem(position).getId());
                    if (getItem(position).isDismissOnClick()) {
                        // Set before dismiss() so that onDismiss skips the dismiss listener.
                        itemClicked = true;
                        dismiss();
                    }
                }
            }
        });

        TextView tv = (TextView) itemView.findViewById(R.id.text);
        // An icon id of 0 means no icon; an icon is placed left of the text.
        if (item.getIconRes() != 0) {
            tv.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
        }
        if (item.getText() != null) {
            tv.setText(item.getText());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A weight of 1 shares the container's space evenly among items when the container is a
        // LinearLayout.
        params.weight = 1.0f;
        itemView.setLayoutParams(params);

        itemContainer.addView(itemView, position);

        items.add(item);

        itemCount++;
    }

    @Override
    public void onDismiss() {
        // Dismissals caused by an item click skip the listener. show() resets itemClicked each
        // time.
        if (!itemClicked && dismissListener2 != null) {
            dismissListener2.onDismiss();
        }
    }

    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        // Kept for onDismiss, which is registered with the window.
        dismissListener2 = listener;
        popupWindow.setOnDismissListener(this);
    }

    public PopupItem getItem(int position) {
        // Throws IndexOutOfBoundsException for a position that was never added.
        return items.get(position);
    }

    public void setOnItemClickListener(OnPopupItemClickListener clickListener) {
        itemClickListener = clickListener;
    }
}
