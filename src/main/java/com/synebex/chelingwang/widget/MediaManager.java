/*
 * Plays audio files through one MediaPlayer kept in a static field. playSound creates it on first
 * use and resets it on later calls, so a new clip replaces the old one. pause and resume toggle
 * isPause, and release frees the player so the next playSound builds a new one. Load errors are
 * printed, not thrown.
 */
package com.synebex.chelingwang.widget;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/** Plays one voice clip at a time. */
public class MediaManager {
    private static MediaPlayer mPlayer;
    private static boolean isPause;

    public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        } else {
            // reset puts the player back to idle, the state setDataSource needs for a new file.
            mPlayer.reset();
        }
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnCompletionListener(onCompletionListener);
            mPlayer.setDataSource(filePath);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            isPause = true;
        }
    }

    public static void resume() {
        if (mPlayer != null && isPause) {
            mPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
