/*
 * Movie Server2 のスタブ（stand-in）。
 * 本物の動画サーバー (video.example, video-test.example, video-staging.example) はここでは使えないため、
 * アプリの HTTP プロキシとして動き、要求行のホストが何であっても次の2つに答える。
 *   i_mega/authenticates_movie2.php : 再生可否を "<code>[,<key>]" の1行で返す
 *   i_mega/get_movie2.php           : 発行した key に配信の動画ファイルを返す（それ以外は 403）
 * データファイル（例: stubs/deliveries.txt）に、システム共通ID、配信する最古のアプリのバージョン、配信を書く。
 * 起動: java stubs/moviesv/MovieServer.java PORT DATAFILE
 */
package moviesv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MovieServer {

    /** システム共通ID（アプリの MFPLAYER_ID） */
    private String systemId;

    /** 配信する最古のアプリのバージョン */
    private String minVersion;

    /** 配信ID → {配信ID, NASナンバー, チャレンジコード(,区切り), live|ended, 動画ファイル} */
    private final Map<String, String[]> deliveries = new HashMap<>();

    /** 発行した動画取得用のkey → 配信ID */
    private final Map<String, String> keys = new ConcurrentHashMap<>();

    private final Path dir;

    private HttpServer server;

    public MovieServer(Path dataFile) throws IOException {
        dir = dataFile.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("system")) systemId = f[1];
            else if (f[0].equals("minver")) minVersion = f[1];
            else if (f[0].equals("delivery")) deliveries.put(f[1], new String[] {f[1], f[2], f[3], f[4], f[5]});
        }
    }

    /** 127.0.0.1 の port（0 なら空いているポート）で起動し、そのポートを返す。 */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.endsWith("/i_mega/authenticates_movie2.php")) {
            send(ex, 200, authenticate(q).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/i_mega/get_movie2.php")) {
            String pgid = keys.get(String.valueOf(q.get("m1id")));
            if (pgid != null && pgid.equals(q.get("pgid"))) {
                send(ex, 200, Files.readAllBytes(dir.resolve(deliveries.get(pgid)[4])));
            } else {
                send(ex, 403, new byte[0]);
            }
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    /** 再生可否の判定。アプリの読むコードを返す。 */
    private String authenticate(Map<String, String> q) {
        String[] d = deliveries.get(q.get("pgid"));
        if (d == null || !d[1].equals(q.get("nasno"))) return "2"; // 動画なし
        if (d[3].equals("ended")) return "3"; // 配信終了
        boolean issued = false;
        for (String ccd : d[2].split(",")) issued |= md5(ccd + systemId).equals(q.get("m1id"));
        if (!issued) return "1"; // 不正な要求
        if (olderThan(q.getOrDefault("appver", ""), minVersion)) return "6"; // バージョンアップ
        String key = UUID.randomUUID().toString().replace("-", "");
        keys.put(key, d[0]);
        return "0," + key;
    }

    /** ドット区切りの数字として v が min より古いか。 */
    private static boolean olderThan(String v, String min) {
        String[] a = v.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new MovieServer(Path.of(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Movie Server2 stand-in: proxy 127.0.0.1:" + port);
    }
}
