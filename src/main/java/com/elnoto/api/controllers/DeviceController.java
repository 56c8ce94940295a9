package com.elnoto.api.controllers;

import com.elnoto.api.json.DeviceJson;
import com.elnoto.api.json.DeviceListJson;
import com.elnoto.api.json.JsonResponse;
import com.elnoto.db.deviceconfig.DeviceConfigDao;
import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.sql.SQLException;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;

import org.apache.log4j.Logger;

@WebServlet("/device/*")
public class DeviceController extends MultiAddController {
	
	@Inject private Logger log;
	@Inject private CredentialService credentialService;
	@Inject private DeviceConfigDao deviceDao;
	
	@Api
	public JsonResponse addIoTDevice(IoTDeviceCommand cmd) {
		JsonResponse jsonResponse = new JsonResponse();
		try {
			deviceDao.createOrUpdate(cmd.getDeviceDto());
		} catch (SQLException e) {
			// The error details combine the DTO's string form with the SQL message, so the caller
			// can see which device failed.
			String errorDetails = cmd.getDeviceDto() + " - " + e.getMessage();
			log.error("SQLException deviceDao.createOrUpdate for IoT Device",e);
			jsonResponse.setError("Failed to add IoT Device", errorDetails);
		}
		return jsonResponse;
	}

	@Api
	public JsonResponse addMobotixCamera(MobotixCommand cmd) {
		JsonResponse jsonResponse = new JsonResponse();
		try {
			deviceDao.createOrUpdate(cmd.getDeviceDto());
			// Credentials are stored only after createOrUpdate succeeds; an SQLException skips
			// this line.
			credentialService.setCredentials(cmd.getCredentials());
		} catch (SQLException e) {
			String errorDetails = cmd.getDeviceDto() + " - " + e.getMessage();
			log.error("SQLException deviceDao.createOrUpdate for Mobotix Camera",e);
			jsonResponse.setError("Failed to add Mobotix Camera", errorDetails);
		}
		return jsonResponse;
	}
	
	@Api
	public DeviceListJson listDevices(DeviceListCommand cmd) {
		DeviceListJson response = new DeviceListJson();
		// Unlike listDeviceDtos, no checked exception is caught here, so any failure inside
		// listDevices propagates out of the endpoint.
		response.setDevices(deviceDao.listDevices(cmd.getType()));
		return response;
	}
	
	@Api
	public DeviceListJson listDeviceDtos(DeviceListCommand cmd) {
		DeviceListJson response = new DeviceListJson();
		try {
			// This returns the raw DTO rows for the requested type, and a query failure becomes an
			// error response.
			response.setDeviceDtos(deviceDao.list(cmd.getType()));
		} catch (SQLException e) {
			log.error("Failed to list DeviceConfigDto in DeviceConfigDao",e);
			response.setError("Failed to list devices by type", e.getMessage());
		}
		return response;
	}
	
	@Api
	public JsonResponse deleteDevice(DeleteCommand cmd) {
		JsonResponse response = new JsonResponse();
		try {
			deviceDao.delete(cmd.getDevice());
		} catch (SQLException | UnknownHostException e) {
			log.error("Failed to delete device",e);
			response.setError("Unable to Delete", e.getMessage());
		}
		return response;
	}
	
	/**
	 * validate accepts only a DeviceListJson that names a type. InvalidParameterException is a
	 * subclass of IllegalArgumentException, which matches the throws clause. getType relies on
	 * validate having run first.
	 */
	protected static class DeviceListCommand extends Command {
		private DeviceListJson validatedRequest;

		Class<? extends IPDevice> getType() {
			return validatedRequest.getType();
		}
		
		public void validate() throws IllegalArgumentException {
			if( request instanceof DeviceListJson &&
					((DeviceListJson)request).hasType()	)
				validatedRequest = (DeviceListJson) request;
			else
				throw new InvalidParameterException("Invalid DeviceList request, either invalid format or no type given");
		}		
	}
	
	public static class DeleteCommand extends Command {
		private DeviceJson validatedRequest;

		/**
		 * The presence of a device is checked here, at call time, not in validate. The unchecked
		 * InvalidParameterException is outside deleteDevice's catch, so it propagates out of that
		 * endpoint.
		 */
		public DeviceConfigDto getDevice() throws UnknownHostException {
			if( !validatedRequest.hasDevice() )
				throw new InvalidParameterException("No device submitted");
			return validatedRequest.getDeviceDto();
		}
		public void validate() {
			if( request == null || !(request instanceof DeviceJson) ) 
				throw new InvalidParameterException("Invalid device Delete request");
			
			validatedRequest = (DeviceJson) request;
		}		
	}

}
