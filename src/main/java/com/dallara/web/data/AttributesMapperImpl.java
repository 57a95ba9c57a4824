package com.dallara.web.data;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.web.exception.MapperException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The AttributesMapper implementation marshals an InputStream into a Attributes object,
 * typically from JSON.
 * 
 */
public class AttributesMapperImpl implements AttributesMapper {
	private static final Log log = LogFactory
			.getLog(AttributesMapperImpl.class);

	@Override
	public Attributes read(InputStream inStream) throws MapperException {
		log.debug("read() method to marshal into Attributes");

		// Start out with empty Attributes, we'll fill it later
		Attributes ret = new Attributes();

		// Check to see if the inStream is null, return empty Attributes
		// if it is.
		if (inStream == null) {
			log.warn("InputStream is null, returning empty attributes");
			return ret;
		}

		byte[] buf = new byte[4096];
		int payloadLen = 0;

		// read in whatever was posted into a buffer so the JSON can be parsed
		// from it.
		try {
			while (true) {
				if (buf.length - payloadLen == 0) {
					// buffer is full, must expand buf variable and keep going
					// (increase it by a factor of 2 (double))
					byte[] tmpBuf = new byte[buf.length * 2];
					// copy over original bytes to begin new buf variable
					System.arraycopy(buf, 0, tmpBuf, 0, payloadLen);
					// lastly, change the reference of buf to point to this newly
					// created, larger byte array.
					buf = tmpBuf;
				}
				// read in data from the input stream. First param is the buffer
				// the data goes into. Second param is starting byte number. Third
				// param is the number of bytes to read
				int count = inStream.read(buf, payloadLen, buf.length
						- payloadLen);
				if (count <= 0) {
					// last call to read() returned less than 1 byte, no need to
					// continue, break out of this while loop
					break;
				}
				// add the number of bytes from the last read into the total
				// payload length (counter)
				payloadLen += count;
			}
		} catch (Exception e) {
			log.error("AttributeMapper error reading input stream", e);
			throw new MapperException(e.getMessage(), e);
		}

		if (log.isDebugEnabled()) {
			log.debug("Total payload: " + payloadLen);
			String inputPayload = new String(buf, 0, payloadLen);
			log.debug("AttributesMapper: input payload = '" + inputPayload + "'");
		}

		if (payloadLen == 0) {
			return ret;
		}

		ByteArrayInputStream payload = new ByteArrayInputStream(buf, 0, payloadLen);
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);

		try {
			// read json into a hash map
			@SuppressWarnings("unchecked")
			Map<String, Object> fields = mapper.readValue(payload, HashMap.class);

			Set<String> keys = fields.keySet();
			for (String key : keys) {
				if (key == null || key.length() <= 0) {
					continue;
				}
				Object obj = fields.get(key);
				if (obj instanceof String) {
					ret.setAttribute(key, (String) obj);
					continue;
				}
				if (obj == null) {
					ret.setAttribute(key, new Attribute());
					continue;
				}
				if (obj instanceof Boolean) {
					ret.setAttribute(key, ((Boolean) obj).booleanValue());
					continue;
				}
				if (obj instanceof Integer) {
					ret.setAttribute(key, ((Integer) obj).intValue());
					continue;
				}
				if (obj instanceof Long) {
					ret.setAttribute(key, ((Long) obj).longValue());
					continue;
				}
				if (obj instanceof Double) {
					ret.setAttribute(key, ((Double) obj).doubleValue());
					continue;
				}
			}
		} catch (JsonParseException | JsonMappingException e) {
			throw new MapperException(e.getMessage(), e);
		} catch (IOException e) {
			throw new MapperException(e.getMessage(), e);
		} finally {
			try {payload.close();} catch (IOException e1) { /*ignore */ }
		}

		return ret;
	}
}
