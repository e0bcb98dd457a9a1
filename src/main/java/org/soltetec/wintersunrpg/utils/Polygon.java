package org.soltetec.wintersunrpg.utils;

/** Represents a polygon shape with a name and description.
 */
public class Polygon {

    private String name = "";
    private String description="";
    private int area = 0;
    private int[] xs;
    private int[] ys;
    private int vertexCount;
    
    /**
     * xs and ys must be the same length, and vertexCount follows xs. The stored area is made
     * non-negative, so clockwise and anticlockwise vertex order give the same getArea.
     */
    public Polygon( final int[] xs, final int[] ys, final String name, final String description ) {
        this.xs = xs;
        this.ys = ys;
        vertexCount = xs.length;
        area = Math.abs(computeArea());
        this.name = name;
        this.description = description;
    }

    /**
     * Even-odd ray test: it counts the edges crossed to the left of (x, y), and an odd count means
     * inside. The half-open y check counts a shared vertex once and skips horizontal edges, so the
     * divisor is never zero.
     */
    public boolean contains(int x, int y) {
        boolean c = false;
        for (int i=0, j=vertexCount-1; i<vertexCount; j=i++) {
            if (((ys[i]<y) && (ys[j]>=y))
                    || ((ys[j]<y) && (ys[i]>=y))) {
                if (xs[i] + (double) (y-ys[i])/(ys[j]-ys[i])*(xs[j]-xs[i]) <x) {
                    c = !c;
                }
            }
        }
        return c;
    }

    /** Get the area, computed as it is constructed.
     * @return An int that represents the area the polygon takes up.
     */
    public int getArea() { return area; }

    
    public String getName() { return name; }
    public String getDescription() { return description; }
    
    
    /** Computes the signed area which is (1/2) sum (x[n]*y[n+1] - y[n]*x[n+1]), the last
     * vertex pairing with the first.
     * @return The signed area.
     */
    public int computeArea() {
        double a = 0;
        for (int i = 0; i < xs.length; i++) {
            a = a + xs[i] * ys[(i+1) % xs.length] - ys[i] * xs[(i+1) % xs.length];
        }
        return (int) (a * 0.5);
    }

}
