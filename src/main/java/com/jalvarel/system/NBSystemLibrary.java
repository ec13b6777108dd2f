/*
 * Loads the native library named by NBImports.SYSTEM_DLL_NAME once, during class initialization,
 * with ASCII Win32 options, and registers this class with it through JNA direct mapping.
 */
package com.jalvarel.system;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.win32.W32APIOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class NBSystemLibrary {
	
	static final NativeLibrary NATIVE_LIBRARY;
	public static final Map<String, Object> API_OPTIONS;
		
	static {
		try {
		    Map<String, Object> apiOptions = new HashMap<String, Object>();
		    apiOptions.putAll(W32APIOptions.ASCII_OPTIONS);
		    
		    // On 32-bit Windows use the alternate (stdcall) calling convention
		    if (Platform.isWindows() && !Platform.is64Bit()) {
		    	apiOptions.put(Library.OPTION_CALLING_CONVENTION, Function.ALT_CONVENTION);
		    }
			
			// The options map is public, so it is exposed read-only.
			API_OPTIONS = Collections.unmodifiableMap(apiOptions);
					
			NATIVE_LIBRARY = NativeLibrary.getInstance(NBImports.SYSTEM_DLL_NAME, API_OPTIONS);
			Native.register(NBSystemLibrary.class, NATIVE_LIBRARY);
		} catch (Throwable e) {
			// A load or registration failure becomes ExceptionInInitializerError, and later uses
			// of the class then fail with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}
			
	private NBSystemLibrary() {}
}
