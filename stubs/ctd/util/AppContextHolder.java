/*
 * Stand-in for the maker's ctd.util.AppContextHolder, which no package registry serves: holds the
 * host's Spring context and this node's settings (application name, host "ip:port", ZooKeeper
 * address). The host hands them in as bean properties.
 */
package ctd.util;

import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AppContextHolder implements ApplicationContextAware {

	private static final Logger logger = LoggerFactory.getLogger(AppContextHolder.class);

	private static ApplicationContext appContext;

	private static String name;

	private static String host;

	private static String zkAddress;

	private static ActiveStore activeStore;

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		appContext = ctx;
	}

	public void setName(String n) {
		name = n;
	}

	public void setHost(String h) {
		host = h;
	}

	public void setZkAddress(String address) {
		zkAddress = address;
	}

	// null for a bean that is not there
	public static Object getBean(String beanName) {
		if (appContext == null || !appContext.containsBean(beanName)) {
			return null;
		}
		return appContext.getBean(beanName);
	}

	public static String getName() {
		return name;
	}

	public static String getHost() {
		return host;
	}

	public static boolean isZkOpen() {
		return zkAddress != null && !zkAddress.isEmpty();
	}

	// Connects on first use, registering this node under /ssdev/serverNodes/<name>
	public static synchronized ActiveStore getActiveStore() {
		if (activeStore == null && isZkOpen()) {
			try {
				activeStore = new ActiveStore(zkAddress, "/ssdev/serverNodes/" + name + "/" + host + "-");
			} catch (StoreException e) {
				logger.error(e.getMessage());
			}
		}
		return activeStore;
	}
}
