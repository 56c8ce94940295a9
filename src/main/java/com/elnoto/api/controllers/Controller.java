/*
 * Routes each GET or POST by its path segment to a public Api method found by reflection, then
 * turns the request into that method's Command argument. The steps run in a fixed order: find the
 * method, read the body or multipart parts into the request type, create the Command, set request
 * and validatedRequest, call beforeValidate, validate and the Validation methods, then invoke.
 * Failures raised as InvalidParameterException or JsonParseException become a 400, any other
 * exception a 500, and an unknown name a 404. One static gson both reads requests and writes every
 * answer.
 */
package com.elnoto.api.controllers;

import com.elnoto.api.json.JsonResponse;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidParameterException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Base of the API servlets. A GET or POST to {@code <servlet path>/<name>} calls the subclass's
 * public {@link Api} method {@code name}. A {@link Command} argument is built from the JSON body
 * (or, for a multipart request, from its parts, one per field of the request type) and validated
 * first; the method's result is written as JSON. An invalid request is answered with a
 * {@link JsonResponse} error.
 */
public class Controller extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(Controller.class);

	/** Folder in the work directory that keeps uploaded files until they are used. */
	private static final String UPLOAD_DIR = "uploads";

	/**
	 * Acts only when writing: RecordingAgentV2 and IPDevice values, including their subclasses,
	 * are written through GsonUtils.getVnnformatGson, while reading them uses gson's default
	 * reflection.
	 */
	private static final JsonSerializer<Object> VNNFORMAT =
			(src, type, context) -> GsonUtils.getVnnformatGson().toJsonTree(src);

	/**
	 * Static and shared by every servlet and thread; ClassAdapter writes Class values as their
	 * full name, e.g. java.lang.String.
	 */
	private static final Gson gson = new GsonBuilder()
			.registerTypeHierarchyAdapter(Class.class, new ClassAdapter())
			.registerTypeHierarchyAdapter(RecordingAgentV2.class, VNNFORMAT)
			.registerTypeHierarchyAdapter(IPDevice.class, VNNFORMAT)
			.create();

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handle(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handle(req, resp);
	}

	private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Object result;
		int status = HttpServletResponse.SC_OK;
		// Strips the leading slash, so /getDevices gives getDevices. /a/b gives a/b, which names
		// no method and yields a 404, and a request with no path info gives an empty name.
		String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		Method method = findApiMethod(name);
		if(method == null) {
			status = HttpServletResponse.SC_NOT_FOUND;
			result = error("Unknown API method: " + name);
		} else {
			// InvalidParameterException and JsonParseException, which includes Gson's syntax
			// errors for malformed JSON, pass their message to the caller with a 400; any other
			// exception is only logged, and the caller gets a generic message with a 500.
			try {
				result = dispatch(method, req);
			} catch(InvalidParameterException | JsonParseException e) {
				log.debug("Invalid request for " + name, e);
				status = HttpServletResponse.SC_BAD_REQUEST;
				result = error(e.getMessage());
			} catch(Exception e) {
				log.error("Exception in API method " + name, e);
				status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				result = error("Failed to execute " + name);
			}
		}
		// Status, content type and encoding are set before getWriter, because the writer's
		// encoding is fixed once it is obtained; every outcome, errors included, is written as
		// JSON.
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		resp.getWriter().write(gson.toJson(result));
	}

	private Method findApiMethod(String name) {
		// getMethods lists only public methods, inherited ones included; a method without Api or
		// with two or more parameters is never routed.
		for(Method method : getClass().getMethods()) {
			if(method.getName().equals(name) && method.isAnnotationPresent(Api.class)
					&& method.getParameterCount() <= 1) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Builds the method's argument from the request and calls it.
	 */
	protected Object dispatch(Method method, HttpServletRequest req) throws Exception {
		if(method.getParameterCount() == 0) {
			return invoke(method);
		}
		Class<?> commandType = method.getParameterTypes()[0];
		Type requestType = getRequestType(commandType);
		// Multipart requests skip dispatch(Method, JsonElement, Type), so subclasses that override
		// it, such as MultiAddController, never see them.
		if(isMultipart(req)) {
			return run(method, fromParts(req, requestType));
		}
		String body = IOUtils.toString(req.getReader());
		// A missing or blank body becomes null, so the Command gets a null request, and the
		// default validate answers 400 unless beforeValidate supplies a request.
		JsonElement json = body == null || body.trim().isEmpty() ? null : JsonParser.parseString(body);
		return dispatch(method, json, requestType);
	}

	/**
	 * Parses the JSON as the request type and calls the method with the validated Command.
	 */
	protected Object dispatch(Method method, JsonElement json, Type requestType) throws Exception {
		// When the request type could not be resolved, the body is ignored and the request is
		// null.
		Object request = json == null || requestType == null ? null : gson.fromJson(json, requestType);
		return run(method, request);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object run(Method method, Object request) throws Exception {
		// Command is used raw because T is only known at run time. The Command needs a no-argument
		// constructor, which may be private thanks to setAccessible; a Command without one ends in
		// a 500.
		Class<?> commandType = method.getParameterTypes()[0];
		Constructor<?> constructor = commandType.getDeclaredConstructor();
		constructor.setAccessible(true);
		Command command = (Command) constructor.newInstance();
		command.request = request;
		// The parsed request is copied in only when the subclass has no validatedRequest of its
		// own; otherwise the request was parsed as that field's type, and validate is expected to
		// fill the field.
		if(getOwnRequestField(commandType) == null) {
			command.validatedRequest = request;
		}
		// The order matters: beforeValidate may supply a request, and validate may derive values
		// that the Validation methods and the Api method then read.
		command.beforeValidate();
		command.validate();
		runValidations(command);
		return invoke(method, command);
	}

	private Object invoke(Method method, Object... args) throws Exception {
		// Unwraps the method's own exception, so an InvalidParameterException thrown inside an Api
		// method still reaches handle as a 400; an Error stays wrapped and ends in a 500.
		try {
			return method.invoke(this, args);
		} catch(InvocationTargetException e) {
			if(e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * Calls the Command's {@link Validation} methods.
	 * @throws InvalidParameterException for the first that fails
	 */
	private static void runValidations(Command<?> command) throws IllegalAccessException {
		// Walks from the concrete class up to Command, leaving Command out, and takes declared
		// methods so private ones count too.
		for(Class<?> type = command.getClass(); type != Command.class; type = type.getSuperclass()) {
			for(Method method : type.getDeclaredMethods()) {
				Validation validation = method.getAnnotation(Validation.class);
				if(validation == null) {
					continue;
				}
				method.setAccessible(true);
				Object value;
				try {
					value = method.invoke(command);
				} catch(InvocationTargetException e) {
					// An InvalidParameterException keeps its message; any other failure becomes an
					// InvalidParameterException that names the method, so it too is answered with
					// 400.
					if(e.getCause() instanceof InvalidParameterException) {
						throw (InvalidParameterException) e.getCause();
					}
					throw new InvalidParameterException("Invalid request, " + method.getName() + " failed: " + e.getCause());
				}
				// With VALUE only a Boolean true passes, so false, null or the string true fail.
				// Any other validator string, the default included, passes every non-null result,
				// even false.
				boolean valid = Validation.VALUE.equals(validation.validator()) ? Boolean.TRUE.equals(value) : value != null;
				if(!valid) {
					throw new InvalidParameterException("Invalid request, " + method.getName() + " failed validation");
				}
			}
		}
	}

	/**
	 * The type the request is parsed as: that of the Command subclass's own {@code validatedRequest}
	 * field, otherwise its type argument of Command; null when there is neither.
	 */
	static Type getRequestType(Class<?> commandType) {
		Field field = getOwnRequestField(commandType);
		// A field the subclass declares itself takes precedence over the type argument, and
		// getGenericType keeps generics such as List<Foo>.
		if(field != null) {
			return field.getGenericType();
		}
		// Example: for A extends Command<FooRequest>, the loop sees Command<FooRequest> at A and
		// returns FooRequest. For B<T> extends Command<T> with C extends B<FooRequest>, it reaches
		// Command<T> at B, whose argument is a type variable, and returns null. A raw Command
		// superclass is not a ParameterizedType, so it also ends in null.
		for(Class<?> type = commandType; type != Command.class; type = type.getSuperclass()) {
			Type superType = type.getGenericSuperclass();
			if(superType instanceof ParameterizedType && ((ParameterizedType) superType).getRawType() == Command.class) {
				Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
				return argument instanceof Class || argument instanceof ParameterizedType ? argument : null;
			}
		}
		return null;
	}

	private static Field getOwnRequestField(Class<?> commandType) {
		// The loop bound leaves out Command's own field, so only a field redeclared by a subclass
		// is found, the most derived first.
		for(Class<?> type = commandType; type != Command.class; type = type.getSuperclass()) {
			for(Field field : type.getDeclaredFields()) {
				if(field.getName().equals("validatedRequest")) {
					return field;
				}
			}
		}
		return null;
	}

	private static boolean isMultipart(HttpServletRequest req) {
		// Checks the prefix ignoring case, so multipart/form-data; boundary=x matches.
		return req.getContentType() != null && req.getContentType().toLowerCase().startsWith("multipart/");
	}

	/**
	 * Builds the request from a multipart request: each part sets the request type's field of the
	 * same name. A File field gets the uploaded file, kept in the work directory; other fields are
	 * parsed from the part's JSON.
	 */
	private static Object fromParts(HttpServletRequest req, Type requestType) throws Exception {
		// A parameterized or unresolved request type cannot be built field by field, so the
		// request is answered with 400.
		if(!(requestType instanceof Class)) {
			throw new InvalidParameterException("This method does not take a multipart request");
		}
		Class<?> type = (Class<?>) requestType;
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object request = constructor.newInstance();
		for(Part part : req.getParts()) {
			Field field;
			try {
				// getDeclaredField looks only at fields the request type itself declares, not at
				// those of its superclasses; parts with no such field are skipped.
				field = type.getDeclaredField(part.getName());
			} catch(NoSuchFieldException e) {
				log.debug("Ignoring multipart part " + part.getName() + " for " + type.getSimpleName());
				continue;
			}
			field.setAccessible(true);
			// A File field receives the saved upload. Any other field's part is read as UTF-8 JSON
			// of the field's generic type, e.g. the job part of FirmwareRequest as a
			// FirmwareUpgradeDto.
			if(field.getType() == File.class) {
				field.set(request, saveUpload(part));
			} else {
				try(InputStream in = part.getInputStream()) {
					field.set(request, gson.fromJson(IOUtils.toString(in, StandardCharsets.UTF_8), field.getGenericType()));
				}
			}
		}
		return request;
	}

	private static File saveUpload(Part part) throws IOException {
		// The folder name is appended without a separator, so the work directory value must end
		// with one for uploads to land inside it.
		File dir = new File(BasicConfig.getWorkDir() + UPLOAD_DIR);
		dir.mkdirs();
		String submitted = part.getSubmittedFileName();
		// Keeps only the last path element of the submitted name, so dir/fw.bin gives fw.bin; when
		// no name was submitted, the part name is used.
		String name = submitted == null || submitted.isEmpty() ? part.getName() : Paths.get(submitted).getFileName().toString();
		// createTempFile adds a unique number, e.g. upload123-fw.bin, so equal names never
		// collide. It also creates the empty file, which is why the copy must replace an existing
		// file.
		File file = File.createTempFile("upload", "-" + name, dir);
		try(InputStream in = part.getInputStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/**
	 * A JsonResponse holding the error.
	 */
	protected static JsonResponse error(String message) {
		// The returned response has worked set to false and no details.
		JsonResponse response = new JsonResponse();
		response.setError(message);
		return response;
	}

	/**
	 * Writes a Class as its name and reads it back by name.
	 */
	private static class ClassAdapter extends TypeAdapter<Class<?>> {
		@Override
		public void write(JsonWriter out, Class<?> value) throws IOException {
			if(value == null) {
				out.nullValue();
			} else {
				out.value(value.getName());
			}
		}

		@Override
		public Class<?> read(JsonReader in) throws IOException {
			if(in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			String name = in.nextString();
			try {
				// Loads the class without initializing it; an unknown name becomes a
				// JsonParseException and therefore a 400 answer.
				return Class.forName(name, false, Controller.class.getClassLoader());
			} catch(ClassNotFoundException e) {
				throw new JsonParseException("Unknown class " + name, e);
			}
		}
	}
}
