/*
 * A checked exception for initialisation failures, with three constructor forms: a message, a
 * wrapped exception, or a message with its cause.
 */
package ctd.sequence.exception;

public class KeyMgtInitException extends Exception{
	private static final long serialVersionUID = 2809565029531645934L;

	public KeyMgtInitException(String e){
		super(e);
	}
	
	public KeyMgtInitException(Exception e){
		super(e);
	}
	
	public KeyMgtInitException(String msg, Throwable t) {
		super(msg, t);
	}
}
