/*
 * A title bar layout that finds back, title, next and left-next TextViews by id after inflation
 * and forwards their taps to one OnTitleBarClickListener. Setters toggle each view's visibility
 * from the text passed in, and setBackText also picks the back icon. When only back and title are
 * showing, onMeasure caps their widths at one third and two thirds of the free width. onLayout
 * then packs both views to the left if the title's midpoint would pass the bar's centre. Taps on
 * next are throttled for one second by a Timer that clears a shared volatile flag.
 */
package com.alibaba.aliedu.activity.setup.settings.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.aliedu.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 设置、详情界面的titilebar
 * 
 */
public class SetupTitleBar extends RelativeLayout implements View.OnClickListener {

	/**
	 * Set on the UI thread when next is tapped and cleared by a Timer thread one second later;
	 * volatile so the UI thread sees the reset.
	 */
	private volatile boolean animating;
	private TextView backButton;
	private TextView nextButton;
	private TextView leftNextButton;
	private TextView titleText;
	/**
	 * Optional animation played on the next button for each accepted tap; null skips it.
	 */
	private Animation animation;
	private OnTitleBarClickListener clickListener;
	/**
	 * Recorded by setBackIconRes and read only by setBackText, for whitespace-only back text.
	 */
	private boolean backIconSelected;

	public SetupTitleBar(Context context) {
		this(context, null);
	}

