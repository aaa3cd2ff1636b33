/*
 * Holds global flags and a default set of platform hooks, most of which return their argument
 * unchanged, a fixed true or false, or null. Its main work is configureUrls, which picks a URL set
 * by ServerProtocol.prefix and builds every address through server, so one system property can
 * reroute all hosts. The results are stored in ServerProtocol and the platform before
 * ServerProtocol.linkPortal is called.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;

public class ServerConfig
{
    public static boolean devMode;
    public static boolean verbose;
    /** The sandbox (test) build: the one that Features names so. */
    public static boolean sandbox = Features.sandbox;
    public static boolean debugMode = false;
    
    public void reset() {
    }
    
    /**
     * The address of a server host: http://host, or, with the setting unnamed.server (the address
     * of a stand-in for the servers, http://host:port), that address with the host as first path.
     */
    public static String server(final String host) {
        final String address = System.getProperty("unnamed.server");
        return (address == null) ? ("http://" + host) : (address + "/" + host);
    }
    
    // Sets up the server URLs for the current platform; returns false for an unknown platform
    public boolean configureUrls() {
        boolean configured = false;
        String portalUrl;
        String resourceCheckUrl;
        String logUrl;
        String[] serverNames;
        String ifsFolder;
        // Only these two prefixes are known; the test one differs by its test portal host, -test
        // suffixes, two default server names and the ifs-test folder.
        if (ServerProtocol.prefix.equals("gumma")) {
            portalUrl = server("service.example") + "/";
            resourceCheckUrl = server("rs1.service.example") + "/" + "resource_check" + "/";
            logUrl = server("rs1.service.example") + "/" + "client_log" + "/";
            serverNames = new String[] { "svc_ls1" };
            ifsFolder = "ifs/";
            configured = true;
        }
        else if (ServerProtocol.prefix.equals("gumma_test")) {
            portalUrl = server("test.service.example") + "/";
            resourceCheckUrl = server("rs1.service.example") + "/" + "resource_check" + "-test/";
            logUrl = server("rs1.service.example") + "/" + "client_log" + "-test/";
            serverNames = new String[] { "t_svc_ls1", "t_ad_svc_ls1" };
            ifsFolder = "ifs-test/";
            configured = true;
        }
        else {
            // An unknown prefix returns false here, before any URL or ServerProtocol field is set.
            return configured;
        }
        GameLoop.platform().setLogUrl(logUrl);
        GameLoop.platform().setResourceCheckUrl(resourceCheckUrl);
        ServerProtocol.activeServer = ServerProtocol.prefix;
        final String portalQuery = portalUrl + "?uid=NULLGWDOCOMO&guid=ON";
        final int serverCount;
        // Server names reported by the platform, when it reports at least one, replace the
        // defaults chosen above; a count of 3 gives three fallback URLs.
        if ((serverCount = GameLoop.platform().getServerCount()) > 0) {
            serverNames = new String[serverCount];
            for (int i = 0; i < serverNames.length; ++i) {
                serverNames[i] = GameLoop.platform().getServerName(i);
            }
        }
        ServerProtocol.fallbackUrls = new String[serverNames.length];
        for (int j = 0; j < ServerProtocol.fallbackUrls.length; ++j) {
            ServerProtocol.fallbackUrls[j] = server("gs1.service.example") + "/" + serverNames[j] + "/?guid=on&uid=NULLGWDOCOMO";
        }
        (ServerProtocol.extraUrls = new String[] { server("gs1.service.example") + "/", server("gs1.service.example") + "/" })[0] += GameLoop.platform().getGameId() + "/";
        // The line above created both extraUrls entries with the same base and appended the game
        // id to the first; this line appends it to the second.
        ServerProtocol.extraUrls[1] += GameLoop.platform().getGameId() + "/";
        // With local resources on, serverUrls is left as it was.
        if (!GameLoop.useLocalResources) {
            (ServerProtocol.serverUrls = new String[] { server("rs1.service.example") + "/" })[0] += ifsFolder + "ifs.php?guid=on&uid=NULLGWDOCOMO&DCMPAKEHO=ON&ref=app";
        }
        // The four request strings share portalQuery and differ only in the act and ref parameters
        // appended.
        ServerProtocol.requestTag = portalQuery + "&act=celesshop&ref=app";
        ServerProtocol.sessionId = portalQuery + "&act=otoiawase_portal&ref=app";
        ServerProtocol.userAgent = portalQuery + "&act=index&ref=app";
        ServerProtocol.password = portalQuery + "&act=loginStamprally2nd";
        ServerProtocol.linkPortal();
        // Reaching here means one of the two prefixes matched, so this is true.
        return configured;
    }
    
    public String describeError(final Throwable t) {
        return ErrorReporter.describe(t);
    }
    
    public int getLevel(final int team) {
        return GameLoop.getFps();
    }
    
    public int adjustIndex(Graphics g, final int n) {
        return n;
    }
    
    public float adjustFloat(final float f) {
        return f;
    }
    
    public byte[][] readBlocks(final long id, final int index) throws IOException {
        return null;
    }
    
    public boolean accept(final FxEntry fxEntry) {
        return true;
    }
    
    public byte[] loadBytes(final String name) throws IOException {
        return null;
    }
    
    public void onEvent(final Waza waza) throws IOException {
    }
    
    public void onData(final long id, final int index, final byte[][] blocks) throws IOException {
    }
    
    public void onFile(final String name, final byte[] data) throws IOException {
    }
    
    public boolean isAllowed() {
        return true;
    }
    
    /**
     * The numeric Calendar fields are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and
     * MILLISECOND; month is zero-based, so 0 is January, and the default time zone and lenient
     * rollover apply, so day 32 rolls into the next month.
     */
    public long toTimeMillis(final int year, final int month, final int day, final int hour, final int minute, final int second, final int millis) {
        final Calendar instance = Calendar.getInstance();
        instance.set(1, year);
        instance.set(2, month);
        instance.set(5, day);
        instance.set(11, hour);
        instance.set(12, minute);
        instance.set(13, second);
        instance.set(14, millis);
        return instance.getTime().getTime();
    }
    
    public int getIndex(final int n) {
        return n;
    }
    
    public boolean isReady() {
        return true;
    }
    
    public byte[][] loadBlocks(final long id, final int index) throws IOException {
        return null;
    }
    
    public int getOffset(final int team) {
        return GameLoop.loadPercent;
    }
    
    public int getScale(final int n) {
        return n;
    }
    
    public ResourceLoader wrapResources(final ResourceLoader resourceLoader) throws IOException {
        return resourceLoader;
    }
    
    public boolean isDisabled() {
        return false;
    }
    
    public int getLimit(final int n) {
        return n;
    }
    
    public byte[] loadChunk(final String name, final int index) {
        return null;
    }
    
    public boolean isEnabled() {
        return true;
    }
    
    /**
     * Wide layouts are those of a screen held sideways.
     */
    public boolean isWide() {
        return DojaSystem.instance.isLowDetail();
    }
    
    public boolean isWideLayout() {
        return isWide();
    }
    
    public boolean isDebugEnabled() {
        return debugMode;
    }
    
    /**
     * The time for scripts, in whole seconds.
     */
    public int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
    
    /**
     * Whether panels fit their width to their content; the default keeps the given width.
     */
    public boolean isActive() {
        return false;
    }
    
    /**
     * Whether screenshots get the caption line drawn in.
     */
    public boolean isCaptionEnabled() {
        return true;
    }
}
