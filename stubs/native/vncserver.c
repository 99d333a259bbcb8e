/*
 * Stand-in for libvncserver.so, the SDK's native RFB core that NativeServerCore loads. The real
 * one can't be had; this plain one speaks RFB 3.3/3.7/3.8 over the bytes the Java connection loop
 * feeds it (a) and takes from it (b): security None, or VeNCrypt Plain for auth type 3 with the
 * answer from the app; ServerInit from the mapped frame buffer; Raw updates in the client's pixel
 * format; key, pointer and cut text in, cut text, Bell and desktop name out; extension messages in
 * one vendor message type of its own (200). It refuses every licence, AES, remote keys and H.264
 * streams. RSA keys come from OpenSSL's libcrypto.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>

#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define CLS "com/lantarex/vncserver/android/implementation/NativeServerCore"
#define EXT_MSG 200 /* vendor message type carrying extension messages, both directions */
#define MAX_EXT 20

/* Error codes of VncServerCoreErrors. */
#define ERR_STATE 2
#define ERR_PROTOCOL 40
#define ERR_LOGIN_REJECTED 41
#define ERR_CLOSED 43
#define ERR_UNSUPPORTED_AUTH 45
#define ERR_BAD_CRYPT 47
#define ERR_BAD_PIXEL_FORMAT 49
#define ERR_BAD_MESSAGE 80

enum { P_VERSION, P_SECTYPE, P_VEN_VER, P_VEN_SUB, P_PLAIN, P_AUTHWAIT, P_INIT, P_SETUP, P_NORMAL };

typedef struct { int bpp, depth, be, tc, rmax, gmax, bmax, rs, gs, bs; } pf_t;

typedef struct {
    uint8_t *in; size_t in_pos, in_len, in_cap;
    uint8_t *out; size_t out_pos, out_len, out_cap;
    int started, phase, minor, err, ended, setup_failed;
    int allow_none, allow_plain;
    uint8_t *fb; size_t fb_size;
    int w, h, bytespp, fmt, stride, rot;
    int scale_w, scale_h;
    pf_t cpf;
    int req_pending, dx0, dy0, dx1, dy1;
    int frozen, held, enc_name;
    char *name;
    char *ext[MAX_EXT]; int ext_on[MAX_EXT]; int n_ext;
    int checks[64]; int n_checks;
    jclass pf_class;
} core_t;

/* The server key: generated (j) or set (e); kept for the process, like the loaded library. */
static pthread_mutex_t key_lock = PTHREAD_MUTEX_INITIALIZER;
static uint8_t *server_key;
static size_t server_key_len;
static int next_check_id = 1;

/* NativeServerCore and its nativeHandle field, found once when the library loads. */
static jclass g_cls;
static jfieldID g_handle;

static core_t *core(JNIEnv *env, jobject self)
{
    return (core_t *)(intptr_t)(*env)->GetLongField(env, self, g_handle);
}

static void throw_code(JNIEnv *env, jobject self, const char *getter, int code)
{
    jmethodID m = (*env)->GetStaticMethodID(env, g_cls, getter, "()Ljava/lang/Class;");
    jclass ex = (jclass)(*env)->CallStaticObjectMethod(env, g_cls, m);
    if (code < 0) {
        jmethodID init = (*env)->GetMethodID(env, ex, "<init>", "()V");
        (*env)->Throw(env, (jthrowable)(*env)->NewObject(env, ex, init));
    } else {
        jmethodID init = (*env)->GetMethodID(env, ex, "<init>", "(I)V");
        (*env)->Throw(env, (jthrowable)(*env)->NewObject(env, ex, init, code));
    }
}

static void vnc_throw(JNIEnv *env, jobject self, int code) { throw_code(env, self, "exceptionClass", code); }

/* Looks up a method of NativeServerCore (the Java side of the core) by name. */
static jmethodID cb(JNIEnv *env, jobject self, const char *name, const char *sig)
{
    return (*env)->GetMethodID(env, g_cls, name, sig);
}

static jbyteArray to_bytes(JNIEnv *env, const void *p, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

/* ---- output queue ---- */

/* Grows a buffer to hold at least need bytes. */
static void reserve(uint8_t **buf, size_t *cap, size_t need)
{
    if (need > *cap) {
        *cap = need * 2;
        *buf = realloc(*buf, *cap);
    }
}

static void put(core_t *c, const void *p, size_t n)
{
    if (c->out_pos == c->out_len) c->out_pos = c->out_len = 0;
    reserve(&c->out, &c->out_cap, c->out_len + n);
    memcpy(c->out + c->out_len, p, n);
    c->out_len += n;
}
static void put8(core_t *c, int v) { uint8_t b = (uint8_t)v; put(c, &b, 1); }
static void put16(core_t *c, int v) { uint8_t b[2] = { v >> 8, v }; put(c, b, 2); }
static void put32(core_t *c, uint32_t v) { uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v }; put(c, b, 4); }
static void put_str(core_t *c, const char *s) { put32(c, (uint32_t)strlen(s)); put(c, s, strlen(s)); }
static int out_empty(core_t *c) { return c->out_pos == c->out_len; }

