package org.soltetec.wintersunrpg.tile;

import android.graphics.Bitmap;

/*
 * A tile bitmap wrapper - contains other stuff
 */
public class TileBitmap {
	
	public static final int tileSize=16;

	public Bitmap bitmap;
	
	/**
	 * Starts at zero; nothing in this class updates it.
	 */
	public long lastUsed=0;

	
	
	public TileBitmap(Bitmap bitmap) {
		this.bitmap=bitmap;
	}

}
