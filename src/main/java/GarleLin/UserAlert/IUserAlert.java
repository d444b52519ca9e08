/*
 * Both methods deliver a plain text; the app decides how each one is shown.
 */
package GarleLin.UserAlert;

/**
 * Alerts and status texts of the engine for the user.
 */
public interface IUserAlert
{
	public void IUserAlertAlert(String sAlertMessage);
	public void IUserAlertStatus(String sAlertMessage);
}
