package shared.Media;

import GarleLin.DeviceInfo.CDeviceInfo;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import shared.MobileVoip.Debug;

public class PhoneSpecific
{

  /**
   * Used for singleton pattern.
   */
  private static PhoneSpecific m_cInstance = null;

  private Context m_cContext;

  /**
   * -1 means no volume has been saved yet; resetAudioManager restores only values that are not -1.
   */
  private int m_iLastStreamMusicVolume = -1;
  private int m_iLastStreamCallVolume = -1;

  private boolean m_bAudioManagerInited = false;

  private boolean m_bExaminedSamsung = false;

  private boolean m_bEnableSamsungNativeEc = false;

  private int m_iSamsung_AudioManager_Mode = 0;

  /**
   * Instance, used as a singleton.
   */
  public static PhoneSpecific Instance()
  {
    if (m_cInstance == null)
      m_cInstance = new PhoneSpecific();
    return m_cInstance;
  }


  /**
   * Resets the audio manager once and remembers the context.
   * @param context the context used to access the audio manager.
   */
  public void Start( Context context )
  {
    // Only the first call resets the audio manager and stores the context. Later calls, even with
    // another context, do nothing.
    if(m_bAudioManagerInited == false)
    {
      resetAudioManager(context);
      m_bAudioManagerInited = true;
      m_cContext = context;
    }
  }

  /**
   * EnableEchoCanceler
   * Returns true if the device supports echo cancellation (VFP support).
   */
  public boolean EnableEchoCanceler()
  {
    return CDeviceInfo.getInstance().HasVfpSupport();
  }

  /*
   * Returns percentage [0, 100*] of the recorded microphone level to use. (*) Poten. above 100 for
   * soft microphones.
   */
  public int getWantedMicrophoneGainPercentage()
  {
    // Values above 100 amplify the recorded level. 175 applies only when native Samsung audio mode
    // is in use.
    return CanUseNativeSamsungAudioMode() ? 175 : 100;
  }

  /*
   * Function for allowing speakerphone or not.
   */
  public boolean allowSpeakerPhone()
  {
    /*
     * On Galaxy S devices, only allow speakerphone when SLES native audio is allowed.
     */
    boolean enable = true;

    if (isGalaxyS())
    {
      enable = allowToUse_SLESNativeAudio();
    }

    return enable;
  }

  /*
   * Function to check if we are allowed to use SLES native audio. This means that we are allowed to
   * use audio record and playback via libraries that offers SLES backed streams.
   * Samsung devices are only allowed for the listed models.
   */
  public boolean allowToUse_SLESNativeAudio()
  {
    boolean enable = true;

    // Other brands are always allowed. Samsung is allowed only when the upper-cased model contains
    // one of these substrings, so suffixed model names also match.
    if (Build.BRAND.equalsIgnoreCase("Samsung"))
    {
      enable = false;
      if (Build.MODEL.toUpperCase().contains("GT-I9300")
          || Build.MODEL.toUpperCase().contains("GT-I9100")
          || Build.MODEL.toUpperCase().contains("GT-I9000")
          || Build.MODEL.toUpperCase().contains("GT-I9001")
          || Build.MODEL.toUpperCase().contains("GT-I9250")
          || Build.MODEL.toUpperCase().contains("GT-I9020")
          || Build.MODEL.toUpperCase().contains("GT-I9023")
          || Build.MODEL.toUpperCase().contains("GALAXY NEXUS")
          || Build.MODEL.toUpperCase().contains("NEXUS S"))
      {
        enable = true;
      }
    }
    return enable;
  }

  public boolean CanUseNativeEchoCanceller()
  {
    return CanUseNativeSamsungEchoCanceller();
  }

  private boolean CanUseNativeSamsungEchoCanceller()
  {
    // Samsung GT-I9xxx models
    return (CanUseNativeSamsungAudioMode() && android.os.Build.MODEL.toUpperCase().contains("GT-I9"));
  }

  /*
   * Function to check if native Samsung audio mode should be used.
   */
  public boolean CanUseNativeSamsungAudioMode()
  {
    return false;
  }

  /*
   * Function to get the audio manager mode used for native Samsung audio mode.
   */
  public int getNativeSamsungAudioManagerMode()
  {
    return m_iSamsung_AudioManager_Mode;
  }

