/*
 * ResponseCode's ordinal equals the service's numeric code, so RESULT_OK is 0 and RESULT_ERROR is
 * 6; inserting or moving a constant shifts every later code.
 */
package shared.MobileVoip;

/**
 * Constants of the Market's billing service. The order of ResponseCode is the order of the service's
 * response codes.
 */
public class AppBillingConsts
{
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}

	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
