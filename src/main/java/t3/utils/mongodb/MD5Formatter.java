/*
 * Converts 16-byte binary values to and from 32 uppercase hex digits, ignoring any non-hex
 * characters in typed input.
 */
package t3.utils.mongodb;

import com.google.common.io.BaseEncoding;

import java.util.UUID;

public class MD5Formatter extends BinaryFormatter {


  @Override
  public byte[] fromString( String data ) {
    data  = data.toUpperCase();
    // Dashes, spaces and other non-hex characters are dropped first, so grouped or separated input
    // still parses.
    data = data.replaceAll( "[^0123456789ABCDEF]","" );

    // Exactly 32 hex digits, that is 16 bytes, are required; any other count throws.
    if ( data.length() != 32 ) {
      throw new IllegalArgumentException( "data" );
    }

    return BaseEncoding.base16().decode(data);
  }

  @Override
  public String getExample() {
    // A random UUID with its dashes removed has the same 32-digit shape, so it serves as the
    // sample.
    UUID newUUID = UUID.randomUUID();

    return newUUID.toString().replace("-","").toUpperCase();
  }

  @Override
  public String getHint( String data ) {
    data = data.toUpperCase();
    data = data.replaceAll("[^0123456789ABCDEF]","");

    return String.format( "Expected 32 valid characters, detected %d.", data.length() );
  }

  @Override
  public String toString( byte[] data ) {
    return BaseEncoding.base16().encode(data);
  }
}
