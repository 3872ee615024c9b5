/*
 * Builds a styled alert layout once per instance and either shows it inside an AlertDialog or
 * hands the same view to a caller for embedding, depending on useDialog. The setters toggle parts
 * of the inflated tree: title, message versus custom content, progress wheel, background and up to
 * two buttons. layoutButtons restyles the buttons from their count just before the view is shown
 * or handed out. dismiss plays an exit animation before it closes the dialog.
 */
package com.alibaba.aliedu.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.message.view.AnimationLoader;
import com.alibaba.aliedu.message.view.MatProgressWheel;

@SuppressLint("NewApi")
public class CustomDialog {
    /**
     * When false, no AlertDialog is created, so show and dismiss do nothing and the layout is
     * reachable only through getView.
     */
    boolean useDialog;
    Context context;
    AlertDialog dialog;
    ViewGroup contentLayout;
    View rootView;
    View dialogContainer;
    LinearLayout buttonsLayout;
    TextView messageView;
    View contentMessageContainer;
    TextView titleView;
    private Button positiveButton;
    private Button negativeButton;
    MatProgressWheel progressWheel;
    /**
     * Pixel margins scaled by Email.density: at a density of 2.0, outerMargin is 40 and
     * innerMargin is 20. Outer margins sit at the row's edges and inner ones between the two
     * buttons.
     */
    private int outerMargin = (int) (20 * Email.density);
    private int innerMargin = (int) (10 * Email.density);
    private boolean animationEnabled = true;
    private boolean fullWidth;