static uint32_t rd32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static int rd16(const uint8_t *p) { return p[0] << 8 | p[1]; }

/* ---- pixels ---- */

/* The server pixel format for an Android PixelFormat: 4 RGB_565, 5 BGRA_8888, else RGBA order. */
static pf_t server_pf(int fmt)
{
    pf_t p = { 32, 24, 0, 1, 255, 255, 255, 0, 8, 16 };
    if (fmt == 4) { pf_t q = { 16, 16, 0, 1, 31, 63, 31, 11, 5, 0 }; return q; }
    if (fmt == 5) { p.rs = 16; p.bs = 0; }
    return p;
}

static void put_pf(core_t *c, const pf_t *p)
{
    uint8_t b[16] = { p->bpp, p->depth, p->be, p->tc, p->rmax >> 8, p->rmax, p->gmax >> 8, p->gmax,
                      p->bmax >> 8, p->bmax, p->rs, p->gs, p->bs, 0, 0, 0 };
    put(c, b, 16);
}

static int frame_w(core_t *c) { return c->rot & 1 ? c->h : c->w; }
static int frame_h(core_t *c) { return c->rot & 1 ? c->w : c->h; }

/* Reads the pixel shown at frame position (x, y) as 8-bit-scaled channels of the source format. */
static void src_pixel(core_t *c, int x, int y, uint32_t *r, uint32_t *g, uint32_t *b, pf_t *sp)
{
    int sx = x, sy = y;
    switch (c->rot & 3) {
    case 1: sx = c->w - 1 - y; sy = x; break;
    case 2: sx = c->w - 1 - x; sy = c->h - 1 - y; break;
    case 3: sx = y; sy = c->h - 1 - x; break;
    }
    const uint8_t *p = c->fb + (size_t)sy * c->stride + (size_t)sx * c->bytespp;
    uint32_t v;
    if (c->bytespp == 2) v = p[0] | p[1] << 8;
    else if (c->bytespp == 3) v = p[0] | p[1] << 8 | p[2] << 16;
    else v = p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
    *r = (v >> sp->rs) & sp->rmax;
    *g = (v >> sp->gs) & sp->gmax;
    *b = (v >> sp->bs) & sp->bmax;
}

/* A FramebufferUpdate of one rectangle: the message and rectangle headers. */
static void put_update(core_t *c, int x, int y, int w, int h, int32_t encoding)
{
    put8(c, 0); put8(c, 0); put16(c, 1);
    put16(c, x); put16(c, y); put16(c, w); put16(c, h); put32(c, (uint32_t)encoding);
}

/* A Raw FramebufferUpdate of one rectangle in the client's pixel format. */
static void put_raw_rect(core_t *c, int x, int y, int w, int h)
{
    pf_t sp = server_pf(c->fmt), *cp = &c->cpf;
    int bpp = cp->bpp / 8;
    size_t n = (size_t)w * h * bpp;
    put_update(c, x, y, w, h, 0);
    reserve(&c->out, &c->out_cap, c->out_len + n);
    uint8_t *o = c->out + c->out_len;
    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            uint32_t r = 0, g = 0, b = 0, v;
            if (c->fb) src_pixel(c, x + i, y + j, &r, &g, &b, &sp);
            v = (r * cp->rmax / sp.rmax) << cp->rs | (g * cp->gmax / sp.gmax) << cp->gs |
                (b * cp->bmax / sp.bmax) << cp->bs;
            for (int k = 0; k < bpp; k++)
                *o++ = (uint8_t)(v >> (8 * (cp->be ? bpp - 1 - k : k)));
        }
    }
    c->out_len += n;
}

static void mark_dirty(core_t *c, int x, int y, int w, int h)
{
    int fw = frame_w(c), fh = frame_h(c);
    if (c->rot) { x = 0; y = 0; w = fw; h = fh; } /* rects come in buffer order: redo it all */
    int x1 = x + w > fw ? fw : x + w, y1 = y + h > fh ? fh : y + h;
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x >= x1 || y >= y1) return;
    if (c->dx0 >= c->dx1) { c->dx0 = x; c->dy0 = y; c->dx1 = x1; c->dy1 = y1; return; }
    if (x < c->dx0) c->dx0 = x;
    if (y < c->dy0) c->dy0 = y;
    if (x1 > c->dx1) c->dx1 = x1;
    if (y1 > c->dy1) c->dy1 = y1;
}

