package com.android.emailcommon.mail; public class MessagingException {}
