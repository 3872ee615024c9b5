/*
 * Fragment activity base that puts any content view inside a shared wrapper layout holding a slide
 * view and a title bar, then offers setters that forward to that title bar. Each setContentView
 * overload first builds the wrapper through initContentLayout, so titleBar stays null until one of
 * them has run, and every title-bar setter depends on that order. Page enter, leave and destroy
 * are reported to TBS under the name given to setPageName, and the activity is registered with
 * AppForegroundStateManager from onStart until onStop. Sliding the SlideView away finishes the
 * activity, and a single reusable timed dialog serves as the progress indicator.
 */
package com.alibaba.aliedu.activity;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.setup.SetupUtil;
import com.alibaba.aliedu.activity.setup.settings.view.SetupTitleBar;
import com.alibaba.aliedu.fragment.ActionBarBaseFragment;
import com.alibaba.aliedu.modle.AliEduAccountModel;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.util.AppForegroundStateManager;
import com.alibaba.aliedu.util.ComponentNames;
import com.taobao.statistic.TBS;

public class AliEduActionBarBaseActivity extends FragmentActivity implements
SlideView.Callback, SetupTitleBar.OnTitleBarClickListener {
    public static final String KEY_TITLE_BACK = "AccountTitleBarBaseActivity.title_back";
    public static final String KEY_TITLE_INFO = "AccountTitleBarBaseActivity.title_info";
    public static final String KEY_TITLE_NEXT = "AccountTitleBarBaseActivity.title_next";

    protected SetupTitleBar titleBar ;
    private View contentRoot;
    private ViewGroup contentContainer ;
    private SlideView slideView;
    private Dialog progressDialog;
    private View titleBarBottomLine;

    private ActionBarBaseFragment actionBarFragment;

    /**
     * Starts as an empty string, so the TBS calls in onResume, onPause and onDestroy get a
     * non-null name even when setPageName is never called.
     */
    private String pageName = "";

    /**
     * Call this before onResume so that the TBS page created here has the same name that enter and
     * leave later report.
     */
    public void setPageName(String pageName){
    	this.pageName = ComponentNames.simplifyName(pageName);
    	TBS.Page.create(this.pageName);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides the new screen in from the left over a still background; onBackPressed plays the
        // matching slide_left_exit.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.no_slide);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed can throw IllegalStateException when fragment transactions are no
        // longer allowed; the exception is swallowed, and the exit animation is then skipped.
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.no_slide,
                    R.anim.slide_left_exit);
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Inflates the wrapper with no parent and caches its slide view, content container and title
     * bar, hides the title bar's bottom line and wires both callbacks to this activity. Every
     * setContentView call runs it again, so a second call replaces the earlier wrapper and
     * everything cached from it.
     */
    private void initContentLayout() {
        contentRoot = getLayoutInflater().inflate(
                R.layout.edu_action_bar_activity_layout, null);
        slideView = (SlideView) contentRoot.findViewById(R.id.slide_view);
        contentContainer = (ViewGroup) contentRoot.findViewById(R.id.view_content);
        titleBar = FileTypeUtils.findChildView(contentRoot, R.id.title_bar);
        titleBar.setOnTitleBarClickListener(this);
        titleBarBottomLine = titleBar.findViewById(R.id.top_bottom_line);
        titleBarBottomLine.setVisibility(View.GONE);

        slideView.setCallback(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        initContentLayout();

        // The layout is inflated without a parent and put in the container; the wrapper, not this
        // layout, becomes the window content.
        View contentView = getLayoutInflater().inflate(layoutResID, null);
        contentContainer.addView(contentView);
        super.setContentView(contentRoot);
    }

    @Override
    public void setContentView(View view) {
        initContentLayout();
        contentContainer.addView(view);
        super.setContentView(contentRoot);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        initContentLayout();
        contentContainer.addView(view, params);
        super.setContentView(contentRoot);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }



    public void setTitleIds(int backResID, int infoResID, int nextResID) {
        titleBar.setTitleResIds(backResID, infoResID, nextResID, this);
    }

    public void setTitleTexts(String backStr, String infoStr, String nextStr) {
        titleBar.setTitles(backStr, infoStr, nextStr, this);
    }
    public void setTitleTextsWithNext(String backStr, String infoStr, String nextStr,String leftNextStr) {
        titleBar.setTitlesWithLeftNext(backStr, infoStr, nextStr, leftNextStr, this);
    }
    public void setTitleBarFlag(boolean flag) {
        titleBar.setNextEnabled(flag);
    }
    public void setTitleBarSubtitle(String str) {
        titleBar.setTitleText(str);
    }

    public void showTitleBar() {
        titleBar.setVisibility(View.VISIBLE);
    }

    public void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }


    /**
     * The title bar's back item goes through onBackPressed, so it gets the same exception guard
     * and exit animation as the hardware back key.
     */
    @Override
    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Does nothing here; subclasses such as CorpImageActivity override it to act on the next item.
     */
    @Override
    public void onNextClick(View v) {

    }
    @Override
    public void onLeftNextClick(View v){
    	
    }
    
    /**
     * Each of these setters only forwards to the title bar. The SetupTitleBar method it calls
     * decides which item changes, not the setter's own name.
     */
    public void setTitleBarLeftText(String text){
    	titleBar.setBackText(text);
    }
    
    public void setTitleBarRightText(String text){
    	titleBar.setBackTextPlain(text);
    }
    
    public void setTitleBarLeftResId(int resId){
    	titleBar.setBackPlaceholder(resId);
    }

    public void setTitleBarNextVisible(boolean visible){
        titleBar.setBackVisible(visible);
    }
    
    public void setTitleBarLeftIcon(Drawable drawable){
    	titleBar.setNextIcon(drawable);
    }
    
    public void setTitleBarRightIcon(Drawable drawable){
    	titleBar.setLeftNextIcon(drawable);
    }
    
    public void setTitleBarAnimation(Animation anima){
    	titleBar.setNextAnimation(anima);
    }
    
    public void setTitleBarRightResId(int resId){
    	titleBar.setNextIconRes(resId);
    }
    
    public void setTitleBarItemEnabled(int resId, boolean enable){
    	titleBar.setBackIconRes(resId, enable);
    }
    
    /**
     * Always sets the background. When isDark is false it also switches the back item to the
     * edu_back_light_selected drawable and the title color to white; when isDark is true nothing
     * else changes.
     */
    protected void setTitleBarBackgroundStyle(int resId, boolean isDark){
    	titleBar.setBackgroundResource(resId);
    	if(!isDark){
    		setTitleBarItemEnabled(R.drawable.edu_back_light_selected, true);
    		titleBar.setTitleColor(R.color.white);
    	}
    }
    
    
    /**
     * Returns only the title bar's next button, not the whole bar.
     */
    public View getTitleBar() {
        return titleBar.getNextButton();
    }

    /**
     * By default a slide may start anywhere; CorpImageActivity returns false to turn sliding off.
     */
    @Override
    public boolean canSlide(float start_x, float start_y) {
        return true;
    }

    @Override
    public void onSlideStart() {
    }

    /**
     * Only a dismissed SlideView ends the activity. The window transition is set to none, so no
     * second animation plays after the slide.
     */
    @Override
    public void onViewDissmissed(View view) {
        if (view instanceof SlideView) {
            this.finish();
            this.overridePendingTransition(0, 0);
        }
    }

    /**
     * Same effect as setTitleBarFlag: it enables or disables the next item and does not change the
     * bar's visibility.
     */
    public void setTitleBarVisibleFlag(boolean isVisible) {
        titleBar.setNextEnabled(isVisible);
    }

    /**
     * Fetched on each call from the app-wide ModelManager keyed by Email.instance; nothing is
     * cached here.
     */
    public AliEduAccountModel getAccountModel() {
        return ModelManager.getInstance(Email.instance).getAccountModel();
    }

    public void showProgress(boolean visible) {
        showProgress(visible, null);
    }

    public void showProgress(boolean visible, String msg) {
        showProgressDialog(visible, msg, 3 * 1000);
    }


    /**
     * Keeps one dialog. The first visible call creates it through SetupUtil.showTimedDialog with
     * msg and the timeout. Later visible calls only re-show that same dialog and ignore the new
     * msg and timeout. Hiding dismisses it and clears the field, so the next show builds a fresh
     * dialog. Any exception, such as showing on a window that is going away, is swallowed.
     */
    public void showProgressDialog(boolean visible, String msg, int secondsToDissmiss) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = SetupUtil.showTimedDialog(this, msg,
                            secondsToDissmiss);
                } else {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with leave in onPause, so each visible stretch is reported once under the current
        // pageName.
        TBS.Page.enter(pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TBS.Page.leave(pageName);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Registration runs from onStart to onStop; unregistering happens before super.onStop, in
        // the reverse order of onStart.
        AppForegroundStateManager.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        AppForegroundStateManager.getInstance().unregister(this);
        super.onStop();
    }    

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TBS.Page.destroy(pageName);
    }
    
    /**
     * A background thread waits 200 ms and then asks the input method manager to show the keyboard
     * on the UI thread. If that thread is interrupted, the keyboard is not requested.
     */
    public void showSoftInput(final View view){
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(200);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.showSoftInput(view, 0);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
    }
    

	/**
	 * Uses the view's application window token, so the view must be attached to a window when this
	 * is called.
	 */
	public void closeSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
}
