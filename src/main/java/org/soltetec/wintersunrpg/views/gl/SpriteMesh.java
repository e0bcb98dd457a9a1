package org.soltetec.wintersunrpg.views.gl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured grid of vertices held in direct buffers and drawn as indexed triangles. The grid is
 * vertsAcross by vertsDown points; each cell becomes two triangles. A fixed mesh sends its
 * coordinates as 16.16 fixed point (GL_FIXED) instead of floats.
 */
public final class SpriteMesh {
	private final int vertsAcross;
	private final int vertsDown;
	private final FloatBuffer vertices;
	private final FloatBuffer texCoords;
	private final IntBuffer fixedVertices;
	private final IntBuffer fixedTexCoords;
	private final ShortBuffer indices;
	private final int indexCount;
	private boolean fixed = false;
	/**
	 * Largest x and y set on any vertex, so the mesh's drawn extent is known to GLSprite.
	 */
	float extentX = 0;
	float extentY = 0;

	public SpriteMesh(int vertsAcross, int vertsDown) {
		this.vertsAcross = vertsAcross;
		this.vertsDown = vertsDown;
		int count = vertsAcross * vertsDown;
		vertices = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoords = ByteBuffer.allocateDirect(count * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fixedVertices = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		fixedTexCoords = ByteBuffer.allocateDirect(count * 2 * 4).order(ByteOrder.nativeOrder()).asIntBuffer();

		// Two triangles per cell: (a, b, c) and (b, d, c), where a is the cell's first vertex, b the
		// one to its right, c the one below and d diagonally opposite.
		indexCount = (vertsAcross - 1) * (vertsDown - 1) * 6;
		indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int j = 0; j < vertsDown - 1; j++) {
			for (int i = 0; i < vertsAcross - 1; i++) {
				short a = (short) (j * vertsAcross + i);
				short b = (short) (a + 1);
				short c = (short) (a + vertsAcross);
				short d = (short) (c + 1);
				indices.put(a).put(b).put(c);
				indices.put(b).put(d).put(c);
			}
		}
		((Buffer) indices).position(0);
	}

	/**
	 * Sets vertex (i, j) to position x, y, z with texture coordinate u, v.
	 */
	public void setVertex(int i, int j, float x, float y, float z, float u, float v) {
		int index = j * vertsAcross + i;
		vertices.put(index * 3, x);
		vertices.put(index * 3 + 1, y);
		vertices.put(index * 3 + 2, z);
		texCoords.put(index * 2, u);
		texCoords.put(index * 2 + 1, v);
		// 65536 is 1.0 in 16.16 fixed point.
		fixedVertices.put(index * 3, (int) (x * 65536));
		fixedVertices.put(index * 3 + 1, (int) (y * 65536));
		fixedVertices.put(index * 3 + 2, (int) (z * 65536));
		fixedTexCoords.put(index * 2, (int) (u * 65536));
		fixedTexCoords.put(index * 2 + 1, (int) (v * 65536));
		if (x > extentX) {
			extentX = x;
		}
		if (y > extentY) {
			extentY = y;
		}
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	/**
	 * Draws the grid with the current matrix, colour and bound texture. The vertex and texture
	 * coordinate arrays must be enabled, as begin does.
	 */
	public void draw(GL10 gl) {
		if (fixed) {
			// GL_FIXED (5132)
			gl.glVertexPointer(3, 5132, 0, fixedVertices);
			gl.glTexCoordPointer(2, 5132, 0, fixedTexCoords);
		} else {
			// GL_FLOAT (5126)
			gl.glVertexPointer(3, 5126, 0, vertices);
			gl.glTexCoordPointer(2, 5126, 0, texCoords);
		}
		// GL_TRIANGLES (4) with GL_UNSIGNED_SHORT (5123) indices.
		gl.glDrawElements(4, indexCount, 5123, indices);
	}

	/**
	 * Enables the vertex array (GL_VERTEX_ARRAY 32884), and with a texture also the texture
	 * coordinate array (32888) and GL_TEXTURE_2D (3553); without one both are switched off.
	 */
	public static void begin(GL10 gl, boolean useTexture) {
		gl.glEnableClientState(32884);
		if (useTexture) {
			gl.glEnableClientState(32888);
			gl.glEnable(3553);
		} else {
			gl.glDisableClientState(32888);
			gl.glDisable(3553);
		}
	}

	/**
	 * Disables the arrays that begin enabled.
	 */
	public static void end(GL10 gl) {
		gl.glDisableClientState(32888);
		gl.glDisableClientState(32884);
	}
}
