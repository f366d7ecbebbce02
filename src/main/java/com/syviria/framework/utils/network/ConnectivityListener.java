/*
 * Receives connectivity changes with the network type and a reconnection flag.
 */
package com.syviria.framework.utils.network;

public interface ConnectivityListener {
	public void onConnectivityChanged(boolean connected, int networkType, boolean reconnected);	
}
