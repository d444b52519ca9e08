/*
 * Maps numeric error codes to constants, and each constant to a string resource. parse turns a
 * code into a constant, and getUserString resolves that constant's resource through the given
 * Context, so the text follows the device's language.
 */
package shared.MobileVoip;

import android.content.Context;

import com.symemex.R;

/**
 * Error codes of the engine, with the text the user sees for each.
 */
public enum VCCBError
{
	eNoError(0, R.string.VCCBError_default),
	eUnknownError(1, R.string.VCCBError_default),
	userAccountConnectionDown(1001, R.string.VCCBError_userAccountConnectionDown),
	userAccountInvalidPassword(1002, R.string.VCCBError_userAccountInvalidPassword),
	userAccountLogonInvalidClientVersion(1003, R.string.VCCBError_userAccountLogonInvalidClientVersion),
	userAccountLogonInvalidUsernamePassword(2001, R.string.VCCBError_userAccountLogonInvalidUsernamePassword),
	userAccountRegistrationFailedUsernameInUse(2002, R.string.VCCBError_userAccountRegistrationFailedUsernameInUse),
	userAccountRegistrationFailedUsernameFormatInvalid(1102, R.string.VCCBError_userAccountRegistrationFailedUsernameFormatInvalid),
	userAccountRegistrationFailedDiffPasswords(1103, R.string.VCCBError_userAccountRegistrationFailedDiffPasswords),
	userAccountRegistrationFailedPasswordTooWeak(1104, R.string.VCCBError_userAccountRegistrationFailedPasswordTooWeak),
	userAccountRegistrationInvalidPasswordTooShort(1105, R.string.VCCBError_userAccountRegistrationInvalidPasswordTooShort),
	userAccountRegistrationInvalidPasswordTooLong(1106, R.string.VCCBError_userAccountRegistrationInvalidPasswordTooLong),
	userAccountRegistrationInvalidPasswordInvalidCharacter(1107, R.string.VCCBError_userAccountRegistrationInvalidPasswordInvalidCharacter),
	userAccountRegistrationInvalidPasswordSameAsAccountName(1108, R.string.VCCBError_userAccountRegistrationInvalidPasswordSameAsAccountName),
	userAccountRegistrationInvalidPasswordReservedWord(1109, R.string.VCCBError_userAccountRegistrationInvalidPasswordReservedWord),
	connectionLostError(1201, R.string.VCCBError_connectionLostError),
	sessionUserNotFound(1301, R.string.VCCBError_sessionUserNotFound),
	sessionUserOffline(1302, R.string.VCCBError_sessionUserOffline),
	sessionWakingDeviceFailed(1303, R.string.VCCBError_sessionWakingDeviceFailed),
	sessionCodecError(1304, R.string.VCCBError_sessionCodecError);

	/**
	 * The numeric code. Every constant has a different one, so parse never meets two candidates.
	 */
	private final int id;
	/**
	 * A string resource id; eNoError and eUnknownError share the default text.
	 */
	private final int resourceId;
	VCCBError(int itemId, int iResourceId)
	{
		id = itemId;
		resourceId = iResourceId;
	}
	public int getId()
	{
		return id;
	}

	/**
	 * An unknown code becomes eUnknownError.
	 */
	static public VCCBError parse(int enumId)
	{
		// A linear scan over values(), so declaration order does not matter: parse(1302) returns
		// sessionUserOffline wherever that constant is declared.
		for (VCCBError error : values())
		{
			if (error.id == enumId)
				return error;
		}
		// Any unlisted code, such as 9999, lands here rather than giving null, so callers always
		// get a constant.
		return eUnknownError;
	}

	public static String getUserString(VCCBError error, Context context)
	{
		// A null error throws here, because the resource id is read from it.
		return context.getResources().getString(error.resourceId);
	}
}
