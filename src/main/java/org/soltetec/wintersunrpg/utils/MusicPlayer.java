/*
 * Plays one asset repeatedly without a gap by chaining two MediaPlayer objects. The current player
 * plays while the next is prepared from the same asset and registered through setNextMediaPlayer.
 * When the current player finishes, the completion listener promotes the next one, prepares a
 * fresh successor and releases the finished player. Asset path and volume are kept in fields so
 * each new player gets them. stop, pauseAndRelease and release drop both players, so the next play
 * rebuilds them.
 */
package org.soltetec.wintersunrpg.utils;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;

public class MusicPlayer {

	private MediaPlayer currentPlayer = null;
	private MediaPlayer nextPlayer = null;

	private float volumeLeft;
	private float volumeRight;
	private int streamType;
	private String assetPath;

	public void initialize() throws IOException {
	}

	/**
	 * Requires currentPlayer to be non-null, because the new player is attached to it as its
	 * successor and it receives the completion listener.
	 */
	private void prepareNext() {

		nextPlayer = new MediaPlayer();
		nextPlayer.setVolume(volumeLeft, volumeRight);
		AppUtils.setMediaAttributes(nextPlayer, AudioManager.STREAM_MUSIC);
		try {
			AssetFileDescriptor descriptor = WinterSun.getInstance().getAssets().openFd(assetPath);
			FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
			nextPlayer.setDataSource(fileDescriptor, descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();

			nextPlayer.prepare();
		} catch (IOException e) {
			DebugLog.logError(e);
		}
		currentPlayer.setNextMediaPlayer(nextPlayer);
		currentPlayer.setOnCompletionListener(completionListener);
	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			try {
				// currentPlayer must move to the playing successor before prepareNext, so the new
				// successor is chained to it rather than to the finished player.
				currentPlayer = nextPlayer;
				currentPlayer.setVolume(volumeLeft, volumeRight);
				prepareNext();
				// The finished player arrives as the argument and is released last, after its
				// successor has taken over.
				player.reset();
				player.release();
			} catch (Throwable t) {
				DebugLog.logInfo(">> FAIL CREATE NEXT");
			}
		}
	};

	/**
	 * True once a current player object exists, even if opening or preparing its asset failed.
	 */
	public boolean isPrepared() {
		return currentPlayer != null;
	}

	/**
	 * assetPath must be set before this is called.
	 */
	public void prepare() {

		currentPlayer = new MediaPlayer();
		currentPlayer.setVolume(volumeLeft, volumeRight);
		AppUtils.setMediaAttributes(currentPlayer, AudioManager.STREAM_MUSIC);
		try {
			AssetFileDescriptor descriptor = WinterSun.getInstance().getAssets().openFd(assetPath);
			FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
			currentPlayer.setDataSource(fileDescriptor, descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();

			currentPlayer.prepare();

		} catch (IOException e) {
			DebugLog.logError(e);
		}
	}

	public void pauseAndRelease() {
		if (currentPlayer != null) {
			currentPlayer.pause();
			currentPlayer.reset();
			currentPlayer.release();
			currentPlayer = null;
		}
		if (nextPlayer != null) {
			nextPlayer.release();
			nextPlayer = null;
		}
	}

	public void release() {
		if (currentPlayer != null) {
			currentPlayer.reset();
			currentPlayer.release();
			currentPlayer = null;
		}
		if (nextPlayer != null) {
			nextPlayer.release();
			nextPlayer = null;
		}

	}

	public void setLooping(boolean b) {
	}

	public void setStreamType(int streamMusic) {
		this.streamType = streamMusic;
	}

	public void setAssetPath(String path) {
		assetPath = path;
	}

	/**
	 * The volume is stored even when there is no player, so prepare and prepareNext apply it
	 * later.
	 */
	public void setVolume2(float left, float right) {
		volumeLeft = left;
		volumeRight = right;
		try {
			if (currentPlayer != null) {
				currentPlayer.setVolume(left, right);
			}
		} catch (Throwable t) {
			DebugLog.logError(t);
		}
	}

	public void play() {

		// The current player must exist before prepareNext, which chains onto it.
		if (currentPlayer == null) {
			prepare();
		}
		if (nextPlayer == null) {
			prepareNext();
		}

		currentPlayer.start();
	}

	/**
	 * Unlike pauseAndRelease, this halts playback with stop. All three release paths null both
	 * players.
	 */
	public void stop() {
		if (currentPlayer != null) {
			currentPlayer.stop();
			currentPlayer.reset();
			currentPlayer.release();
			currentPlayer = null;
		}
		if (nextPlayer != null) {
			nextPlayer.release();
			nextPlayer = null;
		}
	}

}
