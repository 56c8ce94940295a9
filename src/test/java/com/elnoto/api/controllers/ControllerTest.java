/*
 * Drives Controller subclasses through the servlet service() method, using proxied request and
 * response objects, so dispatch, JSON parsing, Command validation and error answers run without a
 * container. post() records the status the servlet sets and parses whatever it writes. Tests then
 * check the worked and error fields of the answer. Commands reach a handler only after validation,
 * and the calls counter confirms that invalid ones never do.
 */
package com.elnoto.api.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnoto.api.json.JsonResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.security.InvalidParameterException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Dispatch of API requests to @Api methods, Command validation, and MultiAddController's arrays.
 */
public class ControllerTest {

	/**
	 * A body of {} leaves name null, which NameCommand's validation rejects.
	 */
	public static class NameRequest {
		String name;
	}

	/**
	 * Adds name to the base response so a test can see which request was handled.
	 */
	public static class NameResponse extends JsonResponse {
		String name;
	}

	/**
	 * The type argument fixes validatedRequest to NameRequest, so handlers read name without a
	 * cast.
	 */
	public static class NameCommand extends Command<NameRequest> {
		@Validation
		String getName() {
			return validatedRequest.name;
		}

		/**
		 * With Validation.VALUE the returned boolean must be true. For example, "far too long" has
		 * 12 characters, 12 is not below 10, so it fails.
		 */
		@Validation(validator = Validation.VALUE)
		boolean isShort() {
			return validatedRequest.name.length() < 10;
		}
	}

	/** A raw Command with its own validatedRequest field, as in FirmwareController. */
	protected static class OwnFieldCommand extends Command {
		private NameRequest validatedRequest;

		@Override
		public void validate() {
			// An empty body leaves request as something other than a NameRequest, and the
			// exception thrown here becomes a 400 answer.
			if(!(request instanceof NameRequest))
				throw new InvalidParameterException("not a NameRequest");
			validatedRequest = (NameRequest) request;
		}
	}

	public static class TestController extends Controller {
		/**
		 * Counts how often echo runs, so a test can prove that invalid requests never reach it.
		 */
		int calls;

		@Api
		public JsonResponse echo(NameCommand cmd) {
			calls++;
			NameResponse response = new NameResponse();
			response.name = cmd.validatedRequest.name;
			return response;
		}

		@Api
		public JsonResponse own(OwnFieldCommand cmd) {
			NameResponse response = new NameResponse();
			response.name = cmd.validatedRequest.name;
			return response;
		}

		/**
		 * Takes no Command, so even an empty body is answered successfully.
		 */
		@Api
		public JsonResponse ping() {
			return new JsonResponse();
		}
	}

	public static class TestMultiAddController extends MultiAddController {
		@Api
		public JsonResponse add(NameCommand cmd) {
			NameResponse response = new NameResponse();
			response.name = cmd.validatedRequest.name;
			return response;
		}
	}

	/**
	 * Holds the last status set through the response proxy. post() resets it to 200 before each
	 * call, since a successful call may never call setStatus.
	 */
	private int status;

	/** POSTs the body to the servlet's path /method and returns the parsed answer. */
	private JsonElement post(HttpServlet servlet, String method, String body) throws Exception {
		// The dynamic proxy answers only the calls the servlet needs for a JSON POST to /method,
		// and every other method returns null.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch(m.getName()) {
					case "getMethod": return "POST";
					case "getProtocol": return "HTTP/1.1";
					case "getPathInfo": return "/" + method;
					case "getContentType": return "application/json";
					// Each call gets a new reader over the same body.
					case "getReader": return new BufferedReader(new StringReader(body));
					default: return null;
					}
				});
		StringWriter out = new StringWriter();
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
					switch(m.getName()) {
					case "setStatus": status = (Integer) args[0]; return null;
					// Everything written goes into out, which post() parses after service()
					// returns.
					case "getWriter": return new PrintWriter(out, true);
					default: return null;
					}
				});
		status = 200;
		servlet.service(req, resp);
		return JsonParser.parseString(out.toString());
	}

	/**
	 * Every failure path answers with worked set to false and an error field, besides its status.
	 */
	private void assertError(int expectedStatus, JsonElement answer) {
		assertEquals(expectedStatus, status);
		assertFalse(answer.getAsJsonObject().get("worked").getAsBoolean());
		assertTrue(answer.getAsJsonObject().has("error"));
	}

	@Test
	public void callsTheApiMethodNamedByThePath() throws Exception {
		TestController controller = new TestController();

		JsonObject answer = post(controller, "echo", "{\"name\":\"cam\"}").getAsJsonObject();
		assertEquals(200, status);
		assertTrue(answer.get("worked").getAsBoolean());
		assertEquals("cam", answer.get("name").getAsString());

		// the request type comes from the Command's own validatedRequest field
		answer = post(controller, "own", "{\"name\":\"own\"}").getAsJsonObject();
		assertEquals("own", answer.get("name").getAsString());

		assertTrue(post(controller, "ping", "").getAsJsonObject().get("worked").getAsBoolean());
		// A path that names no @Api method gives 404.
		assertError(404, post(controller, "missing", "{}"));
	}

	@Test
	public void invalidRequestIsAnsweredAsJsonError() throws Exception {
		TestController controller = new TestController();

		assertError(400, post(controller, "echo", ""));                          // validate(): no request
		assertError(400, post(controller, "echo", "{}"));                        // @Validation: null
		assertError(400, post(controller, "echo", "{\"name\":\"far too long\"}")); // @Validation value: false
		assertError(400, post(controller, "echo", "{\"name\":"));                // not JSON
		assertError(400, post(controller, "own", ""));                           // own validate() throws
		// None of the invalid bodies reached echo.
		assertEquals(0, controller.calls);
	}

	@Test
	public void multiAddTakesOneObjectOrAnArray() throws Exception {
		TestMultiAddController controller = new TestMultiAddController();

		// A single object gives back a single object, not an array with one element.
		JsonObject one = post(controller, "add", "{\"name\":\"a\"}").getAsJsonObject();
		assertEquals("a", one.get("name").getAsString());

		// The middle element fails validation on its own. The array still answers 200, with one
		// result per element, in order, failures included.
		JsonArray many = post(controller, "add", "[{\"name\":\"a\"},{},{\"name\":\"b\"}]").getAsJsonArray();
		assertEquals(200, status);
		assertEquals(3, many.size());
		assertEquals("a", many.get(0).getAsJsonObject().get("name").getAsString());
		assertFalse(many.get(1).getAsJsonObject().get("worked").getAsBoolean());
		assertEquals("b", many.get(2).getAsJsonObject().get("name").getAsString());
	}
}
