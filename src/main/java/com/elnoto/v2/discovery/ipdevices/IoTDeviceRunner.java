/*
 * Polls IoT devices over SNMP on a pool of worker threads and records what each device reports.
 * For each device, the worker asks OidDao for the OIDs in the device's OID groups and issues one
 * SNMP get per OID. Attribute-type results become properties through propertyMissing, and other
 * results become numeric states. Reachability is then decided from whether at least one OID
 * returned a non-blank value.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.db.oid.OidDao;
import com.elnoto.db.oid.OidDto;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.BeanHolder;
import com.elnoto.threading.ThreadRunner;
import com.elnoto.v2.discovery.snmp.SnmpService;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
import com.elnoto.viakoolibraries.utils.RuntimeService;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Variable;

public class IoTDeviceRunner extends ThreadRunner<IoTDevice> {
	
	public IoTDeviceRunner() {
		setPoolSize(10);
		setThreadTimeout(5, TimeUnit.MINUTES);
		setPoolTimeout(20, TimeUnit.MINUTES);
	}
	
	@Override
	protected WorkerThread<IoTDevice> getWorkerThread() {
		return new IoTDeviceThread();
	}
	
	public static class IoTDeviceThread extends WorkerThread<IoTDevice> {
		private Logger log = Logger.getLogger(IoTDeviceThread.class);
		/**
		 * The worker is created with new rather than injected, so its collaborators are looked up
		 * from BeanHolder when the worker is constructed.
		 */
		private SnmpService snmpService = BeanHolder.getBean(SnmpService.class);
		OidDao oidDao = BeanHolder.getBean(OidDao.class);
		private IoTDeviceInfo ioTDeviceInfo = BeanHolder.getBean(IoTDeviceInfo.class);
		
		private static final String LOG_NAME = "IoT Runner ";

		@Override
		public IoTDevice call() {
			RuntimeService runtimeService = new RuntimeService();
			// The timer is keyed by LOG_NAME plus the device text, so printTime and closeTimer
			// must be given the same string to find it.
			runtimeService.startTimer(LOG_NAME + workObj);
			
			log.info("collecting info on iot device: " + workObj);	

			// Starts false and is set to true only when some OID returns a non-blank value; it
			// then drives checkIfReachable.
			Boolean oidWorkedFlag = false;
			
			for (OidDto oid : oidDao.getOidList(workObj.getOidGroups())) {
				try {
					Variable res = snmpService.getSnmpDetails(workObj.getSnmpRequest(oid.getOid()));
					// A null, empty or whitespace-only result counts as no answer: it is logged
					// and leaves the flag unchanged.
					if ((res != null) && !(res.toString().trim().equals(""))){
						oidWorkedFlag = true;
						if(oid.getAttr_perf() == OidDto.FieldType.ATTRIBUTE) {
							workObj.propertyMissing(oid.getObject_descriptor(), res.toString());
						} else {
							log.debug("Adding new State: " + oid.getObject_descriptor() + "/" + res);
							try {
								// Performance values are stored as whole numbers through toLong. A
								// variable type that can't convert throws
								// UnsupportedOperationException, which is reported as an event so
								// the remaining OIDs are still polled.
								workObj.addState(new ValueDescState(oid.getObject_descriptor(),"DEVICE",res.toLong() + "",oid.getPerf_unit()));
							} catch (UnsupportedOperationException e) {
								RockonTracker.addEvent(new Events("Invalid SNMP syntax","8675309","info","Could not cast " + oid.getObject_descriptor() + "/" + res + "to a number"));
							}
						}
					} else {
						log.error("No results returned from snmp get for oid=" + oid.getOid() + " on device=" + workObj);
					}
				} catch (IOException | NullPointerException e) {					
					log.error("Exception collecting SNMP data for oid=" + oid.getOid() + " on device=" + workObj,e);					
				}
			}
			
			// Runs once, after every OID has been tried, so a single answering OID is enough to
			// pass true.
			ioTDeviceInfo.checkIfReachable(workObj,oidWorkedFlag);
			
			log.info(runtimeService.printTime(LOG_NAME + workObj, "Finished collection"));
			
			runtimeService.closeTimer(LOG_NAME + workObj);
			// Returns the same device object that was filled in above.
			return workObj;
		}
		
	}
}
