package com.cysalio.utils;

import com.cysalio.utils.objects.SmbRetentionObject;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

public class SmbRetentionGrabberUtil {

    private static Logger log = Logger.getLogger(SmbRetentionGrabberUtil.class.getName());

    private List<SmbRetentionObject> startCollection(String shareName, String sharedFolder){

        //creating list object for SmbRetentionObjects
        List<SmbRetentionObject> smbRetentionObjects=new ArrayList<SmbRetentionObject>();
        try {
            //hard coded values for username, password
            String username="administrator";
            String password="<password>";
            String path="smb://"+shareName+sharedFolder;

            //getting authentication to get files
            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication("", username, password);

            //creating SmbFile object for collecting the list of files from a particular folder
            SmbFile smbFile=new SmbFile(path, auth);
            SmbFile[] files=smbFile.listFiles();
            //looping through the files and add them to objects
            for (SmbFile s :files){
                //creating SmbRetentionObject Object
                SmbRetentionObject smbRetentionObject = new SmbRetentionObject(s.createTime(),s.getLastModified(),s.length(),s.getName(),s.getPath());
                smbRetentionObjects.add(smbRetentionObject);
            }
        } catch (MalformedURLException | SmbException e) {
            // URL or SMB errors are logged, and whatever was collected so far is returned,
            // possibly an empty list.
            log.error("Error in getting SMB File Collection", e);
        }

        return smbRetentionObjects;
    }
    public static void main(String[]args){
        SmbRetentionGrabberUtil smbRetentionGrabberUtil=new SmbRetentionGrabberUtil();
        List<SmbRetentionObject> smbRetentionObjects=smbRetentionGrabberUtil.startCollection("203.0.113.10","/share3/");
        for(SmbRetentionObject s:smbRetentionObjects){
            log.info("--> "+s.getCreationTime()+"|"+s.getModTime()+"|"+s.getFileSize()+"|"+s.getFileName()+"|"+s.getFilePath());
        }
    }

}
