/*
 * Extends the media interface with audio-route controls: a snapshot of the speakerphone and mute
 * flags, a toggle for each, and the broadcast action and extra keys that carry call and network
 * quality updates.
 */
package shared.MobileVoip;

import GarleLin.Media.IMedia;

public interface MediaControl extends IMedia {
    public static class CAudioSettings {
        public boolean bSpeakerPhone = false;
        public boolean bMicrophoneMuted = false;

        /**
         * Package-private, so only this package creates settings snapshots; both flags start
         * false.
         */
        CAudioSettings() {
        }
    }

    public static final String BROADCASTID_QUALITY = "finerae.MobileVoip.BroadcastId.QUALITY";
    public static final String VALUE_CALL_QUALITY_STRING = "com.symemex.Value.CALL_QUALITY_STRING";
    public static final String VALUE_NETWORK_QUALITY_STRING = "com.symemex.Value.NETWORK_QUALITY_STRING";
    public static final String VALUE_QUALITY_INT = "com.symemex.Value.QUALITY_INT";

    CAudioSettings GetAudioSettings();

    void ToggleMicrophoneMute();

    void ToggleSpeakerPhone();
}
