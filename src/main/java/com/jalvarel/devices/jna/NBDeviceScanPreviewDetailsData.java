/*
 * JNA mapping of a native struct with one int field. A pointer-based instance reads native memory
 * at construction, and the nested ByReference subtype is passed where native code expects a
 * pointer to the struct.
 */
package com.jalvarel.devices.jna;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class NBDeviceScanPreviewDetailsData extends Structure {
	
	public static class ByReference extends NBDeviceScanPreviewDetailsData implements Structure.ByReference {
		public ByReference() {
			this(null);
		}

		public ByReference(NBDeviceScanPreviewDetailsData value) {
			super();

			if (value != null) {
				this.iFingerDetectValue = value.iFingerDetectValue;
			}
		}
	}
			
	public int iFingerDetectValue;
	
	public NBDeviceScanPreviewDetailsData() {		
	}	
	
	public NBDeviceScanPreviewDetailsData(Pointer p) {
		super(p);
		read();
	}
	
	@Override
	protected List<String> getFieldOrder() {
		// JNA lays out struct offsets from this order, so it must match the native declaration.
		return Arrays.asList(new String[]{
			"iFingerDetectValue" 
		});	
	}
}
