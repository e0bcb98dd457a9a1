/*
 * Holds the mutable properties of one game object: type, name, label, color, sizes, and a state
 * stamped with the time it last changed. hashCode is built from color, type and name and then
 * cached, and each setter of those three clears the cache. setName also derives scaledSize from
 * the app-wide display scale.
 */
package org.soltetec.wintersunrpg.utils;

import android.graphics.Color;
import android.os.SystemClock;

import org.soltetec.wintersunrpg.WinterSun;

public class Entity {

	public double scaleX;

	public double scaleY;

	/**
	 * Four directions, numbered clockwise from up, 0 to 3.
	 */
	public static final int DIR_UP = 0;
	public static final int DIR_RIGHT = 1;
	public static final int DIR_DOWN = 2;
	public static final int DIR_LEFT = 3;

	public int type;
	public String name;
	public String label;
	public int color = Color.rgb(128, 255, 128);
	public int baseSize = 256;
	public int scaledSize = 256;
	public int tileSize = 64;

	public int state = 0;

	public long lastActionTime = 0;
	private float speed = 1.0f;
	public long timeoutMs = 0L;
	private int cachedHash = 0;

	public int getColor() {
		return color;
	}

	public int getTileSize() {
		return tileSize;
	}

	public String getName() {
		return name;
	}

	public long getLastActionTime() {
		return lastActionTime;
	}

	/**
	 * @return the state
	 */
	public final int getState() {
		return state;
	}


	public int getType() {
		return type;
	}

	public int getBaseSize() {
		return baseSize;
	}


	public double getScaleX() {
		return this.scaleX;
	}

	@Override
	public int hashCode() {
		// Zero marks the cache as empty, so a combined string whose hash is exactly zero is
		// recomputed on every call.
		if (cachedHash == 0) {
			cachedHash = (color + ":" + type + ":" + name).hashCode();
		}
		return cachedHash;
	}


	public double getScaleY() {
		return this.scaleY;
	}

	public void setColor(int color) {


		this.color = color;
		cachedHash = 0;
	}

	public void setLabel(String label) {
		this.label = label;
	}


	public void setTileSize(int tileSize) {
		this.tileSize = tileSize;
	}

	public void setName(String name) {
		float s = WinterSun.getInstance().scale;
		// The size multiple comes from the global scale at the time of the call. At scale 2.0 a
		// baseSize of 256 gives 512. A later change to baseSize does not update scaledSize.
		if (s > 3) {
			scaledSize = baseSize * 3;
		} else if (s > 1.5) {
			scaledSize = baseSize * 2;
		} else {
			scaledSize = baseSize;
		}
		this.name = name;
		cachedHash = 0;
	}

	public void setLastActionTime(long lastActionTime) {
		this.lastActionTime = lastActionTime;
	}


	public void setState(int state) {
		// The change time comes from elapsedRealtime, which is milliseconds since boot and does
		// not move when the wall clock is adjusted.
		this.lastActionTime = SystemClock.elapsedRealtime();
		this.state = state;
	}


	public void setType(int type) {
		this.type = type;
		cachedHash = 0;
	}

	public void setBaseSize(int baseSize) {
		this.baseSize = baseSize;
	}


	public void setScaleX(double scaleX) {
		this.scaleX = scaleX;
	}

	public void setScaleY(double scaleY) {
		this.scaleY = scaleY;
	}

	/**
	 * Returns Object's own hash, which is still reachable because hashCode is overridden with a
	 * value-based one.
	 */
	public int identityHash() {
		return super.hashCode();
	}


	public Entity() {
	}

	public Entity(String name) {
		this.setName(name);
	}


	public Entity(String name, int color) {
		this.color = color;
		this.setName(name);
	}


}
