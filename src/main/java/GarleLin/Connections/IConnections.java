/*
 * Declares connection services: network type and availability, the Wi-Fi SSID, UDP, TCP and SSL
 * connections, mail, web requests and DNS queries. Each start or query method takes a
 * caller-chosen integer id, which the matching cancel method also takes, and returns a boolean.
 */
package GarleLin.Connections;

import java.security.InvalidParameterException;

public interface IConnections {
	
    enum EInternetConnectionType {
        Wifi( 0 ), Mobile( 1 ), None( 2 );

        private final int id;

        EInternetConnectionType( int id ) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
        
        /**
         * Maps 0, 1 and 2 back to Wifi, Mobile and None, the inverse of getId. Any other value,
         * such as 3 or -1, throws InvalidParameterException instead of returning null. That
         * exception is an unchecked exception from java.security.
         */
        public static EInternetConnectionType parse(int id) {
            EInternetConnectionType connectionType = null;
            
            switch (id) 
            {
                case 0:
                    connectionType = EInternetConnectionType.Wifi;
                    break;
                case 1:
                	connectionType = EInternetConnectionType.Mobile;
                    break;
                case 2:
                	connectionType = EInternetConnectionType.None;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return connectionType;
        }        
    }
    
    
    public EInternetConnectionType IConnectionsGetCurrentInternetConnectionType();
    public boolean IConnectionsIsDataConnectionAvailable();
    public String IConnectionsGetCurrentWifiSsid();
    public boolean IConnectionsStartUdpConnection(int iConnectionId, String sHost, int iPort);
    public boolean IConnectionsStartTcpConnection(int iConnectionId, String sHost, int iPort);
    public boolean IConnectionsStartSslConnection(int iConnectionId, String sHost, int iPort, String sServiceName);
    public void IConnectionsCancelConnection(int iConnectionId);
    public void IConnectionsSendData(int iConnectionId, byte[] arrData, int iLength);
    public boolean IConnectionsStartMail(int iMailId, String sTo, String sSubject, String sText);
    public void IConnectionsCancelMail(int iMailId);
    public boolean IConnectionsStartWebRequest(int iRequestId, String sAddress);
    public void IConnectionsCancelWebRequest(int iRequestId);
    public boolean IConnectionsDnsQuery(int iQueryId, String sDnsName);
    public void IConnectionsCancelDnsQuery(int iQueryId);
}
