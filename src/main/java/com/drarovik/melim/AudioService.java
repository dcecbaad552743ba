/*
 * Plays the tracks of a Playlist set by the bound screen, taking commands either as method calls
 * or as intents whose actions the getters hand out. Each track gets a fresh MediaPlayer: playTrack
 * releases the old one, prepares the new one asynchronously and starts it in onPrepared;
 * completion advances the playlist automatically, and errors end in fail. The listeners act only
 * when the reporting player is still the current one, so callbacks from a released player are
 * ignored. Every state change goes through setState, which copies it into playlist.playerState and
 * broadcasts it in-process next to the track and text broadcasts.
 */
package com.drarovik.melim;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the tracks of a playlist through MediaPlayer; bound by the screen and driven by intents.
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.drarovik.melim.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.drarovik.melim.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.drarovik.melim.audio.action.STOP";
    private static final String ACTION_NEXT = "com.drarovik.melim.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.drarovik.melim.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.drarovik.melim.extra.TRACK_INDEX";

    private static final String BROADCAST_STATE_CHANGED = "com.drarovik.melim.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.drarovik.melim.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.drarovik.melim.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.drarovik.melim.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.drarovik.melim.broadcast.ERROR";

    /**
     * Sent unchanged in every state broadcast; the service itself never reads it.
     */
    public int playerType;

    private final IBinder binder = new ServiceBinder<AudioService>(this);

    private Playlist playlist;
    private boolean autoStart;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem playerItem; // the track loaded in player
    /**
     * True only from onPrepared of the current player until the next releasePlayer. Duration,
     * position and seeking all depend on it.
     */
    private boolean prepared;

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A restarted service can be handed a null intent, which then matches no branch.
        final String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // -1 means that no index was given.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL wraps past the last track, so this returns -1 only for an empty list,
                // which playTrack ignores.
                playTrack(playlist.next(Playlist.Advance.MANUAL));
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous wraps to the last track and also returns -1 only for an empty list.
                playTrack(playlist.previous());
            }
        }

        // After the process is killed, the system does not restart the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The Stopped broadcast goes out only when the service was not already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        super.onDestroy();
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes on the service's current state in place of its own.
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isStreaming() {
        final AudioItem item = getCurrentItem();
        // True for URL, STREAM or untyped items, and false when there is no current item.
        return item != null && !item.isAsset();
    }

    public String getNowPlayingText() {
        final AudioItem item = getCurrentItem();
        if (item != null && item.title != null && item.title.length() != 0) {
            return item.title;
        }
        // Used when there is no current item or when its title is null or empty.
        return getString(R.string.no_track);
    }

    public int getDuration() {
        // -1 when there is no player or until the current player is prepared.
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        if (player != null && prepared) {
            player.seekTo(position);

            // The position broadcast goes out right after the seek is requested, not when
            // MediaPlayer finishes it; nothing is sent while unprepared.
            final Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.drarovik.melim.extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    // PLAY: the given track; without one, resume, keep playing, or start the current (else first) track.
    private void play(final int index) {
        if (playlist == null) {
            return;
        }

        // The screen sets the current index before asking: resume only the track in the player.
        final boolean resume = index == -1 || AudioItem.isSame(playlist.getItem(index), playerItem);
        // Resuming needs a live paused player; otherwise control falls through to loading a track.
        if (resume && state == State.Paused && player != null) {
            player.start();
            setState(State.Playing);
            return;
        }

        if (index != -1) {
            playTrack(index);
        }
        else if (state == State.Stopped || state == State.Paused) {
            final int current = playlist.getCurrentIndex();
            // From Stopped with no valid current index, playback starts at track 0.
            playTrack(playlist.isValidIndex(current) ? current : 0);
        }
    }

    private void pause() {
        // Pausing works only from Playing, so a player that is still Preparing is not paused here.
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void playTrack(final int index) {
        // An invalid index, including the -1 from an empty playlist, is ignored with no state
        // change.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // The old player goes first. Reassigning player below also makes the old listeners' p ==
        // player checks fail.
        releasePlayer();

        // The index is set before the broadcasts so that getNowPlayingText and receivers see the
        // new track.
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);

        final Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra("com.drarovik.melim.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(textIntent);
        send(newBroadcast(BROADCAST_TRACK_CHANGED));

        // Preparing is broadcast before any failure, so a failing track shows Preparing and then
        // Stopped.
        setState(State.Preparing);

        if (item == null) {
            // A null entry in the list fails with an empty name in the message.
            fail(null);
            return;
        }

        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        // Kept for play(), which compares it with the requested item to decide whether to resume.
        playerItem = item;

        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer p) {
                // Ignores the preparation of a player that was released and replaced in the
                // meantime.
                if (p == player) {
                    prepared = true;
                    p.start();
                    setState(State.Playing);
                }
            }
        });

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer p) {
                if (p == player) {
                    onTrackCompleted();
                }
            }
        });

        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer p, final int what, final int extra) {
                if (p == player) {
                    fail(getCurrentItem());
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and advance to the next track.
                return true;
            }
        });

        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Asset paths are relative to the playlist folder: folder 'rock' and uri 'a.mp3'
                // open 'rock/a.mp3', and a null or empty folder uses the uri alone.
                final String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;

                final AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    // The descriptor is closed once setDataSource returns or throws.
                    afd.close();
                }
            }
            else {
                mp.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError arrives later.
            mp.prepareAsync();
        }
        catch (final IOException | IllegalStateException | IllegalArgumentException e) {
            // Missing assets, bad uris and calls in the wrong player state all end here as Stopped
            // plus an error broadcast.
            fail(item);
        }
    }

    private void onTrackCompleted() {
        // An AUTOMATIC advance repeats the same index under ONE_TRACK, wraps under ALL_TRACKS, and
        // gives -1 at the end under OFF.
        final int next = (playlist != null) ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;

        if (next == -1) {
            stop();
        }
        else {
            // Repeating one track also loads it into a fresh player.
            playTrack(next);
        }
    }

    // Stops playing; the screen shows no track (an empty now-playing text).
    private void stop() {
        // The playlist's current index is kept, so a later PLAY without an index restarts that
        // track.
        releasePlayer();
        setState(State.Stopped);

        final Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // An empty string is sent here, not the no-track text.
        intent.putExtra("com.drarovik.melim.extra.NOW_PLAYING_TEXT", "");
        send(intent);
    }

    // Drops the player and tells the screen why.
    private void fail(final AudioItem item) {
        releasePlayer();
        setState(State.Stopped);

        String name = "";
        if (item != null) {
            // The message names the title when it has one, else the uri; with no item the name is
            // empty.
            name = (item.title != null && item.title.length() != 0) ? item.title : item.uri;
        }

        final Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra("com.drarovik.melim.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, name));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so the getters report -1 afterwards.
        prepared = false;
    }

    private void setState(final State newState) {
        // Each call broadcasts, even when the state does not change.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        final Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // The state is sent by its enum name, with the PLAYER_TYPE extra next to it.
        intent.putExtra("com.drarovik.melim.extra.STATE", newState.name());
        intent.putExtra("com.drarovik.melim.extra.PLAYER_TYPE", playerType);
        send(intent);
    }

    private static Intent newBroadcast(final String action) {
        final Intent intent = new Intent(action);
        // An intent filter must list every category of the intent, so receivers need
        // CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(final Intent intent) {
        // Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
