/*
 * Converts binary UUID values to and from hex text, parsing 32 hex digits while ignoring dashes
 * and formatting output in the dashed 8-4-4-4-12 grouping.
 */
package t3.utils.mongodb;

import com.google.common.io.BaseEncoding;

import java.util.UUID;

public class UUIDFormatter extends BinaryFormatter {

  @Override
  public byte[] fromString( String data ) {
    data = data.toUpperCase();
    // Stripping non-hex characters lets the dashed form that toString produces parse back to the
    // same bytes.
    data = data.replaceAll( "[^0123456789ABCDEF]", "" );

    if ( data.length() != 32 ) {
      throw new IllegalArgumentException( "data" );
    }

    return BaseEncoding.base16().decode( data );
  }

  @Override
  public String getHint( String data ) {
    data = data.toUpperCase();
    data = data.replaceAll( "[^0123456789ABCDEF]", "" );

    return String.format( "Expected 32 valid characters, detected %d.", data.length() );
  }

  @Override
  public String getExample() {
    UUID newUUID = UUID.randomUUID();

    return newUUID.toString().toUpperCase();
  }

  @Override
  public String toString( byte[] data ) {
    if ( null == data ) {
      return "";
    }

    String raw = BaseEncoding.base16().encode( data );

    // Ten bytes or fewer give at most 20 hex digits, too short for the grouping, so they stay
    // unbroken; 16 bytes give 32 digits split 8-4-4-4-12.
    if ( raw.length() <= 20 ) {
      return raw;
    }

    return String.format( "%s-%s-%s-%s-%s", raw.substring( 0, 8 ), raw.substring( 8, 12 ), raw.substring( 12, 16 ), raw.substring( 16, 20 ), raw.substring( 20 ) );
  }


}
