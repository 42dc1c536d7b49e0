import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * This class provides the resource loading.
 */
public final class Resources {

    public static Hashtable cache = new Hashtable();

    /** This is a helper method for the resource loading. */
    public static final byte[] readBytes(String name, int offset) {
	DataInputStream dos = new DataInputStream(
                    name.getClass().getResourceAsStream(name));
	byte[] chunk = null;
	try {
	    int len = dos.readInt();
	    chunk = new byte[offset + len];
	    dos.readFully(chunk, offset, len);
	} catch (Exception e) {
	    chunk = null;
        } finally {
	    try {
		dos.close();
	    } catch (Exception e) {
	    }
	}
	return chunk;
    }

    /** This is a helper method for the resource loading. */
    public static final Image loadImage(String name) { 
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch(Throwable t) {
            System.out.println("can't find image : " + name);
            img = null;
        }
        return img;
    }

    /**
     * This method is used to load some records.
     * @param web  Record store name.
     * @param data The record to load record into.
     * @param offs The offset of the record.
     * @param sz   The size of the record.
     */
    public static final boolean readRecord(String web, byte[] data, int offs,
                                           int sz) {
	boolean ok = false;
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(web, true);
	    // use record #1
	    if ((sz - offs) >= rs.getRecordSize(1)) {
		rs.getRecord(1, data, offs);
		ok = true;
	    }
	} catch (Exception e) {
	} finally {
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (Exception rsre) {
		}
	    }
	}
	return ok;
    }

    /**
     * This method is used to write some game records.
     * @param web  Record store name.
     * @param data The record to write record into.
     * @param sz   The size of the record.
     */
    public static final boolean writeRecord(String web, byte[] data, int sz) {
	boolean ok = false;
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(web, true);
	    // Overwrites record 1, or adds it on first write; in a new store the first added record
	    // gets id 1.
	    try {
		// use record #1
		rs.setRecord(1, data, 0, sz);
	    } catch (InvalidRecordIDException irie) {
		rs.addRecord(data, 0, sz);
	    }
	    ok = true;
	} catch (Exception e) {
	} finally {
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (Exception rsre) {
		}
	    }
	}
	return ok;
    }

    /**
     * Size of record 1, or -1 when the store or record does not exist; the store is not created.
     */
    public static final int recordSize(String web) {
	int sz = -1;
	RecordStore rs = null;
	try {
	    rs = RecordStore.openRecordStore(web, false);
	    sz = rs.getRecordSize(1);
	} catch (Exception e) {
	} finally {
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (Exception rsre) {
		}
	    }
	}
	return sz;
    }

    public static final void putObject3D(String resource, Object3D obj) {
	if (obj == null) {
	    return;
	}
	cache.put(resource, obj);
    }

    public static final Object3D getObject3D(String resource) {
	return (Object3D) cache.get(resource);
    }

    /**
     * Cached by resource name; the file must have exactly one root object or a RuntimeException is
     * thrown. I/O errors return null and cache nothing.
     */
    public static final Object3D loadObject3D(String resource) {
	try {
	    Object3D obj = getObject3D(resource);
	    if (obj != null) {
		return obj;
	    }
	    Object3D[] objects = Loader.load(resource);
	    if (objects.length != 1) {
		throw new RuntimeException("Must be one root: " + resource);
	    }
	    putObject3D(resource, objects[0]);
	    return objects[0];
	} catch (IOException ioe) {
	}
	return null;
    }

    public static final void removeObject3D(String resource) {
	if (resource == null) {
	    return;
	}
	cache.remove(resource);
    }
}
