/*
 * Quartz fast-poll job that finds IP devices whose online state changed and DMS entries whose
 * critical Windows services started or stopped, then queues an alert built from only those
 * components. After a full recording-agent run, postRARunPrep stores a minified cache of devices
 * and DMS entries. Each childExecute reads that cache, re-checks it, and changes the cached
 * objects in place. Once the alert is queued, it writes the cache back, so the next run compares
 * against the new states. The job detail, trigger and lock are static, so they are shared by every
 * instance of this class.
 */
package com.elnoto.v2.fastpolling;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.config.RAConfigService;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.v2.discovery.RaDiscoveryClass;
import com.elnoto.v2.discovery.ipdevices.ACDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.CameraInfo;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDeviceStats;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.ServiceService;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

@ApplicationScoped
public class CameraFastPoll extends FastPoll {
	private static Logger log = Logger.getLogger(CameraFastPoll.class.getName());	
	private static JobDetail jobDetail = null;
	private static Trigger trigger = null;
	/**
	 * Lock timeout of 90000 ms, 90 seconds, shared by all runs of this job.
	 */
	private static TimedLock timedLock = new TimedLock(90000L, CameraFastPoll.class.getSimpleName());
	
	@Inject private RaDiscoveryClass raDiscoveryClass;
	@Inject private RAConfigService configService;
	@Inject private CameraInfo cameraInfo;	
	@Inject private ACDeviceInfo acDeviceInfo;
	@Inject private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker;
	@Inject private ServiceService serviceService;
	@Inject private QueueDao queueDao;

	@Override
	protected JobDetail getStaticJobDetail() {
		return jobDetail;
	}

	@Override
	protected void setStaticJobDetail(JobDetail jobDetail) {
		CameraFastPoll.jobDetail = jobDetail;
	}

	@Override
	protected Trigger getStaticTrigger() {
		return trigger;
	}

	@Override
	protected void setStaticTrigger(Trigger trig) {
		// The first trigger set is kept until wipeStaticTrigger clears it; later calls are
		// ignored.
		if (trigger == null) {
			trigger = trig;
		}
	}

	@Override
	protected void wipeStaticTrigger() {
		trigger = null;
	}

	@Override
	protected TimedLock getTimedLock() {
		return timedLock;
	}

	/**
	 * Field names passed to getDeepCopyWithOnlyIdentifier in postRARunPrep; they are kept on the
	 * minified copies along with the identifier.
	 */
	public static String[] dmsExclusion = {"vmsNameFromAgent"};
	public static String[] dmsServiceExclusion = {"serviceName", 
												  "displayName", 
												  "serviceState", 
												  "online", 
												  "isCritical"};
	public static String[] basicDevExclusion = {"ipAddr", "online", "components"};
	public static String[] basicDevStatsExclusion = {"online"};
	
	/**
	 * Set by checkToAlertOnDevices and alertOnDms on each run, then stored back by childExecute
	 * after queueing; they hold the objects changed in place during the run.
	 */
	private Collection<IPDevice> cachedDevices;
	private Collection<Dms> cachedDmsCollection;

	@Override
	protected Long getMillisecondsBetweenPolls() {
		Long secondInterval = configService.getCameraFastAlertIntervalInSeconds();
		
		// Returning null tells the base job not to schedule; otherwise seconds become
		// milliseconds, e.g. 30 gives 30000.
		if (secondInterval == null) {
			return null; /*Shouldn't start if its null*/
		} else {
			Long fastPollCamIntervalMs = secondInterval * 1000;
			return fastPollCamIntervalMs;
		}
		
	}

