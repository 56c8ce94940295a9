/*
 * Carries out secure-mode actions chosen by the path segment after /secureModeLocal/. POST can
 * turn off secure sockets, schedule an SSL restart, install an uploaded certificate or change the
 * subject name and issue a new self-signed certificate. GET can download a PEM signing request or
 * rebuild the key and trust stores. Every action works on the shared config, key store and trust
 * store services, and most end by redirecting to SecureMode.jsp; an unrecognised segment gets 404.
 */
package com.elnoto.web.servlet;

import com.elnoto.config.ConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.security.keystore.KeyStoreService;
import com.elnoto.libraries.security.truststore.TrustStoreService;
import com.elnoto.security.SSLService;
import com.elnoto.viakoolibraries.utils.RestartService;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Logger;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Secure mode actions. Uses the request path to complete
 * different actions
 */
@WebServlet( urlPatterns = {
        "/secureModeLocal/*"
})
public class SecureModeLocalServlet extends HttpServlet {

    @Inject
    private ConfigService configService;
    @Inject
    private Logger log;

    // 1024 * 1024 = 1,048,576 bytes, used both as the in-memory threshold for each upload part and
    // as the cap on the whole upload request.
    private final int MAX_SIZE = 1024 * 1024; // 1 MB

    @Inject
    private SSLService  sslService;

    @Inject
    private KeyStoreService keyStoreService;

    @Inject
    private TrustStoreService trustStoreService;

    @Inject
    private RestartService restartService;

