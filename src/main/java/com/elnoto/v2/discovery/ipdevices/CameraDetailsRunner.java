/*
 * Runs camera detail collection on worker threads. Each worker looks up the stored credential for
 * its camera, picks a detail service for that camera from the factory, and calls addDetails with
 * that credential, or with empty credentials when none is stored. Failures are logged and the
 * camera is returned either way, so the runner gets back every camera it was handed.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.driver.CameraDetailService;
import com.elnoto.firmwareUpgrade.CameraDetailsFactory;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.platform.BeanHolder;
import com.elnoto.threading.ThreadRunner;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CameraDetailsRunner extends ThreadRunner<Camera> {

    @Override
    protected WorkerThread<Camera> getWorkerThread() {
        return new CameraDetailsThread();
    }
    
    public static class CameraDetailsThread extends WorkerThread<Camera> {
        private Logger log = Logger.getLogger(CameraDetailsThread.class);
        /**
         * Beans are fetched through BeanHolder because the worker is created with new and so
         * receives no container injection; each worker fetches them once, at construction.
         */
        private CredentialService credentialService = BeanHolder.getBean(CredentialService.class);
        private CameraDetailsFactory cameraDetailsFactory = BeanHolder.getBean(CameraDetailsFactory.class);
        
        @Override
        public Camera call() {
            // workObj is the camera inherited from WorkerThread, cast to IPDevice to build the
            // credential lookup request.
            Credential credential = credentialService.getCredentials(new DeviceCredentialDto((IPDevice) workObj));
            CameraDetailService detailService = cameraDetailsFactory.getCameraDetailService(workObj);
            if(credential == null){ //attempt with no password
                log.info("Attempting addDetails without credentials for camera "+workObj);
                try {
                    detailService.addDetails(workObj, credentialService.getEmptyCredentials());
                } catch (IOException e) {
                    log.error("Default password didnt work for the camera "+workObj,e);
                }
            }else{ // there is a password, so try it
                log.info("Attempting addDetail with stored credentials for camera "+workObj);
                try {
                    detailService.addDetails(workObj,credential);
                } catch (IOException ex) {
                    log.error("Exception in addDetails with provided password for camera "+workObj,ex);
                }
            }
            // Returns the same object it was given, carrying whatever details addDetails managed
            // to set.
            return workObj;
        }
        
    }

}
