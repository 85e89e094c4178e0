// Stand-in for an Aerospike server: applies the filter field (43), a filter expression or a predicate expression.
package io.braberix.stubs.aerospike;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static io.braberix.stubs.aerospike.AerospikeStandInServer.i32;
import static io.braberix.stubs.aerospike.AerospikeStandInServer.u16;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Digest modulo m = unsigned little-endian u32 of digest bytes 8..11, mod m (for both kinds). */
final class Filter {
    private final byte[] f;
    private final Object exp;
    private int p;

    Filter(byte[] f) {
        this.f = f;
        this.exp = f[0] == 0 ? null : read();
    }

    boolean test(byte[] digest, Map<String, byte[]> bins) {
        return Boolean.TRUE.equals(f[0] == 0 ? pred(digest, bins) : eval(exp, digest, bins));
    }

    private Object eval(Object n, byte[] d, Map<String, byte[]> bins) {
        if (n instanceof byte[] s) {
            return s[0] == 3 ? new String(s, 1, s.length - 1, UTF_8) : ByteBuffer.wrap(s, 1, s.length - 1).slice();
        }
        if (!(n instanceof List<?> l)) {
            return n;
        }
        int op = ((Long) l.get(0)).intValue();
        switch (op) {
            case 1, 2, 3, 4, 5, 6:
                return rel(op, eval(l.get(1), d, bins), eval(l.get(2), d, bins));
            case 16, 17: // AND, OR with unknown
                Boolean r = op == 16;
                for (Object a : l.subList(1, l.size())) {
                    Object v = eval(a, d, bins);
                    if (Boolean.valueOf(op != 16).equals(v)) {
                        return v;
                    }
                    r = v == null ? null : r;
                }
                return r;
            case 18:
                return eval(l.get(1), d, bins) instanceof Boolean b ? !b : null;
            case 64:
                return mod(d, (Long) l.get(1));
            case 81: {
                byte[] v = bins.get(new String((byte[]) l.get(2), UTF_8));
                return v != null && expType(v[0]) == (Long) l.get(1) ? value(v) : null;
            }
            case 82: {
                byte[] v = bins.get(new String((byte[]) l.get(1), UTF_8));
                return v == null ? 0L : (long) v[0];
            }
            // Any op not listed above throws IllegalArgumentException in this stub, whereas the
            // Aerospike server evaluates many more expression ops, among them regex and geo
            // comparisons and reads of record metadata.
            default:
                throw new IllegalArgumentException("expression op " + op);
        }
    }

    private Boolean pred(byte[] d, Map<String, byte[]> bins) {
        List<Object> st = new ArrayList<>();
        for (int p = 0; p < f.length; ) {
            int tag = u16(f, p), len = i32(f, p + 2);
            p += 6;
            Object v;
            if (tag == 1 || tag == 2) {
                boolean r = tag == 1;
                for (int i = u16(f, p); i > 0; i--) {
                    r = tag == 1 ? (Boolean) pop(st) && r : (Boolean) pop(st) || r;
                }
                v = r;
            }
            else if (tag == 3) {
                v = !(Boolean) pop(st);
            }
            else if (tag == 10) {
                v = ByteBuffer.wrap(f).getLong(p);
            }
            else if (tag == 11) {
                v = new String(f, p, len, UTF_8);
            }
            else if (tag == 100 || tag == 101) {
                byte[] b = bins.get(new String(f, p, len, UTF_8));
                v = b != null && b[0] == (tag == 100 ? 1 : 3) ? value(b) : null;
            }
            else if (tag == 153) {
                v = mod(d, i32(f, p) & 0xFFFFFFFFL);
            }
            else if (tag >= 200 && tag <= 205 || tag == 210 || tag == 211) {
                Object b = pop(st);
                v = Boolean.TRUE.equals(rel(tag < 210 ? tag - 199 : tag - 209, pop(st), b));
            }
            else {
                // A tag not listed above throws IllegalArgumentException in this stub, whereas
                // Aerospike's predicate expressions also define tags for record metadata, regex
                // and geo matches, and list or map iteration.
                throw new IllegalArgumentException("predicate tag " + tag);
            }
            st.add(v);
            p += len;
        }
        return (Boolean) pop(st);
    }

    private static Object pop(List<Object> st) {
        return st.remove(st.size() - 1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Boolean rel(int op, Object a, Object b) {
        if (a == null || b == null || a.getClass() != b.getClass() || !(a instanceof Comparable)) {
            return null;
        }
        int c = ((Comparable) a).compareTo(b);
        return switch (op) {
            case 1 -> c == 0;
            case 2 -> c != 0;
            case 3 -> c > 0;
            case 4 -> c >= 0;
            case 5 -> c < 0;
            default -> c <= 0;
        };
    }

    private static long mod(byte[] d, long m) {
        return (ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).getInt(8) & 0xFFFFFFFFL) % m;
    }

    private static long expType(byte particle) {
        return switch (particle) {
            case 1 -> 2;
            case 2 -> 7;
            case 3 -> 3;
            case 4 -> 6;
            case 17 -> 1;
            case 19 -> 5;
            case 20 -> 4;
            default -> 0;
        };
    }

    private static Object value(byte[] v) {
        ByteBuffer b = ByteBuffer.wrap(v, 1, v.length - 1).slice();
        return switch (v[0]) {
            case 1 -> b.getLong();
            case 2 -> b.getDouble();
            case 3 -> new String(v, 1, v.length - 1, UTF_8);
            case 17 -> v[1] != 0;
            default -> b;
        };
    }

    private Object read() {
        int c = f[p++] & 0xff;
        if (c < 0x80 || c >= 0xe0) {
            return (long) (byte) c;
        }
        if (c < 0xa0) {
            return list(c < 0x90 ? 2 * (c & 15) : c & 15);
        }
        if (c < 0xc0) {
            return bytes(c & 31);
        }
        return switch (c) {
            case 0xc0 -> null;
            case 0xc2 -> false;
            case 0xc3 -> true;
            case 0xc4, 0xd9 -> bytes(n(1));
            case 0xc5, 0xda -> bytes(n(2));
            case 0xc6, 0xdb -> bytes(n(4));
            case 0xca -> (double) Float.intBitsToFloat((int) n(4));
            case 0xcb -> Double.longBitsToDouble(n(8));
            case 0xcc, 0xcd, 0xce, 0xcf -> n(1 << c - 0xcc);
            case 0xd0 -> (long) (byte) n(1);
            case 0xd1 -> (long) (short) n(2);
            case 0xd2 -> (long) (int) n(4);
            case 0xd3 -> n(8);
            case 0xdc -> list(n(2));
            case 0xdd -> list(n(4));
            case 0xde -> list(2 * n(2));
            case 0xdf -> list(2 * n(4));
            default -> throw new IllegalArgumentException("msgpack " + c);
        };
    }

    private long n(int k) {
        long v = 0;
        while (k-- > 0) {
            v = v << 8 | f[p++] & 0xff;
        }
        return v;
    }

    private byte[] bytes(long n) {
        p += (int) n;
        return Arrays.copyOfRange(f, p - (int) n, p);
    }

    private List<Object> list(long n) {
        List<Object> l = new ArrayList<>();
        while (n-- > 0) {
            l.add(read());
        }
        return l;
    }
}
