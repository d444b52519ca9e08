/*
 * An exception that carries an integer result code with its message. The one-argument constructor
 * builds the message from the code, for example "Error 5 occured".
 */
package GarleLin;

public class VCCBException extends Exception
{
	private static final long serialVersionUID = -6084438643904726654L;
	private int mResultCode;
		
	public VCCBException (int nResultCode, String message)
    {
		super(message);
		mResultCode = nResultCode;
    }

	public VCCBException (int nResultCode)
    {
		super(String.format("Error %s occured",nResultCode));
		mResultCode = nResultCode;
    }
	
	public int GetResultCode()
	{
		return mResultCode;
	}
}
