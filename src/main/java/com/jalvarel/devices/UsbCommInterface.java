/*
 * Lets the native library reach USB devices with vendor ID 0x298D through Android's UsbManager.
 * The constructor requests permission for such devices already attached, and a registered receiver
 * does so for ones attached later. An enumeration snapshots the permitted devices into enumList
 * under a small numeric id that serves as the native value of the enum handle Pointer. The count,
 * info and open handlers look devices up by that id and an index, and enumDevicesDoneHandler
 * releases the id. openHandler opens the device and returns a block with its file descriptor,
 * endpoint addresses and name.
 */
package com.jalvarel.devices;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.HashMap;

public class UsbCommInterface extends NBUCommInterface {
	
	public final String TAG = "JalvaRel";
	/**
	 * Size of the block openHandler returns; the name starts at offset 12, leaving 256 bytes for
	 * it.
	 */
	public final int DeviceInfoSize = 268;

    private static final String ACTION_USB_PERMISSION = "com.jalvarel.devices.USB_PERMISSION";
     
    private static final int LLLIBUSB_DEFAULT_VID = 0x298D;
    
    private UsbManager usbManager;
    /**
     * Open enumerations keyed by handle id; each list is fixed when created, so devices attached
     * later do not appear in it.
     */
    private HashMap<Long, ArrayList<UsbDevice>> enumList = new HashMap<Long, ArrayList<UsbDevice>>();
    private PendingIntent permissionIntent = null;
    /** The connection of the open device, whose descriptor the native library uses until close. */
    private UsbDeviceConnection connection = null;
    /**
     * Requests permission as soon as a matching device without permission is attached.
     */
    private final BroadcastReceiver mUsbAttachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null && device.getVendorId() == LLLIBUSB_DEFAULT_VID && !usbManager.hasPermission(device)) {
                        usbManager.requestPermission(device, permissionIntent);
                    }
                }
            }
        }
    };
	
    public UsbCommInterface(Context context) {        
        // Prepare UsbManager and permission intent
    	usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
			throw new NBUException(18);
        }
        // The broadcast that carries the user's answer to each permission request made here.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        
        // Register for attach events
        IntentFilter deviceAttached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(mUsbAttachedReceiver, deviceAttached);

        // Request permission for devices that are already attached
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Enumerations leave out devices without permission, so requests are made up front for
        // those already plugged in.
        for (UsbDevice dev : deviceList.values()) {
            if (dev != null && dev.getVendorId() == LLLIBUSB_DEFAULT_VID && !usbManager.hasPermission(dev)) {
                usbManager.requestPermission(dev, permissionIntent);
            }
        }
	}
      
	@Override
    protected Pointer openHandler(String devParams, Pointer enumHandle, int devNumber) {
    	if (usbManager == null) {
            Log.i(TAG, String.format("openHandler(%s) -> NBUERROR_COMM_INIT_FAILED (USB not enabled)", devParams));
			throw new NBUException(1043);
		}

    	long id = Pointer.nativeValue(enumHandle);
    	// devNumber indexes the list of the enumeration named by enumHandle, so a device is opened
    	// while that enumeration is still held.
    	UsbDevice dev = enumList.get(id).get(devNumber);
    	Pointer ptr = null;
		int in = -1;
		int out = -1;
    	// Without permission no connection is opened and null is returned, though the OK line is
    	// still logged.
    	if (usbManager.hasPermission(dev)) {
			// Open a connection to the device
			connection = usbManager.openDevice(dev);
 			UsbInterface iFace = dev.getInterface(0);
			for (int j=0; j < iFace.getEndpointCount(); j++) {
				UsbEndpoint ep = iFace.getEndpoint(j);
				// The first endpoint of each direction is used, and -1 remains if there is none.
				if ((ep.getDirection() == UsbConstants.USB_DIR_IN) && (in < 0)) {
					in = ep.getAddress();
				} else if ((ep.getDirection() == UsbConstants.USB_DIR_OUT) && (out < 0)) {
					out = ep.getAddress();
				}
			}
			// device info block: file descriptor, in endpoint, out endpoint, device name
			ptr = new Memory(DeviceInfoSize);
			ptr.clear(DeviceInfoSize);
			ptr.setInt(0, connection.getFileDescriptor());
			ptr.setInt(4, in);
			ptr.setInt(8, out);
			ptr.write(12, dev.getDeviceName().getBytes(), 0, dev.getDeviceName().length());
    	} else {
            Log.i(TAG, String.format("device (%s) does not have permission", devParams));
    	}
		
        Log.i(TAG, String.format("openHandler(%s) -> OK", devParams));
		return ptr;
    }

	@Override
    protected void closeHandler() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
    }

	@Override
    protected int enumDevicesInitHandler(String filter, PointerByReference enumHandle) {

		ArrayList<UsbDevice> curList = new ArrayList<UsbDevice>();
		
		// Enumerate all devices and if the vendor ID is LLLIBUSB_DEFAULT_VID and we have permission, then add to list
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice dev : deviceList.values()) {
            if (dev.getVendorId() == LLLIBUSB_DEFAULT_VID && usbManager.hasPermission(dev)) {
            	curList.add(dev);
            }
        }
		
        // Ids 1 to 99 are tried in turn and the first free one is taken, so at most 99
        // enumerations can be open at once and the next one throws the general error. Id 0 is
        // never used, so no handle has native value 0.
        for (long i = 1; i < 100; i++) {
            if (!enumList.containsKey(i)) {
            	enumList.put(i, curList);
            	enumHandle.setValue(new Pointer(i));
                return 0;
            }
        }
        throw new NBUException(128);
    }

	@Override
    protected void enumDevicesDoneHandler(Pointer enumHandle) {
		long id = Pointer.nativeValue(enumHandle);
        // An unknown or already released handle is ignored.
        if (enumList.containsKey(id)) {
            enumList.remove(id);
        }
    }

	@Override
    protected int enumGetDevNumberHandler(Pointer enumHandle) {
		long id = Pointer.nativeValue(enumHandle);
        // An unknown handle counts as zero devices rather than failing.
        if (enumList.containsKey(id)) {
            return enumList.get(id).size(); 
        } else {
        	return 0;
        }
    }

	@Override
    protected int enumGetDevInfoHandler(Pointer enumHandle, int devNumber, int infoType, Pointer infoBuffer, IntByReference bufferSize) {
		long id = Pointer.nativeValue(enumHandle);

		if (enumList.containsKey(id) && devNumber < enumList.get(id).size()) {
			UsbDevice dev = enumList.get(id).get(devNumber);
	    	String info = null;
			
			// Types 0 and 1 produce strings that are written below. Types 2 and 3 write the vendor
			// or product ID as a 4-byte int, always reporting 4 as the size and failing if the
			// buffer is smaller.
			switch (infoType) {
			case 0: {
				// The model name is chosen from the product ID; other products fall back to a
				// generic name.
				if (dev.getVendorId() == LLLIBUSB_DEFAULT_VID && dev.getProductId() == 0x6520) {
					info = "NB-65200-U";
				} else if (dev.getVendorId() == LLLIBUSB_DEFAULT_VID && dev.getProductId() == 0xad01) {
					info = "NB-65100-U";
				} else {
					info = "NB-Device";
				}
				break; 
			}
			case 1:	{
				info = dev.getDeviceName();
				break;
			}
			case 2: {
				if (bufferSize.getValue() < 4) {
					bufferSize.setValue(4);
					throw new NBUException(16);
				}
				bufferSize.setValue(4);
				infoBuffer.setInt(0, dev.getVendorId());
				return 0; 
			}
			case 3: {
				if (bufferSize.getValue() < 4) {
					bufferSize.setValue(4);
					throw new NBUException(16);
				}
				bufferSize.setValue(4);
				infoBuffer.setInt(0, dev.getProductId());
				return 0; 
			}
			case 4: {
				throw new NBUException(57);
			}
			default: {
				throw new NBUException(18);
			}				
			}

			if (info == null) {
				info = dev.getDeviceName();
			}
			
			int infoLen = info.length() + 3; // reported size is the string length plus 3 extra bytes
			
			// The string is written with its terminator, so the buffer needs one byte more.
			if (bufferSize.getValue() <= info.length()) {
				// For example, "NB-65200-U" has 10 characters: a buffer size of 10 is rejected, 11
				// is accepted, and 13 is reported either way.
				bufferSize.setValue(infoLen);
				throw new NBUException(16);
			} else {
				bufferSize.setValue(infoLen);
				infoBuffer.setString(0, info);
				return 0;
			}
			
		} else {
			// An unknown handle or an index past the end of the list fails.
			throw new NBUException(18);
		}
	}
}
