/*
 * Shows an image captcha for a locked account and submits the typed code. The captcha is fetched
 * in the background using the sessionId from the account model, decoded from Base64 into a bitmap,
 * and stored so a new image can replace it. The captcha is reloaded on create, on image tap, on
 * restart and after a wrong code. On a successful check, the returned data goes into the account
 * model and the screen goes back. The bitmap is released in onStop, which is why onRestart fetches
 * it again.
 */
package com.alibaba.aliedu.activity.setup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.activity.AliEduActionBarBaseActivity;
import com.alibaba.aliedu.activity.FileTypeUtils;
import com.alibaba.aliedu.activity.setup.settings.SimpleTextWatcher;
import com.alibaba.aliedu.connect.AliEduHttpUtils;
import com.alibaba.aliedu.modle.AliEduAccountModel;

import java.util.Map;

public class ValidateAccountLockActivity extends AliEduActionBarBaseActivity implements View.OnClickListener {

    private EditText  codeInput;
    /**
     * Read once in onCreate; when it is null, loadCaptcha does nothing.
     */
    private String    sessionId;
    /**
     * Owned by this activity; it is recycled before each replacement and in onStop.
     */
    private Bitmap    bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edu_validate_account_lock_activity);
        setPageName(ValidateAccountLockActivity.class.getSimpleName());
        setTitleIds(-1, R.string.edu_validate_account_lock_title, R.string.activate_account_actionbar_title);

        FileTypeUtils.setClickListenerById(this, R.id.validate_image, this);
        sessionId = getAccountModel().getDataString("sessionId");
        codeInput = FileTypeUtils.findNonNullView(this, R.id.validate_code_text);
        // Hides the title bar action at start; the watcher shows it once the code has four or more
        // characters, for example "abc" gives false and "abcd" gives true.
        setTitleBarVisibleFlag(false);
        EditText codeText = FileTypeUtils.findNonNullView(this, R.id.validate_code_text);
        codeText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String inputCode = codeInput.getText().toString();
                setTitleBarVisibleFlag(inputCode.length() > 3);
            }
        });

        loadCaptcha();
    }


    /**
     * Clearing the input also fires the watcher, which hides the action again until a new code is
     * typed.
     */
    private void loadCaptcha() {
        if(sessionId != null){
            codeInput.setText("");
            final ImageView imageView = FileTypeUtils.findNonNullView(this, R.id.validate_image);
            // The image size is scaled from dp to pixels; at density 2.0 this requests 180 by 80.
            final int width = (int)(Email.density * 90);
            final int height = (int)(Email.density * 40);

            new AsyncTask<Void, Void, Map<String, Object>>() {
                @Override
                protected Map<String, Object> doInBackground(Void... params) {
                    return requestCaptcha(params);
                }

                @Override
                protected void onPostExecute(Map<String, Object> data) {
                    showCaptcha(data);
                }

                protected Map<String, Object> requestCaptcha(Void... params) {
                    return AliEduHttpUtils.getSizedSessionData(sessionId, width, height);
                }


                protected void showCaptcha(Map<String, Object> data) {
                    if (data != null) {
                        // Stores the whole response in the account model before decoding the
                        // image.
                        getAccountModel().setData(data);
                        Object o = data.get(AliEduAccountModel.IMG_BASE64);
                        if (o != null) {
                            byte[] decode = Base64.decode((String) o, Base64.DEFAULT);
                            // Recycles the previous captcha bitmap before decoding the new one, so
                            // repeated reloads do not keep old bitmaps alive.
                            if(bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                            if(bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                            Bundle bundle = AliEduHttpUtils.toBundle(data, null);
                            // Runs only when the response carried an image.
                            SetupUtil.checkResultError(bundle, ValidateAccountLockActivity.this, "");
                        }
                    }
                }
            }.execute();

        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.validate_image:
                loadCaptcha();
                break;
        }
    }


    @Override
    public void onNextClick(View view) {
        // Sends whatever has been typed; the length check exists only in the watcher's visibility
        // toggle.
        final String code = codeInput.getText().toString();
        if (code != null) {
            new AsyncTask<Void, Void, Map<String, Object>>() {

                @Override
                protected Map<String, Object> doInBackground(Void... params) {
                    return verifyCode(params);
                }

                @Override
                protected void onPostExecute(Map<String, Object> data) {
                    handleVerifyResult(data);
                }

                protected Map<String, Object> verifyCode(Void... params) {
                    return AliEduHttpUtils.getAccountRoleListByCode(sessionId, code);
                }

                protected void handleVerifyResult(Map<String, Object> data) {
                    if (data != null) {
                        if(AliEduHttpUtils.isSuccess(data)) {
                            // Saves the returned role data to the account model and leaves through
                            // onBackPressed, so the previous screen reads the result from the
                            // model.
                            getAccountModel().setData(data);
                            onBackPressed();
                        } else if("1120".equals(data.get("resultCode"))) { //验证码输入错误
                            SetupUtil.showMessageDialog(R.string.edu_login_check_code_error_title, R.string.edu_login_activate_code_error_message, ValidateAccountLockActivity.this);
                            // Fetches a fresh captcha, because the old image is not reused after a
                            // rejected code.
                            loadCaptcha();
                        }
                    }
                    // Runs after every verification, including success and the "1120" case.
                    Bundle bundle = AliEduHttpUtils.toBundle(data, null);
                    SetupUtil.checkResultError(bundle, ValidateAccountLockActivity.this, "");

                }
            }.execute();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Needed because onStop recycled the bitmap and cleared the image.
        loadCaptcha();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(bitmap != null) {
            ((ImageView) FileTypeUtils.findNonNullView(this, R.id.validate_image)).setImageDrawable(null);
            bitmap.recycle();
            bitmap = null;
        }
    }
}
