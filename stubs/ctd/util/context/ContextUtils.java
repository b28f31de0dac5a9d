/*
 * Stand-in for the maker's ctd.util.context.ContextUtils, which no package registry serves: the
 * current thread's Context, made on first use; the host puts its values into it.
 */
package ctd.util.context;

public class ContextUtils {

	private static final ThreadLocal<Context> contexts = ThreadLocal.withInitial(Context::new);

	public static Context getContext() {
		return contexts.get();
	}
}
