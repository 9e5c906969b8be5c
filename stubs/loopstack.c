/*
 * Stand-in for the native library loopstack (the looper engine, its audio processing and its GL
 * drawing), which is not part of this source. It keeps what the Java side hands in, prints each
 * call to stderr, and answers as the Java callers expect, so that the app's jobs can run.
 */
#include <stdio.h>
#include "com_ralsatia_loopstack_LoopStackActivity.h"
#include "com_ralsatia_loopstack_LoopStackAudioLoop.h"
#include "com_ralsatia_loopstack_LoopStackRenderer.h"

#define SAY(...) (fprintf(stderr, __VA_ARGS__), fputc('\n', stderr), fflush(stderr))

static char root[1024], apk[1024];
static int buffer_frames, width, prefs[8];
/* The session is the count of frames recorded since the last fresh start. */
static long recorded;
static int menu_open;
/* Pointer ids that are down, and the codes that the next renders return. */
static unsigned down;
static jint pending[2];
static int npending, next_pending;

static void copy_string(JNIEnv *env, jstring s, char *to, size_t size)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(to, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static FILE *open_quicksave(const char *mode)
{
	char path[1100];
	snprintf(path, sizeof path, "%sloopstack/quicksave", root);
	return fopen(path, mode);
}

JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackActivity_nativeSetRootPath(JNIEnv *env, jclass cls, jstring path)
{
	copy_string(env, path, root, sizeof root);
	SAY("nativeSetRootPath(%s)", root);
}

JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackActivity_nativeSetBufferSize(JNIEnv *env, jclass cls, jint size)
{
	buffer_frames = size;
	SAY("nativeSetBufferSize(%d)", size);
}

JNIEXPORT jint JNICALL Java_com_ralsatia_loopstack_LoopStackActivity_nativeSetPrefs(JNIEnv *env, jclass cls, jint what, jint key)
{
	SAY("nativeSetPrefs(%d, %d)", what, key);
	if (what < 0 || what > 7) return 0;
	jint old = prefs[what];
	prefs[what] = key;
	return old;
}

JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackActivity_nativeOnFreshStart(JNIEnv *env, jclass cls)
{
	recorded = 0;
	SAY("nativeOnFreshStart()");
}

JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackActivity_nativeOnQuickSave(JNIEnv *env, jclass cls)
{
	FILE *f = open_quicksave("w");
	if (f) {
		fprintf(f, "%ld\n", recorded);
		fclose(f);
	}
	SAY("nativeOnQuickSave() %s %ld frames", f ? "wrote" : "could not write", recorded);
}

JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackActivity_nativeOnQuickLoad(JNIEnv *env, jclass cls)
{
	FILE *f = open_quicksave("r");
	if (f) {
		if (fscanf(f, "%ld", &recorded) != 1) recorded = 0;
		fclose(f);
	}
	SAY("nativeOnQuickLoad() %s %ld frames", f ? "read" : "found no quicksave,", recorded);
}

/* 0 is BACK, 1 MENU, 3 SEARCH. BACK closes an open menu and is taken. */
JNIEXPORT jboolean JNICALL Java_com_ralsatia_loopstack_LoopStackActivity_nativeOnSystemKey(JNIEnv *env, jclass cls, jint key)
{
	jboolean taken = JNI_FALSE;
	if (key == 1) {
		menu_open = !menu_open;
		taken = JNI_TRUE;
	} else if (key == 0 && menu_open) {
		menu_open = 0;
		taken = JNI_TRUE;
	}
	SAY("nativeOnSystemKey(%d) = %s", key, taken ? "true" : "false");
	return taken;
}

/* Machines start empty; the root path and the preferences are set apart from them. */
JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackActivity_nativeCreateMachines(JNIEnv *env, jclass cls)
{
	recorded = 0;
	menu_open = 0;
	down = 0;
	npending = next_pending = 0;
	SAY("nativeCreateMachines()");
}

/* Spreads the mono samples in the first half of the buffer over the whole of it as stereo. */
JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackAudioLoop_nativeProcess(JNIEnv *env, jclass cls, jbyteArray buffer)
{
	jsize frames = (*env)->GetArrayLength(env, buffer) / 4;
	jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
	for (jsize i = frames - 1; i >= 0; i--) {
		jbyte lo = b[2 * i], hi = b[2 * i + 1];
		b[4 * i] = b[4 * i + 2] = lo;
		b[4 * i + 1] = b[4 * i + 3] = hi;
	}
	(*env)->ReleaseByteArrayElements(env, buffer, b, 0);
	recorded += frames;
}

JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackRenderer_nativeTouchBegin(JNIEnv *env, jclass cls, jint id, jint x, jint y)
{
	down |= 1u << (id & 31);
	SAY("nativeTouchBegin(%d, %d, %d)", id, x, y);
}

JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackRenderer_nativeTouchWhile(JNIEnv *env, jclass cls, jint id, jint x, jint y)
{
}

/* A tap that ends in the left third starts the latency test; in the right third it asks for the
   key app unless preference 1 says that the key app was found. */
JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackRenderer_nativeTouchEnd(JNIEnv *env, jclass cls, jint id, jint x, jint y)
{
	SAY("nativeTouchEnd(%d, %d, %d)", id, x, y);
	if (!(down & 1u << (id & 31))) return;
	down &= ~(1u << (id & 31));
	if (x < width / 3) {
		pending[0] = 1;
		pending[1] = (jint) (0x80000000u | (unsigned) (2 * buffer_frames));
		npending = 2;
		next_pending = 0;
	} else if (x >= width - width / 3 && prefs[1] != 1) {
		pending[0] = 2;
		npending = 1;
		next_pending = 0;
	}
}

JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackRenderer_nativeInitGraphics(JNIEnv *env, jclass cls, jstring path)
{
	copy_string(env, path, apk, sizeof apk);
	SAY("nativeInitGraphics(%s)", apk);
}

JNIEXPORT void JNICALL Java_com_ralsatia_loopstack_LoopStackRenderer_nativeResize(JNIEnv *env, jclass cls, jint w, jint h)
{
	width = w;
	SAY("nativeResize(%d, %d)", w, h);
}

JNIEXPORT jint JNICALL Java_com_ralsatia_loopstack_LoopStackRenderer_nativeRender(JNIEnv *env, jclass cls)
{
	if (next_pending == npending) return 0;
	jint code = pending[next_pending++];
	SAY("nativeRender() = 0x%x", (unsigned) code);
	return code;
}
