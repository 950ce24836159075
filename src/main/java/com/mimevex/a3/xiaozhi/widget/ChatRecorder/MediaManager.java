package com.mimevex.a3.xiaozhi.widget.ChatRecorder;

import android.media.MediaPlayer;

/**
 * One shared MediaPlayer for chat voice that is not raw PCM (a local path or a URL).
 */
public class MediaManager {
    /**
     * Only one player exists at a time; playSound releases the previous one first.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Stops whatever is playing and plays pathOrUrl once it is prepared; a source that cannot be
     * opened plays nothing.
     */
    public static void playSound(String pathOrUrl, MediaPlayer.OnCompletionListener onCompletion) {
        // Releasing first stops an earlier clip and frees its player.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(onCompletion);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            mediaPlayer.setDataSource(pathOrUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // The player is released at once, so isPlaying is false and nothing plays.
            release();
        }
    }

    public static boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public static void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
