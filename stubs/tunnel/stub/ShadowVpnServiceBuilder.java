// Stand-in for the device's VPN tunnel, which Robolectric can't provide: a Robolectric shadow of
// VpnService.Builder, registered for every run in src/test/resources/robolectric.properties. It
// records what the service asks for (session, addresses, DNS servers, routes, disallowed apps),
// checks the addresses as the device does, and establish() hands back a real descriptor, or null
// as on the device while the app lacks VPN consent; its other end, packetInput, lets a run put
// packets into the tunnel. Robolectric's pipe is file-backed: a read returns all that was written
// since the last one, so a run writes one packet at a time.
package stub;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static ShadowVpnServiceBuilder latest;

    @RealObject private VpnService.Builder realBuilder;

    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    /** Writes packets into the tunnel: the device side of the descriptor that establish() gave. */
    public OutputStream packetInput;

    /** The builder whose establish() ran last, or null. */
    public static ShadowVpnServiceBuilder latest() {
        return latest;
    }

    public static void reset() {
        latest = null;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(check(address, prefixLength, false));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(check(address, prefixLength, true));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(numeric(address).getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // As on the device, an app that isn't installed is refused.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        packetInput = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
        latest = this;
        return pipe[0];
    }

    /** "address/prefix" for a numeric address and a prefix that fits it; a route has no host bits. */
    private static String check(String address, int prefixLength, boolean network) {
        byte[] bytes = numeric(address).getAddress();
        if (prefixLength < 0 || prefixLength > bytes.length * 8) throw new IllegalArgumentException("Bad prefix length " + prefixLength);
        if (network) {
            for (int bit = prefixLength; bit < bytes.length * 8; bit++) {
                if ((bytes[bit / 8] & (0x80 >> (bit % 8))) != 0) throw new IllegalArgumentException("Bad address " + address);
            }
        }
        return address + "/" + prefixLength;
    }

    private static InetAddress numeric(String address) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) throw new IllegalArgumentException("Bad address " + address);
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
    }
}
