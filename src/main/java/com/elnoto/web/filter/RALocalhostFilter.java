/*
 * Applies the filtering inherited from LocalhostFilter to the listed pages and paths, adding no
 * behaviour of its own.
 */
package com.elnoto.web.filter;

import javax.servlet.annotation.WebFilter;

@WebFilter(
    filterName = "LocalhostFilter",
    urlPatterns = {
        "/hist.jsp",
        "/GC.jsp",
        "/restart.jsp",
        "/FastCam.jsp",
        "/vnnformatv2.jsp",
        "/SecureMode.jsp",
        "/secureModeLocal/*",
        "/deactivate",
        "/SelfTest.jsp",
        "/manager/*",
    })
public class RALocalhostFilter extends LocalhostFilter {
}
