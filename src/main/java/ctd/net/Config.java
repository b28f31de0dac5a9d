/*
 * Holds the timeout in milliseconds shared by client connects and reads and by the leader's
 * accepted sockets.
 */
package ctd.net;

public class Config {
	public final static int TimeOut = 5000;

}
