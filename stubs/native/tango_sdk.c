/*
 * Stand-in for the native session library "tango_sdk" that com.cydefen.sdk.SessionImpl loads, with
 * the native methods of com.prisatro (Log, Network, Telephony, LocalStorage). It keeps the
 * initialized and authenticated state, answers each request with a new id and posts its Response
 * later, from its own thread, through SessionImpl.postSessionUpdate. Possessions and metrics are
 * kept as files in the storage directory that LocalStorage hands over; it calls the Java drivers
 * where the library does (IpHelper for the device id, Network on a network change, Log,
 * CommunicatorToService and MailSender on the URIs that the messaging application sends).
 * Built by the pom with gcc for the machine it runs on.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { SUCCESS = 0, NOT_INITIALIZED = 2, NOT_AUTHENTICATED = 3, INVALID_REQUEST = 4, PURCHASE_NOT_VALID = 5 };
enum { EVENT_AUTHENTICATED = 1, EVENT_NETWORK_CHANGED = 2 };
#define MAX_WRITERS 8

static JavaVM *s_vm;
static jobject s_session;
static jclass s_responseClass, s_eventClass;
static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static int s_nextId, s_initialized, s_authenticated, s_callState, s_writerCount;
static char s_appName[256], s_scheme[256], s_deviceId[512], s_token[600], s_storageDir[1024];
static char s_writers[MAX_WRITERS][1024];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    s_vm = vm;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    s_responseClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/cydefen/sdk/Response"));
    s_eventClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/cydefen/sdk/Event"));
    return JNI_VERSION_1_6;
}

static void copyString(JNIEnv *env, jstring s, char *out, size_t n) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, n, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static char *dupString(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *d = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* The library's own log: one line per message in every file added by Log.addWriter. */
static void logLine(int severity, int moduleId, const char *msg) {
    pthread_mutex_lock(&s_lock);
    for (int i = 0; i < s_writerCount; i++) {
        FILE *f = fopen(s_writers[i], "a");
        if (f) { fprintf(f, "%d %d %s\n", severity, moduleId, msg); fclose(f); }
    }
    pthread_mutex_unlock(&s_lock);
}

static void callStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, ...);

/* ---- answers, posted later from a thread of their own ---- */

struct answer { int rid, code; char *text, *data; };

static void *deliver(void *arg) {
    struct answer *a = arg;
    JNIEnv *env;
    usleep(20000);
    (*s_vm)->AttachCurrentThread(s_vm, (void **)&env, NULL);
    jmethodID ctor = (*env)->GetMethodID(env, s_responseClass, "<init>", "(IILjava/lang/String;Ljava/lang/String;)V");
    jobject response = (*env)->NewObject(env, s_responseClass, ctor, a->rid, a->code,
            (*env)->NewStringUTF(env, a->text), a->data ? (*env)->NewStringUTF(env, a->data) : NULL);
    jmethodID post = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s_session), "postSessionUpdate", "(Lcom/cydefen/sdk/Response;)V");
    (*env)->CallVoidMethod(env, s_session, post, response);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*s_vm)->DetachCurrentThread(s_vm);
    free(a->text);
    free(a->data);
    free(a);
    return NULL;
}

/* Takes data (malloc'd or NULL); answers with an error instead when the state does not allow it. */
static jint answer(int needAuth, int code, const char *text, char *data) {
    pthread_t thread;
    struct answer *a = calloc(1, sizeof *a);
    pthread_mutex_lock(&s_lock);
    a->rid = ++s_nextId;
    if (!s_initialized) { code = NOT_INITIALIZED; text = "not initialized"; }
    else if (needAuth && !s_authenticated) { code = NOT_AUTHENTICATED; text = "not authenticated"; }
    pthread_mutex_unlock(&s_lock);
    a->code = code;
    a->text = strdup(text);
    a->data = code == SUCCESS ? data : NULL;
    if (code != SUCCESS) free(data);
    pthread_create(&thread, NULL, deliver, a);
    pthread_detach(thread);
    return a->rid;
}

static char *format(const char *fmt, const char *a, const char *b) {
    size_t n = strlen(fmt) + strlen(a) + strlen(b) + 1;
    char *s = malloc(n);
    snprintf(s, n, fmt, a, b);
    return s;
}

