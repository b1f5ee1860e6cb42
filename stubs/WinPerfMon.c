/*
 * Stand-in for WinPerfMon's native library, the Windows performance-counter side, which
 * the project does not hold. It fills the fields it can from this machine (times() for
 * user and system CPU time, sysinfo() for free memory; the rest stay 0) and times
 * intervals with CLOCK_MONOTONIC.
 */
#include <jni.h>
#include <sys/sysinfo.h>
#include <sys/times.h>
#include <time.h>

static void setLong(JNIEnv *env, jobject self, const char *name, jlong value)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "J");
    if (field != NULL)
        (*env)->SetLongField(env, self, field, value);
}

static jlong monotonicNanos(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

JNIEXPORT void JNICALL Java_com_fentanix_pch_WinPerfMon_requestData(JNIEnv *env, jobject self)
{
    struct tms t;
    struct sysinfo info;
    times(&t);
    setLong(env, self, "cptime0", (jlong)t.tms_utime);
    setLong(env, self, "cptime2", (jlong)t.tms_stime);
    if (sysinfo(&info) == 0)
        setLong(env, self, "m_memAvailable", (jlong)info.freeram * info.mem_unit);
}

JNIEXPORT jlong JNICALL Java_com_fentanix_pch_WinPerfMon_begin(JNIEnv *env, jobject self)
{
    return monotonicNanos();
}

JNIEXPORT jlong JNICALL Java_com_fentanix_pch_WinPerfMon_end(JNIEnv *env, jobject self, jlong start)
{
    return monotonicNanos() - start;
}