    /**
     * Method used to determine what keyword runs
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Requires a path after the mapping: for /secureModeLocal/restartSSL getPathInfo gives
        // /restartSSL, and substring(1) drops the slash to leave restartSSL; a bare trailing slash
        // leaves an empty string, which falls to the 404 default.
        String cmd = req.getPathInfo().substring(1);
        switch (cmd) {
            case "deactivate":
                deactivate(req, resp);
                break;
            case "restartSSL":
                restart(req, resp);
                break;
            case "installCertificate":
                installCertificate(req, resp);
                break;
            case "setSubjectName":
                setSubjectName( req, resp);
                break;
            default:
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                break;
        }
    }

    // Acts only when subname is non-empty and differs from the common name of the current
    // certificate, so repeating the same name does no work; either way the browser is redirected
    // back.
    private void setSubjectName( HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String subName = req.getParameter("subname");
        log.debug("called setSubjectName: \"" + subName + "\"");


        if (subName != null && !subName.isEmpty() &&
                !keyStoreService.getCurrentCertificateCommonName().equals(subName)) {
            // The new name is stored before getCertAttributes is called, so the attributes used
            // for the new self-signed certificate are read after the change.
            configService.setSubjectName(subName);
            try {
                keyStoreService.setCertificate(keyStoreService.getSelfSigned(configService.getCertAttributes()));
            } catch (CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException |
                     KeyStoreException | InvalidKeySpecException | NoSuchProviderException | OperatorCreationException e) {
                // The failure is only logged; the redirect below still runs and the page shows no
                // error.
                log.error("Error generating certificate", e);
            }
        }
        resp.sendRedirect("/SecureMode.jsp");
    }

    private void restart(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The restart runs on its own thread so this request can send its redirect first.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The one-second wait gives the redirect time to reach the client before SSL
                    // restarts.
                    Thread.sleep(1000);
                    sslService.restart(true);
                } catch (Exception e) {
                    log.error("Error restarting SSL", e);
                }
            }
        });
        // shutdown lets the queued task finish and then lets the executor's thread end, so no
        // thread is left behind per request.
        executor.shutdown();

        resp.sendRedirect("/restartssl.jsp");
    }

    /**
     * Method used to determine what keyword runs
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String cmd = req.getPathInfo().substring(1);
        switch (cmd) {
            case "getSigningRequest":
                getSigningRequest(req, resp);
                break;
            case "regenerateKeys":
                regenerateKeys(req, resp);
                break;
            default:
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                break;
        }
    }

    private void deactivate(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // The mode parameter must be present; any value other than ssl_deactivate leaves the
        // configuration unchanged and only redirects.
        if (request.getParameter("mode").equals("ssl_deactivate")) {
            configService.setSecureSockets(false);
        }
        response.sendRedirect("/SecureMode.jsp");
    }

    // Builds a signing request from the key store using the configured certificate attributes and
    // streams it PEM-encoded under a CERTIFICATE REQUEST header; if that fails the error is logged
    // and the body stays empty.
    private void getSigningRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(ContentType.APPLICATION_OCTET_STREAM.getMimeType());

        try {
            Writer writer = response.getWriter();
            PemObject pemObject = new PemObject("CERTIFICATE REQUEST", keyStoreService.getSigningRequest(configService.getCertAttributes()).getEncoded());
            PemWriter pemWriter = new PemWriter(writer);
            pemWriter.writeObject(pemObject);
            pemWriter.close();
            writer.flush();
        } catch (CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException |
                 KeyStoreException | NoSuchProviderException | InvalidKeySpecException
                | OperatorCreationException e) {
            log.error("Could not get signing request", e);
        }
    }

    private void installCertificate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String message = "";
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                DiskFileItemFactory factory = new DiskFileItemFactory();
                // Parts up to MAX_SIZE stay in memory and larger ones go to the temp directory,
                // but setSizeMax below rejects any request over the same limit, so parseRequest
                // throws and the user sees Upload Failed.
                factory.setSizeThreshold(MAX_SIZE);
                factory.setRepository(new File(BasicConfig.tempDirName()));

                ServletFileUpload upload = new ServletFileUpload(factory);

                // maximum allowed size of the whole request
                upload.setSizeMax(MAX_SIZE);

                List fileItems = upload.parseRequest(request);
                for (Object fileItem : fileItems) {
                    FileItem fi = (FileItem) fileItem;
                    // Form fields are skipped; every file part is parsed as one certificate.
                    if (!fi.isFormField()) {
                        CertificateFactory certificateFactory = new CertificateFactory();
                        Certificate certificate = certificateFactory.engineGenerateCertificate(fi.getInputStream());
                        // Each file part replaces the key store chain with a one-certificate
                        // chain, so with several files the last one wins, while each is also added
                        // to the trust store under the cn=localhost alias.
                        keyStoreService.setCertificateChain(new Certificate[]{certificate});
                        // The cast requires the uploaded certificate to be X.509; any other type
                        // throws and is reported through the catch below.
                        trustStoreService.addCertificate("cn=localhost", ((X509Certificate) certificate));
                    }
                }
                // SSL is restarted inline only when it is already active, so the new certificate
                // takes effect without turning SSL on.
                if (sslService.active()) {
                    sslService.restart(true);
                }
                message = "Installed Successfully";
            } catch (Exception ex) {
                log.error("Error parsing certificate", ex);
                message = "Upload Failed due to " + ex.getMessage();
            }
        } else {
            log.error("No Certificate in request");
            message = "No Certificate Found";
        }
        // The outcome text is HTML-escaped with escapeHtml4 and passed to the page as the message
        // query parameter.
        response.sendRedirect("/SecureMode.jsp?message=" + StringEscapeUtils.escapeHtml4(message));
    }

    // Takes the subject name from the name parameter, then rebuilds the key store before the trust
    // store; errors are logged and the redirect happens regardless.
    private void regenerateKeys(HttpServletRequest request, HttpServletResponse response) throws IOException {
        configService.setSubjectName(request.getParameter("name"));
        try {
            keyStoreService.initializeKeyStore();
            trustStoreService.initializeTrustStore();
        } catch (GeneralSecurityException | OperatorCreationException e) {
            log.error("Error regenerating keys: ", e);
        }
        response.sendRedirect("/SecureMode.jsp");
    }
}
