package t3.utils.userrolemanagement;

import com.google.common.base.Function;

import java.util.List;
import java.util.Map;

import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * Manages the users and roles of a database server. Operations that talk to the server run in the
 * background and report through the callbacks, which the executor runs on the UI thread (a null
 * executor means the UI thread of the caller). A failure callback of a batch gets the items done,
 * the item that failed and the error message.
 */
public interface UserManagementController {

	/**
	 * Lists the roles of a database. The callbacks run on the UI thread of the caller.
	 */
	void getRoles(Connection connection, String databaseName, boolean showBuiltIn, boolean showPrivileges,
			Function<List<Role>, ?> successCallback, Function<String, ?> failureCallback);

	/**
	 * The view passes a null executor, so the callbacks run on its own UI thread.
	 */
	void getUsers(Connection connection, String databaseName, Function<UserList, ?> successCallback,
			Function<String, ?> failureCallback, AsyncUiExecutor executor);

	void addUser(Connection connection, String databaseName, User user, Function<User, ?> successCallback,
			Function<String, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * Writes a changed user; originalUserName differs from the user's name when it is renamed.
	 */
	void updateUser(Connection connection, String databaseName, User user, String originalUserName,
			Function<User, ?> successCallback, Function<String, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * The failure Triple holds the users dropped so far, the user that failed and the message.
	 */
	void dropUsers(Connection connection, String databaseName, List<User> users,
			Function<List<User>, ?> successCallback,
			Function<Triple<List<User>, User, String>, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * Grants the roles to each user, in the user's own database.
	 */
	void grantRoles(Connection connection, List<User> users, List<Role> roles,
			Function<List<User>, ?> successCallback,
			Function<Triple<List<User>, User, String>, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * Revokes from each user the roles mapped to it.
	 */
	void revokeRoles(Connection connection, Map<User, List<Role>> userRoles,
			Function<List<User>, ?> successCallback,
			Function<Triple<List<User>, User, String>, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * @return the privilege actions the connected server knows, with descriptions
	 */
	List<Action> getAvailableActions(Connection connection);

	/**
	 * @return the description of a privilege action for a server version
	 */
	String getActionDescription(String actionName, String serverVersion);

	/**
	 * One role is written, so a failure carries only that role and the message. The view calls
	 * this only when getAvailableActions returned a list.
	 */
	void createRole(Connection connection, Role role, Function<Role, ?> successCallback,
			Function<Tuple<Role, String>, ?> failureCallback, AsyncUiExecutor executor);

	void updateRole(Connection connection, Role role, Function<Role, ?> successCallback,
			Function<Tuple<Role, String>, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * Like dropUsers: the failure Triple holds the roles deleted so far, the failing role and the
	 * message.
	 */
	void deleteRoles(Connection connection, List<Role> roles, Function<List<Role>, ?> successCallback,
			Function<Triple<List<Role>, Role, String>, ?> failureCallback, AsyncUiExecutor executor);

	/**
	 * @return the user's custom data as multi-line JSON
	 */
	String getCustomDataJson(User user);

	/**
	 * @return the custom data the JSON text describes
	 * @throws JsonParseException if the text is not valid JSON
	 */
	Document validateCustomData(String json) throws JsonParseException;

	/**
	 * Finds the users granted a role, in the role's database or in all databases.
	 */
	void getGrantees(Connection connection, Role role, boolean scanAllDBs, Function<List<User>, ?> successCallback,
			Function<Tuple<List<User>, String>, ?> failureCallback, AsyncUiExecutor executor);
}
