/*
 * Drives BluetoothCommInterface through its native-facing callbacks against Robolectric's
 * Bluetooth shadows, checking each callback's answer code and the bytes that cross the shadow
 * socket. Each test starts from an enabled adapter with one bonded device and an initialized
 * transport. The first test walks a whole session from open through send, receive, reopen, close
 * and terminate. The others check the codes for calls made before any connection, for unknown or
 * unreachable devices and for malformed or broken streams.
 */
package com.jalvarel.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommInterfaceTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
	/**
	 * JUnit builds a new instance for each test, so every test gets a transport of its own with no
	 * connection open.
	 */
	private final BluetoothCommInterface bt = new BluetoothCommInterface();

	@Before
	public void pairDevice() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Initialization has to answer 0 here; connectionErrors shows that a transport built where
		// Bluetooth is unsupported answers 1043 instead.
		assertEquals(0, bt.initializeCallback.invoke());
	}

	/** The socket that the device hands out, the one that the transport connects. */
	private BluetoothSocket socket() throws IOException {
		// Called after open, this yields the socket whose shadow streams the transport uses, so
		// the test can read what was sent and feed what is to be received.
		return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	private int open(String address) {
		return bt.openCallback.invoke(address, null, 0, new PointerByReference());
	}

	private byte receive() {
		ByteByReference value = new ByteByReference();
		assertEquals(0, bt.receiveByteCallback.invoke(value));
		return value.getValue();
	}

	@Test
	public void opensSendsReceivesReopensAndCloses() throws IOException {
		assertEquals(0, open(ADDRESS));
		ShadowBluetoothSocket socket = shadowOf(socket());

		assertEquals(0, bt.startPacketSendCallback.invoke(3));
		assertEquals(0, bt.sendByteCallback.invoke((byte) 0x41, false));
		assertEquals(0, bt.sendByteCallback.invoke((byte) 0x1B, false));
		// The first two bytes are still held back at this point; only the byte flagged last puts
		// the packet on the socket.
		assertEquals(0, socket.getOutputStreamSink().available());
		assertEquals(0, bt.sendByteCallback.invoke((byte) 0x42, true));
		byte[] sent = new byte[socket.getOutputStreamSink().available()];
		socket.getOutputStreamSink().read(sent);
		// Expected framing: 1B 02 opens the packet, 41 goes as it is, the payload byte 1B goes out
		// as the pair 1B 01, and 42 follows with no closing mark.
		assertArrayEquals(new byte[] {0x1B, 0x02, 0x41, 0x1B, 0x01, 0x42}, sent);

		// A stray 55 and an escaped pair 1B 01 come before the start mark and have to be skipped
		// by waitForPacketStart; after the mark, 1B 01 again stands for one 1B byte.
		socket.getInputStreamFeeder().write(new byte[] {0x55, 0x1B, 0x01, 0x1B, 0x02, 0x43, 0x1B, 0x01, 0x44, 0x45, 0x46});
		assertEquals(0, bt.waitForPacketStartCallback.invoke());
		assertEquals(0x43, receive());
		assertEquals(0x1B, receive());
		assertEquals(0, bt.setRemainingSizeCallback.invoke(2));
		assertEquals(0x44, receive());
		// After the remaining size is set to 2, the next two bytes arrive as they are; 46 is never
		// read.
		assertEquals(0x45, receive());
		assertEquals(0, bt.setTimeoutCallback.invoke(500));

		// A real device hands out a new socket for the new connection
		ShadowBluetoothDevice.reset();
		assertEquals(0, bt.reopenCallback.invoke());
		assertEquals(0, bt.setTimeoutCallback.invoke(500));
		assertEquals(0, bt.closeCallback.invoke());
		// Once closed, the transport answers 128 again, the same as before any open.
		assertEquals(128, bt.setTimeoutCallback.invoke(500));
		assertEquals(0, bt.terminateCallback.invoke());
	}

	@Test
	public void connectionErrors() throws IOException {
		// With no connection open, setTimeout and startPacketSend answer 128 while reopen answers
		// 1035.
		assertEquals(128, bt.setTimeoutCallback.invoke(500));
		assertEquals(128, bt.startPacketSendCallback.invoke(1));
		assertEquals(1035, bt.reopenCallback.invoke());
		// An address that is not among the bonded devices answers 1035.
		assertEquals(1035, open("66:77:88:99:AA:BB"));
		socket().close();
		// With the device's socket already closed, open answers 1032.
		assertEquals(1032, open(ADDRESS));
		shadowOf(adapter).setEnabled(false);
		// With the adapter switched off, open answers 1043.
		assertEquals(1043, open(ADDRESS));
		// Handlers that the Bluetooth transport doesn't override
		assertEquals(57, bt.enumGetDevNumberCallback.invoke(null, null));

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(1043, new BluetoothCommInterface().initializeCallback.invoke());
	}

	@Test
	public void packetErrors() throws IOException {
		assertEquals(0, open(ADDRESS));
		ShadowBluetoothSocket socket = shadowOf(socket());
		// A timeout of 0 is refused with 18, the bad-parameter code, and the connection stays
		// usable for what follows.
		assertEquals(18, bt.setTimeoutCallback.invoke(0));

		socket.getInputStreamFeeder().write(new byte[] {0x1B, 0x02, 0x1B, 0x05, 0x1B, 0x02});
		assertEquals(0, bt.waitForPacketStartCallback.invoke());
		// After the start mark, the pair 1B 05 answers 1028, and the second 1B 02, arriving inside
		// the packet, answers 1027.
		assertEquals(1028, bt.receiveByteCallback.invoke(new ByteByReference()));
		assertEquals(1027, bt.receiveByteCallback.invoke(new ByteByReference()));
		socket.getInputStreamFeeder().close();
		// With the input stream closed and nothing left in it, receive answers 1033, the timeout
		// code.
		assertEquals(1033, bt.receiveByteCallback.invoke(new ByteByReference()));

		assertEquals(0, bt.startPacketSendCallback.invoke(1));
		socket.getOutputStreamSink().close();
		// With the output stream closed, sending the byte flagged last, which is the one that
		// writes, answers 1033.
		assertEquals(1033, bt.sendByteCallback.invoke((byte) 0x41, true));
	}
}
