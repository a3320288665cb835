// Stand-in for the app's backend (see StandInServer): the cloud album. Shoot authorisation; the
// snapshot each capture posts (code, size, remark, anti-fake location, camera angles, edge map);
// uploaded files, their bytes kept and served back (images also scaled down for the compressed and
// thumbnail views); the owner's list with its filters, storage use against the VIP level's limits,
// deletion; the file info edits (subtitle, remark, public flag, scan permission) and scan counts.
// Public pictures are searched in PictureSearch.
package standin;

import com.google.gson.Gson;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import standin.StandInServer.Handler;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.row;

class Pictures {
    /** The app writes file times in GMT+8 whatever the device zone. */
    static final TimeZone ZONE = TimeZone.getTimeZone("GMT+8");
    /** Longest side of the compressed picture and of the thumbnail, as the upload dialog scales them. */
    static final int MEDIUM_SIDE = 2000;
    static final int THUMB_SIDE = 500;

    static class Picture {
        final String name;
        final String owner;
        final long id;
        final long shootTime;
        volatile String erCode = "";
        volatile String fileSize = "";
        /** Kept URL-encoded, as the app sends it and decodes it again. */
        volatile String remark = "";
        volatile String subtitle = "";
        volatile String publicFlag = "N";
        volatile String antiFake = "";
        volatile String photoParams = "";
        volatile byte[] edge;
        volatile byte[] data;
        volatile float mediumScale;
        volatile float thumbScale;
        volatile byte[] medium;
        volatile byte[] thumb;
        volatile double seconds;
        volatile boolean scanOpen = true;
        final AtomicInteger scanCount = new AtomicInteger();

        Picture(String name, long id) {
            this.name = name;
            this.owner = name.contains("_") ? name.substring(0, name.indexOf('_')) : "";
            this.id = id;
            this.shootTime = timeOfName(name);
        }

        /** 1 picture, 2 video, 3 recording, as the album's type filter numbers them. */
        int type() {
            return typeOf(name);
        }

        boolean uploaded() {
            return data != null;
        }

        /** The shooting title: the code's Other part, decoded. */
        String title() {
            String other = between(erCode, "Other=", null).replaceFirst("\\?[PVA]$", "");
            return decode(other);
        }

        /** [latitude, longitude, location] from the anti-fake JSON, or null when it holds no place. */
        Object[] place() {
            try {
                Map map = new Gson().fromJson(antiFake, Map.class);
                String location = String.valueOf(map.get("location"));
                double lat = Double.parseDouble(String.valueOf(map.get("latitude")));
                double lng = Double.parseDouble(String.valueOf(map.get("longitude")));
                if (map.get("location") == null || location.isEmpty() || (lat == 0 && lng == 0)) {
                    return null;
                }
                return new Object[]{lat, lng, location};
            } catch (Exception e) {
                return null;
            }
        }
    }

    private final StandInServer server;
    final Map<String, Picture> pictures = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong stampCounter = new AtomicLong();

    Pictures(StandInServer server) {
        this.server = server;
    }

