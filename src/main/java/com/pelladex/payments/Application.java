/*
 * Starts the program: the environment dialog comes first, and the workbench opens on Perspective
 * only if the dialog is confirmed with OK. stop closes a running workbench from any thread.
 */
package com.pelladex.payments;

import com.pelladex.payments.dialogs.EnviromentDialog;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Avvio del programma: selezione dell'ambiente di lavoro, poi il workbench con la vista di esportazione
 */
public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			// Cancelling the dialog ends the program with a normal exit and no workbench.
			if (new EnviromentDialog(null).open() != Window.OK) {
				return IApplication.EXIT_OK;
			}
			int ret = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return Perspective.ID;
				}
			});
			// A restart requested from the workbench is passed on to the platform; any other
			// return code is a normal exit.
			return ret == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			// Runs on every path, including the early exit and exceptions.
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			// syncExec runs the close on the UI thread, which workbench calls require, and waits
			// for it to finish.
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
