/*
 * Loads 186 strings from a resource that holds two UTF records. The first is all texts joined
 * together; in the second, each char is the length of one text. load cuts the first record by
 * those lengths, in order, into the static array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {

    public static String[] strings = new String[186];

    public static final void load(String name) throws IOException {
	InputStream in = strings.getClass().getResourceAsStream(name);
	if (in == null) {
	    throw new IOException(name + ": File not found");
	}
	DataInputStream dataInput = new DataInputStream(in);
	String joined, sizes;
	try {
	    joined = dataInput.readUTF();
	    sizes = dataInput.readUTF();
	} finally {
	    dataInput.close();
	}
	int n;
	// A length record of the wrong size is rejected before anything in strings is replaced.
	if ((n = sizes.length()) != 186) {
	    throw new IOException("Wrong string count: " + n);
	}
	int pos = 0;
	for (int i = 0; i < 186; i++) {
	    // A char used as a length limits each text to 65535 chars. With lengths 3 and 2 and joined
	    // "abcde", the texts are "abc" and "de". If joined is too short, substring throws.
	    int size = sizes.charAt(i);
	    strings[i] = joined.substring(pos, pos + size);
	    pos += size;
	}
    }
}
