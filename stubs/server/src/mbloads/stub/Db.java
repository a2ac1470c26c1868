package mbloads.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The stub's in-memory state: named tables of string rows, read from the seed file, plus the
 * uploaded files. Seed format (see seed.txt): one record a line, "<table> key=value | key=value";
 * '#' starts a comment line; TODAY, TODAY+N, TODAY-N inside a value become yyyy-MM-dd dates
 * counted from the day the seed is read, so "today" and "recent" lists never run dry.
 */
final class Db {

    /** One record; missing keys read as "". */
    static final class Row extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;

        String s(String k) { String v = get(k); return v == null ? "" : v; }

        int i(String k) { return (int) Math.round(d(k)); }

        double d(String k) {
            try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; }
        }

        boolean is(String k) { return s(k).equals("1"); }

        Row with(String k, Object v) { put(k, v == null ? "" : String.valueOf(v)); return this; }
    }

    record Upload(String contentType, byte[] bytes) {}

    /** A 1x1 PNG, served for any upload name starting with "seed_" (images the seed refers to). */
    static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private static final Pattern TODAY = Pattern.compile("TODAY([+-]\\d+)?");

    final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final Map<String, String> config = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private int uploadSeq;

    static Db load(Path seed) {
        List<String> lines;
        try {
            lines = Files.readAllLines(seed, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read stub seed file " + seed.toAbsolutePath()
                    + " (set -Dmbloads.stub.seed=...)", e);
        }
        Db db = new Db();
        LocalDate today = LocalDate.now();
        int n = 0;
        for (String raw : lines) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            if (sp < 0) throw new IllegalStateException(seed + ":" + n + ": no fields");
            String table = line.substring(0, sp);
            Row row = new Row();
            for (String part : line.substring(sp + 1).split("\\|")) {
                int eq = part.indexOf('=');
                if (eq < 0) throw new IllegalStateException(seed + ":" + n + ": field without '=': " + part);
                row.put(part.substring(0, eq).strip(), dates(part.substring(eq + 1).strip(), today));
            }
            if (table.equals("config")) row.forEach(db.config::put);
            else db.rows(table).add(row);
        }
        return db;
    }

    private static String dates(String v, LocalDate today) {
        if (!v.contains("TODAY")) return v;
        Matcher m = TODAY.matcher(v);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int off = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
            m.appendReplacement(sb, today.plusDays(off).toString());
        }
        m.appendTail(sb);
        return sb.toString();
    }

    List<Row> rows(String table) { return tables.computeIfAbsent(table, k -> new ArrayList<>()); }

    List<Row> where(String table, Predicate<Row> p) {
        return rows(table).stream().filter(p).collect(Collectors.toList());
    }

    Row find(String table, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Row r : rows(table)) if (value.equals(r.s(key))) return r;
        return null;
    }

    Row get(String table, String id) { return find(table, "id", id); }

    /** Adds a row, giving it the next free numeric id. */
    Row insert(String table, Row r) {
        int max = 0;
        for (Row x : rows(table)) max = Math.max(max, x.i("id"));
        r.put("id", String.valueOf(max + 1));
        rows(table).add(r);
        return r;
    }

    String cfg(String k, String def) { return config.getOrDefault(k, def); }

    /** Stores an uploaded file under a fresh name and returns that name. */
    synchronized String saveUpload(String filename, String contentType, byte[] bytes) {
        String clean = filename == null ? "" : filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (clean.isEmpty() || clean.startsWith(".")) clean = "file" + clean;
        String name = "u" + (++uploadSeq) + "_" + clean;
        uploads.put(name, new Upload(contentType == null || contentType.isEmpty() ? guessType(name) : contentType, bytes));
        return name;
    }

    Upload upload(String name) {
        Upload u = uploads.get(name);
        if (u == null && name.startsWith("seed_")) u = new Upload("image/png", PLACEHOLDER_PNG);
        return u;
    }

    static String guessType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }
}
