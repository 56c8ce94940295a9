/*
 * Contract for a single start-up hook that takes no arguments and returns no result.
 */
package com.cysalio.startup;

/**
 * The application's own start-up steps, run once by StartupAndTeardownServlet when the web
 * application starts.
 */
public interface StartupInit {

	void initialize();

}
