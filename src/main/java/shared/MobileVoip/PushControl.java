package shared.MobileVoip;

import GarleLin.WakeUp.IWakeUp;

/**
 * Push messages that wake the app for incoming sessions.
 */
public interface PushControl extends IWakeUp
{
}
