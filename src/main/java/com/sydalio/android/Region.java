package com.sydalio.android;

/**
 * Where a text that came from an entry is shown on screen, in pixels.
 */
final class Region {
	/**
	 * Key of the entry whose text is shown in this area.
	 */
	final String key;
	final int x;
	final int y;
	final int width;
	final int height;

	Region(String key, int x, int y, int width, int height) {
		this.key = key;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
