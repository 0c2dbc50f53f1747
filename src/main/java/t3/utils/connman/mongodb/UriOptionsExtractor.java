/*
 * Splits the query part of a connection URI, after the first '?', into option strings separated by
 * '&' or ';', and decodes "&amp;" to '&'. Each iterator from getOptions reads the stored text from
 * the start.
 */
package t3.utils.connman.mongodb;

import java.util.Iterator;

public
class UriOptionsExtractor {
	private final String optionsPart;

	public UriOptionsExtractor(String uri) {
		int idx = uri.indexOf("?");
		if (idx >= 0) {
			this.optionsPart = uri.substring(idx + 1);
		} else {
			// Without a '?' there are no options, so hasNext is false at once.
			this.optionsPart = "";
		}
	}

	public Iterable<String> getOptions() {
		return new Iterable<String>() {
			@Override
			public Iterator<String> iterator() {
				return new Iterator<String>() {
					int position = 0;

					@Override
					public boolean hasNext() {
						return position < optionsPart.length();
					}

					@Override
					public String next() {
						StringBuilder sb = new StringBuilder();

						while (position < optionsPart.length()) {
							// An escaped "&amp;" is decoded to a literal '&' within an option and
							// does not end it.
							if (optionsPart.substring(position).startsWith("&amp;")) {
								sb.append('&');
								position += "&amp;".length();
							} else if (optionsPart.charAt(position) == '&' || optionsPart.charAt(position) == ';') {
								// Consecutive separators yield an empty option: "a=1&&b=2" gives
								// "a=1", "", "b=2". A trailing separator adds no empty option,
								// because hasNext turns false.
								position += 1;
								return sb.toString();
							} else {
								sb.append(optionsPart.charAt(position));
								position += 1;
							}
						}

						return sb.toString();
					}

					@Override
					public void remove() {
                        /* Nothing to do here; this is a read-only iterator. */
					}
				};
			}
		};
	}
}
