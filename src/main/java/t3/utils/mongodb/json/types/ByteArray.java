/*
 * An empty public class with no fields, methods or state.
 */
package t3.utils.mongodb.json.types;

public class ByteArray
//=================================================================================================
{
}
