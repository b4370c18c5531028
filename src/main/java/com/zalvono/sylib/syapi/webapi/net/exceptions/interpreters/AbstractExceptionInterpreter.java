/*
 * Base for interpreters that turn exceptions into user-facing text. It holds the Android Context
 * and looks up string resources through it, leaving subclasses to supply a fallback message.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

public abstract class AbstractExceptionInterpreter implements
		ExceptionInterpreter {

	private Context mContext;

	public AbstractExceptionInterpreter(Context context) {
		mContext = context;
	}

	final protected Context getContext() {
		return mContext;
	}

	@NonNull
	final protected String getString(@StringRes int id) {
		return mContext.getString(id);
	}
	
	/**
	 * Public, unlike the one-argument form, and fills the format arguments into the resource
	 * string.
	 */
	@NonNull
	final public String getString(@StringRes int id, Object... formatArgs) {
		return mContext.getString(id, formatArgs);
	}
	
	protected abstract String getDefaultExceptionMessage(Exception exception);

}
