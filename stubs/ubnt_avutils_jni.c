/*
 * Stand-in for the native library ubnt_avutils_jni, which com.alvavia.avutils.AVUtils loads: it
 * hands the work to an avconv-compatible program (ffmpeg found on PATH, unless setAvconvPath
 * names another), run as a child process with an argument list, no shell, and waited for.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

#define ERR_GENERIC  -1
#define ERR_PROGRAM  -2
#define ERR_FAILED   -3
#define ERR_ARGUMENT -4
#define ERR_CALLBACK -5
#define ERR_START    -6

#define FRAGMENT_FLAGS "frag_keyframe+empty_moov+default_base_moof"

extern char **environ;

static char *_program = NULL;
static int _logging = 0;

/*
 * Runs the program with args, a null-terminated list after the program name. Its standard output
 * goes to dest's SignalOutputData in chunks when dest is set, and is dropped otherwise; its
 * messages are dropped unless logging is on.
 */
static int run(JNIEnv *env, const char **args, jobject dest)
{
    const char *argv[32];
    int argc = 0, fds[2] = {-1, -1}, rv = 0, status;
    argv[argc++] = _program ? _program : "ffmpeg";
    argv[argc++] = "-nostdin";
    argv[argc++] = "-y";
    while (*args && argc < 31)
        argv[argc++] = *args++;
    argv[argc] = NULL;
    if (_logging) {
        for (int i = 0; i < argc; i++)
            fprintf(stderr, "%s%s", i ? " " : "avutils: ", argv[i]);
        fprintf(stderr, "\n");
    }

    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    if (dest) {
        if (pipe2(fds, O_CLOEXEC) != 0) {
            posix_spawn_file_actions_destroy(&actions);
            return ERR_START;
        }
        posix_spawn_file_actions_adddup2(&actions, fds[1], 1);
    } else {
        posix_spawn_file_actions_addopen(&actions, 1, "/dev/null", O_WRONLY, 0);
    }
    if (!_logging)
        posix_spawn_file_actions_addopen(&actions, 2, "/dev/null", O_WRONLY, 0);

    pid_t pid;
    int err = posix_spawnp(&pid, argv[0], &actions, NULL, (char *const *) argv, environ);
    posix_spawn_file_actions_destroy(&actions);
    if (dest)
        close(fds[1]);
    if (err) {
        if (dest)
            close(fds[0]);
        return err == ENOENT || err == EACCES || err == ENOEXEC ? ERR_PROGRAM : ERR_START;
    }

    if (dest) {
        jclass cls = (*env)->GetObjectClass(env, dest);
        jmethodID signal = (*env)->GetMethodID(env, cls, "SignalOutputData", "([B)I");
        char chunk[65536];
        ssize_t n;
        while ((n = read(fds[0], chunk, sizeof(chunk))) != 0) {
            if (n < 0) {
                if (errno == EINTR)
                    continue;
                rv = ERR_GENERIC;
                break;
            }
            jbyteArray data = (*env)->NewByteArray(env, n);
            if (data) {
                (*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *) chunk);
                (*env)->CallIntMethod(env, dest, signal, data);
            }
            (*env)->DeleteLocalRef(env, data);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                kill(pid, SIGTERM);
                rv = ERR_CALLBACK;
                break;
            }
        }
        close(fds[0]);
        (*env)->DeleteLocalRef(env, cls);
    }
    while (waitpid(pid, &status, 0) < 0 && errno == EINTR)
        ;
    if (!rv && (!WIFEXITED(status) || WEXITSTATUS(status) != 0))
        rv = ERR_FAILED;
    return rv;
}

/* Joins the array's paths into the program's concat: input; NULL for a null or empty array. */
static char *concat_input(JNIEnv *env, jobjectArray inputs)
{
    jsize n = inputs ? (*env)->GetArrayLength(env, inputs) : 0;
    size_t len = strlen("concat:") + 1;
    char *joined;
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, inputs, i);
        if (!s)
            return NULL;
        len += (*env)->GetStringUTFLength(env, s) + 1;
        (*env)->DeleteLocalRef(env, s);
    }
    if (n == 0 || !(joined = malloc(len)))
        return NULL;
    strcpy(joined, "concat:");
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, inputs, i);
        const char *path = (*env)->GetStringUTFChars(env, s, NULL);
        if (i)
            strcat(joined, "|");
        strcat(joined, path);
        (*env)->ReleaseStringUTFChars(env, s, path);
        (*env)->DeleteLocalRef(env, s);
    }
    return joined;
}

/* TS input to fragmented MP4, streams copied; output is a path, or null for dest. */
static int convert(JNIEnv *env, const char *input, const char *output, jobject dest)
{
    const char *args[] = {"-i", input, "-c", "copy", "-bsf:a", "aac_adtstoasc", "-f", "mp4",
                          "-movflags", FRAGMENT_FLAGS, output ? output : "pipe:1", NULL};
    return run(env, args, dest);
}

static int convert_string(JNIEnv *env, jstring input, jstring output, jobject dest)
{
    if (!input || (!output && !dest))
        return ERR_ARGUMENT;
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out = output ? (*env)->GetStringUTFChars(env, output, NULL) : NULL;
    int rv = convert(env, in, out, dest);
    (*env)->ReleaseStringUTFChars(env, input, in);
    if (out)
        (*env)->ReleaseStringUTFChars(env, output, out);
    return rv;
}

