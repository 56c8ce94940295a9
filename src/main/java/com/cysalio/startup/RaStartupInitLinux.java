/*
 * Linux start-up hook whose only platform step is pointing java.library.path at a fixed JRE lib
 * directory.
 */
package com.cysalio.startup;

import com.elnoto.platform.os.linux.Linux;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux
@Default
@ApplicationScoped
public class RaStartupInitLinux extends RaStartupInit {
	@Override
	protected void raInitStartup() {
		// Runs after initialize has logged the previous value, so the log shows the path before
		// this override.
		System.setProperty("java.library.path",
				"/opt/elnoto/recorderagent/jre1.7.0_07/lib");
	}
}
