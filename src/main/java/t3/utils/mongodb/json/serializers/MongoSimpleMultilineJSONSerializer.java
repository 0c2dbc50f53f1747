/*
 * Asks the factory for a simple multiline serializer on each call and writes the value into a new
 * buffer. It returns the text together with the non-portable ranges that serializer's formatter
 * recorded while writing. The one-argument overload uses SerializationOption.NONE.
 */
package t3.utils.mongodb.json.serializers;

import java.util.ArrayList;

import t3.utils.DBValueSerializer;
import t3.utils.Range;
import t3.utils.SerializationOption;
import t3.utils.mongodb.MongoConverter;

public class MongoSimpleMultilineJSONSerializer implements DBValueSerializer
{
	private final MongoConverter converter;

	public MongoSimpleMultilineJSONSerializer( MongoConverter converter )
	{
		this.converter = converter;
	}

	@Override
	public Result serialize( Object object )
	{
		return serialize( object, SerializationOption.NONE );
	}

	@Override
	public Result serialize( Object object, SerializationOption serializationOption )
	{
		StringBuilder buf = new StringBuilder();
		ObjectSerializer serializer = MongoJSONSerializersFactory.createMongoSimpleMultilineSerializer( converter );
		serializer.serialize( object, buf, serializationOption );
		ArrayList<Range> notPortable = serializer.getFormatter().getNonPortableAreas();
		Result result = new Result();
		result.text = buf.toString();
		result.nonPortable = notPortable;
		return result;
	}
}
