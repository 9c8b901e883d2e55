package galdevex.com.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Test helper: accounts and connections on the local XMPP server (stubs/xmpp), and waiting on the app. */
public final class LocalServer {
    public static final String DOMAIN = "messenger.example";

    static {
        SmackConfiguration.getVersion();
        // Host names through the JVM's own lookup, which reads the hosts file (-Djdk.net.hosts.file) that
        // points them at this machine, in place of minidns's queries to a DNS server.
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(String name, List<HostAddress> failed, ConnectionConfiguration.DnssecMode mode) {
                return Collections.emptyList();
            }
        });
    }

    private LocalServer() {
    }

    /** A new account name, unique for this run. */
    public static String newUser(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Registers user/password on the server, as the app's own sign-up does. */
    public static void register(String user, String password) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(config(null, null));
        connection.connect();
        try {
            AccountManager.getInstance(connection).createAccount(Localpart.from(user), password);
        } finally {
            connection.disconnect();
        }
    }

    /** A logged-in connection of another party, with the app's connection settings. */
    public static XMPPTCPConnection login(String user, String password) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(config(user, password));
        connection.connect().login();
        return connection;
    }

    private static XMPPTCPConnectionConfiguration config(String user, String password) throws Exception {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(DOMAIN)
                .setHost("xmpp." + DOMAIN)
                .setPort(5555)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        if (user != null) {
            builder.setUsernameAndPassword(user, password).setResource("test");
        }
        return builder.build();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
