/*
 * Stand-in for the maker's ctd.util.context.Context, which no package registry serves: the named
 * values of the current request.
 */
package ctd.util.context;

import java.util.HashMap;

public class Context extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
