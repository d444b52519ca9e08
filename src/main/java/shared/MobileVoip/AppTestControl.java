/*
 * Runs the diagnose test on a worker thread started through a handler. The test writes the phone
 * description, the connection type, an audio loopback result and then the test server connection
 * into a text report. Each run gets an id, the mTestId taken after Cancel bumps it. addStep
 * accepts lines only while that id is still current, so a cancelled run or its late TCP callbacks
 * change nothing. The TCP callbacks arrive with the run id as the client reference and end the run
 * through finish. The two results then make up the outcome and FailedInfo.
 */
package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections.EInternetConnectionType;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.symemex.R;

import shared.Connections.IAsyncTcp;
import shared.Connections.Private.CAsyncTcpThread;
import shared.Media.PhoneSpecific;

/**
 * The diagnose test: the phone's internet connection, its microphone and speaker, and a connection
 * to the engine's test connection server. Each step adds a line to the test info and broadcasts
 * inStep; the outcome is broadcast as finished_success or finished_failed.
 */
public class AppTestControl implements TestControl, IAsyncTcp
{
	/**
	 * 8000 Hz mono 16-bit: a 20 ms frame is 2 * 8000 / 50 = 320 bytes, which is 160 samples.
	 */
	private static final int SAMPLE_RATE_HZ = 8000;

	private Context mContext;
	private ConnectivityControl mConnectivityControl;
	/**
	 * Built with no Looper argument, so its posts run on the thread that constructed this object.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Each start and cancel makes a new id, so the steps of an earlier run report nothing.
	 */
	private int mTestId = 0;
	/**
	 * The test server connection of the current run; both Cancel and finish cancel it and set it
	 * to null.
	 */
	private CAsyncTcpThread mTcpThread;
	private StringBuilder mTestInfo = new StringBuilder();
	/**
	 * These are reset on every start. Only the current run sets them, and finish and getFailedInfo
	 * read them.
	 */
	private boolean mConnectionPossible;
	private boolean mAudioPossible;

	public AppTestControl(Context context, ConnectivityControl connectivityControl)
	{
		mContext = context;
		mConnectivityControl = connectivityControl;
	}

