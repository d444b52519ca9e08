/*
 * Keeps all settings in one HashMap that is serialized as a whole through an AES cipher stream
 * into a file in the app's private files directory. The constructor loads and decrypts the file if
 * it exists. Every change (Set, Remove, Clear) then rewrites the entire file through save. The key
 * is derived from the package name and the settings name, so each settings file has its own key.
 * All public methods synchronize on the object, so loads, reads and rewrites never interleave.
 */
package shared.MobileVoip;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key-value settings kept in a private file of the app, named preferenceName, encrypted as a whole.
 * Used instead of SharedPreferences on the phones that MobileSettingFactory names. The values are
 * held in memory and the file is rewritten on every change.
 */
public class EncryptedFileSettings extends MobileSettings
{
	private File mFile;
	private String mKeySource;
	private HashMap<String, Object> mValues = new HashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public EncryptedFileSettings(String preferenceName, Context context)
	{
		super(preferenceName, context);
		mFile = new File(context.getFilesDir(), preferenceName);
		mKeySource = context.getPackageName() + preferenceName;

		if (mFile.exists())
		{
			// Any failure while reading or decrypting is only traced. The map then stays empty,
			// and the next change overwrites the file.
			try (ObjectInputStream in = new ObjectInputStream(new CipherInputStream(new FileInputStream(mFile), getCipher(Cipher.DECRYPT_MODE))))
			{
				mValues = (HashMap<String, Object>) in.readObject();
			}
			catch (Exception e)
			{
				Debug.Trace(this, "Exception caught: %s", e.toString());
			}
		}
	}

	private Cipher getCipher(int mode) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES");
		// The MD5 digest is 16 bytes, so the key is AES-128.
		cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(mKeySource.getBytes()), "AES"));
		return cipher;
	}

	private void save()
	{
		// The map is written in full on every change. If writing fails the value stays changed in
		// memory, but the file keeps its old contents.
		try (ObjectOutputStream out = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(mFile), getCipher(Cipher.ENCRYPT_MODE))))
		{
			out.writeObject(mValues);
		}
		catch (Exception e)
		{
			Debug.Trace(this, "Exception caught: %s", e.toString());
		}
	}

	@Override
	public synchronized void Clear()
	{
		mValues.clear();
		save();
	}

	@Override
	public synchronized Boolean Contains(String key)
	{
		return mValues.containsKey(key);
	}

	@Override
	public synchronized Map<String, ?> GetAll()
	{
		// A copy, so callers can iterate it while other threads keep changing settings.
		return new HashMap<String, Object>(mValues);
	}

	@Override
	public synchronized int GetInt(String key, int def)
	{
		// A key holding a String makes this cast throw ClassCastException; a missing key returns
		// def.
		return mValues.containsKey(key) ? (Integer) mValues.get(key) : def;
	}

	@Override
	public synchronized String GetString(String key, String def)
	{
		return mValues.containsKey(key) ? (String) mValues.get(key) : def;
	}

	@Override
	public synchronized void Remove(String key)
	{
		mValues.remove(key);
		save();
	}

	@Override
	public synchronized void Set(String key, int value)
	{
		mValues.put(key, value);
		save();
	}

	@Override
	public synchronized void Set(String key, String value)
	{
		mValues.put(key, value);
		save();
	}
}
