package com.android.emailcommon.provider; public class a_2 {}
