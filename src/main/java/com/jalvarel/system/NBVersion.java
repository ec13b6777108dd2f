package com.jalvarel.system;

/**
 * Version of the native library: major, minor and build numbers.
 */
public final class NBVersion {

	private final int major;
	private final int minor;
	private final int build;

	public NBVersion(int major, int minor, int build) {
		this.major = major;
		this.minor = minor;
		this.build = build;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getBuild() {
		return build;
	}

	/**
	 * @return the version as major.minor.build
	 */
	@Override
	public String toString() {
		return major + "." + minor + "." + build;
	}
}
