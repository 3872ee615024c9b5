package com.alibaba.aliedu.activity.setup.settings;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that does nothing, so a listener overrides only the callback it needs. Subclasses
 * may call the super methods.
 */
public class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
