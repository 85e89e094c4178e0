// Stand-in for an Aerospike server: one node on 127.0.0.1 speaking the wire protocol, records kept in memory.
package io.braberix.stubs.aerospike;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import org.mindrot.jbcrypt.BCrypt;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class AerospikeStandInServer implements Closeable {
    record Rec(String set, byte[] key, Map<String, byte[]> bins, int gen) {}

    record Op(int op, String name, byte[] value) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALL_PARTITIONS = Base64.getEncoder().encodeToString(filled(512));
    private final ServerSocket server;
    private final String build;
    private final Map<String, Map<String, Rec>> spaces = new LinkedHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<OutputStream> authenticated = ConcurrentHashMap.newKeySet();

    private AerospikeStandInServer(int port, String build, String... namespaces) throws IOException {
        this.build = build;
        for (String ns : namespaces) {
            spaces.put(ns, new ConcurrentHashMap<>());
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "aerospike-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Starts listening on 127.0.0.1:port (0 = a free port); build = answer to `build`; namespaces = those it holds. */
    public static AerospikeStandInServer start(int port, String build, String... namespaces) throws IOException {
        return new AerospikeStandInServer(port, build, namespaces);
    }

    /** Adds a user: from then on security is on, and data commands need a connection that logged in. */
    public AerospikeStandInServer addUser(String user, String password) {
        users.put(user, password);
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.close();
        }
        catch (IOException ignored) {
        }
        clients.forEach(s -> {
            try {
                s.close();
            }
            catch (IOException ignored) {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        AerospikeStandInServer s = start(Integer.parseInt(args[0]), args[1], args[2].split(","));
        System.out.println("listening on " + s.getPort());
        Thread.currentThread().join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "aerospike-stand-in-conn");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket s) {
        try (s; DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            s.setTcpNoDelay(true);
            while (true) {
                long h = in.readLong();
                byte[] b = new byte[(int) (h & 0xFFFFFFFFFFFFL)];
                in.readFully(b);
                handle((int) (h >>> 48) & 0xff, b, out);
            }
        }
        catch (Exception ignored) {
        }
        finally {
            clients.remove(s);
        }
    }

    private void handle(int type, byte[] b, OutputStream out) throws Exception {
        if (type == 1) {
            StringBuilder sb = new StringBuilder();
            for (String c : new String(b, UTF_8).split("\n")) {
                if (!c.isEmpty()) {
                    sb.append(c).append('\t').append(info(c)).append('\n');
                }
            }
            frame(out, 1, sb.toString().getBytes(UTF_8));
        }
        else if (type == 2) {
            frame(out, 2, admin(b, out));
        }
        else if (type == 4) {
            Inflater inf = new Inflater();
            byte[] u = new byte[(int) ByteBuffer.wrap(b).getLong()];
            inf.setInput(b, 8, b.length - 8);
            inf.inflate(u);
            inf.end();
            handle(u[1], Arrays.copyOfRange(u, 8, u.length), out);
        }
        else {
            Resp r = new Resp(out);
            try {
                if (!users.isEmpty() && !authenticated.contains(out)) {
                    r.msg(1, 80, 0, 0, List.of(), Map.of()); // not authenticated
                }
                else {
                    data(b, r);
                }
            }
            catch (RuntimeException e) {
                r.msg(1, 4, 0, 0, List.of(), Map.of());
            }
            r.flush(true);
        }
    }

    /**
     * Login (20): user and credential, the bcrypt hash of the password, answered with a session token.
     * Authenticate (0): user and session token. Without users: security not enabled, no session.
     */
    private byte[] admin(byte[] b, OutputStream out) {
        Map<Integer, byte[]> f = new HashMap<>();
        parse(b, 16, b[3] & 0xff, 0, f, new ArrayList<>());
        String user = f.containsKey(0) ? new String(f.get(0), UTF_8) : "", pw = users.get(user);
        int rc;
        if (users.isEmpty()) {
            rc = 52; // security not enabled: the client goes on without a session
        }
        else if (pw == null) {
            rc = 60; // invalid user
        }
        else if (b[2] == 0) {
            rc = user.equals(tokens.get(new String(f.get(5), UTF_8))) ? 0 : 80;
        }
        else {
            rc = BCrypt.checkpw(pw, new String(f.get(3), UTF_8)) ? 0 : 65; // 65: invalid credential
        }
        if (rc == 0) {
            authenticated.add(out);
        }
        if (rc != 0 || b[2] != 20) {
            return new byte[] {0, (byte) rc, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        String token = Long.toHexString(RANDOM.nextLong());
        tokens.put(token, user);
        ByteBuffer r = ByteBuffer.allocate(21 + token.length()).put(3, (byte) 1).position(16);
        return r.putInt(1 + token.length()).put((byte) 5).put(token.getBytes(UTF_8)).array();
    }

    private static void frame(OutputStream out, int type, byte[] body) throws IOException {
        out.write(ByteBuffer.allocate(8).putLong(2L << 56 | (long) type << 48 | body.length).array());
        out.write(body);
        out.flush();
    }

    private String info(String c) {
        String[] p = c.split("/");
        Map<String, Rec> only = p.length > 1 ? spaces.get(p[1]) : null;
        return switch (p[0]) {
            case "node" -> "BB9" + Integer.toHexString(getPort()).toUpperCase();
            case "partition-generation", "peers-generation", "rebalance-generation" -> "1";
            case "features" -> "batch-index;blob-bits;cdt-list;cdt-map;float;geo;peers;pipelining;pquery;pscans;query-show;replicas;udf";
            case "build" -> build;
            case "cluster-name" -> "null";
            case "namespaces" -> String.join(";", spaces.keySet());
            case "service", "service-clear-std", "service-clear-alt" -> "127.0.0.1:" + getPort();
            case "peers-clear-std", "peers-clear-alt" -> "1," + getPort() + ",[]";
            case "replicas" -> String.join("", spaces.keySet().stream().map(n -> n + ":0,1," + ALL_PARTITIONS + ";").toList());
            case "sets" -> sets(p.length > 1 ? p[1] : null);
            case "bins" -> only == null ? "" : bins(only);
            default -> "";
        };
    }

    private String sets(String ns) {
        StringBuilder sb = new StringBuilder();
        spaces.forEach((n, db) -> {
            if (ns == null || ns.equals(n)) {
                Map<String, Long> counts = new TreeMap<>();
                db.values().stream().filter(r -> r.set != null).forEach(r -> counts.merge(r.set, 1L, Long::sum));
                // Only the object count is real; tombstones, memory use and the other set figures
                // are fixed values here, whereas a real server reports its actual ones.
                counts.forEach((s, c) -> sb.append("ns=").append(n).append(":set=").append(s).append(":objects=").append(c)
                        .append(":tombstones=0:memory_data_bytes=0:truncate_lut=0:stop-writes-count=0:disable-eviction=false;"));
            }
        });
        return sb.toString();
    }

    private static String bins(Map<String, Rec> db) {
        Set<String> names = new TreeSet<>();
        db.values().forEach(r -> names.addAll(r.bins.keySet()));
        return "bin_names=" + names.size() + ",bin_names_quota=65535" + names.stream().map(n -> "," + n).reduce("", String::concat);
    }

    private void data(byte[] b, Resp r) throws IOException {
        // Of the header, only the info bytes and the field and op counts are read, so a record
        // expiry or an expected generation sent by the client is ignored: records never expire and
        // generation checks never fail, unlike on a real server.
        int info1 = b[1] & 0xff, info2 = b[2] & 0xff, info3 = b[3] & 0xff;
        Map<Integer, byte[]> f = new HashMap<>();
        List<Op> ops = new ArrayList<>();
        parse(b, b[0], u16(b, 18), u16(b, 20), f, ops);
        Filter flt = f.containsKey(43) ? new Filter(f.get(43)) : null;
        if ((info1 & 8) != 0) {
            batch(f.containsKey(41) ? f.get(41) : f.get(42), flt, r);
            return;
        }
        Map<String, Rec> db = f.containsKey(0) ? spaces.get(new String(f.get(0), UTF_8)) : null;
        String set = f.containsKey(1) && f.get(1).length > 0 ? new String(f.get(1), UTF_8) : null;
        if (db == null) {
            r.msg(1, 20, 0, 0, List.of(), Map.of());
        }
        else if (!f.containsKey(4)) {
            scan(db, f, set, flt, info1, ops, r);
        }
        else if ((info2 & 1) != 0) {
            write(db, new String(f.get(4), ISO_8859_1), set, f.get(2), flt, info2, info3, ops, r);
        }
        else {
            Rec rec = db.get(new String(f.get(4), ISO_8859_1));
            int rc = rec == null ? 2 : flt != null && !flt.test(f.get(4), rec.bins) ? 27 : 0;
            r.msg(0, rc, rc == 0 ? rec.gen : 0, 0, List.of(), rc == 0 ? select(rec, info1, ops) : Map.of());
        }
    }

    private static int parse(byte[] b, int p, int nf, int no, Map<Integer, byte[]> f, List<Op> ops) {
        for (int i = 0; i < nf; i++) {
            int sz = i32(b, p);
            f.put(b[p + 4] & 0xff, Arrays.copyOfRange(b, p + 5, p + 4 + sz));
            p += 4 + sz;
        }
        for (int i = 0; i < no; i++) {
            int sz = i32(b, p), nl = b[p + 7];
            byte[] v = Arrays.copyOfRange(b, p + 8 + nl - 1, p + 4 + sz);
            v[0] = b[p + 5];
            ops.add(new Op(b[p + 4], new String(b, p + 8, nl, UTF_8), v));
            p += 4 + sz;
        }
        return p;
    }

    private static void write(Map<String, Rec> db, String k, String set, byte[] key, Filter flt, int info2, int info3,
            List<Op> ops, Resp r) throws IOException {
        int rc = 0, gen = 0;
        synchronized (db) {
            Rec old = db.get(k);
            if (old != null && flt != null && !flt.test(k.getBytes(ISO_8859_1), old.bins)) {
                rc = 27;
            }
            else if ((info2 & 2) != 0) {
                rc = db.remove(k) == null ? 2 : 0;
            }
            else if (old != null && (info2 & 32) != 0) {
                rc = 5;
            }
            else if (old == null && (info3 & 40) != 0) {
                rc = 2;
            }
            else {
                Map<String, byte[]> bins = new LinkedHashMap<>(old == null || (info3 & 48) != 0 ? Map.of() : old.bins);
                for (Op o : ops) {
                    // Only plain bin writes are applied; any other operation that a real server
                    // accepts in a write, such as an increment or an append, throws here and the
                    // client gets result code 4.
                    if (o.op != 2) {
                        throw new IllegalArgumentException("op " + o.op);
                    }
                    if (o.value[0] == 0) {
                        bins.remove(o.name);
                    }
                    else {
                        bins.put(o.name, o.value);
                    }
                }
                gen = old == null ? 1 : old.gen + 1;
                if (bins.isEmpty()) {
                    db.remove(k);
                }
                else {
                    db.put(k, new Rec(set, key != null || old == null ? key : old.key, bins, gen));
                }
            }
        }
        r.msg(0, rc, gen, 0, List.of(), Map.of());
    }

    private static void scan(Map<String, Rec> db, Map<Integer, byte[]> f, String set, Filter flt, int info1, List<Op> ops, Resp r)
            throws IOException {
        TreeMap<Integer, String> parts = new TreeMap<>();
        byte[] pids = f.getOrDefault(11, new byte[0]), digs = f.getOrDefault(12, new byte[0]);
        for (int i = 0; i < pids.length; i += 2) {
            parts.put((pids[i] & 0xff | (pids[i + 1] & 0xff) << 8) & 4095, null);
        }
        for (int i = 0; i < digs.length; i += 20) {
            String d = new String(digs, i, 20, ISO_8859_1);
            parts.put(pid(d), d);
        }
        for (int i = 0; pids.length + digs.length == 0 && i < 4096; i++) {
            parts.put(i, null);
        }
        long max = f.containsKey(13) ? ByteBuffer.wrap(f.get(13)).getLong() : 0, sent = 0;
        List<Map.Entry<String, Rec>> recs = db.entrySet().stream().filter(e -> set == null || set.equals(e.getValue().set))
                .sorted(Comparator.comparingInt((Map.Entry<String, Rec> e) -> pid(e.getKey())).thenComparing(Map.Entry::getKey))
                .toList();
        int i = 0;
        for (Map.Entry<Integer, String> part : parts.entrySet()) {
            int pid = part.getKey();
            String after = part.getValue();
            while (i < recs.size() && pid(recs.get(i).getKey()) < pid) {
                i++;
            }
            for (; i < recs.size() && pid(recs.get(i).getKey()) == pid; i++) {
                String k = recs.get(i).getKey();
                Rec rec = recs.get(i).getValue();
                if (after != null && k.compareTo(after) <= 0 || flt != null && !flt.test(k.getBytes(ISO_8859_1), rec.bins)) {
                    continue;
                }
                if (max > 0 && sent == max) {
                    r.msg(1, 0, 0, 0, List.of(), Map.of());
                    return;
                }
                List<byte[]> fields = new ArrayList<>(List.of(field(0, f.get(0)), field(4, k.getBytes(ISO_8859_1))));
                if (rec.set != null) {
                    fields.add(field(1, rec.set.getBytes(UTF_8)));
                }
                if (rec.key != null) {
                    fields.add(field(2, rec.key));
                }
                r.msg(0, 0, rec.gen, 0, fields, select(rec, info1, ops));
                sent++;
            }
            r.msg(4, 0, pid, 0, List.of(), Map.of());
        }
        r.msg(1, 0, 0, 0, List.of(), Map.of());
    }

    private void batch(byte[] b, Filter flt, Resp r) throws IOException {
        Map<String, Rec> db = null;
        List<Op> ops = new ArrayList<>();
        int n = i32(b, 0), p = 5, attr = 0;
        for (int k = 0; k < n; k++) {
            int idx = i32(b, p);
            byte[] d = Arrays.copyOfRange(b, p + 4, p + 24);
            p += 24;
            if (b[p++] == 0) {
                Map<Integer, byte[]> f = new HashMap<>();
                ops.clear();
                attr = b[p] & 0xff;
                p = parse(b, p + 5, u16(b, p + 1), u16(b, p + 3), f, ops);
                db = spaces.get(new String(f.get(0), UTF_8));
            }
            Rec rec = db == null ? null : db.get(new String(d, ISO_8859_1));
            int rc = db == null ? 20 : rec == null ? 2 : flt != null && !flt.test(d, rec.bins) ? 27 : 0;
            r.msg(0, rc, rc == 0 ? rec.gen : 0, idx, List.of(), rc == 0 ? select(rec, attr, ops) : Map.of());
        }
        r.msg(1, 0, 0, 0, List.of(), Map.of());
    }

    private static Map<String, byte[]> select(Rec rec, int info1, List<Op> ops) {
        if ((info1 & 32) != 0 || ops.isEmpty()) {
            return (info1 & 32) != 0 ? Map.of() : rec.bins;
        }
        Map<String, byte[]> m = new LinkedHashMap<>();
        ops.stream().filter(o -> rec.bins.containsKey(o.name)).forEach(o -> m.put(o.name, rec.bins.get(o.name)));
        return m;
    }

    private static int pid(String digest) {
        return (digest.charAt(0) | digest.charAt(1) << 8) & 4095;
    }

    private static byte[] field(int type, byte[] data) {
        byte[] f = new byte[data.length + 1];
        f[0] = (byte) type;
        System.arraycopy(data, 0, f, 1, data.length);
        return f;
    }

    static int i32(byte[] b, int p) {
        return ByteBuffer.wrap(b).getInt(p);
    }

    static int u16(byte[] b, int p) {
        return ByteBuffer.wrap(b).getShort(p) & 0xffff;
    }

    private static byte[] filled(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) -1);
        return b;
    }

    /** Back-to-back answer messages, sent in type-3 frames. */
    private static final class Resp {
        private final OutputStream out;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream o = new DataOutputStream(buf);

        Resp(OutputStream out) {
            this.out = out;
        }

        void msg(int info3, int rc, int gen, int index, List<byte[]> fields, Map<String, byte[]> bins) throws IOException {
            o.write(new byte[] {22, 0, 0, (byte) info3, 0, (byte) rc});
            o.writeInt(gen);
            o.writeInt(0);
            o.writeInt(index);
            o.writeShort(fields.size());
            o.writeShort(bins.size());
            for (byte[] f : fields) {
                o.writeInt(f.length);
                o.write(f);
            }
            for (Map.Entry<String, byte[]> e : bins.entrySet()) {
                byte[] n = e.getKey().getBytes(UTF_8), v = e.getValue();
                o.writeInt(3 + n.length + v.length);
                o.write(new byte[] {1, v[0], 0, (byte) n.length});
                o.write(n);
                o.write(v, 1, v.length - 1);
            }
            flush(false);
        }

        void flush(boolean all) throws IOException {
            if (buf.size() > 0 && (all || buf.size() > 1 << 16)) {
                frame(out, 3, buf.toByteArray());
                buf.reset();
            }
        }
    }
}
