/*
 * Gates the command, self-test and secure-mode deactivate endpoints on client certificates when
 * mutual authentication is configured. With mutual authentication off, every request goes down the
 * chain. With it on, a request goes on only if secure sockets are enabled, it arrived over TLS,
 * and its first certificate is stored in the trust store under its subject DN and equals that
 * entry. In every other branch the chain is not invoked, so the request stops at this filter.
 */
package com.elnoto.web.filter;

import com.elnoto.config.ConfigService;
import com.elnoto.libraries.security.truststore.TrustStoreService;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;

import org.apache.log4j.Logger;

@WebFilter(filterName = "ClientAuthenticationFilter", urlPatterns = {"/vnnformatv2", "/command",
    "/SelfTest.jsp", "/HighestLongSocket.jsp", "/secureMode/deactivate"})
public class ClientAuthenticationFilter implements Filter {

  @Inject
  private Logger log;

  @Inject
  private ConfigService configService;

  @Inject
  private TrustStoreService trustStoreService;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {}

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {

    if (configService.isMutualAuth()) {
      if (configService.isSecureSockets() && request.isSecure()) {
        X509Certificate[] certs =
            (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
        if (null != certs && certs.length > 0) {
          log.debug("checking certificates");
          try {
            KeyStore ts = trustStoreService.getTrustStore();
            // The trust store is looked up by subject DN string, so a client certificate with
            // subject "CN=cam1" must have been stored under the alias "CN=cam1".
            if (ts.containsAlias(certs[0].getSubjectDN().getName())) {
              Certificate certificate = ts.getCertificate(certs[0].getSubjectDN().getName());
              // A matching alias alone is not enough: a different certificate that reuses a stored
              // subject fails this equality check and is not passed on.
              if (certs[0].equals(certificate)) {
                chain.doFilter(request, response);
              }
            }
          } catch (KeyStoreException e) {
            log.error("Error checking certificate chain: " + certs);
          }
        } else {
          log.error("No remote certificate provided");
        }
      } else if (!configService.isSecureSockets() && request.isSecure()) {
        log.warn("Mutual Authentication requires SSL. SSL enabled: "
            + Boolean.toString(configService.isSecureSockets()) + ", Request via SSL:"
            + Boolean.toString(request.isSecure()));
      }
    } else {  // Mutual Auth is disabled.  Do NOT challenge for secure mode.
      chain.doFilter(request, response);
    }
  }

  @Override
  public void destroy() {}
}