/* The frame geometry changed: a pending rectangle is marked again within the new frame. */
static void remark_dirty(core_t *c)
{
    int x = c->dx0, y = c->dy0, w = c->dx1 - c->dx0, h = c->dy1 - c->dy0;
    if (w <= 0) return;
    c->dx0 = c->dx1 = 0;
    mark_dirty(c, x, y, w, h);
}

/* Sends the dirty rectangle once the viewer asked and the previous output has gone. */
static void send_update(core_t *c)
{
    if (c->phase != P_NORMAL || !c->req_pending || c->frozen || c->held || !out_empty(c) ||
        c->dx0 >= c->dx1)
        return;
    put_raw_rect(c, c->dx0, c->dy0, c->dx1 - c->dx0, c->dy1 - c->dy0);
    c->dx0 = c->dx1 = 0;
    c->req_pending = 0;
}

/* ---- handshake and client messages ---- */

/* A failed SecurityResult (with its reason from 3.8 on); the session ends with code. */
static void fail(core_t *c, int code, const char *reason)
{
    put32(c, 1);
    if (c->minor >= 8) put_str(c, reason);
    c->err = code;
}

static void security_ok(core_t *c, int send_result)
{
    if (send_result) put32(c, 0);
    c->phase = P_INIT;
}

static void got_version(core_t *c, const uint8_t *v)
{
    if (memcmp(v, "RFB 003.00", 10) || v[11] != '\n' || (v[10] != '3' && v[10] != '7' && v[10] != '8')) {
        put8(c, 0);
        put_str(c, "Unsupported RFB version");
        c->err = ERR_PROTOCOL;
        return;
    }
    c->minor = v[10] - '0';
    if (c->minor == 3) {
        if (c->allow_none) {
            put32(c, 1);
            c->phase = P_INIT;
        } else {
            put32(c, 0);
            put_str(c, "No security type for RFB 3.3");
            c->err = ERR_UNSUPPORTED_AUTH;
        }
        return;
    }
    put8(c, c->allow_none + c->allow_plain);
    if (c->allow_none) put8(c, 1);
    if (c->allow_plain) put8(c, 19);
    c->phase = P_SECTYPE;
}

static void pixel_format(JNIEnv *env, jobject self, core_t *c, const uint8_t *p)
{
    pf_t n = { p[0], p[1], p[2] != 0, p[3] != 0, rd16(p + 4), rd16(p + 6), rd16(p + 8), p[10], p[11], p[12] };
    if (!n.tc || (n.bpp != 8 && n.bpp != 16 && n.bpp != 32) || !n.rmax || !n.gmax || !n.bmax) {
        c->err = ERR_BAD_PIXEL_FORMAT;
        return;
    }
    c->cpf = n;
    jmethodID init = (*env)->GetMethodID(env, c->pf_class, "<init>", "(IIZZIIIIII)V");
    jobject o = (*env)->NewObject(env, c->pf_class, init, n.depth, n.bpp, (jboolean)n.be, (jboolean)n.tc,
                                  n.rs, n.gs, n.bs, n.rmax, n.gmax, n.bmax);
    (*env)->CallVoidMethod(env, self, cb(env, self, "setPixelFormat", "(Ljava/lang/Object;)V"), o);
}

/* Key and pointer input go to the session's InputInjector, which getState() returns. */
static void inject(JNIEnv *env, jobject self, const char *name, const char *sig, int a, jlong b, int d)
{
    jobject inj = (*env)->CallObjectMethod(env, self, cb(env, self, "getState", "()Ljava/lang/Object;"));
    if (inj == NULL || (*env)->ExceptionCheck(env)) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, inj), name, sig);
    if (m == NULL) return;
    if (sig[1] == 'Z') (*env)->CallVoidMethod(env, inj, m, (jboolean)(a != 0), b);
    else (*env)->CallVoidMethod(env, inj, m, a, (jint)b, d);
}

static int ext_index(core_t *c, const char *name, size_t n)
{
    for (int i = 0; i < c->n_ext; i++)
        if (strlen(c->ext[i]) == n && !memcmp(c->ext[i], name, n)) return i;
    return -1;
}

