package com.android.emailcommon.mail; public class j {}
