/*
 * Callbacks for the SMS fetch, update, insert, batch fetch and delete requests. Each gets back the
 * reference passed with the request, so the caller can match results.
 */
package shared.MobileVoip;

import java.util.ArrayList;

/**
 * Results of SmsStorage's requests, delivered on the storage's worker thread with the caller's reference.
 */
public interface ISmsStorage
{
	void ISmsStorageFetchSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList);

	void ISmsStorageUpdateSmsResult(Object reference, boolean success);

	void ISmsStorageInsertSmsResult(Object reference, boolean success, long id);

	void ISmsStorageFetchBnrSmsResult(Object reference, ArrayList<SmsStorage.Sms> smsArrayList);

	void ISmsStorageDeleteSmsResult(Object reference, int deleted);
}
