/*
 * Stand-in for the app's own back-end server (Config.DeviceDomain), which can't be had: a small
 * working replacement on the JDK's HttpServer, listening on 127.0.0.1:80. It answers the *.ashx
 * interfaces the app calls and serves the files under files/. Its first data (address lists,
 * categories, products, members, board text) come from data.txt beside it; state changes as
 * requests come and lives as long as the process.
 * Start alone: java stubs/server/AppServer.java [folder]   (from the project root)
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    private static HttpServer server;
    private static File root;
    private static int versionCode;
    private static String board;
    private static List<String[]> cities, areas, socs, cats;
    private static Map<Integer, String[]> products;
    private static Map<String, Map<String, String>> members;
    private static Set<String> codes;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "stubs/server");
        System.out.println("App server stand-in listening on http://127.0.0.1:80/");
    }

    /** Starts the server once, and (re)loads its data from the folder's data.txt. */
    public static synchronized void start(String folder) throws IOException {
        load(new File(folder));
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/", AppServer::handle);
            server.start();
        }
    }

    private static void load(File folder) throws IOException {
        root = folder;
        cities = new ArrayList<>(); areas = new ArrayList<>(); socs = new ArrayList<>(); cats = new ArrayList<>();
        products = new LinkedHashMap<>(); members = new HashMap<>(); codes = new HashSet<>();
        for (String line : Files.readAllLines(new File(folder, "data.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            String[] rest = java.util.Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "version": versionCode = Integer.parseInt(f[1]); break;
                case "board": board = f[1]; break;
                case "city": cities.add(rest); break;
                case "area": areas.add(rest); break;
                case "soc": socs.add(rest); break;
                case "cat": cats.add(rest); break;
                case "product": products.put(Integer.valueOf(f[1]), java.util.Arrays.copyOfRange(f, 2, f.length)); break;
                case "member":
                    addMember(f[1], f[2], f[3], f[4], f[5], f[6]);
                    members.get(f[1]).put("score", f[7]);
                    members.get(f[1]).put("usetime", f[8]);
                    members.get(f[1]).put("scorelastget", f[9]);
                    members.get(f[1]).put("scorelastspend", f[10]);
                    break;
                default: throw new IOException("unknown record: " + line);
            }
        }
    }

    private static void addMember(String username, String password, String truename, String street, String gender, String status) {
        Map<String, String> m = new HashMap<>();
        m.put("password", password); m.put("truename", truename); m.put("street", street);
        m.put("gender", gender); m.put("status", status); m.put("score", "0");
        m.put("usetime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        m.put("scorelastget", "0"); m.put("scorelastspend", "0");
        m.put("logintimes", "0"); m.put("signtimes", "0"); m.put("lasttime", "");
        members.put(username, m);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/interface/") && path.endsWith(".ashx")) {
                Map<String, String> p = params(ex);
                String reply;
                synchronized (AppServer.class) {
                    reply = answer(path.substring(11, path.length() - 5), p);
                }
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                File f = new File(root, "files" + path).getCanonicalFile();
                if (f.isFile() && f.getPath().startsWith(new File(root, "files").getCanonicalPath() + File.separator)) {
                    send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String answer(String name, Map<String, String> p) {
        Map<String, String> m = members.get(p.getOrDefault("username", ""));
        boolean authorised = m != null && m.get("password").equals(p.get("password"));
        switch (name) {
            case "login": {
                if (!authorised) return error("手机号码或密码错误");
                String last = m.get("lasttime");
                m.put("lasttime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                m.put("logintimes", String.valueOf(Integer.parseInt(m.get("logintimes")) + 1));
                Map<String, Object> r = ok("登录成功");
                for (String k : new String[]{"truename", "street", "gender"}) r.put(k, enc(m.get(k)));
                for (String k : new String[]{"usetime", "signtimes", "logintimes", "scorelastget", "scorelastspend", "status"}) r.put(k, m.get(k));
                r.put("scoreremain", Integer.parseInt(m.get("score")));
                r.put("lasttimeinfo", enc(last.isEmpty() ? "首次登录" : "上次登录：" + last));
                r.put("versioncode", versionCode);
                r.put("boardlist", enc(board));
                return json(r);
            }
            case "register": {
                String username = p.getOrDefault("username", "");
                if (username.length() != 11) return error("手机号码有误");
                if (m != null) return error("该手机号码已注册");
                addMember(username, p.getOrDefault("password", ""), p.getOrDefault("truename", ""), p.getOrDefault("street", ""),
                        p.getOrDefault("gender", ""), "2".equals(p.get("status")) ? "2" : "1");
                return json(ok("注册成功"));
            }
            case "setpassword": {
                if (!authorised) return error("原密码错误");
                String password = p.getOrDefault("newpassword", "");
                if (password.length() < 4) return error("新密码至少4位");
                m.put("password", password);
                return json(ok("密码修改成功"));
            }
            case "cats": {
                List<Object> items = new ArrayList<>();
                for (String[] c : cats) {
                    Map<String, Object> i = new LinkedHashMap<>();
                    i.put("id", Integer.parseInt(c[0])); i.put("unit", enc(c[1])); i.put("title", enc(c[2]));
                    i.put("intro", enc(c[3])); i.put("thumb", enc(c[4]));
                    items.add(i);
                }
                Map<String, Object> r = ok("");
                r.put("items", items);
                return json(r);
            }
            case "products": {
                List<Object> items = new ArrayList<>();
                for (Map.Entry<Integer, String[]> e : products.entrySet()) {
                    String[] c = e.getValue();
                    Map<String, Object> i = new LinkedHashMap<>();
                    i.put("id", e.getKey()); i.put("price", c[0]); i.put("title", enc(c[1]));
                    i.put("intro", enc(c[2])); i.put("pcs", c[3]); i.put("thumb", enc(c[4]));
                    items.add(i);
                }
                Map<String, Object> r = ok("");
                r.put("items", items);
                return json(r);
            }
            case "buynow": {
                if (!authorised) return error("密码错误，请重新登录");
                String[] product = products.get(Integer.valueOf(p.getOrDefault("id", "0")));
                if (product == null) return error("商品不存在");
                int price = Integer.parseInt(product[0]), pcs = Integer.parseInt(product[3]), score = Integer.parseInt(m.get("score"));
                if (pcs <= 0) return error("商品已兑完");
                if (score < price) return error("积分不足");
                product[3] = String.valueOf(pcs - 1);
                m.put("score", String.valueOf(score - price));
                m.put("scorelastspend", String.valueOf(price));
                return json(ok("兑换成功"));
            }
            case "post": {
                if (!"upload".equals(p.get("action"))) return error("未知操作");
                if (!authorised) return error("密码错误，请重新登录");
                List<Object> accepted = new ArrayList<>();
                Matcher sn = Pattern.compile("\"sn\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(p.getOrDefault("list", ""));
                while (sn.find()) {
                    String code = unescape(sn.group(1));
                    if (!code.isEmpty() && codes.add(code)) accepted.add(code);
                }
                Map<String, Object> r = ok("已接收 " + accepted.size() + " 条记录，积分待审核");
                r.put("items", accepted);
                return json(r);
            }
            case "address": {
                Map<String, Object> r = ok("");
                r.put("city", entries(cities));
                r.put("area", entries(areas));
                r.put("soc", entries(socs));
                return json(r);
            }
            default:
                return error("未知接口");
        }
    }

    private static List<Object> entries(List<String[]> rows) {
        List<Object> list = new ArrayList<>();
        for (String[] row : rows) list.add(enc(String.join(":", row)));
        return list;
    }

    private static Map<String, Object> ok(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("err", 0);
        r.put("msg", enc(msg));
        return r;
    }

    private static String error(String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("err", 1);
        r.put("msg", enc(msg));
        return json(r);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder b = new StringBuilder("[");
            for (Object v : (List<Object>) o) {
                if (b.length() > 1) b.append(',');
                b.append(json(v));
            }
            return b.append(']').toString();
        }
        if (o instanceof Integer) return o.toString();
        return "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            char n = s.charAt(++i);
            if (n == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n == 'b' ? '\b' : n == 'f' ? '\f' : n);
        }
        return b.toString();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
