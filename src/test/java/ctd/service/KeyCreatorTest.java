/*
 * Tests key creation against tables in the in-memory H2 database in single-node mode. Each test
 * makes its own table of existing keys and a list of rules, then checks the keys KeyCreator.create
 * builds. Covered are string padding and cutting, counters that continue from the largest key,
 * start and end limits, per-value counters, context variables, expressions and the errors that
 * reach the caller.
 */
package ctd.service;

import static ctd.service.TestHost.rule;
import static ctd.service.TestHost.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ctd.sequence.KeyRule;
import ctd.sequence.exception.KeyManagerException;
import ctd.util.context.ContextUtils;
import ctd.util.exception.CodedBaseException;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyCreatorTest {

	@BeforeAll
	static void startHost() {
		TestHost.start(false);
	}

	@Test
	void keysContinueFromLargestKeyBySet() throws Exception {
		// The counter reads AB0010 as the largest key; with set 2 it steps by 2, giving AB0012 and
		// then AB0014.
		table("ORDERS", "AB0009", "AB0010");
		List<HashMap<String, String>> rules = Arrays.asList(rule("type", "string", "text", "AB"),
				rule("type", "increase", "length", "4", "set", "2"), rule("type", "date"), rule("type", "guid"));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The date rule adds today as yyyyMMdd and the guid rule adds 32 hex digits.
		assertTrue(KeyCreator.create("ORDERS", rules, "PKEY").matches("AB0012" + today + "[0-9a-f]{32}"));
		assertTrue(KeyCreator.create("ORDERS", rules, "PKEY").matches("AB0014" + today + "[0-9a-f]{32}"));
		table("DOTS", "AB..17");
		// With "." as fill the existing "..17" is read as 17, and 18 is padded the same way to
		// "..18".
		assertEquals("AB..18", KeyCreator.create("DOTS", Arrays.asList(rule("type", "string", "text", "AB"),
				rule("type", "increase", "length", "4", "defaultFill", ".")), "PKEY"));
	}

	@Test
	void lengthPadsAndCutsWithFillBeforeOrAfter() throws Exception {
		List<HashMap<String, String>> rules = Arrays.asList(rule("type", "string", "text", "ABCDEF", "length", "3"),
				rule("type", "string", "text", "7", "length", "3", "defaultFill", "X", "fillPos", "after"),
				rule("type", "string", "text", "7", "length", "3", "defaultFill", "X", "fillPos", "before"));
		// "ABCDEF" is cut to "ABC", and "7" padded to three with X gives "7XX" after and "XX7"
		// before. No table PADS is made, since no counter rule needs a seed query.
		assertEquals("ABC7XXXX7", KeyCreator.create("PADS", rules, "PKEY"));
	}

	@Test
	void emptyTableStartsAtStartPosAndStopsPastEndPos() throws Exception {
		table("EMPTY");
		List<HashMap<String, String>> rules = Arrays
				.asList(rule("type", "increase", "length", "3", "startPos", "100", "endPos", "101"));
		// An empty table starts the counter at startPos; the key after 101 goes past endPos and
		// fails with a message naming the maximum.
		assertEquals("100", KeyCreator.create("EMPTY", rules, "PKEY"));
		assertEquals("101", KeyCreator.create("EMPTY", rules, "PKEY"));
		CodedBaseException e = assertThrows(CodedBaseException.class, () -> KeyCreator.create("EMPTY", rules, "PKEY"));
		assertTrue(e.getMessage().contains("已超过最大值101"), e.getMessage());
	}

	@Test
	void relatedValueKeepsItsOwnCounter() throws Exception {
		table("VISITS", "A10007", "B20003");
		List<HashMap<String, String>> rules = Arrays.asList(
				rule("type", "parameter", "name", "org", "text", "org", "length", "2"),
				rule("type", "increase", "length", "4", "seedRel", "org"));
		// seedRel ties the counter to the org value read by the parameter rule. A1 continues from
		// A10007 and B2 from B20003, and the third call shows that B2's key did not move A1's
		// count.
		assertEquals("A10008", KeyCreator.create("VISITS", rules, "PKEY", Collections.singletonMap("org", "A1")));
		assertEquals("B20004", KeyCreator.create("VISITS", rules, "PKEY", Collections.singletonMap("org", "B2")));
		assertEquals("A10009", KeyCreator.create("VISITS", rules, "PKEY", Collections.singletonMap("org", "A1")));
	}

	@Test
	void mappedEntityWithoutPkeyUsesItsIdentifier() throws Exception {
		table("TICKET", "T0041");
		List<HashMap<String, String>> rules = Arrays.asList(rule("type", "string", "text", "T"),
				rule("type", "increase", "length", "4"));
		// With no key column given, the mapped entity Ticket supplies its identifier column PKEY
		// on table TICKET.
		assertEquals("T0042", KeyCreator.create("Ticket", rules, null));
	}

	@Test
	void loneCounterWithoutLengthComparesNumbers() throws Exception {
		table("SERIALS", "9", "10");
		// As strings "9" sorts after "10", so getting 11 shows the largest key is found by number
		// when no length is set.
		assertEquals("11", KeyCreator.create("SERIALS", Arrays.asList(rule("type", "increase")), "PKEY"));
	}

	@Test
	void configurationErrorsReachCaller() {
		CodedBaseException e = assertThrows(CodedBaseException.class,
				() -> KeyCreator.create("NORULES", Collections.<HashMap<String, String>>emptyList(), "PKEY"));
		// A rule list with no rules is a configuration error with its own message.
		assertTrue(e.getMessage().contains("没有任何规则"), e.getMessage());
		e = assertThrows(CodedBaseException.class,
				() -> KeyCreator.create("NOTYPE", Arrays.asList(rule("text", "AB")), "PKEY"));
		assertEquals("Rule: type没有定义", e.getMessage());
		e = assertThrows(CodedBaseException.class,
				() -> KeyCreator.create("NOTEXT", Arrays.asList(rule("type", "string")), "PKEY"));
		// A string rule without text fails because a required setting is missing.
		assertTrue(e.getMessage().contains("参数未设定"), e.getMessage());
		// an unknown type, asked of KeyRule so that a hang holds no lock of KeyCreator's
		assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> assertThrows(KeyManagerException.class, () -> new KeyRule(rule("type", "foo"), null)));
		// a failed seed query, here on a table that is not there, is no empty table
		assertThrows(CodedBaseException.class,
				() -> KeyCreator.create("NOTABLE", Arrays.asList(rule("type", "increase", "length", "4")), "PKEY"));
	}

	@Test
	void contextVariableAndExpression() throws Exception {
		table("CASES");
		ContextUtils.getContext().put("org", "A1");
		ContextUtils.getContext().put("n", "7");
		List<HashMap<String, String>> rules = Arrays.asList(rule("type", "string", "text", "%org"),
				rule("type", "string", "text", "[\"concat\",[\"$\",\"org\"],\"-\",[\"+\",[\"$\",\"n\"],1]]"),
				rule("type", "increase", "length", "3"));
		// "%org" reads A1 from the Context and the expression yields "A1-" plus 7+1, so "A1-8".
		// The empty table starts the three-digit counter at 000, giving A1A1-8000.
		assertEquals("A1A1-8000", KeyCreator.create("CASES", rules, "PKEY"));
	}

	@Test
	void brokenExpressionIsAConfigError() {
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> KeyCreator.create("BROKEN",
				Arrays.asList(rule("type", "string", "text", "[\"concat\"")), "PKEY"));
		// Text that starts as an expression but is not valid JSON raises IllegalStateException
		// carrying the text, not a CodedBaseException.
		assertEquals("error config args:[\"concat\"", e.getMessage());
	}
}
