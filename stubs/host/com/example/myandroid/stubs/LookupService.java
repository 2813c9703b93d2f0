// Stand-in for the two outside servers that CellTracker asks: the MMAP cell-location service and
// a plain-text public-address echo. One local HTTP service on 127.0.0.1 and a free port, written
// from the app's own writeMmapRequest and readMmapData; cells come from a CSV table of
// MCC,MNC,LAC,CID,latitude,longitude,range (a CDMA row holds SID,NID,BID where a GSM one has
// MNC,LAC,CID).
package com.example.myandroid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class LookupService {

    public static final String MMAP_PATH = "/glm/mmap";
    public static final String ADDRESS_PATH = "/ip";

    private final HttpServer server;
    private final List<String> cells;

    public LookupService(Path cellTable) throws IOException {
        cells = Files.readAllLines(cellTable);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(MMAP_PATH, this::answerMmap);
        server.createContext(ADDRESS_PATH, this::answerAddress);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void answerMmap(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        short major = in.readShort();
        in.readLong();
        for (int i = 0; i < 4; i++) in.readUTF();
        byte minor = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readUTF();
        int cid = in.readInt();
        int lac = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(major);
        out.writeByte(minor);
        String[] row = find(mcc, mnc, lac, cid);
        if (row == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeInt((int) Math.round(Double.parseDouble(row[4]) * 1e6));
            out.writeInt((int) Math.round(Double.parseDouble(row[5]) * 1e6));
            out.writeInt(Integer.parseInt(row[6].trim()));
            out.writeInt(0);
            out.writeUTF("");
        }
        send(exchange, bytes.toByteArray());
    }

    private String[] find(int mcc, int mnc, int lac, int cid) {
        String key = mcc + "," + mnc + "," + lac + "," + cid + ",";
        for (String line : cells) {
            if (line.startsWith(key)) return line.split(",");
        }
        return null;
    }

    private void answerAddress(HttpExchange exchange) throws IOException {
        // The server listens only on the loopback address, so this echo always answers with a
        // loopback address, never the public address the real service reports.
        String address = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
        send(exchange, address.getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
