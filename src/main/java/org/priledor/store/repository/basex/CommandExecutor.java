package org.priledor.store.repository.basex;

import org.basex.core.Command;

/**
 * Runs BaseX commands and returns their output. A failing command throws an unchecked exception.
 */
public interface CommandExecutor {

    String executeCommand(Command command);

    void close();
}
