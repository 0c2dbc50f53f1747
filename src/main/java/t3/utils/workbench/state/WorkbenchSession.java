/*
 * Holds the state of one workbench session: its id, its connection, the current database and
 * collection, and a Nashorn script engine that the constructor prepares once. The constructor
 * loads workbench_init.js from the classpath and fills its placeholders with random JavaScript
 * identifiers, Java class names and the escaped initial database name. It then binds the engine
 * and the connection's client in engine scope under the same random names, and evaluates the
 * script.
 */
package t3.utils.workbench.state;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.util.UUID;
import java.util.regex.Matcher;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.pmw.tinylog.Logger;

import t3.utils.JavaScript;
import t3.utils.connman.Connection;
import t3.utils.workbench.shellobjects.ShellCollectionObject;
import t3.utils.workbench.shellobjects.ShellDbObject;

public class WorkbenchSession {

  private final UUID sessionId;
  private Connection connection;
  private String database;
  private String collection;
  private final ScriptEngine scriptEngine;

  public WorkbenchSession(UUID sessionId, Connection connection, String database, String collection) throws Exception {
    this.sessionId = sessionId;
    this.connection = connection;
    this.database = database;
    this.collection = collection;

    // Each session gets fresh random names that are both written into the script and used as
    // binding keys below, so the two must stay identical.
    String scriptEngineObjectName = JavaScript.generateRandomIdentifier("__e");
    Logger.debug("script engine object: " + scriptEngineObjectName);

    String connectionObjectName = JavaScript.generateRandomIdentifier("__c");
    Logger.debug("connection object: " + connectionObjectName);

    // Fill the placeholders of the init script with randomized JS names and the Java class names
    String sessionInitScript = Resources.toString(Resources.getResource("workbench_init.js"), Charsets.UTF_8)
      .replaceAll("__3T__SHELL_DB_OBJECT_JS_TYPE_NAME__", JavaScript.generateRandomIdentifier("__3T__SHELL_DB_OBJECT_"))
      .replaceAll("__3T__SHELL_DB_OBJECT_CLASS_NAME__", ShellDbObject.class.getName())
      .replaceAll("__3T__SHELL_COLLECTION_OBJECT_JS_TYPE_NAME__", JavaScript.generateRandomIdentifier("__3T__SHELL_COLLECTION_OBJECT_"))
      .replaceAll("__3T__SHELL_COLLECTION_OBJECT_CLASS_NAME__", ShellCollectionObject.class.getName())
      .replaceAll("__3T__INITIAL_DATABASE_NAME__", Matcher.quoteReplacement(toJavaScriptStringContent(database)))
      .replaceAll("__3T__SHELL_CONNECTION_OBJECT_NAME__", connectionObjectName)
      .replaceAll("__3T__SCRIPT_ENGINE_OBJECT_NAME__", scriptEngineObjectName);

    Logger.debug("Workbench init script:\n" + sessionInitScript);

    scriptEngine = new ScriptEngineManager().getEngineByName("nashorn");

    // These bindings must be set before eval, because the substituted script refers to these
    // names.
    scriptEngine.getContext().setAttribute(scriptEngineObjectName, scriptEngine, ScriptContext.ENGINE_SCOPE);
    scriptEngine.getContext().setAttribute(connectionObjectName, connection.getClient(), ScriptContext.ENGINE_SCOPE);

    // Any error raised while the script is evaluated propagates out of the constructor.
    scriptEngine.eval(sessionInitScript);
  }

  private static String toJavaScriptStringContent(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
        sb.append(c);
      } else {
        // A character outside the BMP arrives as two surrogate units, each escaped separately, and
        // JavaScript still reads the pair as one character.
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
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


  public ScriptEngine getScriptEngine() {
    return scriptEngine;
  }

  @Override
  public String toString() {
    return "WorkbenchSession{" +
      "sessionId=" + sessionId +
      ", connection=" + connection +
      ", database='" + database + '\'' +
      ", collection='" + collection + '\'' +
      ", scriptEngine=" + scriptEngine +
      '}';
  }
}
