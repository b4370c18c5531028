package com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters;

import android.content.Context;

import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;

/**
 * A WorkException may hold several exceptions, nested; it is read through its first exception
 * that is not a WorkException.
 */
public abstract class AbstractMultipleExceptionInterpreter extends AbstractExceptionInterpreter {

	public AbstractMultipleExceptionInterpreter(Context context) {
		super(context);
	}

	@Override
	public String interpreteException(Exception exception) {
		return getDefaultExceptionMessage(exception);
	}

	@Override
	public final String interpreteException(WorkException workException) {
		return interpreteException(workException.getFirstNonWorkException());
	}
}
