/*
 * Drives a playlist screen for the audio player: it builds or loads a playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek, shuffle, repeat and context-menu commands to a
 * bound AudioService, mostly as explicit start intents. onStart binds the player and cache
 * services and registers three local broadcast receivers, and onStop undoes all of it, so every
 * path that touches audioService or cacheService has to tolerate them being null before a
 * connection arrives. The playlist comes either from resource arrays in onCreate or asynchronously
 * from Audio572679_PlaylistManager, whose broadcasts replace the playlist field, hand it to the
 * player through adoptPlaylist and refresh the list. Shuffle and repeat modes persist in a
 * shared-preferences file and are reread on demand. Ringtone, notification and alarm setting run a
 * two-step permission flow whose state lives in permissionRequestCode and pendingTrackIndex. Track
 * info is fetched by background tasks behind two managed dialogs.
 */
package com.drarovik.melim;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that is itself the click listener for the music control buttons and for the adapter's
 * track-click and context-menu callbacks; refreshPlaylistView passes this activity to the adapter
 * for each of those roles.
 */
public class Audio572679 extends AndromoActivity implements

        View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Lower-cased by getAnalyticsEventName into "audio_event" and returned as-is by
     * getActivityTypeForAnalytics.
     */
    final static private String classNamePrefix = "Audio";

    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean analyticsEnabled = true;

    /**
     * Derives the event name from the prefix: "Audio" lower-cased plus "_event" gives
     * "audio_event".
     */
    private static String getAnalyticsEventName() {
        return classNamePrefix.toLowerCase() + "_event";
    }

    // Cached theme colors
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state, while iconColor tints them
     * when on; both start as the constant above and are recomputed by applyThemeColors.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Set only by onToolbarSwatchReady when it receives a real background color, and painted onto
     * the music controls container there.
     */
    private int toolbarColor;

    // Playlist, audio service, broadcast receivers
    private Playlist playlist;
    /**
     * Assigned when playerConnection connects and nulled only in onDestroy, so it can still hold
     * the last service after onStop unbinds; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * True between a successful connection and onStop; onStart binds only when this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued so onStart does not issue a second one while the first is
     * outstanding; it stays true after the connection arrives and only onStop clears it.
     */
    private boolean bindPending = false;
    /**
     * Obtained in onCreate; the receivers registered on it only see broadcasts sent through the
     * same in-process LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only between onStart and onStop; null doubles as "not registered", which keeps
     * onStart from registering twice and onStop from unregistering twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Same lifecycle rule as audioReceiver: created and registered in onStart, unregistered and
     * nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Pending permission action: 1, 2 and 3 stand for ringtone, notification and alarm, and -1
     * means nothing is pending; it is carried across the permission dialog and the system settings
     * screen so the action can resume afterwards.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that goes with permissionRequestCode; every path that clears one clears the
     * other.
     */
    private int pendingTrackIndex = -1;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context-menu entries in onCreateTrackContextMenu and the matching
     * branches of onContextItemSelected; the ringtone entry additionally needs hasTelephony.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is forced visible with an icon
     * or removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Created during construction on the main thread, so posts to it run on the UI thread; the
     * track info code uses it to move dialog changes out of onPrepareDialog and out of task
     * callbacks.
     */
    private final Handler handler = new Handler();

    // System settings modification receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; onStart binds the
     * cache service whenever it is false.
     */
    private boolean cacheServiceBound = false;
    private StatusListener cacheObserver;
    /**
     * On connection it points the cache service at the shared cache file, asks for this activity's
     * own cache file to be merged in, then starts a CacheSyncTask; the order matters because the
     * task reads activity.cacheService and would skip all work without it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast assumes the service runs in this process and returns a ServiceBinder, so
            // the service object is reached directly rather than through IPC.
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Switch the service over to the shared cache file.
            if ("audio_cache.dat".length() > 0) {
                // Three cases: with no map loaded, the shared file is selected with the flag
                // false; with a map but no current filename it is selected with the flag true;
                // with a map under another filename, that file is saved and cleared first. When
                // the shared file is already current nothing changes.
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache("audio_cache.dat", true);
                        }
                        else {
                            // Saving before clearing writes the old file's in-memory entries out
                            // before they are dropped for the switch.
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.clearCache(cacheService.currentFilename);
                            cacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    cacheService.selectCache("audio_cache.dat", false);
                }
            }

            // Merge the activity's own cache file into the shared one.
            if ("Audio572679_cache.dat".length() > 0 && !AudioCacheService.isNotFound(cacheService, "Audio572679_cache.dat")
                    && !"Audio572679_cache.dat".equals(cacheService.currentFilename)) {
                // The extras ask the loader to merge this activity's cache file into the current
                // cache and then delete it; it runs as a separate started service, so the merge
                // does not block this callback.
                final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.drarovik.melim.extra.FILENAME", "Audio572679_cache.dat");
                intent.putExtra("com.drarovik.melim.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Bring the playlist's cache states in line with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio572679.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is reset; the cacheService reference stays, and because the flag is
            // false the next onStart binds again.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Only request code 50, issued by requestWriteSettingsPermission, is handled here; every
     * result, handled or not, is also passed to super afterwards.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {

            // Back from the system settings screen: continue if the permission was granted,
            // otherwise clear all the pending flags.
            case 50: {
                // The grant is read from canWriteSettings rather than from resultCode; on success
                // the saved code and track go on to checkPermissionAndSet, which next checks
                // storage permission.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSet(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so this returns true; from API 23
     * on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            return false;
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
     * which hides the ringtone menu entry and makes setRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the code and track first, because the rationale dialog and the permission request
     * both finish asynchronously and need them to resume. There are three outcomes: rationale
     * dialog, direct request, or an immediate setRingtone. For example, code 2 on track 5 with
     * storage already granted calls setRingtone(5, TYPE_NOTIFICATION) and then resets both fields
     * to -1.
     */
    private void checkPermissionAndSet(final int requestCode, final int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The requestCode also serves as the platform permission request code, so
        // onRequestPermissionsResult receives 1, 2 or 3 and knows which sound type to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // True when the user has already denied this permission once, in which case an
            // explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show a message to the user explaining why we need this permission.
                final String message = getString(R.string.file_save_permission_request);

                // Show confirmation with cancel handler.
                final DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The user agreed. Now we ask for permission.
                                ActivityCompat.requestPermissions(Audio572679.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            }
                            // showConfirmDialog installs this same listener for both buttons, so
                            // which tells them apart; any non-positive choice drops the pending
                            // action.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Covers a dismissal by back press or outside touch, which does not go through the
                // button listener.
                final DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, okClick, cancelClick);
                return;
            }

            // Request the permission right away. No dialog necessary.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Reached only with storage permission already held; codes other than 1 to 3 do nothing
        // and fall through to the reset.
        switch (requestCode) {
            case 1: {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The platform callback carries only the request code, so the track comes from
     * pendingTrackIndex saved earlier. A denial or an empty result array sets nothing, and the
     * reset at the end runs for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener handles
     * dismissals that are not button clicks, so every exit path clears or continues the pending
     * action.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okClick, final DialogInterface.OnCancelListener cancelClick) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClick)
                .setNegativeButton(android.R.string.cancel, okClick)
                .setOnCancelListener(cancelClick)
                .create()
                .show();
    }

    /**
     * First step when write-settings access is missing: it stores the pending action, and on
     * agreement opens the system screen with code 50, whose return runs onActivityResult, then
     * checkPermissionAndSet, then setRingtone.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show a message to the user explaining why we need this permission.
        final String message = getString(R.string.write_settings_permission_request);

        // Show confirmation with cancel handler.
        final DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: {
                        // The user agreed. Now we ask for permission.

                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the system screen directly on this app's toggle.
                        intent.setData(Uri.parse("package:com.drarovik.melim"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // The user declined. Reset all pending flags.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        final DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                // The user declined. Reset all pending flags.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, okClick, cancelClick);
    }

    /**
     * Validates in a fixed order (external storage mounted, playlist present, index valid, not a
     * live stream, telephony for ringtones), shows a toast naming the failed check, and otherwise
     * hands the work to SetRingtoneService.
     */
    private void setRingtone(final int trackIndex, final int type) {

        // The message names the sound type through getSoundTypeName, so type has to be one of the
        // three RingtoneManager constants or that call throws.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            // An index that isValidIndex rejects yields a null item, which leads to the "could not
            // get selected item" toast below.
            final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();

                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds are
                // still allowed on devices without one.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();

                    return;
                }

                // The file work runs in the service; its outcome is broadcast to the
                // SetRingtoneReceiver that onStart registers for the RINGTONE_SET and ERROR
                // actions.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.drarovik.melim.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.drarovik.melim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.drarovik.melim.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            }

            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Moves the playlist cursor, confirms the index through the adapter's playlist (normally the
     * same object), hands the playlist to the service and sends its play action with TRACK_INDEX.
     * Without a service only the cursor moves; without a binding it binds here and lets
     * playerConnection refresh the UI.
     */
    private void playTrack(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        final AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
                : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);

            // The action string and class come from the service instance, so this intent always
            // targets whichever service object is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.drarovik.melim.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached view makes setTrackTitle look it up again on the next update.
            this.trackTitleView = null;

            // Bind to the service for the first time.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Already bound, so no connection callback will follow; the seek bar, times, title and
            // buttons are resynced here instead.
            refreshPlaybackUi();
        }
    }

    /**
     * On connection it stores the service, refreshes the controls, resumes blinking if paused on
     * this list, reconciles the activity's playlist with the service's, then runs any pending
     * auto-play.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {

            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused service on this playlist shows the current time blinking, the same as a
            // Paused broadcast would.
            if (audioService != null && isServiceOnPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                final Playlist serviceList = audioService.getPlaylist();

                // If the service already has a non-empty list that isSameAs ours, its instance is
                // adopted, keeping its current index and shuffle order; if it has none or an empty
                // one, ours is handed over. A different non-empty list is left playing untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // After this the activity and service share one Playlist object, so later
                        // setCurrentIndex or mode changes act on the list the service plays from.
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);

                        final AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                }

                // Runs after reconciliation so playTrack uses the reconciled list; resetting to -1
                // keeps a rebind after onStop and onStart from replaying the track.
                if (autoPlayTrack >= 0) {
                    // Start the auto-play track and reset the index so that it will only play once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Play the first track in the playlist.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the persisted modes, not from the service's list.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and the first
     * place that consumes it resets it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean configChanging;

    /**
     * Maps the three RingtoneManager types to display strings used in error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int soundTypeNameRes;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeNameRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeNameRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundTypeNameRes = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(soundTypeNameRes);
    }

    /**
     * Builds "Title (Artist, Album, Year)" with missing parts and separators left out, appends the
     * URI after a space when the item allows sharing it, and falls back to the bare URI when there
     * is no title. For example, title "Intro", artist "Band" and album "Live" give "Intro (Band,
     * Live)", which is then wrapped in the listening_to string.
     */
    private String formatNowPlaying(final AudioItem audioItem) {

        String nowPlayingText = "";

        if (audioItem != null) {

            // First the track title and optional artist, album and year info.

            if (audioItem.title != null && audioItem.title.length() > 0) {

                nowPlayingText = audioItem.title;

                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                // The parenthesis is opened only when at least one of the three is present, so a
                // title alone stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";

                    if (haveArtist) {
                        nowPlayingText += artist;

                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlayingText += album;

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else {
                        if (haveYear) {
                            nowPlayingText += year;
                        }
                    }

                    nowPlayingText += ")";
                }

                // The shareable URI is appended only in the titled branch; untitled items use
                // their URI whether or not it is shareable.
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }

        // Then the "Listening to ..." text.

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Last text passed to setTrackTitle; it is compared with the no_track string to decide whether
     * a title may be cleared or replaced, and is saved in instance state.
     */
    private String statusText;

    /**
     * Keeps statusText in step with what the view shows, and looks the view up lazily because
     * onStop and playTrack drop the cached reference.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Cached lookup of the title view; null means it has to be looked up again.
     */
    private TextView trackTitleView;

    /**
     * Lazy lookup as with the title; a layout without the view silently skips the update.
     */
    private void setCurrentTime(final String time) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Also toggled by the blinker; stopBlinking works only once this has been looked up.
     */
    private TextView currentTimeView;

    private void setTotalTime(final String time) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Cached lookup of the total-time view, filled on first use.
     */
    private TextView totalTimeView;

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the current-time view between visible and invisible; this body does not
        // repost itself, and startBlinking and stopBlinking schedule and cancel it through the
        // blinker's handler.
        @Override
        public void run() {
            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refresh button
    private boolean startProgressWhenReady;
    /**
     * Toolbar refresh action; expanding its action view serves as the busy indicator. It is null
     * when the menu has not been created or the action was removed.
     */
    private MenuItem refreshItem;
    /**
     * True only for expandable playlists; otherwise onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;

    // Track info dialog
    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog, captured on save and reapplied after layout in
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * These track info fields are filled by setTrackInfo or by the tag listener, saved in instance
     * state, and read by onPrepareDialog, so the dialog can be rebuilt after recreation.
     */
    String trackInfoDescription;

    /**
     * Bundle keys for the track info fields; the keys for the other saved values are declared
     * further down.
     */
    static final private String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final private String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final private String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final private String TRACK_INFO_YEAR = "TrackInfoYear";
    static final private String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final private String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    // Pending track info
    AudioItem pendingItem;
    /**
     * Non-null while track info is being fetched; cancelled by the progress dialog's cancel
     * listener or in onDestroy. pendingItem is also saved so recreation knows a fetch was in
     * flight.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's URI in isDifferentHtml; a match skips the stream-info task and
     * shows the dialog from the item alone. Kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Creates an empty playlist shell carrying the current shuffle and repeat modes, publishes it
     * through the manager's static setter, and asks the manager to fill it from the four resource
     * arrays. The result comes back as PLAYLIST_EXPANDED or ERROR, and either one stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.drarovik.melim.Audio572679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio572679_PlaylistManager.class);

        // Create a new playlist object to pass to the PlaylistManager service, using the stored
        // shuffle mode and repeat mode settings.

        final Playlist.Builder plb = new Playlist.Builder(this);
        // The same name and id that onCreate's builder uses.
        plb.name = "Audio572679/playlist_1012582_806347_572679";
        plb.updateMode = Playlist.UpdateMode.AUTOMATIC;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = getRepeatMode();
        plb.id = getClass().getName();

        // The shell goes through a static field rather than the intent, so the manager works on
        // this very object.
        Audio572679_PlaylistManager.setPlaylist(plb.build());

        intent.putExtra("com.drarovik.melim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572679_track_files);
        intent.putExtra("com.drarovik.melim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572679_track_titles);
        intent.putExtra("com.drarovik.melim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572679_track_descriptions);
        intent.putExtra("com.drarovik.melim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572679_track_types);
        intent.putExtra("com.drarovik.melim.PlaylistManager.extra.FILENAME", "Audio572679_playlist.json");
        // Asks the manager to also write the expanded list to the JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.drarovik.melim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * If the menu does not exist yet, the request is deferred through startProgressWhenReady and
     * replayed in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a stale spinner.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
     * position saved by savePlaybackState, and then consumes any pending auto-play.
     */
    private void refreshPlaylistView() {

        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from the shared file behind
        // getAudioPreferences; "listIndex" is written in savePlaybackState.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playlistIsLoaded = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is stopped or paused on another list, so a track
                // already playing or paused on this list is not restarted; for example, a service
                // playing another list keeps playing. autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsLoaded)) {
                    // Start the auto-play track and reset the index so that it will only play once.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                final boolean playlistIsLoaded = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsLoaded)) {
                    // Play the first track in the playlist.
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Handles the manager's five broadcasts: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the old playlist; a service with no list at all also counts
                // as playing ours.
                final boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from preferences before the swap, so the user's current
                // choices override whatever the loaded file carried.
                final Playlist.RepeatMode loopMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local shadows the field, which is why the assignments below are qualified
                // with Audio572679.this.
                final Playlist playlist = Audio572679_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio572679.this.playlist = playlist;

                    Audio572679.this.playlist.repeatMode = loopMode;
                    Audio572679.this.playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist carries the service's current track into the new object before
                    // the adapter sees it, so the highlighted row matches playback.
                    adoptPlaylist(Audio572679.this.playlist);

                    refreshPlaylistView();

                    updateIndicators();

                    // Writes the mode-adjusted playlist back to its file.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(Audio572679.this.playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    // Resumes blinking if the service is paused on the newly loaded list.
                    if (audioService != null && isServiceOnPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager cannot supply a stored playlist, the list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same sequence as PLAYLIST_LOADED, minus the save (expandPlaylist already asked
                // the manager to save) and the playback refresh.
                final boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode loopMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlist = Audio572679_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio572679.this.playlist = playlist;

                    Audio572679.this.playlist.repeatMode = loopMode;
                    Audio572679.this.playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(Audio572679.this.playlist);

                    refreshPlaylistView();

                    updateIndicators();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(Audio572679.this.playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when getPlaylist returned null, so the spinner never stays up after an
                // expand finishes.
                stopRefreshAnimation();
            }
            else if ("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status must be a PlaylistManagerStatus constant name or valueOf throws; only
                // ERROR_EXPANDING has a visible effect, ending the spinner.
                final String status = intent.getStringExtra("com.drarovik.melim.PlaylistManager.extra.STATUS");

                if (status != null) {
                    final PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(status);

                    switch (managerStatus) {

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to read the JSON playlist file no older than the given age; onCreate passes
     * 0 while track info is showing or pending and one day otherwise, and onRestart passes one
     * day.
     */
    private void loadPlaylist(final long maxAgeInMilliseconds) {
        final Intent intent = new Intent("com.drarovik.melim.Audio572679.PlaylistManager.action.LOAD", null, this, Audio572679_PlaylistManager.class);
        intent.putExtra("com.drarovik.melim.PlaylistManager.extra.FILENAME", "Audio572679_playlist.json");
        intent.putExtra("com.drarovik.melim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Publishes the current playlist through the static setter before starting SAVE, so the
     * manager saves this object.
     */
    private void savePlaylist() {

        final Intent intent = new Intent("com.drarovik.melim.Audio572679.PlaylistManager.action.SAVE", null, this, Audio572679_PlaylistManager.class);
        intent.putExtra("com.drarovik.melim.PlaylistManager.extra.FILENAME", "Audio572679_playlist.json");
        Audio572679_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the controls from player broadcasts, but only while the service is playing this
     * activity's playlist, so playback from another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final boolean playlistIsOnService = isServiceOnPlaylist();

            if (!playlistIsOnService) {
                return;
            }

            if ("com.drarovik.melim.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must be an AudioService.State name; a missing extra makes
                // valueOf throw a NullPointerException.
                final String serviceStateString = intent.getStringExtra("com.drarovik.melim.extra.STATE");
                intent.getIntExtra("com.drarovik.melim.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(serviceStateString)) {

                    // Preparing counts as playing for the buttons, so pause shows during
                    // preparation; the seek bar and time reset to zero for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // onStop nulls seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clears a real title but keeps the no_track placeholder if it is already
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // A full refresh sets the duration and title and starts the one-second
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the whole list, so per-row playback state follows the
                // service.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            // Progress uses the same units as the seek bar maximum, which refreshPlaybackUi sets
            // from getDuration.
            if ("com.drarovik.melim.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.drarovik.melim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
                return;
            }
            if ("com.drarovik.melim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.drarovik.melim.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder; non-empty text arriving
                // while the service is stopped blanks a real title instead. For example, "Song"
                // broadcast after a stop, while the title shows "Song", leaves the title blank.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {

                    // If the service is stopped but a track title is still set, clear the text.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.drarovik.melim.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.drarovik.melim.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.drarovik.melim.extra.ERROR_MESSAGE");
                // A player error message takes over the title slot until the next text update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private int lastRotation = -1;

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * is on this playlist. While another playlist plays, this screen shows play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        final boolean showPause = isPlaying && isServiceOnPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist (reshuffling it for SHUFFLE), mirrors it onto the
     * service's playlist, then redraws the indicator, persists the mode under PLAYLIST_MODE and
     * shows the optional toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        final Playlist currentPlaylist = playlist;

        if (currentPlaylist != null) {

            // Set the shuffle state on the playlist object so that it can be used
            // from the adapter below.

            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        // Apply the change to the service playlist.

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // The activity's shuffle order is copied when its size matches the service's item
            // count, or when the service list is empty, so both lists play in the same order; with
            // 10 against 12 items, the service shuffles on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleListRestored = false;

                // Reuse the activity's shuffle order if it fits the service playlist.
                if (currentPlaylist != null && currentPlaylist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A copy, so a later reshuffle of one list does not reorder the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                    shuffleListRestored = true;
                }

                if (!shuffleListRestored) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in indicatorColor; SHUFFLE keeps the current drawable and
     * tints it with iconColor, so the two states differ by color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {

        final ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {

            int iconColor = 0;
            boolean updateColor = false;

            switch (shuffleMode) {

                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    updateColor = true;
                    iconColor = indicatorColor;
                    break;
                }

                case SHUFFLE: {
                    updateColor = true;
                    iconColor = this.iconColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            if (updateColor) {
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in iconColor, and
     * ALL_TRACKS the repeat icon in iconColor; the final SRC_IN filter decides the visible tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode loopMode) {

        final ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            boolean updateColor = false;
            int iconColor = 0;

            switch (loopMode) {

                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    updateColor = true;
                    iconColor = indicatorColor;
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    updateColor = true;
                    iconColor = this.iconColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    updateColor = true;
                    iconColor = this.iconColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            if (updateColor) {
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Both indicators are drawn from the persisted modes rather than from either playlist.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the service and the activity's playlist, redraws the indicator, persists
     * it under REPEAT_MODE, and toasts only for a non-empty message; menu selections pass null and
     * get no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode loopMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(loopMode);
        }

        if (playlist != null) {
            playlist.repeatMode = loopMode;
        }

        updateRepeatIndicator(loopMode);

        final SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {

            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", loopMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named file rather than getPreferences, so the saved modes are not tied to this activity
     * class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.drarovik.melim.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looked up once in onCreate; used as the share text when nothing is playing.
     */
    private int appNameResId = -1;

    /**
     * An iconColor of -1 means "derive from the toolbar theme"; if that theme attribute is
     * missing, the previous iconColor is kept. indicatorColor starts equal to iconColor and is
     * then derived from the theme text color. Opaque white is the int -1, so a pure white text
     * color from onToolbarSwatchReady also takes the theme path.
     */
    private void applyThemeColors(final int iconColor) {

        if (iconColor == -1) {

            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                final int defaultTextColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
                this.iconColor = ThemeUtils.getIconColor(defaultTextColor);
            }
        }
        else {
            this.iconColor = iconColor;
        }

        indicatorColor = this.iconColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            final int defaultTextColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
            this.indicatorColor = ThemeUtils.getIndicatorColor(defaultTextColor, this.iconColor);
        }

        ImageView iv;

        iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
    }

    /**
     * Cached control views, looked up lazily; seekBar is re-found by refreshPlaybackUi and nulled
     * in onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * valueOf never returns null and throws on an unknown name, so the fallback chain below runs
     * only if prefs is null; a stored string that is not a constant name throws
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getAudioPreferences();

        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup rules as getShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();

        Playlist.RepeatMode result = null;

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * One Toast is reused, so rapid toggles replace the text instead of queueing several toasts.
     */
    private Toast toast = null;

    private void showToast(final String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id selects the action: 1 to 3
     * sound types, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download,
     * 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete the cached file. Unknown groups go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int itemPosition = item.getItemId();

        if (itemPosition == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {

            case 1: {
                if (ringtoneEnabled) {
                    // Without write-settings access, the settings flow stores code and track and
                    // resumes through onActivityResult; with it, the storage permission check
                    // comes next.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemPosition);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemPosition);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemPosition);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                }
                break;
            }

            case 4: {
                if (shareEnabled) {

                    if (playlist != null) {
                        final AudioItem chosenItem = playlist.getItem(itemPosition);

                        if (chosenItem != null) {
                            // The share text goes through formatNowPlaying, so it includes the
                            // shareable URI when the item allows it.
                            final String nowPlayingText = formatNowPlaying(chosenItem);
                            String formattedText = nowPlayingText;

                            if (nowPlayingText.length() == 0) {
                                formattedText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, formattedText);
                        }
                        else {
                            intent = null;
                            Toast.makeText(Audio572679.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        intent = null;
                        Toast.makeText(Audio572679.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch from pendingItem.
            case 6: {
                // Track info: the dialog is prepared in onPrepareDialog().

                if (playlist != null) {
                    final AudioItem chosenItem = playlist.getItem(itemPosition);
                    if (chosenItem != null) {
                        chosenItem.type.isLiveStream();
                        pendingItem = chosenItem;
                        showDialog(ID_PROGRESS_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }

            // Downloads the track and plays it afterwards: a PLAY intent naming the track,
            // playlist id and manager prefix, plus a PendingIntent that reloads the playlist file,
            // is wrapped as a PendingIntent for the cache service to fire once the download
            // completes.
            case 11: {
                if (playlist != null) {
                    final AudioItem chosenItem = playlist.getItem(itemPosition);

                    if (chosenItem != null && chosenItem.isDownloadable() && !chosenItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent, because extras do not count when
                        // intents are compared, so play requests for different tracks with one
                        // code would collapse into one.
                        final int requestCode = RequestCodes.next();
                        final String title = chosenItem.title;

                        intent = new Intent("com.drarovik.melim.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.drarovik.melim.extra.TRACK_INDEX", itemPosition);
                        intent.putExtra("com.drarovik.melim.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            intent.putExtra("com.drarovik.melim.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.drarovik.melim.extra.PLAYLIST_MANAGER_PREFIX", Audio572679_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.drarovik.melim.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio572679_PlaylistManager.createLoadIntent(this, "Audio572679_playlist.json");
                        intent.putExtra("com.drarovik.melim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null) {

                            // A bound cache service is called directly; otherwise an equivalent
                            // DOWNLOAD intent with the autoplay extras is started.
                            if (cacheService != null) {
                                cacheService.queueDownload(chosenItem.uri, false, true, pendingIntent);
                            }
                            else {
                                final Context appContext = getApplicationContext();

                                intent = new Intent("com.drarovik.melim.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
                                intent.putExtra("com.drarovik.melim.extra.FROM_URI", chosenItem.uri);
                                intent.putExtra("com.drarovik.melim.extra.AUTOPLAY", true);
                                intent.putExtra("com.drarovik.melim.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio572679.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    final AudioItem chosenItem = playlist.getItem(itemPosition);

                    // Same download path as group 11 but without autoplay; live streams and
                    // non-downloadable items are ignored.
                    if (chosenItem != null && chosenItem.isDownloadable() && !chosenItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.downloadFile(chosenItem.uri);
                        }
                        else {
                            intent = new Intent("com.drarovik.melim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.drarovik.melim.extra.FROM_URI", chosenItem.uri);
                            intent.putExtra("com.drarovik.melim.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Needs a bound cache service, and only a QUEUED or DOWNLOADING entry gets a cancel
            // request, which names the current cache file.
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem chosenItem = playlist.getItem(itemPosition);

                    if (chosenItem != null) {
                        final String uri = chosenItem.uri;

                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            final CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uri);

                            // Cancel a queued or running download.
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                intent = new Intent("com.drarovik.melim.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.drarovik.melim.extra.FROM_URI", uri);
                                intent.putExtra("com.drarovik.melim.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.drarovik.melim.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Both groups start the tapped track the same way a row tap does.
                playTrack(itemPosition);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause and stop act only when this row is the current track of this playlist on
                // the service; other rows are ignored.
                final boolean playlistIsOnService = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

                if (playlistIsOnService) {
                    final boolean isCurrent = playlist.isCurrent(itemPosition);

                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                final boolean playlistIsOnService = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

                if (playlistIsOnService) {
                    final boolean isCurrent = playlist.isCurrent(itemPosition);

                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // For the row that is playing, the player seeks to 0 and the stored progress is reset;
            // for any other row only the stored progress is reset, which needs a bound cache
            // service. The list is redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updateView = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemPosition)) {
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemPosition), 0);
                        }

                        updateView = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemPosition), 0);
                        updateView = true;
                    }

                    if (updateView) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    final AudioItem chosenItem = playlist.getItem(itemPosition);

                    if (chosenItem != null) {

                        // Direct call when bound; otherwise the DELETE action is started so the
                        // cache service handles it once it is up.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(chosenItem.uri);
                        }
                        else {
                            intent = new Intent("com.drarovik.melim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.drarovik.melim.extra.FROM_URI", chosenItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Forces the share item to always show with an icon, or removes it; keeps the refresh item
     * only when needRefreshAction is true, capturing it and replaying a deferred spinner start.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void adoptPlaylist(final Playlist newPlaylist) {

        // Both the service and the new playlist are required; otherwise nothing is handed over.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        final Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.sync();

            // The activity's playlist counts as the same as the service's when they are one object
            // or every listed field is equal; when they are the same, the current index is not
            // searched again.
            final Playlist current = this.playlist;
            boolean samePlaylist = true;

            if (current != servicePlaylist) {
                if (current != null) {
                    if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                            || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.created, current.created)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.version, current.version)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                        samePlaylist = false;
                    }
                }
                else {
                    samePlaylist = false;
                }
            }

            if (!samePlaylist) {
                // A service playing a different list is left alone, so loading this screen never
                // replaces another list's playback.
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();

                // The service list's index is trusted only if it points at the item the service is
                // playing; otherwise the new list is searched, first by equals and then by
                // case-insensitive URI. For example, current URI "B.mp3" with no equal item
                // matches "b.mp3" at index 3.
                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;

                    if (currentItem != null) {
                        // Look for the service's current track in the new playlist.
                        if (newPlaylist.items != null) {
                            final int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }

                        if (index == -1) {
                            final String uri = currentItem.uri;
                            if (newPlaylist.items != null && uri != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An index of -1, meaning no match was found, leaves the new playlist's own cursor
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // Copying the player state keeps savePlaybackState writing the real state for the new
            // object.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached for a same or compatible list, or when the service had no list at all.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared theme helper with the "material" style name.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks the submenu items that match the persisted modes; any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {

            final SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {

                final Playlist.ShuffleMode mode = getShuffleMode();

                final int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                final MenuItem submenuItem = submenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        final MenuItem item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            final SubMenu submenu = item.getSubMenu();

            if (submenu != null) {

                int itemId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                final MenuItem submenuItem = submenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Re-finds the seek bar and picks one of three states: service not on this list (disabled,
     * zeros, no_track title, redrawn list), on this list but inactive (enabled at 0), or active
     * (duration, position, totals, and the progress loop if playing). A position or duration of -1
     * shows "0:00".
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isServiceOnPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isActive()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is set or the placeholder
                    // shows, so text from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every second only while playing, so the
                        // loop ends by itself on pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh; only user drags seek, because setProgress calls from
                // broadcasts and the updater would otherwise feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {

                            if (audioService != null) {

                                if (isServiceOnPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // The buttons follow the actual playing flag of the service, not the activity's
                // stored state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The shared test for "the service plays this activity's playlist", used to gate broadcasts,
     * buttons and blinking; false when either side is null.
     */
    private boolean isServiceOnPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Current phase of the blinking time display; flipped on each blinker run.
     */
    private boolean blinkVisible = false;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.drarovik.melim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.drarovik.melim.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Reads the position once per second from the bound service; it stops when the service is
     * gone, when onStop has nulled seekBar, or when playback is no longer running.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and playback state on every pause, so the next refreshPlaylistView
     * can restore the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Stores the first fully visible row (0 when none), and the playlist's player state name and
     * current index, in this activity's own preferences; it needs layoutManager and expects
     * playerState to be non-null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = (index != RecyclerView.NO_POSITION) ? index : 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {

                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index; prev and next go to the
     * service only when it plays this list, and otherwise just move the playlist cursor and redraw
     * without playing. Shuffle toggles and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS,
     * then back to OFF.
     */
    @Override
    public void onClick(final View v) {

        if (v == null) {
            return;
        }

        final int vId = v.getId();

        if (vId == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With current index 4 the service plays track 4; with no playlist it plays track
                // 0.
                intent.putExtra("com.drarovik.melim.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.drarovik.melim.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (vId == R.id.pause) {

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (vId == R.id.stop) {

            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (vId == R.id.prev) {
            final boolean playlistIsOnService = isServiceOnPlaylist();

            if (playlistIsOnService) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio572679.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (vId == R.id.next) {

            final boolean playlistIsOnService = isServiceOnPlaylist();

            if (playlistIsOnService) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.Advance.MANUAL);

                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio572679.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (vId == R.id.indicator_shuffle) {

            // The toggle reads the persisted mode, not the playlist's field, so it follows what
            // the indicator shows.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (vId == R.id.indicator_repeat) {

            final Playlist.RepeatMode loopMode = getRepeatMode();

            switch (loopMode) {

                case OFF: {
                    // Set the new repeat mode on the service and on the playlist.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Resolves the name through the cache service's path and checks the file; false when unbound
     * or the name is empty. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(final String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; every read in doInBackground goes through this
         * reference.
         */
        Audio572679 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item and reconciles its cache entry with the files on storage: a
         * cached entry whose file is gone is uncached, and a DOWNLOADED one becomes cached or
         * NONE. With the service bound it also resumes queued downloads on Wi-Fi, demotes stale
         * PLAYING or STREAMING entries to STOPPED, and marks the live item. It returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {

            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                final String externalStorageStatus = Environment.getExternalStorageState();

                // A read-only mount still counts, since reconciliation only needs to see the
                // files.
                final boolean sdcardMounted = Environment.MEDIA_MOUNTED.equals(externalStorageStatus) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageStatus);
                final boolean wifiOn = NetworkUtils.isWifiConnected(activity);

                if (activity.audioService != null) {

                    final boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only look for the service item if it's on the same list.
                    final AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // isCancelled is checked per item, so onStop's cancel ends the walk early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            // URIs are compared after normalizing and ignoring case, so slightly
                            // different spellings of the same address still match.
                            final boolean sameItem = serviceItem != null && item.uri != null && serviceItem.uri != null && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri));

                            if (activity.cacheService.hasItem(uri)) {

                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // Uncache the item if its file is gone.
                                    final boolean fileIsPresent = sdcardMounted && activity.isCachedFilePresent(cacheItem.filename);

                                    if (!fileIsPresent) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    final boolean fileIsPresent = sdcardMounted && activity.isCachedFilePresent(cacheItem.filename);

                                    if (fileIsPresent) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads resume only on Wi-Fi, and only for
                                // downloadable, non-live items.
                                if (wifiOn && status == CacheItem.CacheStatus.QUEUED) {

                                    // Resume the download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {

                                    if (!sameList || !sameItem) {
                                        // The item is marked as playing, but in reality it's not.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Runs whether or not the URI has a cache entry, so the playing row
                            // always gets STREAMING, PLAYING or PAUSED from the live service
                            // state.
                            if (sameList && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the file reconciliation runs; each continue
                    // skips entries that need no change, so changed turns true only after a real
                    // update.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        if (!activity.cacheService.hasItem(uri)) {
                            continue;
                        }

                        final CacheItem cacheItem = activity.cacheService.getItem(uri);

                        if (cacheItem.cached) {
                            // Uncache the item if its file is gone.
                            final boolean fileIsPresent = sdcardMounted && activity.isCachedFilePresent(cacheItem.filename);

                            if (fileIsPresent) {
                                continue;
                            }

                            activity.cacheService.setCached(uri, false);
                        }
                        else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }

                            final boolean fileIsPresent = sdcardMounted && activity.isCachedFilePresent(cacheItem.filename);

                            if (fileIsPresent) {
                                activity.cacheService.setCached(uri, true);
                            }
                            else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                        }

                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread; the list is redrawn only when something changed and the task was
         * not cancelled by onStop.
         */
        @Override
        protected final void onPostExecute(final Object result) {

            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recycler != null) {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: EXPANDED triggers another expand, and
        // SAVED triggers a load with a one-day age limit.
        if (playlistExpandable) {

            AdHelper.refresh();
            final PlaylistManagerStatus result = Audio572679_PlaylistManager.getStatus(this);

            if (result == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (result == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, reading the scroll offset from the live dialog only while it is
     * showing, plus the refresh flags, the expandable flag and the status text; onCreate restores
     * them in the same terms.
     */
    @Override
    public void onSaveInstanceState(final Bundle outstate) {
        super.onSaveInstanceState(outstate);

        if (pendingItem != null) {
            outstate.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outstate.putString(LAST_BAD_HTML, lastBadHtml);

        outstate.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outstate.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outstate.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outstate.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outstate.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outstate.putString(TRACK_INFO_YEAR, trackInfoYear);
        outstate.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outstate.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outstate.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outstate.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outstate.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outstate.putString(STATUS_TEXT, statusText);
    }

    /**
     * Undoes onStart: it saves an expandable playlist the manager has not saved, cancels the sync
     * task, unbinds both services, unregisters all receivers, and drops the cached title view and
     * seek bar, which also ends the progress loop.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Audio572679_PlaylistManager.isSaved(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds the player with a START action unless a bind is done or pending, binds the cache
     * service, registers the receivers, then refreshes the controls with whatever service
     * reference is held.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service for the first time.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            final Intent intent = new Intent("com.drarovik.melim.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.drarovik.melim.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            final Intent intent = new Intent("com.drarovik.melim.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcast receivers.

        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.drarovik.melim.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drarovik.melim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drarovik.melim.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drarovik.melim.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drarovik.melim.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.drarovik.melim.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drarovik.melim.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drarovik.melim.Audio572679.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Restored from instance state or computed from Playlist.isExpandable; it decides between load
     * or expand and a resource build, and enables the save in onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Inflates and wires the controls, sets up the list, restores saved state, reads the
     * AutoPlayTrack extra, then obtains a playlist: through the manager when expandable, built
     * from resource arrays otherwise, or nothing new when the manager is already active. Ends with
     * volume stream, ads and theme colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio572679_activity_title);

        // Add the music controls.

        final ViewStub stubMusicControls = findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady later looks up
            // as music_controls.
            stubMusicControls.setInflatedId(View.NO_ID);

            final View inflatedView = stubMusicControls.inflate();
            if (inflatedView == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }

        // Set click listeners on the music controls.

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = null;

        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Shuffle and repeat indicators.

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recycler = findViewById(R.id.recycler);

        // Item updates do not change the RecyclerView's own size, so it can skip relayout of
        // itself.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean trackInfoInProgress = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // A saved pendingItem means a track info fetch was in flight at recreation; it makes
            // the load below use a max age of 0.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoInProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; consumed by the first refreshPlaylistView or connection
            // callback that can play it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already working, a second load or build is not started; its results
        // arrive through playlistReceiver.
        if (!Audio572679_PlaylistManager.isActive(this)) {

            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || trackInfoInProgress ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                final Playlist.Builder plb = new Playlist.Builder(this);
                plb.name = "Audio572679/playlist_1012582_806347_572679";
                plb.state = Playlist.Builder.State.BUILDING;

                final Resources resources = getResources();

                final String filenames[] = resources.getStringArray(R.array.Audio572679_track_files);
                final String titles[] = resources.getStringArray(R.array.Audio572679_track_titles);
                final String descriptions[] = resources.getStringArray(R.array.Audio572679_track_descriptions);
                final String types[] = resources.getStringArray(R.array.Audio572679_track_types);

                plb.items = null;
                plb.state = Playlist.Builder.State.BUILDING;

                buildTracks:
                {
                    // The four arrays must be parallel and equally long; any mismatch leaves items
                    // null and the playlist is still built, with no tracks. For example, 5 files
                    // and 4 titles give an empty list. Each type string must be an AudioItem.Type
                    // name or valueOf throws.
                    if (filenames != null
                        && titles != null
                        && descriptions != null
                        && types != null
                        && filenames.length == titles.length
                        && filenames.length == descriptions.length
                        && filenames.length == types.length) {

                        plb.items = new ArrayList<>(filenames.length);
                        final int count = filenames.length;
                        for (int i = 0; i < count; ++i) {

                            if (plb.state == Playlist.Builder.State.CANCELLED) {
                                // Building was cancelled; leave the playlist unfinished.
                                break buildTracks;
                            }

                            final String filename = filenames[i];
                            final AudioItem.Type type = AudioItem.Type.valueOf(types[i]);

                            final AudioItem.Builder tb = new AudioItem.Builder();
                            tb.uri = filename;
                            tb.title = titles[i];
                            tb.description = descriptions[i];
                            tb.type = type;
                            plb.items.add(tb.build());
                        }
                    }
                    plb.timestamp = System.currentTimeMillis();
                    plb.state = Playlist.Builder.State.FINISHED;
                }

                // The same name and id as expandPlaylist's shell, with the persisted modes.
                plb.updateMode = Playlist.UpdateMode.AUTOMATIC;
                plb.shuffleMode = getShuffleMode();
                plb.repeatMode = getRepeatMode();
                plb.id = getClass().getName();
                playlist = plb.build();

                refreshPlaylistView();
            }
        }
        else {

            // On a fresh start the flags are computed here; after recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio572679_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is read from the default display.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize the indicator and button colors, using the theme defaults.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels an in-flight track info task and drops the pending item and service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Content ads are shown again once a delayed ad load finishes.
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the per-track menu with the position as the item id and the action as the group id,
     * matching the groups in onContextItemSelected. An invalid index adds no items at all, and
     * track info is offered only when the item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572679_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return classNamePrefix;
    }

    // Stop playback & other options
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Decides whether super also handles the item: repeat items defer to super when there is
        // no playlist, shuffle items always also reach super after being applied, and unknown ids
        // go only to super.
        boolean baseClassHandlesSelection = false;
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    baseClassHandlesSelection = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    baseClassHandlesSelection = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    baseClassHandlesSelection = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                baseClassHandlesSelection = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                baseClassHandlesSelection = true;
                break;
            }

            case R.id.goto_current_track: {
                // This entry only shows a toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The scroll position and state are saved before the expand replaces the playlist.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.share: {
                String tempNowPlayingText = "";

                // Prefers the service's now-playing text while active, skipping the no_track
                // placeholder and appending the current item's shareable URI; otherwise it formats
                // the playlist's current item, and if the text is still empty it falls back to the
                // app name.
                if (audioService != null && audioService.isActive()) {
                    final String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        tempNowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    final boolean shareUri = currentItem != null && currentItem.hasShareableUri();

                    if (shareUri) {
                        if (tempNowPlayingText.length() > 0) {
                            tempNowPlayingText += " ";
                        }
                        tempNowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    tempNowPlayingText = formatNowPlaying(currentItem);
                }

                String formattedText = tempNowPlayingText;
                if (tempNowPlayingText.length() == 0) {
                    formattedText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, formattedText);
                startActivity(intent);
                break;
            }

            default: {
                baseClassHandlesSelection = true;
                break;
            }
        }

        if (baseClassHandlesSelection) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Bundle keys for the remaining saved values, written in onSaveInstanceState and read back in
     * onCreate.
     */
    static final private String LAST_BAD_HTML = "LastBad7Html";
    static final private String GETTING_TRACK_INFO = "GettingTrackInfo";
    static final private String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final private String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final private String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    static final private String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final private String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final private String STATUS_TEXT = "StatusText";

    /**
     * Negative positions, such as NO_POSITION, are ignored; otherwise the tapped row plays.
     */
    @Override
    public final void onTrackClick(final int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The running flag keeps repeated Paused events from scheduling the blink twice; the first
     * toggle comes after one interval.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Cancels pending toggles and forces the time visible so it is not left hidden mid-blink; it
     * relies on currentTimeView having been looked up by setCurrentTime.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isDifferentHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Set in onCreate; the receivers and click handlers call it without a null check.
     */
    protected RecyclerView recycler;

    /**
     * A background of -1 keeps the current background; the text color goes to applyThemeColors,
     * where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {

        if (bgColor != -1) {
            toolbarColor = bgColor;

            final LinearLayout musicControlsContainer = findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Managed-dialog ids; any other id is passed to the base class.
     */
    static final private int ID_PROGRESS_TRACK_INFO_DIALOG = 3;
    static final private int ID_TRACK_INFO_DIALOG = 2;

    /**
     * The progress dialog's cancel stops the pending task and removes the dialog, so the next
     * showDialog builds a new one. The info dialog stores its inflated view for onPrepareDialog,
     * and OK or cancel clears showingTrackInfo so a recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {

            case ID_PROGRESS_TRACK_INFO_DIALOG: {
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {

                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingItem = null;
                            removeDialog(ID_PROGRESS_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = pd;
                break;
            }

            case ID_TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, rule and text are shown together when its field is non-empty and
        // hidden together otherwise.
        if (id == ID_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {

                final TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the new text;
                            // scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == ID_PROGRESS_TRACK_INFO_DIALOG) {
            // Starting the fetch here means it also restarts when the platform re-prepares a
            // restored progress dialog.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams get stream metadata instead of file tags, unless the URI
                    // matches lastBadHtml, in which case only the item's own fields are shown.
                    if (isDifferentHtml(item.uri)) {
                        pendingItem = item;

                        final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfoReady(final StreamMetadata metadata) {
                                fetchTrackInfo(item, metadata);
                            }
                        };

                        final StreamInfoTask task = new StreamInfoTask(streamListener);
                        pendingTask = task;
                        task.execute(new String[]{ item.uri });
                        return;
                    }

                    // No need to refetch the same html.
                    fetchTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;

                // Null tags fall back to the item's own fields; the description always comes from
                // the playlist item, and the stream-status text is cleared.
                final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final AudioItem tags) {
                        pendingTask = null;
                        pendingItem = null;

                        removeDialog(ID_PROGRESS_TRACK_INFO_DIALOG);

                        final AudioItem info = tags != null ? tags : item;
                        trackInfoTitle = info.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(ID_TRACK_INFO_DIALOG);
                    }
                };

                // Asset paths join the playlist folder and the URI, so folder "music" and "a.mp3"
                // give "music/a.mp3"; openFd throws for compressed assets, which leads to the
                // untagged fallback.
                if (item.isAsset()) {
                    final AssetTrackInfoTask task = new AssetTrackInfoTask(tagListener);
                    pendingTask = task;

                    try {
                        final String uri = item.uri;
                        final String folder = playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (final IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            // Deferred to the next message-loop turn rather than swapping dialogs
                            // inside onPrepareDialog.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what is known about the track without its tags.
                                    removeDialog(ID_PROGRESS_TRACK_INFO_DIALOG);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(ID_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is read from its URI by the URL-based tag task.
                final UrlTrackInfoTask task = new UrlTrackInfoTask(tagListener);
                pendingTask = task;
                task.execute(new String[]{ item.uri });
                return;
            }

            // With no pending item, for example after a cancel, the progress dialog is simply
            // removed, again through a post.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(ID_PROGRESS_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * With real metadata the title becomes the item title, two line separators and the song title
     * (for example "Radio", a blank line, "Tune"), and a five-line stream status block is built;
     * otherwise just the item title with no status. Artist, album and year are always cleared.
     */
    private void setTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        final String shoutcast;

        // Compared by identity with the shared empty instance, not by content.
        if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
            final String spacer = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + spacer + spacer + trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // A non-zero status counts as online; each following line formats one listener or
            // bitrate figure.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + spacer + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + spacer + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + spacer + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + spacer + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending state first, so a progress-dialog cancel after this point finds no task;
     * the dialog work is posted to the main-thread handler whatever thread the listener calls
     * from.
     */
    final private void fetchTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {

                    Audio572679.this.removeDialog(ID_PROGRESS_TRACK_INFO_DIALOG);

                    setTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(ID_TRACK_INFO_DIALOG);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set in onCreate; used to save and restore the list's scroll position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The running sync task, if any; created per cache-service connection and cancelled and nulled
     * in onStop.
     */
    private CacheSyncTask cacheTask;
}
