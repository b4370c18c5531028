/*
 * Supplies the generic system-error string as the fallback message for any exception.
 */
package com.zalvono.sylib.syapi.webapi.net.exceptions.interpreters;

import android.content.Context;

import com.zalvono.sylib.syapi_common.R;

public class BaseExceptionInterpreter extends AbstractMultipleExceptionInterpreter {

	public BaseExceptionInterpreter(Context context) {
		super(context);
	}

	@Override
	protected String getDefaultExceptionMessage(Exception exception) {
		return getString(R.string.error_system);
	}

}
