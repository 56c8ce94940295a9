/*
 * Picks the implementation at call time: Windows gets the Windows service, and every other OS gets
 * the Linux one.
 */
package com.cysalio.utils;

import com.cysalio.utils.linux.UdpCameraServiceLinux;
import com.cysalio.utils.windows.UdpCameraServiceWindows;

import org.apache.commons.lang3.SystemUtils;

public class UdpCameraServiceFactory {
    public static UdpCameraService getInstance(){
        
        if(SystemUtils.IS_OS_WINDOWS){
            return new UdpCameraServiceWindows();
        }
        return new UdpCameraServiceLinux();
    }
}
