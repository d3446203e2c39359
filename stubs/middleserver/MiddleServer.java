/*
 * Stand-in for GoodAd's middle server (an outside ad service, not part of this project), for the
 * tests and the example: a small HTTP server on 127.0.0.1 and a free port (the JDK's httpserver).
 *   /iav1/fullscreen  a small HTML ad page built from the request, or 204 when set to have no ad
 *   /iav1/dialog      the dialog ad's tab-separated key=value items, success=false when none is set
 *   /iav1/conversion  200, counted
 */
package middleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MiddleServer implements HttpHandler {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();
    private volatile boolean noAd = false;
    private volatile String dialog = null;
    private int conversionCount = 0;

    public MiddleServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** true: /iav1/fullscreen answers 204 (no ad). */
    public void setNoAd(boolean noAd) {
        this.noAd = noAd;
    }

    /** The dialog ad /iav1/dialog answers; body's line breaks are written as "¥n". */
    public void setDialog(String title, String body, String okBtn, String cancelBtn, String lul) {
        dialog = "success=true\ttitle=" + title + "\tbody=" + body + "\tokBtn=" + okBtn
                + "\tcancelBtn=" + cancelBtn + "\tlul=" + lul;
    }

    /** Every request received, as path?query. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public synchronized int getConversionCount() {
        return conversionCount;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        synchronized (this) {
            requests.add(path + "?" + query);
        }
        String dfpUuid = params.get("dfpUuid");
        String issuedUuid = dfpUuid == null || dfpUuid.isEmpty() ? UUID.randomUUID().toString() : null;
        if (path.equals("/iav1/fullscreen") && noAd) {
            exchange.sendResponseHeaders(204, -1);
        } else if (path.equals("/iav1/fullscreen")) {
            String landing = getUrl() + "/lp?screenId=" + params.get("screenId");
            send(exchange, "text/html", "<html><head><script>function start(){"
                    + "document.getElementById('ad').style.display='block';}</script></head>"
                    + "<body><div id=\"ad\" style=\"display:none\"><p>GoodAd screenId="
                    + params.get("screenId") + " " + params.get("width") + "x" + params.get("height")
                    + "</p><a href=\"" + landing + "\">" + landing + "</a></div>"
                    + (issuedUuid == null ? "" : "<script>alert('" + issuedUuid + "');</script>")
                    + "</body></html>");
        } else if (path.equals("/iav1/dialog")) {
            String answer = dialog == null ? "success=false" : dialog;
            send(exchange, "text/plain", answer + (issuedUuid == null ? "" : "\tdfpUuid=" + issuedUuid));
        } else if (path.equals("/iav1/conversion")) {
            synchronized (this) {
                conversionCount++;
            }
            send(exchange, "text/plain", "ok");
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String item : query.split("&")) {
                int index = item.indexOf('=');
                if (index > 0) {
                    params.put(item.substring(0, index), URLDecoder.decode(item.substring(index + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}
