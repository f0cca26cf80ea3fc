package transceivernative;

import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in, not part of the product: the network-diagnostics SDK's native library (transceiver /
 * gcloudcore), whose ping and tracert NativeManager calls. Robolectric makes NativeManager's
 * System.loadLibrary a no-op, so the Java side takes the library as loaded and its natives land
 * here. A probe is a UDP datagram carrying the caller's bytes to the target's traceroute port
 * (33434): the target answers with a reply or with "port unreachable", and the time until then is
 * the round trip; no answer within the timeout is a lost probe (-1.000). Results are written as the
 * Java side reads them: ping "rtt;" per probe (ms, three decimals); tracert one "address rtt rtt
 * ...;" entry per hop ("*" when nothing answered). A datagram's TTL cannot be set from Java, so a
 * hop that answers is the target itself: on this machine, whose targets are local, the route is
 * exact. The key the library holds (getKey) is not here: null.
 */
@Implements(NativeManager.class)
public class ShadowNativeManager {
    private static final int PROBE_PORT = 33434;

    @Implementation
    protected String getKey() {
        return null;
    }

    /** pingTimes probes, timeoutMsec (the send interval) apart, each waiting recvTimeout ms. */
    @Implementation
    protected String runPing(int ipType, String host, byte[] data, int pingTimes, int timeoutMsec, int recvTimeout, int icmpFd) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < pingTimes && !Thread.currentThread().isInterrupted(); i++) {
            if (i > 0 && !pause(timeoutMsec)) {
                break;
            }
            res.append(String.format(Locale.ENGLISH, "%.3f;", probe(host, data, recvTimeout)));
        }
        return res.toString();
    }

    /** Up to maxTTL hops of sendCount probes each, until the target answers. */
    @Implementation
    protected String runTracert(int ipType, String host, byte[] bArray, int sendCount, int sendInterval, int timeout, int maxTTL) {
        StringBuilder res = new StringBuilder();
        for (int ttl = 1; ttl <= maxTTL && !Thread.currentThread().isInterrupted(); ttl++) {
            StringBuilder rtts = new StringBuilder();
            boolean answered = false;
            for (int i = 0; i < sendCount; i++) {
                if (i > 0 && !pause(sendInterval)) {
                    break;
                }
                double rtt = probe(host, bArray, timeout);
                answered |= rtt >= 0;
                rtts.append(String.format(Locale.ENGLISH, " %.3f", rtt));
            }
            res.append(answered ? host : "*").append(rtts).append(';');
            if (answered) {
                break;
            }
        }
        return res.toString();
    }

    private static boolean pause(int ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The round trip in ms, or -1 when nothing answered. */
    private static double probe(String host, byte[] data, int timeout) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(Math.max(timeout, 1));
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), PROBE_PORT));
            long start = System.nanoTime();
            socket.send(new DatagramPacket(data, data.length));
            try {
                socket.receive(new DatagramPacket(new byte[1500], 1500));
            } catch (PortUnreachableException answeredClosed) {
                // the target itself answered: nothing listens on the port
            }
            return (System.nanoTime() - start) / 1e6;
        } catch (IOException e) {
            return -1;
        }
    }
}
