/*
 * Wraps a native client, held through an opaque byte-array handle from mcnew, that connects by
 * name or IOR and calls remote methods. Requests and replies are exchanged as CMyPkg packages,
 * passed by their handles. Setters, connect and call forward the handle and byte-encoded strings
 * to static natives and return int status codes, and getErrMsg gives the message text. The handle
 * is released at most once, by freeMem or finalize.
 */
package ralvaren;

public class COrbCli {
  private byte[] handle;
  private boolean NeedFree;
  public native static void setMacOn(byte[] handle);
  public native static void setMacOff(byte[] handle);
  public native static void setFileDir(byte[] handle, byte[] dir);
  public native static void setConfFile(byte[] handle, byte[] conf);
  public native static byte[] mcnew();
  public native static void mcfree(byte[] handle);
  public native static int connect(byte[] handle, byte[] ns);
  public native static int connectIOR(byte[] handle, byte[] ns);
  public native static int call(byte[] handle, byte[] method, byte[] pdu_in, byte[] pdu_out, long timeout);
  public native static byte[] getErrMsg(byte[] handle);

  public static boolean isLoaded = false;
  static {
    // Reading CMyPkg.isLoaded initialises CMyPkg, and CMyPkg's block loads the library when this
    // class starts initialising first.
    if (! CMyPkg.isLoaded) {
      if (!isLoaded) {
        try {
          System.loadLibrary("mb4j_rt");
        } catch (Exception e) {
        } catch (Throwable e) {
          e.printStackTrace();
        }
        isLoaded = true;
      }
    }
  }

  /**
   * Each of the 100000 rounds adds two fields to the same request package, connects again and
   * calls getEngState with timeout 0. A connect failure ends main, a call failure is printed and
   * the loop goes on, and the total elapsed milliseconds are printed at the end.
   */
  public static void main(String[] args) {
    CMyPkg pdu_in = new CMyPkg();
    CMyPkg pdu_out = new CMyPkg();
    COrbCli cli = new COrbCli();

    int ret;
    int times = 100000;
    long st = System.currentTimeMillis();

    for (int i = 0; i < times; i++) {
      pdu_in.addString("ConnUser", "test", "PDU");
      pdu_in.addString("request", "hello world");
      ret = cli.connect("metaman");
      if (ret != 0) {
        System.out.printf("connect failed, ret=%d\n",ret);
        return ;
      }
      ret = cli.call("getEngState", pdu_in, pdu_out, 0);
      if (ret != 0) {
        System.out.printf("call failed, ret=%d\n",ret);
      } else {
        System.out.printf("%d: EngState: %s\n", i, pdu_out.getString("EngState"));
      }
    }
    long et = System.currentTimeMillis();

    System.out.printf("run %d times in %d ms", times, et-st);
  }

  protected void finalize() throws Throwable {
    if (NeedFree) {
      mcfree(handle);
      NeedFree = false;
    }
    super.finalize();
  }

  public COrbCli() {
    handle = mcnew();
    NeedFree = true;
  }

  public void freeMem() {
    if (NeedFree) {
      mcfree(handle);
      NeedFree = false;
    }
  }

  public void setMacOn() {
    setMacOn(handle);
  }

  public void setMacOff() {
    setMacOff(handle);
  }

  public void setFileDir(String file_dir) {
    setFileDir(handle, file_dir.getBytes());
  }

  public void setConfFile(String conf) {
    setConfFile(handle, conf.getBytes());
  }

  /**
   * Only the two packages' handles reach native code, so the reply is read afterwards through
   * pdu_out's own getters; main treats a return of 0 as success.
   */
  public int call(String method, CMyPkg pdu_in, CMyPkg pdu_out, long timeout) {
    return call(handle, method.getBytes(), pdu_in.getHandle(), pdu_out.getHandle(), timeout);
  }

  public int connect(String ns) {
    return connect(handle, ns.getBytes());
  }

  public int connectIOR(String IOR) {
    return connectIOR(handle, IOR.getBytes());
  }

  public String getErrMsg() {
    return new String(getErrMsg( handle));
  }
}
