package com.android.emailcommon.provider;
public abstract class EmailContent {
  public static class EmailMessage extends EmailContent {}
  public static class Message extends EmailContent {}
  public static class b_2 extends EmailContent {}
  public static class Attachment extends EmailContent {}
  public static class Body extends EmailContent {}
  public static class a_2 extends EmailContent {}
}
