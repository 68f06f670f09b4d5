/*
 * Checks that the activator's image registry serves the find icon at its 16-pixel width.
 */
package com.pelladex.ebay.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelladex.payments.TestSupport;
import com.pelladex.payments.video.ISharedImages;

import org.junit.jupiter.api.Test;

class EbayActivatorTest {

	@Test
	void theFindIconIsInTheImageRegistry() {
		// Touching DISPLAY runs TestSupport's static setup, which creates the activator that
		// getDefault returns.
		TestSupport.DISPLAY.getClass();
		assertEquals(16, EbayActivator.getDefault().getImageRegistry().get(ISharedImages.IMG_FIND_ID).getBounds().width);
	}
}
