package com.jalvarel.devices;

import com.jalvarel.system.NBErrors;
import com.jalvarel.system.NBImports;
import com.jalvarel.system.NBSystemLibrary;
import com.jalvarel.system.NBVersion;
import com.jalvarel.system.jna.NBVersionData;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

/**
 * Class holds native library name, defines native library's functions and
 * methods that access them.
 * <p>
 * Functions in this class are:
 *   <li> {@link #getVersion()}
 */
public final class NBDevicesLibrary {

	/**
	 * Static access only.
	 */
	private NBDevicesLibrary() {
	}

	public static final NativeLibrary NATIVE_LIBRARY;
	static {
		try {
			// Loading the native library and binding the native methods happen once, when the
			// class is first used. Any failure becomes ExceptionInInitializerError, which leaves
			// the class unusable.
			NATIVE_LIBRARY = NativeLibrary.getInstance(NBImports.DEVICES_DLL_NAME, NBSystemLibrary.API_OPTIONS);
			Native.register(NBDevicesLibrary.class, NATIVE_LIBRARY);
		} catch (final Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}
	
    /**
     * Bound by JNA's direct mapping to the native function of the same name.
     */
    private native static int NBDevicesLibraryGetVersion(NBVersionData.ByReference versionData);

    public final static NBVersion getVersion() {

        final NBVersionData.ByReference value = new NBVersionData.ByReference();

        NBErrors.requireNoErr(NBDevicesLibraryGetVersion(value));

        return value.toVersion();
    }

}
