/*
 * Base for JSON output formatters: subclasses supply the newline and indent strings. The base
 * holds the serialization mode, PORTABLE by default, plus mutable bookkeeping that callers read
 * and set: non-portable ranges, the current line offset and a position cache.
 */
package t3.utils.mongodb.json.formatters;

import java.util.ArrayList;

import t3.utils.Range;

public abstract class Formatter {
	public enum Modes{
		PORTABLE,
		READABLE
	}
	private ArrayList<Range> notPortableAreas = new ArrayList<>();
	
	protected Modes serializationMode = Modes.PORTABLE;
	private int currentLineOffset=0;
	private int positionCache =0;
	
	public Modes getSerializationMode() {
		return serializationMode;
	}

	public void setSerializationMode(Modes serializationMode) {
		this.serializationMode = serializationMode;
	}

	/**
	 * Returns the live list, not a copy, so additions through it change this formatter's state.
	 */
	public ArrayList<Range> getNonPortableAreas() {
		return notPortableAreas;
	}
	
	public int getCurrentLineOffset() {
		return currentLineOffset;
	}
	
	
	public int getPositionCache() {
		return positionCache;
	}
	
	public void setPositionCache(int positionCache) {
		this.positionCache = positionCache;
	}
	
	public void setCurrentLineOffset(int currentLineOffset) {
		this.currentLineOffset = currentLineOffset;
	}

	public abstract String getNewLine();
	/**
	 * Default no-ops, so indentation stays flat unless a subclass overrides both.
	 */
	public void increaseIndent(){}
	public void decreaseIndent(){}
	public abstract String getIndentString();
}
