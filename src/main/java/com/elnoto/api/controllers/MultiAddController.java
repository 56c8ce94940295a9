/*
 * Adds devices through Api methods whose Commands turn an address request into a DeviceConfigDto
 * during validation. A JSON array body is split into its elements, and each one is parsed,
 * validated and run on its own through the base dispatch, so one element's invalid request leaves
 * the others unaffected. Multipart requests and methods without parameters never reach this split.
 */
package com.elnoto.api.controllers;

import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.v2.libraries.discovery.camera.MobotixCamera;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Controller whose methods take one request object or an array of them. For an array the method
 * is called once per element, and the answer is the array of the results in the same order; an
 * invalid element is answered with a JsonResponse error in its place.
 */
public class MultiAddController extends Controller {

	private static final long serialVersionUID = 1L;

	@Override
	protected Object dispatch(Method method, JsonElement json, Type requestType) throws Exception {
		// A single object, a null body or a scalar goes straight to the base handling, so its
		// failures get the usual status codes.
		if(json == null || !json.isJsonArray()) {
			return super.dispatch(method, json, requestType);
		}
		List<Object> results = new ArrayList<>();
		// Example: [{"ip":"a"},{"ip":""}] gives [first result, JsonResponse with error No device
		// address given]; a nested array inside an element fails to parse and gets an error in its
		// slot.
		for(JsonElement element : json.getAsJsonArray()) {
			try {
				results.add(super.dispatch(method, element, requestType));
			} catch(InvalidParameterException | JsonParseException e) {
				results.add(error(e.getMessage()));
			}
		}
		return results;
	}

	/**
	 * Builds the device row for the request.
	 * @throws InvalidParameterException when the request has no usable address
	 */
	private static DeviceConfigDto toDeviceDto(IoTDeviceRequest request, Class<? extends IPDevice> type) {
		// Empty or whitespace-only addresses are rejected before parsing. The parameter type is
		// IoTDeviceRequest, so the camera request, which is a subclass, shares this path.
		if(request == null || request.ip == null || request.ip.trim().isEmpty()) {
			throw new InvalidParameterException("No device address given");
		}
		DeviceConfigDto dto;
		try {
			try {
				dto = new DeviceConfigDto(request.ip.trim());
			} catch(URISyntaxException bareAddress) {
				// a bare address, as MobotixMigrationService reads them: as the host of a URL
				dto = new DeviceConfigDto("http://" + request.ip.trim());
			}
		} catch(Exception e) {
			throw new InvalidParameterException("Invalid device address " + request.ip + ": " + e.getMessage());
		}
		dto.setType(type);
		// Optional values are copied only when present; otherwise DeviceConfigDto keeps its own
		// values.
		if(request.snmpPort != null) {
			dto.setSnmpPort(request.snmpPort);
		}
		if(request.commString != null) {
			dto.setCommString(request.commString);
		}
		if(request.deviceName != null) {
			dto.setDeviceName(request.deviceName);
		}
		return dto;
	}

	/**
	 * JSON request to add an IoT device: its address, SNMP port, read community and name.
	 */
	public static class IoTDeviceRequest {
		/**
		 * The fields are private and set by Gson reflection; the enclosing class reads them
		 * directly.
		 */
		private String ip;
		private Integer snmpPort;
		private String commString;
		private String deviceName;
	}

	/**
	 * JSON request to add a Mobotix camera: as for an IoT device, plus its credentials.
	 */
	public static class MobotixRequest extends IoTDeviceRequest {
		private String username;
		private String password;
	}

	/**
	 * Adds an IoT device.
	 */
	public static class IoTDeviceCommand extends Command<IoTDeviceRequest> {
		/**
		 * Filled by validate, so it stays null until the Controller has validated the command.
		 */
		private DeviceConfigDto deviceDto;

		public DeviceConfigDto getDeviceDto() {
			return deviceDto;
		}

		@Override
		public void validate() {
			// Calling super.validate first guarantees that validatedRequest is set before it is
			// read.
			super.validate();
			deviceDto = toDeviceDto(validatedRequest, IoTDevice.class);
		}
	}

	/**
	 * Adds a Mobotix camera and its credentials.
	 */
	public static class MobotixCommand extends Command<MobotixRequest> {
		private DeviceConfigDto deviceDto;
		private DeviceCredentialDto credentials;

		public DeviceConfigDto getDeviceDto() {
			return deviceDto;
		}

		public DeviceCredentialDto getCredentials() {
			return credentials;
		}

		@Override
		public void validate() {
			super.validate();
			deviceDto = toDeviceDto(validatedRequest, MobotixCamera.class);
			try {
				// The credentials are built from a camera made from the validated device row, then
				// given the request's username and password, which are null if the request leaves
				// them out.
				credentials = new DeviceCredentialDto(new MobotixCamera(deviceDto));
			} catch(Exception e) {
				throw new InvalidParameterException("Invalid Mobotix camera " + deviceDto + ": " + e.getMessage());
			}
			credentials.setUsername(validatedRequest.username);
			credentials.setPassword(validatedRequest.password);
		}
	}
}
