// Stand-in for the app's backend (see StandInServer): the search over public pictures in Pictures'
// store (title, place, time, type, paged by a sort value and id), title suggestions, and the hot
// keywords, counted from the searches made (those made around a place are offered with it).
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Pictures.Picture;
import standin.StandInServer.Handler;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInServer.row;

class PictureSearch {
    static final int SUGGESTIONS = 10;
    static final int HOT_KEYWORDS = 10;

    private final StandInServer server;
    private final Pictures pictures;
    private final Map<String, AtomicInteger> keywordCounts = new ConcurrentHashMap<>();
    /** The latest place each keyword was searched around: radius, latitude, longitude. */
    private final Map<String, double[]> keywordPlaces = new ConcurrentHashMap<>();

    PictureSearch(StandInServer server, Pictures pictures) {
        this.server = server;
        this.pictures = pictures;
    }

    void register(Map<String, Handler> routes) {
        routes.put("/es/pictures/search", this::search);
        routes.put("/es/pictures/suggest", this::suggest);
        routes.put("/es/pictures/hotKeywords", r -> hotKeywords());
    }

    private List<Picture> publicPictures(boolean placedOnly) {
        List<Picture> list = new ArrayList<>();
        for (Picture p : pictures.pictures.values()) {
            if (p.uploaded() && p.publicFlag.equals("Y") && (!placedOnly || p.place() != null)) {
                list.add(p);
            }
        }
        list.sort(Pictures.NEWEST_FIRST);
        return list;
    }

    private static boolean titled(Picture p, String text) {
        return text.isEmpty() || p.title().toLowerCase().contains(text) || p.subtitle.toLowerCase().contains(text);
    }

    // newest first; lastId and sortValue name the last item of the page before
    private Reply search(Request r) {
        String text = r.get("titleSearch").trim();
        if (!text.isEmpty() && r.get("lastId").isEmpty()) {
            keywordCounts.computeIfAbsent(text, k -> new AtomicInteger()).incrementAndGet();
            try {
                keywordPlaces.put(text, new double[]{Double.parseDouble(r.get("radius")),
                        Double.parseDouble(r.get("latitude")), Double.parseDouble(r.get("longitude"))});
            } catch (NumberFormatException e) {
                // a search with no place
            }
        }
        long lastSort = Long.MAX_VALUE;
        long lastId = Long.MAX_VALUE;
        try {
            if (!r.get("lastId").isEmpty()) {
                lastSort = Long.parseLong(r.get("sortValue").trim());
                lastId = Long.parseLong(r.get("lastId").trim());
            }
        } catch (NumberFormatException e) {
            return Reply.status(400, "bad page cursor");
        }
        int size = Pictures.pageSize(r, 50);
        List<Map<String, Object>> page = new ArrayList<>();
        for (Picture p : publicPictures(r.get("hasLocation").equals("true"))) {
            if (page.size() >= size) {
                break;
            }
            boolean after = p.shootTime < lastSort || (p.shootTime == lastSort && p.id < lastId);
            if (after && titled(p, text.toLowerCase()) && Pictures.near(p, r) && Pictures.inTime(p, r)
                    && (r.get("fileType").isEmpty() || r.get("fileType").equals(String.valueOf(p.type())))) {
                Accounts.User creator = server.accounts.find(p.owner);
                Object[] place = p.place();
                Map<String, Object> item = new LinkedHashMap<>(row("id", p.id, "sortValue", String.valueOf(p.shootTime),
                        "fileName", p.name, "creator", p.owner, "nickname", creator == null ? "" : creator.nickname,
                        "shootTime", Pictures.format("yyyy-MM-dd HH:mm:ss").format(new Date(p.shootTime)),
                        "title", p.title(), "subTitle", p.subtitle, "positionDescription", place == null ? "" : place[2]).get(0));
                if (place != null) {
                    item.put("latitude", place[0]);
                    item.put("longitude", place[1]);
                }
                page.add(item);
            }
        }
        return Reply.json(page);
    }

    // titles and subtitles of public pictures that contain the text
    private Reply suggest(Request r) {
        String text = r.get("titleSearch").trim().toLowerCase();
        Set<String> found = new LinkedHashSet<>();
        if (!text.isEmpty()) {
            for (Picture p : publicPictures(r.get("hasLocation").equals("true"))) {
                for (String candidate : new String[]{p.title(), p.subtitle}) {
                    if (found.size() < SUGGESTIONS && candidate.toLowerCase().contains(text)) {
                        found.add(candidate);
                    }
                }
            }
        }
        return Reply.json(new ArrayList<>(found));
    }

    private List<String> mostSearched() {
        List<String> keywords = new ArrayList<>(keywordCounts.keySet());
        keywords.sort((a, b) -> Integer.compare(keywordCounts.get(b).get(), keywordCounts.get(a).get()));
        return keywords;
    }

    // hotKeywordsAll: the most searched keywords; addKeywords: those searched around a place, with it
    private Reply hotKeywords() {
        List<String> all = new ArrayList<>();
        List<Map<String, Object>> placed = new ArrayList<>();
        for (String keyword : mostSearched()) {
            if (all.size() < HOT_KEYWORDS) {
                all.add(keyword);
            }
            double[] place = keywordPlaces.get(keyword);
            if (place != null && placed.size() < HOT_KEYWORDS) {
                placed.addAll(row("keyword", keyword, "radius", place[0], "latitude", place[1], "longitude", place[2]));
            }
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("hotKeywordsAll", all);
        map.put("addKeywords", placed);
        return Reply.json(map);
    }
}
