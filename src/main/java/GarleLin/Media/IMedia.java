/*
 * Callbacks to start and stop microphone and speaker audio and to report playout quality.
 */
package GarleLin.Media;

public interface IMedia {
	void IMediaStartMicrophoneAndSpeaker(int iSamplingRate, int iSamplesPerFrame, boolean bEchoCancellerEnabled);
	void IMediaStopMicrophoneAndSpeaker();
	void IMediaStreamPlayoutQuality(int iQuality);
}
