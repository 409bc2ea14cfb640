package com.ixdanix.spilsdk.utils.images;

/**
 * Callback for a requested image.
 */
public interface ImageLoadCallbacks {

	/**
	 * Called when the image is in the disk cache.
	 *
	 * @param localPath The path of the cached file.
	 * @param id        The id the image was requested with.
	 * @param type      The type the image was requested with.
	 */
	void ImageLoadSuccess(String localPath, int id, String type);

	/**
	 * Called when the image could not be downloaded.
	 *
	 * @param reason The image loader's reason, such as UNKNOWN or IO_ERROR.
	 * @param id     The id the image was requested with.
	 * @param type   The type the image was requested with.
	 */
	void ImageLoadFailed(String reason, int id, String type);
}
