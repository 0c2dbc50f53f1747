/*
 * Manages users and roles by reading and rewriting documents in each database's system.users
 * collection. Server work runs inside an UpdateCommand handed to CommandDispatcher with the given
 * AsyncUiExecutor, and a paired UiUpdater then calls the success callback when its errMsg is empty
 * and the failure callback otherwise. The two sides share results through final lists and
 * one-element arrays that the command fills and the updater reads. In stored user documents, roles
 * are plain name strings, and every role found is tied to the database being read.
 */
package t3.utils.userrolemanagement;

import com.google.common.base.Function;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteConcern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.types.BasicBSONList;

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
import t3.utils.userrolemanagement.containers.Role;
import t3.utils.userrolemanagement.containers.User;
import t3.utils.userrolemanagement.containers.UserList;

/**
 * MongoDB-specific implementation of the {@link UserManagementController} for the MongoDB version 2.4
 */
public class UserManagementControllerMongoDB_2_4
      implements UserManagementController
//=================================================================================================
{
   /**
    * Every read and write of user data here goes to this collection in the target database.
    */
   private static final String SYSTEM_USERS = "system.users";

   /**
    * The role list is built in memory without contacting the server, so only databaseName affects
    * it and the success callback fires before the method returns.
    */
   @Override
   public void getRoles(Connection connection, String databaseName, boolean showBuiltIn, boolean showPrivileges,
                        Function<List<Role>, ?> successCallback, Function<String, ?> failureCallback)
   {
      ArrayList<Role> roles = new ArrayList<>();
      roles.add(new Role("read", databaseName));
      roles.add(new Role("readWrite", databaseName));
      roles.add(new Role("dbAdmin", databaseName));
      roles.add(new Role("userAdmin", databaseName));
      // For example "test" yields the four per-database roles, while "admin" yields nine.
      if ("admin".equals(databaseName))
      {
         roles.add(new Role("clusterAdmin", databaseName));
         roles.add(new Role("readAnyDatabase", databaseName));
         roles.add(new Role("readWriteAnyDatabase", databaseName));
         roles.add(new Role("userAdminAnyDatabase", databaseName));
         roles.add(new Role("dbAdminAnyDatabase", databaseName));
      }
      for (Role role : roles)
      {
         role.setRoleType(Role.RoleTypes.BUILTIN);
      }
      successCallback.apply(roles);
   }

   /**
    * Walks every document in system.users. A document is skipped unless its "user" field is a
    * String. Role entries that are not Strings are ignored. A missing or non-list "roles" field
    * leaves the user with no roles.
    */
   private UserList _getUsers(DB db, String databaseName)
   {
      UserList userList = new UserList();
      DBCollection systemUsers = db.getCollection(SYSTEM_USERS);
      DBCursor userCursor = systemUsers.find();
      while (userCursor.hasNext())
      {
         DBObject rawUser = userCursor.next();
         if (rawUser.get("user") instanceof String)
         {
            User user = new User((String) rawUser.get("user"), databaseName);
            userList.addUser(user);

            Object rawRoles = rawUser.get("roles");
            // The list check guards the cast, since roles may be absent or stored in another form.
            if (rawRoles instanceof BasicBSONList)
            {
               BasicBSONList rolesList = (BasicBSONList) rawRoles;
               for (Object rawRole : rolesList)
               {
                  if (rawRole instanceof String)
                  {
                     user.grantRole(new Role((String) rawRole, databaseName));
                  }
               }
            }
         }
      }
      return userList;
   }

   @Override
   public void getUsers(final Connection connection, final String databaseName,
                        final Function<UserList, ?> successCallback, final Function<String, ?> failureCallback,
                        AsyncUiExecutor executor)
   {
      // This final holder is filled by copyFrom inside the command, because the anonymous class
      // cannot reassign a captured local; if _getUsers throws, the holder stays empty.
      final UserList userList = new UserList();
      UpdateCommand updateCommand = new UpdateCommand()
      {
         @Override
         public void run()
         {
            MongoClient client = (MongoClient) connection.getClient();
            DB db = client.getDB(databaseName);
            UserList users = _getUsers(db, databaseName);
            userList.copyFrom(users);
         }
      };

      UiUpdater uiUpdater = new UiUpdater()
      {
         @Override
         public void run()
         {
            // An empty errMsg is taken as success; the failure path passes only the message, not
            // the list.
            if (errMsg.isEmpty())
            {
               successCallback.apply(userList);
            }
            else
            {
               failureCallback.apply(errMsg);
            }
         }
      };
      CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
   }

   @Override
   public void addUser(Connection connection, String databaseName, User user, Function<User, ?> successCallback,
                       Function<String, ?> failureCallback, AsyncUiExecutor executor)
   {
      // Passing the user's own name as the original name means the old-name removal at the end of
      // _updateUser never happens for a new user.
      _updateUser(connection, databaseName, user, user.getName(), successCallback, failureCallback, executor);
   }

   /**
    * Shared by add and update. It clears roles on the document under the original name and writes
    * the user and password with db.addUser. It then rewrites the stored document under the new
    * name with customData and roles, and removes the original name if it differs.
    */
   private void _updateUser(final Connection connection, final String databaseName, final User user,
                            final String originalUserName, final Function<User, ?> successCallback,
                            final Function<String, ?> failureCallback, AsyncUiExecutor executor)
   {
      // Role names are read from the user when the method is called, so later changes to the User
      // object do not affect the write.
      final BasicDBList rawRoles = new BasicDBList();
      for (Role role : user.getRoles())
      {
         rawRoles.add(role.getName());
      }

      UpdateCommand updateCommand = new UpdateCommand()
      {
         @Override
         public void run()
         {
            MongoClient client = (MongoClient) connection.getClient();
            DB db = client.getDB(databaseName);
            DBCollection systemUsers = db.getCollection(SYSTEM_USERS);
            // The document under the original name loses its "roles" field and is saved before
            // addUser runs.
            DBObject rawUser = systemUsers.findOne(new BasicDBObject("user", originalUserName));
            if (rawUser != null)
            {
               rawUser.removeField("roles");
               systemUsers.save(rawUser, WriteConcern.ACKNOWLEDGED);
            }

            // getPwd must not be null here, because toCharArray is called on it.
            db.addUser(user.getName(), user.getPwd().toCharArray());
            // The document is read again under the new name so the fields set through addUser can
            // be adjusted: "readOnly" is removed, and customData and the flattened role list are
            // stored.
            rawUser = systemUsers.findOne(new BasicDBObject("user", user.getName()));
            if (rawUser != null)
            {
               rawUser.removeField("readOnly");
               rawUser.put("customData", MongoConverter.convertToDBObject(user.getCustomData()));
               rawUser.put("roles", rawRoles);
               systemUsers.save(rawUser, WriteConcern.ACKNOWLEDGED);
            }

            // A renamed user is removed under its old name once written under the new one.
            if (!user.getName().equals(originalUserName))
            {
               // Removal comes last, so if any earlier step throws, the user still exists under
               // the original name.
               db.removeUser(originalUserName);
            }
         }
      };

      UiUpdater uiUpdater = new UiUpdater()
      {
         @Override
         public void run()
         {
            if (errMsg.isEmpty())
            {
               // The success callback gets the same User object that was passed in.
               successCallback.apply(user);
            }
            else
            {
               failureCallback.apply(errMsg);
            }
         }
      };
      CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
   }

   @Override
   public void updateUser(Connection connection, String databaseName, User user, String originalUserName,
                          Function<User, ?> successCallback, Function<String, ?> failureCallback,
                          AsyncUiExecutor executor)
   {
      _updateUser(connection, databaseName, user, originalUserName, successCallback, failureCallback, executor);
   }

   @Override
   public void dropUsers(final Connection connection, final String databaseName, final List<User> users,
                         final Function<List<User>, ?> successCallback,
                         final Function<Triple<List<User>, User, String>, ?> failureCallback,
                         AsyncUiExecutor executor)
   {
      // The one-element array lets the command record the user being handled when an exception
      // stops the loop, and the failure callback receives that user.
      final User[] lastUser = {null};
      final List<User> droppedUsers = new ArrayList<>();

      UpdateCommand updateCommand = new UpdateCommand()
      {
         @Override
         public void run()
         {
            MongoClient client = (MongoClient) connection.getClient();
            DB db = client.getDB(databaseName);

            // With users A, B, C, if removing B throws, droppedUsers is [A], lastUser is B and C
            // is never tried.
            for (User user : users)
            {
               lastUser[0] = user;
               db.removeUser(user.getName());
               droppedUsers.add(user);
            }
         }
      };

      UiUpdater uiUpdater = new UiUpdater()
      {
         @Override
         public void run()
         {
            if (errMsg.isEmpty())
            {
               successCallback.apply(droppedUsers);
            }
            else
            {
               // The failure triple carries the users dropped so far, the user that failed and the
               // message.
               failureCallback.apply(new Triple(droppedUsers, lastUser[0], errMsg));
            }
         }
      };
      CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
   }

   /**
    * If the user has no document, it returns silently and the caller still counts the user as
    * successful. A missing or non-list roles field starts an empty list.
    */
   private static void _grantRoles(DB db, User user, List<Role> roles)
   {
      DBCollection systemUsers = db.getCollection(SYSTEM_USERS);
      DBObject rawUser = systemUsers.findOne(new BasicDBObject("user", user.getName()));
      if (rawUser == null)
      {
         return;
      }

      Object rawRoles = rawUser.get("roles");
      BasicBSONList rolesList;
      if(rawRoles instanceof BasicBSONList)
      {
         rolesList = (BasicBSONList) rawRoles;
      }
      else
      {
         rolesList = new BasicDBList();
      }

      for (Role role : roles)
      {
         // Names already present are skipped, so existing ["read"] granted read and dbAdmin
         // becomes ["read", "dbAdmin"].
         if (!rolesList.contains(role.getName()))
         {
            rolesList.add(role.getName());
         }
      }

      rawUser.put("roles", rolesList);
      systemUsers.save(rawUser, WriteConcern.ACKNOWLEDGED);
   }

   @Override
   public void grantRoles(final Connection connection, final List<User> users, final List<Role> roles,
                          final Function<List<User>, ?> successCallback,
                          final Function<Triple<List<User>, User, String>, ?> failureCallback,
                          AsyncUiExecutor executor)
   {
      // Only users whose write finished are added, so on failure this holds the prefix before
      // lastUser.
      final ArrayList<User> successfulUsers = new ArrayList<>();
      final User[] lastUser = {null};
      UpdateCommand updateCommand = new UpdateCommand()
      {
         @Override
         public void run()
         {
            MongoClient client = (MongoClient) connection.getClient();
            for (User user : users)
            {
               // Each user is written in their own database rather than one shared database.
               DB db = client.getDB(user.getDatabase());
               lastUser[0] = user;
               _grantRoles(db, user, roles);
               successfulUsers.add(user);
            }
         }
      };

      UiUpdater uiUpdater = new UiUpdater()
      {
         @Override
         public void run()
         {
            // This runs before either callback, so both callbacks see the updated objects; users
            // after the failing one keep their old roles locally.
            for (User user : successfulUsers)
            {
               // reflect the granted roles in the local user objects
               user.addRoles(roles);
            }
            if (errMsg.isEmpty())
            {
               successCallback.apply(successfulUsers);
            }
            else
            {
               failureCallback.apply(new Triple(successfulUsers, lastUser[0], errMsg));
            }
         }
      };
      CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
   }

   /**
    * Returns silently when the user document or its role list is missing. Each name is removed
    * with List.remove(Object), which takes out the first matching entry and leaves the list
    * unchanged when the name is absent.
    */
   private void _revokeRoles(DB db, User user, List<Role> toBeRevoked)
   {
      DBCollection systemUsers = db.getCollection(SYSTEM_USERS);
      DBObject rawUser = systemUsers.findOne(new BasicDBObject("user", user.getName()));
      if (rawUser == null)
      {
         return;
      }

      Object rolesValue = rawUser.get("roles");
      if (!(rolesValue instanceof BasicBSONList))
      {
         return;
      }
      BasicBSONList rawRoles = (BasicBSONList) rolesValue;
      for (Role role : toBeRevoked)
      {
         rawRoles.remove(role.getName());
      }

      rawUser.put("roles", rawRoles);
      systemUsers.save(rawUser, WriteConcern.ACKNOWLEDGED);
   }

   @Override
   public void revokeRoles(final Connection connection, final Map<User, List<Role>> userRoles,
                           final Function<List<User>, ?> successCallback,
                           final Function<Triple<List<User>, User, String>, ?> failureCallback,
                           AsyncUiExecutor executor)
   {
      final List<User> revokedUsers = new ArrayList<>();
      final User[] lastUser = {null};

      UpdateCommand updateCommand = new UpdateCommand()
      {
         @Override
         public void run()
         {
            MongoClient client = (MongoClient) connection.getClient();
            // Users are visited in the key-set order of the given map; that order decides which
            // users are done before a failure.
            for (User user : userRoles.keySet())
            {
               DB db = client.getDB(user.getDatabase());
               lastUser[0] = user;
               // Each user gets only the roles mapped to them, so different users can lose
               // different roles in one call.
               List<Role> revokedRoles = userRoles.get(user);
               _revokeRoles(db, user, revokedRoles);
               revokedUsers.add(user);
            }
         }
      };

      UiUpdater uiUpdater = new UiUpdater()
      {
         @Override
         public void run()
         {
            for (User revokedUser : revokedUsers)
            {
               // Local role lists are updated only for users whose server write completed, whether
               // the call ends in success or failure.
               revokedUser.revokeRoles(userRoles.get(revokedUser));
            }
            if (errMsg.isEmpty())
            {
               successCallback.apply(revokedUsers);
            }
            else
            {
               failureCallback.apply(new Triple(revokedUsers, lastUser[0], errMsg));
            }
         }
      };
      CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
   }

   @Override
   public List<Action> getAvailableActions(Connection connection)
   {
      return null;
   }

   @Override
   public String getActionDescription(String name, String serverVersion)
   {
      return null;
   }

   @Override
   public void createRole(Connection connection, Role role, Function<Role, ?> successCallback,
                          Function<Tuple<Role, String>, ?> failureCallback, AsyncUiExecutor executor)
   {

   }

   @Override
   public void updateRole(Connection connection, Role role, Function<Role, ?> successCallback,
                          Function<Tuple<Role, String>, ?> failureCallback, AsyncUiExecutor executor)
   {

   }

   @Override
   public void deleteRoles(Connection connection, List<Role> roles, Function<List<Role>, ?> successCallback,
                           Function<Triple<List<Role>, Role, String>, ?> failureCallback, AsyncUiExecutor executor)
   {

   }

   @Override
   public String getCustomDataJson(User user)
   {
      // A user without custom data gets the text of an empty JSON object instead of a serialized
      // document.
      Document customData = user.getCustomData();
      if(customData == null) {
         return "{\n}";
      }

      return new MongoConverter().getSerializer(ExportFormat.JSON_SIMPLE_MULTILINE)
            .serialize(user.getCustomData()).text;
   }

   @Override
   public Document validateCustomData(String json) throws JsonParseException
   {
      // Invalid JSON surfaces as JsonParseException from the parser; valid JSON is converted to a
      // Document with an empty name.
      BasicDBObject dbObj = new JsonParserMongoDB().parse(json, true);
      return MongoConverter.convertToDocument(dbObj, "");
   }

   @Override
   public void getGrantees(final Connection connection, final Role role, final boolean scanAllDBs,
                           final Function<List<User>, ?> successCallback,
                           final Function<Tuple<List<User>, String>, ?> failureCallback, AsyncUiExecutor executor)
   {
      // Filled by the command and read by the updater; on failure it holds the grantees found
      // before the error.
      final List<User> grantees = new ArrayList<>();
      UpdateCommand updateCommand = new UpdateCommand()
      {
         @Override
         public void run()
         {
            MongoClient client = (MongoClient) connection.getClient();
            List<String> databases;
            // With scanAllDBs every database the connection lists is scanned; otherwise only the
            // role's own database is.
            if (scanAllDBs)
            {
               databases = connection.getDatabaseNames();
            }
            else
            {
               databases = new ArrayList<>();
               databases.add(role.getDatabase());
            }
            for (String databaseName : databases)
            {
               DB db = client.getDB(databaseName);
               // Users are rebuilt from each database's system.users, so their roles carry that
               // database's name before hasRole compares them with the given role.
               UserList userList = _getUsers(db, databaseName);
               for (User user : userList.getUsers())
               {
                  if (user.hasRole(role))
                  {
                     grantees.add(user);
                  }
               }
            }
         }
      };

      UiUpdater uiUpdater = new UiUpdater()
      {
         @Override
         public void run()
         {
            if (errMsg.isEmpty())
            {
               successCallback.apply(grantees);
            }
            else
            {
               // The failure tuple pairs the partial grantee list with the error message.
               failureCallback.apply(new Tuple(grantees, errMsg));
            }
         }
      };
      CommandDispatcher.runCommand(updateCommand, executor, uiUpdater);
   }

}