/* Handles one client message; returns its length, or 0 while it is incomplete. */
static size_t client_message(JNIEnv *env, jobject self, core_t *c, const uint8_t *p, size_t n)
{
    size_t len;
    switch (p[0]) {
    case 0:
        if (n < 20) return 0;
        c->in_pos += 20;
        pixel_format(env, self, c, p + 4);
        return 20;
    case 2: {
        if (n < 4 || n < (len = 4 + 4 * (size_t)rd16(p + 2))) return 0;
        int cnt = rd16(p + 2);
        jint *e = malloc(sizeof(jint) * (cnt + 1));
        c->enc_name = 0;
        for (int i = 0; i < cnt; i++) {
            e[i] = (jint)rd32(p + 4 + 4 * i);
            if (e[i] == -307) c->enc_name = 1;
        }
        c->in_pos += len;
        jintArray a = (*env)->NewIntArray(env, cnt);
        (*env)->SetIntArrayRegion(env, a, 0, cnt, e);
        free(e);
        (*env)->CallVoidMethod(env, self, cb(env, self, "setIntArray", "([I)V"), a);
        return len;
    }
    case 3:
        if (n < 10) return 0;
        if (!p[1]) mark_dirty(c, rd16(p + 2), rd16(p + 4), rd16(p + 6), rd16(p + 8));
        c->req_pending = 1;
        c->in_pos += 10;
        return 10;
    case 4:
        if (n < 8) return 0;
        c->in_pos += 8;
        inject(env, self, "keyEvent", "(ZJ)V", p[1], (jlong)rd32(p + 4), 0);
        return 8;
    case 5: {
        if (n < 6) return 0;
        int x = rd16(p + 2), y = rd16(p + 4);
        if (c->scale_w > 0 && c->scale_h > 0 && frame_w(c) > 0 && frame_h(c) > 0) {
            x = x * c->scale_w / frame_w(c);
            y = y * c->scale_h / frame_h(c);
        }
        c->in_pos += 6;
        inject(env, self, "pointerEvent", "(III)V", p[1], x, y);
        return 6;
    }
    case 6:
        if (n < 8 || n < (len = 8 + (size_t)rd32(p + 4))) return 0;
        c->in_pos += len;
        (*env)->CallVoidMethod(env, self, cb(env, self, "forwardBytesA", "([B)V"), to_bytes(env, p + 8, len - 8));
        return len;
    case EXT_MSG: {
        /* u8 type, u8 padding, u16 name length, u32 payload length, name, payload */
        if (n < 8 || n < (len = 8 + (size_t)rd16(p + 2) + rd32(p + 4))) return 0;
        int i = ext_index(c, (const char *)p + 8, rd16(p + 2));
        size_t plen = rd32(p + 4);
        c->in_pos += len;
        if (i < 0) return len; /* not registered: ignored */
        jstring name = (*env)->NewStringUTF(env, c->ext[i]);
        if (!c->ext_on[i]) {
            c->ext_on[i] = 1;
            (*env)->CallVoidMethod(env, self, cb(env, self, "forwardStringFlag", "(Ljava/lang/String;Z)V"),
                                   name, JNI_TRUE);
            if ((*env)->ExceptionCheck(env) || plen == 0) return len;
        }
        (*env)->CallVoidMethod(env, self, cb(env, self, "forwardStringBytes", "(Ljava/lang/String;[B)V"),
                               name, to_bytes(env, p + len - plen, plen));
        return len;
    }
    default:
        c->err = ERR_BAD_MESSAGE;
        return 0;
    }
}

/* Runs the ClientInit step: Java completes the server setup (which sends ServerInit through N),
 * then the session is marked running and each remote feature check is reported failed. */
static void client_init(JNIEnv *env, jobject self, core_t *c)
{
    c->phase = P_SETUP;
    (*env)->CallIntMethod(env, self, cb(env, self, "getCount", "()I"));
    if ((*env)->ExceptionCheck(env)) return;
    if (c->phase != P_NORMAL) { /* N sent no ServerInit */
        c->setup_failed = 1;
        return;
    }
    (*env)->CallVoidMethod(env, self, cb(env, self, "markReady", "()V"));
    jmethodID failed = cb(env, self, "isFeatureSet", "(I)Z");
    for (int i = 0; i < c->n_checks && !(*env)->ExceptionCheck(env); i++)
        (*env)->CallBooleanMethod(env, self, failed, c->checks[i]);
}

static void step(JNIEnv *env, jobject self, core_t *c);

static void process(JNIEnv *env, jobject self, core_t *c)
{
    (*env)->PushLocalFrame(env, 16);
    step(env, self, c);
    (*env)->PopLocalFrame(env, NULL);
}

