/*
 * The fields are public and are read by the connection thread; iBufLen, not abBuffer.length, gives
 * the number of valid bytes.
 */
package shared.Connections.Private;

/**
 * One job for a connection thread's task queue. A write carries its own copy of the data, so the
 * caller may reuse its array as soon as Write returns.
 */
public class CAsyncTask {
	public enum ETask { eOpen, eWrite, eCancel, eClose, eReportError }

	public ETask eTask;
	public byte[] abBuffer;
	public int iBufLen;
	public Exception exception;

	/**
	 * The array is kept and only replaced by a larger one, so a reused task allocates no more once
	 * it has carried the longest write.
	 */
	public void CopyBuffer(byte[] abSource) {
		// Example: after a 100-byte write, a 40-byte one reuses the array with iBufLen 40, and
		// bytes 40 to 99 keep old data.
		if(abBuffer == null || abBuffer.length < abSource.length)
			abBuffer = new byte[abSource.length];
		System.arraycopy(abSource, 0, abBuffer, 0, abSource.length);
		iBufLen = abSource.length;
	}
}
