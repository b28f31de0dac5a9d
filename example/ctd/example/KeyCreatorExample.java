package ctd.example;

import ctd.sequence.KeyManager;
import ctd.service.KeyCreator;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.context.ContextUtils;
import ctd.util.exception.CodedBaseException;

import java.util.HashMap;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The host's part: hands a SessionFactory to the key generator and prints the keys it creates.
 * Usage: KeyCreatorExample entry pkey rules-json count [name=value ...], with the hibernate.*
 * settings, and for cluster mode zk.address, app.name and app.host, as -D properties.
 */
public class KeyCreatorExample {

	public static void main(String[] args) throws Exception {
		AppContextHolder holder = new AppContextHolder();
		holder.setZkAddress(System.getProperty("zk.address"));
		holder.setName(System.getProperty("app.name"));
		holder.setHost(System.getProperty("app.host"));
		// Configuration reads the hibernate.* system properties
		start(new Configuration(), AppContextHolder.isZkOpen());

		List<HashMap<String, String>> rules = JSONUtils.parse(args[2], List.class);
		for (int i = 4; i < args.length; i++) {
			String[] nameValue = args[i].split("=", 2);
			ContextUtils.getContext().put(nameValue[0], nameValue[1]);
		}
		int count = Integer.parseInt(args[3]);
		try {
			for (int i = 0; i < count; i++) {
				System.out.println(KeyCreator.create(args[0], rules, args[1]));
			}
		} catch (CodedBaseException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		if (AppContextHolder.isZkOpen()) {
			// keep serving the other nodes until standard input ends
			while (System.in.read() != -1) {
			}
		}
		KeyManager.exit();
	}

	/**
	 * Puts the SessionFactory into a Spring context as "mySessionFactory", hands that context to
	 * AppContextHolder and starts KeyManager.
	 */
	public static void start(Configuration cfg, boolean cluster) {
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.getBeanFactory().registerSingleton("mySessionFactory", cfg.buildSessionFactory());
		ctx.refresh();
		new AppContextHolder().setApplicationContext(ctx);
		new KeyManager().setCluster(cluster);
		KeyManager.init();
	}
}
