/*
 * native_helper: spawns and supervises the proxy core for core.NativeHelper.
 * The child gets stdout/stderr appended to the log file and keeps the TUN fd open
 * (every other descriptor is left as inherited).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

/* Copies a Java String[] into a NULL-terminated char* array, with an optional first entry. */
static char **to_cstrings(JNIEnv *env, jobjectArray arr, const char *first) {
    jsize n = arr ? (*env)->GetArrayLength(env, arr) : 0;
    int off = first ? 1 : 0;
    char **out = calloc((size_t) n + off + 1, sizeof(char *));
    if (!out) return NULL;
    if (first) out[0] = strdup(first);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, arr, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        out[i + off] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_cstrings(char **a) {
    if (!a) return;
    for (char **p = a; *p; p++) free(*p);
    free(a);
}

JNIEXPORT jlongArray JNICALL Java_com_cydara_liquidaccel_core_NativeHelper_nativeSpawn(
        JNIEnv *env, jobject thiz, jstring binPath, jobjectArray args, jobjectArray envs,
        jint tunFd, jstring logPath) {
    const char *bin = (*env)->GetStringUTFChars(env, binPath, NULL);
    const char *log = (*env)->GetStringUTFChars(env, logPath, NULL);
    char **argv = to_cstrings(env, args, bin);
    char **envp = to_cstrings(env, envs, NULL);
    pid_t pid = -1;
    if (argv && envp) pid = fork();
    if (pid == 0) {
        int fd = open(log, O_WRONLY | O_CREAT | O_APPEND, 0644);
        if (fd >= 0) { dup2(fd, 1); dup2(fd, 2); if (fd > 2) close(fd); }
        if (tunFd >= 0) {
            int fl = fcntl(tunFd, F_GETFD);
            if (fl >= 0) fcntl(tunFd, F_SETFD, fl & ~FD_CLOEXEC);
        }
        execve(argv[0], argv, envp);
        _exit(127);
    }
    free_cstrings(argv);
    free_cstrings(envp);
    (*env)->ReleaseStringUTFChars(env, binPath, bin);
    (*env)->ReleaseStringUTFChars(env, logPath, log);
    if (pid < 0) return (*env)->NewLongArray(env, 0);
    jlongArray res = (*env)->NewLongArray(env, 1);
    jlong v = (jlong) pid;
    (*env)->SetLongArrayRegion(env, res, 0, 1, &v);
    return res;
}

JNIEXPORT jboolean JNICALL Java_com_cydara_liquidaccel_core_NativeHelper_nativeIsAlive(
        JNIEnv *env, jobject thiz, jlong pid) {
    int st;
    pid_t r = waitpid((pid_t) pid, &st, WNOHANG);
    if (r == 0) return JNI_TRUE;           /* our child, still running */
    if (r == (pid_t) pid) return JNI_FALSE; /* just exited, now reaped */
    return (r < 0 && errno == ECHILD && kill((pid_t) pid, 0) == 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_cydara_liquidaccel_core_NativeHelper_nativeKill(
        JNIEnv *env, jobject thiz, jlong pid) {
    kill((pid_t) pid, SIGKILL);
}

JNIEXPORT void JNICALL Java_com_cydara_liquidaccel_core_NativeHelper_nativeWait(
        JNIEnv *env, jobject thiz, jlong pid) {
    int st;
    while (waitpid((pid_t) pid, &st, 0) < 0 && errno == EINTR) {}
}
