package com.elnoto.web.filter;

import com.elnoto.config.ConfigService;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;

/*
 * Lets registration requests through only over HTTPS when secure sockets are enabled and mutual
 * authentication is not, so that registration can complete without a client certificate.
 */
@WebFilter(filterName = "SecureModeRegistrationFilter", urlPatterns = {"/secureMode/register/*"})
public class RegistrationFilter implements Filter {

  @Inject
  private ConfigService configService;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {}

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    // If any condition fails, the chain is not continued. The registration endpoint is then never
    // reached, and this filter writes no response.
    if (configService.isSecureSockets() && request.isSecure() && !configService.isMutualAuth()) {
      chain.doFilter(request, response);
    }
  }

  @Override
  public void destroy() {}
}
