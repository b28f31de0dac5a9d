/*
 * Stand-in for the maker's ctd.util.exception.CodedBaseException, which no package registry
 * serves: a checked exception carrying the message.
 */
package ctd.util.exception;

public class CodedBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodedBaseException(String msg) {
		super(msg);
	}
}
