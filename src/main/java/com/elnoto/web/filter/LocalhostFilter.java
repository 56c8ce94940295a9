/*
 * Passes a request down the filter chain only when its remote address parses as a loopback
 * address; any other request gets 403 and the chain is not called.
 */
package com.elnoto.web.filter;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Lets only clients on this machine (loopback addresses) through; any other client gets 403.
 * The paths are set by the subclass's mapping.
 */
public class LocalhostFilter implements Filter {

	private static Logger log = Logger.getLogger(LocalhostFilter.class);

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (isLoopback(request.getRemoteAddr())) {
			chain.doFilter(request, response);
		} else {
			log.warn("Refused non-local client " + request.getRemoteAddr());
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/**
	 * @param address the client's IP address as text (no name lookup is made)
	 */
	static boolean isLoopback(String address) {
		try {
			return address != null && !address.isEmpty() && InetAddress.getByName(address).isLoopbackAddress();
		} catch (IOException e) {
			return false;
		}
	}
}
