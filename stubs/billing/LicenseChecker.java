// Stand-in for the billing SDK (an outside service): no purchase is ever made; only record() marks an item bought.
package billing;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class LicenseChecker
{
    private static Hashtable bought = new Hashtable();

    public static boolean isPurchased(String id, int price) {
        return bought.containsKey(id);
    }

    public static void record(String id, int price) {
        bought.put(id, new Integer(price));
    }

    public static boolean check(MIDlet midlet, Displayable screen, String title, String a, String code, String b, int price, boolean c) {
        return false;
    }
}
