/*
 * Exercises CMyPkg, a packet of typed named fields grouped under routes, plus a list of file
 * names. sample builds one packet with fields of five types, some under route R and the rest under
 * the default route. check asserts what every getter should return for that packet. The tests
 * apply check directly and after a pack and unpack round trip, and also cover parsing of
 * back-to-back packets, field listing, clearing and printing.
 */
package ralvaren;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.Test;

public class CMyPkgTest {
  private CMyPkg sample() {
    CMyPkg pdu = new CMyPkg();
    pdu.addShort("s", (short) 7);
    pdu.addInt("i", 42, "R");
    pdu.addLong("l", 1L << 40);
    pdu.addDouble("d", 2.5, "R");
    pdu.addString("t", "first");
    pdu.addString("t", "a=b\\c\nd");
    pdu.addFile("f1.txt");
    pdu.addFile("/tmp/f2");
    return pdu;
  }

  private void check(CMyPkg pdu) {
    assertEquals(7, pdu.getShort("s"));
    assertEquals(42, pdu.getInt("i", "R"));
    // i was added only under route R, so the default-route lookup yields 0.
    assertEquals(0, pdu.getInt("i"));
    assertEquals(1L << 40, pdu.getLong("l", "DEFAULT"));
    assertEquals(2.5, pdu.getDouble("d", "R"), 0);
    // The second add of t replaces first, and the =, backslash and newline in the value survive.
    assertEquals("a=b\\c\nd", pdu.getString("t"));
    assertEquals("", pdu.getString("none"));
    assertEquals(Arrays.asList("f1.txt", "/tmp/f2"), pdu.getFiles());
  }

  @Test
  public void fieldsByTypeAndRoute() {
    check(sample());
  }

  @Test
  public void packThenUnpack() {
    CMyPkg pdu = new CMyPkg();
    assertEquals(0, pdu.unpack(sample().pack()));
    check(pdu);
    assertEquals(-1, pdu.unpack("hello\n\n"));
  }

  @Test
  public void parseBackToBack() {
    CMyPkg first = new CMyPkg(), second = new CMyPkg(), pdu = new CMyPkg();
    first.addInt("n", 1);
    second.addInt("n", 2);
    // parse reads only the first packet and returns the unread text, which holds the second
    // packet.
    String rest = pdu.parse(first.pack() + second.pack());
    assertEquals(1, pdu.getInt("n"));
    assertEquals("", pdu.parse(rest));
    assertEquals(2, pdu.getInt("n"));
  }

  @Test
  public void getFieldsAndClear() {
    CMyPkg pdu = sample();
    StringBuilder keys = new StringBuilder();
    for (Object field : pdu.getFields()) {
      keys.append(((String[]) field)[0] + "." + ((String[]) field)[1] + " ");
    }
    assertEquals("DEFAULT.s DEFAULT.l DEFAULT.t ", keys.toString());
    pdu.clear();
    assertEquals("\n", pdu.pack());
  }

  @Test
  public void print() {
    CMyPkg pdu = new CMyPkg();
    pdu.addString("k", "v");
    pdu.addInt("n", 3, "R");
    pdu.addFile("f");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    pdu.print();
    System.setOut(out);
    assertEquals("DEFAULT.k = v\nR.n = 3\nfile: f\n", printed.toString());
  }
}
