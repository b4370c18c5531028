package com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters;

import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;

/**
 * Turns an exception into the text shown to the user.
 */
public interface ExceptionInterpreter {
	String interpreteException(Exception exception);

	String interpreteException(WorkException workException);
}