    public CustomDialog(Context context, boolean useDialog) {
        this.context = context;
        this.useDialog = useDialog;
        if (this.useDialog) {
            dialog = new AlertDialog.Builder(context).create();
        }
        // The layout is inflated with no parent, so it is attached nowhere until show sets it as
        // window content or a caller adds the result of getView.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.alm_custom_alertdialog_custom_view, null);
        dialogContainer = rootView.findViewById(R.id.dialog_container);
        titleView = (TextView) rootView.findViewById(R.id.title);
        contentMessageContainer = rootView.findViewById(R.id.content_message_container);
        messageView = (TextView) rootView.findViewById(R.id.message);
        progressWheel = (MatProgressWheel) rootView.findViewById(R.id.progress);
        contentLayout = (ViewGroup) rootView.findViewById(R.id.content);
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.buttons_layout);
    }

    public CustomDialog(Context context) {
        this(context, true);
    }

    /**
     * Null when the instance was constructed with useDialog false.
     */
    public Window getWindow() {
        if (dialog != null) {
            return dialog.getWindow();
        }
        return null;
    }

    public void setAnimationEnabled(boolean enabled) {
        this.animationEnabled = enabled;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * Applies the button styling first, so the embedded view matches what show would display.
     */
    public View getView() {
        layoutButtons();
        return rootView;
    }

    public void show() {
        if (!useDialog) {
            return;
        }
        // Exceptions raised while showing are caught and not rethrown, so a failed show returns
        // without any signal to the caller.
        try {
            layoutButtons();
            dialog.show();
            // AlertDialog installs its own layout during its first show, so rootView is set as the
            // window content only after dialog.show() to keep it from being replaced.
            dialog.getWindow().setContentView(rootView);
            // The window's size is fixed by the theme during the first show, so the width is
            // set after it.
            if (fullWidth) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The modal_in animation runs on the content view, not on the window.
            if (animationEnabled) {
                rootView.startAnimation(
                        (AnimationSet) AnimationLoader.loadAnimation(context, R.anim.modal_in));
            }

        } catch (Exception e) {
        }
    }

    /**
     * With true the dialog spans the screen width instead of the theme's dialog width. Takes
     * effect at the next show.
     */
    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    public void setTitle(int title) {
        setTitle(context.getString(title));
    }

    /**
     * Null or empty text hides the title row entirely.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setMessage(int message) {
        setMessage(context.getString(message));
    }

    /**
     * Message and custom content are exclusive: this shows the message container and hides the
     * custom area, and setCustomView does the reverse, so whichever is called last decides what is
     * visible.
     */
    public void setMessage(String message) {
        contentMessageContainer.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Each call appends another child to the content area; custom views added earlier stay in it.
     */
    public void setCustomView(View customView) {
        contentLayout.addView(customView);
        contentLayout.setVisibility(View.VISIBLE);
        contentMessageContainer.setVisibility(View.GONE);
    }

    public void setProgressVisible(boolean visible) {
        progressWheel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Forwards to the AlertDialog, which exists only when useDialog is true.
     */
    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void setDialogBackground(Drawable background) {
        dialogContainer.setBackgroundDrawable(background);
    }

    public void setDialogBackgroundColor(int color) {
        dialogContainer.setBackgroundColor(color);
    }

    public void setDialogBackgroundResource(int resId) {
        dialogContainer.setBackgroundResource(resId);
    }

    /**
     * The button is created on the first call only; later calls just replace its text and
     * listener. It is inserted at index 0 when another button already exists, so the negative
     * button always sits on the left.
     */
    public void setNegativeButton(String text, OnClickListener listener) {
        if (negativeButton == null) {
            negativeButton = new Button(context);
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            params.setMargins(outerMargin, 0, innerMargin, 0);
            negativeButton.setLayoutParams(params);
            negativeButton.setTextColor(context.getResources().getColor(R.color.button_text_color));
            negativeButton.setBackgroundResource(R.drawable.gray_button_background);
            if (buttonsLayout.getChildCount() > 0) {
                buttonsLayout.addView(negativeButton, 0);
            } else {
                buttonsLayout.addView(negativeButton);
            }
        }
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
    }

    /**
     * Styles the buttons from their count alone. With one button, whichever it is, that button
     * gets the outer margin on both sides and the blue background; with two, the left one is gray
     * and the right one blue. With none, the row is hidden so no empty strip remains.
     */
    private void layoutButtons() {
        int count = buttonsLayout.getChildCount();
        if (count == 1) {
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            params.setMargins(outerMargin, 0, outerMargin, 0);
            buttonsLayout.getChildAt(0).setLayoutParams(params);
            buttonsLayout.getChildAt(0).setBackgroundResource(R.drawable.blue_button_background);
        } else if (count == 2) {
            buttonsLayout.getChildAt(0).setBackgroundResource(R.drawable.gray_button_background);
            buttonsLayout.getChildAt(1).setBackgroundResource(R.drawable.blue_button_background);
        }
        if (count > 0) {
            buttonsLayout.setVisibility(View.VISIBLE);
        } else {
            buttonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Created once, like the negative button. Index 1 places it after an existing negative button;
     * if the positive button is added first it lands at index 0, and a later negative button
     * pushes it to index 1.
     */
    public void setPositiveButton(String text, OnClickListener listener) {
        if (positiveButton == null) {
            positiveButton = new Button(context);
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            params.setMargins(innerMargin, 0, outerMargin, 0);
            positiveButton.setTextColor(context.getResources().getColor(R.color.button_text_color));
            positiveButton.setLayoutParams(params);
            if (buttonsLayout.getChildCount() > 0) {
                buttonsLayout.addView(positiveButton, 1);
            } else {
                buttonsLayout.addView(positiveButton);
            }
        }
        // Reset to blue on every call; layoutButtons applies the count-based styling again before
        // display.
        positiveButton.setBackgroundResource(R.drawable.blue_button_background);
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
    }

    /**
     * Acts only when useDialog is true.
     */
    public void dismiss() {
        if (useDialog) {
            Animation animation = (AnimationSet) AnimationLoader.loadAnimation(context, R.anim.modal_out);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // context is cleared on dismissal, so setters taking resource ids, creating
                    // new buttons and the show animation need a new CustomDialog afterwards.
                    context = null;
                    rootView.setVisibility(View.GONE);
                    // The actual dismiss is posted to the view's message queue, so it runs after
                    // this animation callback has returned and after the view has been hidden.
                    rootView.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (animationEnabled) {
                rootView.startAnimation(animation);
            } else {
                // Without animation, the dialog is closed immediately.
                context = null;
                dialog.dismiss();
            }
        }
    }

    /**
     * Also true before the first show, because the dialog is not showing yet.
     */
    public boolean isDismissed() {
        return !dialog.isShowing();
    }
}
