/*
 * Plays audio URLs through a small cache of MediaPlayer instances keyed by URL and reports
 * progress to a single callback listener. play first pauses every cached player. A prepared cached
 * player is then restarted from the beginning; otherwise a new player is created, given its data
 * source, added after trimming the cache, and prepared asynchronously. When preparation finishes,
 * the player starts only if it is still the most recently requested one. get() lazily creates one
 * shared instance.
 */
package com.android.tenmarks.utils;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaPlayerHelper {

    /**
     * ensureSize runs before the new entry is put, so the map can hold six players. Example: five
     * entries give loop 0, then the put makes six; the next new URL evicts one and puts again,
     * back to six.
     */
    private static final int CACHE_SIZE = 5;

    private static MediaPlayerHelper SINGLETON;
    /**
     * The most recently requested player; onPrepared compares against it so that stale
     * preparations stay silent.
     */
    private MediaPlayer mCurrentMediaPlayer;
    /**
     * Keyed by URL, so each URL has at most one holder.
     */
    private Map<String, MediaPlayerHolder> mMediaPlayers = new HashMap<String, MediaPlayerHolder>();
    private MediaPlayerCallbacks mPlayerCallbacks;

    /**
     * isPrepared is set from the prepare callback and cleared on error; only prepared players are
     * reused.
     */
    private static class MediaPlayerHolder {
        String url;
        String id;
        MediaPlayer mediaPlayer;
        boolean isPrepared;

        public MediaPlayerHolder(String url, String id, final MediaPlayer mediaPlayer, boolean isPrepared) {
            this.url = url;
            this.id = id;
            this.mediaPlayer = mediaPlayer;
            this.isPrepared = isPrepared;
        }
    }

    public interface MediaPlayerCallbacks {
        void onStarted(String url, String id);

        void onWorking(String url, String id);

        void onComplete(String url, String id);

        void onError(String url, String id);
    }

    private MediaPlayerHelper() {
    }

    /**
     * Lazy creation without locking.
     */
    public static MediaPlayerHelper get() {
        if (SINGLETON == null) {
            SINGLETON = new MediaPlayerHelper();
        }
        return SINGLETON;
    }

    /**
     * Only one listener is kept; setting a new one replaces the previous one.
     */
    public void setPlayerCallbacks(MediaPlayerCallbacks playerCallbacks) {
        mPlayerCallbacks = playerCallbacks;
    }

    public void play(String url, String id) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        LogUtils.LOGD("playing...", "" + url);
        // Each cached holder reports onComplete here, even ones that were not playing.
        pauseAll();
        MediaPlayerHolder holder = mMediaPlayers.get(url);
        if (holder != null && holder.isPrepared) {
            // The id is updated so callbacks from the reused player report the caller's new id.
            holder.id = id;
            mCurrentMediaPlayer = holder.mediaPlayer;
            holder.mediaPlayer.seekTo(0);
            holder.mediaPlayer.start();
            if (mPlayerCallbacks != null) {
                mPlayerCallbacks.onStarted(holder.url, holder.id);
            }
        } else {
            // An unprepared or failed holder is released and replaced with a fresh player.
            if (holder != null) {
                mMediaPlayers.remove(url);
                holder.mediaPlayer.release();
            }
            final MediaPlayer mediaPlayer = new MediaPlayer();
            mCurrentMediaPlayer = mediaPlayer;
            holder = new MediaPlayerHolder(url, id, mediaPlayer, false);
            final MediaPlayerHolder finalHolder = holder;
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    finalHolder.isPrepared = true;
                    // If another URL was requested meanwhile, this player is marked prepared but
                    // not started, and a later play of this URL reuses it.
                    if (mp.equals(mCurrentMediaPlayer)) {
                        mp.start();
                        if (mPlayerCallbacks != null) {
                            mPlayerCallbacks.onStarted(finalHolder.url, finalHolder.id);
                        }
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mPlayerCallbacks != null) {
                        mPlayerCallbacks.onComplete(finalHolder.url, finalHolder.id);
                    }

                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtils.LOGD(">>onError", "what:" + what + " extra:" + extra);
                    finalHolder.isPrepared = false;
                    if (mPlayerCallbacks != null) {
                        mPlayerCallbacks.onError(finalHolder.url, finalHolder.id);
                    }
                    // Returning false makes MediaPlayer also invoke the completion listener, so
                    // onComplete follows onError.
                    return false;
                }
            });

            // If the data source cannot be set, the player is released and the exception rethrown
            // before it enters the cache.
            try {
                mediaPlayer.setDataSource(url);
            } catch (IOException | RuntimeException e) {
                mediaPlayer.release();
                throw e;
            }
            ensureSize();
            mMediaPlayers.put(url, holder);
            mediaPlayer.prepareAsync();
        }
    }

    private void ensureSize() {
        // Which entries are evicted depends on HashMap iteration order, not on age.
        Iterator<MediaPlayerHolder> iterator = mMediaPlayers.values().iterator();
        int size = mMediaPlayers.values().size();

        int loop = size - CACHE_SIZE;

        if (loop > 0) {
            for (int i = 0; i < loop; i++) {
                final MediaPlayerHolder holder = iterator.next();
                // stop releases the player and reports onComplete; iterator.remove then drops it
                // from the map.
                stop(holder);
                iterator.remove();
            }
        }
    }

    public void pauseAll() {
        for (MediaPlayerHolder holder : mMediaPlayers.values()) {
            pause(holder);
        }
    }

    private void pause(MediaPlayerHolder holder) {
        // An IllegalStateException from a player in the wrong state is ignored; onComplete is
        // still reported.
        try {
            holder.mediaPlayer.pause();
        } catch (IllegalStateException e) {
            // ignore
        } finally {
            if (mPlayerCallbacks != null) {
                mPlayerCallbacks.onComplete(holder.url, holder.id);
            }
        }
    }

    public void stopAll() {
        // Removing through the iterator avoids a ConcurrentModificationException while emptying
        // the map.
        Iterator<MediaPlayerHolder> iterator = mMediaPlayers.values().iterator();
        while (iterator.hasNext()) {
            final MediaPlayerHolder holder = iterator.next();
            stop(holder);
            iterator.remove();
        }
    }

    private void stop(MediaPlayerHolder holder) {
        try {
            holder.mediaPlayer.stop();
        } catch (IllegalStateException e) {
            // ignore
        } finally {
            // Released in finally, so the player is freed even when stop throws.
            holder.mediaPlayer.release();
            if (mPlayerCallbacks != null) {
                mPlayerCallbacks.onComplete(holder.url, holder.id);
            }
        }
    }

    /**
     * Releases and clears all players without firing any callbacks, unlike stopAll.
     */
    public void releaseAll() {
        for (MediaPlayerHolder holder : mMediaPlayers.values()) {
            holder.mediaPlayer.release();
        }
        mMediaPlayers.clear();
    }

}
