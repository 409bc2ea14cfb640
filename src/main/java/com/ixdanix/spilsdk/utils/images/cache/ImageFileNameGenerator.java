package com.ixdanix.spilsdk.utils.images.cache;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * The file name under which an image URL is kept in the disk cache.
 */
public class ImageFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {

		// TODO issue 7
		return String.valueOf(imageUri.hashCode());
	}
}