	/**
	 * The callers hand over a description of the phone's proximity sensor, which goes into the
	 * report. The steps start once the caller's message is done, so the diagnose screen it opens
	 * is listening.
	 */
	@Override
	public void StartTest(final String sDeviceInfo)
	{
		// Cancel runs under the lock and bumps the id, so the id captured next belongs only to
		// this run.
		CLock.getInstance().myLock();
		Cancel();
		final int iTestId = mTestId;
		mTestInfo = new StringBuilder();
		mConnectionPossible = false;
		mAudioPossible = false;
		CLock.getInstance().myUnlock();

		// The steps run on a new thread rather than on the handler's thread, because the audio
		// test blocks while it records and plays.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						runSteps(iTestId, sDeviceInfo);
					}
				}).start();
			}
		});
	}

	@Override
	public void Cancel()
	{
		CLock.getInstance().myLock();
		// Example: if run 3 is cancelled the id becomes 4, so addStep(3, ...) and the TCP
		// callbacks of run 3 return without effect.
		mTestId++;
		if (mTcpThread != null)
		{
			mTcpThread.Cancel();
			mTcpThread = null;
		}
		CLock.getInstance().myUnlock();
	}

	@Override
	public String getTestInfo()
	{
		CLock.getInstance().myLock();
		String sInfo = mTestInfo.toString();
		CLock.getInstance().myUnlock();
		return sInfo;
	}

	/**
	 * No address is known for the report: the user picks it in the mail app.
	 */
	@Override
	public FailedInfo getFailedInfo()
	{
		CLock.getInstance().myLock();
		// The subject is built from the app name, and the body is the collected report lines.
		FailedInfo cInfo = new FailedInfo(mConnectionPossible, mAudioPossible, "", mContext.getString(R.string.app_name) + " diagnose report", mTestInfo.toString());
		CLock.getInstance().myUnlock();
		return cInfo;
	}

	private void runSteps(int iTestId, String sDeviceInfo)
	{
		addStep(iTestId, "Phone: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n" + sDeviceInfo);

		EInternetConnectionType eType = mConnectivityControl.IConnectionsGetCurrentInternetConnectionType();
		// The SSID is added only on Wifi.
		addStep(iTestId, "Internet connection: " + eType + (eType == EInternetConnectionType.Wifi ? " " + mConnectivityControl.IConnectionsGetCurrentWifiSsid() : ""));

		// The audio test runs before the lock is taken, so the lock is not held while recording.
		boolean bAudio = testAudio();
		CLock.getInstance().myLock();
		// If the run was cancelled during the audio test, nothing more happens and no outcome is
		// broadcast.
		if (addStep(iTestId, "Microphone and speaker: " + (bAudio ? "working" : "failed")))
		{
			mAudioPossible = bAudio;
			// With no internet the run ends at once, and finish reports failure because
			// mConnectionPossible is still false.
			if (eType == EInternetConnectionType.None)
			{
				finish();
			}
			else
			{
				Connections.TestConnectionServer cServer = Connections.getInstance().GetTestConnectionServer();
				addStep(iTestId, "Connecting to the test server " + cServer.address + ":" + cServer.port);
				// The run id is the client reference, so the connection's callbacks can be checked
				// against mTestId in addStep.
				mTcpThread = new CAsyncTcpThread(iTestId, this, null, cServer.address, cServer.port);
				new Thread(mTcpThread).start();
			}
		}
		CLock.getInstance().myUnlock();
	}

	/**
	 * Records a frame from the microphone and plays it back, in the audio mode for calibrating and
	 * in the format of the call's audio threads.
	 */
	private boolean testAudio()
	{
		boolean bWorking = false;
		// The audio mode is switched here and reset below whatever the result.
		PhoneSpecific.Instance().setAudioManagerForCalibrating(mContext);
		AudioRecord cRecord = null;
		AudioTrack cTrack = null;
		try
		{
			// One 20 ms frame of 16-bit samples
			byte[] abFrame = new byte[2 * SAMPLE_RATE_HZ / 50];
			// Both buffers are twice the platform minimum for this format.
			cRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					2 * AudioRecord.getMinBufferSize(SAMPLE_RATE_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
			cTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					2 * AudioTrack.getMinBufferSize(SAMPLE_RATE_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
			// If either object fails to initialize, the test counts as failed without recording.
			if (cRecord.getState() == AudioRecord.STATE_INITIALIZED && cTrack.getState() == AudioTrack.STATE_INITIALIZED)
			{
				cRecord.startRecording();
				cTrack.play();
				// Working only if a whole frame is read and then a whole frame written. A short
				// read skips the write through the && short-circuit.
				bWorking = cRecord.read(abFrame, 0, abFrame.length) == abFrame.length && cTrack.write(abFrame, 0, abFrame.length) == abFrame.length;
				cRecord.stop();
				cTrack.stop();
			}
		}
		catch (RuntimeException e)
		{
			// A runtime error is logged to the event log, and bWorking stays false.
			EventDbs.instance.Add(EventDbs.EventType.Application, "Audio test: " + e);
		}
		// Both objects are released whether or not the test succeeded.
		if (cRecord != null)
			cRecord.release();
		if (cTrack != null)
			cTrack.release();
		PhoneSpecific.Instance().resetAudioManager(mContext);
		return bWorking;
	}

	/**
	 * Adds a line to the test info and broadcasts inStep, if the test is still the current one.
	 */
	private boolean addStep(int iTestId, String sLine)
	{
		CLock.getInstance().myLock();
		boolean bCurrent = (iTestId == mTestId);
		if (bCurrent)
		{
			mTestInfo.append(sLine).append("\n");
			// Every accepted line is announced as inStep, so the diagnose screen can refresh the
			// report.
			setState(ETestState.inStep);
		}
		CLock.getInstance().myUnlock();
		return bCurrent;
	}

	private void finish()
	{
		// Any open test connection is cancelled, since the run ends here.
		if (mTcpThread != null)
		{
			mTcpThread.Cancel();
			mTcpThread = null;
		}
		// Success needs both the connection and the audio; either failure gives finished_failed.
		setState(mConnectionPossible && mAudioPossible ? ETestState.finished_success : ETestState.finished_failed);
	}

	private void setState(ETestState eState)
	{
		Intent iIntent = new Intent(BROADCASTID_TEST_CHANGED);
		iIntent.putExtra(VALUE_TEST_STATE, eState.getId());
		mContext.sendBroadcast(iIntent);
	}

	@Override
	public void IAsyncTcpConnectionConnected(int iClientReference)
	{
		// Accepted only while the callback's run is still current; otherwise the result is
		// ignored.
		if (addStep(iClientReference, "Connection to the test server: working"))
		{
			mConnectionPossible = true;
			finish();
		}
	}

	@Override
	public void IAsyncTcpConnectionError(int iClientReference, String sError)
	{
		// A connection error ends the run with mConnectionPossible still false, so it fails.
		if (addStep(iClientReference, "Connection to the test server failed: " + sError))
			finish();
	}

	/**
	 * The test closes the connection once it is up, so neither comes.
	 */
	@Override
	public void IAsyncTcpConnectionData(int iClientReference, byte[] abBuffer, int iDataLength)
	{
	}

	@Override
	public void IAsyncTcpConnectionClosed(int iClientReference)
	{
	}
}