	public SetupTitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SetupTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setNextAnimation(Animation animation) {
		this.animation = animation;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Lookups may return null and the click wiring below checks for that, but onMeasure,
		// onLayout and the setters use these fields directly, so all four ids must exist before
		// any of them run.
		backButton = (TextView)findViewById(R.id.title_back);
		titleText = (TextView)findViewById(R.id.title_text);
		nextButton = (TextView)findViewById(R.id.title_next);
		leftNextButton = (TextView) findViewById(R.id.title_left_next);
		
		if (backButton != null){
			backButton.setOnClickListener(this);
		}
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		if(leftNextButton != null) {
			leftNextButton.setOnClickListener(this);
		}
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //只有这种情况下才重置宽高
        if(backButton.getVisibility() == VISIBLE && titleText.getVisibility() == VISIBLE && 
        		nextButton.getVisibility() == GONE && leftNextButton.getVisibility() == GONE){
        	RelativeLayout.LayoutParams backButtonLp = (RelativeLayout.LayoutParams) backButton
					.getLayoutParams();
        	RelativeLayout.LayoutParams titleTextLp = (RelativeLayout.LayoutParams) titleText
					.getLayoutParams();
			// Horizontal margins of both views, subtracted so that only content width is split
			// between them.
			int loseWidth = backButtonLp.leftMargin + backButtonLp.rightMargin + titleTextLp.leftMargin + titleTextLp.rightMargin; 
			int backButtonWidth = backButton.getMeasuredWidth();
			int titleTextWidth = titleText.getMeasuredWidth();
			int availableWidth = getMeasuredWidth() - loseWidth;
			// Example: measured width 720 with margins of 40 gives available 680 and oneThird 226;
			// back 150 plus title 600 exceeds 680, and since 150 < 226 only the title is
			// re-measured, to exactly 452.
			int oneThird = availableWidth/3;
			// back button gets at most one third, the title at most two thirds
			if(backButtonWidth + titleTextWidth > availableWidth){
				if(backButtonWidth < oneThird){
					int width = MeasureSpec.makeMeasureSpec(oneThird*2, MeasureSpec.EXACTLY);
					// Heights are kept from the first pass, so only widths change.
					int heigth = MeasureSpec.makeMeasureSpec(titleText.getMeasuredHeight(), MeasureSpec.EXACTLY);
					titleText.measure(width, heigth);
				}else{
					// Back is at least a third wide here, so it is clamped to a third, and the
					// title is clamped to two thirds only if it is wider than that.
					int width = MeasureSpec.makeMeasureSpec(oneThird, MeasureSpec.EXACTLY);
				    int heigth = MeasureSpec.makeMeasureSpec(backButton.getMeasuredHeight(), MeasureSpec.EXACTLY);
					backButton.measure(width, heigth);
					if(titleTextWidth > oneThird*2){
						int width2 = MeasureSpec.makeMeasureSpec(oneThird*2, MeasureSpec.EXACTLY);
						int heigth2 = MeasureSpec.makeMeasureSpec(titleText.getMeasuredHeight(), MeasureSpec.EXACTLY);
						titleText.measure(width2, heigth2);
					}
				}
			}
        }
    } 
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		//只有这种情况下才重置宽高
        if(backButton.getVisibility() == VISIBLE && titleText.getVisibility() == VISIBLE && 
        		nextButton.getVisibility() == GONE && leftNextButton.getVisibility() == GONE){
        	RelativeLayout.LayoutParams backButtonLp = (RelativeLayout.LayoutParams) backButton
					.getLayoutParams();
        	RelativeLayout.LayoutParams titleTextLp = (RelativeLayout.LayoutParams) titleText
					.getLayoutParams();
        	int backButtonWidth = backButton.getMeasuredWidth();
			int titleTextWidth = titleText.getMeasuredWidth();
			int width = getMeasuredWidth();
			// X position of the title's midpoint if the title sat right after the back button,
			// using margins and the widths from onMeasure.
			int checkTitleStartPoint = backButtonLp.leftMargin + backButtonWidth + backButtonLp.rightMargin + titleTextLp.leftMargin + titleTextWidth/2;
			
			// 判断中线和titile的中点的位置，如果title的中点大于total的中线，就需要重新布局			
			if(checkTitleStartPoint > width/2){
				int height = getMeasuredHeight();
				int backheight = backButton.getMeasuredHeight();
				int titleheight= titleText.getMeasuredHeight();
				
				// Example: width 720, back margins 10 and 10, back width 200, title left margin
				// 10, title width 400 gives midpoint 430 > 360, so back goes to 10..210 and title
				// to 230..630, both centred vertically; otherwise super.onLayout's placement
				// stays.
				int startLeft = backButtonLp.leftMargin;
				int backButtonTop = (height-backheight)/2;
				backButton.layout(startLeft, backButtonTop, startLeft+backButtonWidth, backButtonTop+backheight);
				
				int titleTextStartLeft = backButtonLp.rightMargin + backButtonWidth+startLeft + titleTextLp.leftMargin;
				int titleTextTop = (height-titleheight)/2;
				titleText.layout(titleTextStartLeft, titleTextTop, titleTextStartLeft+titleTextWidth, titleTextTop+titleheight);
			}
        }
	}
	
	public void setTitleResIds(int backText, int titleText, int nextText, OnTitleBarClickListener listener) {
		// -1 means no resource and becomes a single space: setBackText shows that as the icon plus
		// the default back word, while setTitleText and setNextText show a visible blank view.
		setBackText(backText == -1 ? " " : getContext().getResources().getString(backText));
		setTitleText(titleText == -1 ? " " : getContext().getResources().getString(titleText));
		setNextText(nextText == -1 ? " " : getContext().getResources().getString(nextText));
		setOnTitleBarClickListener(listener);
	}
	
	public void setTitles(String backText, String titleText, String nextText,
			OnTitleBarClickListener listener) {
		setBackText(backText == null ? " " : backText);
		// Unlike back and next, a null title is passed through and hides the title.
		setTitleText(titleText);
		setNextText(nextText == null ? " " : nextText);
		setOnTitleBarClickListener(listener);
	}

	public void setTitlesWithLeftNext(String backText, String titleText, String nextText,
			String leftNextText,OnTitleBarClickListener listener) {
		setBackText(backText == null ? " " : backText);
		setTitleText(titleText);
		// Here null or empty next and left-next text hide those buttons rather than showing a
		// blank one.
		setNextText(nextText);
		setLeftNextText(leftNextText);
		setOnTitleBarClickListener(listener);
	}


	public void setBackText(String text) {
		// Empty or null hides the button. Whitespace-only text shows the back icon with the word
		// 返回 (the placeholder icon shows none). Any other text removes the icon.
		if (TextUtils.isEmpty(text)) {
			backButton.setVisibility(View.GONE);
		} else {
			if (text.trim().length() != 0) {
				backButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);					
			} else if (!backIconSelected){
				backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edu_back_light_selected, 0, 0, 0);
			} else {				
				backButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edu_back_light_selected, 0, 0, 0);
			}
			backButton.setVisibility(View.VISIBLE);
			// Whitespace-only text is replaced with the edu_title_back string, so " " shows the
			// icon and that word.
			backButton.setText(text.trim().length() != 0 ? text : getContext().getString(R.string.edu_title_back));
		}
	}

	public void setBackTextPlain(String text) {
		// Empty text clears the label but leaves visibility unchanged, unlike setBackText, which
		// hides the button.
		if (TextUtils.isEmpty(text)) {
			backButton.setText("");
		} else {
			backButton.setVisibility(View.VISIBLE);
			backButton.setText(text);
		}
	}

	public void setBackPlaceholder(int lineColor) {
		// no-op
	}

	public void setNextText(String text) {
		if (TextUtils.isEmpty(text)) {
			nextButton.setVisibility(View.GONE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setText(text);
		}
	}
	
	public void setLeftNextText(String text) {
		if (TextUtils.isEmpty(text)) {
			leftNextButton.setVisibility(View.GONE);
		} else {
			leftNextButton.setVisibility(View.VISIBLE);
			leftNextButton.setText(text);
		}
	}
	
	public void setLeftNextIcon(Drawable drawable){
		// The drawable goes on the left of the text and replaces the other compound drawables; the
		// button is shown even when the drawable is null.
		leftNextButton.setVisibility(View.VISIBLE);
		leftNextButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	public void setTitleText(String text) {
		if (TextUtils.isEmpty(text)) {
			titleText.setVisibility(View.GONE);
		} else {
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(text);
		}
	}

	public void setTitleColor(int color) {
		// color is a color resource id resolved through resources, not an ARGB value.
		titleText.setTextColor(getContext().getResources().getColor(color));
	}
	
	public void setNextEnabled(boolean enable){
		nextButton.setEnabled(enable);
	}

	public void setNextIcon(Drawable drawable) {
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	public void setOnTitleBarClickListener(OnTitleBarClickListener listener) {
		clickListener = listener;
	}

	@Override
	public void onClick(View v) {
		// With no listener every tap is dropped, so next taps neither animate nor start the
		// throttle.
		if (clickListener == null) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.title_back:
			clickListener.onBackClick(v);
			break;
		case R.id.title_next:
			// ignore repeated taps on next for one second
			if (!animating) {
				Log.d("aliedu", "here come animation");
				if (animation != null) {
					Log.d("aliedu", "here start animation");
					nextButton.startAnimation(animation);
				}
				// A new Timer is made for each accepted tap and runs run() once after 1000 ms on
				// its own thread; cancelling it there ends that thread.
				animating = true;
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						animating = false;
						timer.cancel();
					}
				}, 1000L);
				// Back and left-next taps reach the listener without throttling.
				clickListener.onNextClick(v);
			}
			break;
		case R.id.title_left_next:
			clickListener.onLeftNextClick(v);
			break;
		default:
			break;
		}
	}
	
	public void setBackVisible(boolean visible){
		backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each callback receives the tapped TextView; onNextClick is delivered at most once per
	 * second.
	 */
	public interface OnTitleBarClickListener {
		void onBackClick(View v);

		void onNextClick(View v);
		
		void onLeftNextClick(View v);
	}

	public void setNextIconRes(int nextIcon) {
		// -1 hides next; any other id becomes its left drawable and shows the button.
		if(nextIcon != -1){
			nextButton.setCompoundDrawablesWithIntrinsicBounds(nextIcon, 0, 0, 0);
			nextButton.setVisibility(View.VISIBLE);
		}else{
			nextButton.setVisibility(View.GONE);
		}
	}
	
	public void setBackIconRes(int backIcon, boolean isSelected) {
		// A later setBackText replaces this icon: real text removes it, and whitespace text sets
		// edu_back_light_selected.
		backButton.setCompoundDrawablesWithIntrinsicBounds(backIcon, 0, 0, 0);
		backIconSelected = isSelected;
	}

	public View getNextButton() {
		return nextButton;
	}

}
