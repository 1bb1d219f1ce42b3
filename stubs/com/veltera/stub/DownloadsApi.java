/*
 * Part of the stand-in server (not the app): downloads and the update check.
 * - GET /files/<name> (any host) serves the files of the "files" table ({name, size, damaged}),
 *   with Range: 206 + Content-Range for "bytes=a-b" / "bytes=a-", 416 past the end, 200 without
 *   Range. An .apk or .zip is a real ZIP holding <size> bytes made from its name; a row with
 *   "damaged": true is served cut short (no end-of-central-directory record). Other names: 404.
 *   Each request is logged in the "file_requests" table ({name, range}).
 * - /api/check_update.php answers from the "update" config; need_update compares its
 *   version_code with the client's current_version_code.
 */
package com.veltera.stub;

import static com.veltera.stub.StandInServer.map;
import static com.veltera.stub.StandInServer.ok;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DownloadsApi {
    private static final Map<String, byte[]> made = new ConcurrentHashMap<>();

    static void register(StandInServer s) {
        State st = s.state;
        s.prefix("/files/", r -> {
            String name = r.path.substring("/files/".length());
            String range = r.header("range");
            st.table("file_requests").add(map("name", name, "range", range == null ? "" : range));
            Map<String, Object> row = st.find("files", "name", name);
            if (row == null) {
                return new StandInServer.Response(404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
            }
            byte[] data = content(row);
            String type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
            if (range == null || !range.startsWith("bytes=")) {
                return new StandInServer.Response(200, type, data);
            }
            String[] ab = range.substring(6).split("-", 2);
            long start = Long.parseLong(ab[0].trim());
            long end = ab.length > 1 && !ab[1].trim().isEmpty() ? Long.parseLong(ab[1].trim()) : data.length - 1;
            if (start >= data.length) {
                StandInServer.Response out = new StandInServer.Response(416, "text/plain", new byte[0]);
                out.headers.put("Content-Range", "bytes */" + data.length);
                return out;
            }
            end = Math.min(end, data.length - 1);
            StandInServer.Response out = new StandInServer.Response(206, type,
                    Arrays.copyOfRange(data, (int) start, (int) end + 1));
            out.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            return out;
        });
        s.route("/api/check_update.php", r -> {
            Map<String, Object> data = new LinkedHashMap<>(st.object("update"));
            long current = r.intParam("current_version_code", r.intParam("version_code", 0));
            data.put("need_update", State.num(data.get("version_code")) > current);
            data.put("check_time", StandInServer.now());
            return ok(data);
        });
    }

    /** The bytes served for a row: pseudo-random bytes seeded by the name, zipped for .apk/.zip. */
    public static byte[] content(Map<String, Object> row) {
        String name = State.str(row.get("name"));
        int size = (int) State.num(row.get("size"));
        boolean damaged = State.num(row.get("damaged")) != 0;
        return made.computeIfAbsent(name + "/" + size + "/" + damaged, k -> {
            byte[] payload = new byte[size];
            new Random(name.hashCode()).nextBytes(payload);
            String lower = name.toLowerCase();
            if (!lower.endsWith(".apk") && !lower.endsWith(".zip")) return payload;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("payload.bin"));
                zip.write(payload);
                zip.closeEntry();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            byte[] bytes = out.toByteArray();
            return damaged ? Arrays.copyOf(bytes, bytes.length - 22) : bytes;
        });
    }
}
