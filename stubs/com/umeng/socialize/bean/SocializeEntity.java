/*
 * A stand-in for the Umeng share SDK (com.umeng.socialize, a closed SDK not on Maven Central),
 * not its code: what a post hands back to its listener (nothing the app reads).
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
