package com.ixdanix.spilsdk.utils.images.cache;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/**
 * The file name under which an image URL is kept in the disk cache: the URL's MD5 digest, so that every URL gets a
 * short name of the letters and digits that the disk cache accepts, and the same URL finds its file again.
 */
public class ImageFileNameGenerator extends Md5FileNameGenerator {
}
