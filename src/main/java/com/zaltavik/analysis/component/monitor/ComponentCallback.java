package com.zaltavik.analysis.component.monitor;

/**
 * Hears the network state from ComponentManager.
 */
public interface ComponentCallback {
	void onNetworkChanged(boolean connected, boolean wifi);
}
