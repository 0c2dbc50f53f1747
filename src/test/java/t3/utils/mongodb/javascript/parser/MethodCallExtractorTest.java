/*
 * Tests FindMethodCallExtractor and AggregateMethodCallExtractor, parse-tree listeners that
 * collect find and aggregate call chains from a script, along with the character ranges those
 * chains cover. A MongoMegaShell is started first, and the test waits for its startup callback
 * before any walk. Each extractor is then walked over a fresh program parse, and its chains and
 * ranges are compared.
 */
package t3.utils.mongodb.javascript.parser;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.Test;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Range;

import stubs.server.StandInServer;
import t3.dataman.gui.megashell.MongoMegaShell;
import t3.dataman.gui.megashell.ShellExecutablePath;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

/**
 * Pulls find and aggregate calls out of a script, their arguments evaluated by the stand-in mongo shell.
 */
public class MethodCallExtractorTest {

    /**
     * Walks the program parse tree from the extractor's own parser with the extractor as listener,
     * and returns the extractor so results can be read straight away.
     */
    private static <T extends CollectionMethodCallExtractor> T walk(T extractor) {
        ParseTreeWalker.DEFAULT.walk(extractor, extractor.getParser().program());
        return extractor;
    }

    @Test
    public void extractsFindAndAggregateCallsWithTheirArgumentsAndTextRanges() throws Exception {
        StandInServer server = StandInServer.start(0, null);
        MongoMegaShell shell = null;
        try {
            ConnectionManagerMongo manager = new ConnectionManagerMongo();
            CountDownLatch started = new CountDownLatch(1);
            shell = new MongoMegaShell(manager.connect(manager.fromUri("mongodb://127.0.0.1:" + server.getPort())), "db",
                    preamble -> {
                        // The startup callback releases the latch that the wait below blocks on.
                        started.countDown();
                        return null;
                    }, () -> { }, ShellExecutablePath.get());
            started.await(60, TimeUnit.SECONDS);

            String find = "db.c.find({a: {$gt: 1}}).sort({a: -1}).limit(2)";
            String aggregate = "db['c'].aggregate([{$match: {a: 1}}]).pretty()";
            // The script holds a var, one find chain, one aggregate chain written with bracket
            // access, a find ending in toArray, and a find passed to a function; only the first
            // find chain is reported.
            String script = "var q = 1\n" + find + "\n" + aggregate + "\ndb.c.find().toArray()\nf(db.c.find())";

            FindMethodCallExtractor finds = walk(new FindMethodCallExtractor(script, new Builder.Parser(script).build(), shell));
            // Arguments appear as documents, and the chained calls keep their order after the
            // collection name.
            assertEquals("[CollectionMethodCall{c, [find[{ \"a\" : { \"$gt\" : 1}}], sort[{ \"a\" : -1}], limit[2]]}]",
                    finds.getCollectionMethodCallChains().toString());
            int start = script.indexOf(find);
            // Closed ranges end at the last character. The find is 47 characters and starts after
            // the 10 of the var line, so its range is [10, 56].
            assertEquals(ImmutableRangeSet.of(Range.closed(start, start + find.length() - 1)), finds.getTextRegions());

            // Bracket access db['c'] still names collection c, and pretty stays in the chain.
            AggregateMethodCallExtractor aggregates = walk(new AggregateMethodCallExtractor(script, new Builder.Parser(script).build(), shell));
            assertEquals("[CollectionMethodCall{c, [aggregate[[{ \"$match\" : { \"a\" : 1}}]], pretty[]]}]",
                    aggregates.getCollectionMethodCallChains().toString());
            start = script.indexOf(aggregate);
            assertEquals(ImmutableRangeSet.of(Range.closed(start, start + aggregate.length() - 1)), aggregates.getTextRegions());
            // A script with no aggregate gives an empty range set.
            assertEquals(ImmutableRangeSet.of(), walk(new AggregateMethodCallExtractor(find, new Builder.Parser(find).build(), shell)).getTextRegions());
        } finally {
            // The shell is destroyed before the server it is connected to shuts down.
            if (shell != null) {
                shell.destroy();
            }
            server.shutdown();
        }
    }
}
