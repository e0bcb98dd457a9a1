/*
 * Three storage kinds, GENERIC, INVENTORY and BANK, in that ordinal order.
 */
package app.item;

public enum StorageKind {
	GENERIC, INVENTORY, BANK;
}
