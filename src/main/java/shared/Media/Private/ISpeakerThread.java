/*
 * Callback sent by CSpeakerThread when playback ends, unless it was cancelled.
 */
package shared.Media.Private;

public interface ISpeakerThread
{
	public void ISpeakerThread_Stopped();
}
