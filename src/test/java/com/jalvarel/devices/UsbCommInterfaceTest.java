/*
 * Tests UsbCommInterface's enumeration, device info, open and close callbacks and its permission
 * requests against Robolectric's UsbManager, with two added shadows: one records permission
 * requests and one counts closed connections. Before each test three devices are attached: a
 * permitted one of vendor 0x298D, an unpermitted one of the same vendor, and one of vendor 0x1234,
 * also without permission. The first test follows devices from permission request through
 * enumeration, info queries and open to close. The second checks the answer codes for short
 * buffers, unknown info types, bad device numbers and handles, handlers left at their default and
 * a context without USB.
 */
package com.jalvarel.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCommInterfaceTest.ShadowRecordingUsbManager.class, UsbCommInterfaceTest.ShadowClosingUsbDeviceConnection.class})
public class UsbCommInterfaceTest {

	/** Records the permission requests that Robolectric's UsbManager ignores. */
	@Implements(UsbManager.class)
	public static class ShadowRecordingUsbManager extends ShadowUsbManager {
		/**
		 * Static, so it outlives each test's shadow instances; attachDevices clears it before
		 * every test.
		 */
		static final List<UsbDevice> requested = new ArrayList<UsbDevice>();

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			requested.add(device);
		}
	}

	/** Counts the connections closed, which Robolectric's UsbDeviceConnection doesn't track. */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowClosingUsbDeviceConnection extends ShadowUsbDeviceConnection {
		/**
		 * Static like the list above, and reset to 0 in attachDevices.
		 */
		static int closed;

		@Implementation
		protected void close() {
			closed++;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
	private final UsbDevice sensor = device("/dev/bus/usb/001/002", 0x298D, 0x6520);
	private final UsbDevice unpermitted = device("/dev/bus/usb/001/003", 0x298D, 0xad01);
	private final UsbDevice other = device("/dev/bus/usb/001/004", 0x1234, 0x6520);

	/** A device with one interface: OUT endpoint 0x02, then IN endpoints 0x81 and 0x83. */
	public static UsbDevice device(String name, int vendorId, int productId) {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, 0, 0, 0);
		// The order matters: the test expects open to report 0x81, the first of the two IN
		// endpoints, and 0x02 as OUT.
		usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x02, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x83, 2, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new Parcelable[] {usbInterface});
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	@Before
	public void attachDevices() {
		ShadowRecordingUsbManager.requested.clear();
		ShadowClosingUsbDeviceConnection.closed = 0;
		// Only the first device has permission at the start; the other two are attached without
		// it.
		shadowOf(usbManager).addOrUpdateUsbDevice(sensor, true);
		shadowOf(usbManager).addOrUpdateUsbDevice(unpermitted, false);
		shadowOf(usbManager).addOrUpdateUsbDevice(other, false);
	}

	private static String info(UsbCommInterface usb, Pointer handle, int devNumber, int infoType) {
		Memory buffer = new Memory(64);
		assertEquals(0, usb.enumGetDevInfoCallback.invoke(handle, devNumber, infoType, buffer, new IntByReference(64)));
		// Types 0 and 1 come back as strings, types 2 and 3 as one int printed in hex without
		// leading zeros, so vendor 0x298D reads as "298d".
		return infoType < 2 ? buffer.getString(0) : Integer.toHexString(buffer.getInt(0));
	}

	@Test
	public void asksPermissionEnumeratesDescribesAndOpens() {
		UsbCommInterface usb = new UsbCommInterface(app);
		UsbDevice later = device("/dev/bus/usb/001/005", 0x298D, 0x1111);
		shadowOf(usbManager).addOrUpdateUsbDevice(later, false);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, later));
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
		shadowOf(Looper.getMainLooper()).idle();
		// Building the transport asks permission for the unpermitted device of vendor 0x298D, and
		// the attach broadcast, once the looper delivers it, adds one for the later device; the
		// device of vendor 0x1234 gets no request either way.
		assertEquals(Arrays.asList(unpermitted, later), ShadowRecordingUsbManager.requested);

		PointerByReference first = new PointerByReference();
		assertEquals(0, usb.enumDevicesInitCallback.invoke(null, first));
		// The first enumeration gets handle value 1 and lists only the one permitted device.
		assertEquals(1, Pointer.nativeValue(first.getValue()));
		IntByReference count = new IntByReference();
		assertEquals(0, usb.enumGetDevNumberCallback.invoke(first.getValue(), count));
		assertEquals(1, count.getValue());
		assertEquals("NB-65200-U", info(usb, first.getValue(), 0, 0));
		assertEquals(sensor.getDeviceName(), info(usb, first.getValue(), 0, 1));
		assertEquals("298d", info(usb, first.getValue(), 0, 2));
		assertEquals("6520", info(usb, first.getValue(), 0, 3));

		shadowOf(usbManager).addOrUpdateUsbDevice(unpermitted, true);
		shadowOf(usbManager).addOrUpdateUsbDevice(later, true);
		PointerByReference second = new PointerByReference();
		assertEquals(0, usb.enumDevicesInitCallback.invoke(null, second));
		// With permission now granted to both, a new enumeration gets handle 2 and counts three
		// devices, still leaving out the other vendor's device.
		assertEquals(2, Pointer.nativeValue(second.getValue()));
		assertEquals(0, usb.enumGetDevNumberCallback.invoke(second.getValue(), count));
		assertEquals(3, count.getValue());
		List<String> models = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			models.add(info(usb, second.getValue(), i, 1) + " " + info(usb, second.getValue(), i, 0));
		}
		// Sorting by device name keeps the check independent of the order in which the enumeration
		// lists devices.
		models.sort(null);
		assertEquals(Arrays.asList(sensor.getDeviceName() + " NB-65200-U", unpermitted.getDeviceName() + " NB-65100-U",
				later.getDeviceName() + " NB-Device"), models);

		PointerByReference opened = new PointerByReference();
		assertEquals(0, usb.openCallback.invoke(null, first.getValue(), 0, opened));
		// The block holds the connection's file descriptor at offset 0, the IN endpoint at 4, the
		// OUT endpoint at 8 and the device name as a string from 12.
		Pointer block = opened.getValue();
		assertEquals(usbManager.openDevice(sensor).getFileDescriptor(), block.getInt(0));
		assertEquals(0x81, block.getInt(4));
		assertEquals(0x02, block.getInt(8));
		assertEquals(sensor.getDeviceName(), block.getString(12));
		assertEquals(0, usb.closeCallback.invoke());
		// Closing the transport closes the one connection that open made.
		assertEquals(1, ShadowClosingUsbDeviceConnection.closed);

		shadowOf(usbManager).revokePermission(sensor, app.getPackageName());
		// Without permission, open still answers 0 but hands back a null block.
		assertEquals(0, usb.openCallback.invoke(null, first.getValue(), 0, opened));
		assertNull(opened.getValue());

		assertEquals(0, usb.enumDevicesDoneCallback.invoke(first.getValue()));
		assertEquals(0, usb.enumDevicesInitCallback.invoke(null, first));
		// Once handle 1 is released, a new enumeration gets value 1 again, even though handle 2 is
		// still open.
		assertEquals(1, Pointer.nativeValue(first.getValue()));
	}

	@Test
	public void errorPaths() {
		UsbCommInterface usb = new UsbCommInterface(app);
		PointerByReference handle = new PointerByReference();
		// The answer isn't checked here; only the permitted sensor is listed, at index 0.
		usb.enumDevicesInitCallback.invoke(null, handle);
		Memory buffer = new Memory(64);
		// No room for the terminator
		IntByReference size = new IntByReference("NB-65200-U".length());
		// A size of 10 for the 10-character model answers 16 and writes the size needed, 13, back
		// into size.
		assertEquals(16, usb.enumGetDevInfoCallback.invoke(handle.getValue(), 0, 0, buffer, size));
		assertEquals("NB-65200-U".length() + 3, size.getValue());
		size.setValue(2);
		// Type 3 is one int, so a size of 2 answers 16 and size is raised to 4.
		assertEquals(16, usb.enumGetDevInfoCallback.invoke(handle.getValue(), 0, 3, buffer, size));
		assertEquals(4, size.getValue());
		// Info type 4 answers 57, while type 5 answers 18.
		assertEquals(57, usb.enumGetDevInfoCallback.invoke(handle.getValue(), 0, 4, buffer, size));
		assertEquals(18, usb.enumGetDevInfoCallback.invoke(handle.getValue(), 0, 5, buffer, size));
		// Past the enumeration's one device, though three devices are attached
		assertEquals(18, usb.enumGetDevInfoCallback.invoke(handle.getValue(), 1, 1, buffer, new IntByReference(64)));

		Pointer unknown = new Pointer(7);
		IntByReference count = new IntByReference(5);
		// An unknown handle counts zero devices instead of failing, overwriting the 5 placed
		// there, but asking it for info answers 18.
		assertEquals(0, usb.enumGetDevNumberCallback.invoke(unknown, count));
		assertEquals(0, count.getValue());
		assertEquals(18, usb.enumGetDevInfoCallback.invoke(unknown, 0, 1, buffer, size));

		// Handlers that the USB transport doesn't override
		assertEquals(0, usb.initializeCallback.invoke());
		assertEquals(57, usb.setTimeoutCallback.invoke(100));

		Context noUsb = new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				// Returning the wrapper itself means the transport sees the null USB service
				// whether it asks the given context or its application context.
				return this;
			}

			@Override
			public Object getSystemService(String name) {
				return null;
			}
		};
		try {
			new UsbCommInterface(noUsb);
			fail();
		} catch (NBUException e) {
			// With no UsbManager to be had, the constructor throws 18 rather than answering
			// through a callback.
			assertEquals(18, e.getCode());
		}
	}
}
