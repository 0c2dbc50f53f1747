/*
 * Turns mongoexport-style extended-JSON wrapper documents such as {"$oid": ...} or {"$binary":
 * ..., "$type": ...} into the matching driver values like ObjectId, Date, Binary and Pattern.
 * convertToBSONType runs the check methods one after another and returns the first non-null
 * result. Each check returns null instead of throwing when the keys, value types or content don't
 * fit. The class keeps no state; every method is static.
 */
package t3.utils.mongodb.json.parser;

import com.google.common.io.BaseEncoding;
import com.mongodb.DBRef;

import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bson.BSONObject;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.CodeWScope;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.joda.time.DateTime;

public class MongoexportFormatConverter
{
	/**
	 * Null means none of the wrapper shapes matched. Every check except the DBRef one also
	 * requires an exact key count, so an object with extra keys, like {"$oid": "...", "x": 1}, is
	 * not converted.
	 */
	static Object convertToBSONType(BSONObject object)
	{
		Object retVal;
		if( (retVal = checkForObjectId(object)) != null )
			return retVal;
		if( (retVal = checkForLong(object)) != null )
			return retVal;
		if( (retVal = checkForDate(object)) != null )
			return retVal;
		if( (retVal = checkForBinary(object)) != null )
			return retVal;
		if( (retVal = checkForTimestamp(object)) != null )
			return retVal;
		if( (retVal = checkForRegex(object)) != null )
			return retVal;
		if( (retVal = checkForDBRef(object)) != null )
			return retVal;
		if( (retVal = checkForCodeWScope(object)) != null )
			return retVal;
		if( (retVal = checkForMinKey(object)) != null )
			return retVal;
		if( (retVal = checkForMaxKey(object)) != null )
			return retVal;

		return null;
	}

	static Date checkForDate(BSONObject object)
	{
		// Only an object whose sole key is $date qualifies. A string goes through the shared date
		// parser, and a Long is read as milliseconds since the epoch. Any other value type, such
		// as an Integer, gives null.
		if( object.containsField("$date") && object.keySet().size() == 1 )
		{
			Object date = object.get("$date");
			if( date instanceof String )
			{
				DateTime dateTime = JsonParserMongoDB.parseDate( (String)date );
				if( dateTime != null )
					return dateTime.toDate();
			}
			else if(date instanceof Long)
			{
				return new Date( (Long)date );
			}
		}

		return null;
	}

	static Pattern checkForRegex(BSONObject object)
	{
		if( object.containsField("$regex") && object.containsField("$options") && object.keySet().size() == 2 )
		{
			Object regex = object.get("$regex");
			Object options = object.get("$options");
			if( regex instanceof String && options instanceof String )
			{
				int flags = 0;
				// Each option letter ORs in a java.util.regex flag, so "im" gives CASE_INSENSITIVE
				// | MULTILINE. The scan stops at the first letter it does not know, so any letters
				// after it are ignored.
				for( char c : ((String)options).toCharArray() )
				{
					if( c == 'i' )
						flags |= Pattern.CASE_INSENSITIVE;
					else if( c == 'm' )
						flags |= Pattern.MULTILINE;
					else if( c == 'u' )
						flags |= Pattern.UNICODE_CASE;
					else if( c == 'c' )
						flags |= Pattern.CANON_EQ;
					else if( c == 'x' )
						flags |= Pattern.COMMENTS;
					else if( c == 's' )
						flags |= Pattern.DOTALL;
					else if( c == 'd' )
						flags |= Pattern.UNIX_LINES;
					else if( c == 't' )
						flags |= Pattern.LITERAL;
					else
						break;
				}
				// If the pattern fails to compile, the method returns null, and convertToBSONType
				// goes on to the remaining checks.
				try
				{
					return Pattern.compile((String)regex, flags);
				}
				catch(PatternSyntaxException | StringIndexOutOfBoundsException ignored)
				{
					return null;
				}
				catch (IllegalArgumentException iae)
				{
					return null;
				}
			}
		}

		return null;
	}

	static BSONTimestamp checkForTimestamp(BSONObject object)
	{
		if( object.containsField("$timestamp") && object.keySet().size() == 1 )
		{
			Object ts = object.get("$timestamp");
			if( ts instanceof BSONObject )
			{
				BSONObject tsFields = (BSONObject)ts;
				if( tsFields.containsField("t") && tsFields.containsField("i") && tsFields.keySet().size() == 2 )
				{
					Object t = tsFields.get("t");
					Object i = tsFields.get("i");
					// Both parts must be Integer values; they are passed to BSONTimestamp as the
					// time and the increment.
					if( t instanceof Integer && i instanceof Integer )
						return new BSONTimestamp( (Integer)t, (Integer)i );
				}
			}
		}

		return null;
	}

