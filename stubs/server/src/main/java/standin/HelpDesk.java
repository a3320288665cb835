// Stand-in for the app's backend (see StandInServer): help categories and questions (seed data) and
// the manual page a question opens, the complaint and infringement notices and the user agreement, feedback, complaint types
// and complaints, reports, share records. What users send is kept in memory and written to the log.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer.Handler;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

class HelpDesk {
    private final StandInServer server;
    final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
    final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    final List<Map<String, String>> shareRecords = new CopyOnWriteArrayList<>();
    private final Set<String> complaints = ConcurrentHashMap.newKeySet();

    HelpDesk(StandInServer server) {
        this.server = server;
    }

    void register(Map<String, Handler> routes) {
        routes.put("/loganalysis/help/getHelpQuestion", r -> Reply.json(helpTypes()));
        routes.put("/productManual/", this::manualPage);
        routes.put("/loganalysis/fd/feedback", this::feedback);
        routes.put("/loganalysis/complaint/searchComplaintType", r -> Reply.json(server.seed.getAsJsonArray("complaintTypes")));
        routes.put("/loganalysis/complaint/addComplaint", this::addComplaint);
        routes.put("/loganalysis/addReport", r -> keep(r, reports, "report", "type", "userName", "commentId", "groupId", "ctId", "cdId", "fileName"));
        routes.put("/loganalysis/addShareRecord", r -> keep(r, shareRecords, "share record", "type", "userName", "groupId", "groupName", "creator", "fromUser", "ctId", "cdId"));
    }

    /** The categories, each with its questions under "detail" (the answers stay for the manual page). */
    private List<Map<String, Object>> helpTypes() {
        List<Map<String, Object>> types = new ArrayList<>();
        for (JsonElement element : server.seed.getAsJsonArray("help")) {
            JsonObject type = element.getAsJsonObject();
            List<Map<String, Object>> questions = new ArrayList<>();
            for (JsonElement q : type.getAsJsonArray("questions")) {
                questions.addAll(StandInServer.row("helpQuestionId", q.getAsJsonObject().get("helpQuestionId").getAsInt(),
                        "helpTypeId", type.get("helpTypeId").getAsInt(), "helpTypeContent", type.get("helpTypeContent").getAsString(),
                        "helpQuestionContent", q.getAsJsonObject().get("helpQuestionContent").getAsString()));
            }
            types.addAll(StandInServer.row("helpTypeId", type.get("helpTypeId").getAsInt(),
                    "helpTypeContent", type.get("helpTypeContent").getAsString(), "detail", questions));
        }
        return types;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h2>" + escape(title) + "</h2>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // productManual.html: the help category helpTypeId (every category when none), questionId marked;
    // other pages: the notices in the seed data
    private Reply manualPage(Request r) {
        String file = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (!file.equals("productManual.html")) {
            JsonObject notice = server.seed.getAsJsonObject("manualPages").getAsJsonObject(file);
            return notice == null ? Reply.status(404, "no such page")
                    : page(notice.get("title").getAsString(), "<p>" + escape(notice.get("text").getAsString()) + "</p>");
        }
        StringBuilder body = new StringBuilder();
        String title = "使用手册";
        for (JsonElement element : server.seed.getAsJsonArray("help")) {
            JsonObject type = element.getAsJsonObject();
            if (!r.get("helpTypeId").isEmpty() && !sameId(r.get("helpTypeId"), type.get("helpTypeId").getAsString())) {
                continue;
            }
            body.append("<h3>").append(escape(type.get("helpTypeContent").getAsString())).append("</h3>");
            for (JsonElement q : type.getAsJsonArray("questions")) {
                JsonObject question = q.getAsJsonObject();
                boolean asked = sameId(r.get("questionId"), question.get("helpQuestionId").getAsString());
                body.append("<h4 id=\"q").append(question.get("helpQuestionId").getAsString()).append("\"")
                        .append(asked ? " style=\"color:#c0392b\"" : "").append(">")
                        .append(escape(question.get("helpQuestionContent").getAsString())).append("</h4><p>")
                        .append(escape(question.get("answer").getAsString())).append("</p>");
            }
        }
        return body.length() == 0 ? Reply.status(404, "no such help category") : page(title, body.toString());
    }

    // the app writes the ids as it parsed them from JSON, e.g. "1.0" for 1: compared as numbers
    private static boolean sameId(String asked, String id) {
        try {
            return Double.parseDouble(asked.trim()) == Double.parseDouble(id);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private Reply feedback(Request r) {
        String content = Pictures.decode(r.get("content"));
        if (content.trim().isEmpty() || server.accounts.find(r.get("userName")) == null) {
            return Reply.status(400, "no content or no such user");
        }
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("userName", r.get("userName"));
        entry.put("content", content);
        feedback.add(entry);
        StandInServer.LOG.info("feedback from " + r.get("userName") + ": " + content);
        return Reply.text("OK");
    }

    // "OK" when kept; 400 when this user already complained about the same target
    private Reply addComplaint(Request r) {
        if (server.accounts.find(r.get("userName")) == null || r.get("ctId").isEmpty()) {
            return Reply.status(403, "no such user or no complaint type");
        }
        String key = String.join("\n", r.get("userName"), r.get("respondent"), r.get("type"), r.get("groupName"));
        if (!complaints.add(key)) {
            return Reply.status(400, "already complained");
        }
        StandInServer.LOG.info("complaint from " + r.get("userName") + " about " + r.get("respondent") + " " + r.get("groupName")
                + ": type " + r.get("ctId") + "/" + r.get("cdId"));
        return Reply.text("OK");
    }

    private Reply keep(Request r, List<Map<String, String>> list, String what, String... fields) {
        Map<String, String> entry = new LinkedHashMap<>();
        for (String field : fields) {
            entry.put(field, r.get(field));
        }
        list.add(entry);
        StandInServer.LOG.info(what + ": " + entry);
        return Reply.text("OK");
    }
}
