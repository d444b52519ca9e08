/*
 * Captures echo-canceller trace audio through the Media singleton and writes it to external
 * storage. PrepareSave sizes the trace buffer to m_iSecondsToSave before recording, and SaveOutput
 * later drains it to file. Both do nothing unless m_bSaveSound is set and external storage is
 * mounted writable. Both hold the CLock while touching Media.
 */
package com.symemex;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * The purpose of this class is to record 60 seconds of mic and speaker input signal of echo canceler
 * and save it to echo_spkmic.pcm file for further analysis.
 * 
 */

public class EchoCancelerSoundSave 
{
	private boolean m_bSaveSound = false;
	
	private int m_iSecondsToSave = 60;
	
	/**
	 * Created lazily on the first getInstance call; every caller then shares this one instance.
	 */
	private static EchoCancelerSoundSave m_cInstance = null;
	
	public static EchoCancelerSoundSave getInstance()
	{
		if (null == m_cInstance)
		{
			m_cInstance = new EchoCancelerSoundSave();
		}
		
		return m_cInstance;
	}
	
	public void PrepareSave()
	{
		if (m_bSaveSound)
		{	
			// Check if external memory is mounted
			String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state) 
		    	&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		    {
		    	CLock.getInstance().myLock();
		    	Media.getInstance().SetEchoCancellerTraceMaxBufferSize(m_iSecondsToSave);
		    	CLock.getInstance().myUnlock();
		    }
		}
	}
	
	public void SaveOutput()
    {
		if (m_bSaveSound)
		{	
			// Check if external memory is mounted
			String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state) 
		    	&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		    {
		    	CLock.getInstance().myLock();
		    	SaveToFile();
		    	CLock.getInstance().myUnlock();
		    }
		}
    }
	
	private void SaveToFile()
	{
		File path = Environment.getExternalStorageDirectory();
		File file = new File(path, "echo_spkmic.pcm");
		
		try (FileOutputStream os = new FileOutputStream(file))
		{
			int iSize = Media.getInstance().GetEchoCancellerSamplesPerFrame();
			short[] pMic = new short[iSize];
			short[] pSpk = new short[iSize];
			// Four bytes per sample index, two for the mic sample and two for the speaker sample;
			// for example, 160 samples per frame gives 640 bytes.
			byte[] pConv = new byte[iSize << 2];
			// Frames are read until the trace reports none left, and each frame is written in
			// full, so the file holds interleaved 16-bit little-endian mic/speaker pairs.
			while (Media.getInstance().GetEchoCancellerTraceFrame(pMic, pSpk))
			{
				int j = 0;
				for (int i = 0; i<iSize; ++i)
				{
					pConv[j++] = (byte)pMic[i];
					// The low byte goes first, then the high byte: a sample of 0x1234 is written
					// as 0x34, 0x12.
					pConv[j++] = (byte)((pMic[i] & 0xff00) >> 8);
					
					pConv[j++] = (byte)pSpk[i];
					pConv[j++] = (byte)((pSpk[i] & 0xff00) >> 8);
				}
				
				os.write(pConv);
			}
		} 
		catch (IOException e) 
		{
			System.out.println("Error storing EC output:" + e.getMessage());
		}
	}
}
