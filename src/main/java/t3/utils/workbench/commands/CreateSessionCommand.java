/*
 * Error-only command carrying what is needed to open a session: the id it will be known by, the
 * connection, and the database and collection names. The handler builds a session from these
 * values and reports any failure, including an id that is already open, through the error
 * callback.
 */
package t3.utils.workbench.commands;

import java.util.UUID;
import java.util.function.Function;

import t3.utils.connman.Connection;
import t3.utils.workbench.ErrorOnlyCommand;

public class CreateSessionCommand extends ErrorOnlyCommand {

    private final UUID sessionId;
    private final Connection connection;
    private final String database;
    private final String collection;

    public CreateSessionCommand(UUID sessionId, Connection connection, String database, String collection, Function<String, Void> onErrorFunction) {
        super(onErrorFunction);

        this.sessionId = sessionId;
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /**
     * Shows every field except the error callback, for logging.
     */
    @Override
    public String toString() {
        return "CreateSessionCommand{" +
                "sessionId=" + sessionId +
                ", connection=" + connection +
                ", database='" + database + '\'' +
                ", collection='" + collection + '\'' +
                '}';
    }
}
