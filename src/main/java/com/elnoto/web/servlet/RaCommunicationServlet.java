/*
 * Answers GET requests by reading the COMMAND parameter, choosing the matching injected discovery
 * bean and writing that bean's string result back as plain text. Each bean is held as a CDI
 * Instance, so it is resolved only when its command arrives, and a command whose bean cannot be
 * resolved yields null rather than failing the request. Only a missing or empty command produces
 * the error reply.
 */
package com.elnoto.web.servlet;

import com.elnoto.v2.discovery.vms.HoneywellInfo;
import com.elnoto.v2.discovery.vms.alpha.management.NiceManagement;
import com.elnoto.v2.discovery.vms.amag.AmagInfo;
import com.elnoto.v2.discovery.vms.genetec.GenetecInfo;
import com.elnoto.v2.discovery.vms.nicevision.management.NiceVisionNetManagement;
import com.elnoto.v2.discovery.vms.nicevision.recorder.NiceVisionNetRecorder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet("/racommand")
public class RaCommunicationServlet extends HttpServlet {
    private static Logger log = Logger.getLogger(RaCommunicationServlet.class.getName());
    /**
     * Name of the request parameter that selects the handler; values are matched with equals, so
     * case and spelling must be exact.
     */
    private final String COMMANDPARAMLOC = "COMMAND";

    public static final String GENETEC = "GENETEC";
    public static final String AMAG = "AMAG";
    public static final String NICEVISION_MAN = "NICEVISION_MAN";
    public static final String NICEVISION_REC = "NICEVISION_REC";
    public static final String HONEYWELL = "HONEYWELL";
    public static final String ALPHA_NICE = "ALPHA_NICE";
    /**
     * Returned only for a missing or empty command; unknown commands and unresolvable beans return
     * null instead.
     */
    private final String ERRORREPLY = "RACOMMERROR";

    /**
     * Injecting Instance rather than the bean lets the servlet deploy when an implementation is
     * absent; isUnsatisfied is checked before each get() because get() throws when nothing can be
     * resolved.
     */
    @Inject
    private Instance<GenetecInfo> genetecInfo;
    @Inject
    private Instance<AmagInfo> amagInfo;
    @Inject
    private Instance<NiceVisionNetManagement> niceVisionNetManagement;
    @Inject
    private Instance<NiceVisionNetRecorder> niceVisionNetRecorder;
    @Inject
    private Instance<HoneywellInfo> honeywellInfo;
    @Inject
    private Instance<NiceManagement> niceManagement;


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain");
        // PrintWriter.print writes a null result as the text null; try-with-resources closes the
        // writer, which ends the response body.
        try (PrintWriter out = response.getWriter()) {
            String responseString = runCommand(request);
            out.print(responseString);
        }
    }

    private String runCommand(HttpServletRequest request) {
        String command = request.getParameter(COMMANDPARAMLOC);
        log.debug("Command: " + command);
        if (command == null || command.isEmpty()) {
            return ERRORREPLY;
        } else if (command.equals(GENETEC)) {
            if (genetecInfo.isUnsatisfied()) {
                return null;
            }
            // The whole request is passed on, so any parameters other than COMMAND are read by the
            // handler itself.
            return genetecInfo.get().runDBQueries(request);
        } else if (command.equals(AMAG)) {
            if (amagInfo.isUnsatisfied()) {
                return null;
            }
            // The AMAG branch calls MANrunDBQueries, not runDBQueries like the other query
            // branches.
            return amagInfo.get().MANrunDBQueries(request);
        } else if (command.equals(NICEVISION_MAN)) {
            if (niceVisionNetManagement.isUnsatisfied()) {
                return null;
            }
            return niceVisionNetManagement.get().runDBQueries(request);
        } else if (command.equals(NICEVISION_REC)) {
            if (niceVisionNetRecorder.isUnsatisfied()) {
                return null;
            }
            return niceVisionNetRecorder.get().runDBQueries(request);
        } else if (command.equals(HONEYWELL)) {
            if (honeywellInfo.isUnsatisfied()) {
                return null;
            }
            return honeywellInfo.get().runDBQueries(request);
        } else if (command.equals(ALPHA_NICE)) {
            if (niceManagement.isUnsatisfied()) {
                return null;
            }
            // ALPHA_NICE is the one branch that runs the export data API instead of database
            // queries.
            return niceManagement.get().runExportDataApi(request);
        }
        // Reached for any non-empty command that matches none of the constants.
        return null;
    }
}
