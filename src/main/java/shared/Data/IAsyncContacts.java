/*
 * The result may hold only the pairs that were read before a failure.
 */
package shared.Data;

/**
 * Receives, under CLock, the result of a CAsyncContacts query that did not answer at once.
 */
public interface IAsyncContacts
{
	public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR);
}
