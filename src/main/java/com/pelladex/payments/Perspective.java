/*
 * Lays out the only page: the editor area is hidden, and the export view is shown as a standalone
 * view with no title, taking the whole page.
 */
package com.pelladex.payments;

import com.pelladex.payments.views.ExportPaymentsView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {
	public static final String ID = "com.pelladex.payments.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(ExportPaymentsView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
	}
}
