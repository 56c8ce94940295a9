/*
 * Collects the distinct storage roots that hold recording or archive data for a set of cameras, by
 * walking every stream of every camera and merging both of its drive sets into one result.
 */
package com.elnoto.v2.discovery.vms.retention;

import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class VmsRetentionUtils 
{
   private static Logger log = Logger.getLogger(VmsRetentionUtils.class.getName());
   
   /**
    *  This function returns a list of drive letters that have recording
    *  or archive for the given set of cameras
    * 
    * @param ipToCameraMap Camera Map
    * @return                      List of Drive Letters
    */
   public static Set<FileRootPath> getDriveLetters(Map<InetAddress, Camera> ipToCameraMap)
   {
      // A HashSet drops duplicates, so a drive shared by several streams, or used for both
      // recording and archive, appears once; an empty map yields an empty set.
      Set<FileRootPath> driveList = new HashSet<FileRootPath>();

      List<Camera> camList = new ArrayList<Camera>(ipToCameraMap.values());
      for (Camera camera : camList)
      {
         // Null cameras and cameras without a stream list are skipped instead of failing the whole
         // scan.
         if (camera != null && camera.getStreams() != null)
         {
            for (Stream stream : camera.getStreams())
            {
               Set<FileRootPath> recDrives = stream.getRecordingDriveLetters();
               Set<FileRootPath> arcDrives = stream.getArchiveDriveLetters();
               // Either drive set may be null on a stream, so each is merged only when present.
               if (recDrives != null)
                  driveList.addAll(recDrives);
               if (arcDrives != null)
                  driveList.addAll(arcDrives);
            }
         }
      }

      return driveList;
   }
}
