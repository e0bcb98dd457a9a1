/*
 * Holds a label and two byte arrays; both arrays can be read and replaced later, while the label
 * is only ever set by the constructor.
 */
package org.soltetec.wintersunrpg.utils;

public class KeyMaterial {
    private byte[] primaryBytes;
    private String label;
    private byte[] secondaryBytes;

    /**
     * Keeps the caller's arrays by reference, not copies, so later writes to those arrays show
     * through the getters.
     */
    public KeyMaterial(String label, byte[] primaryBytes, byte[] secondaryBytes) {
        this.primaryBytes = primaryBytes;
        this.label = label;
        this.secondaryBytes = secondaryBytes;
    }

    public byte[] getSecondaryBytes() {
        return secondaryBytes;
    }

    public byte[] getPrimaryBytes() {
        return primaryBytes;
    }

    public void setSecondaryBytes(byte[] secondaryBytes) {
        this.secondaryBytes = secondaryBytes;
    }

    public void setPrimaryBytes(byte[] primaryBytes) {
        this.primaryBytes = primaryBytes;
    }
}
