/*
 * One method inserts a call, with its label, number, name and optional charge and duration, into
 * the phone's call log.
 */
package shared.MobileVoip;

import java.util.Date;

/**
 * Writes a call into the phone's call log. type is 1 incoming, 2 outgoing or 3 missed; charge and duration
 * may be null.
 */
public interface CallLogger
{
	public boolean InsertCallLogCall(Date date, int type, String label, String phoneNumber, String name, Long charge, Long duration);
}
