/*
 * Holds one flag, set by Block and cleared by Unblock under the object's lock and traced on each
 * change.
 */
package shared.MobileVoip;

/**
 * Contact enrichment, held back while a call is active.
 */
public class ContactEnrichment
{
	private boolean mBlocked = false;

	public synchronized void Block()
	{
		mBlocked = true;
		Debug.Trace(this, "Block");
	}

	public synchronized void Unblock()
	{
		mBlocked = false;
		Debug.Trace(this, "Unblock");
	}
}
