/*
 * Serves recording agent status as JSON for GET /vnnformatv2. Each request runs the fast poll job
 * directly, takes the most recent recording agent send from the config service, attaches any
 * exception from the poll and serialises the result with the vnnformat Gson. Any failure is logged
 * and the plain text ERROR is returned in place of JSON.
 */
package com.elnoto.web.servlet;

import com.elnoto.config.RAConfigService;
import com.elnoto.v2.fastpolling.RecordingAgentFastPoll;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

/**
 * Servlet that returns recording agent info in json format
 */

@WebServlet( urlPatterns = {
        "/vnnformatv2"
})
public class VnnFormatV2Servlet extends HttpServlet {
    private Logger log = CustomLoggerAwareLogger.getLogger(VnnFormatV2Servlet.class);
    // Body sent in place of JSON whenever any step of getJson throws.
    private static String ERROR = "ERROR";

    @Inject
    private RecordingAgentFastPoll fastPoll;
    @Inject
    private RAConfigService configService;


    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        // Status is 200 even when getJson returns ERROR, so callers must check the body.
        httpServletResponse.setStatus(HttpServletResponse.SC_OK);
        httpServletResponse.getWriter().println(getJson());
    }

    private String getJson() {
        try {
            // The Quartz job is run on the request thread outside any scheduler, with a null
            // context; the cast fixes the argument type for that null.
            fastPoll.execute((JobExecutionContext) null);
            // The recent send is read only after the poll has run, and any exception the poll
            // recorded is attached before serialising.
            RecordingAgentV2 raV2 = fastPoll.addExceptionToSendIfThereWasOne(configService.getRecentRASend());
            return GsonUtils.getVnnformatGson().toJson(raV2);
        }catch (Exception e) {
            log.error("There was an error generating JSON",e);
        }
        return ERROR;
    }
}
