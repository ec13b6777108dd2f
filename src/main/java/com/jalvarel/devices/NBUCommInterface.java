package com.jalvarel.devices;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Transport that the native library NBDevices calls back. Each handler is handed to the native
 * library as a JNA callback, held in a public final field so that it stays referenced while the
 * native library holds it. A callback answers 0, or the code of the {@link NBUException} that its
 * handler threw; a handler's result goes back through a by-reference argument.
 * <p>
 * initializeHandler, terminateHandler and closeHandler do nothing unless a transport overrides
 * them; every other handler that a transport doesn't override throws NBUException(57).
 */
public abstract class NBUCommInterface {

	/** Callback of a handler that takes no argument. */
	public interface NoArgCallback extends Callback {
		int invoke();
	}

	/** Callback of a handler that takes one int. */
	public interface IntArgCallback extends Callback {
		int invoke(int value);
	}

	/** Callback of a handler that takes an enumeration handle. */
	public interface HandleCallback extends Callback {
		int invoke(Pointer enumHandle);
	}

	public interface OpenCallback extends Callback {
		int invoke(String devParams, Pointer enumHandle, int devNumber, PointerByReference result);
	}

	public interface ReceiveByteCallback extends Callback {
		int invoke(ByteByReference result);
	}

	public interface SendByteCallback extends Callback {
		int invoke(byte value, boolean lastByte);
	}

	public interface EnumDevicesInitCallback extends Callback {
		int invoke(String filter, PointerByReference enumHandle);
	}

	public interface EnumGetDevNumberCallback extends Callback {
		int invoke(Pointer enumHandle, IntByReference result);
	}

	public interface EnumGetDevInfoCallback extends Callback {
		int invoke(Pointer enumHandle, int devNumber, int infoType, Pointer infoBuffer, IntByReference bufferSize);
	}

	/** What openHandler returned, kept referenced while the native library uses it. */
	private Pointer openedDevice;

	public final NoArgCallback initializeCallback = new NoArgCallback() {
		public int invoke() {
			try {
				initializeHandler();
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final NoArgCallback terminateCallback = new NoArgCallback() {
		public int invoke() {
			try {
				terminateHandler();
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final OpenCallback openCallback = new OpenCallback() {
		public int invoke(String devParams, Pointer enumHandle, int devNumber, PointerByReference result) {
			try {
				openedDevice = openHandler(devParams, enumHandle, devNumber);
				result.setValue(openedDevice);
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final NoArgCallback closeCallback = new NoArgCallback() {
		public int invoke() {
			try {
				closeHandler();
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final NoArgCallback reopenCallback = new NoArgCallback() {
		public int invoke() {
			try {
				reopenHandler();
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final IntArgCallback setTimeoutCallback = new IntArgCallback() {
		public int invoke(int value) {
			try {
				setTimeoutHandler(value);
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final NoArgCallback waitForPacketStartCallback = new NoArgCallback() {
		public int invoke() {
			try {
				waitForPacketStartHandler();
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final ReceiveByteCallback receiveByteCallback = new ReceiveByteCallback() {
		public int invoke(ByteByReference result) {
			try {
				result.setValue(receiveByteHandler());
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final IntArgCallback setRemainingSizeCallback = new IntArgCallback() {
		public int invoke(int value) {
			try {
				setRemainingSizeHandler(value);
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final IntArgCallback startPacketSendCallback = new IntArgCallback() {
		public int invoke(int value) {
			try {
				startPacketSendHandler(value);
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final SendByteCallback sendByteCallback = new SendByteCallback() {
		public int invoke(byte value, boolean lastByte) {
			try {
				sendByteHandler(value, lastByte);
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final EnumDevicesInitCallback enumDevicesInitCallback = new EnumDevicesInitCallback() {
		public int invoke(String filter, PointerByReference enumHandle) {
			try {
				return enumDevicesInitHandler(filter, enumHandle);
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final HandleCallback enumDevicesDoneCallback = new HandleCallback() {
		public int invoke(Pointer enumHandle) {
			try {
				enumDevicesDoneHandler(enumHandle);
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final EnumGetDevNumberCallback enumGetDevNumberCallback = new EnumGetDevNumberCallback() {
		public int invoke(Pointer enumHandle, IntByReference result) {
			try {
				result.setValue(enumGetDevNumberHandler(enumHandle));
				return 0;
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	public final EnumGetDevInfoCallback enumGetDevInfoCallback = new EnumGetDevInfoCallback() {
		public int invoke(Pointer enumHandle, int devNumber, int infoType, Pointer infoBuffer, IntByReference bufferSize) {
			try {
				return enumGetDevInfoHandler(enumHandle, devNumber, infoType, infoBuffer, bufferSize);
			} catch (NBUException e) {
				return e.getCode();
			}
		}
	};

	protected void initializeHandler() {
	}

	protected void terminateHandler() {
	}

	/**
	 * Opens the device that devParams names, or the devNumber-th device of an enumeration.
	 * @return the device block that the native library reads, or null
	 */
	protected abstract Pointer openHandler(String devParams, Pointer enumHandle, int devNumber);

	protected void closeHandler() {
	}

	protected void reopenHandler() {
		throw new NBUException(57);
	}

	protected void setTimeoutHandler(int timeoutMs) {
		throw new NBUException(57);
	}

	protected void waitForPacketStartHandler() {
		throw new NBUException(57);
	}

	protected byte receiveByteHandler() {
		throw new NBUException(57);
	}

	protected void setRemainingSizeHandler(int receiveDataSize) {
		throw new NBUException(57);
	}

	protected void startPacketSendHandler(int packetSize) {
		throw new NBUException(57);
	}

	protected void sendByteHandler(byte value, boolean lastByte) {
		throw new NBUException(57);
	}

	protected int enumDevicesInitHandler(String filter, PointerByReference enumHandle) {
		throw new NBUException(57);
	}

	protected void enumDevicesDoneHandler(Pointer enumHandle) {
		throw new NBUException(57);
	}

	protected int enumGetDevNumberHandler(Pointer enumHandle) {
		throw new NBUException(57);
	}

	protected int enumGetDevInfoHandler(Pointer enumHandle, int devNumber, int infoType, Pointer infoBuffer, IntByReference bufferSize) {
		throw new NBUException(57);
	}
}
