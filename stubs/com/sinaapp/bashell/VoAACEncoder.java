/*
 * Stand-in for the outside class com.sinaapp.bashell.VoAACEncoder, which no registry serves: the
 * members DecoderEx calls, handed on to Debian's libvo-aacenc through stubs/vo_aac_encoder.c.
 */
package com.sinaapp.bashell;

public class VoAACEncoder {
	static {
		System.loadLibrary("VoAACEncoder");
	}
	private static native long New(int sampleRate, int bitRate, short channels, short adts);
	private static native byte[] Encode(long ptr, byte[] pcm);
	private static native void Del(long ptr);

	private long c_ptr = 0;

	/**
	 * bitRate in bits a second; adts 1 puts an ADTS header before each frame.
	 */
	public void Init(int sampleRate, int bitRate, short channels, short adts) {
		Uninit();
		c_ptr = New(sampleRate, bitRate, channels, adts);
	}

	/**
	 * pcm holds 16-bit little-endian samples, 1024 a channel; gives the encoded frame, empty when
	 * none is ready.
	 */
	public byte[] Enc(byte[] pcm) {
		return Encode(c_ptr, pcm);
	}

	public void Uninit() {
		long ptr = c_ptr;
		c_ptr = 0;
		if (ptr != 0)
			Del(ptr);
	}
}
