/*
 * Class form of a single-method callback; subclasses implement handle to act on an item.
 */
package org.soltetec.wintersunrpg.utils;

public abstract class UiListenerBase {
	public abstract void handle(app.item.Item item);
}
