/*
 * asr_core: the natives of jni.velmevan.asr.Cfg and Core, handing on to pocketsphinx.
 * A Cfg handle is a cmd_ln_t, a Core handle a ps_decoder_t.
 */
#include <jni.h>
#include <stdint.h>
#include <pocketsphinx.h>
#include <sphinxbase/ckd_alloc.h>

#define CFG(p) ((cmd_ln_t *)(intptr_t)(p))
#define PS(p) ((ps_decoder_t *)(intptr_t)(p))
#define FN(cls, name) JNICALL Java_jni_velmevan_asr_##cls##_##name

/* Runs expr with s the UTF-8 of js (NULL for a null js), then releases s. */
#define WITH_STR(env, js, s, expr) do { \
	const char *s = (js) ? (*env)->GetStringUTFChars(env, js, NULL) : NULL; \
	expr; \
	if (s) (*env)->ReleaseStringUTFChars(env, js, s); \
} while (0)

static void throwState(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), msg);
}

JNIEXPORT jlong FN(Cfg, New)(JNIEnv *env, jclass cls)
{
	return (jlong)(intptr_t)cmd_ln_parse_r(NULL, ps_args(), 0, NULL, FALSE);
}

JNIEXPORT void FN(Cfg, Del)(JNIEnv *env, jclass cls, jlong ptr)
{
	cmd_ln_free_r(CFG(ptr));
}

JNIEXPORT void FN(Cfg, SetBoolean)(JNIEnv *env, jclass cls, jlong ptr, jstring key, jboolean val)
{
	WITH_STR(env, key, k, cmd_ln_set_boolean_r(CFG(ptr), k, val));
}

JNIEXPORT void FN(Cfg, SetInt)(JNIEnv *env, jclass cls, jlong ptr, jstring key, jint val)
{
	WITH_STR(env, key, k, cmd_ln_set_int_r(CFG(ptr), k, val));
}

JNIEXPORT void FN(Cfg, SetFloat)(JNIEnv *env, jclass cls, jlong ptr, jstring key, jdouble val)
{
	WITH_STR(env, key, k, cmd_ln_set_float_r(CFG(ptr), k, val));
}

JNIEXPORT void FN(Cfg, SetString)(JNIEnv *env, jclass cls, jlong ptr, jstring key, jstring val)
{
	WITH_STR(env, key, k, WITH_STR(env, val, v, cmd_ln_set_str_r(CFG(ptr), k, v)));
}

JNIEXPORT jboolean FN(Cfg, Exists)(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
	jboolean r;
	WITH_STR(env, key, k, r = cmd_ln_exists_r(CFG(ptr), k) != 0);
	return r;
}

JNIEXPORT jboolean FN(Cfg, GetBoolean)(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
	jboolean r;
	WITH_STR(env, key, k, r = cmd_ln_boolean_r(CFG(ptr), k));
	return r;
}

JNIEXPORT jint FN(Cfg, GetInt)(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
	jint r;
	WITH_STR(env, key, k, r = cmd_ln_int_r(CFG(ptr), k));
	return r;
}

JNIEXPORT jdouble FN(Cfg, GetFloat)(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
	jdouble r;
	WITH_STR(env, key, k, r = cmd_ln_float_r(CFG(ptr), k));
	return r;
}

JNIEXPORT jstring FN(Cfg, GetString)(JNIEnv *env, jclass cls, jlong ptr, jstring key)
{
	const char *r;
	WITH_STR(env, key, k, r = cmd_ln_str_r(CFG(ptr), k));
	return r ? (*env)->NewStringUTF(env, r) : NULL;
}

JNIEXPORT jlong FN(Core, New)(JNIEnv *env, jclass cls, jlong cfg)
{
	ps_decoder_t *ps = ps_init(CFG(cfg));
	if (!ps)
		throwState(env, "ps_init failed");
	return (jlong)(intptr_t)ps;
}

JNIEXPORT void FN(Core, Del)(JNIEnv *env, jclass cls, jlong ptr)
{
	ps_free(PS(ptr));
}

JNIEXPORT void FN(Core, Reset)(JNIEnv *env, jclass cls, jlong ptr, jlong cfg)
{
	if (ps_reinit(PS(ptr), CFG(cfg)) < 0)
		throwState(env, "ps_reinit failed");
}

JNIEXPORT jboolean FN(Core, LoadDic)(JNIEnv *env, jclass cls, jlong ptr, jstring fdict)
{
	jboolean r;
	WITH_STR(env, fdict, d, r = ps_load_dict(PS(ptr), d, NULL, NULL) == 0);
	return r;
}

/* fmt: 1 adds the JSGF file ctx, 2 the language model file ctx, 0 selects and -1 removes search name. */
JNIEXPORT jboolean FN(Core, SetGram)(JNIEnv *env, jclass cls, jlong ptr, jstring name, jstring ctx, jint fmt)
{
	int r = -1;
	WITH_STR(env, name, n, WITH_STR(env, ctx, c, switch (fmt) {
		case 1: r = ps_set_jsgf_file(PS(ptr), n, c); break;
		case 2: r = ps_set_lm_file(PS(ptr), n, c); break;
		case 0: r = ps_set_search(PS(ptr), n); break;
		case -1: r = ps_unset_search(PS(ptr), n); break;
	}));
	return r == 0;
}

/* name was the utterance id of older pocketsphinx, which no longer takes one. */
JNIEXPORT jboolean FN(Core, Start)(JNIEnv *env, jclass cls, jlong ptr, jstring name)
{
	return ps_start_utt(PS(ptr)) == 0;
}

JNIEXPORT jboolean FN(Core, Stop)(JNIEnv *env, jclass cls, jlong ptr)
{
	return ps_end_utt(PS(ptr)) == 0;
}

JNIEXPORT jboolean FN(Core, InSpeech)(JNIEnv *env, jclass cls, jlong ptr)
{
	return ps_get_in_speech(PS(ptr)) != 0;
}

JNIEXPORT jint FN(Core, Proc)(JNIEnv *env, jclass cls, jlong ptr, jshortArray audio, jint off, jint size,
		jboolean proc_only, jboolean full_utt)
{
	jshort *buf = (*env)->GetShortArrayElements(env, audio, NULL);
	int r = ps_process_raw(PS(ptr), buf + off, size, proc_only, full_utt);
	(*env)->ReleaseShortArrayElements(env, audio, buf, JNI_ABORT);
	return r;
}

JNIEXPORT jstring FN(Core, Hyp)(JNIEnv *env, jclass cls, jlong ptr)
{
	int32 score;
	const char *hyp = ps_get_hyp(PS(ptr), &score);
	return hyp ? (*env)->NewStringUTF(env, hyp) : NULL;
}

JNIEXPORT jstring FN(Core, Lookup)(JNIEnv *env, jclass cls, jlong ptr, jstring word)
{
	char *ph;
	jstring r;
	WITH_STR(env, word, w, ph = ps_lookup_word(PS(ptr), w));
	r = ph ? (*env)->NewStringUTF(env, ph) : NULL;
	ckd_free(ph);
	return r;
}