static void postEvent(JNIEnv *env, int code) {
    if (!s_session) return;
    jobject event = (*env)->NewObject(env, s_eventClass, (*env)->GetMethodID(env, s_eventClass, "<init>", "(I)V"), code);
    jmethodID notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s_session), "processEventNotification", "(Lcom/cydefen/sdk/Event;)V");
    (*env)->CallVoidMethod(env, s_session, notify, event);
}

static void callStatic(JNIEnv *env, const char *cls, const char *name, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, c, (*env)->GetStaticMethodID(env, c, name, sig), args);
    va_end(args);
}

/* Calls getInstance() of a driver singleton and then one of its methods. */
static void callInstance(JNIEnv *env, const char *cls, const char *getInstance, const char *name, const char *sig, jstring a, jstring b) {
    jclass c = (*env)->FindClass(env, cls);
    jobject o = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getInstance", getInstance));
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (a) (*env)->CallBooleanMethod(env, o, m, a, b); else (*env)->CallVoidMethod(env, o, m);
}

/* ---- files in the storage directory ---- */

static char *readFile(const char *name) {
    char path[1200];
    if (!s_storageDir[0]) return NULL;
    snprintf(path, sizeof path, "%s/%s", s_storageDir, name);
    FILE *f = fopen(path, "r");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    rewind(f);
    char *s = calloc(1, n + 1);
    if (fread(s, 1, n, f) != (size_t)n) s[0] = 0;
    fclose(f);
    return s;
}

static int writeFile(const char *name, const char *text) {
    char path[1200];
    if (!s_storageDir[0]) return 0;
    snprintf(path, sizeof path, "%s/%s", s_storageDir, name);
    FILE *f = fopen(path, "w");
    if (!f) return 0;
    fputs(text, f);
    fclose(f);
    return 1;
}

/* ---- URI query parameters ---- */

/* Copies the value of query parameter name into out; 0 if absent. */
static int queryParam(const char *uri, const char *name, char *out, size_t n) {
    const char *p = strchr(uri, '?');
    size_t len = strlen(name);
    while (p) {
        p++;
        const char *end = strchr(p, '&');
        if (!end) end = p + strlen(p);
        if (strncmp(p, name, len) == 0 && p[len] == '=') {
            snprintf(out, n, "%.*s", (int)(end - p - len - 1), p + len + 1);
            return 1;
        }
        p = *end ? end : NULL;
    }
    return 0;
}

/* ---- com.cydefen.sdk.SessionImpl ---- */

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeInit(JNIEnv *env, jobject thiz, jstring appName, jstring scheme, jstring options, jboolean startSession) {
    if (!s_session) s_session = (*env)->NewGlobalRef(env, thiz);
    copyString(env, appName, s_appName, sizeof s_appName);
    copyString(env, scheme, s_scheme, sizeof s_scheme);
    jclass ipHelper = (*env)->FindClass(env, "com/prisatro/iphelper/IpHelper");
    jstring devId = (*env)->CallStaticObjectMethod(env, ipHelper, (*env)->GetStaticMethodID(env, ipHelper, "getDevIDBase64", "()Ljava/lang/String;"));
    copyString(env, devId, s_deviceId, sizeof s_deviceId);
    pthread_mutex_lock(&s_lock);
    s_initialized = 1;
    pthread_mutex_unlock(&s_lock);
    logLine(4, 0, "session initialized");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_cydefen_sdk_SessionImpl_nativeUninit(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&s_lock);
    s_initialized = s_authenticated = 0;
    s_token[0] = 0;
    pthread_mutex_unlock(&s_lock);
}

