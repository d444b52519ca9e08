/*
 * Screens pass an action and a receiver to Add to subscribe to that broadcast.
 */
package shared.MobileVoip;

/**
 * Lets a screen subscribe a receiver to a broadcast action.
 */
public interface BroadcastSubscription
{
	public void Add(String sAction, MobileApplicationBroadcastReceiver.IntentReceiver intentReceiver);
}
