/*
 * Process-wide holder of the index of the message being played, where -1 means none; the single
 * instance is created on first use.
 */
package com.alibaba.aliedu.chat.audio;

public class PlaybackPosition {

    private static PlaybackPosition instance;

    private int position = -1; // 所有的消息列表中播放消息的位置（0 - N - 1）

    private PlaybackPosition() {

    }

    public static PlaybackPosition getInstance() {
        if (instance == null) {
            instance = new PlaybackPosition();
        }
        return instance;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
