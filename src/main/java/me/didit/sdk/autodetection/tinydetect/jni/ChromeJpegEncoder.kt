package me.didit.sdk.autodetection.tinydetect.jni

import android.graphics.Bitmap

/**
 * JNI bridge to the JPEG encoder in the native tinydetect library.
 */
object ChromeJpegEncoder {
	/**
	 * Runs on first use of the object, so the library is loaded before any external encoder call
	 * binds.
	 */
	init {
		System.loadLibrary(TINYDETECT_LIBRARY)
	}

	/** Encodes [bitmap] as JPEG bytes at the given quality. */
	fun encode(bitmap: Bitmap, quality: Int): ByteArray = nEncodeBitmap(bitmap, quality)

	/** Encodes raw RGBA bytes of a [width] x [height] image as JPEG. */
	fun encodeRgba(rgba: ByteArray, width: Int, height: Int, quality: Int): ByteArray =
		nEncodeRgba(rgba, width, height, quality)

	@JvmStatic
	private external fun nEncodeBitmap(bitmap: Bitmap, quality: Int): ByteArray

	@JvmStatic
	private external fun nEncodeRgba(rgba: ByteArray, width: Int, height: Int, quality: Int): ByteArray
}
