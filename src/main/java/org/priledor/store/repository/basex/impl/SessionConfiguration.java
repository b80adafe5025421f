/*
 * Holds the host, port, user and password for a BaseX client session, with value equality, so two
 * configurations for the same server and account compare equal.
 */
package org.priledor.store.repository.basex.impl;

/**
 * Where and as whom a client session connects to the BaseX server.
 */
public class SessionConfiguration {

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    /**
     * BaseX's defaults: this machine, port 1984, user admin with password admin.
     */
    public SessionConfiguration() {
        this("localhost", 1984, "admin", "admin");
    }

    public SessionConfiguration(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SessionConfiguration))
            return false;
        SessionConfiguration other = (SessionConfiguration) obj;
        // All four fields must match.
        return host.equals(other.host) && port == other.port && user.equals(other.user)
                && password.equals(other.password);
    }

    @Override
    public int hashCode() {
        // The hash uses only host, port and user. Configurations that are equal under equals share
        // these three fields, so they still get the same hash.
        return (host + ':' + port + ':' + user).hashCode();
    }
}
