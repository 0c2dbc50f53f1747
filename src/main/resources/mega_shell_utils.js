// Helpers that MongoMegaShell defines in the mongo shell it drives. Before the text is sent, the
// placeholder in each function name is replaced with a UUID. Each function prints one document.
// This runs first, before the shell is connected, so it only defines functions.

// Prints the shell status: statusOk, host, process (mongod or mongos), server version, replica-set
// state (PRIMARY, SECONDARY, ARBITER, OTHER, or empty outside a replica set) and the current db.
// statusOk is false when the shell is not connected or a command fails.
function t3_getStatus_@GET_STATUS_UUID@() {
    var status = {statusOk: false, host: "", process: "", version: "", state: "", db: ""};
    try {
        if (typeof db !== "undefined" && db) {
            status.db = "" + db.getName();
            status.host = "" + db.getMongo().host;
            var isMaster = db.isMaster();
            status.process = isMaster.msg === "isdbgrid" ? "mongos" : "mongod";
            if (isMaster.setName) {
                status.state = isMaster.ismaster ? "PRIMARY" : isMaster.secondary ? "SECONDARY" :
                        isMaster.arbiterOnly ? "ARBITER" : "OTHER";
            }
            status.version = "" + db.version();
            status.statusOk = true;
        }
    } catch (e) {
        status.statusOk = false;
    }
    print(tojson(status));
}

// Prints the names the shell knows, as [name, type] pairs per scope: "root" for the globals and
// "root.db" for the collections of the current db (type "collection") and the functions of db.
function t3_captureEnv_@CAPTURE_ENV_UUID@() {
    var env = {root: []};
    try {
        for (var name in this) {
            env.root.push([name, typeof this[name]]);
        }
        if (typeof db !== "undefined" && db) {
            var members = [];
            db.getCollectionNames().forEach(function (collectionName) {
                members.push([collectionName, "collection"]);
            });
            for (var member in db) {
                if (typeof db[member] === "function") {
                    members.push([member, "function"]);
                }
            }
            env["root.db"] = members;
        }
    } catch (e) {
        // What was gathered before the failure is still printed.
    }
    print(tojson(env));
}
