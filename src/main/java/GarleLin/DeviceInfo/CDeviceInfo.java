/*
 * Reads /proc/cpuinfo once, when the single instance is built, and keeps the words of its features
 * line. NEON and VFP support are answered by a case-insensitive search of those words.
 */
package GarleLin.DeviceInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;

public class CDeviceInfo {
	
	private static CDeviceInfo _myInstance=null;
 
	CDeviceInfo() {
		readCpuInfo();
	}
	
	private String[] _features=null;

	public static CDeviceInfo getInstance() {
		if (_myInstance==null) {
			_myInstance = new CDeviceInfo();
		}
		return _myInstance;	
	} 
	
	public boolean HasNeonSupport() {
		return HasFeature("neon");
	}

	public boolean HasVfpSupport() {
		return HasFeature("vfp");
	}

	
	void readCpuInfo() {
	 
		try {
			FileInputStream myfile;
			myfile = new FileInputStream("/proc/cpuinfo");
			Scanner scanner = new Scanner(myfile);

			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				AnalyseConfigString(line);
			}

			scanner.close();
			myfile.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

		/**
		 * Only lines that split into exactly two parts on ':' count, so a line with a second colon
		 * is skipped. A later features line replaces an earlier one.
		 */
		private void AnalyseConfigString(String sLine) {
		String[] NameValues = sLine.split(":");
		
		if (NameValues.length==2) {
     	 
			if (NameValues[0].trim().equalsIgnoreCase("features")){
				_features = NameValues[1].trim().split(" ");
			}
		}
 	}

	private boolean HasFeature(String sCompare) {
		boolean bFound=false;

		// If cpuinfo is missing or unreadable, _features stays null and every query returns false.
		if (_features!=null) {
			for (int I=0;I<_features.length;I++) {
				if (_features[I].equalsIgnoreCase(sCompare)) { 
					bFound=true;
					break;
				}
			}
		}
		return bFound;
	}	
	
}
