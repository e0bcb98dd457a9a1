package org.soltetec.wintersunrpg.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.utils.AppUtils;
import org.soltetec.wintersunrpg.utils.MusicPlayer;

/** Manages all sounds in the game. */
public class SoundManager {

	/** Main instance of the SoundManager */
	private static SoundManager instance;

	public static final String fireFile = "fire.ogg";
	public static final String streamFile = "stream.ogg";
	public static final String seaFile = "sea.ogg";

	public static int SOUND_SPAWN;

	public static int EXPLOSION;
	public static int SOUND_THROW;
	public static int spareIdU;
	public static int spareIdV;


	// Sound effect pool
	private SoundPool soundPool;
	// Stream ids of the last 6 effects played, for stopAllSounds
	private final int[] streamIds = new int[6];
	private int streamCount = 0;

	// One music loop (per source)
	private static final MediaPlayer musicPlayer = new MediaPlayer();

	// One ambient music loop (per source)
	private static final MediaPlayer ambientPlayer = new MediaPlayer();

	// The environmental track (per source)
	private static final MediaPlayer environmentPlayer = new MediaPlayer();

	// One shot player (per source)
	private static final MediaPlayer oneShotPlayer = new MediaPlayer();





	public static final MusicPlayer fireLoop = new MusicPlayer();
	public static final MusicPlayer streamLoop  = new MusicPlayer();
	public static final MusicPlayer seaLoop  = new MusicPlayer();

	// Sound effect volume (0-1)
	private float effectVolume = 0.5f;
	// Music loop volume (0-1)
	private float musicVolume = 0.5f;


	/** The name of the current ambient track */
	private static String ambientTrackName = null;
	/** The name of the current environment track */
	private static String environmentTrackName = null;
	/** The name of the current music track */
	private static String musicTrackName = null;
	
	// File names for each sound type
	private static String[] fireHitFiles = {"firehit.wav"};
	private static String[] hitFiles = {"hit1.wav", "hit2.wav"};
	private static String[] missFiles = {"miss1.wav"};
	private static String[] wooshFiles = {"Woosh-_short_light_-1.wav", "Woosh-_short_light_-2.wav", "Woosh-_short_light_-3.wav", "Woosh-_short_light_-4.wav", "Woosh-_short_light_-5.wav", "Woosh-_short_light_-8.wav", "Woosh-_short_light_-11.wav"};
	private static String[] gruntFiles = {"grunt1.wav", "grunt2.wav", "grunt3.wav", "grunt4.wav", "grunt5.wav"};
	private static String[] painFiles = {"pain1.wav"};
	private static String[] swordHitFiles = {"swordhit1.wav", "swordhit2.wav", "swordhit3.wav"};

	private static String[] grassFiles = {"grass1.wav", "grass2.wav"};
	private static String[] woodFiles = {"wood1.wav", "wood2.wav"};


	// Sound IDs for each sound type
	public static int[] wooshIds = new int[wooshFiles.length];
	/**
	 * Each id array is sized from its file list and holds zeros until loading fills it.
	 */
	public static int[] hitIds = new int[hitFiles.length];
	public static int[] missIds = new int[missFiles.length];
	public static int[] gruntIds = new int[gruntFiles.length];
	public static int[] painIds = new int[painFiles.length];
	public static int[] swordHitIds = new int[swordHitFiles.length];
	public static int[] stoneIds = new int[woodFiles.length];
	public static int[] grassIds = new int[grassFiles.length];

	private static boolean streamLoopPaused = false;
	private static boolean fireLoopPaused = false;
	private static boolean seaLoopPaused = false;


	/** Sounds that support randomised playback */
	public static final Hashtable<int[], Integer> lastSoundIndex = new Hashtable<>();
	/** Sounds that support sequential playback */
	public static final Hashtable<int[], Integer> soundCounter = new Hashtable<>();

	/** Ambient loops that are currently playing */
	public static final Hashtable<String, MusicPlayer> ambientLoops = new Hashtable<>();


