/*
 * Shared constants for the chat module: a send timeout, string keys, message content type codes,
 * request and result codes, chat modes and image limits. Several content type values are derived
 * from others and overlap, so equal numbers can carry different names.
 */
package com.alibaba.aliedu.chat.config;

/**
 * Description:模块配置项
 */
public interface Config {
    int SEND_TIMEOUT_SECONDS = 60;

    //request domain from
    String DOMAIN_KEY = "domain";

    int NONE_TYPE = 0;
    int TEXT_TYPE = 1;
    int IMAGE_TYPE = 2;
    /**
     * Evaluates to 1 << 1 = 2, the same value as IMAGE_TYPE.
     */
    int SOURCE_IMAGE_TYPE = TEXT_TYPE << 1;
    int SYSTEM_TYPE = 3;
    /**
     * Alias of SYSTEM_TYPE, so both are 3 and cannot be told apart by value. SYSTEM_CONTENT below
     * is therefore 4, the value MessageTypeResolver treats as a system message.
     */
    int VIDEO_TYPE = SYSTEM_TYPE;
    int SYSTEM_CONTENT = VIDEO_TYPE + 1;
    int AUDIO_CONTENT = 5;
    //request code
    int REQUEST_CODE_CAMERA = 20;
    int REQUEST_CODE_GALLERY = 21;
    int REQUEST_CODE_AUDIO = 22;
    int RESULT_CODE_OK = 30;
    int RESULT_CODE_CANCEL = 31;

    String CHAT_PERSON_KEY = "chat_person";
    String CHAT_EMAIL_KEY = "chat_email";
    String CHAT_FROM_EMAIL_KEY = "chat_from_email";
    String CHAT_FROM_NAME_KEY = "chat_from_name";
    int MODE_SINGLE = 1;
    int MODE_MULTI = 2;

    String CUR_WIDTH_KEY = "cur_width";
    String CUR_HEIGHT_KEY = "cur_height";
    String OLD_WIDTH_KEY = "old_width";
    String OLD_HEIGHT_KEY = "old_height";

    int THUMBNAIL_MAX_SIZE = 80;
    int MAX_IMAGE_COUNT = 6;
    int IMAGE_ALPHA = 230;//图片透明度
}
