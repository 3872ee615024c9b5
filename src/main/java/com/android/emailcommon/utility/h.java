package com.android.emailcommon.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent helpers of the launcher (activity/Welcome) and of the new-message notifications.
 *
 * A notification opens the app through a VIEW intent whose data is aliedu://ui/view/mailbox?...:
 * the builder from a(String) gets the values as query parameters (the setters c..g and
 * a(Builder, int)), a(Uri) wraps it, and Welcome reads them back from getIntent() with the
 * readers a..f(Intent). Setter and reader of one value share the parameter name:
 *
 *   a(Builder, int) / a(Intent)   new message type (256 notice, 257 chat, 258 service chat)
 *   c(Builder, ...) / b(Intent)   domain
 *   e(Builder, ...) / c(Intent)   chat_from_name
 *   d(Builder, ...) / d(Intent)   chat_from_email
 *   f(Builder, ...) / e(Intent)   chat_to_name
 *   g(Builder, ...) / f(Intent)   chat_to_email
 *
 * Welcome's manifest entry needs the matching filter: action VIEW, category DEFAULT, data
 * scheme "aliedu", host "ui", path prefix "/view".
 */
public class h {

    private static final String SCHEME = "aliedu";

    private static final String AUTHORITY = "ui";

    private static final String PARAM_MESSAGE_TYPE = "new_message_type";
    private static final String PARAM_DOMAIN = "domain";
    private static final String PARAM_FROM_NAME = "chat_from_name";
    private static final String PARAM_FROM_EMAIL = "chat_from_email";
    private static final String PARAM_TO_NAME = "chat_to_name";
    private static final String PARAM_TO_EMAIL = "chat_to_email";

    /**
     * An intent that brings the app up on the given screen: the screen comes to the front of a
     * task of its own, with whatever was above it in that task closed.
     */
    public static Intent a(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builder of the app's own view URIs, aliedu://ui + path.
     */
    public static Uri.Builder a(String path) {
        return new Uri.Builder().scheme(SCHEME).authority(AUTHORITY).path(path);
    }

    public static void a(Uri.Builder builder, int messageType) {
        builder.appendQueryParameter(PARAM_MESSAGE_TYPE, Integer.toString(messageType));
    }

    public static void c(Uri.Builder builder, String domain) {
        setParam(builder, PARAM_DOMAIN, domain);
    }

    public static void d(Uri.Builder builder, String fromEmail) {
        setParam(builder, PARAM_FROM_EMAIL, fromEmail);
    }

    public static void e(Uri.Builder builder, String fromName) {
        setParam(builder, PARAM_FROM_NAME, fromName);
    }

    public static void f(Uri.Builder builder, String toName) {
        setParam(builder, PARAM_TO_NAME, toName);
    }

    public static void g(Uri.Builder builder, String toEmail) {
        setParam(builder, PARAM_TO_EMAIL, toEmail);
    }

    /**
     * The VIEW intent of a view URI, for a notification to start the app with. It starts a task
     * of its own and clears what was above the launcher in it.
     */
    public static Intent a(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The new message type, or -1 when the intent carries none (a start from the launcher).
     */
    public static int a(Intent intent) {
        String value = getParam(intent, PARAM_MESSAGE_TYPE);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String b(Intent intent) {
        return getParam(intent, PARAM_DOMAIN);
    }

    public static String c(Intent intent) {
        return getParam(intent, PARAM_FROM_NAME);
    }

    public static String d(Intent intent) {
        return getParam(intent, PARAM_FROM_EMAIL);
    }

    public static String e(Intent intent) {
        return getParam(intent, PARAM_TO_NAME);
    }

    public static String f(Intent intent) {
        return getParam(intent, PARAM_TO_EMAIL);
    }

    // A null value is left out, so it reads back as null.
    private static void setParam(Uri.Builder builder, String name, String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
    }

    private static String getParam(Intent intent, String name) {
        if (intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        return uri.getQueryParameter(name);
    }
}
