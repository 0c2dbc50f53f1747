/*
 * Checks MongoDB server version strings: whether a string has the major.minor.rest shape, and
 * whether its major and minor parts reach a given minimum.
 */
package t3.utils.mongodb;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.regex.Pattern;

public class MongoDbVersion {

  public static final Pattern VERSION_NUMBER_PATTERN = Pattern.compile( "\\d+\\.\\d+\\..+" );

  public static boolean isVersionNumber( String version ) {
    if ( version == null ) {
      return false;
    }
    return VERSION_NUMBER_PATTERN.matcher(version).matches();
  }

  public static boolean isAtLeast( String version, int majorVersion, int minorVersion ) {
    if ( version == null ) {
      return false;
    }

    List<String> split = Splitter.on('.').trimResults().splitToList( version );
    int maj = Integer.parseInt( split.get(0) );
    int min = Integer.parseInt( split.get(1) );

    // For example "3.6.4" against 3.4 gives 3 == 3 and 6 >= 4, so true; a non-numeric first or
    // second part throws NumberFormatException, and a string with no dot fails on get(1).
    return maj > majorVersion || (maj == majorVersion && min >= minorVersion) ;
  }
}
