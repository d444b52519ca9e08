/*
 * Declares five tones, each as a Start and Stop pair; nothing here says whether tones may overlap.
 */
package shared.MobileVoip;

/**
 * The tones and ringtones of a call.
 */
public interface ToneControl
{
	public void StartIncomingRingtone();
	public void StopIncomingRingtone();
	public void StartOutgoingRingingTone();
	public void StopOutgoingRingingTone();
	public void StartBusyTone();
	public void StopBusyTone();
	public void StartEndTone();
	public void StopEndTone();
	public void StartErrorTone();
	public void StopErrorTone();
}
