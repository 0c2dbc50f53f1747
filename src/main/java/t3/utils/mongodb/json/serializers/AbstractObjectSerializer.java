package t3.utils.mongodb.json.serializers;

import t3.utils.Range;
import t3.utils.SerializationOption;
import t3.utils.mongodb.json.formatters.Formatter;
import t3.utils.mongodb.json.formatters.JSONFormatters;

abstract class AbstractObjectSerializer implements ObjectSerializer
{
	/**
	 * Each serializer owns its formatter; indent level, line offset and non-portable ranges live
	 * there, so sharing one formatter shares that state.
	 */
	Formatter formatter = JSONFormatters.createDefaultFormatter();

	@Override
	public String serialize(Object obj)
	{
		StringBuilder builder = new StringBuilder();
		serialize(obj, builder, SerializationOption.NONE);
		return builder.toString();
	}

	@Override
	public void setFormatter(Formatter formatter)
	{
		this.formatter = formatter;
	}

	@Override
	public Formatter getFormatter()
	{
		return formatter;
	}

	protected void increaseIndent()
	{
		formatter.increaseIndent();
	}

	protected void decreaseIndent()
	{
		formatter.decreaseIndent();
	}

	/**
	 * The line offset is recorded as the buffer length right after the newline, which is where the
	 * next line starts in buf.
	 */
	protected void newLine( StringBuilder buf )
	{
		buf.append( formatter.getNewLine() );
		formatter.setCurrentLineOffset( buf.length() );
	}

	/**
	 * <p>Marks the start of a non-portable area by storing the current line offset in the formatter's position cache.</p>
	 * <p>Just remember to call {@link #endNotPortable()}</p>
	 */
	protected void beginNotPortable()
	{
		formatter.setPositionCache( formatter.getCurrentLineOffset() );
	}

	/**
	 * Marks the end of a non-portable area, relying on the {@link #beginNotPortable()} call to mark the beginning.
	 * Only a single cached position is kept, so nested non-portable areas are not supported.
	 */
	protected void endNotPortable()
	{
		int end = formatter.getCurrentLineOffset();
		formatter.getNonPortableAreas().add( new Range( formatter.getPositionCache(), end ) );
	}

	protected void indent( StringBuilder buf )
	{
		buf.append( formatter.getIndentString() );
	}

}
