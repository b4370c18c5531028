/*
 * The library's checked network exception, with or without a message.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions;

public class NetException extends Exception {
	public NetException() {
		super();
	}

	public NetException(String message) {
		super(message);
	}
}
