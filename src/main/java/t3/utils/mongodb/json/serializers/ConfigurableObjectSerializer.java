package t3.utils.mongodb.json.serializers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import t3.utils.SerializationOption;
import t3.utils.mongodb.UUIDHelpers;
import t3.utils.mongodb.json.types.ByteArray;

/**
 * This is a "Config-Driven" Serializer, allows you to add new serializers to support any new type you make.
 */
class ConfigurableObjectSerializer extends AbstractObjectSerializer
{
	private Map<Class, ObjectSerializer> knownSerializers = new HashMap<>( 10 );

	/**
	 * Register a new serializer for a particular object type.  If you try to register a serializer for an object
	 * type that is already configured it will overwrite the old one.
	 *
	 * @param c the object type to serialize
	 * @param serializer the serializer used for it
	 */
	void addObjectSerializer( Class c, ObjectSerializer serializer )
	{
		// The registered serializer is pointed at this serializer's current formatter, so calling
		// setFormatter later does not reach serializers already added.
		serializer.setFormatter( formatter );
		knownSerializers.put( c, serializer );
	}

	/**
	 * Main method used by all higher level methods to actually write the json out
	 *
	 */
	@Override
	public void serialize( Object obj, StringBuilder buf, SerializationOption serializationOption )
	{
		if( obj == null )
		{ // Code was way to painful to include this in others (note it can't be looked up from the Map)
			buf.append( "null" );
			return;
		}

		if( obj instanceof UUID )
		{ // The driver reads binary subtype 3 as a UUID: it is written as that binary value, in the legacy byte order
			obj = UUIDHelpers.toLegacyBinary( (UUID) obj );
		}

		// Lookup is by exact runtime class, so subclasses of a registered type fall through to the
		// "cannot serialize" text.
		ObjectSerializer serializer = knownSerializers.get( obj.getClass() );
		// byte[] is the one array type handled, through the entry registered under ByteArray.
		if( serializer == null && obj.getClass().isArray() && obj instanceof byte[])
		{
			serializer = knownSerializers.get( ByteArray.class );
		}
		if( serializer == null )
		{
			// Unknown types are written as a quoted JSON string rather than thrown, so the output
			// stays parseable.
			buf.append( "\"(t3.utils.mongodb.json.serializers.ConfigurableObjectSerializer cannot serialize type " + obj.getClass() + ")\"" );
			return;
		}
		serializer.serialize( obj, buf, serializationOption );
	}
}
