package com.interactivemesh.jfx.importer.col;

import com.interactivemesh.jfx.importer.ImportException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Text-splitting and URL helpers for the COLLADA reader. Every method here treats any char with a
 * code up to 32 as a separator: space, tab, CR, LF and the other control chars.
 */
final class CUtils {

	/**
	 * Chars at or below this code count as whitespace; chars above it belong to a token.
	 */
	private final int spaceCode = 32;

	/** Returns a string with no spaces at the beginning and end. The string contains a substring of the character array 'chars'. */
	String trimString(final char[] chars, final int length) {
		// start is searched over the whole array, end only within the first length chars. Example:
		// "  ab \n" with length 6 gives start 2 and end 2, so the result is "ab".
		int start = 0;
		int end = 0;

		for (int i = 0, n = chars.length; i < n; i++) {
			if (chars[i] > spaceCode) {
				start = i;
				break;
			}
		}

		for (int i = length - 1; i >= 0; i--) {
			if (chars[i] > spaceCode) {
				// end holds the char count passed to new String, not an end index.
				end = i + 1 - start;
				break;
			}
		}

		return new String(chars, start, end);
	}

	/** Cuts a string into substrings using space as delimiter and return them as a ArrayList<String>. */
	ArrayList<String> splitString(final String string) {
		// Empty input yields an empty list. Example: " a  bc" gives [a, bc].
		ArrayList<String> sl = new ArrayList<String>();
		int start = -1;
		int end = -1;
		int i = 0;
		int n = string.length();

		while (i < n) {
			if (string.charAt(i) > spaceCode) {
				start = i;
				i++;
				for (; i < n; i++) {
					if (string.charAt(i) <= spaceCode) {
						end = i;
						sl.add(string.substring(start, end));
						i++;
						break;
					}
				}
				continue;
			}
			i++;
		}
		// A last token that runs to the end of the input never sets end, so start is left ahead of
		// end and the token is added here.
		if (start > end) {
			sl.add(string.substring(start, string.length()));
		}
		return sl;
	}

	/** Cuts a sequence of numbers into integers using space as delimiter and add them into buffer. */
	void splitIntegerInto(final char[] chars, final int size, final int[] buffer) {
		int num = 0;
		char ch = 0;

		int i = 0;

		int counter = 0;
		// Only unsigned digits are read, each as ch - 48, so '1' '2' gives 12. chars[0] is read
		// before size is checked, so size must be at least 1. Values are written from index 0 and
		// the count is not returned.
		do {
			ch = chars[i];
			if (ch > spaceCode) {
				num = 0;
				do {
					num = (num * 10) + (ch - 48);
				} while (++i < size && (ch = chars[i]) > spaceCode);
				buffer[counter++] = num;
			}
		} while (++i < size);
	}

	/** Cuts a sequence of numbers into integers using space as delimiter and add them into buffer. */
	void splitPosNegIntsInto(final char[] chars, final int size, final int[] buffer) {
		int start = -1;
		int end = -1;
		int num = 0;
		int sign = 1;

		int i = 0;

		int counter = 0;

		try {
			while (i < size) {
				if (chars[i] > spaceCode) {
					start = i;
					i++;
					for (; i < size; i++) {
						if (chars[i] <= spaceCode) {
							end = i;
							num = 0;
							sign = 1;
							// Once the token's end is known, i goes back to its start so the
							// digits are read in a second pass.
							i = start;
							// A leading '-' is the only sign recognised; the other chars are read
							// as decimal digits. Example: "-12 7" gives -12 and 7.
							if (chars[i] == '-') {
								sign = -1;
								i++;
							}
							for (; i < end;) {
								num = (num * 10) + (chars[i++] - 48);
							}
							if (sign == -1) {
								num *= sign;
							}
							buffer[counter++] = num;
							i++;
							break;
						}
					}
					continue;
				}
				i++;
			}
			if (start > end) {
				num = 0;
				sign = 1;
				i = start;
				if (chars[i] == '-') {
					sign = -1;
					i++;
				}
				for (; i < size;) {
					num = (num * 10) + (chars[i++] - 48);
				}
				if (sign == -1) {
					num *= sign;
				}
				buffer[counter] = num;
			}
		} catch (NumberFormatException e) {
			throw new ImportException("split integer into: ", e);
		}
	}

