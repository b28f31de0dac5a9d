/*
 * Produces a key part of 32 lowercase hex digits from a random UUID with its dashes removed,
 * ignoring any argument.
 */
package ctd.sequence.rule;

import java.util.UUID;

/**
 * 随机GUID，32位十六进制
 */
public class RandomGUIDRuleImpl implements Rule {

	@Override
	public String getString() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	public String getString(Object obj) {
		return getString();
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public int getLength() {
		return 32;
	}
}