    void register(Map<String, Handler> routes) {
        routes.put("/shootAuthentication", this::shootAuthentication);
        routes.put("/addFileSnapshot", this::addFileSnapshot);
        routes.put("/uploadFileServlet", this::upload);
        routes.put("/isFileUploaded", r -> {
            Picture picture = pictures.get(r.get("fileName"));
            return Reply.text(picture != null && picture.uploaded() ? "Y" : "N");
        });
        routes.put("/getSnapshot", r -> {
            Picture picture = pictures.get(r.get("fileName"));
            return Reply.json(snapshots(picture == null ? List.of() : List.of(picture)));
        });
        routes.put("/getSnapshotEdge", r -> {
            Picture picture = pictures.get(r.get("fileName"));
            return picture == null || picture.edge == null ? Reply.status(404, "no edge map") : Reply.bytes(picture.edge, "application/octet-stream");
        });
        routes.put("/getMySnapshots", r -> ownerOnly(r, user -> Reply.json(snapshots(ownedBy(user.name, false)))));
        routes.put("/viewSinglePicture", r -> original(pictures.get(r.get("fileName"))));
        routes.put("/loganalysis/view/", r -> original(pictures.get(fileOfPath(r))));
        routes.put("/viewPicture/", this::viewPicture);
        routes.put("/getCompressedPicture", r -> scaled(pictures.get(r.get("fileName")), false));
        routes.put("/deletePicture", this::delete);
        routes.put("/loganalysis/getMyPicture", this::myPictures);
        routes.put("/getPicturesJson", r -> ownerOnly(r, user -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Picture picture : ownedBy(user.name, true)) {
                list.addAll(row("fileName", picture.name));
            }
            return Reply.json(list);
        }));
        routes.put("/loganalysis/getMyStorageInfo", this::storageInfo);
        routes.put("/loganalysis/getPictureScanPermission", this::scanPermission);
        routes.put("/loganalysis/getPictureScanCount", r -> {
            Picture picture = pictures.get(r.get("fileName"));
            return Reply.json(picture == null ? row("resultCode", "1", "reason", "文件不存在")
                    : row("resultCode", "0", "scanCount", String.valueOf(picture.scanCount.get())));
        });
        routes.put("/loganalysis/updateFilePublicFlag", r -> edit(r, this::setPublic));
        routes.put("/loganalysis/updatePictureScanFlag", r -> edit(r, (p, rq) -> {
            p.scanOpen = Boolean.parseBoolean(rq.get("isOpenScanPermission"));
            return null;
        }));
        routes.put("/loganalysis/addFileSubtitle", r -> edit(r, (p, rq) -> {
            p.subtitle = decode(rq.get("subtitle"));
            return null;
        }));
        routes.put("/loganalysis/updateFileRemark", r -> edit(r, (p, rq) -> {
            p.remark = rq.get("remark");
            return null;
        }));
        new PictureSearch(server, this).register(routes);
    }

    // ---- shared helpers

    static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = end == null ? text.length() : text.indexOf(end, from);
        return to < 0 ? "" : text.substring(from, to);
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    static int typeOf(String name) {
        if (name.endsWith(".MP4") || name.endsWith(".mp4")) {
            return 2;
        }
        return name.endsWith(".m4a") ? 3 : 1;
    }

    /** The time in a cloud file name, user_yyyyMMddHHmmssSSS.ext (GMT+8); 0 when it holds none. */
    static long timeOfName(String name) {
        String digits = between(name, "_", ".");
        if (digits.length() < 14) {
            return 0;
        }
        try {
            long millis = format("yyyyMMddHHmmss").parse(digits.substring(0, 14)).getTime();
            return digits.length() >= 17 ? millis + Integer.parseInt(digits.substring(14, 17)) : millis;
        } catch (ParseException | NumberFormatException e) {
            return 0;
        }
    }

    static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(ZONE);
        return format;
    }

    /** A "yyyy-MM-dd HH:mm:ss" filter bound (GMT+8); the given default when empty or unreadable. */
    static long bound(String text, long otherwise) {
        try {
            return text.trim().isEmpty() ? otherwise : format("yyyy-MM-dd HH:mm:ss").parse(text.trim()).getTime();
        } catch (ParseException e) {
            return otherwise;
        }
    }

    /** Metres between two points on the earth. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Whether a picture lies within the request's longitude/latitude/radius, when it names them. */
    static boolean near(Picture picture, Request r) {
        if (r.get("radius").isEmpty()) {
            return true;
        }
        Object[] place = picture.place();
        try {
            return place != null && distance((double) place[0], (double) place[1],
                    Double.parseDouble(r.get("latitude")), Double.parseDouble(r.get("longitude"))) <= Double.parseDouble(r.get("radius"));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Whether the picture was shot within the request's startTime/endTime. */
    static boolean inTime(Picture picture, Request r) {
        return picture.shootTime >= bound(r.get("startTime"), Long.MIN_VALUE) && picture.shootTime <= bound(r.get("endTime"), Long.MAX_VALUE);
    }

    static int pageSize(Request r, int otherwise) {
        try {
            return Math.max(0, Integer.parseInt(r.get("pageSize").trim()));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static final Comparator<Picture> NEWEST_FIRST = Comparator.comparingLong((Picture p) -> p.shootTime).thenComparingLong(p -> p.id).reversed();

    /** The account the request acts for (accessUser, else userName, else the given name), if it holds that account's token. */
    Accounts.User caller(Request r, String otherwise) {
        for (String name : new String[]{r.get("accessUser"), r.get("userName"), otherwise}) {
            Accounts.User user = server.accounts.find(name);
            if (user != null && server.accounts.authorized(r, user)) {
                return user;
            }
        }
        return null;
    }

    interface UserHandler {
        Reply handle(Accounts.User user) throws Exception;
    }

    private Reply ownerOnly(Request r, UserHandler handler) throws Exception {
        Accounts.User user = server.accounts.find(r.get("userName"));
        if (user == null || !server.accounts.authorized(r, user)) {
            return Reply.status(401, "not logged in as that user");
        }
        return handler.handle(user);
    }

    List<Picture> ownedBy(String owner, boolean uploadedOnly) {
        List<Picture> list = new ArrayList<>();
        for (Picture picture : pictures.values()) {
            if (picture.owner.equalsIgnoreCase(owner) && (!uploadedOnly || picture.uploaded())) {
                list.add(picture);
            }
        }
        list.sort(NEWEST_FIRST);
        return list;
    }

    /** The VIP level's limit on pictures (count), videos and recordings (minutes). */
    private int limit(Accounts.User user, String key) {
        return server.seed.getAsJsonObject("storage").getAsJsonObject(String.valueOf(user.vipLevel)).get(key).getAsInt();
    }

    /** Used storage: [picture count, video minutes, recording minutes]. */
    private int[] used(String owner) {
        int count = 0;
        double[] seconds = new double[4];
        for (Picture picture : ownedBy(owner, true)) {
            if (picture.type() == 1) {
                count++;
            } else {
                seconds[picture.type()] += picture.seconds;
            }
        }
        return new int[]{count, (int) Math.ceil(seconds[2] / 60), (int) Math.ceil(seconds[3] / 60)};
    }

    // ---- capture

    // resultCode 0 with the server time and a stamp; 1 with a message when not logged in
    private Reply shootAuthentication(Request r) {
        if (caller(r, "") == null) {
            return Reply.json(row("resultCode", "1", "message", "请重新登录"));
        }
        long now = System.currentTimeMillis();
        return Reply.json(row("resultCode", "0", "currentTime", now,
                "currentTimeStampInfo", format("yyyyMMddHHmmssSSS").format(new Date(now)) + stampCounter.incrementAndGet()));
    }

    private Picture pictureFor(String name) {
        return pictures.computeIfAbsent(name, n -> new Picture(n, ids.incrementAndGet()));
    }

    private Reply addFileSnapshot(Request r) {
        String name = r.get("fileName");
        Accounts.User user = caller(r, "");
        if (user == null || !name.toLowerCase().startsWith(user.name + "_")) {
            return Reply.status(403, "not the owner of " + name);
        }
        Picture picture = pictureFor(name);
        picture.erCode = r.get("erCode");
        picture.fileSize = r.get("fileSize");
        picture.remark = r.get("remark");
        picture.antiFake = r.get("antiFake");
        picture.photoParams = r.get("photoParams");
        picture.edge = r.files.get("edgeInfo");
        return Reply.text("OK");
    }

    // resultCode 0 stored, 1 over the VIP level's storage limit, 2 no code, 3 not logged in or no file
    private Reply upload(Request r) {
        String code = decode(r.header("qrCodeStr"));
        if (code.isEmpty()) {
            return Reply.json(row("resultCode", "2"));
        }
        Accounts.User user = caller(r, between(code, "User=", "&Other"));
        if (user == null || r.files.size() != 1) {
            return Reply.json(row("resultCode", "3"));
        }
        Map.Entry<String, byte[]> part = r.files.entrySet().iterator().next();
        String local = r.get(part.getKey());
        if (typeOf(local) == 2) {
            local = local.toUpperCase();
        }
        String name = user.name + "_" + local.substring(local.indexOf("AT") + 2);
        byte[] data = part.getValue();
        Picture existing = pictures.get(name);
        if (existing == null || !existing.uploaded()) {
            int type = typeOf(name);
            int[] used = used(user.name);
            double seconds = type == 1 ? 0 : durationSeconds(data);
            boolean over = type == 1 ? used[0] + 1 > limit(user, "maxPictureTotal")
                    : used[type - 1] + seconds / 60 > limit(user, type == 2 ? "maxVideoTotal" : "maxRecordTotal");
            if (over) {
                return Reply.json(row("resultCode", "1"));
            }
            Picture picture = pictureFor(name);
            if (picture.erCode.isEmpty()) {
                // no snapshot came first: the code and remarks the upload carries stand for it
                picture.erCode = code;
                picture.fileSize = String.valueOf(data.length);
                picture.remark = java.net.URLEncoder.encode(decode(r.header("detail")), StandardCharsets.UTF_8);
            }
            picture.seconds = seconds;
            picture.mediumScale = scale(r.header("mediumScale"));
            picture.thumbScale = scale(r.header("thumbScale"));
            picture.data = data;
        }
        return Reply.json(row("resultCode", "0"));
    }

    private static float scale(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Seconds an MP4/M4A file plays, from its movie header (moov/mvhd); 0 when unreadable. */
    static double durationSeconds(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int pos = 0;
        int end = data.length;
        try {
            while (pos + 8 <= end) {
                long size = buffer.getInt(pos) & 0xffffffffL;
                String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
                int header = 8;
                if (size == 1) {
                    size = buffer.getLong(pos + 8);
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if (type.equals("moov")) {
                    end = (int) Math.min(end, pos + size);
                    pos += header;
                    continue;
                }
                if (type.equals("mvhd")) {
                    int body = pos + header;
                    boolean v1 = data[body] == 1;
                    long timescale = buffer.getInt(body + (v1 ? 20 : 12)) & 0xffffffffL;
                    long duration = v1 ? buffer.getLong(body + 24) : buffer.getInt(body + 16) & 0xffffffffL;
                    return timescale == 0 ? 0 : (double) duration / timescale;
                }
                if (size < header) {
                    return 0;
                }
                pos += size;
            }
        } catch (IndexOutOfBoundsException e) {
            return 0;
        }
        return 0;
    }

    // ---- reading

    /** Snapshot rows in the form the viewers and the snapshot sync read. */
    static List<Map<String, Object>> snapshots(Collection<Picture> list) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Picture p : list) {
            if (p != null) {
                rows.addAll(row("fileName", p.name, "erCode", p.erCode, "fileSize", p.fileSize, "remark", p.remark,
                        "subtitle", p.subtitle, "publicFlag", p.publicFlag, "antiFake", p.antiFake, "photoParams", p.photoParams));
            }
        }
        return rows;
    }

    static String contentType(String name) {
        switch (typeOf(name)) {
            case 2:
                return "video/mp4";
            case 3:
                return "audio/mp4";
            default:
                return "image/jpeg";
        }
    }

    private static String fileOfPath(Request r) {
        return decode(r.path.substring(r.path.lastIndexOf('/') + 1));
    }

    private static Reply original(Picture picture) {
        return picture == null || !picture.uploaded() ? Reply.status(404, "no such file") : Reply.bytes(picture.data, contentType(picture.name));
    }

    // viewPicture/thumb_<name>: the thumbnail (a video's under its .JPG name); viewPicture/<name>: the file
    private Reply viewPicture(Request r) throws Exception {
        String file = fileOfPath(r);
        if (!file.startsWith("thumb_")) {
            return original(pictures.get(file));
        }
        String name = file.substring("thumb_".length());
        Picture picture = pictures.get(name);
        if (picture == null) {
            // a video's thumbnail: no frame can be taken from its bytes here
            return Reply.status(404, "no thumbnail for " + name);
        }
        return scaled(picture, true);
    }

    /** The picture scaled down (to the scale the upload named, else to the side limit), as JPEG. */
    private static Reply scaled(Picture picture, boolean thumb) throws Exception {
        if (picture == null || !picture.uploaded() || picture.type() != 1) {
            return Reply.status(404, "no such picture");
        }
        byte[] cached = thumb ? picture.thumb : picture.medium;
        if (cached == null) {
            cached = shrink(picture.data, thumb ? picture.thumbScale : picture.mediumScale, thumb ? THUMB_SIDE : MEDIUM_SIDE);
            if (cached == null) {
                return Reply.status(404, "not a readable picture");
            }
            if (thumb) {
                picture.thumb = cached;
            } else {
                picture.medium = cached;
            }
        }
        return Reply.bytes(cached, "image/jpeg");
    }

    /** An image scaled by the given rate (when above 0, else to the longest side given), as JPEG; null when unreadable. */
    static byte[] shrink(byte[] data, float rate, int side) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            return null;
        }
        if (rate <= 0) {
            rate = Math.min(1f, (float) side / Math.max(image.getWidth(), image.getHeight()));
        }
        int w = Math.max(1, Math.round(image.getWidth() * rate));
        int h = Math.max(1, Math.round(image.getHeight() * rate));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    // the owner's uploaded files, newest first, filtered by title, place, time, type and public flag
    private Reply myPictures(Request r) throws Exception {
        return ownerOnly(r, user -> {
            String title = decode(r.get("titleSearch")).toLowerCase();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Picture p : ownedBy(user.name, true)) {
                if (list.size() >= pageSize(r, Integer.MAX_VALUE)) {
                    break;
                }
                boolean matches = (title.isEmpty() || p.title().toLowerCase().contains(title) || p.subtitle.toLowerCase().contains(title))
                        && near(p, r) && inTime(p, r)
                        && (r.get("fileType").isEmpty() || r.get("fileType").equals(String.valueOf(p.type())))
                        && (!r.get("publicFlag").equals("Y") || p.publicFlag.equals("Y"));
                if (matches) {
                    Object[] place = p.place();
                    Map<String, Object> time = new LinkedHashMap<>();
                    time.put("time", p.shootTime);
                    list.addAll(row("fileName", p.name, "shoot_time", time, "positionDescription", place == null ? "" : place[2],
                            "latitude", place == null ? 0.0 : place[0], "longitude", place == null ? 0.0 : place[1],
                            "publicFlag", p.publicFlag, "subtitle", p.subtitle));
                }
            }
            return Reply.json(list);
        });
    }

    private Reply storageInfo(Request r) throws Exception {
        return ownerOnly(r, user -> {
            int[] used = used(user.name);
            return Reply.json(row("maxPictureTotal", limit(user, "maxPictureTotal"), "maxVideoTotal", limit(user, "maxVideoTotal"),
                    "maxRecordTotal", limit(user, "maxRecordTotal"), "pictureCount", used[0], "videoCount", used[1], "recordCount", used[2]));
        });
    }

    // "OK" when deleted; the owner's token is needed
    private Reply delete(Request r) {
        Picture picture = pictures.get(r.get("fileName"));
        if (picture == null) {
            return Reply.status(404, "no such file");
        }
        Accounts.User user = caller(r, picture.owner);
        if (user == null || !user.name.equalsIgnoreCase(picture.owner)) {
            return Reply.status(403, "not the owner");
        }
        pictures.remove(picture.name);
        return Reply.text("OK");
    }

    // resultCode 0 scanning allowed (counted when another user scans), 1 the owner banned it, 300 no such file (a bound code)
    private Reply scanPermission(Request r) {
        Picture picture = pictures.get(r.get("fileName"));
        if (picture == null) {
            return Reply.json(row("resultCode", "300"));
        }
        if (!picture.scanOpen) {
            return Reply.json(row("resultCode", "1", "message", "该文件已被拍摄者禁止扫描查看"));
        }
        Accounts.User user = caller(r, "");
        if (user == null || !user.name.equalsIgnoreCase(picture.owner)) {
            picture.scanCount.incrementAndGet();
        }
        return Reply.json(row("resultCode", "0"));
    }

    interface Edit {
        /** Makes the change; returns the refusal reply, or null when done. */
        List<Map<String, Object>> apply(Picture picture, Request r);
    }

    // resultCode 0 done, 1 no such file or not its owner, else the edit's own refusal
    private Reply edit(Request r, Edit edit) {
        Picture picture = pictures.get(r.get("fileName"));
        Accounts.User user = picture == null ? null : caller(r, picture.owner);
        if (user == null || !user.name.equalsIgnoreCase(picture.owner)) {
            return Reply.json(row("resultCode", "1", "reason", "文件不存在或不是您的文件"));
        }
        List<Map<String, Object>> refused = edit.apply(picture, r);
        return Reply.json(refused != null ? refused : row("resultCode", "0"));
    }

    // a video may be public from VIP level 2, a recording never
    private List<Map<String, Object>> setPublic(Picture picture, Request r) {
        boolean open = Boolean.parseBoolean(r.get("isPublic"));
        if (open && picture.type() == 3) {
            return row("resultCode", "3", "reason", "语音文件不能公开");
        }
        if (open && picture.type() == 2 && server.accounts.find(picture.owner).vipLevel < 2) {
            return row("resultCode", "2", "reason", "公开视频需要会员等级2及以上");
        }
        picture.publicFlag = open ? "Y" : "N";
        return null;
    }
}
