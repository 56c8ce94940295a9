/*
 * Reads identity details from Arecont cameras and pushes firmware or a new password to them over
 * plain HTTP with Basic authentication. addDetails polls four query URLs and fills the camera's
 * model, firmware version and MAC address from key=value answers. upgradeFirmware posts the
 * firmware file as multipart form data to an endpoint picked by file extension. changePassword
 * sends the new value as a query parameter and checks that the camera echoes it back. Each call
 * opens its own connections and keeps no state between calls.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class ArecontCameraService implements CameraDetailService, FirmwareUpgradeService {

    private static Logger log = CustomLoggerAwareLogger.getLogger(ArecontCameraService.class.getName());

    /**
     * Each pattern captures everything after 'key=' and any spaces, up to the end of the text it
     * is run on.
     */
    private static final String MODEL_REGEX = "model=\\s*(.*)";
    private static final String FW_VERSION_REGEX = "fwversion=\\s*(.*)";
    private static final String MAKE_REGEX = "make=\\s*(.*)";
    private static final String MAC_REGEX = "mac=\\s*(.*)";

    private static final Pattern modelPattern = Pattern.compile(MODEL_REGEX);
    private static final Pattern fwPattern = Pattern.compile(FW_VERSION_REGEX);
    private static final Pattern makePattern = Pattern.compile(MAKE_REGEX);
    private static final Pattern macPattern = Pattern.compile(MAC_REGEX);

    @Override
    public void addDetails(Camera cam, Credential credential) throws IOException {

        String uname = credential.getUsername();
        String pass = String.valueOf(credential.getProtectedPassword().getPassword());
        String ip = InetAddressUtils.toUriString(cam.getIpAddr());


        // Both start empty, so a key the camera never returns adds nothing to the joined model.
        String make="",model="";
        List<String> urls = new ArrayList<>();
        // Each URL asks for one key, but all four patterns are tried on every answer, so a value
        // found in any response is kept.
        urls.add("http://" + ip + "/get?make");
        urls.add("http://" + ip + "/get?model=releasename");
        urls.add("http://" + ip + "/get?fwversion");
        urls.add("http://" + ip + "/get?mac");

        for(String urlString:urls) {
            URL url = new URL(urlString);
            HttpURLConnection con = (java.net.HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // The Basic credential is rebuilt on every pass as Base64 of the UTF-8 bytes of
            // 'user:password'.
            byte[] message = (uname + ":" + pass).getBytes(Charsets.UTF_8);
            String encoded = DatatypeConverter.printBase64Binary(message);

            con.setRequestProperty("Authorization", "Basic " + encoded);
            // HttpURLConnection throws IOException here for an error status. That ends the whole
            // loop and leaves fields set from earlier URLs in place.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String output;
            StringBuffer response = new StringBuffer();

            // Lines are joined with no separator, so a captured value runs to the end of the whole
            // body, not just its first line.
            while ((output = in.readLine()) != null) {
                response.append(output);
            }

            in.close();

            Matcher modelMatcher = modelPattern.matcher(response);
            Matcher fwMatcher = fwPattern.matcher(response);
            Matcher makeMatcher = makePattern.matcher(response);
            Matcher macMatcher = macPattern.matcher(response);

            if (modelMatcher.find()) {
                model = modelMatcher.group(1);
            }
            if (fwMatcher.find()) {
                log.info("firmware version: " + fwMatcher.group(1));
                cam.setCameraFirmwareVersion(fwMatcher.group(1));
            }
            if (makeMatcher.find()) {
                make = makeMatcher.group(1);
            }
            if (macMatcher.find()) {
                log.info("Mac Addr "+ macMatcher.group(1));
                cam.setMacAddr(macMatcher.group(1));
            }
        }
        // Make and model are joined with no space; for make 'X' and model 'Y' the camera model
        // becomes 'XY'.
        model=make+model;
        cam.setCameraModel(model);
        log.debug("Model: " + model);
    }

    @Override
    public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException {
        String ip = InetAddressUtils.toUriString(camera.getIpAddress());
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams params = httpclient.getParams();
        // Connect and read timeouts are both 30 seconds, given in milliseconds.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpPost httppost = new HttpPost("http://" + ip + "/fwupdate");
        // .av firmware files go to a different endpoint
        if(FilenameUtils.getExtension(filePath).equals("av")){
            log.debug("using new api for .av files");
            httppost = new HttpPost("http://" + ip + "/hwfwupdate");
        }
        // Adds the Basic header up front instead of waiting for a challenge.
        httppost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(camera.getUsername(),camera.getPassword()), Charsets.UTF_8.name(), false));
        File fileToUse = new File(filePath);
        FileBody data=new FileBody(fileToUse);

        // The file goes in a single part named 'data'; copying the entity's content type into a
        // header carries the multipart boundary.
        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("data", data);
        httppost.setEntity(reqEntity);
        httppost.addHeader(reqEntity.getContentType());
        try {
            HttpResponse response = httpclient.execute(httppost);
            // A status of 400 or more aborts before the body is read, so the message holds only
            // the status line.
            if (response.getStatusLine().getStatusCode() >= 400) {
                throw new IOException("Firmware upload rejected by camera: " + response.getStatusLine());
            }
            HttpEntity resEntity = response.getEntity();
            log.info(resEntity);
            log.info(EntityUtils.toString(resEntity));
            EntityUtils.consume(resEntity);
            httpclient.getConnectionManager().shutdown();
        } catch (final NoHttpResponseException noe) {
            // A missing response is only logged, and the method returns normally as if the upload
            // had succeeded.
            log.debug("No http response from camera..wait for few seconds",noe);
        }
    }

    /**
     * Sends GET /set with the current username as the parameter name and the new password as its
     * value, authenticated with the current credentials. Success needs status 200 and a body
     * exactly equal to 'name=value'. For user 'admin' and new value 'p2', the camera must answer
     * 'admin=p2'.
     */
    public boolean changePassword(Camera cam, Credential credential, String newCredential) throws IOException {
        String ip = InetAddressUtils.toUriString(cam.getIpAddr());
        String uname = credential.getUsername();
        String pass = String.valueOf(credential.getProtectedPassword().getPassword());

        try(CloseableHttpClient httpclient = HttpClients.createDefault()){
            URI uri = new URIBuilder()
                    .setScheme("http")
                    .setHost(ip)
                    .setPath("/set")
                    .setParameter(uname,newCredential )
                    .build();
            // the query carries the new password, so it is left out of the log
            log.info("URI is "+uri.getScheme()+"://"+uri.getHost()+uri.getPath());
            HttpGet httpget = new HttpGet(uri);
            // Builds the header from the current credentials, not the new one.
            Header header = new BasicScheme(StandardCharsets.UTF_8).authenticate(new UsernamePasswordCredentials(uname, pass), httpget, null);
            httpget.addHeader(header);

            CloseableHttpResponse response = httpclient.execute(httpget);
            HttpEntity resEntity = response.getEntity();
            log.info(resEntity);
            // The body is read before the status is checked, so it is consumed even on failure.
            String result = EntityUtils.toString(resEntity);

            int responseCode = response.getStatusLine().getStatusCode();

            if((responseCode==200) && (result.equals(uname + "="+ newCredential))){
                log.info("Changing password Successful");
               return true;
            }else
                log.error("Something went wrong!!");
        } catch (URISyntaxException | AuthenticationException e) {
            log.error(e);
        }
        return false;
    }



}
