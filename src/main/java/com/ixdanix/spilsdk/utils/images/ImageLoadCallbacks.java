package com.ixdanix.spilsdk.utils.images;

/**
 * Callback for a requested image.
 */
public interface ImageLoadCallbacks {
	// TODO issue 7
}