/* A URI from the messaging application: an auth token, or a log command. */
JNIEXPORT void JNICALL Java_com_cydefen_sdk_SessionImpl_nativeAcceptURI(JNIEnv *env, jobject thiz, jstring uri) {
    char *u = dupString(env, uri), value[600];
    if (queryParam(u, "token", value, sizeof value)) {
        pthread_mutex_lock(&s_lock);
        snprintf(s_token, sizeof s_token, "%s", value);
        s_authenticated = s_initialized;
        pthread_mutex_unlock(&s_lock);
        postEvent(env, EVENT_AUTHENTICATED);
        callInstance(env, "com/prisatro/ipc/CommunicatorToService", "()Lcom/prisatro/ipc/CommunicatorToService;", "bringToForeground", "()V", NULL, NULL);
    } else if (queryParam(u, "action", value, sizeof value)) {
        if (!strcmp(value, "logenable") || !strcmp(value, "logdisable")) {
            callStatic(env, "com/prisatro/util/Log", "setUseTangoLogs", "(Z)V", (jboolean)!strcmp(value, "logenable"));
        } else if (!strcmp(value, "logsend")) {
            char *log = NULL;
            if (s_writerCount) {
                FILE *f = fopen(s_writers[0], "r");
                if (f) { log = calloc(1, 65536); if (fread(log, 1, 65535, f) == 0) log[0] = 0; fclose(f); }
            }
            callInstance(env, "com/prisatro/mail/MailSender", "()Lcom/prisatro/mail/MailSender;", "send", "(Ljava/lang/String;Ljava/lang/String;)Z",
                    (*env)->NewStringUTF(env, "SDK log"), (*env)->NewStringUTF(env, log ? log : ""));
            free(log);
        }
    }
    free(u);
}

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeIsInitialized(JNIEnv *env, jobject thiz) {
    return s_initialized;
}

JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeIsAuthenticated(JNIEnv *env, jobject thiz) {
    return s_authenticated;
}

