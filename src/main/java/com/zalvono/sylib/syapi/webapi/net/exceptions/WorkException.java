/*
 * Bundles one or more exceptions from a piece of work. It exposes the first one directly, the
 * whole list, and a stop-when-error flag that the caller supplies.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions;

import java.util.ArrayList;
import java.util.List;

public class WorkException extends Exception {

	private Exception mException;
	private List<Exception> mExceptionList;

	private boolean mIsStopWhenError;

	public WorkException(Exception exception)
	{
		mException = exception;

		// The single-exception form makes a one-item list and leaves the stop flag false.
		mExceptionList = new ArrayList<Exception>();
		mExceptionList.add(exception);
	}

	public WorkException(List<Exception> exceptions, boolean isStopWhenError) {
		mExceptionList = new ArrayList<Exception>(exceptions);
		// Precondition: the list must be non-empty, since its first entry becomes the main
		// exception. The list is copied, so later changes to the caller's list do not show here.
		assert mExceptionList.size() > 0;

		mException = mExceptionList.get(0);

		mIsStopWhenError = isStopWhenError;
	}

	public Exception getException() {
		return mException;
	}

	public Exception getFirstNonWorkException() {
		Exception firstException = mExceptionList.get(0);
		// Follows the first entries down through nested WorkExceptions; for example,
		// Work[Work[IOException, X]] gives the IOException.
		while (firstException instanceof WorkException) {
			firstException = ((WorkException)firstException).getExceptionList().get(0);
		}
		return firstException;
	}

	public List<Exception> getExceptionList() {
		return mExceptionList;
	}

	public boolean isStopWhenError() {
		return mIsStopWhenError;
	}
}
