/*
 * Mutable pair of a label and a count, set through the constructor or the setters. Both fields are
 * package-private, so code in the same package can also change them directly.
 */
package org.soltetec.wintersunrpg.eventbus;

public class CountedLabel {
    int count;

    public CountedLabel(String label, int count) {
        this.label = label;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    String label;

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Leaves the label null and the count at zero.
     */
    public CountedLabel() {
        this.count = 0;
    }
}
