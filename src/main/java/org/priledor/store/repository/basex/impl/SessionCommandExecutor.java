/*
 * Runs BaseX commands over one client session, which is opened when the executor is built and
 * ended by close. I/O failures while connecting, running or closing are rethrown as
 * RuntimeException, the unchecked failure that CommandExecutor's callers handle.
 */
package org.priledor.store.repository.basex.impl;

import java.io.IOException;

import org.basex.core.Command;
import org.basex.server.ClientSession;
import org.priledor.store.repository.basex.CommandExecutor;

/**
 * Runs every command on one client session to a BaseX server.
 */
public class SessionCommandExecutor implements CommandExecutor {

    private final ClientSession session;

    public SessionCommandExecutor(SessionConfiguration configuration) {
        try {
            // The connection is made here, so building an executor already needs a reachable
            // server.
            session = new ClientSession(configuration.getHost(), configuration.getPort(),
                    configuration.getUser(), configuration.getPassword());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String executeCommand(Command command) {
        try {
            return session.execute(command);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        try {
            session.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