/* Without the messaging application the stand-in signs the device in itself. */
JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeAuthenticate(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&s_lock);
    if (s_initialized) {
        s_authenticated = 1;
        if (!s_token[0]) snprintf(s_token, sizeof s_token, "token-%s-%d", s_deviceId, s_nextId + 1);
    }
    pthread_mutex_unlock(&s_lock);
    return answer(0, SUCCESS, "authenticated", format("{\"AccountId\":\"%s\"%s}", s_deviceId, ""));
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetAccessToken(JNIEnv *env, jobject thiz) {
    return answer(1, SUCCESS, "ok", format("{\"AccessToken\":\"%s\"%s}", s_token, ""));
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetMyProfile(JNIEnv *env, jobject thiz) {
    return answer(1, SUCCESS, "ok", format("{\"AccountId\":\"%s\",\"AppName\":\"%s\"}", s_deviceId, s_appName));
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetFriendsProfiles(JNIEnv *env, jobject thiz) {
    return answer(1, SUCCESS, "ok", strdup("{\"Friends\":[]}"));
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetCachedFriends(JNIEnv *env, jobject thiz) {
    return answer(1, SUCCESS, "ok", strdup("{\"Friends\":[]}"));
}

static jint sendTo(JNIEnv *env, jobjectArray recipients, const char *type) {
    char count[16];
    jsize n = recipients ? (*env)->GetArrayLength(env, recipients) : 0;
    snprintf(count, sizeof count, "%d", (int)n);
    if (n == 0) return answer(1, INVALID_REQUEST, "no recipients", NULL);
    return answer(1, SUCCESS, "sent", format("{\"Type\":\"%s\",\"SentTo\":%s}", type, count));
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendMessages(JNIEnv *env, jobject thiz, jobjectArray recipients, jstring text, jstring caption, jstring url, jintArray platformIds, jobjectArray actions) {
    return sendTo(env, recipients, "message");
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendMessagesWithContent(JNIEnv *env, jobject thiz, jobjectArray recipients, jstring text, jstring caption, jstring url, jbyteArray thumb, jobject params, jstring thumbTitle, jbyteArray content, jint contentType, jstring contentName, jobject converter, jstring request) {
    return sendTo(env, recipients, "content");
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendInviteMessage(JNIEnv *env, jobject thiz, jobjectArray recipients, jstring text, jstring url) {
    return sendTo(env, recipients, "invite");
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendBragMessage(JNIEnv *env, jobject thiz, jobjectArray recipients, jstring text, jstring url) {
    return sendTo(env, recipients, "brag");
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSendGiftMessage(JNIEnv *env, jobject thiz, jobjectArray recipients, jstring text, jstring url, jstring offerwallItemId) {
    return sendTo(env, recipients, "gift");
}

/* {"handle_url_result_type":N,"sdk_parameters":{query parameters}}: 0 error, 1 not for this app,
   2 a user URL, 3 a gift message (action=gift). */
JNIEXPORT jbyteArray JNICALL Java_com_cydefen_sdk_SessionImpl_nativeHandleUrl(JNIEnv *env, jobject thiz, jstring url) {
    char *u = dupString(env, url), value[64];
    size_t len = strlen(s_scheme), n = 64 + 8 * strlen(u);
    char *json = malloc(n), *p = json;
    int type = !s_initialized || !*u ? 0 : strncmp(u, s_scheme, len) || u[len] != ':' ? 1
            : queryParam(u, "action", value, sizeof value) && !strcmp(value, "gift") ? 3 : 2;
    int pairs = 0, inKey = 0;
    p += sprintf(p, "{\"handle_url_result_type\":%d,\"sdk_parameters\":{", type);
    for (const char *q = type >= 2 ? strchr(u, '?') : NULL; q && *q; q++) {
        if (*q == '?' || *q == '&') {
            if (pairs++) p += sprintf(p, inKey ? "\":\"\"," : "\",");
            *p++ = '"';
            inKey = 1;
        } else if (*q == '=' && inKey) {
            p += sprintf(p, "\":\"");
            inKey = 0;
        } else {
            if (*q == '"' || *q == '\\') *p++ = '\\';
            *p++ = *q;
        }
    }
    if (pairs) p += sprintf(p, inKey ? "\":\"\"" : "\"");
    p += sprintf(p, "}}");
    jbyteArray bytes = (*env)->NewByteArray(env, p - json);
    (*env)->SetByteArrayRegion(env, bytes, 0, p - json, (jbyte *)json);
    free(json);
    free(u);
    return bytes;
}

/* The messaging application is not on the device. */
JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeInstallTango(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeTangoIsInstalled(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_cydefen_sdk_SessionImpl_nativeTangoHasSdkSupport(JNIEnv *env, jobject thiz) { return JNI_FALSE; }

JNIEXPORT jstring JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "1.0-standin");
}

JNIEXPORT jstring JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetEnvironmentName(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "standin");
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetAllPossessions(JNIEnv *env, jobject thiz) {
    char *stored = readFile("possessions.json");
    return answer(1, SUCCESS, "ok", stored ? stored : strdup("{\"Possessions\":[]}"));
}

static jint store(JNIEnv *env, const char *name, jstring json) {
    char *s = dupString(env, json);
    if (!*s) return answer(1, INVALID_REQUEST, "empty request", s);
    if (s_authenticated && !writeFile(name, s)) return answer(1, INVALID_REQUEST, "cannot store", s);
    return answer(1, SUCCESS, "stored", s);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSetPossessions(JNIEnv *env, jobject thiz, jstring json) {
    return store(env, "possessions.json", json);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeSetRawMetrics(JNIEnv *env, jobject thiz, jstring json) {
    return store(env, "metrics.json", json);
}

/* Answers a query with the query and the raw metrics stored so far. */
static jint query(JNIEnv *env, jstring json) {
    char *q = dupString(env, json), *stored = readFile("metrics.json");
    char *data = *q ? format("{\"Query\":%s,\"Stored\":%s}", q, stored ? stored : "null") : NULL;
    free(q);
    free(stored);
    return data ? answer(1, SUCCESS, "ok", data) : answer(1, INVALID_REQUEST, "empty request", NULL);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetComputedMetrics(JNIEnv *env, jobject thiz, jstring json) {
    return query(env, json);
}

JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeGetLeaderboard(JNIEnv *env, jobject thiz, jstring json) {
    return query(env, json);
}

/* Like any billing stand-in here: no purchase is valid. */
JNIEXPORT jint JNICALL Java_com_cydefen_sdk_SessionImpl_nativeValidatePurchase(JNIEnv *env, jobject thiz, jstring itemId, jstring receipt, jstring signature) {
    return answer(0, PURCHASE_NOT_VALID, "purchase not valid", NULL);
}

/* ---- com.prisatro drivers ---- */

JNIEXPORT void JNICALL Java_com_prisatro_util_Log_log(JNIEnv *env, jclass cls, jint severity, jint moduleId, jstring info) {
    char *s = dupString(env, info);
    logLine(severity, moduleId, s);
    free(s);
}

JNIEXPORT jboolean JNICALL Java_com_prisatro_util_Log_addWriter(JNIEnv *env, jclass cls, jstring file) {
    char path[1024];
    copyString(env, file, path, sizeof path);
    FILE *f = fopen(path, "a");
    if (!f) return JNI_FALSE;
    fclose(f);
    pthread_mutex_lock(&s_lock);
    int ok = s_writerCount < MAX_WRITERS;
    if (ok) strcpy(s_writers[s_writerCount++], path);
    pthread_mutex_unlock(&s_lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_prisatro_util_Log_removeWriter(JNIEnv *env, jclass cls, jstring file) {
    char path[1024];
    int found = 0;
    copyString(env, file, path, sizeof path);
    pthread_mutex_lock(&s_lock);
    for (int i = 0; i < s_writerCount; i++)
        if (!found && !strcmp(s_writers[i], path)) { found = 1; memmove(s_writers[i], s_writers[i + 1], (s_writerCount - i - 1) * sizeof s_writers[0]); s_writerCount--; }
    pthread_mutex_unlock(&s_lock);
    return found;
}

static unsigned long crc32(unsigned long crc, const unsigned char *p, size_t n) {
    crc = ~crc & 0xFFFFFFFFUL;
    while (n--) {
        crc ^= *p++;
        for (int k = 0; k < 8; k++) crc = (crc >> 1) ^ (0xEDB88320UL & -(crc & 1));
    }
    return ~crc & 0xFFFFFFFFUL;
}

/* Writes fileName + suffix in gzip form, with stored (uncompressed) blocks whatever the level. */
JNIEXPORT jboolean JNICALL Java_com_prisatro_util_Log_gzCompressFile(JNIEnv *env, jclass cls, jstring file, jstring suffix, jint level) {
    static const unsigned char header[10] = { 0x1f, 0x8b, 8, 0, 0, 0, 0, 0, 0, 3 };
    static unsigned char buf[65535];
    char in[1024], sfx[64], out[1100];
    unsigned long crc = 0, size = 0;
    size_t n;
    copyString(env, file, in, sizeof in);
    copyString(env, suffix, sfx, sizeof sfx);
    snprintf(out, sizeof out, "%s%s", in, sfx);
    pthread_mutex_lock(&s_lock);
    FILE *f = fopen(in, "rb"), *g = f ? fopen(out, "wb") : NULL;
    if (g) {
        fwrite(header, 1, sizeof header, g);
        do {
            n = fread(buf, 1, sizeof buf, f);
            unsigned char block[5] = { n < sizeof buf, n & 0xff, n >> 8, ~n & 0xff, (~n >> 8) & 0xff };
            fwrite(block, 1, sizeof block, g);
            fwrite(buf, 1, n, g);
            crc = crc32(crc, buf, n);
            size += n;
        } while (n == sizeof buf);
        unsigned char trailer[8] = { crc, crc >> 8, crc >> 16, crc >> 24, size, size >> 8, size >> 16, size >> 24 };
        fwrite(trailer, 1, sizeof trailer, g);
    }
    if (f) fclose(f);
    int ok = g && fclose(g) == 0;
    pthread_mutex_unlock(&s_lock);
    return ok;
}

JNIEXPORT void JNICALL Java_com_prisatro_network_Network_sendNetworkChangeMessage(JNIEnv *env, jobject thiz) {
    jclass network = (*env)->GetObjectClass(env, thiz);
    jint type = (*env)->CallStaticIntMethod(env, network, (*env)->GetStaticMethodID(env, network, "getNetworkStatus", "()I"));
    char msg[64];
    snprintf(msg, sizeof msg, "network changed to type %d", (int)type);
    logLine(4, 0, msg);
    if (s_initialized) postEvent(env, EVENT_NETWORK_CHANGED);
}

JNIEXPORT void JNICALL Java_com_prisatro_telephony_Telephony_onStateChangedNative(JNIEnv *env, jobject thiz, jint state) {
    char msg[64];
    s_callState = state;
    snprintf(msg, sizeof msg, "call state %d", (int)state);
    logLine(4, 0, msg);
}

JNIEXPORT void JNICALL Java_com_prisatro_telephony_Telephony_onSmsSentNative(JNIEnv *env, jobject thiz, jint serial, jboolean result, jint resultCode, jstring phoneNumber) {
    char phone[64], msg[160];
    copyString(env, phoneNumber, phone, sizeof phone);
    snprintf(msg, sizeof msg, "sms %d to %s sent=%d result=%d", (int)serial, phone, (int)result, (int)resultCode);
    logLine(4, 0, msg);
}

JNIEXPORT void JNICALL Java_com_prisatro_localstorage_LocalStorage_setDirs(JNIEnv *env, jclass cls, jstring filesDir, jstring cacheDir, jstring storageDir) {
    copyString(env, storageDir, s_storageDir, sizeof s_storageDir);
}
