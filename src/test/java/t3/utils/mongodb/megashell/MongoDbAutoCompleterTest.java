/*
 * Tests ConnectionMongoDbAutoCompleter, which proposes completions for mongo shell code using a
 * running MongoMegaShell, the Connection, and the shell's current database. complete() asks for
 * proposals at the end of the code, applies each to the unchanged code and returns the resulting
 * texts, so the expectations read as finished code. The test seeds two collections and checks the
 * proposals for collection names, methods, query operators, field keys including a dotted nested
 * key, and a method chained after find.
 */
package t3.utils.mongodb.megashell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import stubs.server.StandInServer;
import t3.dataman.gui.megashell.MongoMegaShell;
import t3.dataman.gui.megashell.ShellExecutablePath;
import t3.utils.connman.Connection;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

/**
 * Completes code from the environment of the stand-in mongo shell and the documents of the stand-in server.
 */
public class MongoDbAutoCompleterTest {

    /** The texts the proposals for the end of the code would make of it, best first. */
    private static List<String> complete(MongoDbAutoCompleter completer, String code) {
        List<String> completions = new ArrayList<>();
        for (ICompletionProposal proposal : completer.computeCompletionProposals(code, code.length())) {
            // A new Document for each proposal, so every entry shows one proposal applied to the
            // original code.
            Document document = new Document(code);
            proposal.apply(document);
            completions.add(document.get());
        }
        return completions;
    }

    @Test
    public void completesCollectionsMethodsOperatorsAndFieldKeys() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MongoClient client = new MongoClient(StandInServer.HOST, server.getPort());
        MongoMegaShell shell = null;
        try {
            // The nested address document supplies the dotted key address.city proposed below.
            client.getDB("shop").getCollection("orders").insert(new BasicDBObject("item", "pen").append("address", new BasicDBObject("city", "Oslo")));
            // A name with a hyphen cannot follow a dot, so it has to be proposed in bracket form.
            client.getDB("shop").getCollection("my-orders").insert(new BasicDBObject("n", 1));
            ConnectionManagerMongo manager = new ConnectionManagerMongo();
            Connection connection = manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort()));
            CountDownLatch started = new CountDownLatch(1);
            shell = new MongoMegaShell(connection, "shop", preamble -> {
                started.countDown();
                return null;
            }, () -> { }, ShellExecutablePath.get());
            // Fails unless the shell calls back within 60 seconds.
            assertTrue(started.await(60, TimeUnit.SECONDS));
            // The current database comes from shell::getCurrentDb, which follows the shell.
            MongoDbAutoCompleter completer = new ConnectionMongoDbAutoCompleter(shell, connection, shell::getCurrentDb);

            List<String> db = complete(completer, "db.");
            // Collections come first, my-orders before orders, with the hyphenated one written as
            // db['my-orders'].
            assertEquals(List.of("db['my-orders']", "db.orders"), db.subList(0, 2));
            assertTrue(db.toString(), db.containsAll(List.of("db.getCollectionNames()", "db.getSiblingDB(")));
            assertTrue(complete(completer, "db.orders.").containsAll(List.of("db.orders.find(", "db.orders.aggregate(")));
            // After an opening brace, both operators such as $gt and field keys of orders are
            // offered.
            assertTrue(complete(completer, "db.orders.find({").containsAll(List.of("db.orders.find({$gt", "db.orders.find({item")));
            // The prefix ad matches address and then, from its nested document, the quoted dotted
            // key "address.city".
            assertEquals(List.of("db.orders.find({address", "db.orders.find({\"address.city\""),
                    complete(completer, "db.orders.find({ad").subList(0, 2));
            // After find(), the best proposal for so is sort(.
            assertEquals("db.orders.find().sort(", complete(completer, "db.orders.find().so").get(0));
        } finally {
            if (shell != null) {
                shell.destroy();
            }
            client.close();
            server.shutdown();
        }
    }
}
