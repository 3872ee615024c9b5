package com.android.emailcommon.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent helpers of the launcher (activity/Welcome) and of the new-message notifications.
 *
 * A notification opens the app through a VIEW intent whose data is aliedu://ui/view/mailbox?...:
 * the builder from createActivityIntentUrlBuilder gets the values as query parameters (the
 * setters), createViewIntent wraps it, and Welcome reads them back from getIntent() with the
 * getters. The new message type is 256 for a notice, 257 for a chat and 258 for a service chat.
 *
 * Welcome's manifest entry needs the matching filter: action VIEW, category DEFAULT, data
 * scheme "aliedu", host "ui", path prefix "/view".
 */
public class IntentUtilities {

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
    public static Intent createRestartAppIntent(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builder of the app's own view URIs, aliedu://ui + path.
     */
    public static Uri.Builder createActivityIntentUrlBuilder(String path) {
        return new Uri.Builder().scheme(SCHEME).authority(AUTHORITY).path(path);
    }

    public static void setNewMessageType(Uri.Builder builder, int messageType) {
        builder.appendQueryParameter(PARAM_MESSAGE_TYPE, Integer.toString(messageType));
    }

    public static void setDomain(Uri.Builder builder, String domain) {
        setParam(builder, PARAM_DOMAIN, domain);
    }

    public static void setChatFromEmail(Uri.Builder builder, String fromEmail) {
        setParam(builder, PARAM_FROM_EMAIL, fromEmail);
    }

    public static void setChatFromName(Uri.Builder builder, String fromName) {
        setParam(builder, PARAM_FROM_NAME, fromName);
    }

    public static void setChatToName(Uri.Builder builder, String toName) {
        setParam(builder, PARAM_TO_NAME, toName);
    }

    public static void setChatToEmail(Uri.Builder builder, String toEmail) {
        setParam(builder, PARAM_TO_EMAIL, toEmail);
    }

    /**
     * The VIEW intent of a view URI, for a notification to start the app with. It starts a task
     * of its own and clears what was above the launcher in it.
     */
    public static Intent createViewIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The new message type, or -1 when the intent carries none (a start from the launcher).
     */
    public static int getNewMessageType(Intent intent) {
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

    public static String getDomain(Intent intent) {
        return getParam(intent, PARAM_DOMAIN);
    }

    public static String getChatFromName(Intent intent) {
        return getParam(intent, PARAM_FROM_NAME);
    }

    public static String getChatFromEmail(Intent intent) {
        return getParam(intent, PARAM_FROM_EMAIL);
    }

    public static String getChatToName(Intent intent) {
        return getParam(intent, PARAM_TO_NAME);
    }

    public static String getChatToEmail(Intent intent) {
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
