/*
 * Tracks open workbench sessions in a HashMap keyed by session id. Registering a session whose id
 * is already present replaces the earlier one, and getSession returns null for an unknown or
 * closed id.
 */
package t3.utils.workbench.state;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.pmw.tinylog.Logger;

public class WorkbenchState {

  private final Map<UUID, WorkbenchSession> sessions = new HashMap<>();

  public void newSession(final WorkbenchSession session) {
    sessions.put(session.getSessionId(), session);
    Logger.debug("New session: " + session);
  }

  public WorkbenchSession getSession(final UUID sessionId) throws Exception {
      return sessions.get(sessionId);
  }

  public boolean isSessionOpen(final UUID sessionId) {
    return sessions.containsKey(sessionId);
  }

  public void closeSession(final UUID sessionId) {
    sessions.remove(sessionId);
  }

}
