/*
 * Hands out a connected NiceVisionManager for the discovery code. It caches the first successful
 * connection and limits failed tries. Because the bean is application scoped, both the cached
 * connection and the attempt counter last across calls for the life of the application. Only the
 * injected TCP implementation is ever tried.
 */
package com.elnoto.v2.discovery.vms.nicevision;

import com.elnoto.libraries.utils.ValidationUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Windows @Default @ApplicationScoped
public class NiceVisionSqlFactory
{
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NiceVisionSqlFactory.class.getName());
    
    private NiceVisionManager detectedConnection;
    private int connectionAttempts;
    
    @Inject private NiceVisionTcpSql tcpSql;
    
    public NiceVisionManager detectSqlConnection(final String instanceName, final String uri)
    {
    	// An invalid URI returns null at once and does not count as an attempt.
    	if(!ValidationUtils.validateURI(uri)) {
    		log.error(uri + " is not a valid URI");
    		return null;
    	}

    	log.info("Detected Conn was " + detectedConnection + " on attempt#" + connectionAttempts);
        if (detectedConnection != null) {
            // If we have already detected a sql connection go ahead and return it
            return detectedConnection;
        } else {
            // Attempts 1 through 5 each try a connection; from the sixth call on, null comes back
            // without contacting the server, until a restart.
            if (connectionAttempts >= 5) {
                // Stop trying after five failed connection attempts
                return detectedConnection;
            } else {
                log.debug("Attempting connection to NiceVision");
                // Counted before connecting, so a thrown exception also uses up an attempt.
                connectionAttempts++;

                try {
                    if (tcpSql.initConnection(instanceName, uri)) {
                        log.info("TCP NiceVision Connected");
                        detectedConnection = tcpSql;
                        return tcpSql;
                    } else {
                        log.info("No NiceVision Connection Detected");
                    }
                } catch (Exception e) {
                    log.error("Something went wrong in NiceVision SQL detection", e);
                }
            }
        }
        // Reached after a failed or exceptional attempt, when detectedConnection is still null.
        return detectedConnection;
    }
}
