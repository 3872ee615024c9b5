/*
 * Hosts a WebView that loads the URL passed in the launching intent, with an optional title.
 * start24 builds that intent, and onCreate configures JavaScript, zoom, progress display, error
 * and SSL handling. It also exposes a JsObject to page scripts as "androidNativeCaller", letting
 * the page play, pause and restart a bundled audio clip and trigger back navigation. The
 * activity's onResume, onStop and onDestroy forward to JsObject, which pauses the audio on stop,
 * restarts it on resume if it was playing, and releases it on destroy.
 */
package com.alibaba.aliedu.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.android.shared.reflect.ReflectUtils;

import java.lang.reflect.Method;

public class WebAppActivity extends AliEduActionBarBaseActivity {
    private static final String TITLE_KEY = "title";

    private static final String URL_EXTRA_KEY = "url";

    private WebView webView;
    private ProgressBar progressBar;
    private View errorView;

    /**
     * A null title makes onCreate hide the title bar. onCreate reads both extras through
     * getExtras, so the activity expects to be launched with them.
     */
    public static void start24(String title, String url, Activity activity) {
        Intent intent = new Intent(activity, WebAppActivity.class);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(URL_EXTRA_KEY, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(WebAppActivity.class.getSimpleName());
        setContentView(R.layout.aliedu_web_app_activity);
        String title = getIntent().getExtras().getString(TITLE_KEY);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        if (title != null){
            setTitleTexts(null, getIntent().getExtras().getString(TITLE_KEY), null);
        }else{
            hideTitleBar();
        }
        errorView = FileTypeUtils.findNonNullView(this, R.id.rl_error);
        webView = FileTypeUtils.findNonNullView(this, R.id.web_app_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Remote debugging of web contents is enabled only in debug mode on API 19 and above,
        // through reflection; any failure is printed and ignored.
        if (Email.debugMode && Build.VERSION.SDK_INT >= 19) {
            try {
                Method method = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                method.invoke(this, Boolean.TRUE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        // On API levels above 10, on-screen zoom buttons are shown only when the device lacks
        // multitouch, set through reflection.
        if(Build.VERSION.SDK_INT > 10) {
            boolean multitouchSupported = getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
            ReflectUtils.invokeMethod(WebSettings.class, settings, "setDisplayZoomControls", new Class<?>[]{ Boolean.TYPE }, new Object[]{Boolean.valueOf(!multitouchSupported)});
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // 拒绝无效证书
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setMax(100);
                if (progress < 100){
                    if (progressBar.getVisibility() == View.GONE){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }else{
                    progressBar.setProgress(100);
                    Animation animation = AnimationUtils.loadAnimation(WebAppActivity.this, R.anim.edu_webview_progress);
                    progressBar.startAnimation(animation);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        jsObject = new JsObject(this);
        // Page scripts reach the JsObject methods marked with JavascriptInterface through this
        // name.
        webView.addJavascriptInterface(jsObject, "androidNativeCaller");
        webView.getSettings().setSavePassword(false);
        webView.loadUrl(getIntent().getExtras().getString(URL_EXTRA_KEY));
        if (Email.debugMode){
            Log.d(getClass().getSimpleName(), "url = " + getIntent().getExtras().getString(URL_EXTRA_KEY));
        }
        // Enter transition, paired with the exit transition in onBackPressed.
        overridePendingTransition(R.anim.slide_left_enter, R.anim.no_slide);
    }

    private JsObject jsObject;

    @Override
    protected void onResume() {
        super.onResume();
        jsObject.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        jsObject.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        jsObject.onDestroy();
    }

    /**
     * Owns the audio player. mIsPlaying records whether the clip was playing when the activity
     * stopped, so onResume can restart it.
     */
    private static class JsObject{

        private Context mContext;

        private MediaPlayer mMediaPlayer;

        private boolean mIsPlaying;

        public JsObject(Context context){
            this.mContext = context;
            // MediaPlayer.create returns null on failure; the script-facing methods check for null
            // before using the player.
            mMediaPlayer = MediaPlayer.create(context, R.raw.eye_exercise);
        }

        public void onResume(){
            if (mIsPlaying){
                playNativeMusic();
            }
        }

        public void onStop(){
            // The state is captured before pausing, because after the pause isPlaying reports
            // false.
            mIsPlaying = mMediaPlayer.isPlaying();
            stopNativeMusic();
        }

        public void onDestroy() {
            if(mMediaPlayer != null) {
                mMediaPlayer.release();
                // Nulling the player turns later script calls into no-ops through their null
                // checks.
                mMediaPlayer = null;
            }
        }

        /**
         * WebView calls interface methods on a background thread, so the back press is posted to
         * the UI thread.
         */
        @JavascriptInterface
        public void onBackPressed(){
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((WebAppActivity)mContext).onBackPressed();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void playNativeMusic() {
            if(mMediaPlayer != null) {
                mMediaPlayer.start();
            }

        }

        @JavascriptInterface
        public void stopNativeMusic() {
            if(mMediaPlayer != null) {
                mMediaPlayer.pause();
            }

        }

        /**
         * Rewinds to the start and starts playback again if it was paused.
         */
        @JavascriptInterface
        public void replayNativeMusic() {
            if(mMediaPlayer != null) {
                mMediaPlayer.seekTo(0);
                if(!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }

            }
        }
    }

    @Override
    public boolean canSlide(float x, float y) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Plays the exit slide that mirrors the enter transition set in onCreate.
        super.onBackPressed();
        overridePendingTransition(R.anim.no_slide, R.anim.slide_left_exit);
    }
}
