/*
 * Reuses the UUID text parsing and formatting, passing the bytes through
 * UUIDHelpers.convertBetweenLUUIDandUUID after parsing and before formatting.
 */
package t3.utils.mongodb;

public class LUUIDFormatter extends UUIDFormatter {

  @Override
  public byte[] fromString( String data ) {
    byte[] bytesLUUID = super.fromString( data );

    return UUIDHelpers.convertBetweenLUUIDandUUID( bytesLUUID );
  }

  @Override
  public String toString( byte[] data ) {
    byte[] bytesLUUID = UUIDHelpers.convertBetweenLUUIDandUUID( data );
    return super.toString( bytesLUUID );
  }
}
