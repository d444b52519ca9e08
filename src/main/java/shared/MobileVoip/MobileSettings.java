/*
 * Abstract key-value settings store. Subclasses supply plain storage for strings and ints, and
 * this class adds optional encryption and an indexed list view. Encrypted values take a caller
 * key, which is hashed with MD5 into an 8-byte DES key. The resulting cipher pair is cached per
 * key content, and ciphertext is stored as Base64 text through the plain string methods. The
 * nested List prefixes keys with the current index, so one store can hold several numbered records
 * side by side.
 */
package shared.MobileVoip;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public abstract class MobileSettings {

    /**
     * One encrypt and one decrypt cipher, both initialised with the same derived key.
     */
    private class Ciphers {
        public Cipher encrypt;
        public Cipher decrypt;
    }

    /**
     * Wraps a key array so that map lookups compare array contents rather than array identity;
     * without it every call would miss the cipher cache.
     */
    private class EncryptionKey {
        private byte[] barrKey;

        public EncryptionKey(byte[] _barrKey) {
            barrKey = _barrKey;
        }

        @Override
        public boolean equals(Object aThat) {
            boolean result = false;
            if (aThat != null) {
                if (this == aThat) {
                    result = true;
                } else if (aThat instanceof EncryptionKey) {
                    EncryptionKey that = (EncryptionKey) aThat;
                    result = Arrays.equals(this.barrKey, that.barrKey);
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(barrKey); //this does not cache the result
        }
    }


    protected String preferenceName;
    /**
     * Stays null if MD5 is unavailable. createDESKey then throws the first time a key is used, and
     * getCiphers does not catch that exception.
     */
    private MessageDigest md5 = null;
    private Map<EncryptionKey, Ciphers> keyCiphers = new HashMap<EncryptionKey, Ciphers>();


    public MobileSettings(String _preferenceName, Context context) {
        Debug.Trace(this, "MobileSettings created for " + _preferenceName);
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Debug.Trace(this, "Exception chaught: %s", e.toString());
        }

        preferenceName = _preferenceName;
    }

    /***
     * Returns the ciphers for the given key; created ciphers are cached per key in keyCiphers.
     */
    private Ciphers getCiphers(byte[] barrKey) {
        Ciphers ciphers = null;
        EncryptionKey encryptionKey = new EncryptionKey(barrKey);
        // On a cache miss both ciphers are built and cached together. If any step fails, nothing
        // is cached, null is returned, and the next call tries again.
        if (keyCiphers.containsKey(encryptionKey)) {
            ciphers = keyCiphers.get(encryptionKey);
        } else {
            try {
                Ciphers newCiphers = new Ciphers();
                SecretKey key = createDESKey(barrKey);

                newCiphers.encrypt = Cipher.getInstance("DES");
                newCiphers.encrypt.init(Cipher.ENCRYPT_MODE, key);

                newCiphers.decrypt = Cipher.getInstance("DES");
                newCiphers.decrypt.init(Cipher.DECRYPT_MODE, key);

                keyCiphers.put(encryptionKey, newCiphers);
                ciphers = newCiphers;
            } catch (NoSuchPaddingException e) {
                Debug.Trace(this, "Exception caught: %s", e.toString());
            } catch (NoSuchAlgorithmException e) {
                Debug.Trace(this, "Exception caught: %s", e.toString());
            } catch (InvalidKeyException e) {
                Debug.Trace(this, "Exception caught: %s", e.toString());
            }
        }
        return ciphers;
    }

    private SecretKey createDESKey(byte[] barrKey) {
        byte[] desKey = new byte[8];
        // Takes the first 8 of the 16 digest bytes, the length a DES key spec needs, so a caller
        // key of any length maps to 8 key bytes.
        ByteBuffer.wrap(md5.digest(barrKey)).get(desKey, 0, 8);
        return new SecretKeySpec(desKey, "DES");
    }

    private String encrypt(byte[] barrKey, String plainText) {
        try {
            Ciphers ciphers = getCiphers(barrKey);
            if (ciphers != null) {
                byte[] utf8 = plainText.getBytes("UTF8");

                // The cached cipher is reused across calls; doFinal returns it to its initialised
                // state each time.
                byte[] enc = ciphers.encrypt.doFinal(utf8);

                // Base64 turns the ciphertext into text that the string setter can store.
                return Base64.encodeBytes(enc);
            }
        } catch (BadPaddingException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (IllegalBlockSizeException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (UnsupportedEncodingException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        }
        // Null on any failure, including when no ciphers could be built. The encrypting Set
        // overloads then pass that null on to the string setter.
        return null;
    }

    private String decrypt(byte[] barrKey, String strEncrypted) {
        try {

            Ciphers ciphers = this.getCiphers(barrKey);
            if (ciphers != null) {

                // A stored value that is not Base64 ciphertext ends in one of the caught
                // exceptions, and the result is null.
                byte[] dec = Base64.decode(strEncrypted);

                // Decrypt the Base64-decoded bytes.
                byte[] utf8 = ciphers.decrypt.doFinal(dec);

                // Return the decrypted bytes as a UTF-8 string.
                return new String(utf8, "UTF8");
            }
        } catch (BadPaddingException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (IllegalBlockSizeException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (UnsupportedEncodingException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        } catch (IOException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        }

        return null;
    }

    private String encryptNumber(byte[] barrKey, int iNumber) {
        return encrypt(barrKey, Integer.toString(iNumber));
    }

    /**
     * -1 stands for both a failed decryption and a non-numeric plaintext, so a stored -1 reads the
     * same as a failure.
     */
    private int decryptNumber(byte[] barrKey, String strEncryptedNumber) {
        try {
            String strDecrypted = decrypt(barrKey, strEncryptedNumber);
            if (strDecrypted != null) {
                return Integer.parseInt(strDecrypted);
            } else {
                Debug.Trace(this, "Decryption resulted in a null String");
            }
        } catch (NumberFormatException e) {
            Debug.Trace(this, "Exception caught: %s", e.toString());
        }
        return -1;
    }


    // INTERFACE PUBLIC

    abstract public void Clear();

    abstract public Boolean Contains(String strKey);

    abstract public Map<String, ?> GetAll();

    abstract public int GetInt(String strKey, int def);


    /**
     * Reads the stored ciphertext through the plain getter and decrypts it with the caller key;
     * the result is null when decryption fails.
     */
    public String GetString(byte[] barrKey, String strKey) {
        return decrypt(barrKey, GetString(strKey, ""));
    }

    abstract public String GetString(String strKey, String def);

    public String GetString(String strKey) {
        return GetString(strKey, "");
    }

    public int GetInt(byte[] barrKey, String strKey) {
        return decryptNumber(barrKey, GetString(strKey));
    }

    public int GetInt(String strKey) {
        return GetInt(strKey, 0);
    }


    abstract public void Remove(String strKey);

    abstract public void Set(String strKey, int value);

    abstract public void Set(String strKey, String value);

    /**
     * Encrypts first and stores the Base64 text through the string setter. Encrypted ints are
     * therefore stored as strings and must be read back with GetInt(barrKey, key), not the plain
     * GetInt.
     */
    public void Set(byte[] barrKey, String strKey, int value) {
        Debug.Trace(this, "(%s).Set - barrKey=%s, key=%s\n", preferenceName, barrKey,
                strKey);
        this.Set(strKey, encryptNumber(barrKey, value));
    }

    public void Set(byte[] barrKey, String strKey, String value) {
        Debug.Trace(this, "(%s).Set - barrKey=%s, key=%s\n", preferenceName, barrKey,
                strKey);
        this.Set(strKey, encrypt(barrKey, value));
    }


    public List GetList() {
        return new List(this);
    }


    /**
     * Index cursor over the parent store. Every accessor rewrites the key as the current index in
     * brackets followed by the key. Example: at index 2, Set with key name stores under [2]name.
     */
    public class List {
        public class ListKey {
            public int index;
            public String Key;
        }

        private MobileSettings mobileSettings;
        /**
         * Starts at 0. Next and Previous have no bounds, so Previous from 0 gives keys such as
         * [-1]name.
         */
        private int i = 0;

        private List(MobileSettings mobileSettings) {
            this.mobileSettings = mobileSettings;
        }

        public void Next() {
            i += 1;
        }

        public void Previous() {
            i -= 1;
        }

        public int GetIndex() {
            return i;
        }

        private String getListKey(String strKey) {
            return String.format("[%d]%s", i, strKey);
        }

        public Boolean Contains(String strKey) {
            return mobileSettings.Contains(getListKey(strKey));
        }

        public String GetString(byte[] barrKey, String strKey) {
            return mobileSettings.GetString(barrKey, getListKey(strKey));
        }

        public String GetString(String strKey) {
            return this.GetString(strKey, "");
        }

        public String GetString(String strKey, String def) {
            return mobileSettings.GetString(getListKey(strKey), def);
        }

        public int GetInt(byte[] barrKey, String strKey) {
            return mobileSettings.GetInt(barrKey, getListKey(strKey));
        }

        public int GetInt(String strKey) {
            return GetInt(strKey, 0);
        }

        public int GetInt(String strKey, int def) {
            return mobileSettings.GetInt(getListKey(strKey), def);
        }

        public void Set(byte[] barrKey, String strKey, int value) {
            mobileSettings.Set(barrKey, getListKey(strKey), value);
        }

        public void Set(byte[] barrKey, String strKey, String value) {
            mobileSettings.Set(barrKey, getListKey(strKey), value);
        }

        public void Set(String strKey, int value) {
            mobileSettings.Set(getListKey(strKey), value);
        }

        public void Set(String strKey, String value) {
            mobileSettings.Set(getListKey(strKey), value);
        }

        public void Remove(String strKey) {
            mobileSettings.Remove(getListKey(strKey));
        }

        public Map<String, ?> GetAll() {
            // The prefix includes the closing bracket, so at index 1 a key such as [10]x does not
            // match, while [1]x is returned as x.
            String indexPrefix = String.format("[%d]", i);
            Map<String, Object> result = new HashMap<String, Object>();
            for (Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet()) {
                if (entry.getKey().startsWith(indexPrefix)) {
                    result.put(entry.getKey().substring(indexPrefix.length()), entry.getValue());
                }
            }
            return result;
        }

        /**
         * Collects indexed entries across all indices. Example: the key [3]name becomes index 3
         * with key name.
         */
        public Map<ListKey, ?> GetTotalList() {
            Map<ListKey, Object> result = new HashMap<ListKey, Object>();
            for (Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet()) {
                if (entry.getKey().startsWith("[")) {
                    // Searching from position 2 requires at least one character between the
                    // brackets, so [ ]x with nothing inside is skipped. A non-numeric index such
                    // as [a]x makes parseInt throw.
                    int endTag = entry.getKey().indexOf(']', 2);
                    if (endTag > 1) {
                        int index = Integer.parseInt(entry.getKey().substring(1, endTag));
                        // ListKey keeps Object's identity equality, so each entry gets its own map
                        // key, and the result is only useful for iteration.
                        ListKey lk = new ListKey();
                        lk.index = index;
                        lk.Key = entry.getKey().substring(endTag + 1);
                        result.put(lk, entry.getValue());
                    }
                }
            }
            return result;

        }

        /**
         * Gathers the matching keys first and removes them afterwards, so the store is not changed
         * while its GetAll map is being iterated.
         */
        public void Clear() {
            String indexPrefix = String.format("[%d]", i);
            ArrayList<String> toBeDeleted = new ArrayList<String>();
            for (Map.Entry<String, ?> entry : mobileSettings.GetAll().entrySet()) {
                if (entry.getKey().startsWith(indexPrefix)) {
                    toBeDeleted.add(entry.getKey());
                }
            }

            for (String key : toBeDeleted) {
                mobileSettings.Remove(key);
            }
        }
    }
}
