/*
 * Contract for converting binary values to and from editable text, with a sample value and an
 * input hint.
 */
package t3.utils.mongodb;

public abstract class BinaryFormatter {
  public abstract byte[] fromString( String data );
  public abstract String getExample();
  public abstract String getHint( String data );
  public abstract String toString( byte[] data );
}
