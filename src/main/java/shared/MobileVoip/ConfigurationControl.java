/*
 * Declares a configuration contract that extends a storage interface with country lookups by ISO
 * code or name, and typed general settings. The String, int and boolean setting getters each take
 * a default value of the matching type. It also defines Country, a mutable value class with a
 * name, a numeric ISO code and a dialling prefix.
 */
package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.util.List;

public interface ConfigurationControl extends IConfigurationStorage {
	
	public class Country implements Comparable<Country> {		
		public String Name;
		public int Iso;
		public String Prefix;
		
		public Country() {}
		public Country(String name, int iso, String prefix) {
			Name = name;
			Iso = iso;
			Prefix = prefix;
		}
		
		public String toString() { return Name; }
		
		/**
		 * Compares only Name with String.compareTo, so sorting is case-sensitive. For example,
		 * "Zambia" sorts before "austria" because uppercase letters order first.
		 */
		@Override
		public int compareTo(Country other) {
			return Name.compareTo(other.Name);
		}
	};

	public void SetSettingScydoOnly(boolean on);
	public boolean GetSettingScydoOnly();
	public List<Country> GetCountryList();
	public String GetPrefix(int iso);
	public String GetPrefix(String name);
	public int GetIsoCode(String countryName);
	public Country GetCountry(String countryName);
	public Country GetCountry(int isocode);
	public void SetGeneralSetting(String name, String value);
	public void SetGeneralSetting(String name, int int32);
	public void SetGeneralSetting(String name, boolean value);
	public String GetGeneralSetting(String name, String defaultValue);
	public int GetGeneralSetting(String name, int defaultValue);
	public boolean GetGeneralSetting(String name, boolean defaultValue);
	public String GetHelloName();
}
