/*
 * Covers the bootstrap path end to end and the JSON body handling. CONFIG is written into a
 * temporary install, and a gateway started from it must answer an authenticated POST to
 * EchoResource. The same XML is also fed straight to the loader and ApplicationServletModule to
 * inspect the Guice bindings without a server. The remaining tests call
 * VariableSetMessageBodyReader and VariableSetMessageBodyWriter directly, with null for the JAX-RS
 * arguments they do not use, to check which JSON values are kept and how the model classes are
 * written.
 */
package com.dallara.web.interceptor;

import static com.dallara.web.Fixtures.basic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.web.Fixtures;
import com.dallara.web.data.AttributesMapper;
import com.dallara.web.data.AttributesMapperImpl;
import com.dallara.web.data.DataMapper;
import com.dallara.web.di.BootStrapConfigException;
import com.dallara.web.di.BootStrapConfigLoaderImpl;
import com.dallara.web.model.AttributesResourceEntries;
import com.dallara.web.model.AttributesResourceEntry;
import com.dallara.web.server.ApplicationServletModule;
import com.dallara.web.server.ConfigManager;
import com.dallara.web.server.GatewayConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;

import org.junit.Test;

/**
 * Classes named in the bootstrap config are bound and registered with RESTEasy, and JSON
 * is read into Attributes and written from Attributes and the model classes.
 */
public class RestPlumbingTest {

	/**
	 * Used only to parse JSON into trees, so expected and actual text may differ in key order and
	 * spacing.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Mixes the binding cases: DataMapper with a separate implementation, classes bound to
	 * themselves, AttributesMapper with no implementation entry, and NoSuchService, a class name
	 * that does not exist, which the gateway start must get past.
	 */
	private static final String CONFIG = "<bootstrapconfig><classes>"
			+ "<class>com.dallara.web.auth.SituateLoginService</class>"
			+ "<class>com.dallara.web.data.AttributesMapper</class>"
			+ "<class>com.dallara.web.data.DataMapper</class>"
			+ "<class>com.dallara.web.NoSuchService</class>"
			+ "<class>com.dallara.web.interceptor.VariableSetMessageBodyReader</class>"
			+ "<class>com.dallara.web.interceptor.VariableSetMessageBodyWriter</class>"
			+ "<class>com.dallara.web.interceptor.EchoResource</class>"
			+ "</classes><implementations>"
			+ "<implementation name=\"com.dallara.web.data.DataMapper\" impl=\"com.dallara.web.data.AttributesMapperImpl\"/>"
			+ "<implementation name=\"com.dallara.web.interceptor.VariableSetMessageBodyReader\" impl=\"com.dallara.web.interceptor.VariableSetMessageBodyReader\"/>"
			+ "<implementation name=\"com.dallara.web.interceptor.VariableSetMessageBodyWriter\" impl=\"com.dallara.web.interceptor.VariableSetMessageBodyWriter\"/>"
			+ "<implementation name=\"com.dallara.web.interceptor.EchoResource\" impl=\"com.dallara.web.interceptor.EchoResource\"/>"
			+ "</implementations></bootstrapconfig>";

	private static void assertJson(String expected, String actual) throws Exception {
		assertEquals(JSON.readTree(expected), JSON.readTree(actual));
	}

	@Test
	public void boundResourceReadsAndWritesJsonThroughTheGateway() throws Exception {
		Fixtures.Directory directory = new Fixtures.Directory();
		try {
			String url = Fixtures.startModule(Fixtures.installWith(CONFIG),
					Fixtures.gatewayProperties(Fixtures.freePort(), directory.port));
			// Holds a string, a boolean, an integer, a decimal and a null, so each kind must
			// survive the trip into Attributes and back.
			String body = "{\"name\":\"pump one\",\"on\":true,\"count\":3,\"rate\":0.5,\"note\":null}";
			HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/situate/echo"))
					.header("Authorization", basic("operator", "operator-pw")).header("Content-Type", "application/json")
					.header("Accept-Encoding", "gzip").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			// gzip was asked for, yet the reply must come back without a Content-Encoding.
			assertFalse(response.headers().firstValue("Content-Encoding").isPresent());
			// EchoResource wraps the posted attributes in a one-entry array under the dn /echo, so
			// the expected JSON is built from the request body itself.
			assertJson("[{\"dn\":\"/echo\",\"attrs\":" + body + "}]", response.body());
		} finally {
			// This test starts its own directory process instead of using GatewayTest, so it stops
			// it even when an assertion fails.
			directory.stop();
		}
	}