static int convert_joined(JNIEnv *env, jobjectArray inputs, jstring output, jobject dest)
{
    char *joined = concat_input(env, inputs);
    if (!joined || (!output && !dest)) {
        free(joined);
        return ERR_ARGUMENT;
    }
    const char *out = output ? (*env)->GetStringUTFChars(env, output, NULL) : NULL;
    int rv = convert(env, joined, out, dest);
    if (out)
        (*env)->ReleaseStringUTFChars(env, output, out);
    free(joined);
    return rv;
}

JNIEXPORT jstring JNICALL Java_com_alvavia_avutils_AVUtils_version(JNIEnv *env, jclass c, jboolean logging)
{
    const char *version = "ubnt_avutils_jni stand-in 1.0 (stubs/ubnt_avutils_jni.c, runs an avconv-compatible program)";
    if (logging)
        fprintf(stderr, "avutils: %s\n", version);
    return (*env)->NewStringUTF(env, version);
}

JNIEXPORT void JNICALL Java_com_alvavia_avutils_AVUtils_activateInternalLogging(JNIEnv *env, jclass c, jboolean activate)
{
    _logging = activate;
}

JNIEXPORT jstring JNICALL Java_com_alvavia_avutils_AVUtils_getErrorDescription(JNIEnv *env, jclass c, jlong code)
{
    const char *text;
    switch (code) {
        case 0: text = "No error"; break;
        case ERR_GENERIC: text = "Generic error"; break;
        case ERR_PROGRAM: text = "The avconv program was not found or is not executable"; break;
        case ERR_FAILED: text = "The avconv program failed"; break;
        case ERR_ARGUMENT: text = "Invalid argument"; break;
        case ERR_CALLBACK: text = "The output callback failed"; break;
        case ERR_START: text = "The avconv program could not be started"; break;
        default: text = "Unknown error";
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jlong JNICALL Java_com_alvavia_avutils_AVUtils_setAvconvPath(JNIEnv *env, jclass c, jstring path)
{
    struct stat st;
    if (!path)
        return ERR_ARGUMENT;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int rv = stat(name, &st) == 0 && S_ISREG(st.st_mode) && access(name, X_OK) == 0 ? 0 : ERR_PROGRAM;
    if (!rv) {
        free(_program);
        _program = strdup(name);
    }
    (*env)->ReleaseStringUTFChars(env, path, name);
    return rv;
}

JNIEXPORT jlong JNICALL Java_com_alvavia_avutils_AVUtils_convertTsToMp4Fragment__Ljava_lang_String_2Lcom_alvavia_avutils_Destination_2(
        JNIEnv *env, jclass c, jstring input, jobject dest)
{
    return convert_string(env, input, NULL, dest);
}

JNIEXPORT jlong JNICALL Java_com_alvavia_avutils_AVUtils_convertTsToMp4Fragment__Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jclass c, jstring input, jstring output)
{
    return convert_string(env, input, output, NULL);
}

JNIEXPORT jlong JNICALL Java_com_alvavia_avutils_AVUtils_convertTsToMp4Fragment___3Ljava_lang_String_2Lcom_alvavia_avutils_Destination_2(
        JNIEnv *env, jclass c, jobjectArray inputs, jobject dest)
{
    return convert_joined(env, inputs, NULL, dest);
}

JNIEXPORT jlong JNICALL Java_com_alvavia_avutils_AVUtils_convertTsToMp4Fragment___3Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *env, jclass c, jobjectArray inputs, jstring output)
{
    return convert_joined(env, inputs, output, NULL);
}

JNIEXPORT jlong JNICALL Java_com_alvavia_avutils_AVUtils_convertTsToMp4Fragment___3Ljava_lang_String_2_3Ljava_lang_String_2(
        JNIEnv *env, jclass c, jobjectArray inputs, jobjectArray outputs)
{
    if (!inputs || !outputs || (*env)->GetArrayLength(env, inputs) != (*env)->GetArrayLength(env, outputs))
        return ERR_ARGUMENT;
    int rv = 0;
    for (jsize i = 0; !rv && i < (*env)->GetArrayLength(env, inputs); i++) {
        jstring in = (*env)->GetObjectArrayElement(env, inputs, i), out = (*env)->GetObjectArrayElement(env, outputs, i);
        rv = out ? convert_string(env, in, out, NULL) : ERR_ARGUMENT;
        (*env)->DeleteLocalRef(env, in);
        (*env)->DeleteLocalRef(env, out);
    }
    return rv;
}

JNIEXPORT jlong JNICALL Java_com_alvavia_avutils_AVUtils_extractSnapshot(JNIEnv *env, jclass c, jstring input, jstring output)
{
    if (!input || !output)
        return ERR_ARGUMENT;
    const char *in = (*env)->GetStringUTFChars(env, input, NULL), *out = (*env)->GetStringUTFChars(env, output, NULL);
    /* the first video frame, as one JPEG image whatever the output's extension */
    const char *args[] = {"-i", in, "-an", "-frames:v", "1", "-f", "mjpeg", out, NULL};
    int rv = run(env, args, NULL);
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, output, out);
    return rv;
}

JNIEXPORT void JNICALL Java_com_alvavia_avutils_AVUtils_tearDown(JNIEnv *env, jclass c)
{
    free(_program);
    _program = NULL;
}

JNIEXPORT jlong JNICALL Java_com_alvavia_avutils_AVUtils_getGenericJavaErrorCode(JNIEnv *env, jclass c)
{
    return ERR_GENERIC;
}
