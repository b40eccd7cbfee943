/*
 * Shared sample rate for the audio classes, plus native functions from the weipassapi library
 * loaded at class initialization.
 */
package cn.zenvavan.plugin;

public final class ZenvaVanPlugin {
	public static int sampleRate = 44100;

	/**
	 * 将数据转换成音频
	 */
	public static native short[] wnfcEncodeData2PCM(byte[] data);

	public static native void wnfcInit();

	static {
		System.loadLibrary("weipassapi");
	}
}
