/*
 * Returns the hardware address of a network interface as colon-separated uppercase hex pairs, or
 * an empty string when none is found or an exception occurs.
 */
package galdevex.com.chat;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class MacAddress {

    public static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // With a null name the first listed interface is used; otherwise names are compared
            // ignoring case.
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                // Bytes 0x0A and 0x1B give "0A:1B:", and the trailing colon is then dropped.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) { }
        return "";
    }
}
