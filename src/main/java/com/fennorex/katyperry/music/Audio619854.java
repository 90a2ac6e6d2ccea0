package com.fennorex.katyperry.music;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for the playlist adapter; refreshPlaylistView passes this instance to the
 * adapter for each of those roles.
 */
public class Audio619854 extends AndromoActivity implements View.OnClickListener,
        AudioPlaylistAdapter.OnTrackClickListener, AudioPlaylistAdapter.OnTrackContextMenuListener {
    private static boolean audioEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    /**
     * Set by ServiceAudioConnection when the bind completes and cleared only in onDestroy, so it
     * can still hold the earlier binding's service between onStop and the next connection; almost
     * every caller checks it for null first.
     */
    private AudioService audioService;

    /** Receive broadcast from AudioService. */
    private AudioServiceReceiver audioReceiver;

    /** Receive broadcast from ringtone service. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receive broadcast from PlaylistManager. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager used to register the receivers. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheConnection; CacheSyncTask reads it from its background thread, and the
     * context-menu download actions fall back to starting AudioCacheService with an intent while
     * it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Together with serviceBound this gates startCacheSync, so the sync pass starts only after
     * both connections have arrived, whichever comes second.
     */
    private boolean cacheBound = false;

    /** Cached text views */
    private TextView trackTitleView, timeCurrentView, timeTotalView;

    /**
     * Looked up again on every updateSeekBarState call and dropped in onStop, so it never keeps a
     * view from an earlier layout.
     */
    private SeekBar seekBar;

    /** Populate/sync cache dir with playlist */
    private CacheSyncTask syncTask;

    /** Track-information popup dialog */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState reads it from the live scroll
     * view, and onPrepareDialog scrolls back to it after the description is filled in.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog: showTrackInfoDialog fills them, onPrepareDialog copies them
     * into the rows, and they are written to and read back from the saved instance state so the
     * dialog survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose information is being fetched: the track-info context action sets it before
     * showing the progress dialog, onPrepareDialog starts the fetch for it, and
     * showTrackInfoDialog or a cancel clears it. A value restored in onCreate makes the playlist
     * load ignore age.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfoDialog drops it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewTrackHtml against a track URI to decide whether a live stream's metadata
     * must be fetched again; kept across recreation through the instance state.
     */
    volatile String lastHtml;

    /**
     * The list this screen shows. It is replaced wholesale by the manager's LOADED and EXPANDED
     * broadcasts, may be swapped for the service's own instance when both describe the same list,
     * and is read by CacheSyncTask off the main thread.
     */
    private Playlist playlist;

    /** Music controls */
    private ImageButton pauseButton, playButton;

    /**
     * playlistExpandable selects the manager-driven load and expand path in onCreate, onRestart
     * and onStop; autoPlayPending requests playing the first track once the service and list are
     * ready; retainingConfig is raised when a configuration instance is retained and lowered again
     * in onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action that shows progress while the list expands; it is non-null only after
     * onCreateOptionsMenu ran with needRefresh set.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a progress request made before the menu existed, so
     * onCreateOptionsMenu can honour it; needRefresh keeps the refresh action in the menu, and
     * both survive recreation.
     */
    private boolean startProgressWhenReady, needRefresh;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel listeners clear it, and a
     * restored true value makes onCreate load the playlist without an age limit.
     */
    boolean showingTrackInfo;

    /** Toolbar swatch color, used as background of the music controls. */
    private int toolbarColor;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheBinding;
    /**
     * serviceBound is set by the audio connection callback; bindPending marks a bindService call
     * whose callback has not come yet, so onStart does not bind twice and onStop still unbinds a
     * bind that is pending.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Feature switches read when the track context menu is built and again when one of its actions
     * is chosen, so each enabled sound type and sharing appear and act only when their switch is
     * on.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean showShareAction = true;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, even if no title view was found. It is compared with the
     * no-track string to decide whether a new title or a blank one is due, and it is saved in the
     * instance state.
     */
    private String statusText;

    /**
     * Visibility to apply on the blinker's next tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity, so posted runnables run on the thread that built it;
     * showTrackInfoDialog and showStreamTitle use it to move work there from their callers.
     */
    private final Handler handler = new Handler();
    /**
     * Carry a ringtone, notification or alarm request across the permission dialog, the settings
     * screen and the permission result; -1 in either means no request is waiting.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    /** Used for theming UI controls */
    private int activeColor = 0xdfffffff;
    /**
     * Colour of the shuffle and repeat indicators when they are off. applyToolbarTheme recomputes
     * it from activeColor and the toolbar background.
     */
    private int inactiveColor = 0xdfffffff;

    /** Index of this activity in the activity class list. */
    int activityIndex = -1;

    /** Display rotation at creation time. */
    private int rotation = -1;

    /** Optional track number to play automatically after UI is created. */
    private int autoPlayTrack = -1;

    /** Player type as declared in Preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Processes requests to the audio service. */
    private ServiceConnection playlistConnection = new ServiceAudioConnection();

    /**
     * Receives the AudioService binding and aligns playlist, UI state and auto-play with it;
     * onServiceConnected runs again after every new bind from onStart or playTrackAt.
     */
    class ServiceAudioConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's serviceRef, and the code below checks it for
            // null before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times and play or pause buttons show the service's state
            // before the playlist is reconciled.
            updateSeekBarState();

            // A paused track of this list is shown by making the current time blink.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Check if player is paused
                AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused) {
                    startBlinking();
                }
            }

            // If the service already holds a non-empty list that isSame reports as this one, the
            // activity adopts the service's instance so both share one current index and shuffle
            // order; otherwise the activity's list is handed to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSamePlaylist = playlist.isSame(servicePlaylist);
                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        // Resets the resume position and turns auto-resume off, so the service
                        // does not resume on its own from an earlier position.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        AudioPlaylistAdapter pa = (AudioPlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list, or an empty one, so it receives the activity's list
                    // with the same reset.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent takes priority over the generic
                // first-track request; both flags are cleared afterwards, so only one of the two
                // plays and a later reconnect plays nothing.
                if (autoPlayTrack >= 0) {
                    // auto-play specified track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The modes are read through getShuffleMode and getRepeatMode, which prefer the saved
            // preferences, so the indicators match the persisted choice rather than the service's
            // list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Starts the cache reconciliation if the cache connection is already in place;
            // cacheConnection makes the same call for the opposite order of arrival.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    }

    /** Manages audio cache. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Receives the cache service binding, moves it to the shared cache file, queues a
            // merge of this activity's own cache file and then tries to start the cache sync.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // switch to the shared cache file, saving the one in use
            String cacheName = "audio_cache.dat";
            if (cacheName.length() > 0) {
                // Three cases: no cache open yet, so switch to the shared file; a cache open under
                // a different non-empty name, so save that file and then switch; a cache open with
                // no name, so switch with the second argument set to true. A cache already open
                // under the shared name is left as it is.
                if (cacheService.currentCache != null) {
                    // A different cache that is already open is saved before the shared one is
                    // opened, so its entries are written first.
                    if (!cacheName.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache(cacheName, true);
                        } else {
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.switchCache(cacheName, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheName, false);
                }
            }

            // merge this activity's own cache file into the shared one
            String activityCacheName = "Audio619854_cache.dat";
            // The merge is queued only when the activity's file is found and is not the file now
            // in use, so a file that is already current is not merged into itself.
            if (activityCacheName.length() > 0 && !AudioCacheService.isNotFound(cacheService, activityCacheName)
                    && !activityCacheName.equals(cacheService.currentFilename)) {
                // AudioCacheLoader is started from the cache service's context with flags asking
                // it to merge the named file and then delete it.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.katyperry.music.extra.FILENAME", activityCacheName);
                intent.putExtra("com.example.katyperry.music.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Same readiness check as in the audio connection; the pass starts only when both
            // connections and a playlist exist.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference, but with cacheBound false startCacheSync will not
            // start another pass.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /** Updates blinking text current position indicator. */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // blink time
            if (timeCurrentView != null) {
                // Each tick applies blinkVisible and then inverts it, so successive ticks
                // alternate visible and invisible; nothing happens before the time view has been
                // looked up.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /** Updates seek bar progress. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 means the service has no position, for example before a track is prepared, so
                // the text falls back to 0:00 instead of a formatted time.
                if (seekPosition != -1) {
                    //set seekbar and the current text
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // check again in a second
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


    /** Builds a description of given item, using alternate factoids if needed. */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                desc = title;

                if (item.isShareableUrl()) {
                    // append the URL too
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // there is no title, if there is a URL, use that
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }


    /** Checks permission, requesting it if needed. */
    private void setAsSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // rationale requested
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult can tell from it
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio619854.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // nothing to do
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // dialog cancelled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes outside 1 to 3 set nothing, but the pending fields are still cleared
            // below.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A request handled at once leaves nothing waiting, so later callbacks cannot replay
            // it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Requests the playlist manager to load the saved playlist, limited to the given maximum age. */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The manager loads the saved file only if it is no older than maxAgeMillis, where 0 ignores
        // age. It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent pmi = new Intent("com.devstudio.katyperry.music.Audio619854.PlaylistManager.action.LOAD", null, this, Audio619854_PlaylistManager.class);
        // The manager is named by class and action, and the file name says which saved playlist to
        // read; the answer comes as a broadcast handled by PlaylistManagerReceiver.
        pmi.putExtra("com.devstudio.katyperry.music.PlaylistManager.extra.FILENAME", "Audio619854_playlist.json");
        pmi.putExtra("com.devstudio.katyperry.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmi);
    }

    /** Shows track information dialog for the given item and stream info. */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        pendingInfoItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String line = "";
                    // Stream details are added only for a real StreamInfo, not the shared empty
                    // one. A non-empty stream title goes under the track title after a blank line,
                    // so "Radio" with stream title "Live" shows as "Radio", an empty line, then
                    // "Live"; status, listener counts and bitrate go into the stream section one
                    // per line.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (info.getStreamTitle().length() > 0) ? (item.title + newline + newline + info.getStreamTitle()) : item.title;
                        // Any non-zero status counts as online.
                        line += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        line += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        line += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        line += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        line += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = line;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = line;
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows and
                    // shows only title, stream details and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }

    /** Takes stream metadata for the given item: its title is shown when the item is the one playing. */
    static void showStreamTitle(final Audio619854 audio, final AudioItem item, final StreamMetadata info) {
        // Static so it can be handed an activity instance. The update is posted to that activity's
        // handler and shows the metadata title only if it is non-empty, this activity's list is
        // the one playing, and the item is still the service's current item, so late metadata for
        // an earlier track is dropped.
        audio.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (info != null && info.title != null && info.title.length() > 0 && audio.isPlayingThisPlaylist()
                        && AudioItem.isSame(item, audio.audioService.getCurrentItem())) {
                    audio.setTrackTitle(info.title);
                }
            }
        });
    }

    /** Resets the info dialog's scroll offset. */
    static void resetTrackInfoScroll(Audio619854 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** Marks the info fetch as finished. */
    static void clearPendingInfoItem(Audio619854 audio) {
        audio.pendingInfoItem = null;
    }

    /** Drops the finished info task. */
    static void clearInfoTask(Audio619854 audio) {
        audio.infoTask = null;
    }

    /** Convenience method sets playlist shuffle mode and changes indicator. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // set service mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // force shuffle immediately
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // transfer activity playlist shuffle order to service playlist
                    boolean shuffleSet = false;
                    if (playlist != null) {
                        // The order is copied only when the service list is empty or has as many
                        // items as the order; with 10 entries in the order and 12 service items
                        // the copy is skipped and the service list shuffles itself instead.
                        if (playlist.shuffleOrder != null
                                && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            // lengths match - set service playlist shuffle
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffleSet = true;
                        }
                    }
                    if (!shuffleSet) {
                        // must shuffle now, since we failed to apply activity shuffle
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save changes
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning; getShuffleMode reads this
                // preference before any playlist field.
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /** Updates shuffle view by injecting correct drawable. */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = findViewById(R.id.indicator_shuffle);
        if (iv == null) {
            return;
        }

        int color = activeColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Convenience method sets playlist repeat mode and changes drawable in corner. */
    private void setRepeatMode(Playlist.RepeatMode loop, String msg) {
        // set service mode
        if (audioService != null) {
            audioService.setRepeatMode(loop);
        }
        if (playlist != null) {
            playlist.repeatMode = loop;
        }

        updateRepeatIndicator(loop);

        // save changes
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", loop.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Picks the repeat drawable and colour: the repeat-one drawable for ONE_TRACK, the plain
     * drawable otherwise, with the inactive colour for OFF and unknown modes. The final colour
     * filter applied after the switch sets the icon's colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode loop) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv == null)
            return;

        int color = activeColor;
        switch (loop) {
            case OFF:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            case ONE_TRACK:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            default:
                iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** Shows a confirmation dialog with the given message and listeners. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel).create().show();
    }

    /** Hide pause or play buttons depending on whether audio is paused or playing. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // hide one of the play or pause buttons depending on job start state.
        boolean showingPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showingPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showingPause ? View.VISIBLE : View.GONE);
        }
    }

    /** Returns true if the given cache file exists. */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /** Returns true if the given HTML differs from the last one. */
    private boolean hasNewTrackHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }


    /** Asks the user to allow modifying system settings. */
    private void setSettingsWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // show rationale
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + Audio619854.this.getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // nothing to do
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // dialog cancelled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Reuses popup toast by changing its text. */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                // first time the Toast is used, we need to create it
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // set text and show
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /** Follows theme color to adjust toolbar items. */
    private void applyToolbarTheme(int c) {
        if (c == Color.WHITE) {
            // no color given, take it from the toolbar theme if there is one
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                c = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeId));

                activeColor = c;
            }
        } else {
            // apply it since we have a color
            activeColor = c;
        }

        // Without a toolbar theme the inactive colour equals the active one, so the indicators
        // show no difference between on and off.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.blendColors(ThemeUtils.getBackgroundColor(this, themeId), activeColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /** Sets selected audio asset as ringtone, alarm or notification sound. */
    private void setAsSound(int selectedLine, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws for any type other than ringtone, notification or alarm, so
            // only those three may be passed.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(selectedLine) ? playlist.getItem(selectedLine) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // check phone capability and issue toast alert if ringtone cannot be set.
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.devstudio.katyperry.music.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.devstudio.katyperry.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.devstudio.katyperry.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /** Updates total time text. */
    private void setTotalTimeText(String text) {
        // Looked up on first use; setCurrentTimeText does the same for its view.
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /** Updates current time text. */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /** Updates seek bar state. */
    private void updateSeekBarState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // set seek bar
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when no title view is cached yet or the
                    // current text is missing or the no-track text, so a title set from stream
                    // metadata is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    String time = "0:00";
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        // set both seek bar and the current text
                        seekBar.setProgress(seekPosition);
                        time = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        // set the total time text view
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Move the seek bar
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress poll, which keeps running only while
                        // the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act, so setProgress calls from the poll or broadcasts do
                        // not make the service seek. The service seeks only when it plays this
                        // list, but the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // show correct play/pause button, depending on playing state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                // update text views
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                // The rows are refreshed so none still shows a playing or paused state.
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            }
        }
    }

    /** Sets track title text. */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Plays track at specified position. */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // sync playlist state before playing
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the list, so an index the adapter does not
        // hold sends nothing; the current index has been changed already either way.
        AudioPlaylistAdapter pa = (AudioPlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = pa != null ? pa.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.devstudio.katyperry.music.extra.TRACK_INDEX", position);
            startService(intent);

            // reset UI text views to new values
            trackTitleView = null;
            // must bind service if not bound yet
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /** Returns the analytics event name of this activity type. */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the control buttons. Play sends the list and its current index to the service;
     * pause and stop send plain actions. Previous and next go through the service when it plays
     * this list; otherwise they only move the list's current index and refresh the rows, without
     * starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // start audio service player
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                // Without a playlist, play asks for track 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.devstudio.katyperry.music.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.devstudio.katyperry.music.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // pause audio service player
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // stop audio service player
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) {
                        pa.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter pa = recyclerView.getAdapter();
                    if (pa != null) {
                        pa.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle starts from the effective mode, which prefers the saved preference;
            // sequential turns to shuffle, and any other value turns back to sequential.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            String msg;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                // if SHUFFLE or unknown, reset to sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, msg);
        } else if (id == R.id.indicator_repeat) {
            // rotate repeat mode
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            String msg;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, msg);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, msg);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /** Handles context-menu item selections. */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int selectedLine = item.getItemId();
        if (selectedLine != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // The system-settings permission is obtained first and the storage
                        // permission second; without the first, the request goes through the
                        // settings screen and onActivityResult resumes it from the pending fields.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, selectedLine);
                        } else {
                            setSettingsWithPermission(1, selectedLine);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, selectedLine);
                        } else {
                            setSettingsWithPermission(2, selectedLine);
                        }
                    }
                    break;

                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, selectedLine);
                        } else {
                            setSettingsWithPermission(3, selectedLine);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        // error holds a string resource id, and 0 means the share intent was
                        // built.
                        int error = 0;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedLine);
                            if (audioItem != null) {
                                String listenTo = describeItem(audioItem);
                                // describeItem always passes its text through the listening_to
                                // format, and the activity title is used here only if that
                                // produces an empty string.
                                if (listenTo.length() == 0) {
                                    listenTo = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listenTo);
                            } else {
                                error = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error = R.string.error_no_playlist;
                        }
                        if (error != 0) {
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        } else if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedLine);
                        if (audioItem != null) {
                            // Opening dialog 3 makes onPrepareDialog start the fetch for this
                            // item, and showTrackInfoDialog replaces the progress dialog with the
                            // result.
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 14: // Play
                case 15: // Preview
                    playTrackAt(selectedLine);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // UI-pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the selected row is the service's current
                        // track of this same list, so a row of a list playing elsewhere leaves
                        // playback untouched.
                        boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedLine);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // UI-stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedLine);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the service's current track, playback rewinds to the start and the cache
                // entry is marked STOPPED; for any other row, only the cache entry is marked. The
                // rows are refreshed only when something changed.
                case 18: // Cache-pause
                    if (audioService != null && playlist != null) {
                        boolean updateCache = false;
                        boolean isCurrentTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedLine);
                        if (isCurrentTrack) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemStatus(playlist.getUri(selectedLine), CacheItem.Status.STOPPED);
                            }
                            updateCache = true;
                        } else if (cacheService != null) {
                            cacheService.setItemStatus(playlist.getUri(selectedLine), CacheItem.Status.STOPPED);
                            updateCache = true;
                        }
                        if (updateCache) {
                            RecyclerView.Adapter pa = recyclerView.getAdapter();
                            if (pa != null) {
                                pa.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Flush
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedLine);
                        if (audioItem != null) {
                            // Without a bound cache service the deletion goes through a DELETE
                            // intent to AudioCacheService, which does the same work once it
                            // starts.
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.example.katyperry.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.katyperry.music.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Only downloadable, non-live items qualify. A pending PLAY intent for this track
                // carries the playlist id, the manager's preference prefix, the title and a nested
                // pending intent that reloads the saved playlist file, so the track can be played
                // when the download finishes, after the list is restored.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedLine);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each pending intent gets its own request code from
                            // RequestCodes.next, so the play and load intents and earlier
                            // downloads do not replace one another.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            // pending intent that plays this track when the download has finished
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.devstudio.katyperry.music.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.devstudio.katyperry.music.extra.TRACK_INDEX", selectedLine);
                            playIntent.putExtra("com.devstudio.katyperry.music.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.devstudio.katyperry.music.extra.PLAYLIST_ID", currentPlaylist.id);

                            playIntent.putExtra("com.devstudio.katyperry.music.extra.PLAYLIST_MANAGER_PREFIX", Audio619854_PlaylistManager.getPreferenceKeyPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.devstudio.katyperry.music.extra.TITLE", title);

                            Intent loadIntent = Audio619854_PlaylistManager.createLoadIntent(this, "Audio619854_playlist.json");
                            playIntent.putExtra("com.devstudio.katyperry.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));


                            final PendingIntent operation = PendingIntent.getService(this, requestCode, playIntent, 0);


                            if (operation != null) {
                                // A bound cache service queues the download with the pending play
                                // intent directly; otherwise a DOWNLOAD intent passes the same
                                // intent as its AUTOPLAY_INTENT extra.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, operation);
                                } else {
                                    // Starting DOWNLOAD will create cache instance before we can enqueue
                                    Intent intent = new Intent("com.example.katyperry.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.katyperry.music.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.example.katyperry.music.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.katyperry.music.extra.AUTOPLAY_INTENT", operation);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedLine);
                        // Plain download uses the same eligibility rules as download-and-play, but
                        // without an autoplay intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // live streams not handled here
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.example.katyperry.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.katyperry.music.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.katyperry.music.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedLine);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Cancelling is only sent for entries that are QUEUED or DOWNLOADING.
                            // The downloader receives the URI, the current time and the cache file
                            // name, so it can find the transfer in the right cache.
                            if (cacheService.currentCache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cacheService.currentCache.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.example.katyperry.music.FileDownloader.action.CANCEL", null,
                                            cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.example.katyperry.music.extra.FROM_URI", uri);
                                    intent.putExtra("com.example.katyperry.music.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.example.katyperry.music.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Built for one row: the header shows the item's title, and the track-info entry appears only
     * when the item exists. The ringtone entry also needs phone hardware, and invalid positions or
     * a missing playlist produce an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int selectedLine) {

        if (playlist != null) {
            if (playlist.isValidIndex(selectedLine)) {
                final AudioItem item = playlist.getItem(selectedLine);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // item info
                    menu.add(6, selectedLine, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, selectedLine, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, selectedLine, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, selectedLine, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, selectedLine, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int what) {
        int id;
        switch (what) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + what);
        }

        return getString(id);
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist,
     * and LOADED also saves it; NOT_LOADED starts an expansion; an ERROR with status
     * ERROR_EXPANDING hides the progress action. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded - update adapter
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

                // The modes are captured before the swap, so the effective modes carry over to the
                // new list and do not come from the incoming file.
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio619854_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    // Lets the service take the new list while keeping its current track selected
                    // in it.
                    Audio619854.this.bindPlaylistToAudioService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager, which also becomes the
                    // manager's current playlist.
                    savePlaylist();

                    if (isPlaying) {
                        // sync audio playlist
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBarState();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Check if player is paused
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist - expand it
                expandPlaylist();
            } else if ("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist expanded - update adapter
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio619854_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    Audio619854.this.bindPlaylistToAudioService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        // sync audio playlist
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errStatus = intent.getStringExtra("com.devstudio.katyperry.music.PlaylistManager.extra.STATUS");
                if (errStatus != null) {
                    // valueOf throws if the status extra does not name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Handles messages from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /** Handle AudioService messages. */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = isPlayingThisPlaylist();

            if (!isPlaying) {
                return;
            }
            if ("com.devstudio.katyperry.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.devstudio.katyperry.music.extra.STATE");
                // The player type extra is read but not used.
                intent.getIntExtra("com.devstudio.katyperry.music.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.State constant; a missing or unknown
                // name makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                    // While a track prepares, its title and the pause button show at once and the
                    // position resets to 0:00, before the service reports Playing.
                    case Preparing:
                        // immediately show track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        // Playing refreshes the whole control state, which also restarts the
                        // progress poll.
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // show blinking paused indicator
                        startBlinking();
                        break;

                    case Stopped:
                        // The bar may have been dropped in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, but the no-track text is left as it is.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            // immediately show empty title
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change refreshes the rows so each one shows its playing, paused or
                // stopped state.
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }

            } else if ("com.devstudio.katyperry.music.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // A missing extra resets the position to 0; without a seek bar the time text
                    // is also left unchanged.
                    position = intent.getIntExtra("com.devstudio.katyperry.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }

            } else if ("com.devstudio.katyperry.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.devstudio.katyperry.music.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A non-empty text is blanked instead
                // when the service is stopped and a real title is showing, so the title stays
                // cleared after a stop.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.devstudio.katyperry.music.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.devstudio.katyperry.music.broadcast.ERROR".equals(action)) {
                // display error message
                String error = intent.getStringExtra("com.devstudio.katyperry.music.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Errors from the service replace the track title, so they show in the title
                    // area.
                    setTrackTitle(error);
                }
            }
        }
    }

    /** AudioCacheService message handler. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Handles ringtone set/rejection messages. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.devstudio.katyperry.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.devstudio.katyperry.music.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

/**
 * Background pass over the playlist that brings cache entries in line with the files on storage
 * and with the player's state. It returns whether any entry changed, and onPostExecute then
 * refreshes the rows. The owning activity must be assigned to activity before execute;
 * startCacheSync does that, and onStop cancels the task.
 */
final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio619854 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(Void... v) {
        // get playlist (current playlist should be same as this)
        Playlist playlist = activity.playlist;
        boolean changed = false;
        // Nothing is checked until a playlist and a cache service both exist; the pass then
        // reports no change.
        if (playlist != null && activity.cacheService != null) {
            String extStorage = Environment.getExternalStorageState();
            // storageMounted is also true for a read-only mount, so it only means the cached files
            // can be checked.
            boolean storageMounted = (Environment.MEDIA_MOUNTED.equals(extStorage) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorage));
            // Network state is read once per pass and used to restart stalled queued downloads.
            boolean online = NetworkChecker.isOnline();
            if (activity.audioService != null) {
                // get current item
                boolean checkCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                AudioItem current;
                if (checkCurrent) {
                    // current track is from activity
                    current = activity.audioService.getCurrentItem();
                } else {
                    // current track is from some other playlist
                    current = AudioItem.empty();
                }
                int size = activity.playlist.size();
                for (int ix = 0; ix < size && !isCancelled(); ++ix) {
                    AudioItem item = activity.playlist.getItem(ix);
                    if (item != null) {
                        String url = item.uri;
                        boolean sameUrl;
                        // URIs are compared after normalisation and without regard to case, so two
                        // spellings of the same address count as one track.
                        if (current != null && item.uri != null && current.uri != null) {
                            sameUrl = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                        } else {
                            sameUrl = false;
                        }

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);

                            // Fix inconsistent flush/pin status
                            if (ci.pinned) {
                                if (!(storageMounted && activity.cachedFileExists(ci.filename))) {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else {
                                if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageMounted && activity.cachedFileExists(ci.filename)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // The status is read from the entry fetched before the pin
                            // corrections, so a reset to NONE made just above is not seen here.
                            CacheItem.Status status = ci.status;

                            // fix queued without status change
                            if (online && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!checkCurrent || !sameUrl)) {
                                activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry is set from the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and left alone when stopped. Either
                        // update counts as a change.
                        if (checkCurrent && sameUrl) {
                            // it is the current track
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // assume no track is current since audio isn't running
                int size = activity.playlist.size();
                for (int ix = 0; ix < size && !isCancelled(); ++ix) {
                    AudioItem item = activity.playlist.getItem(ix);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            // Fix inconsistent flush/pin status
                            if (ci.pinned) {
                                if (storageMounted && activity.cachedFileExists(ci.filename)) {
                                    continue;
                                }
                                activity.cacheService.setPinned(url, false);
                            } else {
                                if (ci.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageMounted && activity.cachedFileExists(ci.filename)) {
                                    activity.cacheService.setPinned(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
        // Rows are refreshed only if the pass was not cancelled and something changed.
        if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter pa = activity.recyclerView.getAdapter();
            if (pa != null) {
                pa.notifyDataSetChanged();
            }
        }
    }
}

    /**
     * The share item becomes an always-shown action or is removed. The refresh item stays only
     * when the playlist can refresh; a progress request made before the menu existed is carried
     * out now.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            // show share as action
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // sharing disabled - remove action altogether
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // configure and show progress action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            // remove icon since it will never refresh
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks in the shuffle and repeat submenus the items for the effective modes, which come from
     * preferences first; a repeat mode other than the two named ones checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Each case sets handled when it has done its own work. The shuffle cases leave it false, so
     * the item is also passed to the superclass, and the repeat cases set it only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // stop player
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // rebuild the playlist overwriting previous instance
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // The row of the service's current track shows when that track is of this list
                // and playing or paused.
                if (isPlayingThisPlaylist() && (audioService.isPlaying() || audioService.isPaused())
                        && playlist.isValidIndex(playlist.getCurrentIndex()) && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // With a prepared track, the share text is its title in the listening_to format
            // followed by any shareable URL. Otherwise it describes the list's current item, and
            // with neither it names this activity's title.
            case R.id.share:
                handled = true;
                String listenTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    // share text based on current track
                    String track = audioService.getTrackTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        listenTo = getString(R.string.listening_to, track);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isShareableUrl()) {
                        if (listenTo.length() > 0) {
                            listenTo += " ";
                        }
                        listenTo += ai.uri;
                    }
                } else {
                    // share text based on selected item or last track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        listenTo = describeItem(ai);
                    }
                }
                if (listenTo.length() == 0) {
                    listenTo = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listenTo);
                this.startActivity(intent);
                break;

            default:
                break;
        }
        if (handled) {
            return handled;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /** Hands the given playlist to the audio service, keeping its current track selected. */
    private void bindPlaylistToAudioService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.init();
                if (!oldList.equals(playlist)) {
                    // only a matching playlist may replace the service playlist
                    if (!oldList.isSame(newList)) {
                        return;
                    }
                    int pos = oldList.getCurrentIndex();
                    // The position is searched for only when the old index is unset or no longer
                    // points at the service's current item.
                    if (pos == -1 || !AudioItem.isSame(oldList.getItem(pos), audioService.getCurrentItem())) {
                        // find position of current track
                        AudioItem currentTrack = audioService.getCurrentItem();
                        pos = -1;
                        if (currentTrack != null) {
                            if (newList.items != null) {
                                int size = newList.items.size();
                                for (int ix = 0; ix < size; ix++) {
                                    if (currentTrack.equals(newList.items.get(ix))) {
                                        pos = ix;
                                        break;
                                    }
                                }
                            }
                            if (pos == -1) {
                                // try to match by file
                                String currentTrackUri = currentTrack.uri;
                                if (newList.items != null && currentTrackUri != null) {
                                    int size = newList.items.size();
                                    for (int ix = 0; ix < size; ix++) {
                                        if (currentTrackUri.equalsIgnoreCase(newList.items.get(ix).uri)) {
                                            pos = ix;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the new
                    // list's own current index is kept.
                    if (newList.isValidIndex(pos)) {
                        // keep current track selected
                        newList.setCurrentIndex(pos);
                    }
                }

                // ensure player state is preserved
                newList.playerState = audioService.getState();
            }

            // set new playlist for audio service
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }

    /** Starts the cache sync pass once both services are connected and there is a playlist. */
    private void startCacheSync() {
        if (serviceBound && cacheBound && playlist != null && syncTask == null) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /** Refreshes playlist view based on latest playlist. */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioPlaylistAdapter(this, this, this, playlist));
        } else {
            AudioPlaylistAdapter pa = (AudioPlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // auto-play specified track
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                // restart current track or start another when needed
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                // The auto-play request is used up even when nothing had to be played.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = (playlist.isSame(audioService.getPlaylist()));
                // restart current track or start another when needed
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }

    }

    /**
     * A preferences file under a fixed name, shared by any code that opens it by that name, holds
     * the shuffle and repeat modes. Scroll state instead uses getPreferences, which is private to
     * this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.devstudio.katyperry.music.AudioActivity", MODE_PRIVATE);
    }

    /** Returns the current repeat mode. */
    private Playlist.RepeatMode getRepeatMode() {
        // get preference value if it was set
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            // look in current playlist, in case activity restarted
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Returns last used repeat mode value. */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String exitRepeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored string is not a RepeatMode name; loadShuffleModePref
            // has the same requirement for ShuffleMode.
            repeatMode = Playlist.RepeatMode.valueOf(exitRepeat);
        }
        return repeatMode;
    }


    /** Returns last used shuffle mode value. */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String exitShuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(exitShuffle);
        }
        return shuffleMode;
    }

    /** Restores the most recently scrolled position for this player. */
    private void restoreListScroll() {
        // Reads this activity's own preferences; with nothing saved the list scrolls to position
        // 0.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            // Scroll the list back to where it was
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /** Saves the list state; list position, player state and current track. */
    private void saveListState() {
        // The first fully visible row is saved as the scroll position, and -1, meaning no row is
        // fully visible, is saved as 0. The player state and current index are written too when a
        // list exists.
        if (this.layoutManager != null) {
            // get first item
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /** Returns true if the current playlist is the one playing on AudioService. */
    private boolean isPlayingThisPlaylist() {
        // The test used throughout to decide whether the service's playback belongs to this
        // screen; isSame, not object identity, decides.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /** Returns true if system permission to modify ringtones has been granted. */
    private boolean canWriteSettings() {
        // Before Android 6.0 the permission to write system settings is granted at install, so
        // only newer versions ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // before Android 6.0 the permission is granted at install
        return true;
    }

    /** Returns true if the device has phone functionality or it cannot be determined. */
    private boolean hasPhone() {
        TelephonyManager tman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as having a phone, so the ringtone
        // option stays available.
        return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Starts blinking the current time indicator if it is not blinking yet. */
    private void startBlinking() {
        // The running flag stops a second tick from being posted while one is already scheduled.
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // A read-only mount does not count here, unlike in CacheSyncTask, because setting a sound
        // needs to write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action to show progress, or, if the menu is not built yet, remembers the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Asks the playlist manager to expand the playlist. */
    private void expandPlaylist() {
        Intent pmi = new Intent("com.devstudio.katyperry.music.Audio619854.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio619854_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio619854/playlist_1067251_872899_619854";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio619854_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // add extras for expansion
        pmi.putExtra("com.devstudio.katyperry.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619854_track_files);
        pmi.putExtra("com.devstudio.katyperry.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619854_track_titles);
        pmi.putExtra("com.devstudio.katyperry.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619854_track_descriptions);
        pmi.putExtra("com.devstudio.katyperry.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619854_track_types);
        pmi.putExtra("com.devstudio.katyperry.music.PlaylistManager.extra.FILENAME", "Audio619854_playlist.json");
        pmi.putExtra("com.devstudio.katyperry.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmi);

        // display activity indicator
        showRefreshItem();
    }

    /** Asks the playlist manager to save the current playlist. */
    private void savePlaylist() {
        // The intent carries only the file name, so the list to save is handed over first by
        // making it the manager's current playlist.
        Intent pmi = new Intent("com.devstudio.katyperry.music.Audio619854.PlaylistManager.action.SAVE", null, this, Audio619854_PlaylistManager.class);
        pmi.putExtra("com.devstudio.katyperry.music.PlaylistManager.extra.FILENAME", "Audio619854_playlist.json");
        Audio619854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmi);
    }

    /** Causes time indicator to stop blinking. */
    private void stopBlinking() {
        // The time is made visible again after stopping, so it cannot stay hidden if blinking
        // stopped on an invisible tick; nothing happens before the time view has been looked up.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio619854_activity_title);

        // The music controls are inflated into the stub before any control is looked up, because
        // the buttons live in that layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton loopButton = findViewById(R.id.indicator_repeat);
        if (loopButton != null) {
            loopButton.setOnClickListener(this);
        }

        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Finds the entry in the activity class list that, prefixed with the package name and a
        // dot, equals this class name; with package "p", the entry "X" matches the class "p.X". No
        // match leaves -1.
        if (activityIndex == -1) {
            // determine index of this activity in activity list
            String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
            String myClass = getClass().getName();
            String pkgStr = getPackageName() + ".";
            int i = 0;
            for (String pstr : parentClasses) {
                String clsName = pkgStr + pstr;
                if (myClass.equals(clsName)) {
                    activityIndex = i;
                    break;
                }
                ++i;
            }
        }

        boolean needResume = false;

        // Dialog fields and flags come back from the keys written in onSaveInstanceState. An open
        // info dialog or a fetch in progress sets needResume, which makes the load below ignore
        // the playlist's age.
        if (savedInstanceState != null) {
            // restore track information state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needResume = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                needResume = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // process play track intent message
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;


        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list.
        if (!Audio619854_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // load saved playlist; a missing playlist gets expanded when the manager reports it
                long maxAgeMillis = 0; // ignore age
                // A normal start accepts a saved list up to one day old; a recreation with the
                // info dialog open or a fetch pending accepts any age.
                if (!showingTrackInfo && !needResume) {
                    // one day, the same age onRestart uses
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // build the playlist from the resource arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio619854/playlist_1067251_872899_619854";
                builder.sourceType = Playlist.Builder.SourceType.RESOURCES;

                Resources res = this.getResources();
                String[] files = res.getStringArray(R.array.Audio619854_track_files);
                String[] titles = res.getStringArray(R.array.Audio619854_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio619854_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio619854_track_types);
                builder.setTracks(files, titles, descriptions, trackTypes);

                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they were
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Audio619854_PlaylistManager.isExpanding(this)) {
                // expanding playlist - show indicator
                showRefreshItem();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // remember display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White means no colour yet, so the theme's colour applies until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(Color.WHITE);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service
        if (!serviceBound && !bindPending) {
            // not connected so start the service
            bindPending = true;
            // The bind intent carries the START action and player type 0; the connection callback
            // does the playlist work once the service is bound.
            Intent intent = new Intent("com.devstudio.katyperry.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.devstudio.katyperry.music.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // intent actions to listen for
            IntentFilter intentFilter = new IntentFilter("com.devstudio.katyperry.music.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.devstudio.katyperry.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.devstudio.katyperry.music.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.devstudio.katyperry.music.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.devstudio.katyperry.music.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register for intents from audio service
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // intent actions to listen for
            IntentFilter intentFilter = new IntentFilter("com.devstudio.katyperry.music.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.devstudio.katyperry.music.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register for intents from the ringtone service
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // intent actions to listen for
            IntentFilter intentFilter = new IntentFilter("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.devstudio.katyperry.music.Audio619854.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register for intents from the playlist manager
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Get initial state
        updateSeekBarState();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio619854_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expand playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // refresh playlist only if stale
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // save playlist unless it is being saved or expanded
            if (!Audio619854_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(playlistConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups find the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListScroll can find it.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // store Y value so we can scroll when restoring
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        // index playlist, not a detail activity
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // display ad
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int mainColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // modify color of controls if present
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(mainColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int what, Dialog dialog) {
        super.onPrepareDialog(what, dialog);

        switch (what) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    // populate dialog fields
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the no-title text rather than a blank line.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }
                    View hv = trackInfoView.findViewById(R.id.artist_heading);
                    View lv = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hv = trackInfoView.findViewById(R.id.album_heading);
                    lv = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hv = trackInfoView.findViewById(R.id.year_heading);
                    lv = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lv = trackInfoView.findViewById(R.id.shoutcast_line);

                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    hv = trackInfoView.findViewById(R.id.description_heading);
                    lv = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hv != null) hv.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // restore the saved scroll position
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hv != null) hv.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;

                    // A live stream's metadata is fetched only when its URI differs from lastHtml;
                    // otherwise the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (hasNewTrackHtml(item.uri)) {
                            // fetch stream metadata
                            pendingInfoItem = item;

                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public final void onTrackInfo(StreamInfo info) {
                                    showTrackInfoDialog(item, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            // Stored so the progress dialog's cancel and onDestroy can stop the
                            // fetch.
                            infoTask = task;

                            task.execute(new String[]{item.uri});
                        } else {
                            // same URL as last, show without stream metadata
                            showTrackInfoDialog(item, StreamInfo.empty());
                        }
                    } else {
                        // create and execute callback
                        pendingInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfoDialog(item, info);
                            }
                        };

                        // Asset tracks are read from the playlist folder joined to the URI, so
                        // folder "music" and URI "a.mp3" open "music/a.mp3", while a null or empty
                        // folder opens the URI alone. Other tracks are fetched from their URI.
                        if (item.isAsset()) {
                            // read metadata from the asset file
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            infoTask = task;

                            try {
                                String uri = item.uri;
                                String path = playlist.folder;
                                String filename = path == null || "".equals(path) ? uri : path + "/" + uri;
                                AssetManager am = Audio619854.this.getAssets();
                                AssetFileDescriptor afd = am.openFd(filename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException iox) {
                                iox.printStackTrace();
                                // Clear task to indicate we are done, close the progress indicator
                                // and tell the user that no track information could be had
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio619854_TrackInfoFailure(Audio619854.this));
                                }
                            }
                        } else { // download
                            UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                            infoTask = task;

                            // execute task
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item pending, the progress dialog is removed on the next handler
                    // turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int what) {
        Dialog rv = null;
        switch (what) {
            case 2: {
                // create view from layout so we can fill it before displaying dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                rv = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // just release the dialog
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // just release the dialog
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                String title = this.getString(R.string.getting_track_info);
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(title);
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch is running; once showTrackInfoDialog
                        // has cleared infoTask there is nothing to stop.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                rv = dlg;
                break;
            }
            default:
                break;
        }
        if (rv == null) {
            rv = super.onCreateDialog(what);
        }
        return rv;
    }
}
