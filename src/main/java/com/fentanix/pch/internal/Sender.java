package com.fentanix.pch.internal;

/**
 * Sends report data to a manager.
 */
public interface Sender 
{
	/**
	 * Send a message
	 * @param msg the data to send
	 * @return true when data is left waiting to be written
	 */
	public boolean send(String msg);
}
