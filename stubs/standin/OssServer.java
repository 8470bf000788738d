// Stand-in for the OSS server, which can't be had here: a small HTTP/1.1 server on 127.0.0.1
// that keeps objects in memory for the buckets it is given and answers from what it holds:
// existence (HEAD), simple puts, and multipart uploads (initiate, parts, list, complete), with
// real ETag, request id and CRC-64 headers. It checks no signatures.
// Manual run: java standin.OssServer PORT BUCKET... (see the README).
package standin;

import com.alibaba.sdk.android.oss.common.utils.CRC64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssServer implements Closeable {

    private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

    private final ServerSocket serverSocket;
    private final Set<String> buckets;
    /** Objects by "bucket/key". */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Parts by upload id, then part number. */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    public OssServer(int port, String... buckets) throws IOException {
        this.buckets = Set.of(buckets);
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "oss-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new OssServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("OSS stand-in on http://127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The stored bytes of an object, or null. */
    public byte[] getObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "oss-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Requests on one kept-alive connection, until the client closes it. */
    private void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream());
             OutputStream out = socket.getOutputStream()) {
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                Map<String, String> headers = new HashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
                // Only a body sized by Content-Length is read; a chunked body, which a real HTTP
                // server accepts, is not decoded.
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String[] parts = requestLine.split(" ");
                handle(parts[0], parts[1], body).write(out, parts[0].equals("HEAD"));
            }
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private Response handle(String method, String target, byte[] body) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String[] segments = path.substring(1).split("/", 2);
        String bucket = decode(segments[0]);
        String key = segments.length > 1 ? decode(segments[1]) : "";
        if (!buckets.contains(bucket)) {
            return method.equals("HEAD") ? new Response(404) : Response.error(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        String name = bucket + "/" + key;
        String uploadId = query.get("uploadId");
        Map<Integer, byte[]> upload = uploadId == null ? null : uploads.get(uploadId);
        if (uploadId != null && upload == null) {
            return Response.error(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        switch (method) {
            case "HEAD": {
                byte[] object = objects.get(name);
                return object == null ? new Response(404) : Response.stored(object).header("Content-Length", String.valueOf(object.length));
            }
            case "PUT":
                if (upload != null) {
                    upload.put(Integer.parseInt(query.get("partNumber")), body);
                    return new Response(200).header("ETag", etag(body));
                }
                objects.put(name, body);
                return Response.stored(body);
            case "POST":
                if (query.containsKey("uploads")) {
                    String id = newId();
                    uploads.put(id, new ConcurrentHashMap<>());
                    return new Response(200).xml("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                            + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
                }
                if (upload != null) {
                    return complete(name, bucket, key, upload, new String(body, StandardCharsets.UTF_8));
                }
                break;
            case "GET":
                if (upload != null) {
                    StringBuilder xml = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + key
                            + "</Key><UploadId>" + uploadId + "</UploadId>");
                    // Every part is listed at once, with no LastModified and none of the paging
                    // fields OSS returns, such as IsTruncated.
                    new TreeMap<>(upload).forEach((number, part) -> xml.append("<Part><PartNumber>").append(number)
                            .append("</PartNumber><ETag>").append(etag(part)).append("</ETag><Size>")
                            .append(part.length).append("</Size></Part>"));
                    return new Response(200).xml(xml.append("</ListPartsResult>").toString());
                }
                // A GET with no upload id falls through to the 400 below, where OSS would return
                // the object.
                break;
            default:
        }
        return Response.error(400, "InvalidRequest", "Not supported: " + method + " " + target);
    }

    /** Joins the listed parts in order; repeatable, as the SDK retries it. */
    private Response complete(String name, String bucket, String key, Map<Integer, byte[]> upload, String request) {
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        // Unlike OSS, the part ETags in the request are not compared, ascending part order and a
        // minimum part size are not enforced, and the upload is kept after completion.
        Matcher matcher = PART_NUMBER.matcher(request);
        while (matcher.find()) {
            byte[] part = upload.get(Integer.parseInt(matcher.group(1)));
            if (part == null) {
                return Response.error(400, "InvalidPart", "Part " + matcher.group(1) + " was not uploaded.");
            }
            object.writeBytes(part);
        }
        byte[] bytes = object.toByteArray();
        objects.put(name, bytes);
        // The ETag here is the MD5 of the whole joined object, whereas OSS gives an object built
        // by multipart upload an ETag that is not its MD5.
        return new Response(200).xml("<CompleteMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><ETag>"
                + etag(bytes) + "</ETag></CompleteMultipartUploadResult>").header("x-oss-hash-crc64ecma", crc64(bytes));
    }

    /** A fresh id, as upload and request ids are written. */
    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    static String etag(byte[] bytes) {
        try {
            return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(bytes)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String crc64(byte[] bytes) {
        CRC64 crc = new CRC64();
        crc.update(bytes, 0, bytes.length);
        return Long.toUnsignedString(crc.getValue());
    }

    private static final class Response {
        private final int status;
        private final Map<String, String> headers = new TreeMap<>();
        private byte[] body = new byte[0];

        Response(int status) {
            this.status = status;
            header("x-oss-request-id", newId());
            header("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        }

        static Response stored(byte[] object) {
            return new Response(200).header("ETag", etag(object)).header("x-oss-hash-crc64ecma", crc64(object));
        }

        static Response error(int status, String code, String message) {
            Response response = new Response(status);
            return response.xml("<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                    + response.headers.get("x-oss-request-id") + "</RequestId></Error>");
        }

        Response xml(String xml) {
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
            return header("Content-Type", "application/xml");
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void write(OutputStream out, boolean head) throws IOException {
            headers.putIfAbsent("Content-Length", String.valueOf(body.length));
            // The reason phrase is only OK or Error, not the standard phrase for the status code.
            StringBuilder text = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n");
            headers.forEach((name, value) -> text.append(name).append(": ").append(value).append("\r\n"));
            out.write(text.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!head) {
                out.write(body);
            }
            out.flush();
        }
    }
}
