/*
 * Constants pairing an image registry key with the icon path it loads.
 */
package com.pelladex.payments.video;

/**
 * Image keys.
 */
public interface ISharedImages {
	String IMG_FIND_ID = "com.pelladex.ebay.images.find"; //$NON-NLS-1$
	String IMG_FIND_PATH = "icons/search.png"; //$NON-NLS-1$
}
