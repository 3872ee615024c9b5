/*
 * A compound input field. It inflates a layout holding a label, an AutoCompleteTextView, a clear
 * button and a password-visibility toggle, and reads the label and default hint from styled
 * attributes. It registers itself as the click, focus and text listener of the inner views. As the
 * text changes, it swaps the hint in and out, shows the clear button only when there is text, and
 * forwards each text event to one optional outside TextWatcher. Changing its visibility asks a
 * RoundLinearLayout parent to recompute its row backgrounds.
 */
package com.alibaba.aliedu.activity.setup.settings.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.aliedu.AppAttrs;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.FileTypeUtils;

public class EduSetupEditView extends FrameLayout
        implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = "EduSetupEditView";

    /** TextView label */
    private TextView labelView;
    /** AutoCompleteTextView */
    private AutoCompleteTextView editView;
    /** 是否显示密码图标 */
    private ImageView passwordToggleView;
    /** 是否显示"清空"图片 */
    private ImageView clearView;
    /** 监听TextWatcher接口 */
    private TextWatcher textWatcher;

    /** label文本 */
    private CharSequence hint;
    /** 输入框默认hint，当用户删除完所有输入字符后显示 */
    private CharSequence defaultHint;

    public EduSetupEditView(Context context) {
        this(context, null);
    }

    public EduSetupEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EduSetupEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AppAttrs.Styleable.EduSetupEditView, defStyle, 0);
        // Indexes 0 and 1 are positions in AppAttrs.Styleable.EduSetupEditView. The two strings
        // are held until onFinishInflate passes them to setLabelHintText.
        hint = typedArray.getString(0);
        defaultHint = typedArray.getString(1);
        typedArray.recycle();
        // attachToRoot is true, so the layout's children are added directly to this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.edu_setup_edit_view, this, true);
        // bind listener
        FileTypeUtils.setClickListener(this, R.id.alm_clear, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views are looked up here. Every method that uses labelView, editView,
        // clearView or passwordToggleView relies on this having run.
        labelView = (TextView) findViewById(R.id.label_view);
        editView = (AutoCompleteTextView) findViewById(R.id.edit_view);
        clearView = (ImageView) findViewById(R.id.alm_clear);
        passwordToggleView = (ImageView) findViewById(R.id.ops_view);
        // bind listener
        clearView.setOnClickListener(this);
        passwordToggleView.setOnClickListener(this);
        editView.setOnClickListener(this);
        editView.addTextChangedListener(this);
        editView.setOnFocusChangeListener(this);

        // The field starts masked. TYPE_TEXT_VARIATION_PASSWORD is the flag that the toggle in
        // onClick clears and sets back.
        editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // set hint
        setLabelHintText(hint, defaultHint, null);
    }

    /**
     * 设置输入框图片
     */
    public void setIconResource(int iconRes) {
        // R.id.none is the marker for "no icon"; any other value must be a drawable resource id.
        if (iconRes == R.id.none) {
            editView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            Drawable iconImage = getResources().getDrawable(iconRes);
            editView.setCompoundDrawablesWithIntrinsicBounds(iconImage, null, null, null);
        }
    }

    /**
     * 设置输入框图片
     */
    public void setIcon(Drawable drawable) {
        if (drawable == null) {
            editView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        editView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * 设置密码图片是否可见
     */
    public void setPasswordToggleVisibility(int visibility) {
        passwordToggleView.setVisibility(visibility);
    }

    /**
     * 设置“清空”按钮是否可见
     */
    public void setClearVisibility(int visibility) {
        clearView.setVisibility(visibility);
    }


    /**
     * 设置label、hint文本
     */
    public void setLabelHintResText(int labelResId, int hintResId, CharSequence editText) {
        // A resource id of 0 or less counts as not given and becomes null, which setLabelHintText
        // then skips.
        setLabelHintText(labelResId > 0 ? getResources().getString(labelResId) : null,
                hintResId > 0 ? getResources().getString(hintResId) : null, editText);
    }

    /**
     * 设置label、hint文本
     */
    public void setLabelHintText(CharSequence label, CharSequence hint, CharSequence editText) {
        // label text
        if (!TextUtils.isEmpty(label)) {
            // Each argument takes effect only when non-empty, so null or "" leaves the current
            // label, hint or text in place. A new hint also becomes defaultHint, the hint restored
            // when the box is emptied.
            labelView.setText(label);
        }
        // hint
        if (!TextUtils.isEmpty(hint)) {
            defaultHint = hint;
            editView.setHint(hint);
        }
        // edit text
        if (!TextUtils.isEmpty(editText)) {
            editView.setText(editText);
        }
    }

    /**
     * 设置输入框text
     */
    public void setText(CharSequence text) {
        // Because setLabelHintText ignores empty text, setText(null) or setText("") leaves the
        // field unchanged. Use setEditText or the clear button to empty it.
        setLabelHintText(null, null, text);
    }

    public void setTextResource(int resid) {
        setText(getResources().getString(resid));
    }

    /**
     * 设置输入框内值
     */
    public void setEditText(CharSequence text) {
        // Sets the text directly, including null or empty values, unlike setText.
        editView.setText(text);
    }

    public void setEditTextResource(int resid) {
        editView.setText(resid);
    }

    public CharSequence getText() {
        return editView.getText();
    }

    public void setThreshold(int threshold) {
        editView.setThreshold(threshold);
    }

    /**
     * 判断输入框内容是否为空
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(editView.getText());
    }

    public AutoCompleteTextView getEditText() {
        return editView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_view:
                // A click on an unfocused field focuses it and puts the cursor at the end. A click
                // on a field that already has focus gets no extra handling here.
                if(!editView.hasFocus()) {
                    editView.requestFocus();
                    editView.setSelection(editView.length());
                }
                break;
            case R.id.alm_clear:
                // Emptying the field fires onTextChanged, which restores the hint and hides this
                // clear button.
                editView.setText(null);
                break;
            case R.id.ops_view:
                int inputType = editView.getInputType();
                // The cursor position is saved before the input type changes and put back
                // afterwards, so the cursor stays where the user left it.
                int currPos = editView.getSelectionStart();
                // With TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x01 | 0x80 = 0x81) the
                // flag is set. Masking clears it to 0x01 and switches to the "shown" icon, and the
                // next tap ORs it back in.
                if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
                    editView.setInputType(inputType & (~InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    passwordToggleView.setImageResource(R.drawable.edu_login_password_show);
                } else {
                    editView.setInputType(inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordToggleView.setImageResource(R.drawable.edu_login_password_show_hide);
                }
                editView.setSelection(currPos);
                break;
        }
    }

    /**
     * 设置回调监听接口
     */
    public void setTextWatcher(TextWatcher watcher) {
        textWatcher = watcher;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each forward is skipped when no outside watcher is set.
        if (textWatcher != null) {
            textWatcher.afterTextChanged(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        if (textWatcher != null) {
            textWatcher.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // 如果没有输入，则显示hint
        editView.setHint(TextUtils.isEmpty(s) ? defaultHint : "");
        // 根据是否有输入显示或隐藏"清空"按钮
        if (s.length() > 0 && clearView.getVisibility() == View.GONE) {
            clearView.setVisibility(View.VISIBLE);
        } else if (s.length() == 0 && clearView.getVisibility() != View.GONE){
            clearView.setVisibility(View.GONE);
        }
        if (textWatcher != null) {
            textWatcher.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On gaining focus, the cursor moves to the end and the soft keyboard is requested. On
        // losing focus, the cursor goes back to position 0.
        if(hasFocus) {
            editView.setSelection(editView.length());
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editView, 0);
        } else {
            editView.setSelection(0);
        }

    }

    @Override
    public void setVisibility(int visibility) {
        // super runs first, so the parent sees the new visibility when it picks backgrounds from
        // its visible children.
        super.setVisibility(visibility);
        ViewParent parent = getParent();
        if (parent instanceof RoundLinearLayout) {
            RoundLinearLayout linearLayout = (RoundLinearLayout) parent;
            linearLayout.updateChildBackgrounds();
        }
    }

    /**
     * 清除EditText的所有图标
     */
    public void clearDrawables() {
        // Unlike setIcon, this uses setCompoundDrawables, which takes no intrinsic bounds; with
        // all nulls, every drawable is removed either way.
        editView.setCompoundDrawables(null, null, null, null);
    }
}