	private boolean paused = false;
	private boolean pauseRequested = false;
	private float lastMusicVolume = -1f;
	private float lastAmbientTrackVolume = -1f;
	private float lastEnvironmentVolume = -1f;

	private float ambientBaseVolume = 1.0f; // Range 0-1
	private float ambientVolume = 0.18f;
	private float ambientVolumeTarget = 0.18f;

	/** Background timer that runs all sound tasks */
	private Timer effectTimer;

	/** Fades in environment and music tracks */
	private Timer fadeTimer;


	/** Constructor */
	public SoundManager() {
		// Release any current sound pool

		soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		soundPool.release();
		/** Maximum of 6 concurrent sounds */
		soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		loadSounds();
		// java.util.Timer runs its tasks one at a time on a single thread. Every start, stop and
		// volume change is applied in scheduling order, and a slow prepare() delays all later
		// sound tasks.
		effectTimer = new Timer(DebugLog.describe("Point volume handler"));
		fadeTimer = new Timer(DebugLog.describe("Environment sound fade handler"));
	}

	/** Load all sound effects in a background thread */
	private void loadSounds() {
		// Loading runs off the calling thread. Groups fill in this order, and play calls made
		// before then find zero ids.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				loadSoundGroup(hitFiles, hitIds);
				loadSoundGroup(missFiles, missIds);
				loadSoundGroup(wooshFiles, wooshIds);
				SOUND_THROW = wooshIds[0];
				loadSoundGroup(gruntFiles, gruntIds);
				loadSoundGroup(painFiles, painIds);
				loadSoundGroup(swordHitFiles, swordHitIds);
				loadSoundGroup(woodFiles, stoneIds);
				loadSoundGroup(grassFiles, grassIds);

				EXPLOSION = loadSound("Explosion_3.wav");
				SOUND_SPAWN = loadSound("summonpet.wav");


			}
		});
		t.setName(DebugLog.describe("checkLoadSounds"));
		t.start();
	}

	/** Singleton access */
	public static final synchronized SoundManager getInstance() {
		if (instance == null) {
			// Only the first call builds the pool, starts the loader thread and creates both
			// timers.
			instance = new SoundManager();
		}
		return instance;
	}

	/** Load a single sound effect */
	private int loadSound(String filename) {
		int id;
		try {
			AssetFileDescriptor afd = WinterSun.getInstance().getAssets().openFd("audio" + File.separator + filename);
			id = soundPool.load(afd, 0);
			afd.close();
		} catch (IOException ioe) {
			// Single sounds report failure as -1, while group slots stay 0.
			id = -1;
			Log.e("WinterSun", ioe.getMessage(), ioe);
		}
		return id;
	}

	/** Load a group of sound effects; ids that fail to load are left unchanged */
	private void loadSoundGroup(String[] filenames, int[] targetIds) {
		int id;
		AssetFileDescriptor afd;
		for (int i = 0; i < filenames.length; i++) {
			try {
				afd = WinterSun.getInstance().getAssets().openFd("audio" + File.separator + filenames[i]);
				id = soundPool.load(afd, 0);
				afd.close();
				// The id is written only after load returns, so a failed file leaves its slot at 0
				// and the loop goes on with the rest.
				targetIds[i] = id;
			} catch (Throwable io) {
				Log.e("WinterSun", io.getMessage(), io);
			}
		}
	}

	/** Pause all sounds, including loop tracks and ambient tracks. */
	public void pause() {
		if (!paused) {
			pauseRequested = true;
			try {
				// paused is set only when this task runs. Until then the check above still sees
				// false, so a second call schedules again, and effects queued ahead of this task
				// still play.
				effectTimer.schedule(new TimerTask() {
					public void run() {
						paused = true;
						if (ambientPlayer != null) {
							ambientPlayer.pause();
						}
						if (environmentPlayer != null) {
							environmentPlayer.pause();
						}
						if (musicPlayer != null) {
							musicPlayer.pause();
						}
						if (streamLoop.isPrepared()) {
							// Looped ambiences are released rather than paused. The flag tells
							// resume to initialize and play them again.
							streamLoop.pauseAndRelease();
							streamLoopPaused = true;
						}
						if (fireLoop.isPrepared()) {
							fireLoop.pauseAndRelease();
							fireLoopPaused = true;
						}

						if (seaLoop.isPrepared()) {
							seaLoop.pauseAndRelease();
							seaLoopPaused = true;
						}


					}
				}, 0);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/** Play an ambient track (ambience noise) */
	public final synchronized void playAmbience(final String trackName, float volume) {
		ambientBaseVolume = volume;

		// Example: volume 1.0 and ambientsoundvol 50 give a target of 0.5.
		ambientVolumeTarget = ambientBaseVolume * ((float) WinterSun.getInstance().getIntPref("ambientsoundvol", 50) / 100f);
		
		// Ignore if same track playing already
		if (trackName != null && trackName.equals(ambientTrackName) && ambientVolumeTarget == lastAmbientTrackVolume) {
			return;
		}
		ambientTrackName = trackName;
		// These values are recorded before the task runs, so a repeat call returns early even if
		// the scheduled prepare later fails.
		lastAmbientTrackVolume = ambientVolumeTarget;
		// Send off to a background thread
		try {
			effectTimer.schedule(new TimerTask() {
				public void run() {
					// Stop this track if playing
					final MediaPlayer mediaPlayer = ambientPlayer;
					try {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						// reset() returns the player to the idle state, which setDataSource()
						// requires; without it a second track could not be loaded.
						mediaPlayer.reset();
					} catch (Throwable t) {
						Log.e("WinterSun", t.getMessage(), t);
					}
					if (trackName == null) {
						// Turn off ambient track
						ambientTrackName = null;
						try {
							mediaPlayer.setLooping(false);
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
							}
							mediaPlayer.reset();
						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
					} else {
						try {
							// Prepare the requested track at the ambient volume
							AssetFileDescriptor afd = WinterSun.getInstance().getAssets().openFd("audio" + File.separator + trackName);
							mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							AppUtils.setMediaAttributes(mediaPlayer, AudioManager.STREAM_MUSIC);
							mediaPlayer.setVolume(ambientVolumeTarget, ambientVolumeTarget);
							mediaPlayer.setLooping(true);
							mediaPlayer.prepare();
							// While paused the track is prepared but not started; resume() starts
							// it.
							if (!paused) {
								mediaPlayer.start();
							}
						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
					}
				}
			}, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Starts, re-volumes or stops a looped ambience tracked in ambientLoops by file name; the work
	 * runs on effectTimer.
	 */
	public final void fadeAmbientLoop(final String fileName, final MusicPlayer player, final float volumeLeft, final float volumeRight) {

		// The setting is read on the calling thread, so the task uses it as it was when scheduled.
		final float scaledBase = ambientBaseVolume * ((float) WinterSun.getInstance().getIntPref("ambientsoundvol", 50) / 100f);

		// Send off to a background thread
		try {
			effectTimer.schedule(new TimerTask() {
				public void run() {

					// The sum of both channels, scaled by the ambient setting, decides whether the
					// loop is heard. E.g. left 0.3, right 0.2, base 1.0 and a setting of 50 give
					// 0.5 * 0.5 = 0.25. At or below 0.001 the loop is stopped.
					final float volume = ((volumeLeft + volumeRight) * scaledBase);


					// Dropping the entry means the next audible call releases and re-initializes
					// the player instead of only changing its volume.
					if (volume <= 0.001f && ambientLoops.get(fileName) !=null) {
						if (player.isPrepared()) {
							player.stop();
						}
						ambientLoops.remove(fileName);
						return;
					}

					if (volume <= 0.001f) {
						if (player.isPrepared()) {
							player.stop();
						}
						return;
					}

					if (ambientLoops.get(fileName) != null) {
						// Already playing. Change the volume
						player.setVolume2(volumeLeft, volumeRight);
					} else {
						// Start the sound as a loop at desired volume
						try {
							if (player.isPrepared()) {
								player.stop();
							}
							player.release();
						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
						try {
							// Prepare the requested track

							//  3 = AudioManager.STREAM_MUSIC
							player.setAssetPath("audio" + File.separator + fileName);
							player.setStreamType(3);
							player.setVolume2(volumeLeft, volumeRight);
							player.initialize();
							if (!paused) {
								// The player is registered only when not paused. A call made while
								// paused leaves it unregistered, so a later call sets it up again.
								ambientLoops.put(fileName, player);
								player.setLooping(true);
								player.play();
							}

						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
					}
				}
			}, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}



	/** Play an environmental track (looping ambience noise, faded in) */
	public final synchronized void playEnvironment(final String trackName) {
		// This also sets the shared ambientVolume used by playOneShotTrack, resume and the fade.
		ambientVolume = ambientBaseVolume * ((float) WinterSun.getInstance().getIntPref("ambientsoundvol", 50) / 100f);
		// Ignore if same track playing already
		if (trackName != null && trackName.equals(environmentTrackName) && ambientVolume == lastEnvironmentVolume) {
			return;
		}
		environmentTrackName = trackName;
		lastEnvironmentVolume = ambientVolume;
		// Send off to a background thread
		try {
			effectTimer.schedule(new TimerTask() {
				public void run() {
					// Stop this track if playing
					final MediaPlayer mine = environmentPlayer;
					try {
						if (mine.isPlaying()) {
							mine.stop();
						}
						mine.reset();
					} catch (Throwable t) {
						Log.e("WinterSun", t.getMessage(), t);
					}
					// Volumes below 0.01 count as off.
					if (trackName == null || ambientVolume < 0.01f) {
						// Turn off environment track
						environmentTrackName = null;
						try {
							mine.setLooping(false);
							if (mine.isPlaying()) {
								mine.stop();
							}
							mine.reset();
						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
					} else {
						try {
							// Prepare the requested track muted, then fade it in
							AssetFileDescriptor afd = WinterSun.getInstance().getAssets().openFd("audio" + File.separator + trackName);
							mine.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							AppUtils.setMediaAttributes(mine, AudioManager.STREAM_MUSIC);
							mine.setVolume(0, 0);
							mine.setLooping(true);
							mine.prepare();
							if (!paused) {
								mine.start();
							}
							// Fade sound in
							fadeTimer.schedule(new TimerTask() {
								public void run() {
									float vol = 0f;
									while (vol < ambientVolume) {
										vol = Math.min(vol + 0.05f, ambientVolume);
										mine.setVolume(vol, vol);
										try {
											Thread.sleep(150);
										} catch (Throwable t) {
										}
									}
								}
							}, 30);
						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
					}
				}
			}, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/** Play a music(loop) track */
	public final synchronized void playMusic(final String trackName) {
		
		// The pref is a percentage; the default of 16 gives 0.16.
		musicVolume = ((float) WinterSun.getInstance().getIntPref("musicvol", 16) / 100f);
		
		// Ignore if same track playing already
		if (trackName != null && trackName.equals(musicTrackName) && musicVolume == lastMusicVolume) {
			return;
		}
		musicTrackName = trackName;
		lastMusicVolume = musicVolume;
		// Send off to a background thread
		try {
			effectTimer.schedule(new TimerTask() {
				public void run() {
					// Stop the current track if playing
					final MediaPlayer mine = musicPlayer;
					try {
						if (mine.isPlaying()) {
							mine.stop();
						}
						mine.reset();
					} catch (Throwable t) {
						Log.e("WinterSun", t.getMessage(), t);
					}
					if (trackName == null || musicVolume < 0.01f) {
						// Turn off music track
						musicTrackName = null;
						try {
							mine.setLooping(false);
							if (mine.isPlaying()) {
								mine.stop();
							}
							mine.reset();
						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
					} else {
						try {
							// Prepare the requested track muted, then fade it in
							AssetFileDescriptor afd = WinterSun.getInstance().getAssets().openFd("audio" + File.separator + trackName);
							mine.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							AppUtils.setMediaAttributes(mine, AudioManager.STREAM_MUSIC);
							mine.setVolume(0, 0);
							mine.setLooping(true);
							mine.prepare();
							if (!paused) {
								mine.start();
							}
							// Fade sound in
							fadeTimer.schedule(new TimerTask() {
								public void run() {
									float vol = 0f;
									while (vol < musicVolume) {
										vol = Math.min(vol + 0.05f, musicVolume);
										mine.setVolume(vol, vol);
										try {
											Thread.sleep(150);
										} catch (Throwable t) {
										}
									}
								}
							}, 30);
						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
					}
				}
			}, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/** Play a non-looping music track */
	public final synchronized void playOneShotTrack(final String trackName) {
		try {
			effectTimer.schedule(new TimerTask() {
				public void run() {
					// Stop this track if playing
					final MediaPlayer mine = oneShotPlayer;
					try {
						if (mine.isPlaying()) {
							mine.stop();
						}
						mine.reset();
					} catch (Throwable t) {
						Log.e("WinterSun", t.getMessage(), t);
					}
					// The one-shot track is governed by the ambient volume, not the music volume.
					if (trackName == null || ambientVolume < 0.01f) {
						// Turn off one-shot track
						try {
							mine.setLooping(false);
							if (mine.isPlaying()) {
								mine.stop();
							}
							mine.reset();
						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
					} else {
						try {
							// Prepare the requested track at the ambient volume
							AssetFileDescriptor afd = WinterSun.getInstance().getAssets().openFd("audio" + File.separator + trackName);
							mine.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							AppUtils.setMediaAttributes(mine, AudioManager.STREAM_MUSIC);
							mine.setVolume(ambientVolume, ambientVolume);
							mine.setLooping(false);
							mine.prepare();
							if (!paused) {
								mine.start();
							}
						} catch (Throwable t) {
							Log.e("WinterSun", t.getMessage(), t);
						}
					}
				}
			}, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/** Play the given sound, choosing from the given sounds at random */
	public void playRandomSound(int[] soundIds, float leftVolume, float rightVolume) {
		// soundIds must not be empty. A first id of 0 means the group is still loading on the
		// background thread, or its first file failed, so nothing plays.
		if (soundIds[0] == 0) {
			return;
		}
		// Milliseconds within the current second serve as a cheap random value, bumped by one if
		// it matches the stored value. E.g. now 437 with seven woosh ids picks index 437 % 7 = 3.
		// Different raw values can still map to the same index.
		int now = ((int) (SystemClock.elapsedRealtime() % 1000));
		int last = 0;
		// The first play of a group always uses its first sound
		int newVal = 0;
		// These tables are keyed by array identity, since int[] uses Object equals and hashCode.
		// Callers must pass the shared id field itself; a copied array gets its own state.
		if (lastSoundIndex.get(soundIds) != null) {
			last = lastSoundIndex.get(soundIds);
			newVal = now;
			if (now == last) {
				newVal = now + 1;
			}
		}

		lastSoundIndex.put(soundIds, newVal);
		now = newVal % soundIds.length;
		playSound(soundIds[now], leftVolume, rightVolume);
	}


	/** Play the given sound, choosing from the given sounds sequentially */
	public void playSequentialSound(int[] soundIds, float leftVolume, float rightVolume) {
		if (soundIds[0] == 0) {
			return;
		}
		Integer counter = soundCounter.get(soundIds);
		if (counter == null) {
			counter = 0;
		}
		// The counter is also recorded in lastSoundIndex, so a later random play of the same group
		// is not treated as its first.
		lastSoundIndex.put(soundIds, counter);
		soundCounter.put(soundIds, counter + 1);
		// E.g. three sword hits play indexes 0, 1, 2, 0 and so on.
		playSound(soundIds[counter % soundIds.length], leftVolume, rightVolume);
	}

	/** Play the given sound id at the given volume */
	public final void playSound(final int soundId, final float leftVolume, final float rightVolume) {
		// Send off to a background thread
		try {
			effectTimer.schedule(new TimerTask() {
				public void run() {
					// Checked at run time, so effects still queued once the pause task has run are
					// dropped.
					if (!paused) {
						// effectVolume scales each channel, e.g. 0.5 * 0.8 = 0.4. Priority 1, no
						// loop, normal rate.
						streamIds[streamCount++ % streamIds.length] = soundPool.play(soundId, effectVolume * leftVolume, effectVolume * rightVolume, 1, 0, 1);
					}
				}
			}, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/** Resume sounds and loop tracks, reloading the volume settings */
	public void resume() {

		// Settings are re-read on every call. The players are only touched when paused.
		effectVolume = ((float) WinterSun.getInstance().getIntPref("effectvol", 50) / 100f);
		musicVolume = ((float) WinterSun.getInstance().getIntPref("musicvol", 16) / 100f);
		ambientVolume = ambientBaseVolume * ((float) WinterSun.getInstance().getIntPref("ambientsoundvol", 50) / 100f);

		// Send off to a background thread
		if (paused || pauseRequested) {
			pauseRequested = false;
			try {
				effectTimer.schedule(new TimerTask() {
					public void run() {
						try {
							paused = false;
							if (ambientPlayer != null) {

								if (ambientVolume >= 0.01f && ambientTrackName != null) {
									ambientPlayer.start();
									ambientPlayer.setVolume(ambientVolume, ambientVolume);
								} else {
									if (ambientPlayer.isPlaying()) {
										ambientPlayer.stop();
									}
								}
							}
							if (musicPlayer != null) {
								if (musicVolume >= 0.01f && musicTrackName != null) {
									musicPlayer.start();
									musicPlayer.setVolume(musicVolume, musicVolume);
								} else {
									// Values between 0 and 0.01 neither start nor stop music; only
									// exactly 0 stops it.
									if (musicPlayer.isPlaying() && musicVolume == 0) {
										musicPlayer.stop();
									}
								}
							}
							if (environmentPlayer != null) {
								if (ambientVolume >= 0.01f && environmentTrackName != null) {
									environmentPlayer.start();
									environmentPlayer.setVolume(ambientVolume, ambientVolume);
								} else {
									if (environmentPlayer.isPlaying()) {
										environmentPlayer.stop();
									}
								}
							}

							// Paused loops come back only while ambient sound is above zero.
							if (ambientVolume > 0) {
								/// STREAM
								if (streamLoopPaused) {
									streamLoop.initialize();
									streamLoop.play();
									streamLoopPaused = false;
								}

								// FIRE
								if (fireLoopPaused) {
									fireLoop.initialize();
									fireLoop.play();
									fireLoopPaused = false;
								}

								// SEA
								if (seaLoopPaused) {
									seaLoop.initialize();
									seaLoop.play();
									seaLoopPaused = false;
								}

							}
						} catch (Throwable t) {
							DebugLog.logError(t);
						}
					}
				}, 0);
			} catch (Throwable t) {
				DebugLog.logError(t);
			}
		}
	}

	/** Stop all sounds */
	public final synchronized void stopAllSounds() {
		// Send off to a background thread
		try {
			effectTimer.schedule(new TimerTask() {
				public void run() {
					for (int i = 0; i < streamIds.length; i++) {
						soundPool.stop(streamIds[i]);
					}

					// STREAM
					try {
						if (streamLoop.isPrepared()) {
							streamLoop.stop();
						}
					}
					catch (Throwable t) {

					}

					// FIRE
					try {
						if (fireLoop.isPrepared()) {
							fireLoop.stop();
						}
					}
					catch (Throwable t) {

					}

					// SEA
					try {
						if (seaLoop.isPrepared()) {
							seaLoop.stop();
						}
					}
					catch (Throwable t) {

					}

				}
			}, 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
