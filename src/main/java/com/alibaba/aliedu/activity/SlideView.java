/*
 * Hosts a single content child and lets a rightward horizontal drag that begins within the left
 * edge region slide that child, drawing a shadow strip along the child's left edge as it moves.
 * onInterceptTouchEvent decides from the down position, the Callback and the touch slop whether a
 * gesture becomes a drag. Once dragging, onTouchEvent moves the child's translationX, and on
 * release it picks animateDismiss or animateToOrigin from the fling velocity and the distance
 * travelled. contentOffset mirrors the child's translation so that dispatchDraw can place the
 * shadow. The child reference comes from the hierarchy-change listener registered in init, so a
 * child must be added before any slide starts.
 */
package com.alibaba.aliedu.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.alibaba.aliedu.AppAttrs;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.view.SolidColorDrawable;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * this view was used for slide back
 *
 */
public class SlideView extends FrameLayout implements ViewGroup.OnHierarchyChangeListener {

    /**
     *  滑动返回的几种模式
     *  SLIDE_MODE_SWITCH：滑出动画结束后回调退出
     *  SLIDE_MODE_DISMISS：直接回调退出
     */
    public static final int SLIDE_MODE_SWITCH = 1;
    /**
     * Any mode value other than SLIDE_MODE_DISMISS takes the animated slide-out path in
     * animateDismiss.
     */
    public static final int SLIDE_MODE_DISMISS = 2;

    /**
     * Compared against the result of getLayoutDimension in the attribute constructor, so the edge
     * region attribute can be given as match_parent or wrap_content.
     */
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

    @Deprecated
    public static final int DEPRECATED_MATCH_PARENT = ViewGroup.LayoutParams.FILL_PARENT;

    private static final String TAG = "SlideView";
    /**
     * Gates the Log.d calls throughout this class; the Log.v call in onTouchEvent is not gated by
     * it.
     */
    private static final boolean FLAG_ENABLED = true;
    /**
     * 滑动捕捉过程中最大速度
     */
    private static final int MAX_FLING_VELOCITY_DP = 2000;

    /**
     * 滑动捕捉阈值，如果速度高于此值，则能够关闭页面
     */
    private static final float ESCAPE_VELOCITY_DP = 100;

    /**
     * 滑动捕捉过程中最大动画持续时间
     */
    private static final int MAX_SNAP_DURATION = 600;

    /**
     * 可以侦测到滑动手势的边缘宽度
     */
    private static final int DEFAULT_EDGE_REGION = 15;


    /**
     * 阴影宽度值
     */
    private static final int SHADOW_WIDTH_DP = 12;

    /**
     * 从边缘滑动时的最大滑动范围
     */
    private static final int EDGE_DRAG_OFFSET_DP = 60;


    /** 边缘滑动触发范围 */
    private int slideEdgeRegion = DEFAULT_EDGE_REGION;

    /** 是否开启滑动返回功能，默认false */
    private boolean slideEnabled = false;

    private float downX;           // 滑动判定的过程中开始的X坐标
    private float downY;        // 滑动判定的过程中开始的Y坐标
    /**
     * The drag and animation updates keep this equal to the child's translationX, so the shadow in
     * dispatchDraw follows the child's left edge; it is reset to 0 on each down.
     */
    private float contentOffset = 0;     //整个视图与X轴之间的偏移量
    private boolean dragging;           // 是否开始拖动
    private boolean canSlide;           // 是否能够滑动
    /**
     * Filled from the paging touch slop; horizontal or vertical travel must reach it before a
     * gesture is judged.
     */
    private float touchSlop;            // 滑动灵敏度阈值
    /**
     * Scales the dp velocity constants into pixels per second when the finger is lifted.
     */
    private float density;             // 屏幕像素密度

    private int slideMode = SLIDE_MODE_DISMISS;    // 滑动返回的模式，默认为直接退出
    /**
     * Set by onChildViewAdded, so it holds the most recently added child.
     */
    private View contentView;                           // view content container

