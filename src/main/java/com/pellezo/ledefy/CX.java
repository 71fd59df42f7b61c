/*
 * Holds the application context of whatever context it is given, returned by get.
 */
package com.pellezo.ledefy;

import android.content.Context;

public class CX {
	private Context _appContext;

	public Context get() {
		return _appContext;
	}

	public CX(Context context) {
		this._appContext = context.getApplicationContext();
	}
}
