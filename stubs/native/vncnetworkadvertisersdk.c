/*
 * Stand-in for libvncnetworkadvertisersdk.so, the native VNC network advertiser SDK that
 * com.lantarex.networkadvertiser loads first (NativeLibraryLoader). The real library advertises
 * a VNC server on the network (SSDP multicast). This stand-in keeps the advertiser's state and
 * details in memory, answers the version and error queries, refuses every licence and sends
 * nothing off this machine: starting only marks the advertiser as started.
 */
#include "vncnetworkadvertisersdk.h"

#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define VERSION_MAJOR 1
#define VERSION_MINOR 0
#define VERSION_REVISION 0
#define VERSION_BUILD 0

/* The parameters the binding can read, with this stand-in's defaults (seconds). */
static const char *const parameterNames[] = {
    "Log", "SSDPAdvertisementExpiryDuration", "SSDPAdvertisementInterval"
};
static const char *const parameterDefaults[] = { "", "1800", "600" };
#define PARAMETER_COUNT 3

struct VnaIcon {
    VnaIcon *next;
    char *mimeType;
    int width, height, depth;
    void *data;
    size_t size;
};

typedef struct VnaInterface {
    struct VnaInterface *next;
    char *name;
    int mtu;
} VnaInterface;

struct VnaAdvertiser {
    VnaStoppedCallback stopped;
    void *context;
    int started;
    char *parameters[PARAMETER_COUNT];
    char *device[7];
    char *identity[5];
    char *server[3];
    VnaIcon **serverIcons;
    size_t serverIconCount;
    VnaIcon *icons;
    VnaInterface *interfaces;
    char *command[2];
};

static char *copyString(const char *s)
{
    return s ? strdup(s) : NULL;
}

/* Replaces n kept strings with copies of values. */
static void keepStrings(char **slots, const char *const *values, int n)
{
    for (int i = 0; i < n; i++) {
        free(slots[i]);
        slots[i] = copyString(values[i]);
    }
}

static int isEmpty(const char *s)
{
    return s == NULL || *s == '\0';
}

static int parameterIndex(const char *name)
{
    for (int i = 0; name && i < PARAMETER_COUNT; i++)
        if (strcasecmp(name, parameterNames[i]) == 0)
            return i;
    return -1;
}

static int isPositiveNumber(const char *s)
{
    char *end;
    if (isEmpty(s))
        return 0;
    long v = strtol(s, &end, 10);
    return *end == '\0' && v > 0;
}

int vnaInitialize(void)
{
    return VNA_ERROR_NONE;
}

void vnaGetVersion(int *major, int *minor, int *revision, int *build)
{
    *major = VERSION_MAJOR;
    *minor = VERSION_MINOR;
    *revision = VERSION_REVISION;
    *build = VERSION_BUILD;
}

const char *vnaGetErrorString(int error)
{
    switch (error) {
    case VNA_ERROR_NONE: return "No error";
    case VNA_ERROR_INVALID_PARAMETER: return "Invalid parameter";
    case VNA_ERROR_FAILED: return "Failed";
    case VNA_ERROR_LICENSE_NOT_VALID: return "Licence not valid";
    default: return "Unknown error";
    }
}

VnaAdvertiser *vnaCreate(VnaStoppedCallback stopped, void *context)
{
    VnaAdvertiser *adv = calloc(1, sizeof *adv);
    if (adv == NULL)
        return NULL;
    adv->stopped = stopped;
    adv->context = context;
    keepStrings(adv->parameters, parameterDefaults, PARAMETER_COUNT);
    return adv;
}

static void freeIcon(VnaIcon *icon)
{
    free(icon->mimeType);
    free(icon->data);
    free(icon);
}

void vnaDestroy(VnaAdvertiser *adv)
{
    static const char *const none[7];
    vnaStop(adv);
    keepStrings(adv->parameters, none, PARAMETER_COUNT);
    keepStrings(adv->device, none, 7);
    keepStrings(adv->identity, none, 5);
    keepStrings(adv->server, none, 3);
    keepStrings(adv->command, none, 2);
    free(adv->serverIcons);
    while (adv->icons) {
        VnaIcon *next = adv->icons->next;
        freeIcon(adv->icons);
        adv->icons = next;
    }
    while (adv->interfaces) {
        VnaInterface *next = adv->interfaces->next;
        free(adv->interfaces->name);
        free(adv->interfaces);
        adv->interfaces = next;
    }
    free(adv);
}

int vnaAddLicense(VnaAdvertiser *adv, const char *licenseText, unsigned char uid[16])
{
    (void)adv;
    (void)uid;
    /* No licence is valid for the stand-in. */
    return licenseText == NULL ? VNA_ERROR_INVALID_PARAMETER : VNA_ERROR_LICENSE_NOT_VALID;
}

int vnaGetProperty(VnaAdvertiser *adv, int property)
{
    /* Property 0, the only one the binding asks for: whether the advertiser is started. */
    return property == 0 ? adv->started : 0;
}

int vnaSetParameter(VnaAdvertiser *adv, const char *name, const char *value)
{
    int i = parameterIndex(name);
    if (i < 0 || value == NULL || (i > 0 && !isPositiveNumber(value)))
        return VNA_ERROR_INVALID_PARAMETER;
    keepStrings(&adv->parameters[i], &value, 1);
    return VNA_ERROR_NONE;
}

const char *vnaGetParameter(VnaAdvertiser *adv, const char *name)
{
    int i = parameterIndex(name);
    return i < 0 ? NULL : adv->parameters[i];
}

