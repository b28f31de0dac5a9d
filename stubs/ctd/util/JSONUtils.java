/*
 * Stand-in for the maker's ctd.util.JSONUtils, which no package registry serves: JSON text to and
 * from maps and lists, handed on to Jackson.
 */
package ctd.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {

	private static final ObjectMapper mapper = new ObjectMapper();

	public static String toString(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static <T> T parse(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
