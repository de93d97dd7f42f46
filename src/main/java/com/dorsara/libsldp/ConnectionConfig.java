/*
 * Plain holder for connection settings: ssl flag, host, port, app, stream, credentials and id.
 */
package com.dorsara.libsldp;

class ConnectionConfig {
    boolean ssl;
    String host;
    String app;
    String stream;
    String user;
    String pass;
    int connectionId;
    int port;
}
