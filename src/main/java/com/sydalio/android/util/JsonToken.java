package com.sydalio.android.util;

/**
 * The structural tokens a reader can be told to expect.
 */
public enum JsonToken {
	/**
	 * Only these two exist; expect treats anything but BEGIN_OBJECT as END_OBJECT.
	 */
	BEGIN_OBJECT,
	END_OBJECT
}
