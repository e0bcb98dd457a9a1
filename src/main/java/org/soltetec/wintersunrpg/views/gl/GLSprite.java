package org.soltetec.wintersunrpg.views.gl;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * One tile-sized picture on screen: a texture drawn at a pixel position with a tint. Positions are
 * window pixels with y growing upward. With a mesh attached the sprite is drawn through it, so it
 * can be rotated; without one it is drawn with glDrawTexfOES at width by height.
 */
public class GLSprite {
	public float x;
	public float y;
	public float width;
	public float height;
	/**
	 * Index into GameRenderer.textureIds.
	 */
	public int resourceId;
	/**
	 * GL texture name; -2 means it must still be loaded, -1 that a load is queued.
	 */
	public int textureId;
	/**
	 * The world cell the sprite shows.
	 */
	public int tileX;
	public int tileY;
	/**
	 * The sprite's place in its layer's grid.
	 */
	public int col;
	public int row;
	/**
	 * Sort key for GameView.DepthComparator, the grid offset given at construction.
	 */
	public int drawId;
	private SpriteMesh mesh;
	private final float[] tint = new float[]{1, 1, 1, 1};

	public GLSprite(int drawId) {
		this.drawId = drawId;
	}

	public GLSprite(int offset, int col, int row) {
		this(offset);
		this.col = col;
		this.row = row;
	}

	/**
	 * Back to the white tint.
	 */
	public void reset() {
		tint[0] = 1;
		tint[1] = 1;
		tint[2] = 1;
		tint[3] = 1;
	}

	/**
	 * (-1, -1, -1, -1) blanks the sprite.
	 */
	public void setTile(int textureId, int resourceId, int tileX, int tileY) {
		this.textureId = textureId;
		this.resourceId = resourceId;
		this.tileX = tileX;
		this.tileY = tileY;
	}

	/**
	 * Copies the colour, since callers such as GameView.getLightTint hand out a shared array. The
	 * slot says which of the nine cells around the player the tint is for; a sprite keeps one tint.
	 */
	public void setTint(float[] rgba, int slot) {
		tint[0] = rgba[0];
		tint[1] = rgba[1];
		tint[2] = rgba[2];
		tint[3] = rgba[3];
	}

	public void attachMesh(SpriteMesh mesh) {
		this.mesh = mesh;
	}

	public void draw(GL10 gl, float camX, float camY, float alpha, float rotation, float viewW, float viewH) {
		drawRotated(gl, camX, camY, alpha, rotation, viewW, viewH, rotation != 0.0F);
	}

	/**
	 * Draws at (x + camX, y + camY) with the tint, its alpha multiplied by alpha. With rotate the
	 * sprite turns by angle degrees about its centre. Nothing is drawn without a texture, or when
	 * the view size is known and the sprite lies wholly outside it.
	 */
	public void drawRotated(GL10 gl, float camX, float camY, float alpha, float angle, float viewW, float viewH, boolean rotate) {
		if (textureId <= 0) {
			return;
		}
		float left = x + camX;
		float bottom = y + camY;
		float w = mesh != null ? mesh.extentX : width;
		float h = mesh != null ? mesh.extentY : height;
		// A turned sprite can reach past its box, by up to its larger side.
		float margin = rotate ? Math.max(w, h) : 0;
		if (viewW > 0 && viewH > 0 && (left - margin > viewW || bottom - margin > viewH || left + w + margin < 0 || bottom + h + margin < 0)) {
			return;
		}

		GameRenderer.bindTexture(gl, textureId);
		boolean tinted = tint[0] != 1 || tint[1] != 1 || tint[2] != 1 || tint[3] * alpha != 1;
		if (tinted) {
			gl.glColor4f(tint[0], tint[1], tint[2], tint[3] * alpha);
		}
		if (mesh == null) {
			((GL11Ext) gl).glDrawTexfOES(left, bottom, 0.0F, width, height);
		} else {
			gl.glPushMatrix();
			gl.glTranslatef(left, bottom, 0.0F);
			if (rotate) {
				gl.glTranslatef(w / 2.0F, h / 2.0F, 0.0F);
				gl.glRotatef(angle, 0.0F, 0.0F, 1.0F);
				gl.glTranslatef(-w / 2.0F, -h / 2.0F, 0.0F);
			}
			mesh.draw(gl);
			gl.glPopMatrix();
		}
		if (tinted) {
			// Later draws, such as the light stamps, use the current colour.
			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		}
	}
}
