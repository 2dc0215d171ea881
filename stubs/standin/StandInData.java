/*
 * Stand-in written for this project: the data behind StandInServer, which plays the app's own
 * server, the video-on-demand (VOD) service and the object storage (COS) on 127.0.0.1.
 *
 * The data file is JSON (see stubs/standin-data.json). Every "...Sec" field is a number of
 * seconds relative to the moment the data is loaded, so each run has a conference that can be
 * joined now, one later and some past ones. The server keeps all state in memory and never
 * writes the file back.
 */
package standin;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class StandInData {

    // ---- Shapes of the data file, filled by Gson. ----

    static final class Seed {
        List<Account> accounts;
        List<SeedConference> conferences;
        List<VodFile> vodFiles;
        List<StoredObject> objects;
    }

    static final class Account {
        String account;
        String passwordMd5;   // lowercase MD5 hex of the plain password
        String number;
        String username;
        String timezone;      // hours from UTC as a String, e.g. "8" or "-5"
    }

    static final class SeedConference {
        int id;
        String name;          // may be absent
        String ordernum;
        String user;          // account of the host
        String tuser;         // account of the guest
        long startSec;
        long endSec;
        boolean exited;
        List<SeedResource> resources;
    }

    static final class SeedResource {
        int resourceType;     // 1 painting, 2 video
        String objectId;
        String userNumber;
        long createSec;
    }

    static final class VodFile {
        String fileId;        // served as /vod/media/<fileId>.mp4
        String fileName;      // "<ordernum>_<account>"
        long startSec;
        int duration;         // seconds
        transient long startTime;   // absolute ms, set on load
        transient byte[] mp4;
    }

    static final class StoredObject {
        String objectId;
        long ctimeSec;
        String color;         // "#rrggbb"
        int width;
        int height;
        transient long ctime;       // absolute seconds, set on load
        transient byte[] png;
    }

    // ---- Runtime state. ----

    static final class Conference {
        int id;
        String name;
        String ordernum;
        Account user;
        Account tuser;
        long starttime;       // ms
        long endtime;         // ms
        boolean exited;
        final List<Resource> resources = new ArrayList<>();

        boolean hasMember(Account a) {
            return user == a || tuser == a;
        }

        boolean isEnded(long nowMs) {
            return exited || endtime < nowMs;
        }
    }

    static final class Resource {
        int resourceType;
        String objectId;
        String userNumber;
        long createTime;      // ms
    }

    /** Load time rounded down to a whole second, so that createTime / 1000 == ctime exactly. */
    final long baseMs;
    final Map<String, Account> accountsByName = new LinkedHashMap<>();  // lowercase account
    final List<Conference> conferences = new ArrayList<>();           // data file order
    final List<VodFile> vodFiles = new ArrayList<>();
    final Map<String, VodFile> vodFilesById = new LinkedHashMap<>();
    final Map<String, StoredObject> objectsById = new LinkedHashMap<>();

    StandInData(File dataFile) throws IOException {
        baseMs = System.currentTimeMillis() / 1000 * 1000;

        Seed seed;
        try (Reader r = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(r, Seed.class);
        }
        if (seed == null) {
            throw new IOException("empty data file " + dataFile);
        }

        for (Account a : orEmpty(seed.accounts)) {
            accountsByName.put(a.account.toLowerCase(Locale.ROOT), a);
        }
        for (SeedConference s : orEmpty(seed.conferences)) {
            Conference c = new Conference();
            c.id = s.id;
            c.name = s.name;
            c.ordernum = s.ordernum;
            c.user = requireAccount(s.user);
            c.tuser = requireAccount(s.tuser);
            c.starttime = baseMs + s.startSec * 1000;
            c.endtime = baseMs + s.endSec * 1000;
            c.exited = s.exited;
            for (SeedResource sr : orEmpty(s.resources)) {
                Resource r = new Resource();
                r.resourceType = sr.resourceType;
                r.objectId = sr.objectId;
                r.userNumber = sr.userNumber;
                r.createTime = baseMs + sr.createSec * 1000;
                c.resources.add(r);
            }
            conferences.add(c);
        }
        for (VodFile v : orEmpty(seed.vodFiles)) {
            v.startTime = baseMs + v.startSec * 1000;
            v.mp4 = buildMp4(v.startTime, v.duration);
            vodFiles.add(v);
            vodFilesById.put(v.fileId, v);
        }
        for (StoredObject o : orEmpty(seed.objects)) {
            o.ctime = baseMs / 1000 + o.ctimeSec;
            o.png = buildPng(o.color, o.width > 0 ? o.width : 160, o.height > 0 ? o.height : 120);
            objectsById.put(o.objectId, o);
        }
    }

    Account account(String name) {
        return name == null ? null : accountsByName.get(name.trim().toLowerCase(Locale.ROOT));
    }

    private Account requireAccount(String name) {
        Account a = account(name);
        if (a == null) {
            throw new IllegalArgumentException("data file: unknown account " + name);
        }
        return a;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    /**
     * A minimal MP4: an 'ftyp' box, then a 'moov' box holding only a version-0 'mvhd' box with
     * timescale 1000 and the duration in milliseconds.
     */
    static byte[] buildMp4(long startTimeMs, int durationSec) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(24);                       // ftyp box
            out.writeBytes("ftyp");
            out.writeBytes("isom");                 // major brand
            out.writeInt(0x200);                    // minor version
            out.writeBytes("isom");                 // compatible brands
            out.writeBytes("mp41");

            out.writeInt(8 + 108);                  // moov box
            out.writeBytes("moov");
            out.writeInt(108);                      // mvhd box, version 0
            out.writeBytes("mvhd");
            out.writeInt(0);                        // version 0, flags 0
            long macTime = startTimeMs / 1000 + 2082844800L;  // seconds since 1904-01-01
            out.writeInt((int) macTime);            // creation time
            out.writeInt((int) macTime);            // modification time
            out.writeInt(1000);                     // timescale
            out.writeInt(durationSec * 1000);       // duration in timescale units
            out.writeInt(0x00010000);               // rate 1.0
            out.writeShort(0x0100);                 // volume 1.0
            out.writeShort(0);                      // reserved
            out.writeInt(0);
            out.writeInt(0);
            int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
            for (int m : matrix) {
                out.writeInt(m);
            }
            for (int i = 0; i < 6; i++) {
                out.writeInt(0);                    // pre_defined
            }
            out.writeInt(1);                        // next track id
        } catch (IOException e) {
            throw new IllegalStateException(e);     // cannot happen with a byte array
        }
        return bytes.toByteArray();
    }

    /** A solid colour PNG with a darker border. */
    static byte[] buildPng(String color, int width, int height) throws IOException {
        int rgb = color == null ? 0x808080 : Integer.parseInt(color.replace("#", ""), 16);
        int dark = (((rgb >> 16) & 0xff) * 6 / 10 << 16)
                | (((rgb >> 8) & 0xff) * 6 / 10 << 8)
                | ((rgb & 0xff) * 6 / 10);
        int border = Math.max(1, Math.min(width, height) / 20);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean edge = x < border || y < border || x >= width - border || y >= height - border;
                image.setRGB(x, y, edge ? dark : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", out)) {
            throw new IOException("no PNG writer");
        }
        return out.toByteArray();
    }
}
