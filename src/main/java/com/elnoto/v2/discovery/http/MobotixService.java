/*
 * Fetches a Mobotix camera's info page over HTTP with Basic authentication and turns its HTML
 * tables into a map from row label to cell texts. The remaining methods are stateless parsers that
 * pull numbers, percentages, resolutions and durations out of those texts. getAndReturnKeyValMap
 * must run first to produce the strings, and the injected credential lookup is the only state
 * shared across calls.
 */
package com.elnoto.v2.discovery.http;

import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.v2.discovery.ipdevices.MobotixInfo;
import com.elnoto.v2.libraries.discovery.camera.MobotixCamera;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.security.auth.DestroyFailedException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Application-scoped, so a single instance and one credential service serve every camera query.
 */
@Default @ApplicationScoped
public class MobotixService {
    @Inject private Logger log = Logger.getLogger(MobotixInfo.class.getName()+"#"+MobotixService.class.getSimpleName());
    @Inject private CredentialService credentialService;

    private static final String INFO_PATH = "/control/camerainfo";

    /**
     * Throws IllegalStateException before any network traffic when no credential is stored for the
     * camera's address and port.
     */
    public Map<String,List<String>> getAndReturnKeyValMap(MobotixCamera camera) throws IOException, IllegalStateException, URISyntaxException {
        Map<String,List<String>> keyValMap = new HashMap<>();
        URI uri = camera.startURIBuilder().setPath(INFO_PATH).build();

        DeviceCredentialDto credRequest = new DeviceCredentialDto(camera);
        Credential cameraCredentials = credentialService.getCredentials(credRequest);
        if(cameraCredentials == null) {
            throw new IllegalStateException("No password configured for MobotixCamera: "+camera.getIpAddr()+":"+camera.getPort());
        }
        KeyStore.PasswordProtection params = cameraCredentials.getProtectedPassword();
        // The header value is Base64 of "username:password". The password array is read once here
        // and the protection object is then destroyed, so later getPassword calls on it would
        // throw.
        String loginHash = Base64.encodeBase64String((cameraCredentials.getUsername()+":"+String.valueOf(params.getPassword())).getBytes());
        try{
            params.destroy();
        }catch(DestroyFailedException ex){
            log.warn("Failed to destroy Mobotix camera password after using",ex);
        }

        // The timeout is 2 minutes converted to 120000 ms, and because HTTP error statuses are not
        // thrown, an error page is parsed like any other document.
        Document doc = HttpConnection.connect(uri.toURL()).timeout((int)TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES)).ignoreHttpErrors(true)
                .validateTLSCertificates(false).header("Authorization", "Basic "+loginHash).get();

        Elements tables = doc.select("tbody");

        // Each table body starts with no key, so continuation rows that appear before the first
        // labelled row of a table are dropped.
        for(Element t : tables){
            String key = null;
            Elements rows = t.select("tr");
            for(Element row : rows){
                Elements fields = row.select("td");
                // Rows with fewer than two cells, or with an empty second cell, are skipped
                // entirely.
                if(fields.size() < 2 || fields.get(1).text().isEmpty()){ //first or second element of fields is sometimes empty
                    continue;
                }

                // A labelled row starts a new key and its remaining cells become that key's
                // values, while a row with an empty first cell appends all its cells, the empty
                // one included, to the previous key. For example, rows ["Model","M16"] then
                // ["","rev B"] give Model -> ["M16", "", "rev B"], and a repeated label replaces
                // the earlier list.
                if(!fields.get(0).text().isEmpty()){ //first field is not empty, take it as the key
                    key = fields.remove(0).text();
                    keyValMap.put(key, new ArrayList<String>());
                }
                if(key == null) continue;
                for(Element field : fields){
                    keyValMap.get(key).add(field.text());
                }
            }
        }
        return keyValMap;
    }

    /**
     * Returns whole days, truncated: "3 days 04:05:06" sums to 3*86400+4*3600+5*60+6 = 273906
     * seconds, which converts to 3. A bare "04:05:06" gives 0, as does text with no h:m:s part.
     */
    public long stringToUptime(String s){
        long totalSeconds = 0;
        Pattern p = Pattern.compile("(?:(?<days>[0-9]+)\\s(?:.*)\\s)?(?<hours>[0-9]+):(?<minutes>[0-9]+):(?<seconds>[0-9]+)");
        Matcher m = p.matcher(s);
        if(m.find()){
            if(m.group("days") != null){
                totalSeconds += 60*60*24*Integer.parseInt(m.group("days"));
            }
            totalSeconds += 60*60*Integer.parseInt(m.group("hours"));
            totalSeconds += 60*Integer.parseInt(m.group("minutes"));
            totalSeconds += Integer.parseInt(m.group("seconds"));
            return TimeUnit.DAYS.convert(totalSeconds, TimeUnit.SECONDS);
        }
        return 0;
    }

    /**
     * Returns the first run of digits, so "v2.10" gives "2", and returns "0" when the text has no
     * digit.
     */
    public String extractIntegerString(String s){
        Pattern p = Pattern.compile("(?<value>[0-9]+)");
        Matcher m = p.matcher(s);
        if(m.find()){
            return m.group("value");
        }else{
            return "0";
        }
    }

    /**
     * Returns the first decimal-looking token, so "23.5 C" gives "23.5" and ".5" gives ".5"; the
     * result is "0.00" when no digit is present.
     */
    public String extractDoubleString(String s){
        Pattern p = Pattern.compile("(?<value>[0-9]*\\.?[0-9]+)");
        Matcher m = p.matcher(s);
        if(m.find()){
            return m.group("value");
        }else{
            return "0.00";
        }
    }

    /**
     * Each digit run directly followed by % becomes one entry in order, so "12% / 40%" gives
     * [12.0, 40.0], and text with no match gives an empty list.
     */
    public List<Double> extractRates(String s){
        List<Double> output = new ArrayList<>();
        Pattern p = Pattern.compile("(?<value>[0-9]+)%");
        Matcher m = p.matcher(s);
        while(m.find()){
            output.add(Double.parseDouble(m.group("value")));
        }
        return output;
    }

    //parses "<width>x<height>" from the first image property value
    public String extractResolution(List<String> imageProperties){
        // Only the first property is inspected: "Image 1280x960 JPEG" yields "1280x960", while an
        // empty list or a value with no digits-x-digits pair yields "0x0".
        if(imageProperties.size() <= 0){
            return "0x0";
        }
        String property = imageProperties.get(0);
        String output = null;
        Pattern p = Pattern.compile("[^0-9]*(?<width>[0-9]+)x(?<height>[0-9]+)[^0-9]*", Pattern.DOTALL);
        Matcher m = p.matcher(property);
        if(m.find()){
            output = m.group("width")+"x"+m.group("height");
            return output;
        }else{
            return "0x0";
        }

    }

    /**
     * Gives fractional days from the millisecond difference, so 36 hours is 129600000 / 86400000 =
     * 1.5. The result is negative when endDate precedes startDate.
     */
    public double daysBetween(Date startDate, Date endDate) {
        //Determine difference in days
        double diffInMilliSec = endDate.getTime() - startDate.getTime();
        double DiffInDays = diffInMilliSec / (24 * 60 * 60 * 1000);
        return DiffInDays;
    }
}
