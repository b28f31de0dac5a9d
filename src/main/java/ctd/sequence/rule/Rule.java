/*
 * Contract for one piece of a generated key: its text with or without a source object, plus the
 * rule's name and configured length.
 */
package ctd.sequence.rule;

import ctd.sequence.exception.KeyManagerException;

public interface Rule {

	String getString() throws KeyManagerException ;
	
	String getString(Object obj) throws KeyManagerException;

	String getName();

	int getLength();

}
