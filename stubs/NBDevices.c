/*
 * Stand-in for the native library NBDevices, which can't be had here. It exports only what the
 * Java side binds: NBDevicesLibraryGetVersion fills the structure with this stand-in's version.
 */

#define STUB_VERSION_MAJOR 1
#define STUB_VERSION_MINOR 0
#define STUB_VERSION_BUILD 7

/* Same field order as com.jalvarel.system.jna.NBVersionData. */
typedef struct
{
	int major;
	int minor;
	int build;
} NBVersionData;

int NBDevicesLibraryGetVersion(NBVersionData *versionData)
{
	versionData->major = STUB_VERSION_MAJOR;
	versionData->minor = STUB_VERSION_MINOR;
	versionData->build = STUB_VERSION_BUILD;
	return 0;
}
