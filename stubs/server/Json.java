/*
 * Stand-in server (stubs/server), part 3 of 3: the JSON reader and writer it uses on the JDK alone.
 * Objects are LinkedHashMap<String, Object>, arrays ArrayList<Object>, numbers Long or Double.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    /** Parses one JSON value; throws IllegalArgumentException on anything malformed. */
    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != text.length()) throw new IllegalArgumentException("trailing text");
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(String text) {
        Object v = parse(text);
        if (!(v instanceof Map)) throw new IllegalArgumentException("not an object");
        return (Map<String, Object>) v;
    }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private char next() {
        if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
        return s.charAt(i++);
    }

    private Object value() {
        ws();
        char c = next();
        switch (c) {
            case '{': {
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.startsWith("}", i)) { i++; return m; }
                do {
                    ws();
                    if (next() != '"') throw new IllegalArgumentException("key");
                    String k = string();
                    ws();
                    if (next() != ':') throw new IllegalArgumentException(":");
                    m.put(k, value());
                    ws();
                    c = next();
                } while (c == ',');
                if (c != '}') throw new IllegalArgumentException("}");
                return m;
            }
            case '[': {
                List<Object> a = new ArrayList<>();
                ws();
                if (s.startsWith("]", i)) { i++; return a; }
                do { a.add(value()); ws(); c = next(); } while (c == ',');
                if (c != ']') throw new IllegalArgumentException("]");
                return a;
            }
            case '"': return string();
            default:
                for (String w : new String[] {"true", "false", "null"})
                    if (s.startsWith(w, i - 1)) { i += w.length() - 1; return w.equals("null") ? null : w.equals("true"); }
                int start = --i;
                while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                String n = s.substring(start, i);
                if (n.isEmpty()) throw new IllegalArgumentException("value");
                return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (char c = next(); c != '"'; c = next()) {
            // Raw control characters inside a string are kept as they are, where standard JSON
            // requires them to be escaped.
            if (c != '\\') { b.append(c); continue; }
            c = next();
            switch (c) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                // An escape that JSON does not define, such as \q, gives the bare character here
                // instead of being rejected.
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** Writes maps, iterables, strings, numbers, booleans and null as JSON. */
    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        // A Double NaN or Infinity is written as the bare word NaN or Infinity, which standard
        // JSON has no form for.
        if (v == null || v instanceof Number || v instanceof Boolean) { b.append(v); return; }
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
            return;
        }
        if (v instanceof Iterable) {
            b.append('[');
            String sep = "";
            for (Object o : (Iterable<?>) v) { b.append(sep); write(b, o); sep = ","; }
            b.append(']');
            return;
        }
        b.append('"');
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
