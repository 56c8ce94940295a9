package com.cysalio.utils;

import com.elnoto.config.RAConfigService;
import com.elnoto.db.queue.QueueDao;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.discovery.RaDiscoveryClass;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.net.InetAddress;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@ApplicationScoped
@Default
public class FirmwareUpgradeEventTracker {
   private static Logger log = CustomLoggerAwareLogger.getLogger(FirmwareUpgradeEventTracker.class.getName());

   private ConcurrentHashMap<String , ConcurrentLinkedQueue<Events>> eventsMap;
   private ConcurrentHashMap <String, String> firmwareMap;
   private ConcurrentLinkedQueue<Events> raEvents;
   
   @Inject private RAConfigService configService;
   @Inject private RaDiscoveryClass raDiscoveryClass;
   @Inject private QueueDao dao;
   
   @PostConstruct
   private void init(){
	   eventsMap = new ConcurrentHashMap<>();
	   firmwareMap = new ConcurrentHashMap<>();
	   raEvents = new ConcurrentLinkedQueue<>();
   }

   /**
    * Empties all three collections; the collection instances themselves are kept.
    */
   public void initLogger() {
	   eventsMap.clear();
	   firmwareMap.clear();
	   raEvents.clear();
   }

   public String getFirmwareVersion(IPDevice component) {
      // Keyed by InetAddress.getHostAddress(). Returns null when no version was recorded.
      return firmwareMap.get(component.getIpAddr().getHostAddress());
   }
   public String getFirmwareVersion(String ip) {
      return firmwareMap.get(ip);
   }
   public void setFirmwareVersion(IPDevice component, String version) {
      firmwareMap.put(component.getIpAddr().getHostAddress(), version);
   }
   
   public ConcurrentHashMap<String , ConcurrentLinkedQueue<Events>> getEventsMap() {
	   return eventsMap;
   }
   
   public boolean hasEvents(IPDevice component) {
	   // Linear scan with the same outcome as containsKey on the host address.
	   for(String ip : eventsMap.keySet()) {
		   if(ip.equals(component.getIpAddr().getHostAddress()))
			   return true;
	   }
	   return false;
   }
   
   public boolean hasRAEvents() {
	   return raEvents.size() > 0;
   }
   
   /**
    * Add an event for a component.
    * 
    * @param component The component to add the event to
    * @param event A 'Firmware Events' instance
    * @deprecated Use {@link #addEvent(CFUMEvents, Long)}
    */
   @Deprecated
   @SuppressWarnings("unused")
   private void addEventForComponent(IPDevice component, Events event) {	   
	   ConcurrentLinkedQueue<Events> queue = eventsMap.get(component.getIpAddr().getHostAddress());
	   if(queue == null) {
		   queue = new ConcurrentLinkedQueue<>();
		   eventsMap.put(component.getIpAddr().getHostAddress(), queue);
	   }
	   queue.add(event);
   }
   
   /**
    * Job events go to the RA queue with the job id as event id and a fixed priority of "error". No
    * device is involved.
    */
   public void addEvent(CFUMEvents event, Long jobId) {
	   addEventForRA(new Events(event.getEventName(), jobId.toString(), "error"));
   }
   
   /**
    * Add an event for a component.
    * 
    * @param component The component to add the event to
    * @param event A 'Firmware Events' instance
    */
   public void addEvent(IPDevice component, Events event) {
	   // Device events need a component; RA-wide events use the CFUMEvents/jobId overload.
	   if(component == null) {
		   throw new InvalidParameterException("No component provided, see FirmwareUpgradeEventTracker#addEvent(CFUMEvents event, Long jobId)");
	   }
	   try {
		   // Device events go to the fast-poll queue, not to eventsMap. Only these two exception
		   // types are logged and dropped; any other propagates.
		   dao.addToFastPollQueue(component, event);
	   } catch (InvalidParameterException | NullPointerException e) { 
		   log.error("Failed to add event to Queue",e);
	   }
   }
   
   /**
    * Add an event for a component.
    * 
    * @param component The component to add the event to
    * @param event An event from the enumeration 'CFUMEvents'
    * @param eventId The event Id
    * @param priority The event priority
    * @see CFUMEvents
    */
   public void addEvent(IPDevice component, CFUMEvents event, String eventId, String priority) {
	   // A null component fails here with NullPointerException, before addEvent's
	   // InvalidParameterException check.
	   log.debug("Adding Event - device="+component.getIpAddr().getHostAddress() + ", event="+event.name() + ", id="+eventId + ", priority="+priority);
	   addEvent(component, new Events().asFirmwareEvents(event, eventId, priority));
   }
   
   /**
    * Add an event for a component.
    * @param component The component to add the event to
    * @param throwable An Exception/Throwable to categorize into the 
    * category of events and add to the listener
    * @param eventId The event Id
    * @param priority The event priority
    */
   public void addEvent(IPDevice component, Throwable throwable, String eventId, String priority) {
	   log.debug("Adding Event - device="+component.getIpAddr().getHostAddress() + ", exception="+throwable + ", id="+eventId + ", priority="+priority);
	   addEvent(component, new Events().asFirmwareEvents(throwable, eventId, priority));
   }
   
   private void addEventForRA(Events event) {
	   raEvents.add(event);
   }
   
   public Map<InetAddress, Camera> addFirmwareStatus(Map<InetAddress, Camera> ipToCameraMap) {
	  // Queues delivered to a camera are removed from eventsMap, matched by host address.
	  // The same map instance is returned.
	  for(Map.Entry<InetAddress, Camera> entry : ipToCameraMap.entrySet()) {
		  String ip = entry.getKey().getHostAddress();
		  ConcurrentLinkedQueue<Events> events = eventsMap.get(ip);
		  if(events != null) {
			  entry.getValue().addAllEvents(events);
			  entry.getValue().setCameraFirmwareVersion(getFirmwareVersion(ip));
			  eventsMap.remove(ip);
		  }
	  }
	  return ipToCameraMap;
   }
   
   public void addFirmwareStatus(Camera camera) {
	   // Events are attached but stay in eventsMap. The value is null when the device has no
	   // queue.
	   Collection<Events> events = eventsMap.get(camera.getIpAddr().getHostAddress());
	   camera.addAllEvents(events);
	   camera.setCameraFirmwareVersion(getFirmwareVersion(camera.getIpAddr().getHostAddress()));
   }
}
