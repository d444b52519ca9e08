/*
 * Declares the control of a test run: a state enum, two string constants and data for a failure
 * report. StartTest and Cancel drive the run, and getTestInfo and getFailedInfo report on it.
 */
package shared.MobileVoip;

import GarleLin.Test.ITest;

import java.security.InvalidParameterException;

public interface TestControl extends ITest
{
	static public enum ETestState
	{
		idle(0),
		inStep(1),
		finished_failed(2),
		finished_success(3);
		
		private final int id;
		
		ETestState(int id) {this.id = id;}
		public int getId() {return id;}
			
		/**
		 * Maps a stored id back to its state; for example, 2 gives finished_failed. Any id outside
		 * 0 to 3 throws InvalidParameterException.
		 */
		public static ETestState parse(int id)
		{
			switch(id)
			{
			case 0: return idle;
			case 1: return inStep;
			case 2: return finished_failed;
			case 3: return finished_success;
			default: throw new InvalidParameterException();
			}
		}
	}

	
	static public String BROADCASTID_TEST_CHANGED = "com.symemex.BroadCastId.TEST_CHANGED";
	static public String VALUE_TEST_STATE = "com.symemex.Value.TEST_STATE";


	void StartTest(String deviceInfo);

	void Cancel();
	
	String getTestInfo();
	
	FailedInfo getFailedInfo();
	
	static public class FailedInfo
	{
		public boolean mConnectionPossible;
		public boolean mAudioPossible; 
		public String mEmailAddress;
		public String mReportDataSubject;
		public String mReportDataBody;
		
		/**
		 * The constructor is package-private, so only code in this package can build a FailedInfo;
		 * other code can only read and write its public fields.
		 */
		FailedInfo(boolean connectionPossible, boolean audioPossible, String emailAddress, String reportDataSubject, String reportDataBody)
		{
			mConnectionPossible = connectionPossible;
			mAudioPossible = audioPossible;
			mEmailAddress = emailAddress;
			mReportDataSubject = reportDataSubject;
			mReportDataBody = reportDataBody;
		}
	}
	
}
