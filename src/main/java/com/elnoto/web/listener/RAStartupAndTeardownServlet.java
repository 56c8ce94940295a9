/*
 * Extends the shared startup and teardown listener with SNMP trap handling, a credentials
 * migration and an undeploy hook. On startup the parent runs first, then trap listening is set up,
 * Mobotix credentials are migrated from CSV, and a lifecycle listener is added to the Tomcat host.
 * On shutdown the parent runs first and the traps are torn down after it.
 */
package com.elnoto.web.listener;

import com.elnoto.db.deviceconfig.MobotixMigrationService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.security.EncryptionService;
import com.elnoto.platform.tomcat.TomcatUtils;
import com.elnoto.platform.tomcat.listener.UndeployLifecycleListener;
import com.elnoto.v2.discovery.snmp.trap.SnmpTrapSetup;

import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.servlet.annotation.WebListener;

import org.apache.log4j.Logger;

@WebListener
public class RAStartupAndTeardownServlet extends StartupAndTeardownServlet {

  private static Logger log = Logger.getLogger(RAStartupAndTeardownServlet.class.getName());

  @Inject
  private SnmpTrapSetup snmpTrapSetup;

  @Inject
  private EncryptionService encryptionService;

  @Inject
  private MobotixMigrationService mobotixMigrationService;

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    // The parent's initialization runs before any of the steps below, so they can rely on whatever
    // it prepares.
    super.contextInitialized(sce);

    log.debug("----StartupAndTeardownServlet INIT");
    log.debug("Using Resource Path: " + BasicConfig.getResourcePath());

    // Start listening for SNMP traps
    snmpTrapSetup.setUpSnmpTrapsListening();

    // Migrate Mobotix credentials from CSV
    mobotixMigrationService.migrateFromCSV();

    // Add listener for undeploy
    TomcatUtils.getHost().addLifecycleListener(new UndeployLifecycleListener());
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    // The parent teardown runs before the SNMP traps are torn down.
    super.contextDestroyed(sce);
    snmpTrapSetup.tearDownSnmpTraps();
  }
}