	@Override
	protected String getStartDateConfigLookup() {
		return "FAST_START_DATE_CAMERA_POLL";
	}
	
	
	public void childExecute(JobExecutionContext jec) throws JobExecutionException {
		try {
			// Both checks run before anything is queued, and each refreshes its cache field as a
			// side effect.
			Collection<IPDevice> devicesToAlertOn = checkToAlertOnDevices();
			Collection<Dms> dmsToAlertOn = alertOnDms();
			if ((devicesToAlertOn != null && !devicesToAlertOn.isEmpty()) || 
				 dmsToAlertOn != null && !dmsToAlertOn.isEmpty()) {
		
				RecordingAgentV2 raShell = configService.getRecentRAShell();
				if (dmsToAlertOn != null && !dmsToAlertOn.isEmpty()) {
					raShell.addComponents(dmsToAlertOn);
				} else {
					log.debug("No DMS to alert on!");
				}
				if (devicesToAlertOn != null && !devicesToAlertOn.isEmpty()) {
					raShell.addComponents(devicesToAlertOn);
				} else  {
					log.debug("No devices to alert on!");
				}
				log.debug("Size of deviceToAlertOn: " + (devicesToAlertOn != null ? devicesToAlertOn.size() : 0));
	
				// The shell from getRecentRAShell carries only the changed components added above,
				// not a full device list.
				raShell.setTimeStamp(DateUtils.getDate()); //Put a timestamp for now
				log.debug(GsonUtils.getPrettyBasicGson().toJson(raShell));
				
				raDiscoveryClass.prepareForJson(raShell);
				log.debug("AFTER PREPARE");
				log.debug(GsonUtils.getPrettyBasicGson().toJson(raShell));
	
				//Actually send to queue
				QueueDto alertToQueue = new QueueDto();
				alertToQueue.setJsonViaObject(raShell);
				alertToQueue.setPriority(1);
				alertToQueue.setQueueDate(new Date());
				// The alert expires 20 * 60 * 1000 = 1,200,000 ms, 20 minutes, after queueing.
				alertToQueue.setExpireDate(new Date((new Date()).getTime() + 20 * 60 * 1000L));
				alertToQueue.setType(QueueDto.AlertType.FAST_CAMERA);
				try {
					queueDao.addToQueue(alertToQueue);
					log.debug("QUEUEING: ");
					log.debug(GsonUtils.getPrettyBasicGson().toJson(alertToQueue));
					if (cachedDevices != null) {
						log.debug("Caching " + cachedDevices.size() + " IPDevices after fastpoll");
					} else {
						log.debug("CachedDevices was null");
					}
					// The cache is saved only after addToQueue succeeds; if it throws SQLException
					// the old states stay cached, so the same change is found again on the next
					// run.
					configService.storeRecentDeviceGrab(cachedDevices);
					configService.storeRecentDmsGrab(cachedDmsCollection);
				} catch (SQLException ex) {
					log.error("", ex);
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Returns null when there is no cached DMS data, otherwise the DMS entries with at least one
	 * critical service whose running state flipped. The cached service objects are updated in
	 * place so the stored cache follows the new state.
	 */
	private Collection<Dms> alertOnDms() {

		Collection<Dms> dmsToAlertOn = new ArrayList<Dms>();
		
		cachedDmsCollection = configService.getRecentDmsGrab();
		if (cachedDmsCollection != null && !cachedDmsCollection.isEmpty()) {
			// The service list is refreshed first so getServiceByName below reports current
			// states.
			serviceService.constructOrRefresh();
			
			for (Dms cachedDms : cachedDmsCollection) {
				boolean alert = false;

				for (WindowsServiceItem cachedService : cachedDms.getComponentsSubtype(WindowsServiceItem.class)) {
					if (!cachedService.isCritical()) {
						continue; 	//Don't do anything with non critical services for now
					}
					String cachedStatus = cachedService.getServiceState(); //should be 'RUNNING' or 'NOT INSTALLED'
					WindowsServiceItem refreshedService = serviceService.getServiceByName(cachedService.getServiceName());
					
					String currentStatus = null;
					
					if (refreshedService != null) {
						currentStatus = refreshedService.getServiceState();
						log.debug("Current status for '" + cachedService.getServiceName() + "' is " + currentStatus);
					}
					// A service no longer found is treated as not installed.
					if (currentStatus == null) {
						currentStatus = "NOT INSTALLED";
					}

					//Only alert when the service started or stopped
					if ((cachedStatus.equals("RUNNING") && !currentStatus.equals("RUNNING")) ||
						(!cachedStatus.equals("RUNNING") && currentStatus.equals("RUNNING"))) {
						//currentStatus DOES NOT MATCH old status
						log.debug("They are different");
						// Only a change into or out of RUNNING alerts: cached RUNNING and current
						// STOPPED alerts, while cached STOPPED and current NOT INSTALLED does not,
						// and its state is left unchanged in the cache.
						cachedService.setServiceState(currentStatus);
						if (refreshedService != null)
							cachedService.setPid(refreshedService.getPid());
						alert = true;
						
					}
				}
				
				if (alert) {
					dmsToAlertOn.add(cachedDms);
				}
			}
			log.debug("Cached services being written to disk:");
			return dmsToAlertOn;
		} else {
			log.debug("No cached DMS in fastpoll");
			return null;
		}
	}
	
	/* 
	 * Saves a minified version of the given RaV2 into the cache.
	 * Devices keep only their identifier, online status and stats; DMS entries keep only
	 * their critical services.
	 */
	@Override
	protected void postRARunPrep(RecordingAgentV2 raV2) {
		Collection<IPDevice> deviceList = raV2.getComponentsSubtype(IPDevice.class, true);
		// A HashSet, so devices equal under IPDevice's equals collapse into one cache entry.
		Collection<IPDevice> minifiedDeviceList = new HashSet<IPDevice>();
		for (IPDevice dev : deviceList) {
			
			// Copies keep the identifier plus ipAddr, online and components; stats and Port
			// children are then removed, and at most the first stats entry is put back with only
			// its online field.
			IPDevice minDevice = Component.getDeepCopyWithOnlyIdentifier(dev, basicDevExclusion);
			Collection<IPDeviceStats> fullDeviceStats = minDevice.getComponentsSubtype(IPDeviceStats.class, true);
			minDevice.removeComponentsbySubtype(IPDeviceStats.class);
			minDevice.removeComponentsbySubtype(Port.class);
			if (fullDeviceStats != null && !fullDeviceStats.isEmpty()) {
				IPDeviceStats minDeviceStats = Component.getDeepCopyWithOnlyIdentifier(fullDeviceStats.iterator().next(), basicDevStatsExclusion);
				minDevice.addComponent(minDeviceStats);
			} 

			minifiedDeviceList.add(minDevice);
		}
		configService.storeRecentDeviceGrab(minifiedDeviceList);
		

		Collection<Dms> dmsList = raV2.getComponentsSubtype(Dms.class, true);
		// Stays null when no DMS has a critical service, so null is stored and alertOnDms later
		// treats it as having no cached DMS.
		Set<Dms> minDmsList = null;
		for (Dms dms : dmsList) {
			Set<WindowsServiceItem> dmsServices = dms.getComponentsSubtype(WindowsServiceItem.class, true);
			
			Dms minDms = Component.getDeepCopyWithOnlyIdentifier(dms, dmsExclusion);
			for (WindowsServiceItem service : dmsServices) {
				// isCritical can be null here, so it is checked before unboxing.
				if (service.isCritical() != null && service.isCritical()) {
					minDms.addComponent((Component)Component.getDeepCopyWithOnlyIdentifier(service, dmsServiceExclusion));
				}
			}
			
			if (!minDms.getComponents().isEmpty()) {
				minDmsList = GeneralUtils.initSet(minDmsList);
				minDmsList.add(minDms);
			}
		}
		
		configService.storeRecentDmsGrab(minDmsList);
	}

	/**
	 * Returns null when nothing is cached, otherwise the cached devices whose online state changed
	 * plus any freshly checked devices that carry events.
	 */
	private Collection<IPDevice> checkToAlertOnDevices() {
		Collection<IPDevice> devicesToAlertOn = new ArrayList<IPDevice>();
		
		log.debug(new Date() + "FASTCAMERA");
		
		this.cachedDevices = configService.getRecentDeviceGrab();
				
		if (cachedDevices != null && !cachedDevices.isEmpty()) {
			
			//This is cheating, but we build the original devices into empty (no online status) devices
			//and then just pass them through the offline check and see what happens!
			Collection<IPDevice> newDeviceRun = new ArrayList<IPDevice>();
			for (IPDevice dev : cachedDevices) {
				log.debug("IPDevice: " + dev.getClass().getSimpleName());
				// Events left from earlier runs are cleared on the cached devices, so those added
				// to this alert carry none.
				dev.clearEvents();
				IPDevice newDev = null;
				if (dev instanceof Camera) {
					// A fresh device holds only the IP address, with pingability reset to null, so
					// the offline check below works it out from scratch. Cached types other than
					// Camera and AccessControlDevice get no fresh copy.
					newDev = new Camera(dev.getIpAddr());
				} else if (dev instanceof AccessControlDevice) {
					newDev = new AccessControlDevice(dev.getIpAddr());
				}
				
				if (newDev != null) {
					newDev.setIsPingable(null);
					newDeviceRun.add(newDev);
				}
			}
			
			for (IPDevice dev : cachedDevices) {
				log.debug(dev.getIpAddr().getHostAddress() + " " + dev.getClass().getSimpleName() + " - " +  dev.getOnline());
			}
			log.debug("New");
			for (IPDevice dev : newDeviceRun) {
				log.debug(dev.getIpAddr().getHostAddress() + " " + dev.getClass().getSimpleName() + " - " + dev.getOnline());
			}

			
			Collection<Camera> ipToCameraMap = new ArrayList<Camera>();
			Collection<AccessControlDevice> ipToACDevMap = new ArrayList<AccessControlDevice>();
			for (IPDevice dev : newDeviceRun) {
				// Matching is on exact class simple name, so subclasses of Camera or
				// AccessControlDevice fall into neither list.
				if (dev.getClass().getSimpleName().equals(Camera.class.getSimpleName())) {
					ipToCameraMap.add((Camera) dev);
				} else if (dev.getClass().getSimpleName().equals(AccessControlDevice.class.getSimpleName())) {
					ipToACDevMap.add((AccessControlDevice) dev);
				}
			}
			
			// Gathers stats for the fresh devices, then determineOnline sets their online state
			// from them; cameras also get firmware-upgrade status.
			Map<InetAddress, Camera> ipToCamMapNewValues = cameraInfo.getStatsNeededForOfflineCheck(ipToCameraMap);
			Map<InetAddress, AccessControlDevice> ipToACMapNewValues = acDeviceInfo.getStatsNeededForOfflineCheck(ipToACDevMap);
			
			ipToCamMapNewValues = cameraInfo.determineOnline(ipToCamMapNewValues);
			ipToACMapNewValues = acDeviceInfo.determineOnline(ipToACMapNewValues);
			
			//Now check to see if there is some firmware upgrade going on
			ipToCamMapNewValues = firmwareUpgradeEventTracker.addFirmwareStatus(ipToCamMapNewValues);
			
			Map<InetAddress, IPDevice> ipToDeviceMapNewValues = new HashMap<InetAddress, IPDevice>();
			if (ipToCamMapNewValues != null) {
				ipToDeviceMapNewValues.putAll(ipToCamMapNewValues);
			}
			if (ipToACMapNewValues != null) {
				// Access-control results are added after cameras, so if both share an IP address
				// the access-control device wins.
				ipToDeviceMapNewValues.putAll(ipToACMapNewValues);
			}

			//Loop through cachedDevices to see if any of them have the wrong 'online' status
			//if they do that means they either just went online or just went offline
			Iterator<IPDevice> devIterator = cachedDevices.iterator();
			while(devIterator.hasNext()) {
				IPDevice cachedDev = devIterator.next();
				log.debug("Device type: "  + cachedDev.getClass().getName());
				// IoT devices are never compared here, because no fresh copy is built for them.
				if (!(cachedDev instanceof IoTDevice)) {
					IPDevice newCameraValues = ipToDeviceMapNewValues.get(cachedDev.getIpAddr());
					// On a change, the cached device takes the new online and pingable values, so
					// the cache later stored reflects them.
					if (!GeneralUtils.nullSafeEquals(newCameraValues.getOnline(), cachedDev.getOnline())) {
						log.debug("ADDING DEVICE TO ALERT BECAUSE ITS STATUS CHANGED: " + cachedDev.getIpAddr().getHostAddress() + " from " + cachedDev.getOnline() + " to " + newCameraValues.getOnline());
						cachedDev.setOnline(newCameraValues.getOnline());
						cachedDev.setIsPingable(newCameraValues.isPingable());
						devicesToAlertOn.add(cachedDev);
					}
					
					//Ok now add in any event
					if (newCameraValues.getEvents() != null) {
						// The fresh device is added as well when it has events, so one IP can
						// appear twice in the alert.
						devicesToAlertOn.add(newCameraValues);
					}
				}
				
			}
			return devicesToAlertOn;
		} else {
			log.info("THERE WERE NO DEVICES BEFORE, NOTHING CAN GO OFFLINE");
			return null;
		}
		
	}
	
	public static void main(String[] args) {
		FileSystemUtils.appendStringToFile("C:/Test.txt", "ll");
	}


	
}
