/*
 * Manages MongoDB users and roles by building server commands such as usersInfo, createUser,
 * updateUser, dropUser, grantRolesToUser, revokeRolesFromUser, rolesInfo, createRole, updateRole
 * and dropRole as BasicDBObjects, and sending each one with primary read preference. Each public
 * operation wraps its server work in an UpdateCommand and pairs it with a UiUpdater, which calls
 * the success callback when errMsg is empty and the failure callback otherwise; both are then
 * handed to CommandDispatcher.runCommand. A result that is not ok becomes an
 * IllegalArgumentException carrying the server's error message, which ends the command's run. Two
 * static action catalogs, loaded once from CSV resources, supply action descriptions and the
 * actions offered for a given server version. Batch operations record the items already processed
 * and the last item attempted, so a failure can report partial progress.
 */
package t3.utils.userrolemanagement;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ReadPreference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.pmw.tinylog.Logger;

import t3.utils.Triple;
import t3.utils.Tuple;
import t3.utils.connman.Connection;
import t3.utils.docsview.AsyncUiExecutor;
import t3.utils.document.Document;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.commanddispatcher.CommandDispatcher;
import t3.utils.mongodb.commanddispatcher.UiUpdater;
import t3.utils.mongodb.commanddispatcher.UpdateCommand;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.userrolemanagement.containers.Action;
import t3.utils.userrolemanagement.containers.Privilege;
import t3.utils.userrolemanagement.containers.Resource;
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * The only instance state is the JSON parser used by validateCustomData. The action catalogs are
 * static and shared by every instance.
 */
