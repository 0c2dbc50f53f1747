/*
 * Runs argument texts through the shell and keeps track of source text regions for subclasses that
 * act as parse tree listeners. evaluateArguments turns each text into an eval command and sends it
 * to the shell. Each callback wraps the output, parses it with the shared JSON parser and stores
 * the value in that argument's array slot. A latch makes the caller wait for the callbacks.
 * Subclasses add ranges through the lazily created builder, and getTextRegions builds a snapshot
 * of everything added so far.
 */
package t3.utils.mongodb.javascript.parser;

import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeSet;
import com.mongodb.BasicDBObject;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.antlr.v4.runtime.Token;
import org.bson.BasicBSONObject;
import org.pmw.tinylog.Logger;

import t3.dataman.gui.megashell.MegaShell;
import t3.utils.JavaScript;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

/**
 * Base parse tree listener that extracts expressions from source text, collects the text regions they cover and
 * evaluates argument texts through the shell.
 */
public abstract class ExpressionExtractor extends ECMAScriptBaseListener {

	public ExpressionExtractor (String sourceText, ECMAScriptParser parser, MegaShell megaShell) {
		this.sourceText = sourceText;
		this.parser = parser;
		this.megaShell = megaShell;
	}

	public JsonParserMongoDB getJsonParser() {
		return jsonParser;
	}

	public String getSourceText() {
		return sourceText;
	}

	public ECMAScriptParser getParser() {
		return parser;
	}

	public MegaShell getMegaShell() {
		return megaShell;
	}

	/**
	 * Returns null when the result array is empty or when parsing of the single output failed.
	 */
	public Object evaluateArgument(String argText) {
		Object[] result = evaluateArguments(Lists.newArrayList(argText));

		if (result == null || result.length == 0)
			return null;

		return result[0];
	}

	/**
	 * Evaluates each argument text in the shell and blocks until all results have arrived. Arguments whose output
	 * cannot be parsed are left as null.
	 */
	public Object[] evaluateArguments(List<String> argsTexts) {
		Object[] argValues = new Object[argsTexts.size()];

		// One count per argument; with an empty list the count is zero, so await returns at once
		// with an empty array.
		CountDownLatch latch = new CountDownLatch(argsTexts.size());

		for (int i = 0; i < argValues.length; i++) {
			// Each callback writes to its own slot, so results land in argument order whatever
			// order they arrive in.
			final int idx = i;
			String evalCmd = JavaScript.createEvalCommand(argsTexts.get(i));

			Logger.debug("arg text " + i + ": " + evalCmd);

			megaShell.execute(evalCmd, output -> {
				String argText = output.getText();
				// Wrapping lets scalar output parse as a document field, e.g. output "5" becomes
				// "{result:5}", giving 5.
				String argDocText = "{result:" + argText + "}";

				try {
					Logger.debug("Arg doc text: " + argDocText);
					BasicDBObject argDoc = jsonParser.parse(argDocText);
					Object argValue = argDoc.get("result");
					// The exact class check converts only plain BasicBSONObject values; subclasses
					// are kept as they are.
					if (argValue != null && BasicBSONObject.class.equals(argValue.getClass())) {
						argValue = new BasicDBObject((BasicBSONObject) argValue);
					}
					argValues[idx] = argValue;
					Logger.debug("Arg value: " + argValue + (argValue == null ? "" : " " + argValue.getClass()));
				} catch (JsonParseException e) {
					Logger.debug(e, "Unable to parse arg " + idx + " '" + argText + "'.");
				}

				latch.countDown();
				return null;
			}, false);
		}

		try {
			// Blocks until every callback has counted down. If interrupted, no values are returned.
			latch.await();
		} catch (InterruptedException e) {
			Logger.debug(e, "Interrupted whilst waiting on arg evaluation to complete.");
			// The interrupt flag is restored before throwing so that callers can still see it.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted whilst waiting on arg evaluation to complete.", e);
		}

		return argValues;
	}

	public RangeSet<Integer> getTextRegions() {
		return getTextRegionsBuilder().build();
	}

	public static String getSourceText(Token start, Token stop, String sourceText) {
		// The stop index is inclusive, hence +1: start 4 and stop 9 give substring(4, 10), six
		// characters.
		return sourceText.substring(start.getStartIndex(), stop.getStopIndex() + 1);
	}

	protected ImmutableRangeSet.Builder<Integer> getTextRegionsBuilder() {
		if (this.textRegionsBuilder == null) {
			this.textRegionsBuilder = ImmutableRangeSet.builder();
		}
		return textRegionsBuilder;
	}

	private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();
	private final String sourceText;
	private final ECMAScriptParser parser;
	private final MegaShell megaShell;

	private ImmutableRangeSet.Builder<Integer> textRegionsBuilder; // Lazily created builder for the text regions

}
