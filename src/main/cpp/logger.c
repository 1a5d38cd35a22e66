/* The native library 'logger': appends one record to AppLogger's log file. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_torsavik_AppLogger_append(JNIEnv *env, jclass clazz, jstring path, jstring record) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    const char *text = (*env)->GetStringUTFChars(env, record, NULL);
    FILE *log = fopen(file, "a");
    if (log != NULL) {
        fprintf(log, "%s\n", text);
        fclose(log);
    }
    (*env)->ReleaseStringUTFChars(env, record, text);
    (*env)->ReleaseStringUTFChars(env, path, file);
}
