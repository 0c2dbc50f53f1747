/*
 * Specializes the collection method call extractor for the method name "find". It passes the
 * superclass a fixed, immutable set of cursor method names together with the source text, parser
 * and shell.
 */
package t3.utils.mongodb.javascript.parser;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import t3.dataman.gui.megashell.MegaShell;

public class FindMethodCallExtractor extends CollectionMethodCallExtractor {

	private static final Set<String> CURSOR_RESULT_METHODS = ImmutableSet.of("_addSpecial", "addOption", "batchSize",
		"hint", "limit", "max", "maxTimeMS", "min", "pretty", "readPref", "showDiskLoc", "skip", "snapshot", "sort");

	public FindMethodCallExtractor(String sourceText, ECMAScriptParser parser, MegaShell megaShell) {
		super("find", CURSOR_RESULT_METHODS, sourceText, parser, megaShell);
	}
}
