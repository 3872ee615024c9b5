/*
 * Collects one line of text for the activity that opened it through start, and returns it in the
 * result Intent under EXTRA_RESULT. start packs the back, title and next button texts, label, hint
 * and input type into the Intent. setupInputView reads them back and sets up the label, the edit
 * field and the soft keyboard. A text watcher shows the done button only when phone or email input
 * passes validation. onNextClick trims the text, sets RESULT_OK and closes the screen.
 */
package com.alibaba.aliedu.activity.setup.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.setup.SetupUtil;

// 输入一个数据的输入框，
public class AliEduInputActivity extends AliEduActionBarBaseActivity implements View.OnClickListener {

    /**
     * Intent keys shared by start and setupInputView. EXTRA_RESULT is public so the caller can
     * read the entered text in onActivityResult.
     */
    private static final String EXTRA_BACK = "back";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_NEXT = "next";
    private static final String EXTRA_HINT = "hint";
    private static final String EXTRA_INPUT_METHOD_TYPE = "input_method_type";
    private static final String EXTRA_LABEL = "label";
    public static final String EXTRA_RESULT = "result";

    /**
     * 启动输入页面。返回值在 onActivityResult 的 data 中，通过 intent.getStringExtra(EXTRA_RESULT) 获取
     *
     * @param from            发起的{@link android.app.Activity}
     * @param requestCode     返回时的标识
     * @param hint            输入框的提示信息
     * @param label           标签上显示的值，如果此值为空，标签会隐藏
     * @param inputType       输入框的输入类型 InputType
     * @param back            返回按钮的显示值
     * @param title           标题栏显示的文本
     * @param next            完成按钮的显示值
     */
    public static void start(Activity from, int requestCode, String hint, String label, int inputType, String back, String title, String next) {
        Intent i = new Intent(from, AliEduInputActivity.class);
        i.putExtra(EXTRA_BACK, back);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_NEXT, next);
        i.putExtra(EXTRA_LABEL, label);
        i.putExtra(EXTRA_HINT, hint);
        i.putExtra(EXTRA_INPUT_METHOD_TYPE, inputType);
        from.startActivityForResult(i, requestCode);
    }


    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageName(AliEduInputActivity.class.getSimpleName());
        setContentView(R.layout.edu_settings_input_activity);
        setupInputView();
    }


    private void setupInputView() {
        Intent intent = getIntent();
        String back = intent.getStringExtra(EXTRA_BACK);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String next = intent.getStringExtra(EXTRA_NEXT);
        String hint = intent.getStringExtra(EXTRA_HINT);
        String label = intent.getStringExtra(EXTRA_LABEL);
        // When the caller passed no input type, the field falls back to plain text. For plain text
        // the watcher below never enables the done button.
        final int inputType = intent.getIntExtra(EXTRA_INPUT_METHOD_TYPE, InputType.TYPE_CLASS_TEXT);

        setTitleTexts(back, title, next);
        // A null or empty label hides the label view, so callers can pass null when they need no
        // label.
        FileTypeUtils.setVisibleInActivity(AliEduInputActivity.this, R.id.edu_settings_input_activity_label, !TextUtils.isEmpty(label));
        FileTypeUtils.setTextById(this, R.id.edu_settings_input_activity_label, label);

        // The field is kept because the watcher and onNextClick both read it. setupInputView must
        // therefore run before either of them.
        editText = FileTypeUtils.findNonNullView(this, R.id.edu_settings_input_activity_edit_text);
        editText.setHint(hint);
        editText.setInputType(inputType);

        // The done button starts hidden and only the watcher can reveal it.
        setTitleBarVisibleFlag(false);
        ((EditText) FileTypeUtils.findNonNullView(this, R.id.edu_settings_input_activity_edit_text)).addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // The check only runs when inputType is exactly the phone class or exactly the
                // email variation. For any other type the done button stays as it is.
                String input = editText.getText().toString();
                // 按电话号码检测
				if (inputType == InputType.TYPE_CLASS_PHONE) {
					setTitleBarVisibleFlag(SetupUtil.isValidPhoneNumber(input));
					// 按邮箱地址检测
				} else if (inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
					// An email-type field also accepts a valid phone number.
					setTitleBarVisibleFlag(SetupUtil.isValidEmail(input) || SetupUtil.isValidPhoneNumber(input));
				}
            }
        });

        // show keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Flags 0 is a plain request to show the keyboard for the edit field.
        imm.showSoftInput(editText, 0);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onNextClick(View v) {
        // Trimming means the caller never sees padding: "  abc " is returned as "abc".
        String input = editText.getText().toString().trim();
        Intent outputIntent = new Intent();
        outputIntent.putExtra(EXTRA_RESULT, input);
        // The result is set before closing so that it reaches the caller's onActivityResult.
        setResult(RESULT_OK, outputIntent);

        // 直接关掉自己
        onBackClick(v);
    }
}
