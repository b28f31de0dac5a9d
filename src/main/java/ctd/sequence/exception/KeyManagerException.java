/*
 * A checked exception for key-generation failures, built from a message, a wrapped exception, or a
 * message with its cause.
 */
package ctd.sequence.exception;

public class KeyManagerException extends Exception {

	private static final long serialVersionUID = 2550113242346551323L;

	public KeyManagerException(String msg) {
		super(msg);
	}
	
	public KeyManagerException(Exception e) {
		super(e);
	}

	public KeyManagerException(String msg, Throwable t) {
		super(msg, t);
	}
}