    /** 出现向右滑动时的阴影效果和遮罩效果 */
    private Drawable shadowDrawable;
    private Drawable scrimDrawable;
    private int shadowWidth; // 阴影宽度


    /**
     * Pixel form of EDGE_DRAG_OFFSET_DP; for a drag flagged by startsInEdgeRegion, travel below it
     * leaves the child in place and travel beyond it moves the child by the travel minus half this
     * value.
     */
    private int overscrollThreshold;

    private VelocityTracker velocityTracker;            // 获取速度工具Velocity（速度）的追踪和获取

    /**
     * True when the down X is greater than slideEdgeRegion; onTouchEvent then applies the
     * overscrollThreshold dead zone.
     */
    private boolean startsInEdgeRegion = false;     // 滑动的起始点是否在边缘触发范围之外

    /**
     * Quintic ease-out (t-1)^5+1: it runs from 0 at t=0 to 1 at t=1 and is fastest at the start,
     * so at t=0.5 it is already 1-0.03125=0.96875.
     */
    private static final Interpolator DECELERATE_QUINT = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }

    };

    /**
     * An instance created in code starts with sliding disabled until setSlideEnabled(true), uses
     * dismiss mode, and gets the default edge region converted from dp.
     */
    public SlideView(Context context) {
        super(context);
        slideEdgeRegion = dpToPx(DEFAULT_EDGE_REGION);
        init();
    }

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The code reads attributes by position: 0 is the enabled flag, 1 the edge region, 2 the
        // slide mode, so these indices assume that order in AppAttrs.Styleable.SlideView.
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.SlideView);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int sw = metrics.widthPixels;
        slideEnabled = a.getBoolean(0, false);
        slideMode = a.getInt(2, SLIDE_MODE_DISMISS);
        // getLayoutDimension returns a pixel size, or MATCH_PARENT or WRAP_CONTENT for those enum
        // values, and defaults to the screen width when the attribute is absent.
        slideEdgeRegion = a.getLayoutDimension(1, sw);

        // match_parent makes the whole screen width a valid start region; wrap_content falls back
        // to the dp default, e.g. 15dp at density 2.0 gives 30px.
        if (slideEdgeRegion == MATCH_PARENT || slideEdgeRegion == MATCH_PARENT) {
            slideEdgeRegion = sw;
        } else if (slideEdgeRegion == WRAP_CONTENT) {
            slideEdgeRegion = dpToPx(DEFAULT_EDGE_REGION);
        }

        a.recycle();
        init();
    }

    /**
     * 初始化相关参数
     */
    void init() {
        // Shared by both constructors: it reads the touch slop and density, then loads the shadow
        // drawable. If that load throws, the drawable is left null, which only suppresses the
        // shadow in dispatchDraw. It then converts the shadow width and overscroll threshold from
        // dp, and registers this view as its own hierarchy listener so contentView tracks the
        // added child.
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledPagingTouchSlop();
        density = getContext().getResources().getDisplayMetrics().density;
        scrimDrawable = new SolidColorDrawable(0xFF000000);
        try {
            shadowDrawable = getContext().getResources().getDrawable(R.drawable.new_slider_shadow);
        } catch (Exception e) {
            Log.e(TAG, "get drawable failed, e = " + e.getMessage());
            shadowDrawable =null;
        }
        shadowWidth = dpToPx(SHADOW_WIDTH_DP);
        overscrollThreshold = dpToPx(EDGE_DRAG_OFFSET_DP);
        setOnHierarchyChangeListener(this);
    }

    /**
     * 转换成像素单位
     * @param dp
     * @return
     */
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 15dp gives 22.5+0.5, truncated to 23px.
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }


    /**
     * Accepts a child only while the layout is empty and throws otherwise; super.addView triggers
     * onChildViewAdded, which sets contentView.
     */
    public void addContentView(View v, int index, FrameLayout.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException(
                    "Can't add more than 2 views to a SlideView");
        }

        super.addView(v, index, params);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * 获取内容宽度
     * @return
     */
    private int measureContentWidth() {
        // Uses this layout's own measured width, not the child's, as the width for a full slide
        // and as the divisor when computing durations.
        return getMeasuredWidth();
    }

    /**
     * The default callback allows sliding from any point and ignores start and dismissal, so the
     * view works before setCallback is called.
     */
    private Callback callback = new Callback() {

        @Override
        public boolean canSlide(float downX, float downY) {
            return true;
        }

        @Override
        public void onViewDissmissed(View view) {

        }

        @Override
        public void onSlideStart() {

        }
    };

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Pixel value, compared directly against the raw screen X of the down event.
     */
    public void setSlideEdgeRegion(int slideEdgeRegion) {
        this.slideEdgeRegion = slideEdgeRegion;
    }

    public boolean isSlideEnabled() {
        return slideEnabled;
    }

    public float getSlideEdgeRegion(){
        return slideEdgeRegion;
    }

    /**
     * Checked at the top of onInterceptTouchEvent and onTouchEvent; turning it off mid-drag makes
     * onTouchEvent fall through to the FrameLayout handling.
     */
    public void setSlideEnabled(boolean slideEnabled) {
        this.slideEnabled = slideEnabled;
    }

    /**
     * 创建一个X方向位移的动画
     * @param target
     * @param endTranslation
     * @return
     */
    private ObjectAnimator createTranslationAnimator(View target, float endTranslation) {
        // Animates the nineoldandroids translationX property of target from its current value to
        // endTranslation.
        return ObjectAnimator.ofFloat(target, "translationX", endTranslation);
    }

    /**
     * 返回原始位置
     * @param velocity
     */
    public void animateToOrigin(float velocity) {
        final View content = contentView;
        ObjectAnimator oa = createTranslationAnimator(content, 0);
        final int width = measureContentWidth();

        // The duration comes from a distance of half the width, adjusted by the eased ratio of the
        // current offset. For width 1000 and translation 300, the ratio is 0.3, the influence
        // about -0.094 and the distance about 453. At 5000 px/s that gives 4 * round(90.6) = 364
        // ms; at zero velocity it gives 0.3 * 600 = 180 ms.
        final int halfWidth = width / 2;
        final int translation = (int) ViewHelper.getTranslationX(content);
        float distanceInfluenceForSnapDuration = distanceInfluenceForSnapDuration(Math.min(1f,
                1.0f * Math.abs(translation) / width));
        float distance = halfWidth + halfWidth
                * distanceInfluenceForSnapDuration;
        int duration = 0;
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
        } else {
            final float pageDelta = (float) Math.abs(translation) / width;
            duration = (int) (pageDelta * MAX_SNAP_DURATION);
        }
        // Clamped to 0..600 ms, so a slow release never runs longer than MAX_SNAP_DURATION.
        duration = Math.max(0, Math.min(duration, MAX_SNAP_DURATION));
        if (FLAG_ENABLED) {
            Log.d(TAG, "snap child duration = " + duration);
        }
        oa.setInterpolator(DECELERATE_QUINT);
        oa.setDuration(duration);
        // Each frame copies the child's translation into contentOffset so the shadow follows it
        // back to 0; an exception here is logged instead of escaping the frame callback.
        oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    final float child = ViewHelper.getTranslationX(content);
                    setContentOffset(child);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        oa.start();
    }

    /**
     * Maps a ratio in 0..1 to sin((f-0.5)*0.15π), about -0.233 to 0.233, so the snap distance used
     * by both animations ranges from about 0.38 to 0.62 of the width.
     */
    float distanceInfluenceForSnapDuration(float f) {
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, and the shadow goes over them in the strip just left of the child's
        // edge, from contentOffset - shadowWidth to contentOffset, over the full height; at offset
        // 0 the strip lies wholly to the left of the view.
        super.dispatchDraw(canvas);

        final int contentHeight = getHeight();
        if (shadowDrawable != null) {
            shadowDrawable.setBounds((int) (contentOffset - shadowWidth), 0,
                    (int) contentOffset, contentHeight);
            shadowDrawable.draw(canvas);
        }
    }


    /**
     * With a callback in SLIDE_MODE_DISMISS, this reports dismissal at once without moving the
     * child. Otherwise it slides the child a full width to the right and reports dismissal when
     * the animation ends.
     */
    @SuppressLint("NewApi")
    public void animateDismiss(float velocity) {
        if (callback != null && slideMode == SLIDE_MODE_DISMISS) {
            callback.onViewDissmissed(this);
        } else {
            final View content = contentView;
            // Both branches pass through Math.abs, so the target is the positive width and the
            // child leaves off the right side.
            float edge = Math.abs(velocity < 0 || (velocity == 0 && ViewHelper.getTranslationX(content)< 0) ? -measureContentWidth() : measureContentWidth());
            if (velocity == 0 && ViewHelper.getTranslationX(content) == 0) {
                edge = Math.abs(edge);
            }
            final int width = measureContentWidth();
            final int halfWidth = width / 2;
            // The remaining travel to the right edge drives the duration: width 1000 and
            // translation 600 leave 400, so at zero velocity the slide lasts 0.4 * 600 = 240 ms.
            int distanceToEdge = (int) (width - ViewHelper.getTranslationX(content));
            float distanceInfluenceForSnapDuration = distanceInfluenceForSnapDuration(Math.min(1f,
                    1.0f * Math.abs(distanceToEdge) / width));
            float distance = halfWidth + halfWidth
                    * distanceInfluenceForSnapDuration;

            int duration = 0;

            velocity = Math.abs(velocity);
            if (velocity > 0) {
                duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
            } else {
                final float pageDelta = (float) Math.abs(distanceToEdge) / width;
                duration = (int) (pageDelta * MAX_SNAP_DURATION);
            }
            duration = Math.min(duration, MAX_SNAP_DURATION);
            final ObjectAnimator oa = createTranslationAnimator(content, edge);
            oa.setInterpolator(DECELERATE_QUINT);
            oa.setDuration(duration);
            // Dismissal is reported only after the slide-out finishes, and the callback receives
            // this SlideView rather than the child.
            oa.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (callback != null) {
                        callback.onViewDissmissed(SlideView.this);
                    }
                }
            });
            // Keeps contentOffset in step with the child on every frame so the shadow travels with
            // it off screen.
            oa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    final float child = ViewHelper.getTranslationX(content);
                    setContentOffset(child);
                }
            });
            oa.start();
        }
    }

    /**
     * Shifts the event into raw screen coordinates before feeding the tracker and then restores
     * it. Velocities are therefore measured in the same raw space used for downX, while the event
     * passed on keeps its local coordinates.
     */
    private void addVelocitySample(MotionEvent event) {
        float dx = event.getRawX() - event.getX();
        float dy = event.getRawY() - event.getY();
        event.offsetLocation(dx, dy);
        velocityTracker.addMovement(event);
        event.offsetLocation(-dx, -dy);
    }

    /**
     * 回收和销毁VelocityTracker
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * 检测触屏事件，判断是否要拦截TouchEvent
     * @param event
     * @return
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When sliding is disabled, the FrameLayout default decides and none of the slide state is
        // touched.
        if (!slideEnabled) {
            if (FLAG_ENABLED) {
                Log.d(TAG, "can not slide, for slide switcher is not open!");
            }
            return super.onInterceptTouchEvent(event);
        }

        int action = event.getAction();
        if (FLAG_ENABLED) {
            Log.d(TAG, "onInterceptTouchEvent action = " + action);
        }

        // Raw screen coordinates are used throughout, so slideEdgeRegion is measured from the
        // screen's left edge, not this view's.
        final float x = event.getRawX();
        final float y = event.getRawY();
        switch (action) {
            // 响应事件，按下
            case MotionEvent.ACTION_DOWN: {
                // A new down resets the gesture, zeroes contentOffset and reuses any tracker still
                // held. With a 30px region, a down at raw X 20 can slide if the callback agrees,
                // while one at X 40 cannot.
                dragging = false;
                canSlide = false;
                contentOffset = 0;
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.clear();
                addVelocitySample(event);
                // 记录滑动开始的X坐标值
                downX = x;
                downY = y;

                // 判断滑动是否起始于边缘范围之外
                startsInEdgeRegion = downX > slideEdgeRegion;
                // 判断是否可以滑动，必须是在边缘范围内滑动
                canSlide = callback.canSlide(event.getRawX(), event.getRawY()) && downX <= slideEdgeRegion;
                if (FLAG_ENABLED) {
                    Log.d(TAG, "X = " + x + " mSlideEdgeRegion = " + slideEdgeRegion + " mCallback.canSlide(" + event.getRawX() + "," + event.getRawY() + ")=" + callback.canSlide(event.getRawX(), event.getRawY()));
                    Log.d(TAG, "mDownX = " + downX + " mSlideEdgeRegion = " + slideEdgeRegion + " mCanSlider = " + canSlide + " mTouchSlop = " + touchSlop);
                }
                break;
            }
            // 响应事件，松开
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // An up or cancel seen here ends a candidate gesture that never became a drag, and
                // frees the tracker.
                dragging = false;
                canSlide = false;
                recycleVelocityTracker();
                break;
            }
            // 响应事件，移动
            case MotionEvent.ACTION_MOVE: {
                // Only undecided candidates are examined. Vertical travel of at least the slop
                // that exceeds horizontal travel cancels the candidate; rightward travel of at
                // least the slop that exceeds vertical travel starts a drag. With a 16px slop, a
                // move of (20, 5) starts dragging, (-20, 5) does neither, and (5, 20) cancels.
                if (canSlide && !dragging) {
                    addVelocitySample(event);
                    final float deltaX = x - downX;
                    final float deltaY = y - downY;
                    // 如果侦测到不能滑动，置为false
                    if (Math.abs(deltaY) >= touchSlop
                            && Math.abs(deltaY) > Math.abs(deltaX)) {
                        // too much y delta. to be a slide.
                        canSlide = false;
                        if (FLAG_ENABLED) {
                            Log.d(TAG, "mCanSlider = false); for deltaY > deltaX");
                        }
                    } else if (deltaX >= touchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                        if (callback != null) {
                            callback.onSlideStart();
                        }
                        // We don't want the parent ScrollView/ListView to try
                        // and handle touch event (causing jank)
                        requestDisallowInterceptTouchEvent(true);
                        dragging = true;
                        if (FLAG_ENABLED) {
                            Log.d(TAG, "mDragging = " + dragging);
                        }
                        // Rebases downX by the child's current translation so that onTouchEvent's
                        // deltaX equals the wanted translation, and the slop already travelled is
                        // not applied as a jump.
                        downX = x - ViewHelper.getTranslationX(contentView);
                    }
                }
                break;
            }
            // 响应事件，不处理
            default: {
                // Any other action, such as an extra pointer going down, drops the candidate; a
                // drag already in progress keeps dragging set.
                canSlide = false;
                if (FLAG_ENABLED) {
                    Log.d(TAG, "can only process event0, 2, 1, 3. current event is " + action + ", not process!!!");
                }
            }
        }
        // Returning true once dragging takes the rest of the gesture from the child, which
        // receives a cancel, and routes later events to onTouchEvent.
        return dragging || super.onInterceptTouchEvent(event);
    }

    /**
     * 这是一个比较核心的方法，只有拦截到这确定的动作之后，此会方法就执行触屏之后要触发的方法
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean toFinish = false;
        // Slide handling runs only after onInterceptTouchEvent has set both canSlide and dragging;
        // otherwise the FrameLayout default result is returned.
        if (slideEnabled && canSlide && dragging) {
            addVelocitySample(event);
            int action = event.getAction();
            if (FLAG_ENABLED) {
                Log.d(TAG, "onTouchEvent action = " + action);
            }

            final float x = event.getRawX();
            switch (action) {
                case MotionEvent.ACTION_MOVE: {
                    // deltaX is the finger's travel since the rebased downX, clamped at 0 so the
                    // child never moves left of its resting place.
                    float deltaX = x - downX;
                    Log.v(TAG, "deltaX = " + deltaX);
                    deltaX = deltaX < 0 ? 0 : deltaX;
                    float offset;
                    // With a 120px threshold, travel of 100 leaves the child at 0 and travel of
                    // 200 puts it at 200 - 60 = 140.
                    if (startsInEdgeRegion) {
                        if (deltaX < overscrollThreshold) {
                            offset = 0;
                        } else {
                            offset = deltaX
                                    - (overscrollThreshold / 2);
                        }
                    } else {
                        offset = deltaX;
                    }

                    // contentOffset and the child's translation get the same value so the shadow
                    // drawn in dispatchDraw lines up with the child.
                    setContentOffset(offset);
                    ViewHelper.setTranslationX(contentView, offset);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is computed in pixels per second and capped at 2000dp/s; at density
                    // 2 the cap is 4000 px/s and the escape speed 200 px/s.
                    final float maxVelocity = MAX_FLING_VELOCITY_DP
                            * density;
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                    final float escapeVelocity = ESCAPE_VELOCITY_DP
                            * density;
                    final float velocity = velocityTracker.getXVelocity();
                    final float perpendicularVelocity = velocityTracker.getYVelocity();
                    if (FLAG_ENABLED) {
                        Log.d(TAG, "mContentContainer.getTranslationX() = " + ViewHelper.getTranslationX(contentView) + " velocity = " + velocity + " " +
                                "escapeVelocity = " + escapeVelocity + " perpendicularVelocity = " + perpendicularVelocity);
                    }

                    /**
                     * 判断取消滑动还是滑动并完成
                     */
                    //1.根据移动距离来判断是继续滑动还是返回
                    boolean dismiss = ViewHelper
                            .getTranslationX(contentView) >= getContext()
                            .getResources().getDisplayMetrics().widthPixels / 2;
                    //2.速度超过阈值且横向速度大于纵向速度时视为快速滑动
                    boolean fling = Math.abs(velocity) > escapeVelocity
                            && Math.abs(velocity) > Math.abs(perpendicularVelocity);
                    // A fling, faster than the escape speed and more horizontal than vertical, is
                    // decided by direction alone. Otherwise a child moved at least half the screen
                    // width, not this view's width, is dismissed, and anything less springs back.
                    // On a 1080px screen, a slow release at translation 600 dismisses and one at
                    // 400 returns.
                    if (fling) {
                        // 快速滑动：向右则完成滑动，否则返回原位
                        if (velocity > 0) {
                            animateDismiss(velocity);
                        } else {
                            animateToOrigin(velocity);
                        }
                    } else if (dismiss) {
                        // 滑到右边了，划动手势完成
                        animateDismiss(0);
                    } else {
                        animateToOrigin(velocity);
                    }
                    // The tracker is freed here because, once dragging, the up event no longer
                    // passes through onInterceptTouchEvent.
                    recycleVelocityTracker();
                    break;
                }
            }
            // Every event that reaches this branch is consumed, including actions the switch does
            // not list.
            toFinish = true;
        } else {
            toFinish = super.onTouchEvent(event);
        }
        return toFinish;
    }

    /**
     * 记录内容视图的偏移量并重绘阴影
     * @param offset
     */
    private void setContentOffset(final float offset) {
        // Invalidates only when the offset changes, since redrawing is what repositions the shadow
        // in dispatchDraw.
        if (contentOffset != offset) {
            contentOffset = offset;
            invalidate();
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // The newest child becomes the sliding content; removal leaves the reference unchanged.
        contentView = child;
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {

    }


    // ==================================================================================

    /**
     *  回调函数
     *
     */
    public interface Callback {

        /**
         * 是否响应滑动事件
         */
        boolean canSlide(float x, float y);

        /**
         * 滑动起始动作
         */
        void onSlideStart();

        /**
         * 响应滑动退出操作
         */
        void onViewDissmissed(View view);

    }
}
