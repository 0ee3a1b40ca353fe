/*
 * Stand-in for the native libtracepath that NetTraceRoute loads. It hands the trace on to
 * Debian's traceroute (ICMP with -I, UDP with -U) and reports what it prints through
 * NetTraceRoute's callbacks: onTraceStart, onTraceRecordReceived per hop, then onTraceSuccess
 * when the last hop is the host, else onTraceFailed. Costs are whole milliseconds, rounded up.
 *
 * Built by the Maven build: gcc -shared -fPIC -I$JAVA_HOME/include{,/linux} tracepath.c -lm
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define MAX_HOPS 30

static int is_host_name(const char *host)
{
    if (*host == '\0' || *host == '-')
        return 0;
    for (const char *c = host; *c; c++) {
        if (!((*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z') || (*c >= '0' && *c <= '9')
              || *c == '.' || *c == '-' || *c == ':'))
            return 0;
    }
    return 1;
}

JNIEXPORT void JNICALL
Java_com_netease_mam_agent_netdiagno_impl_NetTraceRoute_nativeStartTraceRoute(JNIEnv *env, jobject self,
                                                                              jstring jhost, jstring jflag)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID on_start = (*env)->GetMethodID(env, cls, "onTraceStart", "(Ljava/lang/String;Ljava/lang/String;II)V");
    jmethodID on_record = (*env)->GetMethodID(env, cls, "onTraceRecordReceived", "(ILjava/lang/String;J)V");
    jmethodID on_success = (*env)->GetMethodID(env, cls, "onTraceSuccess", "()V");
    jmethodID on_failed = (*env)->GetMethodID(env, cls, "onTraceFailed", "()V");

    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    const char *flag = (*env)->GetStringUTFChars(env, jflag, NULL);
    int started = 0, reached = 0;
    char target[64] = "";

    if (is_host_name(host)) {
        char cmd[512];
        snprintf(cmd, sizeof cmd, "traceroute -n -q 1 -m %d %s %s 2>/dev/null", MAX_HOPS,
                 strcmp(flag, "-U") == 0 ? "-U" : "-I", host);
        FILE *out = popen(cmd, "r");
        if (out != NULL) {
            char line[512], name[256], ip[64];
            int max_hop, packet_size, hop;
            double ms;
            while (fgets(line, sizeof line, out) != NULL) {
                if (sscanf(line, "traceroute to %255s (%63[^)]), %d hops max, %d byte packets",
                           name, target, &max_hop, &packet_size) == 4) {
                    started = 1;
                    (*env)->CallVoidMethod(env, self, on_start, jhost, (*env)->NewStringUTF(env, target),
                                           max_hop, packet_size);
                } else if (started && sscanf(line, "%d %63s %lf ms", &hop, ip, &ms) == 3) {
                    reached = strcmp(ip, target) == 0;
                    (*env)->CallVoidMethod(env, self, on_record, hop, (*env)->NewStringUTF(env, ip),
                                           (jlong) ceil(ms));
                } else if (started && sscanf(line, "%d %63s", &hop, ip) == 2) {
                    reached = 0;
                    (*env)->CallVoidMethod(env, self, on_record, hop, (*env)->NewStringUTF(env, ip), (jlong) 0);
                }
            }
            pclose(out);
        }
    }

    (*env)->ReleaseStringUTFChars(env, jhost, host);
    (*env)->ReleaseStringUTFChars(env, jflag, flag);
    (*env)->CallVoidMethod(env, self, started && reached ? on_success : on_failed);
}