	@Test
	public void configuredClassesAreBoundByTheNamingRules() throws Exception {
		// No server runs here: the module gets a default GatewayConfig and the parsed CONFIG, so
		// only the bindings are checked.
		Injector injector = Guice.createInjector(new ApplicationServletModule("install", new GatewayConfig(),
				new BootStrapConfigLoaderImpl().load(new StringReader(CONFIG))));
		assertTrue(injector.getInstance(AttributesMapper.class) instanceof AttributesMapperImpl);
		// DataMapper gets AttributesMapperImpl from its implementation entry, while
		// AttributesMapper above gets it with no entry at all.
		assertTrue(injector.getInstance(DataMapper.class) instanceof AttributesMapperImpl);
		// getExistingBinding looks the binding up without asking Guice to build an instance.
		assertNotNull(injector.getExistingBinding(com.google.inject.Key.get(VariableSetMessageBodyReader.class)));
		assertEquals("install", injector.getInstance(ConfigManager.class).getInstallPath());
	}

	@Test
	public void malformedConfigIsRefused() {
		try {
			// The classes element is never closed, so the parser rejects the text and the loader
			// wraps the error.
			new BootStrapConfigLoaderImpl().load(new StringReader("<bootstrapconfig><classes></bootstrapconfig>"));
			fail("malformed XML was accepted");
		} catch (BootStrapConfigException expected) {
		}
	}

	@Test
	public void readerMapsJsonValuesAndRefusesMalformedJson() throws Exception {
		VariableSetMessageBodyReader reader = new VariableSetMessageBodyReader(new AttributesMapperImpl());
		assertTrue(reader.isReadable(Attributes.class, null, null, MediaType.APPLICATION_JSON_TYPE));
		assertFalse(reader.isReadable(String.class, null, null, MediaType.APPLICATION_JSON_TYPE));

		// The value of l is above the int range, 2147483647, so it must be kept as a long; the
		// nested object and the array are absent from the expected JSON, so they must be dropped.
		String json = "{\"s\":\"text\",\"b\":false,\"i\":7,\"l\":12345678901,\"d\":-2.5,\"n\":null,\"nested\":{\"x\":1},\"list\":[1]}";
		Attributes attrs = reader.readFrom(null, null, null, null, null, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		assertJson("{\"s\":\"text\",\"b\":false,\"i\":7,\"l\":12345678901,\"d\":-2.5,\"n\":null}", attrs.toJSON());
		// An empty stream must read as an empty Attributes, not an error.
		assertEquals("{}", reader.readFrom(null, null, null, null, null, new ByteArrayInputStream(new byte[0])).toJSON());

		try {
			// A truncated object must end as a WebApplicationException, the exception type
			// RESTEasy turns into an HTTP response.
			reader.readFrom(null, null, null, null, null, new ByteArrayInputStream("{\"s\":".getBytes(StandardCharsets.UTF_8)));
			fail("malformed JSON was read");
		} catch (WebApplicationException expected) {
		}
	}

	@Test
	public void writerWritesAttributesEntriesAndLists() throws Exception {
		VariableSetMessageBodyWriter writer = new VariableSetMessageBodyWriter();
		// String is refused, so the writer claims only the Attributes and model types checked
		// below.
		assertFalse(writer.isWriteable(String.class, null, null, MediaType.APPLICATION_JSON_TYPE));
		Attributes attrs = new Attributes();
		attrs.setAttribute("on", true);
		AttributesResourceEntry entry = new AttributesResourceEntry(DirName.createFromString("/plant/line1"), attrs);

		// Each value is matched by index with its expected JSON; the list holds the same entry
		// twice to check the comma between elements.
		Object[] values = { attrs, entry, new AttributesResourceEntries(List.of(entry, entry)) };
		String[] expected = { "{\"on\":true}", "{\"dn\":\"/plant/line1\",\"attrs\":{\"on\":true}}",
				"[{\"dn\":\"/plant/line1\",\"attrs\":{\"on\":true}},{\"dn\":\"/plant/line1\",\"attrs\":{\"on\":true}}]" };
		for (int i = 0; i < values.length; i++) {
			assertTrue(writer.isWriteable(values[i].getClass(), null, null, MediaType.APPLICATION_JSON_TYPE));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The runtime class is passed as the type argument, which is how each value is told
			// apart.
			writer.writeTo(values[i], values[i].getClass(), null, null, null, null, out);
			assertJson(expected[i], out.toString(StandardCharsets.UTF_8));
		}
	}
}
