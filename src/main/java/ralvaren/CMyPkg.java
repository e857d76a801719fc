/*
 * Wraps a native message package, held through an opaque byte-array handle, in a Java object. Its
 * methods encode strings with the platform default charset and pass them, with the handle, to
 * static native functions; byte results are decoded back to strings. Typed values are stored and
 * read under a section and key, and the section defaults to "DEFAULT". The handle is either
 * created here and released once by freeMem or finalize, or borrowed from elsewhere and never
 * released.
 */
package ralvaren;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

public class CMyPkg {
  private byte[] handle;
  /**
   * True only while this object owns a handle from mpnew that has not yet been released. freeMem
   * and finalize both check and clear it, so mpfree runs at most once per object.
   */
  private boolean NeedFree;
  /**
   * Read by COrbCli's static block, and this block reads COrbCli's flag. Reading the other class's
   * flag first initialises that class, so in either initialisation order only one of the two
   * blocks calls System.loadLibrary.
   */
  public static boolean isLoaded = false;

  private native static byte[] mpnew();
  private native static void mpfree(byte[] handle);
  public native static void mpclr(byte[] handle);
  private native static byte[] pack(byte[] handle);
  private native static int unpack(byte[] handle, byte[] msg);
  private native static byte[] parse(byte[] handle, byte[] msg);
  private native static void print(byte[] handle);

  private native static int addShort(byte[] handle, byte[] section, byte[] key, short value);
  private native static int addInt(byte[] handle, byte[] section, byte[] key, int value);
  private native static int addLong(byte[] handle, byte[] section, byte[] key, long value);
  private native static int addDouble(byte[] handle, byte[] section, byte[] key, double value);
  private native static int addString(byte[] handle, byte[] section, byte[] key, byte[] value);
  private native static int addFile(byte[] handle, byte[] file);

  private native static short getShort(byte[] handle, byte[] section, byte[] key);
  private native static int getInt(byte[] handle, byte[] section, byte[] key);
  private native static long getLong(byte[] handle, byte[] section, byte[] key);
  private native static double getDouble(byte[] handle, byte[] section, byte[] key);
  private native static byte[] getString(byte[] handle, byte[] section, byte[] key);
  private native static int getFileNum(byte[] handle);
  private native static byte[] getFile(byte[] handle, int idx);
  private native static int getFldNum(byte[] handle);
  private native static byte[] getFldKey(byte[] handle, int idx);

  static {
    if (! COrbCli.isLoaded) {
      if (!isLoaded) {
        try {
          // Exceptions are ignored silently, while other Throwables such as UnsatisfiedLinkError
          // are printed; in both cases the flag is still set to true afterwards.
          System.loadLibrary("mb4j_rt");
        } catch (Exception e) {
        } catch (Throwable e) {
          e.printStackTrace();
        }
        isLoaded = true;
      }
    }
  }

  public CMyPkg() {
    handle = mpnew();
    NeedFree = true;
  }

  /**
   * Wraps a handle owned elsewhere, so NeedFree stays false and neither freeMem nor finalize will
   * release it.
   */
  public CMyPkg(byte[] handle) {
    this.handle = handle;
    NeedFree = false;
  }

  protected void finalize() throws Throwable {
    if (NeedFree) {
      mpfree(handle);
      NeedFree = false;
    }
    super.finalize();
  }

  public byte[] getHandle() {
    return handle;
  }

  /**
   * Releases an owned handle early instead of waiting for finalization; repeated calls, and calls
   * on a borrowed handle, do nothing.
   */
  public void freeMem() {
    if (NeedFree) {
      mpfree(handle);
      NeedFree = false;
    }
  }

  public void clear() {
    mpclr(handle);
  }

  public int addShort(String key, short value) {
    return addShort(key, value, "DEFAULT");
  }

  /**
   * The route string is passed as the native section argument; the overloads without a route use
   * "DEFAULT".
   */
  public int addShort(String key, short value, String route) {
    return addShort(handle, route.getBytes(), key.getBytes(), value);
  }

  public int addInt(String key, int value) {
    return addInt(key, value, "DEFAULT");
  }

  public int addInt(String key, int value, String route) {
    return addInt(handle, route.getBytes(), key.getBytes(), value);
  }

  public int addLong(String key, long value) {
    return addLong(key, value, "DEFAULT");
  }

  public int addLong(String key, long value, String route) {
    return addLong(handle, route.getBytes(), key.getBytes(), value);
  }

  public int addDouble(String key, double value) {
    return addDouble(key, value, "DEFAULT");
  }

  public int addDouble(String key, double value, String route) {
    return addDouble(handle, route.getBytes(), key.getBytes(), value);
  }

  public int addString(String key, String value) {
    return addString(key, value, "DEFAULT");
  }

  public int addString(String key, String value, String route) {
    return addString(handle, route.getBytes(), key.getBytes(), value.getBytes());
  }

  public int addFile(String file) {
    return addFile(handle, file.getBytes());
  }

  public short getShort(String key) {
    return getShort(key,"DEFAULT");
  }

  public short getShort(String key, String route) {
    return getShort(handle, route.getBytes(), key.getBytes());
  }

  public int getInt(String key) {
    return getInt(key,"DEFAULT");
  }

  public int getInt(String key, String route) {
    return getInt(handle, route.getBytes(), key.getBytes());
  }

  public long getLong(String key, String route) {
    return getLong(handle, route.getBytes(), key.getBytes());
  }

  public double getDouble(String key) {
    return getDouble(key,"DEFAULT");
  }

  public double getDouble(String key, String route) {
    return getDouble(handle, route.getBytes(), key.getBytes());
  }

  public String getString(String key) {
    return getString(key,"DEFAULT");
  }

  public String getString(String key, String route) {
    // The native bytes are decoded with the platform default charset, matching the getBytes
    // encoding used for every argument.
    return new String(getString(handle, route.getBytes(), key.getBytes()));
  }

  /**
   * Collects file names by index, from 0 up to the native count, so an empty package gives an
   * empty Vector.
   */
  public Vector getFiles() {
    Vector files = new Vector();
    int nums = getFileNum(handle);
    for (int i = 0; i < nums; i++) {
      files.add(new String(getFile(handle, i)));
    }
    return files;
  }

  public void print() {
    print(handle);
  }

  public String pack() {
    return new String(pack(handle));
  }

  public int unpack(String msg) {
    return unpack(handle, msg.getBytes());
  }

  public String parse(String msg) {
    return new String(parse(handle, msg.getBytes()));
  }

  /**
   * Each entry added is a two-element String array holding the section and then the name within
   * it.
   */
  public Collection getFields() {
    Collection col = new ArrayList();
    int nums = getFldNum(handle);
    for (int i = 0; i < nums; i++) {
      // field keys have the form "section.name"; only the DEFAULT section is returned
      String key = new String(getFldKey(handle, i));
      // For example, "DEFAULT.name" gives pos 7, section "DEFAULT" and the pair {"DEFAULT",
      // "name"}, while "PDU.ConnUser" is skipped; a key with no dot makes substring(0, -1) throw
      // StringIndexOutOfBoundsException.
      int pos = key.indexOf(".");
      String section = key.substring(0, pos);
      if (section.equals("DEFAULT")) {
        key = key.substring(pos+1);
        String []secAndKey = new String[2];
        secAndKey[0] = section;
        secAndKey[1] = key;
        col.add(secAndKey);
      }
    }
    return col;
  }
}
