package com.android.emailcommon.mail; public class Address {}
