// Stand-in for a DLNA media renderer (a device on the network), which can't be had here: its
// description.xml with an AVTransport service, the SOAP actions SetAVTransportURI,
// SetNextAVTransportURI, Play, Pause, Stop, Next, Previous, Seek and GetTransportInfo, which keep and
// report its transport state, and an answer to M-SEARCH on the SSDP group named by the system
// property teletune.ssdp.address (port 1900). As many devices do, it keeps its description in a
// folder and names its control URL relative to it. It plays nothing. Named in README.md ("Stand-ins").
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaRenderer implements AutoCloseable {
    private static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final int SSDP_PORT = 1900;

    private final String name;
    private final String uuid = UUID.randomUUID().toString();
    private final HttpServer http;
    private final MulticastSocket ssdp;
    private final Thread ssdpThread;

    private volatile String transportState = "NO_MEDIA_PRESENT";
    private volatile String currentUri;
    private volatile String nextUri;
    private volatile String seekTarget = "00:00:00";

    public DlnaRenderer(String name) throws IOException {
        this.name = name;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/renderer/description.xml", exchange -> send(exchange, 200, description()));
        http.createContext("/renderer/upnp/control/AVTransport1", this::control);
        http.start();
        InetAddress group = InetAddress.getByName(System.getProperty("teletune.ssdp.address", "239.255.255.250"));
        ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(SSDP_PORT));
        if (group.isMulticastAddress()) ssdp.joinGroup(group);
        ssdpThread = new Thread(this::answerSearches, "DLNA renderer stand-in SSDP");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    public String descriptionUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/renderer/description.xml";
    }

    public String transportState() {
        return transportState;
    }

    public String currentUri() {
        return currentUri;
    }

    public String seekTarget() {
        return seekTarget;
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!message.startsWith("M-SEARCH")) continue;
                Matcher st = Pattern.compile("(?im)^ST:\\s*(.+?)\\s*$").matcher(message);
                if (!st.find()) continue;
                String target = st.group(1);
                // Answers only these three search targets and replies at once, while a UPnP device
                // also answers its uuid and its service type and waits a random delay up to the MX
                // header; this stub also never sends NOTIFY announcements.
                if (!target.equals(DEVICE) && !target.equals("ssdp:all") && !target.equals("upnp:rootdevice")) continue;
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + descriptionUrl()
                        + "\r\nST: " + target + "\r\nUSN: uuid:" + uuid + "::" + target + "\r\n\r\n";
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
            } catch (IOException e) {
                // Closed, or a datagram that could not be answered: keep listening while open.
            }
        }
    }

    private String description() {
        // Lists event and SCPD URLs that no context here serves, so fetching or subscribing to
        // them gets 404, unlike a device that serves its service description and eventing.
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + DEVICE + "</deviceType><friendlyName>" + name + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>Renderer stand-in</modelName><UDN>uuid:" + uuid + "</UDN>"
                + "<serviceList><service><serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>upnp/control/AVTransport1</controlURL><eventSubURL>upnp/event/AVTransport1</eventSubURL>"
                + "<SCPDURL>AVTransport.xml</SCPDURL></service></serviceList></device></root>";
    }

    private static String argument(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : null;
    }

    private void control(HttpExchange exchange) throws IOException {
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = soapAction == null ? "" : soapAction.replace("\"", "").substring(soapAction.replace("\"", "").indexOf('#') + 1);
        String out = "";
        synchronized (this) {
            // Each action ignores InstanceID and every argument other than the URIs and the seek
            // target; GetTransportInfo always reports status OK and speed 1.
            switch (action) {
                case "SetAVTransportURI":
                    currentUri = argument(body, "CurrentURI");
                    transportState = "STOPPED";
                    break;
                case "SetNextAVTransportURI":
                    nextUri = argument(body, "NextURI");
                    break;
                case "Play":
                    if (currentUri == null) {
                        fault(exchange, 701, "Transition not available");
                        return;
                    }
                    transportState = "PLAYING";
                    break;
                case "Pause":
                    if (!transportState.equals("PLAYING")) {
                        fault(exchange, 701, "Transition not available");
                        return;
                    }
                    transportState = "PAUSED_PLAYBACK";
                    break;
                case "Stop":
                    if (currentUri != null) transportState = "STOPPED";
                    break;
                case "Next":
                    if (nextUri == null) {
                        fault(exchange, 711, "Illegal seek target");
                        return;
                    }
                    // Next only swaps the URIs and leaves transportState as it was.
                    currentUri = nextUri;
                    nextUri = null;
                    break;
                case "Previous":
                    fault(exchange, 711, "Illegal seek target");
                    return;
                case "Seek":
                    seekTarget = argument(body, "Target");
                    break;
                case "GetTransportInfo":
                    out = "<CurrentTransportState>" + transportState + "</CurrentTransportState>"
                            + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                    break;
                default:
                    fault(exchange, 401, "Invalid Action");
                    return;
            }
        }
        send(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        send(exchange, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
