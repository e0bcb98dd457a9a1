/*
 * Holds one path string, readable through the public field or getPath.
 */
package app.sprite;

public class TileRef {
	public String path;

	public TileRef(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
