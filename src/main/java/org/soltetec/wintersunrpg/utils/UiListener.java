package org.soltetec.wintersunrpg.utils;

/**
 * Callback that receives a UiHelper.Item through handle.
 */
public interface UiListener {
	public void handle(UiHelper.Item item);
}
