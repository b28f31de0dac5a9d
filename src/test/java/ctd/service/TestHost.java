package ctd.service;

import ctd.example.KeyCreatorExample;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import org.hibernate.cfg.Configuration;

/**
 * The host's part for the tests: an H2 database in memory handed on by KeyCreatorExample.start,
 * with the entity Ticket mapped to the table TICKET.
 */
class TestHost {

	static final String URL = "jdbc:h2:mem:keys;DB_CLOSE_DELAY=-1";

	static void start(boolean cluster) {
		KeyCreatorExample.start(new Configuration()
				.setProperty("hibernate.connection.url", URL)
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.addXML("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\""
						+ " \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">"
						+ "<hibernate-mapping><class entity-name=\"Ticket\" table=\"TICKET\">"
						+ "<id name=\"id\" column=\"PKEY\" type=\"string\"/></class></hibernate-mapping>"), cluster);
	}

	// a table whose column PKEY holds the given keys
	static void table(String name, String... keys) throws SQLException {
		try (Connection c = DriverManager.getConnection(URL)) {
			c.createStatement().execute("create table " + name + "(PKEY varchar(40))");
			PreparedStatement insert = c.prepareStatement("insert into " + name + " values(?)");
			for (String key : keys) {
				insert.setString(1, key);
				insert.execute();
			}
		}
	}

	// a rule from its settings, given as name, value, name, value ...
	static HashMap<String, String> rule(String... settings) {
		HashMap<String, String> rule = new HashMap<String, String>();
		for (int i = 0; i < settings.length; i += 2) {
			rule.put(settings[i], settings[i + 1]);
		}
		return rule;
	}
}
