/*
 * Keeps at most 500 events in a list shared by every thread, dropping the oldest when the list is
 * full. Add and GetEvents synchronize on the single instance, and GetEvents returns a copy, so
 * readers never see later changes.
 */
package shared.MobileVoip;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * The app's event log in memory: the latest events, oldest first, for the diagnose mail and the event log
 * screen. Any thread may add.
 */
public class EventDbs
{
	public static final EventDbs instance = new EventDbs();

	private static final int MAX_EVENTS = 500;

	public enum EventType
	{
		Application,
		VCCB,
		User,
		Creation,
		VoipOut,
		Connectivity,
		Phone,
		P2P
	}

	public static class Event
	{
		public Date When;
		public EventType Type;
		public String Info;

		Event(EventType type, String info)
		{
			When = new Date();
			Type = type;
			Info = info;
		}
	}

	private final LinkedList<Event> mEvents = new LinkedList<Event>();

	private EventDbs()
	{
	}

	public synchronized void Add(EventType type, String info)
	{
		mEvents.addLast(new Event(type, info));
		// Example: the 501st Add removes the oldest event, so the size stays at 500.
		if (mEvents.size() > MAX_EVENTS)
			mEvents.removeFirst();
	}

	/**
	 * The latest maxCount events, oldest first.
	 */
	public synchronized ArrayList<Event> GetEvents(int maxCount)
	{
		// Example: with 10 events and maxCount 3, from = 7 and events 7 to 9 are returned; a
		// maxCount above the size returns all of them.
		int from = Math.max(0, mEvents.size() - maxCount);
		return new ArrayList<Event>(mEvents.subList(from, mEvents.size()));
	}
}
