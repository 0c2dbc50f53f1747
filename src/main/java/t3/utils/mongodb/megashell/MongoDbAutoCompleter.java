package t3.utils.mongodb.megashell;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.graphics.Image;
import org.pmw.tinylog.Logger;

import t3.utils.EnvironmentElement;
import t3.utils.JavaScript;
import t3.utils.ShellEnvironment;
import t3.utils.StringHelpers;
import t3.utils.gui.ImageSource;

/**
 * Computes completions for MongoDB.
 */
public abstract class MongoDbAutoCompleter {

	private static final Image DATABASE_TYPE_IMAGE = ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png");
	private static final Image COLLECTION_TYPE_IMAGE = ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png");
	private static final Image HELPER_TYPE_IMAGE = ImageSource.getImage("/t3/utils/type-icons/table-type-helper-cmd-12.png");
	private static final Image OBJECT_TYPE_IMAGE = ImageSource.getImage("/t3/utils/type-icons/table-type-object-12.png");
	private static final Image FUNCTION_NO_PARAMS_TYPE_IMAGE = ImageSource.getImage("/t3/utils/type-icons/table-type-code-12.png");
	private static final Image OTHER_TYPE_IMAGE = ImageSource.getImage("/t3/utils/type-icons/table-type-other-12.png");

	/**
	 * The operators offered for completion inside of documents.
	 */
	private static final ImmutableSet<String> OPERATORS = ImmutableSet.of(
			// Comparison
			"$eq",
			"$gt",
			"$gte",
			"$in",
			"$lt",
			"$lte",
			"$ne",
			"$nin",
			// Logical
			"$and",
			"$nor",
			"$not",
			"$or",
			// Element
			"$exists",
			"$type",
			// Evaluation
			"$mod",
			"$regex",
			"$text",
			"$where",
			// Geospatial
			"$geoIntersects",
			"$geoWithin",
			"$nearSphere",
			"$near",
			// Array
			"$all",
			"$elemMatch",
			"$size",
			"$comment",
			// Projection
			"$",
			"$elemMatch",
			"$meta",
			"$slice",
			// Field Update
			"$inc",
			"$mul",
			"$rename",
			"$setOnInsert",
			"$set",
			"$unset",
			"$min",
			"$max",
			"$currentDate",
			// Array Update
			"$",
			"$addToSet",
			"$pop",
			"$pullAll",
			"$pull",
			"$pushAll",
			"$push",
			// Array Update Modifiers
			"$each",
			"$slice",
			"$sort",
			"$position",
			// Bitwise
			"$bit",
			// Isolation
			"$isolated",
			// Pipeline stages
			"$project",
			"$match",
			"$redact",
			"$limit",
			"$skip",
			"$unwind",
			"$group",
			"$sort",
			"$geoNear",
			"$out",
			// Boolean Expression Operators
			"$and",
			"$or",
			"$not",
			// Set Expression Operators
			"$setEquals",
			"$setIntersection",
			"$setUnion",
			"$setDifference",
			"$setIsSubset",
			"$anyElementTrue",
			"$allElementsTrue",
			// Comparison Expression Operators
			"$cmp",
			"$eq",
			"$gt",
			"$gte",
			"$lt",
			"$lte",
			"$ne",
			// Arithmetic Expression Operators
			"$add",
			"$subtract",
			"$multiply",
			"$divide",
			"$mod",
			// String Expression Operators
			"$concat",
			"$substr",
			"$toLower",
			"$toUpper",
			"$strcasecmp",
			"$meta",
			"$size",
			// Variable Expression Operators
			"$map",
			"$let",
			// Literal Expression Operator
			"$literal",
			// Date Expression Operators
			"$dayOfYear",
			"$dayOfMonth",
			"$dayOfWeek",
			"$year",
			"$month",
			"$week",
			"$hour",
			"$minute",
			"$second",
			"$millisecond",
			"$dateToString",
			// Conditional Expression Operators
			"$cond",
			"$ifNull",
			// Accumulator Operators
			"$sum",
			"$avg",
			"$first",
			"$last",
			"$max",
			"$min",
			"$push",
			"$addToSet",
			// Comment Operator
			"$comment",
			// Meta Query Operators
			"$explain",
			"$hint",
			"$maxScan",
			"$maxTimeMS",
			"$max",
			"$min",
			"$orderby",
			"$returnKey",
			"$showDiskLoc",
			"$snapshot",
			"$query",
			"$natural"
	);

	private static ImmutableList<EnvironmentElement> initOperatorEnvironmentElements() {
		ImmutableList.Builder<EnvironmentElement> builder = ImmutableList.builder();
		for(String operator : OPERATORS) {
			builder.add(new EnvironmentElement(operator, "operator", ""));
		}
		return builder.build();
	}

