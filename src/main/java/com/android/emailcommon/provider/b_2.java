package com.android.emailcommon.provider; public class b_2 {}
