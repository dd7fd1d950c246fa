/*
 * Reads a packed resource index from /resources.dat, picks a locale, and opens resources by
 * numeric id. A lookup tries a record store for flagged entries, then a locale-specific classpath
 * file, then the plain file name. It yields a stream or a record store, which the read helpers
 * turn into bytes. Flagged entries can be written or deleted as single-record stores. All tables
 * are static, so load must run before any lookup.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import vallevel.Framework;

public final class ResourceManager {
	private static MIDlet midlet;

	private static int currentLocale;

	private static String[] resourceNames;

	private static String[] localeSuffixes;

	private static String[] localeNames;

	private static int entryCount;

	private static short[] resourceIds;

	private static short[] resourceFlags;

	private static String[] resourceAliases;

	/**
	 * Each string has a one-byte unsigned length prefix, so it holds at most 255 bytes, and it is
	 * decoded with the platform default charset.
	 */
	private static String readString(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readUnsignedByte()];
		in.readFully(data);
		return new String(data);
	}

	public static void load(MIDlet midlet) {
		ResourceManager.midlet = midlet;
		DataInputStream in = new DataInputStream(getResourceStream("/resources.dat"));
		try {
			// The first three header bytes are read and discarded.
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			int nameCount = in.readUnsignedShort();
			resourceNames = new String[nameCount];
			for (int i = 0; i < nameCount; ++i) {
				resourceNames[i] = readString(in);
			}
			// The stream is read in sequence, so these three readers must run in this order to
			// consume their own sections.
			SpriteRenderer.load(in);
			SoundManager.load(in);
			Strings.readHeader(in);

			// skip a 16-bit value that is not used
			in.readUnsignedShort();
			int localeCount = in.readUnsignedByte();
			localeSuffixes = new String[localeCount];
			localeNames = new String[localeCount];
			for (int i = 0; i < localeCount; ++i) {
				localeSuffixes[i] = readString(in);
				localeNames[i] = in.readUTF();
			}
			// The entry table is optional: with no bytes left, entryCount is zero and no id is
			// flagged. An entry whose flag has its top bit set is followed by an alias string.
			if (in.available() > 0) {
				entryCount = in.readShort();
				if (entryCount > 0) {
					resourceIds = new short[entryCount];
					resourceFlags = new short[entryCount];
					resourceAliases = new String[entryCount];
					for (int i = 0; i < entryCount; ++i) {
						resourceIds[i] = in.readShort();
						resourceFlags[i] = in.readShort();
						if ((resourceFlags[i] & ~0x7fff) != 0) {
							resourceAliases[i] = readString(in);
						}
					}
				}
			} else {
				entryCount = 0;
			}
		} catch (Exception e) {
			// silenced
		} finally {
			closeQuietly(in);
		}
		// A parse error stops reading without notice, but locale selection still runs.
		setLocale(selectLocale());
	}

	private static int findResourceIndex(int id) {
		int i = 0;
		while (i < entryCount) {
			if (resourceIds[i] == id) {
				return i;
			}
			++i;
		}
		return -1;
	}

	public static boolean isReadOnly(int id) {
		int idx = findResourceIndex(id);
		if (idx < 0) {
			return false;
		}
		// An entry counts when either of its two low flag bits is set. Ids missing from the table
		// give false.
		return (resourceFlags[idx] & 3) != 0;
	}

	/**
	 * The Locale property comes first, then Force-Locale, then the device locale. If no code
	 * matches, the part before the first hyphen is tried, so en-US falls back to en. If that also
	 * fails, the first locale is used.
	 */
	private static String selectLocale() {
		String locale = null;
		String locale2 = null;

		try {
			locale = midlet.getAppProperty("Locale");
			if (locale == null) {
				locale = midlet.getAppProperty("Force-Locale");
			}
			if (locale == null) {
				locale = System.getProperty("microedition.locale");
			}
		} catch (Exception ignored) {
		}

		if (locale == null) {
			locale = "no locale";
		}

		int idx = indexOfLocale(locale);
		if (idx < 0) {
			int hyphenPos = locale.indexOf(45);
			if (hyphenPos >= 0) {
				locale2 = locale.substring(0, hyphenPos);
				idx = indexOfLocale(locale2);
			}
		}

		if (idx < 0) {
			idx = 0;
		}

		String result = localeCode(idx);
		return result;
	}

	// The text after the last hyphen of a locale's suffix: the form setLocale matches.
	private static String localeCode(int idx) {
		return localeSuffixes[idx].substring(localeSuffixes[idx].lastIndexOf(45) + 1);
	}

	private static String currentLocaleSuffix() {
		return localeSuffixes[currentLocale];
	}

	public static boolean setLocale(String locale) {
		// An unknown code leaves the current locale unchanged.
		int idx = indexOfLocale(locale);
		if (idx >= 0) {
			currentLocale = idx;
			return true;
		}
		return false;
	}

	public static boolean exists(int id) {
		// The handle is opened only to test that it exists and is closed at once.
		Object handle = openAny(id, null);
		boolean result = handle != null;
		closeResource(handle);
		return result;
	}

	public static final void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
			// silenced
		}
	}

	private static Object openRecord(int id, String suffix) {
		// A null suffix means the current locale. If that store is missing, the store name without
		// a suffix is tried.
		String locale = suffix == null ? currentLocaleSuffix() : suffix;
		RecordStore rs = openRecordStore(buildRecordName(id, locale));
		if (rs == null) {
			rs = openRecordStore(buildRecordName(id, null));
		}
		return rs;
	}

	private static Object openResource(int id, String suffix) {
		return openLocalizedStream(resourceNames[id], suffix);
	}

	private static Object openLocalizedStream(String path, String locale) {
		// Two localized layouts are tried in turn: a suffixed file name, then a locale
		// subdirectory.
		InputStream in = getResourceStream(localizedName(path, locale));
		if (in == null) {
			in = getResourceStream(localizedPath(path, locale));
		}
		return in;
	}

	private static Object openStreamByIndex(int index) {
		return openStream(resourceNames[index]);
	}

	private static Object openStream(String name) {
		InputStream in = getResourceStream(name);
		return in;
	}

	private static Object openAny(int id, String locale) {
		Object handle = null;
		// Flagged entries come from a record store first. Passing an explicit locale turns off the
		// last fallback to the plain file, so a missing localized copy gives null.
		if (isReadOnly(id) && (handle = openRecord(id, locale)) != null) {
			return handle;
		}
		if ((handle = openResource(id, locale)) != null) {
			return handle;
		}
		if (locale == null) {
			handle = openStreamByIndex(id);
		}
		return handle;
	}

	public static byte[] readBytes(int id) {
		Object handle = openAny(id, null);
		return readBytesFrom(handle, id >= resourceNames.length);
	}

	private static byte[] readBytesFrom(Object handle, boolean isIndexed) {
		if (handle != null) {
			if (handle instanceof InputStream) {
				return readAllBytes((InputStream) handle);
			}
			if (handle instanceof RecordStore) {
				return readFirstRecord((RecordStore) handle);
			}
		}
		return null;
	}

	private static String buildRecordName(int id, String suffix) {
		return buildStoreName(resourceNames[id], "", suffix);
	}

	private static String buildStoreName(String name, String extension, String locale) {
		// Leading slashes are stripped and the name is cut so the whole store name stays within 31
		// characters. For example, a 40-character name with suffix en keeps 29 characters.
		while (name.charAt(0) == '/') {
			name = name.substring(1);
		}
		if (locale == null) {
			locale = "";
		}
		// record store names are limited to 32 characters
		int maxLen = 31 - locale.length() - extension.length();
		if (name.length() > maxLen) {
			name = name.substring(0, maxLen);
		}
		String result = new StringBuffer().append(name).append(extension).append(locale).toString();
		return result;
	}

	private static RecordStore openRecordStore(String name) {
		try {
			// Passing false means the store is not created, so a missing store comes back as null.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			return rs;
		} catch (Exception e) {
			// silenced
		}
		return null;
	}

	private static void closeResource(Object handle) {
		try {
			if (handle instanceof RecordStore) {
				((RecordStore) handle).closeRecordStore();
			} else if (handle instanceof InputStream) {
				((InputStream) handle).close();
			}
		} catch (Exception ignored) {
		}
	}

	private static byte[] readFirstRecord(RecordStore rs) {
		byte[] result = null;
		try {
			// Only record 1 is read, and the store is closed whether or not the read succeeds.
			result = rs.getRecord(1);
		} catch (Exception ignored) {
		} finally {
			closeResource(rs);
		}
		return result;
	}

	private static byte[] readAllBytes(InputStream in) {
		byte[] result = null;
		DataInputStream dis = new DataInputStream(in);
		// The stream is read in 1000-byte chunks, and each chunk is copied onto a new array that
		// much larger. Any read error gives null, and the stream is closed in every case.
		byte[] buf = new byte[1000];
		try {
			int n = dis.read(buf);
			result = new byte[n];
			System.arraycopy(buf, 0, result, 0, result.length);
			while ((n = dis.read(buf)) != -1) {
				byte[] tmp = new byte[result.length + n];
				System.arraycopy(result, 0, tmp, 0, result.length);
				System.arraycopy(buf, 0, tmp, result.length, n);
				result = tmp;
			}
		} catch (Exception e) {
			result = null;
		} finally {
			closeQuietly(dis);
		}
		return result;
	}

	private static String localizedPath(String path, String locale) {
		String loc = locale == null ? currentLocaleSuffix() : locale;
		int sep = path.lastIndexOf('/');
		if (sep != -1) {
			// With a directory, the locale becomes a subfolder, so /img/a.png with en gives
			// /img/en/a.png. Without one, it becomes a leading folder: en/a.png.
			String result = new StringBuffer().append(path.substring(0, sep + 1)).append(loc).append(path.substring(sep)).toString();
			return result;
		}
		String result = new StringBuffer().append(loc).append("/").append(path).toString();
		return result;
	}

	private static String localizedName(String path, String locale) {
		String loc = locale == null ? currentLocaleSuffix() : locale;
		int dot = path.lastIndexOf('.');
		if (dot != -1) {
			// The locale goes before the last dot, so /img/a.png with en gives /img/a_en.png. A
			// name without a dot just gets _en appended.
			String result = new StringBuffer().append(path.substring(0, dot)).append("_").append(loc).append(path.substring(dot)).toString();
			return result;
		}
		String result = new StringBuffer().append(path).append("_").append(loc).toString();
		return result;
	}

	private static InputStream getResourceStream(String name) {
		// Names resolve against the Framework instance's class, and an absent resource gives null.
		return Framework.instance.getClass().getResourceAsStream(name);
	}

	public static InputStream openInput(int id) {
		Object handle = openAny(id, null);
		if (handle != null) {
			if (handle instanceof InputStream) {
				return (InputStream) handle;
			}
			if (handle instanceof RecordStore) {
				byte[] data = readFirstRecord((RecordStore) handle);
				// The record bytes are null when the read failed, and so is the stream.
				return data == null ? null : new ByteArrayInputStream(data);
			}
		}
		return null;
	}

	public static boolean writeResource(int id, byte[] data, String suffix) {
		// Only flagged entries may be written. Here a null suffix means no suffix, whereas in
		// openRecord it means the current locale.
		if (!isReadOnly(id)) {
			throw new IllegalArgumentException(new StringBuffer().append("Attempt to overwrite a read only resource ").append(id).toString());
		}
		String name = buildRecordName(id, suffix);
		return writeRecord(name, data);
	}

	private static boolean writeRecord(String name, byte[] data) {
		RecordStore rs = null;
		boolean result = true;
		try {
			// The store is created if needed. Record 1 is replaced if it exists and added
			// otherwise, and any failure returns false after the store is closed.
			rs = RecordStore.openRecordStore(name, true);
			int count = rs.getNumRecords();
			if (count > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Throwable t) {
			result = false;
		} finally {
			closeResource(rs);
		}
		return result;
	}

	public static boolean deleteResource(int id, String suffix) {
		String name = buildRecordName(id, suffix);
		return deleteRecordStore(name);
	}

	private static boolean deleteRecordStore(String name) {
		try {
			// Any failure, such as a missing store, returns false.
			RecordStore.deleteRecordStore(name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static int indexOfLocale(String locale) {
		for (int i = 0; i < localeSuffixes.length; ++i) {
			String suffix = localeCode(i);
			if (suffix.equals(locale)) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isTrialMode() {
		return false;
	}

	public static String getResourceName(int id) {
		return resourceNames[id];
	}
}
