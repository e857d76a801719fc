/*
 * Runs COrbCli against a real metaman service process that is started once for the class. start
 * writes a config naming metaman at a free loopback address, launches the service with that config
 * in MB4J_CONF and polls until it accepts connections. The tests then call getEngState by name and
 * by address, check error messages, and run COrbCli's main in a separate JVM. The service answers
 * with EngState RUNNING and echoes request fields back.
 */
package ralvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class COrbCliTest {
  private static Process service;
  private static String addr;
  private static File conf;

  private static File conf(String addr) throws Exception {
    File file = File.createTempFile("mb4j", ".conf");
    Files.write(file.toPath(), ("metaman " + addr + "\n").getBytes());
    return file;
  }

  /**
   * Port 0 lets the OS pick a free port, and the socket closes before returning so the service can
   * bind it.
   */
  private static String freeAddr() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return "127.0.0.1:" + socket.getLocalPort();
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    addr = freeAddr();
    conf = conf(addr);
    ProcessBuilder pb = new ProcessBuilder("target/metaman", "RUNNING");
    pb.environment().put("MB4J_CONF", conf.getPath());
    service = pb.start();
    COrbCli cli = new COrbCli();
    // Polls up to 100 times, 50 ms apart, for about five seconds in all, and does not fail if the
    // service never answers.
    for (int i = 0; i < 100 && cli.connectIOR(addr) != 0; i++) {
      Thread.sleep(50);
    }
    cli.freeMem();
  }

  @AfterClass
  public static void stop() {
    service.destroy();
  }

  @Test
  public void callByName() {
    COrbCli cli = new COrbCli();
    cli.setConfFile(conf.getPath());
    assertEquals(0, cli.connect("metaman"));
    CMyPkg pdu_in = new CMyPkg(), pdu_out = new CMyPkg();
    pdu_in.addString("ConnUser", "test", "PDU");
    pdu_in.addString("request", "hello world");
    // ConnUser is sent under route PDU and must come back under the same route.
    assertEquals(0, cli.call("getEngState", pdu_in, pdu_out, 5000));
    assertEquals("RUNNING", pdu_out.getString("EngState"));
    assertEquals("hello world", pdu_out.getString("request"));
    assertEquals("test", pdu_out.getString("ConnUser", "PDU"));
  }

  @Test
  public void callByAddressWithFileDirAndMac() {
    COrbCli cli = new COrbCli();
    assertEquals(0, cli.connectIOR(addr));
    cli.setFileDir("/data");
    cli.setMacOn();
    CMyPkg pdu_in = new CMyPkg(), pdu_out = new CMyPkg();
    pdu_in.addFile("a.txt");
    pdu_in.addFile("/abs/b");
    assertEquals(0, cli.call("getEngState", pdu_in, pdu_out, 5000));
    // setFileDir prefixes relative file names with /data/, while absolute ones pass unchanged.
    assertEquals(Arrays.asList("/data/a.txt", "/abs/b"), pdu_out.getFiles());
    assertEquals("RUNNING", pdu_out.getString("EngState"));
  }

  @Test
  public void errors() {
    COrbCli cli = new COrbCli();
    CMyPkg pdu = new CMyPkg();
    // A call before any connect fails with the not connected message.
    assertNotEquals(0, cli.call("getEngState", pdu, pdu, 0));
    assertEquals("not connected", cli.getErrMsg());
    cli.setConfFile(conf.getPath());
    assertNotEquals(0, cli.connect("nobody"));
    assertEquals("nobody is not in the configuration file", cli.getErrMsg());
    assertEquals(0, cli.connect("metaman"));
    assertNotEquals(0, cli.call("nope", pdu, pdu, 0));
    assertEquals("no such method: nope", cli.getErrMsg());
  }

  private static String run(File conf) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.library.path=target", "-cp", "target/classes", "ralvaren.COrbCli");
    pb.environment().put("MB4J_CONF", conf.getPath());
    Process program = pb.redirectErrorStream(true).start();
    // The \A delimiter makes the whole output one token.
    String out = new Scanner(program.getInputStream()).useDelimiter("\\A").next();
    program.waitFor();
    return out;
  }

  @Test
  public void program() throws Exception {
    String out = run(conf);
    assertTrue(out.startsWith("0: EngState: RUNNING\n"));
    assertTrue(out.contains("\n99999: EngState: RUNNING\nrun 100000 times in "));
    // A config pointing at a port nobody listens on makes main print a connect failure and stop.
    assertEquals("connect failed, ret=-1\n", run(conf(freeAddr())));
  }
}
