/*
 * Keeps one shared SoundPool with a single music-stream channel, built on the first getInstance
 * call, and loads two raw clips into it during construction.
 */
package fr.welmevio.connectedpool.data_model;

import android.media.AudioManager;
import android.media.SoundPool;

import fr.welmevio.connectedpool.R;

public class SoundPlayer {

    private static SoundPlayer instance;

    private SoundPool mSndPool = null;

    private int mRightSound = 0;
    private int mWrongSound = 0;

    /**
     * Synchronized so that concurrent first calls cannot build two pools. Later calls return the
     * cached instance.
     */
    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    SoundPlayer() {
        mSndPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        loadSounds();
    }

    private void loadSounds() {
        mRightSound = mSndPool.load(App.getInstance(), R.raw.ping, 1);
        mWrongSound = mSndPool.load(App.getInstance(), R.raw.basso, 1);
    }

    public void playSound(boolean right) {
    }
}
