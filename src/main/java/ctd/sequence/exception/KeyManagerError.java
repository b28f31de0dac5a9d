/*
 * An unchecked Error whose getMessage returns the description kept in its own field instead of the
 * superclass message.
 */
package ctd.sequence.exception;

public class KeyManagerError extends Error {

	private static final long serialVersionUID = 1L;
	private String mErrorDsc;
	
	public KeyManagerError(String errorDsc){
		super(errorDsc);
		mErrorDsc = errorDsc;
	}
	@Override
	public String getMessage()
	{
		return mErrorDsc;
	}
}
