/*
 * Runs one photo through the server's HTTPS routes from start to finish. It registers and logs in
 * for a token, records a snapshot, uploads the JPEG as multipart, then checks the listing, the
 * storage count, the scaled copies, the public search and the deletion. The helpers post and first
 * come from StandInServerTest, while upload builds the multipart body by hand. Every step after
 * login sends the token it returned, and each assertion depends on the steps before it, so their
 * order matters.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static standin.StandInServerTest.first;
import static standin.StandInServerTest.post;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** A capture's snapshot and upload reach the owner's album, the viewers and, once public, the search. */
public class PicturesTest {
    private static final String MAIN = "https://www.photo-cloud.example:8080/";
    /**
     * Routes are split between the two bases, and each call below names the base its route lives
     * under.
     */
    private static final String FALLBACK = "https://photo-cloud.example:8081/loganalysis/";

    @BeforeClass
    public static void start() {
        StandInServer.startOnce();
    }

    /** As the app's HttpHelper.uploadFile sends it. */
    static String upload(String token, String qrCodeStr, String fileName, byte[] data) throws Exception {
        // Sends one multipart part with the fixed boundary b0. The qrCodeStr header is URL-encoded
        // so that the Chinese text of the code travels as ASCII.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(MAIN + "uploadFileServlet").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("qrCodeStr", URLEncoder.encode(qrCodeStr, "UTF-8"));
        conn.setRequestProperty("detail", "");
        conn.setRequestProperty("Authorization", token);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = conn.getOutputStream()) {
            // The field name and the file name of the part are both fileName. The blank line ends
            // the part headers before the raw bytes, and --b0-- closes the body.
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: multipart/form-data\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream completes the exchange, and a 4xx or 5xx status makes it throw.
        // The raw body is left for the caller to parse.
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static byte[] get(String url) throws Exception {
        return new URL(url).openConnection().getInputStream().readAllBytes();
    }

    @Test
    public void uploadedPhotoIsListedServedScaledSearchedAndDeleted() throws Exception {
        // nanoTime keeps the user name fresh on every run, so registration does not collide with
        // accounts made by earlier tests on the same server.
        String name = "pic" + System.nanoTime();
        post(MAIN + "registerAuthentification", "", "type", "0", "username", name, "password", "pw", "uniqueID", "d");
        String token = (String) first(post(MAIN + "loginAuthentification", "", "type", "0", "username", name, "password", "pw", "uniqueID", "d", "isSkipUniqueId", "N")).get("token");
        // The same time field appears in the snapshot's file name and in the upload's part name
        // below.
        String code = "时空印拍摄Time=20240101120000123&Stamp=s1&User=" + name + "&Other=%E6%B5%B7%E8%BE%B9?P";
        String file = name + "_20240101120000123.JPG";
        // The snapshot only records metadata before any bytes are sent, which is why
        // isFileUploaded must still answer N.
        post(MAIN + "addFileSnapshot", token, "accessUser", name, "fileName", file, "erCode", code, "fileSize", "10", "remark", "",
                "antiFake", "{\"latitude\":\"30.5\",\"longitude\":\"114.3\",\"location\":\"某地\",\"coordinate\":\"gcj02\"}", "photoParams", "");
        assertEquals("N", post(MAIN + "isFileUploaded", token, "fileName", file));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The image is 3000 by 1500 and all black, wider than both scaled copies checked below, so
        // their widths show that scaling happened.
        ImageIO.write(new BufferedImage(3000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The upload's part name differs from the snapshot's file name, yet isFileUploaded for the
        // snapshot's name turns Y afterwards.
        assertEquals("0", first(upload(token, code, "AT20240101120000123.JPG", jpeg.toByteArray())).get("resultCode"));
        assertEquals("Y", post(MAIN + "isFileUploaded", token, "fileName", file));

        // The lone picture must pass the title, distance and radius filters together to come
        // first. The query point lies 0.01 of longitude from the stored location.
        Map listed = first(post(FALLBACK + "getMyPicture", token, "userName", name, "titleSearch", URLEncoder.encode("海", "UTF-8"),
                "latitude", "30.5", "longitude", "114.31", "radius", "2000", "pageSize", "1000000"));
        assertEquals(file, listed.get("fileName"));
        assertEquals("某地", listed.get("positionDescription"));
        // Gson reads JSON numbers as Double, hence 1.0 rather than 1.
        assertEquals(1.0, first(post(FALLBACK + "getMyStorageInfo", token, "userName", name)).get("pictureCount"));

        // From the 3000-wide original, the thumbnail comes back 500 wide and the compressed copy
        // 2000 wide.
        assertEquals(500, ImageIO.read(new ByteArrayInputStream(get(MAIN + "viewPicture/thumb_" + file))).getWidth());
        assertEquals(2000, ImageIO.read(new ByteArrayInputStream(get(MAIN + "getCompressedPicture?fileName=" + file))).getWidth());

        assertEquals("0", first(post(FALLBACK + "updateFilePublicFlag", token, "accessUser", name, "fileName", file, "isPublic", "true")).get("resultCode"));
        // Search runs only after the flag turns public. Its reply is a bare JSON array, so it is
        // parsed as a list instead of through first.
        List<Map> found = new Gson().fromJson(post("https://photo-cloud.example:8090/es/pictures/search", token, "titleSearch", "海边", "pageSize", "50"), List.class);
        assertEquals(file, found.get(0).get("fileName"));
        assertEquals("海边", found.get(0).get("title"));
        assertNotNull(found.get(0).get("sortValue"));

        // Deleting answers a plain OK, and the upload flag then drops back to N.
        assertEquals("OK", post(MAIN + "deletePicture", token, "fileName", file));
        assertEquals("N", post(MAIN + "isFileUploaded", token, "fileName", file));
    }
}
