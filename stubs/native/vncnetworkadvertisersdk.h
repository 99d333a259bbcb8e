/*
 * Stand-in for the C interface of the VNC network advertiser SDK library
 * (libvncnetworkadvertisersdk.so), as far as the JNI library (vncnetworkadvertiserjni.c) uses it.
 * The real library advertises a VNC server on the local network; this one only keeps the
 * advertiser's state and details and sends nothing anywhere.
 */
#ifndef VNCNETWORKADVERTISERSDK_H
#define VNCNETWORKADVERTISERSDK_H

#include <stddef.h>

/* Error codes, as the Java binding uses them. */
#define VNA_ERROR_NONE 0
#define VNA_ERROR_INVALID_PARAMETER 1
#define VNA_ERROR_FAILED 13
#define VNA_ERROR_LICENSE_NOT_VALID 18

typedef struct VnaAdvertiser VnaAdvertiser;
typedef struct VnaIcon VnaIcon;

/* Called on the calling thread when a started advertiser stops (error 0 after stop/destroy). */
typedef void (*VnaStoppedCallback)(void *context, int error);

int vnaInitialize(void);
void vnaGetVersion(int *major, int *minor, int *revision, int *build);
const char *vnaGetErrorString(int error);

VnaAdvertiser *vnaCreate(VnaStoppedCallback stopped, void *context);
void vnaDestroy(VnaAdvertiser *adv);
int vnaAddLicense(VnaAdvertiser *adv, const char *licenseText, unsigned char uid[16]);
int vnaGetProperty(VnaAdvertiser *adv, int property);
int vnaSetParameter(VnaAdvertiser *adv, const char *name, const char *value);
const char *vnaGetParameter(VnaAdvertiser *adv, const char *name);
int vnaRegisterInterface(VnaAdvertiser *adv, const char *name, int mtu);
void vnaUnregisterInterface(VnaAdvertiser *adv, const char *name);
VnaIcon *vnaIconCreate(VnaAdvertiser *adv, const char *mimeType, int width, int height,
                       int depth, const void *data, size_t size);
int vnaIconRelease(VnaAdvertiser *adv, VnaIcon *icon);
int vnaSetDeviceDetails(VnaAdvertiser *adv, const char *friendlyName,
                        const char *manufacturerName, const char *manufacturerURL,
                        const char *modelDescription, const char *modelName,
                        const char *uuid, const char *modelNumber);
int vnaSetDeviceIdentity(VnaAdvertiser *adv, const char *deviceId, const char *imei,
                         const char *wifiMacAddr, const char *platformName,
                         const char *platformVersion);
int vnaSetServerDetails(VnaAdvertiser *adv, const char *name, const char *version,
                        const char *manufacturer, VnaIcon *const *icons, size_t count);
int vnaStart(VnaAdvertiser *adv);
void vnaStop(VnaAdvertiser *adv);
int vnaCommandStringResult(VnaAdvertiser *adv, const char *cmd, const char *result);

#endif
