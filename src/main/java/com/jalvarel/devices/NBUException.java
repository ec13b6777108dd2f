package com.jalvarel.devices;

/**
 * Unchecked exception carrying an NBU error code, such as 18 for a bad parameter or 1033 for a
 * communication timeout.
 */
public class NBUException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public NBUException(int code) {
		super("NBU error " + code);
		this.code = code;
	}

	/**
	 * @return the NBU error code
	 */
	public int getCode() {
		return code;
	}
}