public class UserManagementControllerMongoDB_2_6 implements
		UserManagementController {

	/**
	 * Used only by validateCustomData, and reused across calls on the same controller.
	 */
	private JsonParserMongoDB jsonParser = new JsonParserMongoDB();

	/**
	 * Maps each action name to its description for 2.6 servers. It is filled once in the static
	 * initializer and stays empty if the CSV resource cannot be found.
	 */
	private static Map<String, String> ACTION_CATALOG_26;
	/**
	 * Maps action names to descriptions for 3.x servers. It is loaded the same way as the 2.6
	 * catalog, from its own CSV resource.
	 */
	private static Map<String, String> ACTION_CATALOG_30;
	
	static {
		// The scanner stays null when the resource is missing, so the read loop is skipped and the
		// catalog stays empty instead of class loading failing.
		Scanner actionsScanner = null;
		
		ACTION_CATALOG_26 = new HashMap<String, String>();
		InputStream input = UserManagementControllerMongoDB_2_6.class.getResourceAsStream("/t3/dataman/mongodb/privilegeActionsMongoDB26.csv");

		if (null == input) {
			// This only logs the problem. getAvailableActions and getActionDescription then return
			// nothing or empty descriptions for 2.6.
			Logger.error("Failed to access the list of available mongodb actions");
		} else {
			actionsScanner = new Scanner(input, Charsets.UTF_8.toString());
		}
		if (null != actionsScanner) {
			while (actionsScanner.hasNextLine()) {
				String line = actionsScanner.nextLine();
				// The line is split on every comma, and split drops trailing empty fields. So
				// "find,Query documents" gives two parts, while "a,b,c" gives three and "find,"
				// gives one.
				String[] parts = line.split(",");
				// Only lines with exactly two fields are kept. Blank lines, descriptions
				// containing commas and lines without a description are dropped without notice.
				if (parts.length == 2) {
					// If an action name appears twice, the later line replaces the earlier
					// description.
					ACTION_CATALOG_26.put(parts[0], parts[1]);
				}
			}
			actionsScanner.close();
		}
		
		ACTION_CATALOG_30 = new HashMap<String, String>();
		// This reset is needed because the first scanner is closed but still non-null. If the
		// second resource were missing, the loop would call hasNextLine on a closed Scanner, which
		// throws IllegalStateException.
		actionsScanner = null;
		input = UserManagementControllerMongoDB_2_6.class.getResourceAsStream("/t3/dataman/mongodb/privilegeActionsMongoDB30.csv");

		if (null == input) {
			Logger.error("Failed to access the list of available mongodb actions");
		} else {
			actionsScanner = new Scanner(input, Charsets.UTF_8.toString());
		}
		if (null != actionsScanner) {
			while (actionsScanner.hasNextLine()) {
				String line = actionsScanner.nextLine();
				String[] parts = line.split(",");
				if (parts.length == 2) {
					ACTION_CATALOG_30.put(parts[0], parts[1]);
				}
			}
			actionsScanner.close();
		}
	}

	/**
	 * Runs rolesInfo on one database and turns each returned role document into a Role. The Role
	 * holds direct and inherited privileges, directly referenced roles and the full inherited role
	 * set.
	 */
	@Override
	public void getRoles(final Connection connection,
			final String databaseName, final boolean showBuiltIn,
			final boolean showPrivileges,
			final Function<List<Role>, ?> successCallback,
			final Function<String, ?> failureCallback) {

		// Filled inside the command's run and read later by the UiUpdater. On failure only errMsg
		// reaches the caller, so any roles parsed so far are not passed on.
		final ArrayList<Role> resultRoles = new ArrayList<Role>();
		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {

				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(databaseName);
				BasicDBObject cmd = new BasicDBObject();
				// rolesInfo set to 1 asks for every role defined in this database.
				// showBuiltinRoles adds the built-in roles, and showPrivileges asks for the
				// privileges and inheritedPrivileges arrays in each entry.
				cmd.put("rolesInfo", 1);
				cmd.put("showBuiltinRoles", showBuiltIn);
				cmd.put("showPrivileges", showPrivileges);

				CommandResult result = db.command(cmd, ReadPreference.primary());
				// Throwing here ends the run before anything is added to resultRoles.
				if (!result.ok()) {
					throw new IllegalArgumentException(
							result.getErrorMessage());
				}

				Object rolesRaw = result.get("roles");
				// If "roles" is missing or not a list, resultRoles stays empty and the success
				// callback receives an empty list.
				if (rolesRaw instanceof BasicBSONList) {
					for (Object rawRole : (BasicBSONList) rolesRaw) {
						// Entries that are not BasicDBObject are skipped without notice.
						if (rawRole instanceof BasicDBObject) {
							BasicDBObject roleObject = (BasicDBObject) rawRole;
							Role role = new Role();
							role.setName(roleObject.getString("role"));
							role.setDatabase(roleObject.getString("db"));
							// When isBuiltin is absent, setRoleType is never called and the role
							// keeps whatever default Role gives it.
							if (roleObject.containsField("isBuiltin")) {
								if (roleObject.getBoolean("isBuiltin")) {
									role.setRoleType(Role.RoleTypes.BUILTIN);
								} else {
									role.setRoleType(Role.RoleTypes.USER);
								}
							}

							// Without showPrivileges the server omits this array, so the role's
							// privilege lists stay empty.
							Object privilegesRaw = roleObject.get("privileges");
							if (privilegesRaw instanceof BasicBSONList) {
								for (Object onePrivilegeRaw : ((BasicBSONList) privilegesRaw)) {
									if (onePrivilegeRaw instanceof BasicBSONObject) {
										BasicBSONObject onePrivilegeObj = (BasicBSONObject) onePrivilegeRaw;
										Privilege privilege = new Privilege();
										Resource resource = null;
										Object resourceRaw = onePrivilegeObj.get("resource");
										// The checks run in order: cluster first, then
										// anyResource, then db and collection, with "" for a
										// missing field. For example, {db:"shop"} becomes
										// CreateResource("shop",""). A missing or non-document
										// resource leaves the privilege's resource null.
										if (resourceRaw instanceof BasicBSONObject) {
											BasicBSONObject resourceObj = (BasicBSONObject) resourceRaw;
											if (resourceObj.getBoolean("cluster", false)) {
												resource = Resource.CreateClusterResource();
											} else if (resourceObj.getBoolean("anyResource", false)) {
												resource = Resource.CreateAnyResourceResource();
											} else {
												resource = Resource.CreateResource(
														resourceObj.getString("db", ""), 
														resourceObj.getString("collection", ""));
											}
										}
										privilege.setResource(resource);
										
										Object actionsRaw = onePrivilegeObj.get("actions");
										// The loop runs only when actions is a BasicDBList.
										// Entries that are not strings are skipped.
										if (actionsRaw instanceof BasicDBList) {
											for (Object actionRaw : ((BasicBSONList) actionsRaw)) {
												if (actionRaw instanceof String) {
													Action newAction = new Action((String) actionRaw);
													// Descriptions always come from the 2.6 catalog. A
													// name not found there gets "".
													newAction.setDescription(getActionDescription(newAction.getName(), "2.6"));
													privilege.getActionList().add(newAction);
												}
											}
										}
										role.getPrivileges().add(privilege);
									}
								}
							}

							// Parsed the same way as privileges, but stored in a separate list so
							// that direct and inherited privileges stay apart.
							Object inheritedPrivilegesRaw = roleObject.get("inheritedPrivileges");
							if (inheritedPrivilegesRaw instanceof BasicBSONList) {
								for (Object oneInheritedPrivilegeRaw : ((BasicBSONList) inheritedPrivilegesRaw)) {
									if (oneInheritedPrivilegeRaw instanceof BasicBSONObject) {
										BasicBSONObject onePrivilegeObj = (BasicBSONObject) oneInheritedPrivilegeRaw;
										Privilege privilege = new Privilege();
										Resource resource = null;
										Object resourceRaw = onePrivilegeObj.get("resource");
										if (resourceRaw instanceof BasicBSONObject) {
											BasicBSONObject resourceObj = (BasicBSONObject) resourceRaw;
											if (resourceObj.getBoolean("cluster", false)) {
												resource = Resource.CreateClusterResource();
											} else if (resourceObj.getBoolean("anyResource", false)) {
												resource = Resource.CreateAnyResourceResource();
											} else {
												resource = Resource.CreateResource(
														resourceObj.getString("db", ""), 
														resourceObj.getString("collection", ""));
											}
										}
										privilege.setResource(resource);
										Object actionsRaw = onePrivilegeObj.get("actions");
										if (actionsRaw instanceof BasicDBList) {
											for (Object actionRaw : ((BasicBSONList) actionsRaw)) {
												if (actionRaw instanceof String) {
													Action newAction = new Action((String) actionRaw);
													newAction.setDescription(getActionDescription(newAction.getName(), "2.6"));
													privilege.getActionList().add(newAction);
												}
											}
										}
										role.getInheritedPrivileges().add(privilege);
									}
								}
							}

							// These are the roles this role directly inherits from. Each reference
							// is built with only a name and a database, using "" for a missing
							// field.
							Object referencedRolesRaw = roleObject.get("roles");
							if (referencedRolesRaw instanceof BasicBSONList) {
								for (Object oneReferencedRoleRaw : ((BasicBSONList) referencedRolesRaw)) {
									if (oneReferencedRoleRaw instanceof BasicBSONObject) {
										BasicBSONObject oneReferencedRoleObj = (BasicBSONObject) oneReferencedRoleRaw;
										Role referencedRole = new Role();
										referencedRole.setName(oneReferencedRoleObj.getString("role", ""));
										referencedRole.setDatabase(oneReferencedRoleObj.getString("db", ""));
										role.getRoles().add(referencedRole);
									}
								}
							}
							
							// inheritedRoles is the full transitive set of roles reached through
							// "roles". It is kept apart, in the indirect roles list.
							Object inheritedRolesRaw = roleObject.get("inheritedRoles");
							if (inheritedRolesRaw instanceof BasicBSONList) {
								for (Object oneInheritedRoleRaw : ((BasicBSONList) inheritedRolesRaw)) {
									if (oneInheritedRoleRaw instanceof BasicBSONObject) {
										BasicBSONObject oneInheritedRoleObj = (BasicBSONObject) oneInheritedRoleRaw;
										Role referencedRole = new Role();
										referencedRole.setName(oneInheritedRoleObj.getString("role", ""));
										referencedRole.setDatabase(oneInheritedRoleObj.getString("db", ""));
										role.getIndirectRoles().add(referencedRole);
									}
								}
							}
							
							resultRoles.add(role);
						}
					}
				}
			}
		};
		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				// errMsg comes from UiUpdater. An empty value is treated as success.
				if (errMsg.isEmpty()) {
					successCallback.apply(resultRoles);
				} else {
					failureCallback.apply(errMsg);
				}
			}
		};
		CommandDispatcher.runCommand(updateCommand, null, uiUpdater);
	}

	/**
	 * Lists the users of one database by running the private getUsers helper inside an
	 * UpdateCommand. It delivers the filled UserList, or the error message, through the callbacks.
	 */
	@Override
	public void getUsers(final Connection connection,
			final String databaseName,
			final Function<UserList, ?> successCallback,
			final Function<String, ?> failureCallback, AsyncUiExecutor executor) {
		// Created empty for each call. The helper fills it during the run, and the same instance
		// goes to the success callback.
		final UserList userList = new UserList();

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(databaseName);
				

				getUsers(db, userList);
			}

		};
		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply(userList);
				} else {
					failureCallback.apply(errMsg);
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	/**
	 * Turns a usersInfo result into User objects and appends them to userList. Every user gets
	 * userDbName as its database, not the per-entry db field. A null result leaves the list
	 * unchanged, and entries without a string "user" are skipped.
	 */
	public static void readUsers(CommandResult usersResult, String userDbName, UserList userList) {
		if (usersResult == null) {
			return;
		}
		Object rawUsers = usersResult.get("users");
		if (rawUsers instanceof BasicBSONList) {
			BasicBSONList users = (BasicBSONList) rawUsers;
			for (Object rawUser : users) {
				if (rawUser instanceof DBObject) {
					DBObject userObj = (DBObject) rawUser;
					Object rawUserName = userObj.get("user");
					if (rawUserName instanceof String) {
						User user = new User((String) rawUserName, userDbName);

						Object customDataRaw = userObj.get("customData");
						// customData is converted only when it is a document. Otherwise the user's
						// custom data is never set here.
						if (customDataRaw instanceof DBObject) {
							Document customData = MongoConverter
									.convertToDocument((DBObject) customDataRaw, "");
							user.setCustomData(customData);
						}

						Object rawRoles = userObj.get("roles");
						if (rawRoles instanceof BasicBSONList) {
							BasicBSONList userRoles = (BasicBSONList) rawRoles;
							for (Object rawRole : userRoles) {
								if (rawRole instanceof DBObject) {
									DBObject userRole = (DBObject) rawRole;
									Object rawRoleName = userRole.get("role");
									Object rawDBName = userRole.get("db");
									// A role is granted only when both role and db are strings.
									// Partial entries are ignored.
									if (rawRoleName instanceof String
											&& rawDBName instanceof String) {
										Role role = new Role((String) rawRoleName,
												(String) rawDBName);
										user.grantRole(role);
									}
								}
							}
						}
						
						// Reuses rawRoles for the inherited set and adds these through
						// addInheritedRole. This keeps granted roles and inherited roles apart on
						// the User.
						rawRoles = userObj.get("inheritedRoles");
						if (rawRoles instanceof BasicBSONList) {
							BasicBSONList userRoles = (BasicBSONList) rawRoles;
							for (Object rawRole : userRoles) {
								if (rawRole instanceof DBObject) {
									DBObject userRole = (DBObject) rawRole;
									Object rawRoleName = userRole.get("role");
									Object rawDBName = userRole.get("db");
									if (rawRoleName instanceof String
											&& rawDBName instanceof String) {
										Role role = new Role((String) rawRoleName,
												(String) rawDBName);
										user.addInheritedRole(role);
									}
								}
							}
						}
						// Users are appended in the order the server returns them. userList is
						// never cleared, so reading into the same list twice adds every user
						// twice.
						userList.addUser(user);
					}
				}
			}
		}
	}

	/**
	 * Shared by getUsers and getGrantees. usersInfo set to 1 lists only the users defined in this
	 * database, and db.getName() becomes each user's database.
	 */
	private void getUsers(DB db, UserList userList) {
		BasicDBObject cmd = new BasicDBObject();
		cmd.put("usersInfo", 1);

		CommandResult result = db.command(cmd, ReadPreference.primary());
		if (!result.ok()) {
			throw new IllegalArgumentException(result.getErrorMessage());
		}

		readUsers(result, db.getName(), userList);
	}

	@Override
	public void addUser(final Connection connection,
			final String databaseName, final User user,
			final Function<User, ?> successCallback,
			final Function<String, ?> failureCallback, AsyncUiExecutor executor) {

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(databaseName);
				addUser(db, user);
			}

		};
		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply(user);
				} else {
					failureCallback.apply(errMsg);
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	/**
	 * Builds createUser with the password, the custom data converted to a DBObject, and one {role,
	 * db} entry per granted role. An empty role set gives an empty roles array.
	 */
	private void addUser(DB db, User user) {
		Logger.debug("adding user " + user.getName());
		BasicDBObject cmd = new BasicDBObject();
		cmd.put("createUser", user.getName());
		cmd.put("pwd", user.getPwd());
		cmd.put("customData", MongoConverter.convertToDBObject(user.getCustomData()));

		// Each Role becomes {role: name, db: database}. For example, readWrite on shop gives
		// {role:"readWrite", db:"shop"}. The same shape is used by updateUser, grantRoles and
		// revokeRoles.
		BasicDBList roles = new BasicDBList();
		for (Role role : user.getRoles()) {
			BasicDBObject dbRole = new BasicDBObject();
			dbRole.put("role", role.getName());
			dbRole.put("db", role.getDatabase());
			roles.add(dbRole);
		}
		cmd.put("roles", roles);

		CommandResult result = db.command(cmd, ReadPreference.primary());
		if (!result.ok()) {
			throw new IllegalArgumentException(result.getErrorMessage());
		}
	}

	/**
	 * When the name is unchanged, the user is updated in place. When it has changed, the old user
	 * is looked up and dropped if found, and the user is then created under the new name with the
	 * full definition.
	 */
	@Override
	public void updateUser(final Connection connection,
			final String databaseName, final User user, final String originalUserName,
			final Function<User, ?> successCallback,
			final Function<String, ?> failureCallback, AsyncUiExecutor executor) {

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(databaseName);
				// The comparison is case-sensitive, so changing only the letter case counts as a
				// rename.
				if (user.getName().equals(originalUserName)) {
					updateUser(db, user);
				} else {
					// if we are changing the name of the user, make sure
					// a password was given
					if (user.getPwd().isEmpty()) {
						// A rename recreates the user through createUser, which needs the
						// password, so an empty password stops the run before anything is changed.
						throw new IllegalArgumentException("You need to specify a password when changing the user name.");
					}
					// fetch the user by the old name and drop the user
					BasicDBObject userInfo = new BasicDBObject();
					userInfo.put("user", originalUserName);
					userInfo.put("db", databaseName);

					BasicDBObject cmd = new BasicDBObject();
					cmd.put("usersInfo", userInfo);

					CommandResult result = db.command(cmd, ReadPreference.primary());
					if (!result.ok()) {
						throw new IllegalArgumentException(
								result.getErrorMessage());
					}
					Object foundUsers = result.get("users");
					if (foundUsers instanceof BasicDBList) {
						// Only a non-empty result causes a drop. In every other case the flow goes
						// straight on to creating the new user.
						if (((BasicDBList) foundUsers).size() > 0) {
							dropUser(db, originalUserName);
						} // else nothing to do - fall thru to adding the new user
					} // else some error - fall thru to adding the new user
					addUser(db, user);
				}
			}

		};
		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply(user);
				} else {
					failureCallback.apply(errMsg);
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	/**
	 * The roles array sent with updateUser replaces the user's whole role set on the server, and
	 * customData is always sent. The local User must therefore hold the complete intended state,
	 * not just the changes.
	 */
	protected void updateUser(DB db, User user) {
		Logger.debug("Updating user " + user.getName());
		BasicDBObject cmd = new BasicDBObject();
		cmd.put("updateUser", user.getName());
		// pwd is only put if a new value has been specified,
		// otherwise the setting remains unchanged
		if (!Strings.isNullOrEmpty(user.getPwd())) {
			cmd.put("pwd", user.getPwd());
		}
		cmd.put("customData", MongoConverter.convertToDBObject(user.getCustomData()));

		BasicDBList roles = new BasicDBList();
		for (Role role : user.getRoles()) {
			BasicDBObject dbRole = new BasicDBObject();
			dbRole.put("role", role.getName());
			dbRole.put("db", role.getDatabase());
			roles.add(dbRole);
		}
		cmd.put("roles", roles);

		CommandResult result = db.command(cmd, ReadPreference.primary());
		if (!result.ok()) {
			throw new IllegalArgumentException(result.getErrorMessage());
		}
	}
	
	/**
	 * Drops the given users one by one in list order and stops at the first failure. The failure
	 * callback receives the users already dropped, the user that failed and the error.
	 */
	@Override
	public void dropUsers(final Connection connection,
			final String databaseName, final List<User> users,
			final Function<List<User>, ?> successCallback, 
			final Function<Triple<List<User>, User, String>, ?> failureCallback, 
			AsyncUiExecutor executor) {
		// A one-element array lets the anonymous command write a value that the UiUpdater can
		// read, since captured locals must be effectively final.
		final User lastUser[] = new User[]{null};
		final List<User> droppedUsers = new ArrayList<User>();
		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(databaseName);
				
				for (User user : users) {
					// This is set before the drop, so after a failure it names the user that
					// failed. For example, with [a,b,c], if b fails then droppedUsers is [a],
					// lastUser is b, and c is never attempted.
					lastUser[0] = user;
					dropUser(db, user.getName());
					droppedUsers.add(user);
				}
			}

		};
		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply(droppedUsers);
				} else {
					failureCallback.apply(new Triple<List<User>, User, String>(droppedUsers, lastUser[0], errMsg));
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}
	
	/**
	 * Used both by dropUsers and by the rename path of updateUser. A failed drop throws, which
	 * ends the whole surrounding run.
	 */
	private void dropUser(DB db, String userName) {
		Logger.debug("dropping user "
				+ userName);
		BasicDBObject cmd = new BasicDBObject();
		cmd.put("dropUser", userName);
		CommandResult result = db.command(cmd, ReadPreference.primary());
		if (!result.ok()) {
			throw new IllegalArgumentException(
					result.getErrorMessage());
		}
	}

	/**
	 * Grants the same role list to each user in turn, sending each command to that user's own
	 * database. It stops at the first failure, and the local User objects are updated only for
	 * users whose grant succeeded.
	 */
	@Override
	public void grantRoles(final Connection connection,
			final List<User> users, final List<Role> roles,
			final Function<List<User>, ?> successCallback, 
			final Function<Triple<List<User>, User, String>, ?> failureCallback, 
			AsyncUiExecutor executor) {
		
		final ArrayList<User> successfulUsers = new ArrayList<User>();
		final User[] lastUser = new User[] {null};
		UpdateCommand updateCommand = new UpdateCommand() {

			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				for (User user : users) {
					// The database comes from each user, not from a parameter, so the list may mix
					// users from different databases.
					DB db = client.getDB(user.getDatabase());
					
					lastUser[0] = user;
					BasicDBObject cmd = new BasicDBObject();
					cmd.put("grantRolesToUser", user.getName());
					
					BasicDBList dbRoles = new BasicDBList();
					for (Role role : roles) {
						BasicDBObject dbRole = new BasicDBObject();
						dbRole.put("role", role.getName());
						dbRole.put("db", role.getDatabase());
						dbRoles.add(dbRole);
					}
					cmd.put("roles", dbRoles);
					
					CommandResult result = db.command(cmd,
							ReadPreference.primary());
					if (!result.ok()) {
						throw new IllegalArgumentException(
								result.getErrorMessage());
					}
					
					// A user is recorded only after the server accepts the grant.
					successfulUsers.add(user);
				}
			}
		};
		
		UiUpdater updater = new UiUpdater() {

			@Override
			public void run() {
				// assign the new roles to each user on screen
				for (User user : successfulUsers) {
					// This runs before either callback, so after a partial failure only the users
					// in successfulUsers carry the new roles locally.
					user.addRoles(roles);
				}

				if (errMsg.isEmpty()) {
					successCallback.apply(successfulUsers);
				} else {
					failureCallback.apply(new Triple<List<User>, User, String>(successfulUsers, lastUser[0], errMsg));
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, updater);
	}

	/**
	 * For each user key, revokes that user's own listed roles on the user's database. The order
	 * follows the map's keySet iteration, and the run stops at the first failure.
	 */
	@Override
	public void revokeRoles(final Connection connection,
			final Map<User, List<Role>> userRoles,
			final Function<List<User>, ?> successCallback, 
			final Function<Triple<List<User>, User, String>, ?> failureCallback, 
			AsyncUiExecutor executor) {
		
		final List<User> revokedUsers = new ArrayList<User>();
		final User[] lastUser = new User[] {null};
		UpdateCommand updateCommand = new UpdateCommand() {

			@Override
			public void run() {

				MongoClient client = (MongoClient) connection.getClient();
				for (User user : userRoles.keySet()) {
					DB db = client.getDB(user.getDatabase());

					// Set before the command is sent, so after a failure lastUser is the user
					// whose revoke was rejected.
					lastUser[0] = user;
					BasicDBObject cmd = new BasicDBObject();
					cmd.put("revokeRolesFromUser", user.getName());
					List<Role> revokedRoles = userRoles.get(user);
					BasicDBList dbRoles = new BasicDBList();
					for (Role role : revokedRoles) {
						BasicDBObject dbRole = new BasicDBObject();
						dbRole.put("role", role.getName());
						dbRole.put("db", role.getDatabase());
						dbRoles.add(dbRole);
					}
					cmd.put("roles", dbRoles);
					
					CommandResult result = db.command(cmd,
							ReadPreference.primary());
					if (!result.ok()) {
						throw new IllegalArgumentException(
								result.getErrorMessage());
					}

					revokedUsers.add(user);
				}
			}
		};
		
		UiUpdater updater = new UiUpdater() {

			@Override
			public void run() {
				// revoked the roles for each user on the screen
				for (User revokedUser : revokedUsers) {
					// Each user's own list is looked up again from the map, and this runs in both
					// outcomes. Local role sets then match what the server actually revoked.
					revokedUser.revokeRoles(userRoles.get(revokedUser));
				}
				if (errMsg.isEmpty()) {
					successCallback.apply(revokedUsers);
				} else {
					failureCallback.apply(new Triple<List<User>, User, String>(revokedUsers, lastUser[0], errMsg));
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, updater);
	}

	/**
	 * Returns the literal "{\n}" when the user has no custom data. Otherwise the data is
	 * serialized as multi-line simple JSON and the text is returned.
	 */
	@Override
	public String getCustomDataJson(User user) {
		Document customData = user.getCustomData();

		if (customData == null) {
			return "{\n}";
		} else { 
			return new MongoConverter().getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE)
					.serialize(user.getCustomData()).text;
		}
	}

	/**
	 * Collects the users for whom User.hasRole(role) is true, by running usersInfo on either every
	 * database of the connection or only the role's own database. A failure in any database stops
	 * the scan, and the failure callback receives the grantees found so far together with the
	 * error.
	 */
	@Override
	public void getGrantees(final Connection connection, final Role role, final boolean scanAllDBs,
			final Function<List<User>, ?> successCallback, 
			final Function<Tuple<List<User>, String>, ?> failureCallback, 
			AsyncUiExecutor executor) {
		
		final List<User> grantees = new ArrayList<User>();
		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient)connection.getClient();

				// if scanning all databases is requested, get the list of
				// databases ... otherwise, only scan the role's database for users
				List<String> databases;
				if (scanAllDBs) {
					databases = connection.getDatabaseNames();
				} else {
					databases = new ArrayList<String>();
					databases.add(role.getDatabase());
				}
				
				// iterate over databases looking for users who would have
				// been granted the provided role
				for (String databaseName : databases) {
					DB db = client.getDB(databaseName);
					UserList userList = new UserList();
					// A fresh UserList for each database keeps users from one database from being
					// checked again while scanning the next.
					getUsers(db, userList);
					for (User user : userList.getUsers()) {
						if (user.hasRole(role)) {
							grantees.add(user);
						}
					}
				}
			}
		};
		
		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply(grantees);
				} else {
					failureCallback.apply(new Tuple<List<User>, String>(grantees, errMsg));
				}
			}
		};
		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	/**
	 * Picks a catalog by server version: 3.0.0 or later uses the 3.x catalog, 2.6.0 up to 3.0.0
	 * uses the 2.6 catalog, and anything older gets an empty list. For example, 3.2 gives 3.x
	 * actions, 2.6.5 gives 2.6 actions and 2.4 gives none. New Action objects are built on each
	 * call, in HashMap iteration order.
	 */
	@Override
	public List<Action> getAvailableActions(Connection connection) {
		List<Action> actions;
		
		if (connection.isVersionOrLater(3, 0, 0)) {
			actions = new ArrayList<Action>(ACTION_CATALOG_30.size());
			for (Map.Entry<String,String> entry : ACTION_CATALOG_30.entrySet()) {
				actions.add(new Action(entry.getKey(), entry.getValue()));
			}
		} else if (connection.isVersionOrLater(2, 6, 0)) {
			actions = new ArrayList<Action>(ACTION_CATALOG_26.size());
			for (Map.Entry<String,String> entry : ACTION_CATALOG_26.entrySet()) {
				actions.add(new Action(entry.getKey(), entry.getValue()));
			}
		} else {
			actions = new ArrayList<Action>();
		}
		
		return actions;
	}

	/**
	 * Chooses a catalog by the prefix of the version string and returns "" for an unknown name or
	 * version. For example, "3.4.1" uses the 3.x catalog, "2.6.12" uses the 2.6 catalog, and "2.4"
	 * or "4.0" give "".
	 */
	public String getActionDescription(String name, String serverVersion) {
		if (serverVersion.startsWith("3.")) {
			String desc = ACTION_CATALOG_30.get(name);
			if (null == desc) {
				return "";
			} else {
				return desc;
			}
		} else if (serverVersion.startsWith("2.6")) {
			String desc = ACTION_CATALOG_26.get(name);
			if (null == desc) {
				return "";
			} else {
				return desc;
			}
		}
		return "";
	}

	/**
	 * Sends createRole to the role's own database, with the privileges and roles arrays filled in
	 * by buildRoleDBObject.
	 */
	@Override
	public void createRole(final Connection connection, final Role role, 
			final Function<Role, ?> successCallback, 
			final Function<Tuple<Role, String>, ?> failureCallback, 
			AsyncUiExecutor executor) {

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(role.getDatabase());
				
				DBObject cmd = new BasicDBObject();
				
				// The command name must be the first key of the command document. BasicDBObject
				// keeps insertion order, so this put has to come before buildRoleDBObject adds its
				// fields.
				cmd.put("createRole", role.getName());
				
				buildRoleDBObject(cmd, role);
				
				CommandResult result = db.command(cmd,
						ReadPreference.primary());
				if (!result.ok()) {
					throw new IllegalArgumentException(
							result.getErrorMessage());
				}
			}

		};
		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply(role);
				} else {
					failureCallback.apply(new Tuple<Role, String>(role, errMsg));
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	@Override
	public void updateRole(final Connection connection, final Role role, 
			final Function<Role, ?> successCallback, 
			final Function<Tuple<Role, String>, ?> failureCallback, 
			AsyncUiExecutor executor) {

		UpdateCommand updateCommand = new UpdateCommand() {
			@Override
			public void run() {
				MongoClient client = (MongoClient) connection.getClient();
				DB db = client.getDB(role.getDatabase());
				
				DBObject cmd = new BasicDBObject();
				
				// As with createRole, the name goes in first. updateRole replaces the role's
				// privileges and roles arrays on the server with the ones sent here.
				cmd.put("updateRole", role.getName());
				
				buildRoleDBObject(cmd, role);
				
				CommandResult result = db.command(cmd,
						ReadPreference.primary());
				if (!result.ok()) {
					throw new IllegalArgumentException(
							result.getErrorMessage());
				}
			}

		};
		UiUpdater uiUpdater = new UiUpdater() {
			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply(role);
				} else {
					failureCallback.apply(new Tuple<Role, String>(role, errMsg));
				}
			}
		};
		CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
	}

	/**
	 * Uses the same order as the parsing in getRoles: cluster, then anyResource, then db and
	 * collection. A parsed resource therefore comes back in the same form. For example, db "shop"
	 * with collection "" gives {db:"shop", collection:""}.
	 */
	protected static DBObject buildResourceDBObject(Resource resource) {
		BasicDBObject dbResource = new BasicDBObject();
		if (resource.isCluster()) {
			dbResource.put("cluster", true);
		} else if (resource.isAnyResource()) {
			dbResource.put("anyResource", true);
		} else {
			dbResource.put("db", resource.getDatabase());
			dbResource.put("collection", resource.getCollection());
		}
		return dbResource;
	}

	/**
	 * Only the action names are sent. Descriptions exist only on the local Action objects.
	 */
	protected static DBObject buildActionDBList(List<Action> actions) {
		BasicDBList dbActions = new BasicDBList();
		for (Action action : actions) {
			dbActions.add(action.getName());
		}
		return dbActions;
	}

	protected static DBObject buildPrivilegeDBObject(Privilege privilege) {
		BasicDBObject dbPrivilege = new BasicDBObject();
		dbPrivilege.put("resource", 
				buildResourceDBObject(privilege.getResource()));
		dbPrivilege.put("actions", 
				buildActionDBList(privilege.getActionList()));
		return dbPrivilege;
	}

	/**
	 * Only the role's direct privileges are sent, never its inherited ones.
	 */
	protected static DBObject buildPrivilegesDBList(Role role) {
		BasicDBList dbPrivileges = new BasicDBList();
		for (Privilege privilege : role.getPrivileges()) {
			dbPrivileges.add(buildPrivilegeDBObject(privilege));
		}
		return dbPrivileges;
	}

	/**
	 * Only the roles returned by getRoles are sent, not the indirect ones, so inherited roles are
	 * never written back as direct grants.
	 */
	protected static DBObject buildRolesDBList(Role role) {
		BasicDBList dbRoles = new BasicDBList();
		for (Role inheritedRole : role.getRoles()) {
			BasicDBObject dbRole = new BasicDBObject();
			dbRole.put("role", inheritedRole.getName());
			dbRole.put("db", inheritedRole.getDatabase());
			dbRoles.add(dbRole);
		}
		return dbRoles;
	}

	/**
	 * Adds the privileges and roles fields to a command document. The caller must already have put
	 * the command name as its first key.
	 */
	protected static void buildRoleDBObject(DBObject dbRole, Role role) {
		dbRole.put("privileges", buildPrivilegesDBList(role));
		dbRole.put("roles", buildRolesDBList(role));
    }
	
	/**
	 * Drops each role in its own database, in list order, and stops at the first failure. The
	 * failure callback receives the roles already deleted, the role that failed and the error.
	 */
	public void deleteRoles(final Connection connection, 
			final List<Role> roles,		
			final Function<List<Role>, ?> successCallback,
			final Function<Triple<List<Role>,Role,String>, ?> failureCallback, 
			AsyncUiExecutor executor) {
		
		final List<Role> deletedRoles = new ArrayList<Role>();
		final Role[] lastRole = new Role[] {null};
		UpdateCommand updateCommand = new UpdateCommand() {

			@Override
			public void run() {

				MongoClient client = (MongoClient)connection.getClient();
				for (Role role : roles) {
					DB db = client.getDB(role.getDatabase());

					// Set before the command runs, so after a failure it names the role that could
					// not be dropped.
					lastRole[0] = role;
					BasicDBObject cmd = new BasicDBObject();
					cmd.put("dropRole", role.getName());

					CommandResult result = db.command(cmd,
							ReadPreference.primary());
					if (!result.ok()) {
						throw new IllegalArgumentException(
								result.getErrorMessage());
					}
					deletedRoles.add(role);
				}
			}
		};
		UiUpdater updater = new UiUpdater() {

			@Override
			public void run() {
				if (errMsg.isEmpty()) {
					successCallback.apply(deletedRoles);
				} else {
					failureCallback.apply(new Triple<List<Role>, Role, String>(deletedRoles, lastRole[0], errMsg));
				}
			}
		};

		CommandDispatcher.runCommand(updateCommand, executor, updater);
	}

	/**
	 * Runs on the caller's thread and does not use the dispatcher. A parse error propagates to the
	 * caller as JsonParseException, and valid JSON is converted into a Document.
	 */
	@Override
	public Document validateCustomData(String json) throws JsonParseException {
		BasicDBObject dbObj = jsonParser.parse(json, true);
		return MongoConverter.convertToDocument(dbObj, "");
	}

}