static void step(JNIEnv *env, jobject self, core_t *c)
{
    while (!c->err && !c->setup_failed && !(*env)->ExceptionCheck(env)) {
        /* Each step's local references go with it. */
        (*env)->PopLocalFrame(env, NULL);
        (*env)->PushLocalFrame(env, 16);
        const uint8_t *p = c->in + c->in_pos;
        size_t n = c->in_len - c->in_pos;
        switch (c->phase) {
        case P_VERSION:
            if (n < 12) return;
            c->in_pos += 12;
            got_version(c, p);
            break;
        case P_SECTYPE:
            if (n < 1) return;
            c->in_pos += 1;
            if (p[0] == 1 && c->allow_none) security_ok(c, c->minor >= 8);
            else if (p[0] == 19 && c->allow_plain) { put8(c, 0); put8(c, 2); c->phase = P_VEN_VER; }
            else fail(c, ERR_UNSUPPORTED_AUTH, "Security type not offered");
            break;
        case P_VEN_VER:
            if (n < 2) return;
            c->in_pos += 2;
            if (p[0] != 0 || p[1] != 2) { put8(c, 0xff); c->err = ERR_PROTOCOL; break; }
            put8(c, 0); put8(c, 1); put32(c, 256); /* one subtype: Plain */
            c->phase = P_VEN_SUB;
            break;
        case P_VEN_SUB:
            if (n < 4) return;
            c->in_pos += 4;
            if (rd32(p) != 256) fail(c, ERR_UNSUPPORTED_AUTH, "VeNCrypt subtype not offered");
            else c->phase = P_PLAIN;
            break;
        case P_PLAIN: {
            if (n < 8) return;
            size_t ul = rd32(p), pl = rd32(p + 4);
            if (n < 8 + ul + pl) return;
            c->in_pos += 8 + ul + pl;
            c->phase = P_AUTHWAIT;
            (*env)->CallVoidMethod(env, self, cb(env, self, "sendPair", "([B[B)V"),
                                   to_bytes(env, p + 8, ul), to_bytes(env, p + 8 + ul, pl));
            break;
        }
        case P_AUTHWAIT:
        case P_SETUP:
            return;
        case P_INIT:
            if (n < 1) return;
            c->in_pos += 1;
            client_init(env, self, c);
            break;
        case P_NORMAL:
            if (n < 1 || client_message(env, self, c, p, n) == 0) return;
            break;
        }
    }
}

/* ---- natives: connection loop ---- */

static jint n_M(JNIEnv *env, jobject self)
{
    core_t *c = core(env, self);
    if (!c) return ERR_STATE;
    if (c->ended) return c->setup_failed ? 0 : ERR_CLOSED;
    if (!c->started) {
        c->started = 1;
        put(c, "RFB 003.008\n", 12);
    }
    process(env, self, c);
    if (c->in_pos == c->in_len) c->in_pos = c->in_len = 0;
    send_update(c);
    /* A fatal error is reported once its last bytes (a failure reason) have been taken. */
    return c->err && out_empty(c) ? c->err : 0;
}

static jint n_I(JNIEnv *env, jobject self)
{
    core_t *c = core(env, self);
    if (!c) return 100;
    return c->err ? 10 : c->phase == P_NORMAL && c->req_pending ? 20 : 100;
}

static jint n_zero(JNIEnv *env, jobject self) { return 0; }

/* Takes input bytes; all are taken and handled on the next M. */
static jint n_a_in(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len)
{
    core_t *c = core(env, self);
    if (!c || len <= 0) return 0;
    reserve(&c->in, &c->in_cap, c->in_len + len);
    (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *)c->in + c->in_len);
    c->in_len += len;
    return len;
}

static jint n_b_out(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len)
{
    core_t *c = core(env, self);
    if (!c || len <= 0) return 0;
    size_t n = c->out_len - c->out_pos;
    if (n > (size_t)len) n = len;
    (*env)->SetByteArrayRegion(env, data, off, (jsize)n, (jbyte *)c->out + c->out_pos);
    c->out_pos += n;
    return (jint)n;
}

/* The connection is over (J) or the core is reset (g): the next M ends the session. */
static void n_J(JNIEnv *env, jobject self) { core_t *c = core(env, self); if (c) c->ended = 1; }
static void n_g(JNIEnv *env, jobject self, jboolean hard) { n_J(env, self); }

static jboolean n_E(JNIEnv *env, jobject self) { return JNI_FALSE; }
/* Idle while no update request waits (G), busy while dirty pixels wait for it (F). */
static jboolean n_G(JNIEnv *env, jobject self)
{
    core_t *c = core(env, self);
    return !c || c->phase != P_NORMAL || !c->req_pending;
}
static jboolean n_F(JNIEnv *env, jobject self) { core_t *c = core(env, self); return c && c->dx0 < c->dx1; }
static jboolean n_H(JNIEnv *env, jobject self) { core_t *c = core(env, self); return !c || c->in_pos == c->in_len; }

/* ---- natives: session ---- */

static jlong n_create(JNIEnv *env, jobject self, jstring a, jstring b, jstring d, jstring e, jclass pf, jstring f)
{
    core_t *c = calloc(1, sizeof *c);
    c->pf_class = (*env)->NewGlobalRef(env, pf);
    c->name = strdup("");
    return (jlong)(intptr_t)c;
}

