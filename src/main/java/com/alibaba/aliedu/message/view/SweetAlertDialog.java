/*
 * A modal Android dialog that shows one of seven looks (plain, error, success, warning, custom
 * image, progress or text input) with a title, a message and up to two buttons, and animates both
 * its entrance and its exit. Each setter stores its value in a field and also pushes it to the
 * view once onCreate has inflated the layout, so setters may be called before or after the dialog
 * is shown; onCreate replays the stored values. Closing through cancel, dismissWithAnimation or a
 * button without a listener first runs the exit animation, and only when it ends calls the base
 * Dialog cancel or dismiss.
 */
package com.alibaba.aliedu.message.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.R;

import java.util.List;

public class SweetAlertDialog extends Dialog implements View.OnClickListener {
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;
    public static final int INPUT_TYPE = 6;

    /**
     * Added to a type constant passed to the constructor to get the same look without the entrance
     * animation; for example, 100 + ERROR_TYPE gives 101.
     */
    public static final int NO_ANIMATION_OFFSET = 100;

    /**
     * The window's content root. It is null until onCreate runs, and changeAlertType uses that as
     * the sign that the views exist. The entrance and exit animations are applied to this view.
     */
    private View contentView;
    private TextView titleText;
    private TextView contentText;
    private FrameLayout errorFrame;
    private FrameLayout progressFrame;
    private ImageView errorX;
    private FrameLayout successFrame;
    private SuccessTickView successTick;
    private View maskLeft;
    private View maskRight;
    private ImageView customImage;
    private FrameLayout warningFrame;
    private Button cancelButton;
    private Button confirmButton;
    private EditText contentEdit;
    private OnSweetClickListener cancelClickListener;
    private OnSweetClickListener confirmClickListener;

    /**
     * The text fields below keep what the setters received, so values set before onCreate can be
     * applied once the views exist.
     */
    private String titleString;
    private String contentString;

    private boolean showCancelButton;
    private boolean showContentText;

    private String cancelText;
    private String confirmText;

    private int alertType;

    private Drawable customDrawable;
    /**
     * Picks which base-class close runs when the exit animation ends: true for cancel, false for
     * dismiss.
     */
    private boolean pendingCancel;

    private Animation errorFrameIn;
    private AnimationSet errorXIn;
    private Animation successBowRotate;
    private AnimationSet successMaskLayout;
    /**
     * Stays null when the type was offset by NO_ANIMATION_OFFSET, and onStart then skips the
     * entrance animation.
     */
    private AnimationSet modalIn;
    private AnimationSet modalOut;
    private Animation overlayFadeOut;


    public SweetAlertDialog(Context context) {
        this(context, NORMAL_TYPE);
    }

