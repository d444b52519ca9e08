package shared.Connections;

/**
 * The SSL connection listener that ConnectivityControl extends. No SSL connection thread reports
 * through it yet, so it declares no events.
 */
public interface IAsyncSsl {
}
