/*
 * Supplies a debug flag fixed at false and Trace methods with empty bodies, so trace calls produce
 * nothing.
 */
package shared.MobileVoip;

public class Debug {
	
	public static final boolean DEBUG = false;
	
	public static final boolean IsDebugging() {
		return DEBUG;
	}

	public static final void Trace(String format)
    {
		// Forwards with no object and no arguments.
		Trace(null,format);
	}
    public static final void Trace(Object thiz, String format, Object... args)
    {
    }
}
