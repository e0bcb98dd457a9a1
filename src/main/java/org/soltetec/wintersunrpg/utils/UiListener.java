package org.soltetec.wintersunrpg.utils;

/**
 * Callback that receives an app.item.Item through handle.
 */
public interface UiListener {
	public void handle(app.item.Item item);
}
