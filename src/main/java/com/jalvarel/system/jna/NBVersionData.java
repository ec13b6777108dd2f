package com.jalvarel.system.jna;

import com.jalvarel.system.NBVersion;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA structure the native library fills with its version, mapped to native memory in field order.
 */
public class NBVersionData extends Structure {

	public static class ByReference extends NBVersionData implements Structure.ByReference {
	}

	public int major;
	public int minor;
	public int build;

	public NBVersion toVersion() {
		return new NBVersion(major, minor, build);
	}

	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList(new String[]{
			"major", "minor", "build"
		});
	}
}