	static CodeWScope checkForCodeWScope(BSONObject object)
	{
		if( object.containsField("$code") && object.containsField("$scope") && object.keySet().size() == 2 )
		{
			Object code = object.get("$code");
			// A non-string $code or a non-document $scope gives null rather than a partial value.
			if( !(code instanceof String) )
				return null;
			Object scope = object.get("$scope");
			if( !(scope instanceof BSONObject) )
				return null;
			return new CodeWScope((String)code, (BSONObject)scope);
		}
		return null;
	}

	static Long checkForLong(BSONObject object)
	{
		if( object.containsField("$numberLong") && object.keySet().size() == 1 )
		{
			Object l = object.get("$numberLong");
			if( l instanceof String )
			{
				try
				{
					// $numberLong carries the number as text, so "42" gives 42L; text that does
					// not parse gives null.
					return Long.parseLong((String)l);
				}
				catch(NumberFormatException ignored){}
			}
		}

		return null;
	}

	static ObjectId checkForObjectId(BSONObject object)
	{
		if( object.containsField("$oid") && object.keySet().size() == 1 )
		{
			Object oid = object.get("$oid");
			if( oid instanceof String )
			{
				try
				{
					// ObjectId rejects a string that is not a valid id by throwing
					// IllegalArgumentException, which is turned into null here.
					return new ObjectId((String)oid);
				}
				catch(IllegalArgumentException ignored){}
			}
		}

		return null;
	}

	static Binary checkForBinary(BSONObject object)
	{
		if( object.containsField("$binary") && object.containsField("$type") && object.keySet().size() == 2 )
		{
			byte[] binData;
			Object binDataStr = object.get("$binary");
			if( !(binDataStr instanceof String) )
				return null;
			try
			{
				// Any exception from base64 decoding makes the method return null.
				binData = BaseEncoding.base64().decode( (String)binDataStr );
			}
			catch(Exception e)
			{
				return null;
			}
			// The type must be exactly two hex digits, "05" giving subtype 5 and "80" the
			// user-defined subtype 0x80.
			byte type = 0;
			Object binType = object.get("$type");
			if( !(binType instanceof String) )
				return null;

			String binTypeStr = (String)binType;
			if( binTypeStr.length() != 2 )
				return null;

			try
			{
				// The parsed value is narrowed to a byte, so "80" (128) is stored as -128, which
				// keeps the bit pattern 0x80.
				type = (byte) Integer.parseInt(binTypeStr, 16);
			} catch (NumberFormatException ignored)
			{
				return null;
			}

			return new Binary(type, binData);
		}

		return null;
	}

	/**
	 *  The "$db" field is optional; a custom database is only set on the reference when it is present.
	 */
	static DBRef checkForDBRef(BSONObject bsonObject)
	{
		if( bsonObject.containsField("$ref") && bsonObject.containsField("$id") )
		{
			Object ref = bsonObject.get("$ref");
			if( !(ref instanceof String) )
				return null;
			Object db = bsonObject.get("$db");

			// The $id value is passed on unchanged, with no type check, and the database argument
			// is null. Keys other than $ref, $id and $db are not rejected.
			DBRef res = new DBRef(null, (String)ref, bsonObject.get("$id"));
			if( db != null && db instanceof String )
			{
				res.setCustomDatabase( (String)db );
			}
			return res;
		}

		return null;
	}

	static MinKey checkForMinKey(BSONObject bsonObject)
	{
		if( bsonObject.containsField("$minKey") && bsonObject.keySet().size() == 1 )
		{
			Object minKey = bsonObject.get("$minKey");
			// Only the integer 1 is accepted, as in {"$minKey": 1}; any other value or type gives
			// null.
			if( minKey instanceof Integer && (int)minKey == 1 )
				return new MinKey();
		}

		return null;
	}

	static MaxKey checkForMaxKey(BSONObject bsonObject)
	{
		if( bsonObject.containsField("$maxKey") && bsonObject.keySet().size() == 1 )
		{
			Object maxKey = bsonObject.get("$maxKey");
			// Same rule as for $minKey: only the integer 1 gives a MaxKey.
			if( maxKey instanceof Integer && (int)maxKey == 1 )
				return new MaxKey();
		}

		return null;
	}


}