  /*
   * Turns the speakerphone on or off.
   */
  public void setSpeakerPhone(Context context, boolean bOn)
  {
    AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    // On these devices the order matters: the mode is set before speakerphone goes on, and
    // speakerphone goes off before the mode returns to normal.
    if (Build.BRAND.equalsIgnoreCase("Samsung") && Build.VERSION.SDK_INT<8)
    {
      // Older Samsung devices (SDK < 8): switch the audio mode together with the speakerphone
      if (bOn)
      {
        cAudioManager.setMode(AudioManager.MODE_IN_CALL);
        cAudioManager.setSpeakerphoneOn(true);
      }
      else
      {
        cAudioManager.setSpeakerphoneOn(false);
        cAudioManager.setMode(AudioManager.MODE_NORMAL);
      }
    }
    else
    {
      cAudioManager.setSpeakerphoneOn(bOn);
    }

  }

  public void setAudioManagerForCalls(Context context)
  {

    AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    // Speakerphone is turned off before any mode change on every branch.
    cAudioManager.setSpeakerphoneOn(false);

    // LGE devices and Samsung GT-I5800
    if (DoesNotSupportInCallMode())
    {
      cAudioManager.setMode(AudioManager.MODE_NORMAL);
      Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_NORMAL}");
    }
    else if (CanUseNativeSamsungAudioMode())
    {
      /*
       * Native audio mode which should be used
       */
      Debug.Trace(context, "setAudioManagerForCalls() Samsung native mode");
      cAudioManager.setMode(getNativeSamsungAudioManagerMode());
      m_iLastStreamCallVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
      cAudioManager.setSpeakerphoneOn(false);
    }
    else if (isGalaxyS())
    {
      /*
       * Remember the call volume, set it to 3/4 of max, then toggle the audio mode.
       */
      Debug.Trace(context, "setAudioManagerForCalls() Samsung mode");
      // The call volume is saved before it is overwritten so resetAudioManager can put it back.
      // That restore happens only on Galaxy S models.
      m_iLastStreamCallVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
      // The volume is set to three quarters of the stream's maximum. Multiplying before dividing
      // keeps integer precision, e.g. max 7 gives 21/4 = 5, whereas 3*(7/4) would give 3.
      cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3 * cAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 4, 0);
      cAudioManager.setMode(AudioManager.MODE_IN_CALL);
      // The mode is switched to in-call for 200 ms and then back to normal. The device ends in
      // MODE_NORMAL with the new call volume applied.
      sleep(200);
      cAudioManager.setMode(AudioManager.MODE_NORMAL);
      cAudioManager.setSpeakerphoneOn(false);
    }
    else
    {
      cAudioManager.setMode(AudioManager.MODE_IN_CALL);
      Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_IN_CALL}");
    }
  }

  /**
   * This works like setAudioManagerForCalls but has no LGE or native Samsung branch.
   */
  public void setAudioManagerForCalibrating(Context context)
  {

    AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    cAudioManager.setSpeakerphoneOn(false);

    if (isGalaxyS())
    {
      /*
       * Remember the call volume, set it to 3/4 of max, then toggle the audio mode.
       */
      Debug.Trace(context, "setAudioManagerForCalls() Samsung mode");
      m_iLastStreamCallVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
      cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3 * cAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 4, 0);
      cAudioManager.setMode(AudioManager.MODE_IN_CALL);
      sleep(200);
      cAudioManager.setMode(AudioManager.MODE_NORMAL);
      cAudioManager.setSpeakerphoneOn(false);
    }
    else
    {
      cAudioManager.setMode(AudioManager.MODE_IN_CALL);
      Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_IN_CALL}");
    }
  }

  public void resetAudioManager( Context context )
  {
    AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    cAudioManager.setMode(AudioManager.MODE_NORMAL);

    if (m_iLastStreamMusicVolume != -1)
    {
      cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iLastStreamMusicVolume, 0);
    }
    
    // The call volume is restored only on Galaxy S models, the only ones whose call volume
    // setAudioManagerForCalls and setAudioManagerForCalibrating change.
    if(isGalaxyS() && m_iLastStreamCallVolume != -1)
    {
      cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, m_iLastStreamCallVolume, 0);
    }

    cAudioManager.setSpeakerphoneOn(false);

    int iNowVolume;

    // This is read back only for the trace below.
    iNowVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

    Debug.Trace(context, "resetAudioManager() New AudioMode{AudioManager.MODE_NORMAL} ModeNormalVolume{%d}", iNowVolume);
  }

  public void setAudioManagerForRinging( Context context )
  {
    AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    cAudioManager.setMode(AudioManager.MODE_RINGTONE);
  }

  public void resetAudioManagerForRinging( Context context )
  {
    AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    cAudioManager.setMode(AudioManager.MODE_NORMAL);
  }

  /*
   * Returns true if the speaker volume should be boosted.
   */
  public boolean boostSpeakerVolume()
  {
    // HTC devices get a speaker volume boost.
    return isHtc();
  }

  public boolean onVolumeUp( Context context )
  {
    boolean bOverruled = false;

    // Returns true when the key was handled here; false means volume handling is not overruled on
    // this API level.
    if (overruleVolumeControl())
    {
      AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

      int iVoiceStreamType = AudioManager.STREAM_VOICE_CALL;
      int iCurrent = cAudioManager.getStreamVolume(iVoiceStreamType);
      int iNext = iCurrent + 1;
      // The system volume UI is shown and the device vibrates, as for a normal key press.
      cAudioManager.setStreamVolume(iVoiceStreamType, iNext, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
      bOverruled = true;
    }

    return bOverruled;
  }

  public boolean onVolumeDown( Context context )
  {
    boolean bOverruled = false;

    if (overruleVolumeControl())
    {
      AudioManager cAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

      int iVoiceStreamType = AudioManager.STREAM_VOICE_CALL;
      int iCurrent = cAudioManager.getStreamVolume(iVoiceStreamType);
      int iNext = iCurrent - 1;
      // The index is clamped at 0 so volume-down at the bottom stays at 0 instead of going
      // negative.
      if (iNext < 0)
      {
        iNext = 0;
      }
      cAudioManager.setStreamVolume(iVoiceStreamType, iNext, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
      bOverruled = true;
    }

    return bOverruled;
  }

  /*
   * Function for overruling volume control. Volume control is overruled on API level 14 and above.
   */
  public static boolean overruleVolumeControl()
  {
    boolean bOverrule = false;

    if (android.os.Build.VERSION.SDK_INT >= 14)
    {
      bOverrule = true;
    }

    return bOverrule;
  }

  /*
   * Function for determining if the current device is of the type Samsung Galaxy S.
   */
  public static boolean isGalaxyS()
  {
    boolean fIsGalaxyS = false;

    String model = android.os.Build.MODEL;
    // Substring tests on the upper-cased model, e.g. "GT-P75" matches any model whose name
    // contains it, such as GT-P7500 or GT-P7510.
    if (model.toUpperCase().contains("GT-I9000") || model.toUpperCase().contains("GT-I9100")
        || model.toUpperCase().contains("SPH-D700") || model.toUpperCase().contains("SGH-I897")
        || model.toUpperCase().contains("SGH-T959") || model.toUpperCase().contains("SCH-I500")
        || model.toUpperCase().contains("SCH-I400") || model.toUpperCase().contains("NEXUS S")
        || model.toUpperCase().contains("GALAXY NEXUS") || model.toUpperCase().contains("GT-P1000")
        || model.toUpperCase().contains("GT-P75"))
    {
      fIsGalaxyS = true;
    }

    return fIsGalaxyS;
  }

  /*
   * Function for determining if the current device does not support the mode type
   * AudioManager.MODE_IN_CALL.
   */
  public static boolean DoesNotSupportInCallMode()
  {
    boolean fDoesNotSupportModeInCall = false;

    // The two tests are independent; either one alone marks the device.
    if (Build.MANUFACTURER.equalsIgnoreCase("LGE"))
    {
      fDoesNotSupportModeInCall = true;
    }

    if (android.os.Build.MODEL.toUpperCase().contains("GT-I5800"))
    {
      fDoesNotSupportModeInCall = true;
    }
    return fDoesNotSupportModeInCall;
  }

  private boolean isHtc()
  {
    boolean fisHtc = false;

    String manufacturer = android.os.Build.MANUFACTURER;
    // Case-insensitive substring match on the manufacturer name.
    if (manufacturer.toLowerCase().contains("htc"))
    {
      fisHtc = true;
    }

    return fisHtc;
  }

  private void sleep( int iMillisec )
  {
    try
    {
      Thread.sleep(iMillisec);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

}