	private static final ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> RETURN_TYPES = ImmutableMap.<String, ImmutableMap<String, ImmutableSet<String>>>builder()
			.put("collection", ImmutableMap.<String, ImmutableSet<String>>builder()
					.put("find()", ImmutableSet.of("cursor", "prettyable"))
					.put("getPlanCache()", ImmutableSet.of("planCache"))
					.put("initializeOrderedBulkOp()", ImmutableSet.of("bulk"))
					.put("initializeUnorderedBulkOp()", ImmutableSet.of("bulk"))
					.build())
			.put("cursor", ImmutableMap.<String, ImmutableSet<String>>builder()
					.put("_addSpecial()", ImmutableSet.of("cursor", "prettyable"))
					.put("addOption()", ImmutableSet.of("cursor", "prettyable"))
					.put("batchSize()", ImmutableSet.of("cursor", "prettyable"))
					.put("hint()", ImmutableSet.of("cursor", "prettyable"))
					.put("limit()", ImmutableSet.of("cursor", "prettyable"))
					.put("max()", ImmutableSet.of("cursor", "prettyable"))
					.put("maxTimeMS()", ImmutableSet.of("cursor", "prettyable"))
					.put("min()", ImmutableSet.of("cursor", "prettyable"))
					.put("readPref()", ImmutableSet.of("cursor", "prettyable"))
					.put("showDiskLoc()", ImmutableSet.of("cursor", "prettyable"))
					.put("skip()", ImmutableSet.of("cursor", "prettyable"))
					.put("snapshot()", ImmutableSet.of("cursor", "prettyable"))
					.put("sort()", ImmutableSet.of("cursor", "prettyable"))
					.build())
			.put("bulk", ImmutableMap.<String, ImmutableSet<String>>builder()
					.put("find()", ImmutableSet.of("bulk_find"))
					.build())
			.put("bulk_find", ImmutableMap.<String, ImmutableSet<String>>builder()
					.put("upsert()", ImmutableSet.of("bulk_find_upsert"))
					.build())
			.put("database", ImmutableMap.<String, ImmutableSet<String>>builder()
					.put("getMongo()", ImmutableSet.of("connection"))
					.put("getSiblingDB()", ImmutableSet.of("database"))
					.put("getSisterDB()", ImmutableSet.of("database"))
					.build())
			.put("connection", ImmutableMap.<String, ImmutableSet<String>>builder()
					.put("getDB()", ImmutableSet.of("database"))
					.build())
			.build();
	private static final ImmutableList<EnvironmentElement> DATABASE_MEMBERS = ImmutableList.<EnvironmentElement>of(
			new EnvironmentElement("auth", "function", "auth(username, password, mechanism [opt])"),
			new EnvironmentElement("changeUserPassword", "function", "changeUserPassword(username, password, mechanism [opt])"),
			new EnvironmentElement("cloneCollection", "function", "cloneCollection(from, collection, <query> [opt])"),
			new EnvironmentElement("cloneDatabase", "function", "cloneDatabase(hostname)"),
			new EnvironmentElement("commandHelp", "function", "commandHelp(command)"),
			new EnvironmentElement("copyDatabase", "function", "copyDatabase(fromdb, todb, fromhost [opt], username [opt], password [opt])"),
			new EnvironmentElement("createCollection", "function", "createCollection(name, <options> [opt])"),
			new EnvironmentElement("currentOp", "function", "currentOp(<operations> [opt])"),
			new EnvironmentElement("dropDatabase", "function", "dropDatabase()"),
			new EnvironmentElement("eval", "function", "eval(function, arguments [opt])"),
			new EnvironmentElement("fsyncLock", "function", "fsyncLock()"),
			new EnvironmentElement("fsyncUnlock", "function", "fsyncUnlock()"),
			new EnvironmentElement("getCollection", "function", "getCollection(name)"),
			new EnvironmentElement("getCollectionNames", "function", "getCollectionNames()"),
			new EnvironmentElement("getLastError", "function", "getLastError()"),
			new EnvironmentElement("getLastErrorObj", "function", "getLastErrorObj()"),
			new EnvironmentElement("getLogComponents", "function", "getLogComponents()"),
			new EnvironmentElement("getMongo", "function", "getMongo()"),
			new EnvironmentElement("getName", "function", "getName()"),
			new EnvironmentElement("getPrevError", "function", "getPrevError()"),
			new EnvironmentElement("getProfilingLevel", "function", "getProfilingLevel()"),
			new EnvironmentElement("getProfilingStatus", "function", "getProfilingStatus()"),
			new EnvironmentElement("getReplicationInfo", "function", "getReplicationInfo()"),
			new EnvironmentElement("getSiblingDB", "function", "getSiblingDB(database)"),
			new EnvironmentElement("help", "function", "help()"),
			new EnvironmentElement("hostInfo", "function", "hostInfo()"),
			new EnvironmentElement("isMaster", "function", "isMaster()"),
			new EnvironmentElement("killOp", "function", "killOp(opid)"),
			new EnvironmentElement("listCommands", "function", "listCommands()"),
			new EnvironmentElement("loadServerScripts", "function", "loadServerScripts()"),
			new EnvironmentElement("logout", "function", "logout()"),
			new EnvironmentElement("printCollectionStats", "function", "printCollectionStats()"),
			new EnvironmentElement("printReplicationInfo", "function", "printReplicationInfo()"),
			new EnvironmentElement("printShardingStatus", "function", "printShardingStatus()"),
			new EnvironmentElement("printSlaveReplicationInfo", "function", "printSlaveReplicationInfo()"),
			new EnvironmentElement("removeUser", "function", "removeUser(username)"),
			new EnvironmentElement("repairDatabase", "function", "repairDatabase()"),
			new EnvironmentElement("resetError", "function", "resetError()"),
			new EnvironmentElement("runCommand", "function", "runCommand(<command>)"),
			new EnvironmentElement("serverBuildInfo", "function", "serverBuildInfo()"),
			new EnvironmentElement("serverCmdLineOpts", "function", "serverCmdLineOpts()"),
			new EnvironmentElement("serverStatus", "function", "serverStatus()"),
			new EnvironmentElement("setLogLevel", "function", "setLogLevel(level, component [opt])"),
			new EnvironmentElement("setProfilingLevel", "function", "setProfilingLevel(level, slowms [opt])"),
			new EnvironmentElement("shutdownServer", "function", "shutdownServer()"),
			new EnvironmentElement("stats", "function", "stats(scale [opt])"),
			new EnvironmentElement("upgradeCheck", "function", "upgradeCheck(<document> [opt])"),
			new EnvironmentElement("upgradeCheckAllDBs", "function", "upgradeCheckAllDBs()"),
			new EnvironmentElement("version", "function", "version()"),
			new EnvironmentElement("changeUserPassword", "function", "changeUserPassword(username, password, mechanism [opt])"),
			new EnvironmentElement("createUser", "function", "createUser(<user>, <writeConcern> [opt])"),
			new EnvironmentElement("dropAllUsers", "function", "dropAllUsers(<writeConcern> [opt])"),
			new EnvironmentElement("dropUser", "function", "dropUser(username, <writeConcern> [opt])"),
			new EnvironmentElement("getUser", "function", "getUser(username)"),
			new EnvironmentElement("getUsers", "function", "getUsers()"),
			new EnvironmentElement("grantRolesToUser", "function", "grantRolesToUser(username, roles, <writeConcern> [opt])"),
			new EnvironmentElement("removeUser", "function", "removeUser(username)"),
			new EnvironmentElement("revokeRolesFromUser", "function", "revokeRolesFromUser(user, roles, <writeConcern> [opt])"),
			new EnvironmentElement("updateUser", "function", "updateUser(username, <update>, <writeConcern> [opt])"),
			new EnvironmentElement("createRole", "function", "createRole(<role>, <writeConcern> [opt])"),
			new EnvironmentElement("dropAllRoles", "function", "dropAllRoles(<writeConcern> [opt])"),
			new EnvironmentElement("dropRole", "function", "dropRole(rolename, <writeConcern> [opt])"),
			new EnvironmentElement("getRole", "function", "getRole(rolename, <showPrivileges> [opt])"),
			new EnvironmentElement("getRoles", "function", "getRoles(<options> [opt])"),
			new EnvironmentElement("grantPrivilegesToRole", "function", "grantPrivilegesToRole(rolename, privileges, <writeConcern> [opt])"),
			new EnvironmentElement("grantRolesToRole", "function", "grantRolesToRole(rolename, roles, <writeConcern> [opt])"),
			new EnvironmentElement("revokePrivilegesFromRole", "function", "revokePrivilegesFromRole(rolename, privileges, <writeConcern> [opt])"),
			new EnvironmentElement("revokeRolesFromRole", "function", "revokeRolesFromRole(rolename, roles, <writeConcern> [opt])"),
			new EnvironmentElement("updateRole", "function", "updateRole(rolename, <update>, <writeConcern> [opt])"),
			new EnvironmentElement("addUser", "function", "addUser(<document>)"),
			new EnvironmentElement("adminCommand", "function", "adminCommand(<command>)"),
			new EnvironmentElement("currentOP", "function", "currentOP(<operations> [opt])"),
			new EnvironmentElement("dbEval", "function", "dbEval(function, arguments [opt])"),
			new EnvironmentElement("forceError", "function", "forceError()"),
			new EnvironmentElement("getLastErrorCmd", "function", "getLastErrorCmd()"),
			new EnvironmentElement("getSisterDB", "function", "getSisterDB(database)"),
			new EnvironmentElement("getSlaveOk", "function", "getSlaveOk()"),
			new EnvironmentElement("getWriteConcern", "function", "getWriteConcern()"),
			new EnvironmentElement("group", "function", "group(<parameters>)"),
			new EnvironmentElement("groupcmd", "function", "groupcmd(<parameters>)"),
			new EnvironmentElement("groupeval", "function", "groupeval(<parameters>)"),
			new EnvironmentElement("killOP", "function", "killOP(opid)"),
			new EnvironmentElement("serverBits", "function", "serverBits()"),
			new EnvironmentElement("setSlaveOk", "function", "setSlaveOk(ok [opt])"),
			new EnvironmentElement("setWriteConcern", "function", "setWriteConcern(writeConcern)"),
			new EnvironmentElement("tojson", "function", "tojson()"),
			new EnvironmentElement("toString", "function", "toString()"),
			new EnvironmentElement("unsetWriteConcern", "function", "unsetWriteConcern()")
			);
	private static final ImmutableMap<String, ImmutableList<EnvironmentElement>> FIXED_COMPLETIONS = ImmutableMap.<String, ImmutableList<EnvironmentElement>>builder()
			.put("root", ImmutableList.of(
					// Top level definitions are taken from the completion proposals of the MongoDB shell.
					// As none of them have any return type or type info attached, we need to hard code them here
					// Helpers
					new EnvironmentElement("help", "helper", ""),
					new EnvironmentElement("help admin", "helper", ""),
					new EnvironmentElement("help connect", "helper", ""),
					new EnvironmentElement("help keys", "helper", ""),
					new EnvironmentElement("help misc", "helper", ""),
					new EnvironmentElement("help mr", "helper", ""),
					new EnvironmentElement("show dbs", "helper", ""),
					new EnvironmentElement("show collections", "helper", ""),
					new EnvironmentElement("show users", "helper", ""),
					new EnvironmentElement("show profile", "helper", ""),
					new EnvironmentElement("show logs", "helper", ""),
					new EnvironmentElement("show log", "helper", ""),
					new EnvironmentElement("use ", "helper", ""),
					new EnvironmentElement("it", "helper", ""),
					new EnvironmentElement("exit", "helper", ""),
					// Objects
					new EnvironmentElement("rs", "object", ""),
					new EnvironmentElement("sh", "object", ""),
					// Functions
					new EnvironmentElement("connect", "function", "connect(url, user [opt], password [opt])"),
					new EnvironmentElement("_isWindows", "function", "_isWindows()"),
					new EnvironmentElement("_rand", "function", "_rand()"),
					new EnvironmentElement("cat", "function", "cat(filename)"),
					new EnvironmentElement("cd", "function", "cd(path)"),
					new EnvironmentElement("getHostName", "function", "getHostName()"),
					new EnvironmentElement("getMemInfo", "function", "getMemInfo()"),
					new EnvironmentElement("hostname", "function", "hostname()"),
					new EnvironmentElement("listFiles", "function", "listFiles()"),
					new EnvironmentElement("load", "function", "load(filename)"),
					new EnvironmentElement("ls", "function", "ls()"),
					new EnvironmentElement("md5sumFile", "function", "md5sumFile(filename)"),
					new EnvironmentElement("mkdir", "function", "mkdir(path)"),
					new EnvironmentElement("pwd", "function", "pwd()"),
					new EnvironmentElement("quit", "function", "quit()"),
					new EnvironmentElement("removeFile", "function", "removeFile(filename)"),
					new EnvironmentElement("version", "function", "version()")
					)
		)
		.put("root.db", DATABASE_MEMBERS)
		.put("root.rs", ImmutableList.of(
				new EnvironmentElement("add", "function", "add(<host>, arbiterOnly [opt])"),
				new EnvironmentElement("addArb", "function", "addArb(host)"),
				new EnvironmentElement("conf", "function", "conf()"),
				new EnvironmentElement("freeze", "function", "freeze(seconds)"),
				new EnvironmentElement("help", "function", "help()"),
				new EnvironmentElement("initiate", "function", "initiate(<configuration> [opt])"),
				new EnvironmentElement("printReplicationInfo", "function", "printReplicationInfo()"),
				new EnvironmentElement("printSlaveReplicationInfo", "function", "printSlaveReplicationInfo()"),
				new EnvironmentElement("reconfig", "function", "reconfig(<configuration>, <force> [opt])"),
				new EnvironmentElement("remove", "function", "remove(hostname)"),
				new EnvironmentElement("slaveOk", "function", "slaveOk()"),
				new EnvironmentElement("status", "function", "status()"),
				new EnvironmentElement("stepDown", "function", "stepDown(seconds [opt])"),
				new EnvironmentElement("syncFrom", "function", "syncFrom(host)")
				))
		.put("root.sh", ImmutableList.of(
				new EnvironmentElement("_adminCommand", "function", "_adminCommand(command, checkMongos)"),
				new EnvironmentElement("_checkFullName", "function", "_checkFullName(namespace)"),
				new EnvironmentElement("_checkMongos", "function", "_checkMongos()"),
				new EnvironmentElement("_lastMigration", "function", "_lastMigration(namespace)"),
				new EnvironmentElement("addShard", "function", "addShard(host)"),
				new EnvironmentElement("addShardTag", "function", "addShardTag(shard, tag)"),
				new EnvironmentElement("addTagRange", "function", "addTagRange(namespace, <min>, <max>, tag)"),
				new EnvironmentElement("disableBalancing", "function", "disableBalancing(namespace)"),
				new EnvironmentElement("enableBalancing", "function", "enableBalancing(namespace)"),
				new EnvironmentElement("enableSharding", "function", "enableSharding(database)"),
				new EnvironmentElement("getBalancerHost", "function", "getBalancerHost()"),
				new EnvironmentElement("getBalancerState", "function", "getBalancerState()"),
				new EnvironmentElement("help", "function", "help()"),
				new EnvironmentElement("isBalancerRunning", "function", "isBalancerRunning()"),
				new EnvironmentElement("moveChunk", "function", "moveChunk(namespace, <query>, destination)"),
				new EnvironmentElement("removeShardTag", "function", "removeShardTag(shard, tag)"),
				new EnvironmentElement("removeTagRange", "function", "removeTagRange(namespace, <min>, <max>, tag)"),
				new EnvironmentElement("setBalancerState", "function", "setBalancerState(state)"),
				new EnvironmentElement("shardCollection", "function", "shardCollection(namespace, <key>, unique)"),
				new EnvironmentElement("splitAt", "function", "splitAt(namespace, <query>)"),
				new EnvironmentElement("splitFind", "function", "splitFind(namespace, <query>)"),
				new EnvironmentElement("startBalancer", "function", "startBalancer(timeout, interval)"),
				new EnvironmentElement("status", "function", "status(verbose [opt])"),
				new EnvironmentElement("stopBalancer", "function", "stopBalancer(timeout, interval)"),
				new EnvironmentElement("waitForBalancer", "function", "waitForBalancer(wait [opt], timeout, interval)"),
				new EnvironmentElement("waitForBalancerOff", "function", "waitForBalancerOff(timeout, interval)"),
				new EnvironmentElement("waitForDLock", "function", "waitForDLock(lockname, wait [opt], timeout, interval)"),
				new EnvironmentElement("waitForPingChange", "function", "waitForPingChange(activePings, timeout, interval)")
				))
		.put("collection", ImmutableList.of(
				new EnvironmentElement("aggregate", "function", "aggregate(pipeline, <options> [opt])"),
				new EnvironmentElement("copyTo", "function", "copyTo(newCollection)"),
				new EnvironmentElement("count", "function", "count(<query> [opt])"),
				new EnvironmentElement("createIndex", "function", "createIndex(<keys>, <options> [opt])"),
				new EnvironmentElement("dataSize", "function", "dataSize()"),
				new EnvironmentElement("distinct", "function", "distinct(field, <query> [opt])"),
				new EnvironmentElement("drop", "function", "drop()"),
				new EnvironmentElement("dropIndex", "function", "dropIndex(index)"),
				new EnvironmentElement("dropIndexes", "function", "dropIndexes()"),
				new EnvironmentElement("ensureIndex", "function", "ensureIndex(<keys>, <options> [opt])"),
				new EnvironmentElement("find", "function", "find(<criteria> [opt], <projection> [opt])"),
				new EnvironmentElement("findAndModify", "function", "findAndModify(<document>)"),
				new EnvironmentElement("findOne", "function", "findOne(<criteria> [opt], <projection> [opt])"),
				new EnvironmentElement("getIndexStats", "function", "getIndexStats(<index>)"),
				new EnvironmentElement("getIndexes", "function", "getIndexes()"),
				new EnvironmentElement("getShardDistribution", "function", "getShardDistribution()"),
				new EnvironmentElement("getShardVersion", "function", "getShardVersion()"),
				new EnvironmentElement("group", "function", "group({ <key>, reduce, <initial>, keyf [opt], <cond> [opt], finalize [opt] })"),
				new EnvironmentElement("indexStats", "function", "indexStats(<index>)"),
				new EnvironmentElement("insert", "function", "insert(<doc or array of docs>, { <writeConcern>, ordered } [opt])"),
				new EnvironmentElement("isCapped", "function", "isCapped()"),
				new EnvironmentElement("mapReduce", "function", "mapReduce(map, reduce, <options>)"),
				new EnvironmentElement("reIndex", "function", "reIndex()"),
				new EnvironmentElement("remove", "function", "remove(<query>, justOne [opt], <writeConcern> [opt])"),
				new EnvironmentElement("renameCollection", "function", "renameCollection(target, dropTarget [opt])"),
				new EnvironmentElement("save", "function", "save(<document>, <writeConcern> [opt])"),
				new EnvironmentElement("stats", "function", "stats(scale [opt])"),
				new EnvironmentElement("storageSize", "function", "storageSize()"),
				new EnvironmentElement("totalIndexSize", "function", "totalIndexSize()"),
				new EnvironmentElement("totalSize", "function", "totalSize()"),
				new EnvironmentElement("update", "function", "update(<query>, <update>, <options> [opt])"),
				new EnvironmentElement("validate", "function", "validate(full [opt])"),
				new EnvironmentElement("getPlanCache", "function", "getPlanCache()"),
				new EnvironmentElement("initializeOrderedBulkOp", "function", "initializeOrderedBulkOp()"),
				new EnvironmentElement("initializeUnorderedBulkOp", "function", "initializeUnorderedBulkOp()")
				))
		.put("cursor", ImmutableList.of(
				new EnvironmentElement("_addSpecial", "function", "_addSpecial(name, value)"),
				new EnvironmentElement("addOption", "function", "addOption(flag)"),
				new EnvironmentElement("batchSize", "function", "batchSize(size)"),
				new EnvironmentElement("count", "function", "count(applySkipLimit [opt])"),
				new EnvironmentElement("explain", "function", "explain(verbosity [opt])"),
				new EnvironmentElement("forEach", "function", "forEach(function)"),
				new EnvironmentElement("hasNext", "function", "hasNext()"),
				new EnvironmentElement("hint", "function", "hint(<index>)"),
				new EnvironmentElement("limit", "function", "limit(maxNumDocuments)"),
				new EnvironmentElement("map", "function", "map(function)"),
				new EnvironmentElement("max", "function", "max(<index bounds>)"),
				new EnvironmentElement("maxTimeMS", "function", "maxTimeMS(timeLimit)"),
				new EnvironmentElement("min", "function", "min(<index bounds>)"),
				new EnvironmentElement("next", "function", "next()"),
				new EnvironmentElement("objsLeftInBatch", "function", "objsLeftInBatch()"),
				new EnvironmentElement("readPref", "function", "readPref(mode, tagSet [opt])"),
				new EnvironmentElement("showDiskLoc", "function", "showDiskLoc()"),
				new EnvironmentElement("size", "function", "size()"),
				new EnvironmentElement("skip", "function", "skip(numDocumentsToSkip)"),
				new EnvironmentElement("snapshot", "function", "snapshot()"),
				new EnvironmentElement("sort", "function", "sort(<sort>)"),
				new EnvironmentElement("toArray", "function", "toArray()")
				))
		.put("prettyable", ImmutableList.of(
				new EnvironmentElement("pretty", "function", "pretty()")
			))
		.put("database", DATABASE_MEMBERS)
		.put("planCache", ImmutableList.of(
				new EnvironmentElement("clear", "function", "clear()"),
				new EnvironmentElement("clearPlansByQuery", "function", "clearPlansByQuery(<query>, <projection> [opt], <sort> [opt])"),
				new EnvironmentElement("getPlansByQuery", "function", "getPlansByQuery(<query>, <projection> [opt], <sort> [opt])"),
				new EnvironmentElement("help", "function", "help()"),
				new EnvironmentElement("listQueryShapes", "function", "listQueryShapes()")
				))
		.put("bulk", ImmutableList.of(
				new EnvironmentElement("execute", "function", "execute(<writeConcern> [opt])"),
				new EnvironmentElement("find", "function", "find(<query>)"),
				new EnvironmentElement("getOperations", "function", "getOperations()"),
				new EnvironmentElement("insert", "function", "insert(<document>)"),
				new EnvironmentElement("toString", "function", "toString()"),
				new EnvironmentElement("tojson", "function", "tojson()")
				))
		.put("bulk_find", ImmutableList.of(
				new EnvironmentElement("remove", "function", "remove()"),
				new EnvironmentElement("removeOne", "function", "removeOne()"),
				new EnvironmentElement("replaceOne", "function", "replaceOne(<document>)"),
				new EnvironmentElement("update", "function", "update(<update>)"),
				new EnvironmentElement("updateOne", "function", "updateOne(<update>)"),
				new EnvironmentElement("upsert", "function", "upsert()")
				))
		.put("bulk_find_upsert", ImmutableList.of(
				new EnvironmentElement("replaceOne", "function", "replaceOne(<document>)"),
				new EnvironmentElement("update", "function", "update(<update>)"),
				new EnvironmentElement("updateOne", "function", "updateOne(<update>)")
				))
		.put("connection", ImmutableList.of(
				new EnvironmentElement("getDB", "function", "getDB(database)"),
				new EnvironmentElement("getReadPrefMode", "function", "getReadPrefMode()"),
				new EnvironmentElement("getReadPrefTagSet", "function", "getReadPrefTagSet()"),
				new EnvironmentElement("setReadPref", "function", "setReadPref(mode, tagSet [opt])"),
				new EnvironmentElement("setSlaveOk", "function", "setSlaveOk()")
				))
		.put("operators", initOperatorEnvironmentElements())
		.build();

