package com.jalvarel.system;

/**
 * This class defines the bindings to DLLs.
 *  
 */
public final class NBImports {
	
	/** The System DLL binding */
    public static final String SYSTEM_DLL_NAME = "NBDevices"; 
    /** The Devices DLL binding */
    public static final String DEVICES_DLL_NAME = "NBDevices"; 
                               
    /**
     * Both names load the same library; this class is never instantiated.
     */
    private NBImports() {}
}
