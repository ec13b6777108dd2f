/*
 * Plays the native library's part for each transport, calling their callbacks directly under
 * Robolectric and printing what comes back, after printing the native library's version. The USB
 * part attaches one permitted device, enumerates it, prints its four info values and the block
 * that open returns, then ends the enumeration. The Bluetooth part bonds one device, opens it,
 * sends a three-byte packet, prints the bytes that reached the socket, then feeds a framed packet
 * back and prints the three bytes received. The only answer code printed is that of the Bluetooth
 * open.
 */
package com.jalvarel.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbManager;

import com.jalvarel.devices.BluetoothCommInterface;
import com.jalvarel.devices.NBDevicesLibrary;
import com.jalvarel.devices.UsbCommInterface;
import com.jalvarel.devices.UsbCommInterfaceTest;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Prints the native library's version, then does the native library's part for each transport
 * through NBUCommInterface's callbacks, with Robolectric as the Android host:
 * mvn -B test -Dtest=NBDevicesExample
 */
@RunWith(RobolectricTestRunner.class)
public class NBDevicesExample {

	@Test
	public void run() throws IOException {
		System.out.println("NBDevices version " + NBDevicesLibrary.getVersion());
		usb();
		bluetooth();
	}

	private static void usb() {
		Application app = RuntimeEnvironment.getApplication();
		UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// The shared test helper builds a device with the endpoint layout that the USB test
		// checks; true grants permission, so the enumeration lists it at index 0.
		shadowOf(usbManager).addOrUpdateUsbDevice(UsbCommInterfaceTest.device("/dev/bus/usb/001/002", 0x298D, 0x6520), true);
		UsbCommInterface usb = new UsbCommInterface(app);

		PointerByReference handle = new PointerByReference();
		usb.enumDevicesInitCallback.invoke(null, handle);
		IntByReference count = new IntByReference();
		usb.enumGetDevNumberCallback.invoke(handle.getValue(), count);
		System.out.println("USB devices: " + count.getValue());
		Memory buffer = new Memory(64);
		// Types 0 and 1 are read as strings, types 2 and 3 as one int each, the vendor and product
		// ids.
		for (int infoType = 0; infoType < 4; infoType++) {
			usb.enumGetDevInfoCallback.invoke(handle.getValue(), 0, infoType, buffer, new IntByReference(64));
			System.out.println("USB info " + infoType + ": " + (infoType < 2 ? buffer.getString(0) : String.format("0x%04X", buffer.getInt(0))));
		}
		PointerByReference opened = new PointerByReference();
		usb.openCallback.invoke(null, handle.getValue(), 0, opened);
		Pointer block = opened.getValue();
		// The offsets follow the block that the USB test checks: descriptor, IN endpoint, OUT
		// endpoint, then the device name.
		System.out.println(String.format("USB open: descriptor %d, IN 0x%02X, OUT 0x%02X, %s",
				block.getInt(0), block.getInt(4), block.getInt(8), block.getString(12)));
		// Ending the enumeration releases its handle.
		usb.enumDevicesDoneCallback.invoke(handle.getValue());
	}

	private static void bluetooth() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothCommInterface bt = new BluetoothCommInterface();
		bt.initializeCallback.invoke();
		// An answer of 0 here means the transport connected to the bonded device.
		System.out.println("Bluetooth open: answer " + bt.openCallback.invoke(device.getAddress(), null, 0, new PointerByReference()));
		// Robolectric's device hands out one socket: the one that the transport connected
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));

		byte[] packet = new byte[] {0x10, 0x1B, 0x20};
		bt.startPacketSendCallback.invoke(packet.length);
		for (int i = 0; i < packet.length; i++) {
			// Only the final byte is flagged last, and that flag is what puts the packet on the
			// socket.
			bt.sendByteCallback.invoke(packet[i], i == packet.length - 1);
		}
		InputStream sink = socket.getOutputStreamSink();
		StringBuilder sent = new StringBuilder("Bluetooth sent:");
		while (sink.available() > 0) {
			sent.append(String.format(" %02X", sink.read()));
		}
		// By the framing that the Bluetooth test checks, this prints 1B 02 10 1B 01 20: the start
		// mark, 10, the payload byte 1B sent as the pair 1B 01, then 20.
		System.out.println(sent);

		socket.getInputStreamFeeder().write(new byte[] {0x1B, 0x02, 0x30, 0x1B, 0x01, 0x40});
		// Waiting consumes the 1B 02 start mark; the three receives then give 30, then 1B from the
		// pair 1B 01, then 40.
		bt.waitForPacketStartCallback.invoke();
		StringBuilder received = new StringBuilder("Bluetooth received:");
		ByteByReference value = new ByteByReference();
		for (int i = 0; i < 3; i++) {
			bt.receiveByteCallback.invoke(value);
			received.append(String.format(" %02X", value.getValue()));
		}
		System.out.println(received);
		bt.closeCallback.invoke();
		bt.terminateCallback.invoke();
	}
}
