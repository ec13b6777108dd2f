/*
 * Carries framed packets over a Bluetooth RFCOMM link to an already paired device, implementing
 * the NBUCommInterface handler methods. openHandler finds the paired device whose address equals
 * the parameter string and connects with the serial port UUID. It keeps the socket and streams in
 * one Context that the other handlers read, and most of them fail while it is null. Sending starts
 * with startPacketSendHandler, which puts a 0x1B 0x02 header into the output buffer;
 * sendByteHandler then appends escaped bytes and writes the whole buffer on the last byte.
 * Receiving mirrors this through waitForPacketStartHandler and receiveByteHandler, whose reads go
 * through readByte and its timer-guarded stream reads.
 */
package com.jalvarel.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.sun.jna.Pointer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothCommInterface extends NBUCommInterface
{
	public final String TAG = "CommIface";
	
	// basic Bluetooth SPP UUID
	private static final UUID BT_WELL_KNOWN_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private BluetoothAdapter btAdapter;
	/**
	 * The one live connection: null until openHandler succeeds and again after closeHandler or
	 * terminateHandler; handlers that check it throw the general error while it is null.
	 */
	private Context context;

	/**
	 * Per-connection state. ibuffer holds a block read in bulk, of which ibytes are valid and
	 * iindex already consumed, and irequested is the size of the next bulk read; obuffer collects
	 * one encoded outgoing packet of obytes bytes.
	 */
	public class Context
	{
		public BluetoothDevice btDevice = null;
		public BluetoothSocket btSocket = null;
		public InputStream is           = null;
		public OutputStream os          = null;
		/**
		 * Base timeout in milliseconds for every timed read and write, set by setTimeoutHandler;
		 * the bulk methods add a length-dependent term to it.
		 */
		public int timoutMs             = 2000;
		/**
		 * Used only in the timeout arithmetic of readBytesWithTimeout and writeBytesWithTimeout;
		 * nothing here applies it to the link.
		 */
		public int baudrate             = 115200;
		public byte ibuffer[]			= null;
		public byte obuffer[]			= null;
		public int ibytes				= 0;
		public int obytes				= 0;
		public int iindex				= 0;
		public int irequested			= 0;
	}

	@Override
	protected void initializeHandler()
	{
		// get BluetoothAdapter reference
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		context = null;
		// getDefaultAdapter returns null on hardware without Bluetooth, which is reported as a
		// failed initialisation.
		if (btAdapter == null)
		{
			Log.i(TAG, "initializeHandler() -> NBUERROR_COMM_INIT_FAILED (Bluetooth not supported)");
			throw new NBUException(1043);
		}

		Log.i(TAG, "initializeHandler() -> OK");
	}

	@Override
	protected void terminateHandler()
	{
		// Release BluetoothAdapter resources
		btAdapter = null;
		context = null;
		Log.i(TAG, "terminateHandler() -> OK");
	}

	@Override
	protected Pointer openHandler(String devParams, Pointer enumHandle, int devNumber)
	{
		if( (btAdapter == null) || ( ! btAdapter.isEnabled()))
		{
			Log.i(TAG, String.format("openHandler(%s) -> NBUERROR_COMM_INIT_FAILED (BT not enabled)", devParams));
			throw new NBUException(1043);
		}
		// Opening again replaces the current connection, so its socket is closed first rather than
		// left connected.
		if(context != null)
		{
			closeSocket(context);
			context = null;
		}

		// get all paired devices (needed for provided devParams string)
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		if(pairedDevices.size() <= 0)
		{
			Log.i(TAG, String.format("openHandler(%s) -> NBUERROR_COMM_NO_DEVICE", devParams));
			throw new NBUException(1035);
		}
		
		// check paired devices (must be configured in OS settings)
		BluetoothDevice btDevice = null;
		BluetoothSocket btSocket =null;
		InputStream is	= null;
		OutputStream os = null;
		// devParams must equal a paired device's address string exactly; an unpaired or mistyped
		// address ends in the same no-device error as an empty paired list.
		for (Iterator<BluetoothDevice> itr = pairedDevices.iterator(); itr.hasNext();)
		{
			BluetoothDevice dev = itr.next();
			if (dev.getAddress().equals(devParams))
			{
				btDevice = dev;
				break;
			}
		}		
		if(btDevice == null)
			throw new NBUException(1035);

		
		// create socket
		try
		{
			btSocket = btDevice.createRfcommSocketToServiceRecord(BT_WELL_KNOWN_UUID);
			// Discovery is cancelled before connecting because an ongoing discovery slows down an
			// RFCOMM connection.
			btAdapter.cancelDiscovery();
			btSocket.connect();	// try to connect
			is = btSocket.getInputStream();
			os = btSocket.getOutputStream();
		}
		catch (IOException e)
		{
			// On any failure the half-built socket is closed, its own close error ignored, and
			// context stays null, so no connection is left behind.
			try
			{
				if(btSocket != null)
					btSocket.close();
			}
			catch (IOException e2)
			{				
			}
			Log.i(TAG, String.format("openHandler(%s) -> NBUERROR_COMM_OS_ERROR", devParams));
			throw new NBUException(1032);
		}
		
		// OK, store in context
		context = new Context();
		context.btDevice    = btDevice;
		context.btSocket    = btSocket;
		context.is			= is;
		context.os			= os;
		
		Log.i(TAG, String.format("openHandler(%s) -> OK", devParams));
		// The connection lives in the context field, so no native handle is returned.
		return Pointer.NULL;
	}

	@Override
	protected void closeHandler()
	{
		if(context != null)
		{
			closeSocket(context);
			context = null;
		}
		
		Log.i(TAG, "closeHandler() -> OK");
	}

	@Override
	protected void reopenHandler()
	{
		// Reconnects to the current device's address; with no context, null is passed, no paired
		// address equals it, and openHandler throws instead of connecting.
		openHandler(context != null ? context.btDevice.getAddress() : null, null, 0);
		Log.i(TAG, "reopenHandler() -> OK");
	}

	@Override
	protected void setTimeoutHandler(int timeoutMs)
	{
		if (context == null)
		{
			Log.i(TAG, String.format("setTimeoutHandler(%d) -> NBUERROR_GENERAL", timeoutMs));
			throw new NBUException(128);
		}
		// Zero or negative timeouts are rejected: Timer.schedule refuses a negative delay, and a
		// zero delay would close the socket at once.
		if (timeoutMs <= 0)
		{
			Log.i(TAG, String.format("setTimeoutHandler(%d) -> NBUERROR_BAD_PARAM", timeoutMs));
			throw new NBUException(18);
		}

		context.timoutMs = timeoutMs;
		Log.i(TAG, String.format("setTimeoutHandler(%d) -> OK", timeoutMs));
	}

	@Override
	protected void waitForPacketStartHandler()
	{
		if (context == null)
		{
			Log.i(TAG, String.format("waitForPacketStartHandler() -> NBUERROR_GENERAL"));
			throw new NBUException(128);
		}

		// Bytes are discarded until the pair 0x1B 0x02 arrives; a -1 from readByte at either step
		// aborts the wait with the timeout error.
		do
		{
			int b = readByte(context);
			if(b < 0)
			{
				Log.i(TAG, String.format("waitForPacketStartHandler() -> NBUERROR_COMM_TIMEOUT"));
				throw new NBUException(1033);
			}
			if (b == 0x1B)
			{
				b = readByte(context);
				if(b < 0)
				{
					Log.i(TAG, String.format("waitForPacketStartHandler() -> NBUERROR_COMM_TIMEOUT"));
					throw new NBUException(1033);
				}
				if (b == 0x02)
					break;
			}
		}
		while(true);

		Log.i(TAG, String.format("waitForPacketStartHandler() -> OK"));
	}

	@Override
	protected byte receiveByteHandler()
	{
		int value = 0;
		
		if (context == null)
		{
			Log.i(TAG, String.format("receiveByteHandler() -> NBUERROR_GENERAL"));
			throw new NBUException(128);
		}
		
		value = readByte(context);
		if (value < 0)
		{
			Log.i(TAG, String.format("receiveByteHandler() -> NBUERROR_COMM_TIMEOUT"));
			throw new NBUException(1033);
		}
		
		// 0x1B starts an escape: 0x1B 0x01 stands for a literal 0x1B, 0x1B 0x02 means a new packet
		// began inside this one, and any other follower is a data error. For example, the wire
		// bytes 0x1B 0x01 return the single byte 0x1B.
		if (value == 0x1B) 
		{
			value = readByte(context);
			
			if(value < 0)
			{
				Log.i(TAG, String.format("receiveByteHandler() -> NBUERROR_COMM_TIMEOUT"));
				throw new NBUException(1033);
			}
			
			if (value != 0x01)
			{
				if (value == 0x02)
				{
					Log.i(TAG, String.format("receiveByteHandler() -> NBUERROR_COMM_START_PACKET"));
					throw new NBUException(1027);
				}
				
				Log.i(TAG, String.format("receiveByteHandler() -> NBUERROR_COMM_DATA_ERROR"));
				throw new NBUException(1028);
			}
			else
			{
				value = 0x1B;
			}
		}
		
		// readByte gives 0 to 255 here, so the cast keeps the raw bit pattern, e.g. 200 becomes
		// the signed byte -56.
		return (byte) (value & 0xFF);
	}

	@Override
	protected void setRemainingSizeHandler(int receiveDataSize)
	{
		// Bytes buffered and not yet read are subtracted and the result is clamped at zero. For
		// example, 100 requested with 20 unread gives 80.
		receiveDataSize -= context.ibytes - context.iindex;
		context.irequested = (receiveDataSize > 0 ? receiveDataSize : 0);
		Log.i(TAG, String.format("setRemainingSizeHandler(%d) -> OK", receiveDataSize));
	}

	@Override
	protected void startPacketSendHandler(int packetSize)
	{
		if(context == null)
		{
			Log.i(TAG, String.format("startPacketSendHandler(%d) -> NBUERROR_GENERAL", packetSize));
			throw new NBUException(128);
		}
		
		try
		{
			// Input buffering is reset and waiting bytes are drained, so stale input is not read
			// as part of the reply to this packet.
			context.ibytes = 0;
			context.iindex = 0;
			context.irequested = 0;
			while(context.is.available() > 0)
				context.is.read();
		}
		catch (IOException e)
		{
			Log.i(TAG, String.format("startPacketSendHandler(%d) -> NBUERROR_COMM_OS_ERROR", packetSize));
			throw new NBUException(1032);
		}
		
		// allocate output buffer... worst case is if every byte must be substituted: e.g. Double length + 2 bytes of header
		if( (context.obuffer == null) || (context.obuffer.length < 2 * packetSize + 2) )
			context.obuffer = new byte[2 * packetSize + 2];
		// The header goes in first and sendByteHandler appends after it. With packetSize 10 the
		// buffer holds at least 22 bytes: 2 header bytes plus 10 bytes that may each double when
		// escaped.
		context.obytes = 0;
		context.obuffer[context.obytes++] = 0x1b;
		context.obuffer[context.obytes++] = 0x02;
		
		Log.i(TAG, String.format("startPacketSendHandler(%d) -> OK", packetSize));
	}

	@Override
	protected void sendByteHandler(byte value, boolean lastByte)
	{
		if (context == null)
		{
			Log.i(TAG, String.format("sendByteHandler(0x%02x, %s) -> NBUERROR_GENERAL", value, lastByte ? "true" : "false"));
			throw new NBUException(128);
		}
		
		// Escaping 0x1B keeps a data byte from looking like a header to the receiver; the space
		// checks fail once more bytes arrive than packetSize allowed for.
		if (value == 0x1B)
		{
			// send ESC + 0x01... so 2 bytes
			if( context.obuffer.length - context.obytes < 2)
			{
				Log.i(TAG, String.format("sendByteHandler(0x%02x, %s) -> NBUERROR_COMM_BAD_DATA_LENGTH", value, lastByte ? "true" : "false"));
				throw new NBUException(1039);
			}
			context.obuffer[context.obytes++] = 0x1B;
			context.obuffer[context.obytes++] = 0x01;
		}
		else
		{
			// send one byte
			if( context.obuffer.length - context.obytes < 1)
			{
				Log.i(TAG, String.format("sendByteHandler(0x%02x, %s) -> NBUERROR_COMM_BAD_DATA_LENGTH", value, lastByte ? "true" : "false"));
				throw new NBUException(1039);
			}
			context.obuffer[context.obytes++] = value;
		}

		// The packet is written in one timed write only when lastByte is set. obytes is reset even
		// on failure, so each packet must start with startPacketSendHandler to get a header.
		if(lastByte)
		{
			boolean success = writeBytesWithTimeout(context, context.obuffer, context.obytes);
			Log.i(TAG, String.format("sendByteHandler flushing buffer %d bytes -> %s", context.obytes, (success ? "OK" : "NBUERROR_COMM_TIMEOUT")));
			context.obytes = 0;
			if (!success)
				throw new NBUException(1033);
		}
	}
	
	/**
	 * Closes the socket of the given context and ignores any close error; a null context or socket
	 * is skipped.
	 */
	protected void closeSocket(Context context)
	{
		if((context != null) && (context.btSocket != null))
		{
			try
			{
				context.btSocket.close();
			}
			catch (IOException e2)
			{				
			}
		}
	}
	
	/**
	 * Returns the next input byte as 0 to 255, or -1 on timeout or read error. Buffered bytes come
	 * first. Otherwise a size announced by setRemainingSizeHandler is read in one bulk timed read
	 * and its first byte returned; failing that, a single byte is read. For example, irequested 50
	 * gives one 50-byte read, and the next 49 calls come from ibuffer.
	 */
	protected int readByte(Context context)
	{
		int result = 0;
		
		if(context.iindex < context.ibytes)
		{
			// use data from buffer
			result = context.ibuffer[context.iindex++] & 0xFF;
		}
		else if(context.irequested > 0)
		{
			// read from the stream
			int length = context.irequested;
			// irequested is cleared before reading, so a failed bulk read is not retried and later
			// calls fall back to single-byte reads.
			context.irequested = 0;
			context.ibytes = 0;
			context.iindex = 0;
			
			if( (context.ibuffer == null) || (context.ibuffer.length < length) )
				context.ibuffer = new byte[length];
			boolean success = readBytesWithTimeout(context, context.ibuffer, length);
			if (success == false)
			{
				result = -1;
				Log.i(TAG, String.format("readByte() -> %d, attempt to read %d bytes failed", result, length));
			}
			else
			{
				context.ibytes = length;
				result = context.ibuffer[context.iindex++] & 0xFF;
			}
		}
		else
		{
			// read a single byte directly from the stream
			result = readByteWithTimeout(context);
		}
		
		return result;
	}
	
	/**
	 * Reads one byte under a timer that closes the socket after timoutMs; closing makes the
	 * blocked read throw IOException, which is returned as -1 just like end of stream.
	 */
	protected int readByteWithTimeout(Context context)
	{
		TimerTask tt = new TimerTask()
		{
			Context context = null;

			TimerTask init(Context aContext)
			{
				this.context = aContext;
				return this;
			}

			@Override
			public void run()
			{
				try
				{
					if(context.btSocket != null)
						context.btSocket.close();
				}
				catch (IOException e)
				{
				}
			}

		}.init(context);

		Timer timer = new Timer();
		timer.schedule(tt, context.timoutMs);
		
		int response;
		try
		{
			response = context.is.read();
		}
		catch (IOException e)
		{
			response = -1;
		}
		
		// Cancelling also ends the Timer's background thread; each call creates its own Timer.
		timer.cancel();
		return response;
	}
	
	/**
	 * Fills the first nrBytes of bytes with as many reads as needed. Each read has a fresh timer
	 * of timoutMs plus a term for the bytes still missing: with 2000, 115200 and 230 left, 2000 +
	 * 2300000 / 115200 = 2019 ms. Returns false on timeout, error or end of stream.
	 */
	protected boolean readBytesWithTimeout(Context context, byte[] bytes, int nrBytes)
	{
		int index = 0;
		boolean response = true;
	
		while(response && (index < nrBytes))
		{
			TimerTask tt = new TimerTask()
			{
				Context context = null;
	
				TimerTask init(Context aContext)
				{
					this.context = aContext;
					return this;
				}
	
				@Override
				public void run()
				{
					try
					{
						if(context.btSocket != null)
							context.btSocket.close();
					}
					catch (IOException e)
					{
					}
				}
	
			}.init(context);
	
			Timer timer = new Timer();
			timer.schedule(tt, context.timoutMs + ((nrBytes - index) * 10000) / context.baudrate);
			
			try
			{
				int read = context.is.read(bytes, index, nrBytes - index);
				if(read <=0)
					response = false;
				else
					index += read;
			}
			catch (IOException e)
			{
				response = false;
			}
			
			timer.cancel();
		}
		
		return response;
	}
	
	/**
	 * Writes one byte under the same close-on-timeout timer and returns false if the write throws,
	 * including when the timer closes the socket.
	 */
	protected boolean writeByteWithTimeout(Context context, int value)
	{
		boolean result = true;
		
		TimerTask tt = new TimerTask()
		{
			Context context = null;

			TimerTask init(Context aContext)
			{
				this.context = aContext;
				return this;
			}

			@Override
			public void run()
			{
				try
				{
					if(context.btSocket != null)
						context.btSocket.close();
				}
				catch (IOException e)
				{
				}
			}

		}.init(context);

		Timer timer = new Timer();
		timer.schedule(tt, context.timoutMs);
		
		try
		{
			context.os.write(value);
		}
		catch (IOException e)
		{
			result = false;
		}
		
		timer.cancel();
		
		return result;
	}
	
	/**
	 * Writes the first nrBytes in one call under a timer of timoutMs plus the same length term as
	 * readBytesWithTimeout; returns false if the write throws or is cut off by the socket closing.
	 */
	protected boolean writeBytesWithTimeout(Context context, byte[] bytes, int nrBytes)
	{
		boolean result = true;
		
		TimerTask tt = new TimerTask()
		{
			Context context = null;

			TimerTask init(Context aContext)
			{
				this.context = aContext;
				return this;
			}

			@Override
			public void run()
			{
				try
				{
					if(context.btSocket != null)
						context.btSocket.close();
				}
				catch (IOException e)
				{
				}
			}

		}.init(context);

		Timer timer = new Timer();
		timer.schedule(tt, context.timoutMs + (nrBytes * 10000) / context.baudrate);
		
		try
		{
			context.os.write(bytes, 0, nrBytes);
		}
		catch (IOException e)
		{
			result = false;
		}
		
		timer.cancel();
		
		return result;
	}
}
