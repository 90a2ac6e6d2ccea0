/*
 * Keeps one in-memory audio cache map as the current one, starts loader, saver, updater and
 * downloader services by intent, and reacts to their local broadcasts to keep that map, a set of
 * pending download URLs and a foreground notification in step. Cache maps also sit in a static,
 * process-wide table keyed by file name, so a loaded, merged or saved map can be found again with
 * getCache. A download request goes through enqueueDownload, which marks the item QUEUED, raises
 * activeDownloads, shows the foreground notification and records the URL as pending; completion,
 * cancel and error broadcasts release pending URLs and lower the count, and reaching zero saves
 * the cache if it changed and leaves the foreground. Loads and saves in flight are tracked by
 * loadingFilename and savingFilename, and a deferred load in pendingFilename is started once the
 * running save ends. Outcomes are announced to the rest of the app as local AudioCache broadcasts.
 */
package com.fennorex.katyperry.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action intents in onStartCommand, and as a bound one,
 * whose clients get a ServiceBinder around this instance and call its public methods.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Stays null until the first registerCache call; getCache treats a null table as holding
	 * nothing.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * Handles replies from AudioCacheLoader. With MERGE_AND_DELETE set, a loaded file is folded
	 * into the current cache and then removed from disk and from the table; otherwise a load of
	 * the current file makes its map current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.katyperry.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.example.katyperry.music.extra.FILENAME");
				boolean mergeComplete = false;
				// A null or empty FILENAME extra is ignored for LOADED, so no LOADED broadcast
				// goes out for it.
				if (file != null && file.length() > 0) {
					if (intent.getBooleanExtra("com.example.katyperry.music.extra.MERGE_AND_DELETE", false)) {
						if (file != null && file.length() > 0 && ! file.equals(currentFilename)) {
							// try to load this file as an existing cache
							AudioCacheMap newCache = getCache(file);
							if (newCache != null) {
								// The loaded map takes over the service's listeners, so its status
								// changes and deletes are broadcast like those of the current
								// cache.
								newCache.deleteListener = deleteListener;
								newCache.statusListener = internalStatusListener;
								// The old current map is merged into the loaded one, which then
								// becomes current; merging is skipped when both are the same
								// object or there is no current map.
								if (newCache != currentCache && currentCache != null) {
									// this merges the new cache with the current one
									newCache.merge(currentCache);
								}
								currentCache = newCache;
								// The merged map is stored under the current file name, not under
								// the loaded file's name, so later lookups and saves of the
								// current file get the merged content.
								registerCache(currentFilename, currentCache);
								// delete the merged file
								File fp = getFileStreamPath(file);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete runs in a FileDeleteTask whose
								// callback ignores the result.
								String filename = fp.getAbsolutePath();
								if (fp.exists()) {
									FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {}
									};
									(new FileDeleteTask(callback)).execute(filename);
								}
								// The merged source is flagged in preferences, so isNotFound
								// reports it as gone from now on, and its own entry is dropped
								// from the table.
								markNotFound(AudioCacheService.this, file);
								if (cacheMaps != null) {
									cacheMaps.remove(file);
								}
								mergeComplete = true;
							}
						}
						if (mergeComplete) {
							// A merge counts as an update, so hasUnsavedChanges is true until a
							// save started after this moment finishes.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					} else {
						// was it for the current file?
						if (file.equals(currentFilename)) {
							// Loads of any file other than currentFilename are ignored here and
							// leave loadingFilename unchanged. switchCache with merge true fetches
							// the loaded map, merges the previous current map into it and makes it
							// current; if no map is registered for the name, it creates an empty
							// one instead.
							switchCache(file, true);
							// now, if this was the pending file we just loaded, clear the pending filename
							if (file.equals(pendingFilename)) {
								pendingFilename = "";
							}
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(file);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.example.katyperry.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Only a cancel for the file being loaded is passed on as CANCELLED; cancels for
				// other names are dropped.
				String file = intent.getStringExtra("com.example.katyperry.music.extra.FILENAME");
				if (file != null && file.equals(loadingFilename)) {
					broadcastCancelled(file);
					loadingFilename = "";
				}
			} else if ("com.example.katyperry.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.example.katyperry.music.extra.FILENAME");
				// A missing merge source is flagged in preferences so isNotFound reports it, and
				// no error is broadcast for it.
				if (intent.getBooleanExtra("com.example.katyperry.music.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, file);
				} else {
					// was it for the current file?
					if (file != null && file.equals(loadingFilename)) {
						// broadcastError sends ERROR with an empty FILE extra; clearing
						// loadingFilename lets a later loadFile for the same name start again.
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.example.katyperry.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.example.katyperry.music.extra.FILENAME");
				// Errors while loading a merge source are dropped, and unlike FILE_NOT_FOUND the
				// file is not flagged as not found.
				if (intent.getBooleanExtra("com.example.katyperry.music.extra.MERGE_AND_DELETE", false)) {
					// do nothing
				} else {
					// was it for the current file?
					if (file != null && file.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * that belong to a cache file other than the current one. SAVED may fire the autoplay
	 * PendingIntent and ends a pending download; CANCELLED and ERROR only end a pending download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.katyperry.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.katyperry.music.extra.KEY");
				// A null or empty KEY makes the whole reply a no-op.
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.katyperry.music.extra.PATH");
					// see if we need to autoplay
					boolean autoplay = intent.getBooleanExtra("com.example.katyperry.music.extra.AUTOPLAY", false);
					if (autoplay) {
						// A PendingIntent that was cancelled throws CanceledException, which is
						// swallowed so the pending and count bookkeeping below still runs.
						PendingIntent pi = intent.getParcelableExtra("com.example.katyperry.music.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}
					// see if this download is still pending
					if (isPending(key)) {
						// remove this url
						if (pendingUrls != null) {
							// Only a URL held in the pending set counts against activeDownloads;
							// any other key just gets the DOWNLOADED broadcast. The set goes back
							// to null when it empties, and addPending recreates it on demand.
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						// we need to update the download count
						activeDownloads -= 1;
						// The count is clamped at 0, so an extra reply cannot drive it negative.
						// For example, with two downloads pending, the first reply brings it to 1
						// and nothing else happens; the second brings it to 0, starts a save if
						// hasUnsavedChanges, and removes the foreground notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save the cache if it changed
							saveIfChanged();
							// stop the foreground
							stopForeground(true);
						}
					} else {
						// just broadcast the download
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.example.katyperry.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.katyperry.music.extra.KEY");
				if (key != null && key.length() > 0) {
					// Same release of a pending key as for SAVED, but no DOWNLOADED broadcast is
					// sent.
					if (isPending(key)) {
						// remove this url
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						// we need to update the download count
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save the cache if it changed
							saveIfChanged();
							// stop the foreground
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.katyperry.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.katyperry.music.extra.KEY");
				if (key != null && key.length() > 0) {
					// No error broadcast goes out here; the key is only released from the pending
					// set and the count.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						// we need to update the download count
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// save the cache if it changed
							saveIfChanged();
							// stop the foreground
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheSaver. Any outcome for the file being saved clears
	 * savingFilename and then starts the deferred load in pendingFilename, if one is set; replies
	 * for any other name are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.katyperry.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.example.katyperry.music.extra.FILENAME");
				// was it for the current file?
				if (file != null && file.equals(savingFilename)) {
					// lastSavedTime takes the save's start time rather than now, so an update made
					// while the save ran still counts as unsaved. For example, a save started at
					// t=6000 with a status change at t=6500 leaves lastUpdateTime 6500 above
					// lastSavedTime 6000.
					lastSavedTime = savingStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.example.katyperry.music.extra.FILENAME", file);
					broadcastManager.sendBroadcast(broadcast);
					// Cleared so that startSaver accepts this same name again.
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// load the new file
						loadFile(pendingFilename);
						// loadFile clears pendingFilename itself when it starts that load; this
						// assignment also clears it when loadFile skipped the name because it was
						// already loading.
						pendingFilename = "";
					}
				}
			} else if ("com.example.katyperry.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.example.katyperry.music.extra.FILENAME");
				// was it for the current file?
				if (file != null && file.equals(savingFilename)) {
					// A cancelled save leaves lastSavedTime unchanged, so hasUnsavedChanges stays
					// as it was.
					broadcastCancelled(file);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// load the new file
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.example.katyperry.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.example.katyperry.music.extra.FILENAME");
				// was it for the current file?
				if (file != null && file.equals(savingFilename)) {
					// A failed save sends a plain ERROR with an empty FILE extra and leaves
					// lastSavedTime unchanged.
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// load the new file
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast concerns the current map when its
	 * AUDIO_CACHE_FILENAME is the current file or its FROM_URI is an item of the current cache; a
	 * finished download for another cache file is also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filename = intent.getStringExtra("com.example.katyperry.music.extra.AUDIO_CACHE_FILENAME");
			// enqueueDownload stores the cache file a download was queued for in
			// AUDIO_CACHE_FILENAME, so switching the current file in between makes isCurrent false
			// for that download.
			boolean isCurrent = (filename != null && filename.equals(currentFilename));
			String action = intent.getAction();
			if ("com.example.katyperry.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// only handle downloads for the current file or URLs in the current cache
				String from = intent.getStringExtra("com.example.katyperry.music.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					// hasItem lets a download queued for another cache file still update the
					// current map when that map holds the same URL.
					if (isCurrent || currentCache.hasItem(from)) {
						// set the status
						String to = intent.getStringExtra("com.example.katyperry.music.extra.TO_PATH");
						currentCache.setItemStatus(from, CacheItem.Status.DOWNLOADING);
						// The set holds each URL once, so adding a URL that enqueueDownload
						// already added changes nothing; activeDownloads is not raised by this
						// step.
						addPending(from);
						Intent broadcast = new Intent();
						broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.example.katyperry.music.extra.FROM_URI", from);
						broadcast.putExtra("com.example.katyperry.music.extra.TO_PATH", to);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.example.katyperry.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// if this is the current file or the URL is in the current cache, update it
				String from = intent.getStringExtra("com.example.katyperry.music.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || currentCache.hasItem(from)) {
						String to = intent.getStringExtra("com.example.katyperry.music.extra.TO_PATH");
						// mark it pinned
						currentCache.setPinned(from, true);
						// The item is pinned and marked DOWNLOADED before any autoplay intent
						// fires or DOWNLOADED is broadcast.
						currentCache.setItemStatus(from, CacheItem.Status.DOWNLOADED);
						// see if we need to autoplay
						boolean autoplay = intent.getBooleanExtra("com.example.katyperry.music.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra("com.example.katyperry.music.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore
								}
							}
						}
						// decrement the download count if this is the current file or a pending download
						boolean decrementCount = isCurrent || isPending(from);
						// remove this url
						if (pendingUrls != null) {
							// decrementCount was taken before this removal, since isPending(from)
							// turns false once the URL is gone.
							pendingUrls.remove(from);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(from, to);
						// For the current file the count drops even if the URL was not pending,
						// and the clamp at 0 covers a count that was never raised for it.
						if (decrementCount) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save the cache if it changed
								saveIfChanged();
								// stop the foreground
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the current map matched above, so a download finished
					// for another cache file is still handed on to AudioCacheUpdater.
					if (! isCurrent) {
						// update the cache file this download belongs to
						String to = intent.getStringExtra("com.example.katyperry.music.extra.TO_PATH");
						// All three of cache file name, URL and target path must be present, or
						// nothing is started.
						if (filename != null && filename.length() > 0 && from != null && from.length() > 0 && to!= null && to.length() > 0) {
							Intent i = new Intent("com.example.katyperry.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All extras of the downloader broadcast are copied first, then the
							// three keys are set, so these explicit values replace any copied
							// values under the same keys.
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.example.katyperry.music.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra("com.example.katyperry.music.extra.KEY", from);
							i.putExtra("com.example.katyperry.music.extra.PATH", to);
							// ContextCompat.startForegroundService uses startForegroundService on
							// Android O and later and startService before that.
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.example.katyperry.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// update the notification if this is current
				String from = intent.getStringExtra("com.example.katyperry.music.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || currentCache.hasItem(from)) {
						long progress = intent.getLongExtra("com.example.katyperry.music.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.katyperry.music.extra.TOTAL_BYTES", 0);
						String to = intent.getStringExtra("com.example.katyperry.music.extra.TO_PATH");
						if (to == null) {
							to = "";
						} else {
							// Only the file name is shown: the text after the last '/', or after
							// the last '\' when there is no '/'. For example, /data/cache/song.mp3
							// shows song.mp3, while a name with neither separator is shown whole.
							int index = to.lastIndexOf('/');
							if (index < 0) {
								index = to.lastIndexOf('\\');
							}
							if (index >= 0) {
								to = to.substring(index + 1);
							}
						}
						// The builder is shared, so the text and progress set here stay on it
						// until changed; enqueueDownload resets the text to empty before the next
						// foreground start.
						Notification notification = getNotificationBuilder()
								.setContentText(to)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Posts under the same id as the foreground notification, so it updates
						// that notification in place instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.example.katyperry.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// mark it cancelled
				String from = intent.getStringExtra("com.example.katyperry.music.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (isCurrent || currentCache.hasItem(from)) {
						currentCache.setItemStatus(from, CacheItem.Status.CANCELLED);
						// A download queued for another cache file that is not pending here gets
						// the CANCELLED status but leaves the pending set and the count unchanged.
						if (isCurrent || isPending(from)) {
							// remove this url
							if (pendingUrls != null) {
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							// decrement the download count
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save the cache if it changed and stop the foreground
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.example.katyperry.music.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.example.katyperry.music.extra.FROM_URI");
				// mark the error
				if (from != null && from.length() > 0) {
					if (isCurrent || currentCache.hasItem(from)) {
						currentCache.setItemStatus(from, CacheItem.Status.ERROR);
						// When the downloader supplies ERROR_MESSAGE, its text is sent as the FILE
						// extra of the ERROR broadcast; otherwise broadcastError sends FILE as an
						// empty string.
						String file = intent.getStringExtra("com.example.katyperry.music.extra.ERROR_MESSAGE");
						if (file != null && file.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.example.katyperry.music.extra.FILE", file);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(from)) {
							// remove this url
							if (pendingUrls != null) {
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							// decrement the download count
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// save the cache if it changed and stop the foreground
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate; every broadcast helper and the status listener use it, so none of them may
	 * run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Only switchCache assigns it; SAVE_CACHE and LOAD_CACHE fall back to it when their FILENAME
	 * extra is missing.
	 */
	String currentFilename = "";
	/**
	 * Given to each map the service creates or makes current, so a failed delete inside a map
	 * becomes an ERROR broadcast carrying the unable_to_delete_file message with the file name.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String filename, boolean result) {
			if (result) {
				broadcastDeleted(key, filename);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};
	/**
	 * Built with the default size when the service object is constructed; its status listener is
	 * attached in onCreate.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;
	private CacheStatusListener statusListener = null;
	/**
	 * Raised by every status change on the current map and by each completed load or merge;
	 * hasUnsavedChanges compares it with lastSavedTime.
	 */
	private long lastUpdateTime = 0;
	private long lastSavedTime = 0;
	/** When the running save started: changes after it are not in the saved file. */
	private long savingStartTime = 0;
	/**
	 * Name of the load in flight, or empty; null until onCreate sets it to empty. loadFile refuses
	 * to start a second load of the same name.
	 */
	private String loadingFilename;
	/**
	 * Name of the save in flight, or empty; startSaver refuses a second save of the same name, and
	 * only saver replies for this name are acted on.
	 */
	private String savingFilename;
	/**
	 * A load to run once the current save ends; the saver receiver starts it, and it is cleared
	 * when that load starts or when a LOADED for it arrives.
	 */
	private String pendingFilename = "";
	/**
	 * Raised only by showForegroundNotification and lowered by the download receivers, never below
	 * 0; reaching 0 triggers a save if needed and leaves the foreground.
	 */
	private int activeDownloads = 0;
	/**
	 * Created lazily by getNotificationBuilder and reused for every download notification.
	 */
	private NotificationCompat.Builder notificationBuilder = null;
	private NotificationManager notificationManager = null;
	/**
	 * URLs whose downloads the service is tracking; null stands for an empty set in isPending and
	 * after the last removal.
	 */
	private Set<String> pendingUrls = null;

	/**
	 * Each status change on a map that carries this listener counts as an update for
	 * hasUnsavedChanges, is rebroadcast as STATUS_CHANGE with the status enum name and the key,
	 * and is then passed to statusListener if one is set.
	 */
	private CacheStatusListener internalStatusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastUpdateTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.example.katyperry.music.extra.STATUS", status.name());
			broadcast.putExtra("com.example.katyperry.music.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * All AudioCache broadcasts carry CATEGORY_DEFAULT, so only receivers whose filters list that
	 * category match them.
	 */
	final void broadcastDownloaded(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.katyperry.music.extra.FROM_URI", from);
		broadcast.putExtra("com.example.katyperry.music.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent instead of DOWNLOADED when enqueueDownload finds the file already on disk.
	 */
	private void broadcastAlreadyInCache(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.katyperry.music.extra.FROM_URI", from);
		broadcast.putExtra("com.example.katyperry.music.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.katyperry.music.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Unlike broadcastError, carries the key in FILE and the readable text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.katyperry.music.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.example.katyperry.music.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String file) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.katyperry.music.extra.FILENAME", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String file) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.katyperry.music.extra.FILENAME", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String key, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.example.katyperry.music.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.katyperry.music.extra.FROM_URI", key);
		broadcast.putExtra("com.example.katyperry.music.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Creates the set on first use, matching the receivers that reset it to null when it empties.
	 */
	private void addPending(String from) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(from);
	}

	/**
	 * Built once and reused; the "audio_cache" channel id matches the channel created in onCreate
	 * on Android O and later, and setOnlyAlertOnce keeps repeated progress updates from alerting
	 * again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private boolean hasUnsavedChanges() {
		// For example, an update at t=5000 with the last save at t=4000 counts as unsaved. After the
		// SAVED of a save started at t=6000 it no longer does. Both times start at 0, so a fresh
		// service reports no changes.
		return (lastUpdateTime > lastSavedTime);
	}

	/**
	 * Saves to currentFilename; startSaver drops the request when that name is empty or already
	 * being saved.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, currentCache);
		}
	}

	/**
	 * The filename must not be null, since its length is read first; an empty name gives false
	 * without reading preferences.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		if (filename.length() > 0) {
			// Flags are stored per file as boolean keys made of "notfound_" plus the name, for
			// example notfound_a.cache, in the private AudioCacheService preferences.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					// apply updates the in-memory preferences at once and writes to disk in the
					// background, so isNotFound sees the flag right away.
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the filename before the saver starts, so getCache(filename)
	 * returns it while the save runs. A request for the name already being saved is dropped; a
	 * different name replaces savingFilename, after which replies for the earlier name are
	 * ignored.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && ! filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.example.katyperry.music.extra.FILENAME", filename);
			savingFilename = filename;
			savingStartTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Starts AudioCacheLoader for the name unless that name is already loading; unlike saves and
	 * downloads, it uses plain startService.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && ! filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.katyperry.music.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Makes the map registered for filename current and gives it the service's listeners, merging
	 * the old current map into it first when merge is true. With no registered map, an empty one
	 * is registered and made current at once and a load from disk is requested; currentFilename is
	 * updated in both cases.
	 */
	final void switchCache(String filename, boolean merge) {
		AudioCacheMap newMap = getCache(filename);
		if (newMap == null) {
			// no cache - create one
			newMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			newMap.statusListener = internalStatusListener;
			registerCache(filename, newMap);
			currentCache = newMap;
			// now, load the cache from the filesystem
			loadFile(filename);
		} else {
			// update the listeners
			newMap.deleteListener = deleteListener;
			newMap.statusListener = internalStatusListener;
			if (merge && currentCache != null) {
				if (newMap != currentCache) {
					newMap.merge(currentCache);
				}
			}
			currentCache = newMap;
		}
		currentFilename = filename;
	}

	/**
	 * A null or empty name, or a table not created yet, gives null.
	 */
	public static AudioCacheMap getCache(String filename) {
		return (filename == null || filename.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(filename);
	}

	/**
	 * A null map removes the entry, and a null or empty name is ignored. For example,
	 * registerCache("a", m) then getCache("a") returns m, and registerCache("a", null) makes it
	 * return null again.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * These accessors answer from the current map and fall back to false, an empty string or
	 * CacheItem.empty() once onDestroy has set it to null.
	 */
	public final boolean isCached(String key) {
		return currentCache != null && currentCache.isCached(key);
	}

	public final String getFileName(String key) {
		return currentCache == null ? "" : currentCache.getFileName(key);
	}

	public final String getFilePath(String key) {
		return currentCache == null ? "" : currentCache.getFilePath(key);
	}

	public final boolean hasItem(String key) {
		return currentCache != null && currentCache.hasItem(key);
	}

	public final CacheItem getItem(String key) {
		return (currentCache == null) ? CacheItem.empty() : currentCache.getItem(key);
	}

	/**
	 * Plain download request: no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean download(String from) {
		return enqueueDownload(from, false, false, null);
	}

	/**
	 * Accepted only for a non-empty key that is cached in the current map while NetworkChecker
	 * reports the network as available. True means the request was accepted, not that the file is
	 * gone, because the removal runs later in a FileDeleteTask.
	 */
	public final boolean delete(final String from) {
		if (currentCache != null && from != null && from.length() > 0 && NetworkChecker.isAvailable() && currentCache.isCached(from)) {
			String path = currentCache.getFilePath(from);
			if (path != null && path.length() > 0) {
				if ((new File(path)).exists()) {
					FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean result) {
							// On success the item is unpinned and returned to READY before DELETED
							// is broadcast; a failed delete leaves the item as it was and sends an
							// ERROR with the path.
							if (result) {
								currentCache.setPinned(from, false);
								currentCache.setItemStatus(from, CacheItem.Status.READY);
								broadcastDeleted(from, path);
							} else {
								broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
							}
						}
					}
					;
					FileDeleteTask task = new FileDeleteTask(callback);
					task.execute(path);
				} else {
					// we didn't find the file to delete, proceed with cleaning up the cache
					currentCache.setPinned(from, false);
					// A file already missing needs no delete, so the item is reset at once and no
					// DELETED broadcast is sent.
					currentCache.setItemStatus(from, CacheItem.Status.READY);
				}
			}
			// Also returns true when the stored path is empty, in which case nothing changes.
			return true;
		} else {
			return false;
		}
	}

	final boolean isPending(String from) {
		return pendingUrls != null && from != null && pendingUrls.contains(from);
	}

	/**
	 * Returns true when the URL is already pending, already cached with its file on disk, or
	 * handed to FileDownloader; returns false for a null or empty URL, no current map, or no
	 * network.
	 */
	public final boolean enqueueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent pi) {
		// see if this one is already underway
		if (isPending(from)) {
			return true;
		}
		// get the file
		if (currentCache != null && from != null && from.length() > 0) {
			// With overwrite false, a cached entry is trusted only if its file still exists; a
			// missing file falls through to a new download.
			if (! overwrite && currentCache.isCached(from)) {
				// no overwrite and we have a cached version
				String to = currentCache.getFilePath(from);
				// check to see if that file really exists
				File f = new File(to);
				if (f.exists()) {
					// just mark this item as done
					currentCache.setItemStatus(from, CacheItem.Status.READY);
					// broadcast that it's already in cache
					broadcastAlreadyInCache(from, to);
					return true;
				}
			}
			if (NetworkChecker.isAvailable()) {
				// mark this item as queued
				currentCache.setItemStatus(from, CacheItem.Status.QUEUED);
				// ensure the directory exists
				File f = new File(currentCache.getDirectory());
				// The cache directory is created before the downloader is given a path inside it;
				// an existing directory is left as it is.
				f.mkdirs();
				String tempFile = currentCache.getTempPath(from);
				currentCache.setItemFilename(from, tempFile);
				// pass this file to the downloader
				Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
				i.putExtra("com.example.katyperry.music.extra.FROM_URI", from);
				i.putExtra("com.example.katyperry.music.extra.TO_PATH", currentCache.getFilePath(from));
				i.putExtra("com.example.katyperry.music.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.example.katyperry.music.extra.AUTOPLAY", autoplay);
				i.putExtra("com.example.katyperry.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
				// The download carries the current file name and a timestamp, which the downloader
				// receiver later reads back as AUDIO_CACHE_FILENAME to decide isCurrent.
				i.putExtra("com.example.katyperry.music.extra.TIMESTAMP", System.currentTimeMillis());
				if (pi != null) {
					i.putExtra("com.example.katyperry.music.extra.AUTOPLAY_INTENT", pi);
				}
				i.putExtra("com.example.katyperry.music.extra.OVERWRITE", false);
				ArrayList<String> array = new ArrayList<>();
				array.add("text/html");
				i.putStringArrayListExtra("com.example.katyperry.music.extra.UNACCEPTABLE_MIME_TYPES", array);
				// increment the download count, only for a download that starts
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The count is raised and the service enters the foreground before the downloader
				// starts, and the URL is added as pending after; the matching completion, cancel
				// or error broadcast later lowers the count.
				showForegroundNotification(notification);
				startService(i);
				addPending(from);
				return true;
			}
		}
		return false;
	}

	/**
	 * Each setter writes through to the current map and does nothing once it is null.
	 */
	public final void setPinned(String key, boolean pinned) {
		if (currentCache != null) {
			currentCache.setPinned(key, pinned);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemStatus(key, status);
		}
	}

	public final void setItemStatus(String key, int timestamp, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItemStatus(key, timestamp, status);
		}
	}

	public final void setItemProgress(String key, int percentage) {
		if (currentCache != null) {
			currentCache.setItemProgress(key, percentage);
		}
	}

	public final String getCacheDirectory() {
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename.
	 */
	final void saveFile(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * Bound clients get a ServiceBinder built around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * broadcastManager is set before any receiver is registered or any map gets the status
	 * listener, since both send broadcasts through it; the notification channel is created before
	 * any download can post to it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkChecker.init(this);
		AudioCacheMap.init(this);
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A low-importance channel that is hidden on the lock screen and shows no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A missing or EMPTY map is replaced with a fresh one, and the status listener is attached
		// so its changes are broadcast.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		currentCache.statusListener = internalStatusListener;
		// Each receiver field is null until registered here and is set back to null in onDestroy,
		// so registration happens once per instance.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.katyperry.music.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.katyperry.music.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.katyperry.music.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.katyperry.music.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.katyperry.music.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			// set up the saver
			IntentFilter filter = new IntentFilter("com.example.katyperry.music.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.katyperry.music.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.katyperry.music.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// savingFilename starts empty, so the first startSaver for any name is accepted.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			// set up the loader
			IntentFilter filter = new IntentFilter("com.example.katyperry.music.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.katyperry.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.katyperry.music.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.katyperry.music.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// loadingFilename starts empty, so the first loadFile for any name is accepted.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			// set up the updater
			IntentFilter filter = new IntentFilter("com.example.katyperry.music.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.katyperry.music.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.katyperry.music.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * The intent and its action are read without null checks, so both must be present;
	 * START_NOT_STICKY keeps the system from restarting the service with a null intent after
	 * killing it. An unlisted action does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM only leave the service running and do nothing else.
		if (action.equals("com.example.katyperry.music.AudioCache.action.START")) {
		} else if (action.equals("com.example.katyperry.music.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.katyperry.music.extra.FILENAME");
			// An empty FILENAME falls back to currentFilename; with both empty, startSaver drops
			// the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.katyperry.music.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED true, the save is skipped when nothing changed since the last
			// completed save.
			if (! onlyIfChanged || hasUnsavedChanges()) {
				saveFile(filename);
			}
		} else if (action.equals("com.example.katyperry.music.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.katyperry.music.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// loadFile ignores an empty name or one that is already loading.
			loadFile(filename);
		} else if (action.equals("com.example.katyperry.music.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.example.katyperry.music.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.example.katyperry.music.extra.FROM_URI");
			enqueueDownload(from,
					intent.getBooleanExtra("com.example.katyperry.music.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.katyperry.music.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.example.katyperry.music.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.example.katyperry.music.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.example.katyperry.music.extra.FROM_URI");
			delete(from);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Nothing is freed here; the static table keeps its maps.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Receivers are removed before the final save, so the saver's reply to that save is not
	 * received here. The save runs before currentCache is cleared, since startSaver registers that
	 * map in the static table, where it stays after the service is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null) {
			// Listeners are detached because the map may still sit in the static table and would
			// otherwise call back into this destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * Only the base class runs; pending downloads and the foreground notification stay as they
	 * are.
	 */
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	private void showForegroundNotification(Notification notification) {
		// Each call raises activeDownloads by one; startForeground with the same id replaces the
		// shown notification rather than adding another.
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}
}
