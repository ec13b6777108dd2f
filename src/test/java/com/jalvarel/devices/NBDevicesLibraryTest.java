/*
 * Checks the native library's reported version, the turning of nonzero status codes into
 * NBUException, the failure when the library can't be loaded, and the reading of a JNA structure
 * from native memory.
 */
package com.jalvarel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvarel.devices.jna.NBDeviceScanPreviewDetailsData;
import com.jalvarel.system.NBErrors;
import com.jalvarel.system.NBSystemLibrary;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class NBDevicesLibraryTest {

	@Test
	public void getVersionReturnsTheNativeLibrarysVersion() {
		assertEquals("1.0.7", NBDevicesLibrary.getVersion().toString());
	}

	@Test
	public void requireNoErrThrowsTheNonZeroCode() {
		NBErrors.requireNoErr(0);
		try {
			NBErrors.requireNoErr(1035);
			fail();
		} catch (NBUException e) {
			assertEquals(1035, e.getCode());
		}
	}

	@Test
	public void libraryThatCannotLoadFailsInitialization() throws Exception {
		// A class loader of its own loads JNA and NBSystemLibrary afresh, with nothing on the library path.
		String path = System.getProperty("jna.library.path");
		// Pointing the search path at a missing directory makes the load fail; the class loader
		// has no parent, so the classes already loaded by this test are not reused.
		System.setProperty("jna.library.path", "/nonexistent");
		URL[] classPath = new URL[] {NBSystemLibrary.class.getProtectionDomain().getCodeSource().getLocation(),
				Native.class.getProtectionDomain().getCodeSource().getLocation()};
		try (URLClassLoader loader = new URLClassLoader(classPath, null)) {
			Class.forName("com.jalvarel.system.NBSystemLibrary", true, loader);
			fail();
		} catch (ExceptionInInitializerError e) {
			// The load error surfaces as the cause of the failed static initialization, and its
			// message names the library.
			assertTrue(e.getCause().getMessage().contains("NBDevices"));
		} finally {
			System.setProperty("jna.library.path", path);
		}
	}

	@Test
	public void scanPreviewDetailsAreReadFromNativeMemory() {
		Memory memory = new Memory(4);
		memory.setInt(0, 42);
		// Built over the memory, the structure reads its int field at offset 0; the ByReference
		// copy reads the same 42.
		NBDeviceScanPreviewDetailsData data = new NBDeviceScanPreviewDetailsData(memory);
		assertEquals(42, data.iFingerDetectValue);
		assertEquals(42, new NBDeviceScanPreviewDetailsData.ByReference(data).iFingerDetectValue);
	}
}