	/** Cuts a sequence of numbers into integers using space as delimiter and add them into buffer. */
	int[] splitAndAddIntegerInto(final char[] chars, final int size, int[] buffer, int[] bufferParas) {
		int start = -1;
		int end = -1;
		int num = 0;
		int[] tempInts = buffer;
		int tempInts_length = tempInts.length;
		// bufferParas[0] is the fill count both in and out: values are appended after it and the
		// new count is written back.
		int counter = bufferParas[0];

		int i = 0;

		try {

			while (i < size) {
				if (chars[i] > spaceCode) {
					start = i;
					i++;
					for (; i < size; i++) {
						if (chars[i] <= spaceCode) {
							end = i;
							num = 0;
							i = start;
							for (; i < end;) {
								num = (num * 10) + (chars[i++] - 48);
							}
							// A full array grows by half, so 4 slots become 6; only the used part
							// is copied.
							if (counter == tempInts_length) {
								int[] old_ints = tempInts;
								int new_length = (int) (counter * 1.5);
								tempInts = new int[new_length];
								tempInts_length = new_length;
								System.arraycopy(old_ints, 0, tempInts, 0, counter);
							}
							tempInts[counter++] = num;
							i++;
							break;
						}
					}
					continue;
				}
				i++;
			}
			if (start > end) {
				num = 0;
				i = start;
				for (; i < size;) {
					num = (num * 10) + (chars[i++] - 48);
				}
				if (counter == tempInts_length) {
					int[] old_ints = tempInts;
					int new_length = (int) (counter * 1.5);
					tempInts = new int[new_length];
					tempInts_length = new_length;
					System.arraycopy(old_ints, 0, tempInts, 0, counter);
				}
				tempInts[counter++] = num;
			}
		} catch (NumberFormatException e) {
			throw new ImportException("split integer into: ", e);
		}

		bufferParas[0] = counter;
		// This may be a new array after growth, so callers must keep the returned reference
		// instead of buffer.
		return tempInts;
	}

	/** Cuts a sequence of numbers into floats using space as delimiter and add them into the array ft. */
	void splitFloatInto(final String string, final float[] ft) {
		int start = 0;
		int end = -1;

		int i = 0;

		int counter = 0;

		try {
			int n = string.length();
			while (i < n) {
				if (string.charAt(i) > spaceCode) {
					start = i;
					i++;
					for (; i < n; i++) {
						if (string.charAt(i) <= spaceCode) {
							end = i;
							// ft must have room for every token; a token Float.parseFloat rejects
							// becomes an ImportException carrying the cause.
							ft[counter++] = Float.parseFloat(string.substring(start, end));
							i++;
							break;
						}
					}
					continue;
				}
				i++;
			}
			if (start > end) {
				ft[counter] = Float.parseFloat(string.substring(start, string.length()));
			}
		} catch (NumberFormatException e) {
			throw new ImportException("split float into: ", e);
		}
	}

	/** Cuts a sequence of numbers into floats using space as delimiter and add them into the array ft. */
	void splitFloatIntoA(final char[] chars, final int size, final float[] ft) {
		int end = 0;
		int start = 0;
		int i = 0;
		int counter = 0;

		try {
			do {
				if (chars[i] > spaceCode) {
					start = i;
					while (++i < size && chars[i] > spaceCode)
						;
					end = i;
					ft[counter++] = Float.parseFloat(new String(chars, start, end - start));
				}
			} while (++i < size);
		} catch (NumberFormatException e) {
			throw new ImportException("CUtils.splitFloatIntoA : " + e.getMessage(), e);
		} catch (Exception e) {
			if (counter < ft.length) {
				throw new ImportException("CUtils.splitFloatIntoA : " + e.getMessage(), e);
			}
		}

	}

	/** Cuts a sequence of numbers into floats using space as delimiter and add them into the array ft. */
	void splitFloatIntoB(final char[] chars, final int size, final float[] ft) {
		int end = 0;
		int start = 0;
		int i = 0;
		int counter = 0;

		try {
			// Same loop and exception handling as splitFloatIntoA; only the message prefix
			// differs.
			do {
				if (chars[i] > spaceCode) {
					start = i;
					while (++i < size && chars[i] > spaceCode)
						;
					end = i;
					ft[counter++] = Float.parseFloat(new String(chars, start, end - start));
				}
			} while (++i < size);
		} catch (NumberFormatException e) {
			throw new ImportException("CUtils.splitFloatIntoB : " + e.getMessage(), e);
		} catch (Exception e) {
			if (counter < ft.length) {
				throw new ImportException("CUtils.splitFloatIntoB : " + e.getMessage(), e);
			}
		}

	}

