package com.me.opmanager.extranet.remote.communication.fw;

/**
 * A failure to exchange data with a server.
 */
public class CommunicationException extends Exception {

	public CommunicationException(String message) {
		super(message);
	}

	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
