/*
 * Builds its message as a fixed prefix chosen by the error type, followed by the caller's text;
 * the type itself is not kept.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions;

public class NoApiException extends NetException {
	public NoApiException(NoApiErrType type, String message)
	{
		super(getErrorPrefix(type)+message);
	}

	/**
	 * A type with no case here falls through to an empty prefix, which leaves the caller's text
	 * unchanged.
	 */
	private static String getErrorPrefix(NoApiErrType type) {
		String preStr;
		switch(type)
		{
		case NO_SUCH_API:
			preStr = "Unsupported API name: ";
			break;
		case NO_SUCH_METHOD:
			preStr = "Unsupported API method: ";
			break;
		case NO_SUPPORT_VERSION:
			preStr = "Unsupported API version: ";
			break;
		default:
			preStr = "";
		}
		return preStr;
	}

	public static enum NoApiErrType {
		NO_SUCH_API,
		NO_SUCH_METHOD,
		NO_SUPPORT_VERSION;
	}
}
