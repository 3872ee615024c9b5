package com.android.emailcommon.provider; public class Account {}