int vnaRegisterInterface(VnaAdvertiser *adv, const char *name, int mtu)
{
    if (isEmpty(name) || mtu <= 0)
        return VNA_ERROR_INVALID_PARAMETER;
    for (VnaInterface *i = adv->interfaces; i; i = i->next) {
        if (strcmp(i->name, name) == 0) {
            i->mtu = mtu;
            return VNA_ERROR_NONE;
        }
    }
    VnaInterface *i = calloc(1, sizeof *i);
    if (i == NULL || (i->name = strdup(name)) == NULL) {
        free(i);
        return VNA_ERROR_FAILED;
    }
    i->mtu = mtu;
    i->next = adv->interfaces;
    adv->interfaces = i;
    return VNA_ERROR_NONE;
}

void vnaUnregisterInterface(VnaAdvertiser *adv, const char *name)
{
    for (VnaInterface **p = &adv->interfaces; name && *p; p = &(*p)->next) {
        if (strcmp((*p)->name, name) == 0) {
            VnaInterface *i = *p;
            *p = i->next;
            free(i->name);
            free(i);
            return;
        }
    }
}

VnaIcon *vnaIconCreate(VnaAdvertiser *adv, const char *mimeType, int width, int height,
                       int depth, const void *data, size_t size)
{
    if (isEmpty(mimeType) || width <= 0 || height <= 0 || depth <= 0 || size == 0)
        return NULL;
    VnaIcon *icon = calloc(1, sizeof *icon);
    if (icon == NULL)
        return NULL;
    icon->mimeType = strdup(mimeType);
    icon->data = malloc(size);
    if (icon->mimeType == NULL || icon->data == NULL) {
        freeIcon(icon);
        return NULL;
    }
    memcpy(icon->data, data, size);
    icon->size = size;
    icon->width = width;
    icon->height = height;
    icon->depth = depth;
    icon->next = adv->icons;
    adv->icons = icon;
    return icon;
}

static int isOwnIcon(VnaAdvertiser *adv, VnaIcon *icon)
{
    for (VnaIcon *i = adv->icons; i; i = i->next)
        if (i == icon)
            return 1;
    return 0;
}

int vnaIconRelease(VnaAdvertiser *adv, VnaIcon *icon)
{
    for (VnaIcon **p = &adv->icons; *p; p = &(*p)->next) {
        if (*p == icon) {
            *p = icon->next;
            /* The server details stop naming a released icon. */
            size_t kept = 0;
            for (size_t i = 0; i < adv->serverIconCount; i++)
                if (adv->serverIcons[i] != icon)
                    adv->serverIcons[kept++] = adv->serverIcons[i];
            adv->serverIconCount = kept;
            freeIcon(icon);
            return VNA_ERROR_NONE;
        }
    }
    return VNA_ERROR_INVALID_PARAMETER;
}

int vnaSetDeviceDetails(VnaAdvertiser *adv, const char *friendlyName,
                        const char *manufacturerName, const char *manufacturerURL,
                        const char *modelDescription, const char *modelName,
                        const char *uuid, const char *modelNumber)
{
    const char *const values[7] = { friendlyName, manufacturerName, manufacturerURL,
                                    modelDescription, modelName, uuid, modelNumber };
    /* A UPnP device description needs these. */
    if (isEmpty(friendlyName) || isEmpty(manufacturerName) || isEmpty(modelName) ||
        isEmpty(uuid))
        return VNA_ERROR_INVALID_PARAMETER;
    keepStrings(adv->device, values, 7);
    return VNA_ERROR_NONE;
}

int vnaSetDeviceIdentity(VnaAdvertiser *adv, const char *deviceId, const char *imei,
                         const char *wifiMacAddr, const char *platformName,
                         const char *platformVersion)
{
    const char *const values[5] = { deviceId, imei, wifiMacAddr, platformName,
                                    platformVersion };
    keepStrings(adv->identity, values, 5);
    return VNA_ERROR_NONE;
}

int vnaSetServerDetails(VnaAdvertiser *adv, const char *name, const char *version,
                        const char *manufacturer, VnaIcon *const *icons, size_t count)
{
    const char *const values[3] = { name, version, manufacturer };
    if (isEmpty(name))
        return VNA_ERROR_INVALID_PARAMETER;
    for (size_t i = 0; i < count; i++)
        if (!isOwnIcon(adv, icons[i]))
            return VNA_ERROR_INVALID_PARAMETER;
    VnaIcon **kept = NULL;
    if (count > 0) {
        kept = malloc(count * sizeof *kept);
        if (kept == NULL)
            return VNA_ERROR_FAILED;
        memcpy(kept, icons, count * sizeof *kept);
    }
    free(adv->serverIcons);
    adv->serverIcons = kept;
    adv->serverIconCount = count;
    keepStrings(adv->server, values, 3);
    return VNA_ERROR_NONE;
}

int vnaStart(VnaAdvertiser *adv)
{
    if (adv->started)
        return VNA_ERROR_FAILED;
    adv->started = 1;
    return VNA_ERROR_NONE;
}

void vnaStop(VnaAdvertiser *adv)
{
    if (!adv->started)
        return;
    adv->started = 0;
    if (adv->stopped)
        adv->stopped(adv->context, VNA_ERROR_NONE);
}

int vnaCommandStringResult(VnaAdvertiser *adv, const char *cmd, const char *result)
{
    const char *const values[2] = { cmd, result };
    if (isEmpty(cmd))
        return VNA_ERROR_INVALID_PARAMETER;
    keepStrings(adv->command, values, 2);
    return VNA_ERROR_NONE;
}
