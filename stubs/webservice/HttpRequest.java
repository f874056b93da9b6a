/*
 * Reads one HttpExchange when constructed and keeps what the handlers need: the upper-cased
 * method, the URL-decoded path with one trailing slash dropped, the query parameters, the token
 * from the Authorization header, and the body. The whole body is read into memory first, then
 * parsed as url-encoded fields or, for multipart content types, split on the boundary into fields
 * and file parts. Repeated keys keep every value in order: query() and field() give the first
 * value, and fieldValues() gives them all. Numbers that don't parse give the caller's fallback.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request to the web-service replacement, already read: method, decoded path, query and form
 * fields (url-encoded or multipart, repeated keys kept), uploaded files and the token from the
 * Authorization header.
 */
class HttpRequest {

    /** A file part of a multipart body. */
    static class FilePart {
        String fileName;
        byte[] bytes;
    }

    final String method;
    final String path;
    final boolean multipart;
    final String token;
    private final Map<String, List<String>> query = new HashMap<>();
    private final Map<String, List<String>> fields = new HashMap<>();
    final Map<String, FilePart> files = new HashMap<>();

    HttpRequest(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod().toUpperCase();
        String rawPath = decode(exchange.getRequestURI().getRawPath());
        path = rawPath.length() > 1 && rawPath.endsWith("/") ? rawPath.substring(0, rawPath.length() - 1) : rawPath;
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), query);
        token = tokenOf(exchange.getRequestHeaders().getFirst("Authorization"));

        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        contentType = contentType == null ? "" : contentType;
        multipart = contentType.toLowerCase().startsWith("multipart/");
        if (multipart) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (m.find()) {
                parseMultipart(body, m.group(1));
            }
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), fields);
        }
    }

    /** A query parameter, or null. */
    String query(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    int queryInt(String name, int fallback) {
        return toInt(query(name), fallback);
    }

    /** A form or multipart field, or null. */
    String field(String name) {
        List<String> values = fields.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    int fieldInt(String name, int fallback) {
        return toInt(field(name), fallback);
    }

    /** Every value of a repeated form field. */
    List<String> fieldValues(String name) {
        List<String> values = fields.get(name);
        return values == null ? new ArrayList<String>() : values;
    }

    static int toInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim().replace("\"", ""));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Takes the token out of "Bearer token" or a bare token. An empty value or the text "null" (a
     * client with no token yet) gives null.
     */
    static String tokenOf(String header) {
        if (header == null) {
            return null;
        }
        String value = header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : header.trim();
        return value.isEmpty() || value.equals("null") ? null : value;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static void parseUrlEncoded(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            add(into, key, value);
        }
    }

    private static void add(Map<String, List<String>> into, String key, String value) {
        List<String> values = into.get(key);
        if (values == null) {
            values = new ArrayList<>();
            into.put(key, values);
        }
        values.add(value);
    }

    /**
     * Splits a multipart body on its boundary. Parts with a file name become files; the others
     * become fields, with their text as sent (JSON parts keep their JSON text, such as 5 or
     * ["a","b"]).
     */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return;
        }
        pos += first.length;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2;
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) {
                return;
            }
            int dataStart = headersEnd + headerEnd.length;
            int end = indexOf(body, next, dataStart);
            if (end < 0) {
                return;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            byte[] data = Arrays.copyOfRange(body, dataStart, end);
            if (name != null) {
                if (fileName != null) {
                    FilePart file = new FilePart();
                    file.fileName = fileName;
                    file.bytes = data;
                    files.put(name, file);
                } else {
                    add(fields, name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + next.length;
        }
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("(?i)[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
