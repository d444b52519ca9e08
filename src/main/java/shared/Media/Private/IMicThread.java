/*
 * One no-argument callback, IMicThread_Stopped; no data travels with it.
 */
package shared.Media.Private;

public interface IMicThread
{
	public void IMicThread_Stopped();
}