	/**
	 * The shell we are autocompleting for.
	 */
	private final ShellEnvironment shell;

	/**
	 * Creates a new autcompleter.
	 * 
	 * @param shellEnvironment the shell environment we want to give completions for. Must not be <code>null</code>
	 */
	public MongoDbAutoCompleter(final ShellEnvironment shellEnvironment) {
		shell = shellEnvironment;
	}

	/**
	 * Computes the autocompletion proposals.
	 * 
	 * @param code the code to give completions for.
	 * @param offset the character offset in the given code, where the completion should be calculated for
	 * @return the autocomplete proposals, or <code>[]</code>.
	 */
	public ICompletionProposal[] computeCompletionProposals(final String code, final int offset) {
		// What do we want to complete?
		String key = "root";
		String mostRecentComponent = "";
		/*
		 * We parse the code here in a way that is nice but not nearly as safe as we really should. The parsing here is
		 * cut unclean to only cover most common examples, as a full AST parsing looked like overkill for the problem here.
		 */
		List<String> keyComponents = null;
		final List<String> statements = JavaScript.split(";\n", code).stream().map(StringHelpers::trimLeft).collect(Collectors.toList());
		if(!statements.isEmpty()) {
			final String mostRecentStatement = statements.get(statements.size() - 1);
			final boolean mostRecentStatementEndsWithDot = mostRecentStatement.endsWith(".");
			final List<String> split = JavaScript.split(".", mostRecentStatement);
			final List<String> components = new ArrayList<>(split.size());
			components.addAll(split.stream().map(component -> JavaScript.stripComments(Strings.nullToEmpty(component))).collect(Collectors.toList()));
			mostRecentComponent = !components.isEmpty() && !mostRecentStatementEndsWithDot ? components.get(components.size() - 1) : "";
			keyComponents = new ArrayList<>(components.size() + 1);
			keyComponents.add("root");
			if(!components.isEmpty()) {
				for(final String keyComponent : mostRecentStatementEndsWithDot ? components : components.subList(0, components.size() - 1)) {
					if(isSquareBracketsNotation(keyComponent)) {
						keyComponents.add(convertFromSquareBracketsNotation(keyComponent));
					} else if(isFunctionCall(keyComponent)) {
						keyComponents.add(convertFunctionCall(keyComponent));
					} else {
						keyComponents.add(keyComponent);
					}
				}
			}
			key = Joiner.on('.').join(keyComponents);
		}// Else: Nothing is there to be autocompleted
		final String originalMostRecentComponent = mostRecentComponent;

		// Ok, now we have the "key", the possible component to complete; and the completion code
		Map<String, List<EnvironmentElement>> environment = shell.getEnvironment();

		// Now we got what the user wants and need to figure out what to give her
		final Set<String> collectionScopes = getCollectionScopes(environment);
		List<EnvironmentElement> environmentElements = null;
		if(isInFieldKeyScope(mostRecentComponent)) {
			// The user wants field key completion autocompletion, which is one of the hard parts ...
			// To be able to provide that, we need to know for which collection we need to give completion here
			// The default is: operators completion
			mostRecentComponent = convertFieldKeyScopeComponent(mostRecentComponent);
			environmentElements = new ArrayList<>(FIXED_COMPLETIONS.get("operators"));
			if(collectionScopes.contains(key)) {
				environmentElements.addAll(createFieldKeyElements(key));
			}
		} else {
			addCollectionMembers(collectionScopes, environment);
			final boolean environmentContainsKey = environment.containsKey(key);
			final boolean fixedCompletionsContainsKey = FIXED_COMPLETIONS.containsKey(key);
			if(!environmentContainsKey && !fixedCompletionsContainsKey) {
				// The user does not want a pre-defined completion list, is it possible to compute a proper one?
				final String funcCallText = keyComponents != null && !keyComponents.isEmpty() ? keyComponents.get(keyComponents.size() - 1) : null;
				final boolean isFuncCall = funcCallText != null && funcCallText.endsWith("()");
				if(isFuncCall) {
					// Yes! Let's determine the environment elements then ...
					final Set<String> types = getTypes(keyComponents, collectionScopes);
					environmentElements = new ArrayList<>();
					for(String type : types) {
						if(FIXED_COMPLETIONS.containsKey(type)) {
							environmentElements.addAll(FIXED_COMPLETIONS.get(type));
						}
					}
				}
			} else {
				// Ok, the user wants a pre-defined completion
				final List<EnvironmentElement> ee = environmentContainsKey ? environment.get(key) : null;
				final List<EnvironmentElement> fc = fixedCompletionsContainsKey ? FIXED_COMPLETIONS.get(key) : null;
				environmentElements = new ArrayList<>((ee == null ? 0 : ee.size()) + (fc == null ? 0 : fc.size()));
				if(ee != null) {
					environmentElements.addAll(ee);
				}
				if(fc != null) {
					if(ee == null) {
						environmentElements.addAll(fc);
					} else {
						// Here, both lists contain data: keep the elements computed by the shell, but replace each
						// one by the fixed completion of the same name, as that one carries the proper function signature
						final Map<String, EnvironmentElement> fcs = new HashMap<>();
						for(final EnvironmentElement f : fc) {
							fcs.put(f.getName(), f);
						}
						final List<EnvironmentElement> wovenEnvironmentElements = new ArrayList<>(environmentElements.size());
						wovenEnvironmentElements.addAll(environmentElements.stream().map(
								e -> fcs.containsKey(e.getName()) ? fcs.get(e.getName()) : e
								).collect(Collectors.toList()));
						environmentElements = wovenEnvironmentElements;
					}
				}
			}
		}

		// Now for all the elements computed, place completion proposals; there are a few hard cases ...
		final List<ICompletionProposal> proposals = new ArrayList<>();
		final Map<ICompletionProposal, String> proposalElementNames = new HashMap<>();
		final Map<ICompletionProposal, String> proposalElementTypes = new HashMap<>();
		final AutoCompleteSelector autoCompleteSelector = new AutoCompleteSelector(mostRecentComponent);
		if(environmentElements == null || environmentElements.isEmpty()) {
			// Nothing found
			Logger.debug("No env matches key '" + key + "'.");
		} else {
			for(final EnvironmentElement environmentElement : environmentElements) {
				final String name = environmentElement.getName();
				final String matchName = "function".equals(environmentElement.getType()) ? name + "(" : name;
				if(autoCompleteSelector.isMatchingCompletion(matchName)) {
					final String type = environmentElement.getType();
					StringBuilder replacement = new StringBuilder(name);
					StringBuilder display;
					if("function".equals(type)) {
						final String trimmedSig = Strings.nullToEmpty(environmentElement.getFunctionSignature()).trim();
						final boolean hasSignature = !trimmedSig.isEmpty();
						display = hasSignature ? new StringBuilder(" ").append(trimmedSig).append(' ') : new StringBuilder(" ").append(environmentElement.getName()).append("( ");
						// A zero-parameter function is completed with "()", all others only with "("
						replacement.append(!hasSignature || !trimmedSig.endsWith("()") ? "(" : "()");
					} else {
						display = new StringBuilder(" ").append(environmentElement.getName());
					}
					int squareBracketNotationReplacementOffsetAdjustment = 0;
					String rep = replacement.toString();
					if("collection".equals(type) && !JavaScript.isValidJavaScriptVariableName(name)) {
						// Ok. here we want square brackets notation to access properties; and not regular
						// dotted notation; so rewrite it ...
						final char quote = rep.contains("'") ? '\"' : '\'';
						rep = "[" + quote + rep + quote + "]";
						squareBracketNotationReplacementOffsetAdjustment = 1;
					}
					if("fieldKey".equals(type) && name.indexOf('.') >= 0) {
						// Field keys containing a dot must be quoted; reuse the quote the user already typed
						final boolean startsWithDoubleQuote = originalMostRecentComponent.matches(".*\\{\\s*\"[^\"\\s]*$") || originalMostRecentComponent.matches(".*\\{.*,\\s*\"[^\"\\s]*$");
						final boolean startsWithSingleQuote = originalMostRecentComponent.matches(".*\\{\\s*'[^'\\s]*$") || originalMostRecentComponent.matches(".*\\{.*,\\s*'[^'\\s]*$");
						final String quote = startsWithDoubleQuote ? "\"" : startsWithSingleQuote ? "'" : "\"";
						rep = (!startsWithDoubleQuote && !startsWithSingleQuote ? quote : "") + rep + quote;
					}
					final CompletionProposal proposal = new CompletionProposal(rep,
							Math.max(0, offset - mostRecentComponent.length() - squareBracketNotationReplacementOffsetAdjustment),
							mostRecentComponent.length() + squareBracketNotationReplacementOffsetAdjustment,
							rep.length(),
							"root".equals(key) && ImmutableSet.of("db", "rs", "sh").contains(rep) ? DATABASE_TYPE_IMAGE :
							"collection".equals(type) ? COLLECTION_TYPE_IMAGE :
								"helper".equals(type) ? HELPER_TYPE_IMAGE :
								"object".equals(type) ? OBJECT_TYPE_IMAGE :
									"function".equals(type) ? FUNCTION_NO_PARAMS_TYPE_IMAGE :
										OTHER_TYPE_IMAGE,
										display.toString(),
										null,
										null);
					proposals.add(proposal);
					proposalElementNames.put(proposal, name);
					proposalElementTypes.put(proposal, type);
				}
			}
		}

		// Now sort and return
		if(proposals.size() > 1) {
			Collections.sort(proposals, createCompletionComparator(proposalElementNames, proposalElementTypes, autoCompleteSelector));
		}

		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	private Set<String> getTypes(final List<String> keyComponents, final Set<String> collectionScopes) {
		if(keyComponents.isEmpty()) {
			return ImmutableSet.of();
		}
		final List<String> kcs = keyComponents.subList(0, keyComponents.size() - 1);
		final String mostRecentComponent = keyComponents.get(keyComponents.size() - 1);
		if(kcs.size() == 1 && "root".equals(kcs.get(0)) && "db".equals(mostRecentComponent)) {
			// Ok, we can handle this one
			return ImmutableSet.of("database");
		}
		if(kcs.size() == 2 && collectionScopes.contains(Joiner.on('.').join(kcs.get(0), kcs.get(1), mostRecentComponent))) {
			// Yes, it is at least some plain and stupid collection function
			return ImmutableSet.of("collection");
		} else {
			final Set<String> types = getTypes(kcs, collectionScopes);
			if(types.isEmpty()) {
				return types;
			} else {
				for(final String type : types) {
					if(RETURN_TYPES.containsKey(type)) {
						// We assume that the subsequent source element must be a function call
						if(RETURN_TYPES.get(type).containsKey(mostRecentComponent)) {
							return RETURN_TYPES.get(type).get(mostRecentComponent);
						}
					}
				}
				return ImmutableSet.of();
			}
		}
	}

	protected abstract ImmutableList<EnvironmentElement> doCreateFieldKeyElements(String collection);

	private List<EnvironmentElement> createFieldKeyElements(final String collectionScope) {
		final String s = Strings.nullToEmpty(collectionScope);
		final int lastDotIdx = s.lastIndexOf('.');
		if(lastDotIdx < 0 || lastDotIdx >= s.length() - 1) {
			return new ArrayList<>();
		}
		final String collection = s.substring(lastDotIdx + 1);
		return new ArrayList<>(doCreateFieldKeyElements(collection));
	}

	private boolean isInFieldKeyScope(final String keyComponent) {
		final String s = StringHelpers.removeWhitespace(Strings.nullToEmpty(keyComponent));
		return s.matches("^.*\\{[^:]*$") || s.matches("^.*\\{.*,.*[^:]*$");
	}

	private String convertFieldKeyScopeComponent(final String mostRecentComponent) {
		// We simply chose the last sub-doc against field key completion
		String s = Strings.nullToEmpty(mostRecentComponent);
		final int openingBraceIdx = s.lastIndexOf('{');
		if(openingBraceIdx < 0 || openingBraceIdx >= s.length()) {
			return s;
		}
		s = StringHelpers.trimLeft(s.substring(openingBraceIdx + 1));
		final List<String> split = JavaScript.split(",", s);
		s = split.isEmpty() ? "" : StringHelpers.trimLeft(split.get(split.size() - 1));
		return s.length() < 1 || (s.charAt(0) != '"' && s.charAt(0) != '\'') ? s : s.substring(1);
	}

	private boolean isFunctionCall(final String keyComponent) {
		if(!keyComponent.endsWith(")")) {
			return false;
		}
		return Strings.nullToEmpty(keyComponent).matches("^[_$a-zA-Z\\xA0-\\uFFFF][_$a-zA-Z0-9\\xA0-\\uFFFF]*\\(.*");
	}

	private String convertFunctionCall(final String keyComponent) {
		final String s = Strings.nullToEmpty(keyComponent);
		final int openingBraceIdx = s.indexOf('(');
		if(openingBraceIdx < 0) {
			return s;
		}
		return s.substring(0, openingBraceIdx) + "()";
	}

	private Comparator<ICompletionProposal> createCompletionComparator(final Map<ICompletionProposal, String> proposalElementNames,
			final Map<ICompletionProposal, String> proposalElementTypes,
			final AutoCompleteSelector autoCompleteSelector) {
		return (final ICompletionProposal lhs, final ICompletionProposal rhs) -> {
			final String lhsName = proposalElementNames.containsKey(lhs) ? Strings.nullToEmpty(proposalElementNames.get(lhs)) : "";
			final String rhsName = proposalElementNames.containsKey(rhs) ? Strings.nullToEmpty(proposalElementNames.get(rhs)) : "";
			final String lowerCaseLhsName = lhsName.toLowerCase();
			final String lowerCaseRhsName = rhsName.toLowerCase();

			for(final Pattern matchPattern : autoCompleteSelector.getMatchPatterns()) {
				final boolean lhsMatches = matchPattern.matcher(lhsName).matches();
				final boolean rhsMatches = matchPattern.matcher(rhsName).matches();
				final boolean lowerCaseLhsMatches = matchPattern.matcher(lowerCaseLhsName).matches();
				final boolean lowerCaseRhsMatches = matchPattern.matcher(lowerCaseRhsName).matches();
				if(lhsMatches && !rhsMatches) {
					return -1;
				}
				if(lowerCaseLhsMatches && !lowerCaseRhsMatches) {
					return -1;
				}
				if(!lhsMatches && rhsMatches) {
					return 1;
				}
				if(!lowerCaseLhsMatches && lowerCaseRhsMatches) {
					return 1;
				}
			}

			// Ok, no difference ...
			final String lhsType = proposalElementTypes.containsKey(lhs) ? proposalElementTypes.get(lhs) : "";
			final String rhsType = proposalElementTypes.containsKey(rhs) ? proposalElementTypes.get(rhs) : "";
			// Collections to top
			if("collection".equals(lhsType) && !"collection".equals(rhsType)) {
				return -1;
			}
			if(!"collection".equals(lhsType) && "collection".equals(rhsType)) {
				return 1;
			}
			// Ok, compare alphabetically
			return Strings.nullToEmpty(lhs.getDisplayString()).compareToIgnoreCase(Strings.nullToEmpty(rhs.getDisplayString()));
		};
	}

	private boolean isSquareBracketsNotation(final String component) {
		return (component.startsWith("db['") && component.endsWith("']")) || (component.startsWith("db[\"") && component.endsWith("\"]")); 
	}

	private String convertFromSquareBracketsNotation(final String component) {
		return "db." + component.substring(4, component.length() - 2);
	}

	private Set<String> getCollectionScopes(final Map<String, List<EnvironmentElement>> environment) {
		final Set<String> result = new HashSet<>();
		for(final Map.Entry<String, List<EnvironmentElement>> entry : environment.entrySet()) {
			final String scope = entry.getKey();
			result.addAll(entry.getValue().stream().filter(element -> "collection".equals(element.getType())).map(element -> scope +"."+ element.getName()).collect(Collectors.toList()));
		}
		return result;
	}

	private void addCollectionMembers(final Set<String> collectionScopes,
			final Map<String, List<EnvironmentElement>> environment) {
		for(final String collectionScope : collectionScopes) {
			environment.put(collectionScope, FIXED_COMPLETIONS.get("collection"));
		}
	}
}