    /**
     * Loads every animation up front. The views are only looked up later in onCreate, so this
     * constructor touches no view.
     */
    public SweetAlertDialog(Context context, int type) {
        super(context, R.style.alert_dialog);
        // The back key goes through cancel(), which is overridden below to animate; touches
        // outside the dialog do nothing.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        // A type offset by 100 skips the modal-in animation
        if (type >= NO_ANIMATION_OFFSET) {
            // Example: 102 becomes SUCCESS_TYPE, shown without the entrance animation.
            alertType = type - NO_ANIMATION_OFFSET;
        } else {
            alertType = type;
        }

        errorFrameIn = AnimationLoader.loadAnimation(getContext(), R.anim.error_frame_in);
        errorXIn = (AnimationSet) AnimationLoader.loadAnimation(getContext(), R.anim.error_x_in);
        // On old platforms drop the alpha part of the error mark animation
        if (Build.VERSION.SDK_INT <= 10) {
            // Searches for the first alpha child. If there is none, idx ends equal to the size and
            // nothing is removed.
            List<Animation> childAnims = errorXIn.getAnimations();
            int idx = 0;
            for (; idx < childAnims.size(); idx++) {
                if (childAnims.get(idx) instanceof AlphaAnimation) {
                    break;
                }
            }
            if (idx < childAnims.size()) {
                childAnims.remove(idx);
            }
        }

        successBowRotate = AnimationLoader.loadAnimation(getContext(), R.anim.success_bow_roate);
        successMaskLayout = (AnimationSet) AnimationLoader.loadAnimation(getContext(), R.anim.success_mask_layout);

        // Tests the raw constructor argument, because alertType has already had the offset
        // removed.
        if (type < NO_ANIMATION_OFFSET) {
            modalIn = (AnimationSet) AnimationLoader.loadAnimation(getContext(), R.anim.modal_in);
        }

        modalOut = (AnimationSet) AnimationLoader.loadAnimation(getContext(), R.anim.modal_out);
        // Its end callback is where the dialog really closes, so every animated close path depends
        // on this listener.
        modalOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Make the content invisible first, then dismiss or cancel
                contentView.setVisibility(View.GONE);
                // Calls the base-class methods directly because this class's cancel() would start
                // the exit animation again. Posting runs the close after this animation callback
                // has returned.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingCancel) {
                            SweetAlertDialog.super.cancel();
                        } else {
                            SweetAlertDialog.super.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Fades the window out while closing
        overlayFadeOut = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                // interpolatedTime runs from 0 to 1, so the window alpha falls from 1 to 0;
                // halfway through it is 0.5.
                params.alpha = 1 - interpolatedTime;
                getWindow().setAttributes(params);
            }
        };
        // 120 ms.
        overlayFadeOut.setDuration(120);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);

        contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        titleText = (TextView) findViewById(R.id.title_text);
        contentText = (TextView) findViewById(R.id.content_text);

        errorFrame = (FrameLayout) findViewById(R.id.error_frame);
        errorX = (ImageView) errorFrame.findViewById(R.id.error_x);

        progressFrame = (FrameLayout) findViewById(R.id.progress_dialog);

        successFrame = (FrameLayout) findViewById(R.id.success_frame);
        successTick = (SuccessTickView) successFrame.findViewById(R.id.success_tick);
        maskLeft = successFrame.findViewById(R.id.mask_left);
        maskRight = successFrame.findViewById(R.id.mask_right);

        customImage = (ImageView) findViewById(R.id.custom_image);

        warningFrame = (FrameLayout) findViewById(R.id.warning_frame);

        contentEdit = (EditText) findViewById(R.id.content_edit);

        confirmButton = (Button) findViewById(R.id.confirm_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Replays values that were set before the views existed; this time each setter reaches its
        // view.
        setTitleText(titleString);
        setContentText(contentString);
        setCancelText(cancelText);
        setConfirmText(confirmText);
        // Passing true skips resetViews on freshly inflated views and leaves starting the icon
        // animations to onStart.
        changeAlertType(alertType, true);
    }

    /**
     * Hides every type-specific view, makes the confirm button visible with the blue background
     * and stops running icon animations, so a type change starts from a common base.
     */
    private void resetViews() {
        customImage.setVisibility(View.GONE);
        errorFrame.setVisibility(View.GONE);
        successFrame.setVisibility(View.GONE);
        warningFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        contentEdit.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setBackgroundResource(R.drawable.blue_button_background);
        errorFrame.clearAnimation();
        errorX.clearAnimation();
        successTick.clearAnimation();
        maskLeft.clearAnimation();
        maskRight.clearAnimation();
    }

    /**
     * Only the error and success types animate their icons; the other types are shown without
     * motion.
     */
    private void startAnimations() {
        if (alertType == ERROR_TYPE) {
            errorFrame.startAnimation(errorFrameIn);
            errorX.startAnimation(errorXIn);
        } else if (alertType == SUCCESS_TYPE) {
            successTick.startTickAnimation();
            maskRight.startAnimation(successBowRotate);
        }
    }

    /**
     * Before onCreate only the type is stored, and onCreate calls this again to apply it.
     */
    private void changeAlertType(int alertType, boolean fromCreate) {
        this.alertType = alertType;
        // call after created views
        if (contentView != null) {
            if (!fromCreate) {
                resetViews();
            }

            switch (this.alertType) {
                case ERROR_TYPE:
                    errorFrame.setVisibility(View.VISIBLE);
                    break;
                case SUCCESS_TYPE:
                    successFrame.setVisibility(View.VISIBLE);

                    // Show the success mask
                    maskLeft.startAnimation(successMaskLayout.getAnimations().get(0));
                    // Children 0 and 1 of the mask set drive the left and right masks, so that set
                    // needs at least two animations.
                    maskRight.startAnimation(successMaskLayout.getAnimations().get(1));
                    break;
                case WARNING_TYPE:
                    // resetViews sets the blue background back when the type changes again.
                    confirmButton.setBackgroundResource(R.drawable.red_button_background);
                    warningFrame.setVisibility(View.VISIBLE);
                    break;
                case CUSTOM_IMAGE_TYPE:
                    // When the stored drawable is null the image is not shown, because
                    // setCustomImage makes it visible only for a non-null drawable.
                    setCustomImage(customDrawable);
                    break;
                case PROGRESS_TYPE:
                    progressFrame.setVisibility(View.VISIBLE);
                    // A progress dialog has no confirm button; it is closed by code, for example
                    // through dismissWithAnimation.
                    confirmButton.setVisibility(View.GONE);
                    break;
                case INPUT_TYPE:
                    contentEdit.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    break;
            }
            // When called from onCreate, onStart starts the animations instead.
            if (!fromCreate) startAnimations();
        }
    }

    public int getAlertType() {
        return alertType;
    }

    /**
     * The Alert Dialog will do different animations based on different input types.
     *
     * @param alertType The alert type. {@link #NORMAL_TYPE}, {@link #WARNING_TYPE}, {@link #ERROR_TYPE}, {@link #SUCCESS_TYPE}, {@link #CUSTOM_IMAGE_TYPE}, {@link #PROGRESS_TYPE}, {@link #INPUT_TYPE}
     */
    public void changeAlertType(int alertType) {
        changeAlertType(alertType, false);
    }

    public String getTitleText() {
        return titleString;
    }

    /**
     * Null hides the title; any other value shows it.
     */
    public SweetAlertDialog setTitleText(String text) {
        titleString = text;
        if (titleText != null && titleString != null) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(titleString);
        } else if (titleText != null && titleString == null) {
            titleText.setVisibility(View.GONE);
        }

        return SweetAlertDialog.this;
    }

    /**
     * Set the Custom image using a Drawable object.
     * This is used when you want your own drawable to be the custom image.
     *
     * @param drawable The drawable to set as the custom image.
     * @return This dialog.
     */
    public SweetAlertDialog setCustomImage(Drawable drawable) {
        // A null drawable is stored but leaves the view as it was.
        customDrawable = drawable;
        if (customImage != null && customDrawable != null) {
            customImage.setVisibility(View.VISIBLE);
            customImage.setImageDrawable(customDrawable);
        }
        return SweetAlertDialog.this;
    }

    /**
     * Set the Custom image using resource Id.
     * This is used when you want your own drawable to be the custom image.
     *
     * @param resourceId The resource Id of the drawable.
     * @return This dialog.
     */
    public SweetAlertDialog setCustomImageResource(int resourceId) {
        return setCustomImage(getContext().getResources().getDrawable(resourceId));
    }

    public String getContentText() {
        return contentString;
    }

    /**
     * Set the Dialog message.
     *
     * @param text The message string.
     * @return This dialog.
     */
    public SweetAlertDialog setContentText(String text) {
        // Before onCreate the view is null, so this takes the else branch and records false.
        // onCreate later calls it again. Example: setContentText("Hi") before show first records
        // false, then shows "Hi" once the views exist.
        contentString = text;
        if (contentText != null && contentString != null) {
            setShowContentText(true);
            contentText.setText(contentString);
        } else {
            setShowContentText(false);
        }
        return SweetAlertDialog.this;
    }

    public boolean isShowCancelButton() {
        return showCancelButton;
    }

    /**
     * Set whether the Dialog has a cancel button.
     *
     * @param isShow Whether show cancel button or not.
     * @return This dialog.
     */
    public SweetAlertDialog setShowCancelButton(boolean isShow) {
        showCancelButton = isShow;
        if (cancelButton != null) {
            cancelButton.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);
        }
        return SweetAlertDialog.this;
    }

    public boolean isShowContentText() {
        return showContentText;
    }

    /**
     * Set whether the Dialog show the message.
     *
     * @param isShow Whether show content text or not.
     * @return This dialog.
     */
    public SweetAlertDialog setShowContentText(boolean isShow) {
        showContentText = isShow;
        if (contentText != null) {
            contentText.setVisibility(showContentText ? View.VISIBLE : View.GONE);
        }
        return SweetAlertDialog.this;
    }

    public String getCancelText() {
        return cancelText;
    }

    /**
     * Set the Cancel button text.
     *
     * @param text The Cancel button text.
     * @return This dialog.
     */
    public SweetAlertDialog setCancelText(String text) {
        // A non-null text also makes the cancel button visible. Null leaves the button's text and
        // visibility unchanged.
        cancelText = text;
        if (cancelButton != null && cancelText != null) {
            setShowCancelButton(true);
            cancelButton.setText(cancelText);
        }
        return SweetAlertDialog.this;
    }

    public String getConfirmText() {
        return confirmText;
    }

    /**
     * Set the Confirm button text.
     *
     * @param text The Confirm button text.
     * @return This dialog.
     */
    public SweetAlertDialog setConfirmText(String text) {
        // Null hides the confirm button; any other text shows it.
        confirmText = text;
        if (confirmButton != null && confirmText != null) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setText(confirmText);
        } else if (confirmButton != null) {
            confirmButton.setVisibility(View.GONE);
        }
        return SweetAlertDialog.this;
    }

    /**
     * Set the Cancel button Click listener.
     *
     * @param listener The Cancel button Click listener.
     * @return This dialog.
     */
    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        // A listener replaces the default animated close on its button, so it must close the
        // dialog itself if that is wanted.
        cancelClickListener = listener;
        return SweetAlertDialog.this;
    }

    /**
     * Set the Confirm button Click listener.
     *
     * @param listener The Confirm button Click listener.
     * @return This dialog.
     */
    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return SweetAlertDialog.this;
    }

    @Override
    protected void onStart() {
        // An earlier exit leaves contentView gone and the window faded, so a dialog shown again
        // must be made visible and opaque here first.
        contentView.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1;
        getWindow().setAttributes(params);
        if (null != modalIn) {
            contentView.startAnimation(modalIn);
        }
        startAnimations();
    }

    @Override
    public void cancel() {
        startCloseAnimation(true);
    }

    /**
     * The real Dialog.dismiss() will be invoked async-ly after the animation finishes.
     */
    public void dismissWithAnimation() {
        startCloseAnimation(false);
    }

    private void startCloseAnimation(boolean isCancel) {
        pendingCancel = isCancel;
        // overlayFadeOut changes the window alpha rather than the button. Starting it here runs
        // the fade while modalOut plays on the content, and modalOut's end then closes the dialog.
        confirmButton.startAnimation(overlayFadeOut);
        contentView.startAnimation(modalOut);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id. Without a listener, either button closes the dialog
        // with the dismiss path, not cancel.
        if (v.getId() == R.id.cancel_button) {
            if (cancelClickListener != null) {
                cancelClickListener.onClick(SweetAlertDialog.this);
            } else {
                dismissWithAnimation();
            }
        } else if (v.getId() == R.id.confirm_button) {
            if (confirmClickListener != null) {
                confirmClickListener.onClick(SweetAlertDialog.this);
            } else {
                dismissWithAnimation();
            }
        }
    }

    /**
     * Receives the dialog itself, so the callback can change its type or text, or close it.
     */
    public static interface OnSweetClickListener {
        public void onClick(SweetAlertDialog sweetAlertDialog);
    }
}
