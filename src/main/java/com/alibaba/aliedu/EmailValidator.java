package com.alibaba.aliedu;

import java.util.regex.Pattern;

/**
 * Checks that a string is one plain e-mail address: local part, '@', and a domain of dot-separated
 * labels ending in a label of letters.
 */
public class EmailValidator {

    private static final Pattern ADDRESS = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    public boolean isValid(String email) {
        return email != null && ADDRESS.matcher(email.trim()).matches();
    }
}
