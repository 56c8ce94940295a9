/*
 * Sends the alert listing command over a StorStac CLI session and scans the text it returns into
 * alert records. Parsing works on tokens: each "Name" header starts a record, and the fields are
 * read in a fixed column order.
 */
package com.elnoto.v2.discovery.storstac;

import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacAlert;

import cysalio.jcli.CLI;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class StorStacAlertInfo 
{

    private static Logger log = Logger.getLogger(StorStacAlertInfo.class.getName());
    public StorStacAlertInfo()
    {
        
    }
    
    public List<StorStacAlert> getStorStacAlerts(CLI cli)
    {
        String alerts;
        
        // Requests every alert; leading junk is stripped from the reply before scanning.
        alerts = cli.sendCommand(cli, "alert display show=all");
        alerts = ParseTools.removeJunkFromBeginning(alerts);
        
        List<StorStacAlert> alertList = new ArrayList<StorStacAlert>();
        
        try {
            Scanner scan = new Scanner(alerts);
            
            while(scan.hasNext()) {
                String read = scan.next();
                
                // A "Name" token marks a table header. The rest of that header line is skipped,
                // and the next eleven whitespace-separated tokens fill the fields in column order,
                // so each field is taken as exactly one token.
                if(read.equals("Name")) {
                    StorStacAlert alertToAdd = new StorStacAlert();
                    
                    scan.nextLine();
                    alertToAdd.Name = ParseTools.FixIssues(scan.next()); 
                    alertToAdd.SourceType = scan.next();
                    alertToAdd.SourceName = scan.next();
                    alertToAdd.Type = scan.next();
                    alertToAdd.Severity = scan.next();
                    alertToAdd.SetAt = ParseTools.FixIssues(scan.next());
                    alertToAdd.AckAt = scan.next();
                    alertToAdd.autoClear = scan.next();
                    alertToAdd.emailSent = scan.next();
                    alertToAdd.Description = ParseTools.FixIssues(scan.next());
                    alertToAdd.Details = ParseTools.FixIssues(scan.next());
                    
                    alertList.add(alertToAdd);
                }
            }
            
            scan.close();
            
        } catch (Exception e)
        {
            // malformed output: keep the alerts parsed so far
        }
        
        
            
        return alertList;
    }
}