	/** Cuts a sequence of strings into substrings using space as delimiter and add them into the array arr. */
	void splitStringInto(final char[] chars, final int size, final String[] arr) {
		int start = 0;
		int end = -1;
		int i = 0;
		int counter = 0;

		while (i < size) {
			if (chars[i] > spaceCode) {
				start = i;
				i++;
				for (; i < size; i++) {
					if (chars[i] <= spaceCode) {
						end = i;
						arr[counter++] = new String(chars, start, end - start);
						i++;
						break;
					}
				}
				continue;
			}
			i++;
		}
		if (start > end) {
			// A last token with no trailing whitespace is taken up to size.
			arr[counter] = new String(chars, start, size - start);
		}
	}

	/** Concatenates the path to xml or xss (file or URL) and the relative path. The relative path will be returned as an URL. */
	URL getUrlForRelativePath(final BaseURL bu, final String rPath) {
		URL rUrl = null;
		// Backslashes become '/' first, so Windows-style relative paths resolve against a URL
		// path. Protocol, host and port are taken from bu unchanged.
		String relativePath = rPath.replace('\\', '/');

		try {
			rUrl = new URL(bu.protocol, bu.host, bu.port, normalizePath(bu.path, relativePath));

		} catch (MalformedURLException e) {
			throw new ImportException("\nCan't build URL for resource relative to file.\n" + "protocol = " + bu.protocol + ", host = " + bu.host + ", port = "
					+ bu.port + "\n" + "path = " + bu.path + "\n" + "relativeP path = " + relativePath);
		}

		return rUrl;
	}

	URL getUrlForAbsolutPath(final String absolutePath) {
		URL aUrl = null;
		String scheme = null;

		String path = absolutePath;
		int indexOfColon = path.indexOf(":");
		try {
			if (indexOfColon > 0) {
				scheme = path.substring(0, indexOfColon);
				// Locale.ENGLISH keeps the lowercasing independent of the default locale.
				scheme = scheme.toLowerCase(Locale.ENGLISH);

				// Prefix match, so https also takes this branch.
				if (scheme.startsWith("jar") || scheme.startsWith("http") || scheme.startsWith("file") || scheme.startsWith("ftp")) {
					aUrl = new URI(absolutePath).toURL();
				} else {
					// Any other text before a colon, such as a drive letter, becomes a file URL:
					// "C:/m/a.dae" gives file:/C:/m/a.dae.
					if (path.charAt(0) != '/') {
						path = "/" + path;
						aUrl = new URL("file", null, path);
					} else {
						aUrl = new URL("file", null, path);
					}
				}
			} else {
				// Without a colon, only a path starting with '/' gives a URL; anything else
				// returns null.
				if (path.charAt(0) == '/') {
					aUrl = new URL("file", null, path);
				}
			}
			return aUrl;
		} catch (URISyntaxException e) {
			throw new ImportException("Can't create URI !" + "\nPath = " + absolutePath + "<!");
		} catch (MalformedURLException e1) {
			throw new ImportException("Can't create URL !" + "\nPath = " + absolutePath + "<!");
		}
	}

	String normalizePath(final String base, final String child) {
		String base_copy = base;
		String child_copy = child;

		// Only a leading "./" is stripped; on this branch no "../" is handled.
		if (child_copy.indexOf("./") == 0) {
			child_copy = child_copy.substring(2);
		} else {
			// Handle relative path
			int numOfParentDir = 0;
			int npdEnd = -1;
			// The step count comes from the last "../", so all steps must sit at the front: in
			// "../../x.png" the last one is at 3, giving 3/3+1 = 2.
			if ((npdEnd = child_copy.lastIndexOf("../")) >= 0) {
				numOfParentDir = (npdEnd / 3) + 1;
			}

			if (numOfParentDir > 0) {
				// base must end with '/', since the search starts before that final separator.
				// Example: base "/a/b/c/" with two steps is cut to "/a/", giving "/a/x.png".
				int lastBaseIndex = base_copy.lastIndexOf('/', base_copy.length() - 2); // Remove last separator
				if (lastBaseIndex < 0) {
					// Climbing above the first separator of base is rejected.
					throw new ImportException("normalizePath : lastBaseIndex < 0 ! \nbase = " + base + " child = " + child);
				}
				numOfParentDir--;
				while (numOfParentDir > 0) {
					lastBaseIndex = base_copy.lastIndexOf('/', lastBaseIndex - 1);
					if (lastBaseIndex < 0) {
						throw new ImportException("normalizePath : lastBaseIndex < 0 ! \nbase = " + base + " child = " + child);
					}
					numOfParentDir--;
				}
				base_copy = base_copy.substring(0, lastBaseIndex + 1);
				child_copy = child_copy.substring(npdEnd + 3);
			}
		}
		return base_copy + child_copy;
	}
}
