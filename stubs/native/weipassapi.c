/*
 * Stand-in for the native library weipassapi (cn.zenvavan.plugin.ZenvaVanPlugin), which is
 * outside code that can't be had. It turns data bytes into 16-bit PCM tones: each bit is one
 * tone of BIT_MS milliseconds at ZenvaVanPlugin.sampleRate, MARK_HZ for 1 and SPACE_HZ for 0,
 * lowest bit first, after a lead-in tone of LEAD_MS.
 */
#include <jni.h>
#include <math.h>

#define BIT_MS 10
#define LEAD_MS 50
#define MARK_HZ 4000.0
#define SPACE_HZ 2000.0
#define LEAD_HZ 1000.0
#define AMPLITUDE 16000.0

static jint sample_rate(JNIEnv *env, jclass cls) {
	jfieldID field = (*env)->GetStaticFieldID(env, cls, "sampleRate", "I");
	return field ? (*env)->GetStaticIntField(env, cls, field) : 44100;
}

static jsize tone(jshort *out, jsize at, jsize count, double hz, jint rate) {
	for (jsize i = 0; i < count; i++)
		out[at + i] = (jshort) (AMPLITUDE * sin(2.0 * M_PI * hz * i / rate));
	return at + count;
}

JNIEXPORT void JNICALL Java_cn_zenvavan_plugin_ZenvaVanPlugin_wnfcInit(JNIEnv *env, jclass cls) {
}

JNIEXPORT jshortArray JNICALL Java_cn_zenvavan_plugin_ZenvaVanPlugin_wnfcEncodeData2PCM(
		JNIEnv *env, jclass cls, jbyteArray data) {
	if (data == NULL)
		return NULL;
	jint rate = sample_rate(env, cls);
	jsize len = (*env)->GetArrayLength(env, data);
	jsize lead = rate * LEAD_MS / 1000, bit = rate * BIT_MS / 1000;
	jsize total = lead + len * 8 * bit;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	jshortArray result = (*env)->NewShortArray(env, total);
	jshort *out = (*env)->GetShortArrayElements(env, result, NULL);
	jsize at = tone(out, 0, lead, LEAD_HZ, rate);
	for (jsize i = 0; i < len; i++)
		for (int b = 0; b < 8; b++)
			at = tone(out, at, bit, ((bytes[i] >> b) & 1) ? MARK_HZ : SPACE_HZ, rate);
	(*env)->ReleaseShortArrayElements(env, result, out, 0);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return result;
}
