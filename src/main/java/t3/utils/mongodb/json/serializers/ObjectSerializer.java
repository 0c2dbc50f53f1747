/*
 * Contract for writing a value as JSON, either into a caller's buffer or as a returned string,
 * through a replaceable formatter.
 */
package t3.utils.mongodb.json.serializers;

import t3.utils.SerializationOption;
import t3.utils.mongodb.json.formatters.Formatter;

public interface ObjectSerializer
{
	void serialize(Object obj, StringBuilder buf, SerializationOption serializationOption);

	String serialize(Object obj);

	void setFormatter(Formatter formatter);

	Formatter getFormatter();
}
