/*
 * Stand-in for the monetization server (it can't be had here): a small HTTP server on loopback for
 * tests. It serves what the test hands it (serve), answers payment checks unpaid unless the test
 * marked the event id, meta info or order id paid (setPaymentStatus), and keeps the requests it
 * received and the log entries posted to it.
 *
 *   MonetizationServerStandIn server = new MonetizationServerStandIn();
 *   MonetizationConfiguration.setServerHost(server.getUrl());
 *   ...
 *   server.stop();
 */
package com.belvaren.sdk.monetization.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonetizationServerStandIn {
    public static final String PAYMENT_STATUS = "/api1/billing/get_payment_status";
    public static final String PAYMENT_STATUS_BY_META_INFO = "/api1/billing/get_payment_status_by_meta_info";
    public static final String IN_APP_NOTIFICATION = "/api1/notifier/in_app_notification";
    public static final String SEND_LOGS = "/api1/logs/add_logs";

    private final HttpServer server;
    private final Map<String, String> served = new ConcurrentHashMap<String, String>();
    private final Map<String, String> paymentStatuses = new ConcurrentHashMap<String, String>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> postedLogs = Collections.synchronizedList(new ArrayList<String>());

    public MonetizationServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The body of the answers to GET path, such as "/api1/update/get_tariffs".
     */
    public void serve(String path, String body) {
        served.put(path, body);
    }

    /**
     * "confirmed" or "waiting" for an event id, meta info or order id; any other is "nothing".
     */
    public void setPaymentStatus(String key, String status) {
        paymentStatuses.put(key, status);
    }

    public int countRequests(String path) {
        int count = 0;
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(path + "?") || request.equals(path)) {
                    count++;
                }
            }
        }
        return count;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        String body = null;
        if (PAYMENT_STATUS.equals(path)) {
            body = "{\"result\":\"" + statusOf(parameter(query, "event_id")) + "\"}";
        } else if (PAYMENT_STATUS_BY_META_INFO.equals(path)) {
            body = "{\"result\":\"" + statusOf(parameter(query, "meta_info")) + "\"}";
        } else if (IN_APP_NOTIFICATION.equals(path)) {
            body = "\"" + statusOf(parameter(query, "transaction_id")) + "\"";
        } else if (SEND_LOGS.equals(path) && "POST".equals(exchange.getRequestMethod())) {
            postedLogs.add(parameter(read(exchange.getRequestBody()), "logs"));
            body = "";
        } else {
            body = served.get(path);
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String statusOf(String key) {
        String status = key == null ? null : paymentStatuses.get(key);
        return status == null ? "nothing" : status;
    }

    private static String parameter(String query, String name) throws UnsupportedEncodingException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
