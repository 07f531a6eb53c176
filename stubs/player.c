/*
 * Stand-in for the native engine "player" (libplayer.so): not the engine, no game logic.
 * It implements every native method of com.privelio.rabbit.InfcLib and logs each call with its
 * arguments through android.util.Log under the tag "player", so a run can read what the engine
 * was handed (Robolectric's ShadowLog). pulse() always answers true.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/stat.h>

static void logf_(JNIEnv *env, const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "player");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* copies a Java string into buf ("null" for null) */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t n)
{
    if (s == NULL)
        return "null";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

static jint arraylen(JNIEnv *env, jbyteArray a)
{
    return a == NULL ? -1 : (*env)->GetArrayLength(env, a);
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_http_1request_1complete(JNIEnv *env, jclass c, jobject r, jlong cb, jlong cx)
{
    jclass rc = (*env)->GetObjectClass(env, r);
    jint status = (*env)->GetIntField(env, r, (*env)->GetFieldID(env, rc, "statusCode", "I"));
    jbyteArray body = (*env)->GetObjectField(env, r, (*env)->GetFieldID(env, rc, "body", "[B"));
    jstring message = (*env)->GetObjectField(env, r, (*env)->GetFieldID(env, rc, "message", "Ljava/lang/String;"));
    char m[256];
    logf_(env, "http_request_complete status=%d body=%d message=%s cb=%lld cx=%lld",
          status, arraylen(env, body), str(env, message, m, sizeof m), (long long)cb, (long long)cx);
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_init(JNIEnv *env, jclass c, jint w, jint h)
{
    logf_(env, "init %d %d", w, h);
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_set_1book_1file(JNIEnv *env, jclass c, jobject fd, jlong offset, jlong length)
{
    /* the descriptor is only open during this call: take what is needed now */
    jclass fc = (*env)->GetObjectClass(env, fd);
    jint n = (*env)->GetIntField(env, fd, (*env)->GetFieldID(env, fc, "fd", "I"));
    struct stat st;
    long long size = fstat(n, &st) == 0 ? (long long)st.st_size : -1;
    logf_(env, "set_book_file size=%lld offset=%lld length=%lld", size, (long long)offset, (long long)length);
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_sync_1data(JNIEnv *env, jclass c)
{
    logf_(env, "sync_data");
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_opengl_1hosed(JNIEnv *env, jclass c)
{
    logf_(env, "opengl_hosed");
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_touch(JNIEnv *env, jclass c, jint action, jlong time, jfloat x, jfloat y, jint pointer)
{
    logf_(env, "touch %d %.1f %.1f %d", action, x, y, pointer);
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_accelerate(JNIEnv *env, jclass c, jlong time, jfloat x, jfloat y, jfloat z)
{
    logf_(env, "accelerate %.2f %.2f %.2f", x, y, z);
}

JNIEXPORT jboolean JNICALL Java_com_privelio_rabbit_InfcLib_pulse(JNIEnv *env, jclass c)
{
    logf_(env, "pulse");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_low_1memory(JNIEnv *env, jclass c, jboolean critical)
{
    logf_(env, "low_memory %d", critical);
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_iapResponse(JNIEnv *env, jclass c, jstring ident, jboolean cancel, jboolean error, jboolean refresh, jbyteArray receipt, jstring store)
{
    char i[256], s[64];
    logf_(env, "iapResponse ident=%s cancel=%d error=%d refresh=%d receipt=%d store=%s",
          str(env, ident, i, sizeof i), cancel, error, refresh, arraylen(env, receipt), str(env, store, s, sizeof s));
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_twitter_1response(JNIEnv *env, jclass c, jboolean login, jboolean success)
{
    logf_(env, "twitter_response %d %d", login, success);
}

JNIEXPORT void JNICALL Java_com_privelio_rabbit_InfcLib_facebook_1response(JNIEnv *env, jclass c, jboolean login, jboolean success)
{
    logf_(env, "facebook_response %d %d", login, success);
}
