package objects;

/**
 * A switch on the map at x, y, drawn with onResourceId while on and offResourceId while off.
 */
public class Toggle {
	public float x;
	public float y;
	public boolean on;
	public int onResourceId;
	public int offResourceId;
}