static void unmap(core_t *c)
{
    if (c->fb) munmap(c->fb, c->fb_size);
    c->fb = NULL;
    c->fb_size = 0;
}

static void n_S(JNIEnv *env, jobject self)
{
    core_t *c = core(env, self);
    if (!c) return;
    unmap(c);
    for (int i = 0; i < c->n_ext; i++) free(c->ext[i]);
    (*env)->DeleteGlobalRef(env, c->pf_class);
    free(c->in); free(c->out); free(c->name); free(c);
}

static jint n_negotiate(JNIEnv *env, jobject self, jboolean encrypt, jintArray types)
{
    core_t *c = core(env, self);
    if (!c) return ERR_STATE;
    if (encrypt) return ERR_BAD_CRYPT;
    jsize n = (*env)->GetArrayLength(env, types);
    jint *t = (*env)->GetIntArrayElements(env, types, NULL);
    int err = n ? 0 : ERR_UNSUPPORTED_AUTH;
    c->allow_none = c->allow_plain = 0;
    for (int i = 0; i < n; i++) {
        if (t[i] == 1) c->allow_none = 1;
        else if (t[i] == 3) c->allow_plain = 1;
        else err = ERR_UNSUPPORTED_AUTH;
    }
    (*env)->ReleaseIntArrayElements(env, types, t, JNI_ABORT);
    return err;
}

static void n_format(JNIEnv *env, jobject self, jint w, jint h, jint bytespp, jint fmt, jint stride)
{
    core_t *c = core(env, self);
    if (!c) return;
    c->w = w; c->h = h; c->bytespp = bytespp; c->fmt = fmt; c->stride = stride;
    remark_dirty(c);
    if (c->phase != P_NORMAL) c->cpf = server_pf(fmt);
}

static void n_map(JNIEnv *env, jobject self, jobject fd, jint size)
{
    core_t *c = core(env, self);
    if (!c) return;
    jclass fc = (*env)->GetObjectClass(env, fd);
    int n = (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, fc, "fd", "I"));
    unmap(c);
    void *p = mmap(NULL, size, PROT_READ | PROT_WRITE, MAP_SHARED, n, 0);
    if (p == MAP_FAILED) p = mmap(NULL, size, PROT_READ, MAP_SHARED, n, 0);
    if (p == MAP_FAILED) { vnc_throw(env, self, 102); return; }
    c->fb = p;
    c->fb_size = size;
}

static jobject n_Y(JNIEnv *env, jobject self)
{
    core_t *c = core(env, self);
    return c && c->fb ? (*env)->NewDirectByteBuffer(env, c->fb, c->fb_size) : NULL;
}

/* The frame geometry: rotation, width, height, stride (displayModeUpdated). */
static void n_mode(JNIEnv *env, jobject self, jint rot, jint w, jint h, jint stride)
{
    core_t *c = core(env, self);
    if (!c) return;
    c->rot = rot & 3; c->w = w; c->h = h; c->stride = stride;
    remark_dirty(c);
}

static void n_size(JNIEnv *env, jobject self, jobject rect)
{
    core_t *c = core(env, self);
    if (!c) return;
    jclass rc = (*env)->GetObjectClass(env, rect);
    (*env)->CallVoidMethod(env, rect, (*env)->GetMethodID(env, rc, "set", "(IIII)V"), 0, 0, frame_w(c), frame_h(c));
}

static void n_pointer_scaling(JNIEnv *env, jobject self, jint w, jint h, jint orientation)
{
    core_t *c = core(env, self);
    if (c) { c->scale_w = w; c->scale_h = h; }
}

/* ServerInit: frame size, server pixel format and desktop name. */
static void n_N(JNIEnv *env, jobject self)
{
    core_t *c = core(env, self);
    if (!c || c->phase != P_SETUP) return;
    pf_t sp = server_pf(c->fmt);
    put16(c, frame_w(c)); put16(c, frame_h(c));
    put_pf(c, &sp);
    put_str(c, c->name);
    c->phase = P_NORMAL;
}

static void n_dirty(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h)
{
    core_t *c = core(env, self);
    if (c) { mark_dirty(c, x, y, w, h); send_update(c); }
}

static void n_freeze(JNIEnv *env, jobject self, jboolean on) { core_t *c = core(env, self); if (c) c->frozen = on; }
static void n_hold(JNIEnv *env, jobject self, jboolean on) { core_t *c = core(env, self); if (c) c->held = on; }

static void n_bell(JNIEnv *env, jobject self)
{
    core_t *c = core(env, self);
    if (c && c->phase == P_NORMAL) put8(c, 2);
}

