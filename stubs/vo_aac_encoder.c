/*
 * Stand-in JNI for com.sinaapp.bashell.VoAACEncoder (stubs/): hands on to Debian's libvo-aacenc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <vo-aacenc/voAAC.h>
#include <vo-aacenc/cmnMemory.h>

typedef struct {
	VO_AUDIO_CODECAPI api;
	VO_HANDLE h;
	VO_U8 out[8192];
} enc_t;

static VO_MEM_OPERATOR mem = { cmnMemAlloc, cmnMemFree, cmnMemSet, cmnMemCopy, cmnMemCheck, cmnMemCompare, cmnMemMove };
static VO_CODEC_INIT_USERDATA user = { VO_IMF_USERMEMOPERATOR, &mem };

#define ENC(p) ((enc_t *)(intptr_t)(p))
#define FN(name) JNICALL Java_com_sinaapp_bashell_VoAACEncoder_##name

JNIEXPORT jlong FN(New)(JNIEnv *env, jclass cls, jint sampleRate, jint bitRate, jshort channels, jshort adts)
{
	enc_t *e = calloc(1, sizeof(enc_t));
	AACENC_PARAM p = { sampleRate, bitRate, channels, adts };
	voGetAACEncAPI(&e->api);
	if (e->api.Init(&e->h, VO_AUDIO_CodingAAC, &user) != VO_ERR_NONE
			|| e->api.SetParam(e->h, VO_PID_AAC_ENCPARAM, &p) != VO_ERR_NONE) {
		if (e->h)
			e->api.Uninit(e->h);
		free(e);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "vo-aacenc init failed");
		return 0;
	}
	return (jlong)(intptr_t)e;
}

JNIEXPORT jbyteArray FN(Encode)(JNIEnv *env, jclass cls, jlong ptr, jbyteArray pcm)
{
	enc_t *e = ENC(ptr);
	VO_CODECBUFFER in = { 0 }, out = { 0 };
	VO_AUDIO_OUTPUTINFO info = { 0 };
	jbyte *buf = (*env)->GetByteArrayElements(env, pcm, NULL);
	jbyteArray r;
	in.Buffer = (VO_PBYTE)buf;
	in.Length = (*env)->GetArrayLength(env, pcm);
	out.Buffer = e->out;
	out.Length = sizeof(e->out);
	e->api.SetInputData(e->h, &in);
	if (e->api.GetOutputData(e->h, &out, &info) != VO_ERR_NONE)
		out.Length = 0;
	(*env)->ReleaseByteArrayElements(env, pcm, buf, JNI_ABORT);
	r = (*env)->NewByteArray(env, out.Length);
	(*env)->SetByteArrayRegion(env, r, 0, out.Length, (jbyte *)e->out);
	return r;
}

JNIEXPORT void FN(Del)(JNIEnv *env, jclass cls, jlong ptr)
{
	ENC(ptr)->api.Uninit(ENC(ptr)->h);
	free(ENC(ptr));
}
