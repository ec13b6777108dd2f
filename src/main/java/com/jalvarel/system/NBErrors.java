package com.jalvarel.system;

import com.jalvarel.devices.NBUException;

/**
 * Turns the status codes of the native functions into exceptions.
 */
public final class NBErrors {

	private NBErrors() {
	}

	/**
	 * Does nothing for 0; any other code throws {@link NBUException} with that code.
	 */
	public static void requireNoErr(int code) {
		if (code != 0) {
			throw new NBUException(code);
		}
	}
}