static void n_cut(JNIEnv *env, jobject self, jbyteArray data)
{
    core_t *c = core(env, self);
    if (!c || c->phase != P_NORMAL || data == NULL) return;
    jsize n = (*env)->GetArrayLength(env, data);
    put8(c, 3); put8(c, 0); put16(c, 0); put32(c, n);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    put(c, b, n);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

/* The desktop name; a running viewer that listed DesktopName (-307) hears the change. */
static void n_name(JNIEnv *env, jobject self, jstring name)
{
    core_t *c = core(env, self);
    if (!c || name == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    free(c->name);
    c->name = strdup(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    if (c->phase == P_NORMAL && c->enc_name) {
        put_update(c, 0, 0, 0, 0, -307);
        put_str(c, c->name);
    }
}

/* The app's answer to authCb: SecurityResult, then ClientInit or the end with 41. */
static void n_accept_auth(JNIEnv *env, jobject self, jboolean ok)
{
    core_t *c = core(env, self);
    if (!c || c->phase != P_AUTHWAIT) return;
    if (ok) security_ok(c, 1);
    else fail(c, ERR_LOGIN_REJECTED, "Authentication failed");
}

static jint n_Q(JNIEnv *env, jobject self) { return 3; }

/* ---- natives: extensions ---- */

static jint n_register_ext(JNIEnv *env, jobject self, jstring name)
{
    core_t *c = core(env, self);
    if (!c || c->n_ext >= MAX_EXT) return 0;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    c->ext[c->n_ext] = strdup(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    return ++c->n_ext;
}

static void n_ext_send(JNIEnv *env, jobject self, jint index, jbyteArray data, jint off, jint len)
{
    core_t *c = core(env, self);
    if (!c || index < 1 || index > c->n_ext || c->phase != P_NORMAL) return;
    const char *name = c->ext[index - 1];
    jbyte *b = malloc(len > 0 ? len : 1);
    /* A range outside data throws ArrayIndexOutOfBoundsException and nothing is queued. */
    (*env)->GetByteArrayRegion(env, data, off, len, b);
    if (!(*env)->ExceptionCheck(env)) {
        put8(c, EXT_MSG); put8(c, 0); put16(c, (int)strlen(name)); put32(c, len);
        put(c, name, strlen(name));
        put(c, b, len);
    }
    free(b);
}

/* ---- natives: keys ---- */

static void set_key(const uint8_t *k, size_t n)
{
    pthread_mutex_lock(&key_lock);
    free(server_key);
    server_key = malloc(n ? n : 1);
    memcpy(server_key, k, n);
    server_key_len = n;
    pthread_mutex_unlock(&key_lock);
}

static void n_set_key(JNIEnv *env, jobject self, jbyteArray key)
{
    if (key == NULL) return;
    jsize n = (*env)->GetArrayLength(env, key);
    jbyte *b = (*env)->GetByteArrayElements(env, key, NULL);
    set_key((uint8_t *)b, n);
    (*env)->ReleaseByteArrayElements(env, key, b, JNI_ABORT);
}

/* An RSA private key of the given size, PKCS#8 DER; it becomes the server key. */
static jbyteArray n_keygen(JNIEnv *env, jobject self, jint bits)
{
    EVP_PKEY *key = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_RSA, NULL);
    jbyteArray result = NULL;
    if (ctx && EVP_PKEY_keygen_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, bits) > 0 &&
        EVP_PKEY_keygen(ctx, &key) > 0) {
        PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(key);
        unsigned char *der = NULL;
        int n = p8 ? i2d_PKCS8_PRIV_KEY_INFO(p8, &der) : -1;
        if (n > 0) {
            set_key(der, n);
            result = to_bytes(env, der, n);
            OPENSSL_free(der);
        }
        PKCS8_PRIV_KEY_INFO_free(p8);
    }
    EVP_PKEY_free(key);
    EVP_PKEY_CTX_free(ctx);
    return result;
}

/* The server signature: SHA-256 of the server key, null while there is none. */
static jbyteArray n_signature(JNIEnv *env, jobject self)
{
    unsigned char md[32];
    unsigned int n = 0;
    pthread_mutex_lock(&key_lock);
    int have = server_key != NULL;
    if (have) EVP_Digest(server_key, server_key_len, md, &n, EVP_sha256(), NULL);
    pthread_mutex_unlock(&key_lock);
    return have ? to_bytes(env, md, n) : NULL;
}

/* ---- natives: licences, all refused ---- */

static jbyteArray n_add_licence(JNIEnv *env, jobject self, jstring text)
{
    throw_code(env, self, "licenseExceptionClass", -1);
    return NULL;
}

static jboolean n_feature_check(JNIEnv *env, jobject self, jintArray ids) { return JNI_FALSE; }
static jstring n_expiry(JNIEnv *env, jobject self) { return NULL; }

/* Online checks fail as refused (100, revoked). */
static void n_perform_check(JNIEnv *env, jobject self, jlong id, jboolean production, jboolean periodic)
{
    (*env)->CallVoidMethod(env, self, cb(env, self, "failRequest", "(JI)V"), id, 100);
}

/* A remote feature check gets a runtime id; it is reported failed when a session runs. */
static jint n_remote_check(JNIEnv *env, jobject self, jintArray ids)
{
    core_t *c = core(env, self);
    int id = __sync_fetch_and_add(&next_check_id, 1);
    if (c && c->n_checks < 64) c->checks[c->n_checks++] = id;
    return id;
}

/* ---- natives that only take a setting this core has no use for ---- */

static void n_v(JNIEnv *env, jobject self) {}
static void n_vi(JNIEnv *env, jobject self, jint a) {}
static void n_vz(JNIEnv *env, jobject self, jboolean a) {}
static void n_vii(JNIEnv *env, jobject self, jint a, jint b) {}
static void n_viz(JNIEnv *env, jobject self, jint a, jboolean b) {}
static void n_voo(JNIEnv *env, jobject self, jobject a, jobject b) {}
static void n_vio(JNIEnv *env, jobject self, jint a, jobject b) {}
static void n_v6s(JNIEnv *env, jobject self, jobject a, jobject b, jobject d, jobject e, jobject f, jobject g) {}
static jint n_encoder(JNIEnv *env, jobject self, jobject display) { return 0; }

#define S "Ljava/lang/String;"
#define IA "[I"
static JNINativeMethod methods[] = {
    { "g", "(Z)V", n_g }, { "M", "()I", n_M }, { "I", "()I", n_I }, { "K", "()I", n_zero },
    { "T", "()I", n_zero }, { "L", "()I", n_zero }, { "a", "([BII)I", n_a_in }, { "b", "([BII)I", n_b_out },
    { "J", "()V", n_J }, { "E", "()Z", n_E }, { "F", "()Z", n_F }, { "G", "()Z", n_G }, { "H", "()Z", n_H },
    { "N", "()V", n_N }, { "O", "()V", n_v }, { "b", "(" S S S S S S ")V", n_v6s },
    { "U", "()[B", n_signature }, { "c", "(IIII)V", n_dirty }, { "c", "(IZ)V", n_viz },
    { "a", "(JZZ)V", n_perform_check }, { "W", "()V", n_v }, { "d", "(IIII)V", n_dirty },
    { "b", "(Landroid/graphics/Rect;)V", n_size }, { "S", "()V", n_S }, { "e", "(IIII)V", n_mode },
    { "e", "([B)V", n_set_key }, { "b", "(III)V", n_pointer_scaling }, { "d", "(IZ)V", n_viz },
    { "P", "()V", n_bell }, { "f", "([B)V", n_cut }, { "h", "(Z)V", n_hold }, { "h", "(" S ")V", n_name },
    { "V", "()" S, n_expiry }, { "i", "(I)V", n_vi }, { "p", "(I)V", n_vi },
    { "Q", "()I", n_Q }, { "b", "(Z[I)I", n_negotiate }, { "e", "(II)V", n_vii },
    { "k", "(I)V", n_vi }, { "i", "(Z)V", n_vz }, { "j", "(Z)V", n_accept_auth }, { "b", "(" S S ")V", n_voo },
    { "k", "(Z)V", n_freeze }, { "i", "(" S ")I", n_register_ext }, { "b", "(I[BII)V", n_ext_send },
    { "j", "(" S ")[B", n_add_licence }, { "d", "(" IA ")I", n_remote_check },
    { "e", "(" IA ")Z", n_feature_check }, { "l", "(I)V", n_vi }, { "j", "(I)[B", n_keygen },
    { "b", "(Lcom/lantarex/vncserver/android/implementation/Display;)I", n_encoder },
    { "a", "(IIIII)V", n_format }, { "Y", "()Ljava/nio/ByteBuffer;", n_Y },
    { "a", "(" S S S S "Ljava/lang/Class;" S ")J", n_create }, { "b", "(I[B)V", n_vio },
    { "a", "(Ljava/io/FileDescriptor;I)V", n_map },
};

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass c = (*env)->FindClass(env, CLS);
    if (c == NULL || (*env)->RegisterNatives(env, c, methods, sizeof methods / sizeof methods[0]) != 0)
        return JNI_ERR;
    g_cls = (*env)->NewGlobalRef(env, c);
    g_handle = (*env)->GetFieldID(env, c, "nativeHandle", "J");
    return JNI_VERSION_1_6;
}
