/*
 * Stand-in for the native audio engine "libraryplayer" behind com.minevan.mylibrary.PlayerJNI.
 * The real engine plays the samples through the device's audio stream; this one has no audio
 * device: it keeps each loaded sample per slot (its size and gain) and prints every trigger,
 * stop and gain change, so a run shows what would sound.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include "com_minevan_mylibrary_PlayerJNI.h"

typedef struct { int loaded; long size; float gain; int voices; } Slot;

static Slot *slots = NULL;
static int slotCount = 0;
static int sampleRate = 0, framesPerBurst = 0, running = 0;

static Slot *slotAt(int idx, int grow) {
    if (idx < 0) return NULL;
    if (idx >= slotCount) {
        if (!grow) return NULL;
        int n = idx + 64;
        Slot *s = realloc(slots, n * sizeof(Slot));
        if (!s) return NULL;
        for (int i = slotCount; i < n; i++) s[i] = (Slot) {0, 0, 1.0f, 1};
        slots = s;
        slotCount = n;
    }
    return &slots[idx];
}

#define SAY(...) do { printf("libraryplayer: "); printf(__VA_ARGS__); printf("\n"); fflush(stdout); } while (0)

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_setupAudioStreamNative(JNIEnv *env, jobject o, jint api) {
    SAY("stream set up, audio api %d, %d Hz", api, sampleRate);
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_startAudioStreamNative(JNIEnv *env, jobject o) {
    running = 1;
    SAY("stream started, %d frames per burst", framesPerBurst);
}

JNIEXPORT jint JNICALL Java_com_minevan_mylibrary_PlayerJNI_startNative(JNIEnv *env, jobject o) {
    running = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_minevan_mylibrary_PlayerJNI_stopNative(JNIEnv *env, jobject o) {
    running = 0;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_minevan_mylibrary_PlayerJNI_loadWavAssetNative(JNIEnv *env, jobject o,
        jbyteArray data, jint idx, jfloat gain, jint voices) {
    jsize size = data ? (*env)->GetArrayLength(env, data) : 0;
    Slot *s = slotAt(idx, 1);
    /* a WAV file has at least its 44-byte header */
    if (!s || size < 44) return JNI_FALSE;
    s->loaded = 1;
    s->size = size;
    s->gain = gain;
    s->voices = voices;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_unloadWavAssetsNative(JNIEnv *env, jobject o) {
    free(slots);
    slots = NULL;
    slotCount = 0;
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_setDefaultStreamValues(JNIEnv *env, jobject o,
        jint rate, jint frames) {
    sampleRate = rate;
    framesPerBurst = frames;
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_trigger(JNIEnv *env, jobject o, jint idx) {
    Slot *s = slotAt(idx, 0);
    if (s && s->loaded && running) SAY("trigger slot %d, gain %.2f", idx, s->gain);
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_triggerStop(JNIEnv *env, jobject o, jint idx) {
    Slot *s = slotAt(idx, 0);
    if (s && s->loaded) SAY("stop slot %d", idx);
}

JNIEXPORT void JNICALL Java_com_minevan_mylibrary_PlayerJNI_setGain(JNIEnv *env, jobject o, jint idx, jfloat g) {
    Slot *s = slotAt(idx, 0);
    if (s && s->loaded) {
        s->gain = g;
        SAY("gain of slot %d set to %.2f", idx, g);
    }
}
