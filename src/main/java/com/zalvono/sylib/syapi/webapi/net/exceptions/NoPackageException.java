package com.zalvono.sylib.syapi.webapi.net.exceptions;

/**
 * The NAS lacks the package that serves the API.
 */
public class NoPackageException extends NetException {
	public NoPackageException(String message) {
		super(message);
	}
}
