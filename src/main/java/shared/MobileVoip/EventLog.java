/*
 * Takes a snapshot of the event log when the screen is created and shows it as a list. Each row
 * shows the time, the type and the info text in the views whose ids Init stored in the static
 * fields. Events added later appear only when the screen is created again.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows the app's event log, newest first, in the row layout that MobileApplication.Init hands over.
 */
public class EventLog extends ListActivity
{
	public static int R_layout_eventrow;
	public static int R_id_event_when;
	public static int R_id_event_type;
	public static int R_id_event_info;

	/**
	 * The same cap as EventDbs, so every stored event is shown.
	 */
	private static final int MAX_EVENTS = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only the time of day, with millisecond precision, is shown; the US locale fixes the
		// digits.
		final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
		java.util.ArrayList<EventDbs.Event> events = EventDbs.instance.GetEvents(MAX_EVENTS);
		java.util.Collections.reverse(events);
		// The info view is passed as the adapter's text view. super.getView first fills it with
		// the event's toString, and the lines below overwrite it with the fields.
		setListAdapter(new ArrayAdapter<EventDbs.Event>(this, R_layout_eventrow, R_id_event_info, events)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = super.getView(position, convertView, parent);
				EventDbs.Event event = getItem(position);
				((TextView) row.findViewById(R_id_event_when)).setText(format.format(event.When));
				((TextView) row.findViewById(R_id_event_type)).setText(event.Type.toString());
				((TextView) row.findViewById(R_id_event_info)).setText(event.Info);
				return row;
			}
		});
	}
}
