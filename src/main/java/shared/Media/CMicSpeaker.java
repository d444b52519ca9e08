package shared.Media;

import android.content.Context;

import shared.Media.Private.CMicThread;
import shared.Media.Private.CSpeakerThread;
import shared.Media.Private.IMicThread;
import shared.Media.Private.ISpeakerThread;

/**
 * CMicSpeaker
 * For telling microphone and speaker to start (background thread), etc.
 *
 */
public class CMicSpeaker implements IMicThread, ISpeakerThread
{
  /**
   * Used for singleton pattern.
   */
  private static CMicSpeaker m_cInstance = null;

  /**
   * State of CMicSpeaker, kept so it can service multiple requests for start/stop of threads.
   */
  enum EMyState {
    stateIdle,                      // No threads running
    stateRunning,                   // Microphone and Speaker threads still running
    stateStopping,                  // Tell threads to stop
    stateStoppingStarting           // Wait for threads to stop, then start them again
  }
   
  /**
   * State of microphone and speaker threads.
   */
  EMyState m_eMyMicState = EMyState.stateIdle;
  EMyState m_eMySpkState = EMyState.stateIdle;
  
  /**
   * Info for microphone thread.
   */
  CMicThread m_cMicThread;
  int m_iMicSampleRateHz;
  
  /**
   * Info for speaker thread.
   */
  CSpeakerThread m_cSpeakerThread;
  int m_iSpkSampleRateHz;
  Context m_cContext = null;

  /**
   * Constructor.
   * Will be singleton pattern.
   */
  private CMicSpeaker()
  {
  }

  /**
   * Instance, used as a singleton.
   */
  public static CMicSpeaker Instance()
  {
    // Created on the first call; every later call returns the same object and its state.
    if (m_cInstance == null)
      m_cInstance = new CMicSpeaker();
    return m_cInstance;
  }

  /**
   * Starts microphone and speaker threads.
   *
   * @param iMicrophoneSampleRateHz
   *            is the sample rate of the microphone, in Hz.
   * @param iSpeakerSampleRateHz
   *            is the sample rate of the speaker, in Hz.
   * 
   * @param cContext
   *            is a Context object.
   */
  public void Start(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, Context cContext)
  {
    // Mic and speaker each keep their own state, so one may be idle while the other is still
    // stopping. A Start during stopping only queues a restart, which the Stopped call-in performs.
    switch (m_eMyMicState)
    {
    case stateIdle:
      // Start microphone thread
      m_cMicThread = new CMicThread(iMicrophoneSampleRateHz, cContext, this);
      // Each thread object runs on its own new Thread; its Stopped call-in arrives from that
      // thread.
      Thread cThread = new Thread(m_cMicThread);
      cThread.start();
      m_eMyMicState = EMyState.stateRunning;
      break;

    case stateRunning:
      // Do nothing, already running.
      break;
      
    // The rate and context are saved because the restart happens later, in IMicThread_Stopped, and
    // not here.
    case stateStopping:
      // Need to "stop then start" the thread.
      // That is done when get a message that thread has stopped.
      m_iMicSampleRateHz = iMicrophoneSampleRateHz;
      m_cContext = cContext;
      m_eMyMicState = EMyState.stateStoppingStarting;
      break;
      
    // A second Start while a restart is queued keeps the first request's sample rate; this one's
    // rate is dropped.
    case stateStoppingStarting:
      // Do nothing, already waiting to "stop then start" the thread.
      break;
      
    default:
      break;
    }
    
    
    
    switch (m_eMySpkState)
    {
    case stateIdle:
      // Start speaker thread
      m_cSpeakerThread = new CSpeakerThread(iSpeakerSampleRateHz, cContext, this);
      Thread cThread = new Thread(m_cSpeakerThread);
      cThread.start();
      m_eMySpkState = EMyState.stateRunning;
      break;

    case stateRunning:
      // Do nothing, already running.
      break;
      
    case stateStopping:
      // Need to "stop then start" the thread.
      // That is done when get a message that thread has stopped.
      m_iSpkSampleRateHz = iSpeakerSampleRateHz;
      m_eMySpkState = EMyState.stateStoppingStarting;
      break;
      
    case stateStoppingStarting:
      // Do nothing, already waiting to "stop then start" the thread.
      break;
      
    default:
      break;
    }
  }

  /**
   * Stops microphone and speaker threads.
   */
  public void Stop()
  {
    switch (m_eMyMicState)
    {
    case stateIdle:
      break;
    // Stop only signals the thread. The state stays stopping until IMicThread_Stopped reports the
    // thread has ended.
    case stateRunning:
      m_cMicThread.Stop();
      m_eMyMicState = EMyState.stateStopping;
      break;
    case stateStopping:
      break;
    // The thread was already told to stop, so dropping back to stopping just cancels the queued
    // restart.
    case stateStoppingStarting:
      m_eMyMicState = EMyState.stateStopping;
      break;
    default:
      break;
    }
    
    switch (m_eMySpkState)
    {
    case stateIdle:
      break;
    case stateRunning:
      m_cSpeakerThread.Stop();
      m_eMySpkState = EMyState.stateStopping;
      break;
    case stateStopping:
      break;
    case stateStoppingStarting:
      m_eMySpkState = EMyState.stateStopping;
      break;
    default:
      break;
    }
  }

  /**
   * Call-in from microphone thread, to let us know it has stopped.
   */
  @Override
  public void IMicThread_Stopped()
  {
    switch (m_eMyMicState)
    {
    case stateIdle:
      break;

    // This also covers a thread that ends without Stop being called: the state returns to idle, so
    // the next Start creates a new thread.
    case stateRunning:
      m_eMyMicState = EMyState.stateIdle;
      break;

    case stateStopping:
      m_eMyMicState = EMyState.stateIdle;
      break;

    // A Start arrived while stopping, so the thread is restarted with the saved rate and context.
    case stateStoppingStarting:
      // Start microphone thread again
      m_cMicThread = new CMicThread(m_iMicSampleRateHz, m_cContext, this);
      Thread cThread = new Thread(m_cMicThread);
      cThread.start();
      m_eMyMicState = EMyState.stateRunning;
      break;

    default:
      break;
    }
  }

  /**
   * Call-in from speaker thread, to let us know it has stopped.
   */
  @Override
  public void ISpeakerThread_Stopped()
  {
    switch (m_eMySpkState)
    {
    case stateIdle:
      break;

    case stateRunning:
      m_eMySpkState = EMyState.stateIdle;
      break;

    case stateStopping:
      m_eMySpkState = EMyState.stateIdle;
      break;

    case stateStoppingStarting:
      // Start speaker thread again
      m_cSpeakerThread = new CSpeakerThread(m_iSpkSampleRateHz, m_cContext, this);
      Thread cThread = new Thread(m_cSpeakerThread);
      cThread.start();
      m_eMySpkState = EMyState.stateRunning;
      break;

    default:
      break;
    }
  }
}
