/*
 * Runs a single playlist through loading, expanding and saving, and keeps it in a static field
 * shared with the rest of the app. Work arrives as intents with LOAD, EXPAND, SAVE or CANCEL
 * actions. onHandleIntent handles the first three one at a time on IntentService's worker thread,
 * while onStartCommand handles CANCEL on the main thread by flagging the current file or expander
 * and stopping the service. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so static helpers can report progress to other components. Each outcome is
 * announced by a broadcast carrying the filename, the status or a playlist id.
 */
package com.evlanex.masterburungglatikpikat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273789_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance. It is written by setPlaylist and by a
	 * successful load or expand, and read by takePlaylist, EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent sets them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	public Audio273789_PlaylistManager() {
		super("Audio273789_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the shared playlist without clearing it. It is null until a load, expand or
	 * setPlaylist has stored one.
	 */
	static Playlist takePlaylist() {
		return Audio273789_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns null when the playlist is missing, unreadable, stale, cancelled or failed. A
	 * cancelled read leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		this.playlistFile = new Playlist.PlaylistFile();

		if (this.playlistFile != null) {
			try {
				// The clock is read before the file, so the age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();

				this.playlistFile.read(this, filename);

				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {

					long age = now - this.playlistFile.timestamp;

					// A maxAge of zero or less turns the check off. A negative age, from a file
					// timestamp in the future, counts as stale. Example: maxAge 86400000 and a
					// file written 25 hours ago give age 90000000, so STALE.
					if (maxAge > 0l && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.playlistFile.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.playlistFile.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, so receivers can tell it apart
				// from a file that exists but can't be read.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the last persisted status, so it works from any component even after the service has
	 * stopped. It returns UNKNOWN when nothing is stored, and valueOf throws if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(
				"com.example.masterburungglatikpikat.Audio273789.PlaylistManager"
				, MODE_PRIVATE);

		if (p != null && p.contains("STATUS")) {
			result = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio273789_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
		// error broadcast without a playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);

			this.playlistFile = new Playlist.PlaylistFile(playlist);

			if (this.playlistFile != null) {
				try {
					this.playlistFile.write(this, filename);
					// SAVED is set only after write returns without throwing, and the broadcast
					// follows it.
					this.setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(
							"com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME",
							filename);

					this.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first because broadcasts from this instance read it. commit writes the
	 * preferences synchronously, so getStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences p = this.getSharedPreferences(
				"com.example.masterburungglatikpikat.Audio273789.PlaylistManager"
				, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();

			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * STATUS comes from the current status field, so callers set the failure status before
	 * calling. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent
				.putExtra(
						"com.example.masterburungglatikpikat.PlaylistManager.extra.STATUS",
						this.status.name());

		if (filename != null)
			broadcastIntent
				.putExtra(
						"com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME",
						filename);

		if (playlistId != null)
			broadcastIntent
					.putExtra(
							"com.example.masterburungglatikpikat.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		
		this.sendBroadcast(broadcastIntent);
	}

	static boolean hasSavedPlaylist(ContextWrapper context) {
		return Audio273789_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean wasCancelled(ContextWrapper context) {
		PlaylistStatus status = Audio273789_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.CANCELLED_LOADING
				|| status == PlaylistStatus.CANCELLED_EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio273789_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio273789_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An unfinished read or write is marked cancelled unless the status is SAVING, so a save
		// is left to finish. A started or running expander is cancelled as well.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
				&& (this.playlistFile.isReading() || this.playlistFile.isWriting())) {
			this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();

			if ("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.action.LOAD"
					.equals(action)) {
				Playlist newPlaylist = null;

				// LOADING is persisted before the filename is checked, so isLoading reports it at
				// once.
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME");
				
				// The default maximum age is one day: 1000 * 60 * 60 * 24 = 86400000 ms.
				long maxAge = intent.getLongExtra(
						"com.example.masterburungglatikpikat.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					newPlaylist = this.loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first and wins even when a playlist came back, so
					// the shared playlist stays unchanged in that case.
					if (this.cancelled 
							|| (this.playlistFile != null && this.playlistFile.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (newPlaylist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced before the broadcast goes out, so
						// receivers that call takePlaylist get the new one.
						Audio273789_PlaylistManager.currentPlaylist = newPlaylist;

						broadcastIntent
								.putExtra(
										"com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME",
										filename);

						this.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// STATUS explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent
								.putExtra(
										"com.example.masterburungglatikpikat.PlaylistManager.extra.STATUS",
										this.status.name());

						broadcastIntent
								.putExtra(
										"com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME",
										filename);

						this.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.action.EXPAND"
					.equals(action)) {
				String filename = "";
				Playlist newPlaylist = null;

				this.setStatus(PlaylistStatus.EXPANDING);

				// Expanding builds a new playlist from the current one plus four string-array
				// resources whose ids arrive as extras. With no current playlist it fails with
				// ERROR_EXPANDING and an error broadcast that carries neither a filename nor an
				// id.
				Playlist oldPlaylist = Audio273789_PlaylistManager.currentPlaylist;

				if (oldPlaylist != null) {

					String oldPlaylistId = oldPlaylist.id;

					int files = intent
							.getIntExtra(
									"com.example.masterburungglatikpikat.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titles = intent
							.getIntExtra(
									"com.example.masterburungglatikpikat.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descs = intent
							.getIntExtra(
									"com.example.masterburungglatikpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int types = intent
							.getIntExtra(
									"com.example.masterburungglatikpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is
					// not empty. A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.example.masterburungglatikpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					// A CANCEL that has already arrived stops the expansion before any resource is
					// read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (this.expander != null) {
								String[] filesArray = res.getStringArray(files);
								String[] titlesArray = res.getStringArray(titles);
								String[] descsArray = res.getStringArray(descs);
								String[] typesArray = res.getStringArray(types);

								// Version, timestamps and flags are copied from the old playlist
								// so the expanded one keeps them.
								this.expander.version = oldPlaylist.version;
								this.expander.updated = oldPlaylist.updated;
								this.expander.created = oldPlaylist.created;
								this.expander.flags = oldPlaylist.flags;
								newPlaylist = this.expander.expand(filesArray,
										titlesArray, descsArray,
										typesArray).getResult();
							}
						}
					}

					// Outcomes are checked in this order: cancellation, then a null result, then
					// success. Both error broadcasts carry the old playlist id because there is no
					// new playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent
								.putExtra(
										"com.example.masterburungglatikpikat.PlaylistManager.extra.STATUS",
										this.status.name());

						broadcastIntent
								.putExtra(
										"com.example.masterburungglatikpikat.PlaylistManager.extra.PLAYLIST_ID",
										oldPlaylistId);

						this.sendBroadcast(broadcastIntent);

					} else if (newPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);

						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent
								.putExtra(
										"com.example.masterburungglatikpikat.PlaylistManager.extra.STATUS",
										this.status.name());

						broadcastIntent
								.putExtra(
										"com.example.masterburungglatikpikat.PlaylistManager.extra.PLAYLIST_ID",
										oldPlaylistId);

						this.sendBroadcast(broadcastIntent);
					} else {
						this.setStatus(PlaylistStatus.EXPANDED);

						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with LOAD, the shared playlist is replaced before the broadcast
							// is sent.
							Audio273789_PlaylistManager.currentPlaylist = newPlaylist;
	
							broadcastIntent
									.putExtra(
											"com.example.masterburungglatikpikat.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);
							this.sendBroadcast(broadcastIntent);
						}
						
						// The save runs after EXPANDED has been broadcast, so the status then
						// moves on to SAVING and to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE writes whatever playlist is currently shared; a null one ends in
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio273789_PlaylistManager.currentPlaylist;
				String filename = intent
						.getStringExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlist, filename);
			} else if ("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach work already
		// running in onHandleIntent. The cancelled flag stays set for the rest of this instance's
		// life, so a later LOAD or EXPAND it handles also ends as cancelled.
		if(intent != null) {
			String action = intent.getAction();
			
			if("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				
				if(this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
        // CANCEL is still passed to IntentService, so it is queued too and reaches onHandleIntent,
        // where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
