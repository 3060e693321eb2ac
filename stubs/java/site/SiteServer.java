package site;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.xml.sax.InputSource;

import site.SiteData.Article;
import site.SiteData.Binary;
import site.SiteData.Comment;
import site.SiteData.Forum;
import site.SiteData.Message;
import site.SiteData.News;
import site.SiteData.Post;
import site.SiteData.Section;
import site.SiteData.Topic;
import site.SiteData.User;

/**
 * A local stand-in for the site, not the site: a loopback HTTP server that answers the app's
 * requests from its own state (SiteData) and changes that state on commands.
 * The app's absolute URLs reach it through the JVM's http.proxyHost/http.proxyPort; it routes by
 * the URL's path and query. Every reply is windows-1251 with status 200, except unknown files.
 */
public final class SiteServer {

    private static final String CP = "windows-1251";
    private static final Charset WIN = Charset.forName(CP);
    private static final String XML = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>";
    private static final String COOKIE = "sid";
    private static final int PAGE = 20;
    private static final String SENT_OK = "Сообщение отправлено";

    private final SiteData mData;
    private final Map<String, String> mSessions = new HashMap<>();
    private final List<Map<String, String>> mCrashReports = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    public SiteServer(Path dataFile) throws IOException {
        this(Files.newInputStream(dataFile));
    }

    public SiteServer(InputStream xml) throws IOException {
        try (InputStream in = xml) {
            mData = load(new InputSource(in));
        }
    }

    private static SiteData load(InputSource in) throws IOException {
        try {
            return SiteData.load(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad site data: " + e, e);
        }
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free one. */
    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) mServer.stop(0);
    }

    // ----- read access for tests -----

    /** The user's messages in one folder (inbox, sent, ark, deleted, tasks), newest first. */
    public synchronized List<Message> folder(String login, String folder) {
        List<Message> list = new ArrayList<>();
        for (Message m : mData.messages) {
            if (m.owner.equalsIgnoreCase(login) && m.folder.equals(folder)) list.add(m);
        }
        list.sort(Comparator.comparingLong((Message m) -> m.date).thenComparingInt(m -> m.id).reversed());
        return list;
    }

    /** Posts of a forum topic, oldest first (empty for an unknown topic). */
    public synchronized List<Post> posts(int tid) {
        Topic t = mData.topic(tid);
        return t == null ? new ArrayList<>() : new ArrayList<>(t.posts);
    }

    /** Comments of an article, oldest first (empty for an unknown article). */
    public synchronized List<Comment> comments(String section, int id) {
        Article a = mData.article(section, id);
        return a == null ? new ArrayList<>() : new ArrayList<>(a.comments);
    }

    /** The user's subscriptions as "section:id:comments" / "section:id:updates". */
    public synchronized Set<String> subscriptions(String login) {
        User u = mData.user(login);
        return u == null ? new LinkedHashSet<>() : new LinkedHashSet<>(u.subscriptions);
    }

    /** Crash reports received, each with its form fields (data, project_id). */
    public synchronized List<Map<String, String>> crashReports() {
        return new ArrayList<>(mCrashReports);
    }

    /** The last requests seen (at most 500), oldest first, as "METHOD URI". */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    // ----- HTTP -----

    private static final class Reply {
        int status = 200;
        String type = "text/xml; charset=windows-1251";
        byte[] body;
        String cookie;

        Reply(String text) {
            body = text.getBytes(WIN);
        }
    }

    private static final class Request {
        String method, path, cookie;
        Map<String, String> params = new HashMap<>();
        String fileName;
        byte[] file;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request rq = parse(ex);
            synchronized (this) {
                mRequests.add(rq.method + " " + ex.getRequestURI());
                if (mRequests.size() > 500) mRequests.remove(0);
                reply = route(rq);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply("Internal error: " + e);
            reply.status = 500;
            reply.type = "text/plain; charset=windows-1251";
        }
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + reply.cookie + "; path=/");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Request parse(HttpExchange ex) throws IOException {
        Request rq = new Request();
        URI uri = ex.getRequestURI();
        rq.method = ex.getRequestMethod();
        rq.path = uri.getRawPath();
        rq.cookie = ex.getRequestHeaders().getFirst("Cookie");
        decodeForm(uri.getRawQuery(), CP, rq.params);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && body.length > 0) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            Matcher charset = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE).matcher(type);
            if (type.startsWith("multipart/form-data") && boundary.find()) {
                decodeMultipart(body, boundary.group(1), rq);
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                String cs = charset.find() ? charset.group(1) : CP;
                decodeForm(new String(body, StandardCharsets.ISO_8859_1), cs, rq.params);
            }
        }
        return rq;
    }

    private static void decodeForm(String form, String charset, Map<String, String> into)
            throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    /** Parts as the app writes them; values are raw windows-1251. */
    private static void decodeMultipart(byte[] body, String boundary, Request rq) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = all.split(Pattern.quote("--" + boundary));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("--")) break;
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (file.find()) {
                rq.fileName = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), WIN);
                rq.file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                rq.params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), WIN));
            }
        }
    }

    private Reply route(Request rq) throws IOException {
        String p = rq.path;
        if (p.endsWith("/errors/report.ashx") && rq.method.equals("POST")) {
            mCrashReports.add(new LinkedHashMap<>(rq.params));
            Reply r = new Reply("OK");
            r.type = "text/plain; charset=windows-1251";
            return r;
        }
        if (p.startsWith("/smart/")) {
            switch (p.substring(7)) {
            case "files.php": return files(rq);
            case "commapi3.php": return comments(rq, false);
            case "commapi2.php": return comments(rq, true);
            case "sapi.php": return search(rq);
            case "mfpod.php": return subscriptions(rq);
            case "newsapi.php": return news();
            case "msgapi.php": return mail(rq);
            case "forumsapi.php": return forum(rq);
            default: break;
            }
        }
        Binary b = mData.binaries.get(p);
        if (b == null) {
            Reply r = new Reply("Not found");
            r.status = 404;
            r.type = "text/plain; charset=windows-1251";
            return r;
        }
        Reply r = new Reply("");
        r.type = b.type;
        r.body = b.bytes;
        return r;
    }

    // ----- session -----

    /**
     * The auth page: malformed XML from its first line (an HTML 4 doctype without a system id), so
     * that XML loaders, strict ones too, fetch it again as HTML.
     */
    private static Reply authPage(String message) {
        Reply r = new Reply("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"
                + "<html><head><title>DV</title></head><body><div id=\"title\">Ошибка авторизации</div>"
                + "<div id=\"message\">" + message + "<br></div></body></html>");
        r.type = "text/html; charset=windows-1251";
        return r;
    }

    private static Reply loginPage() {
        return authPage("Войдите на сайт под своим логином и паролем");
    }

    private static Reply ipLockPage() {
        return authPage("Вы включили блокировку по IP, вход с этого адреса запрещён");
    }

    /** The logged-in user of the request, or null. */
    private User session(Request rq) {
        if (rq.cookie == null) return null;
        for (String c : rq.cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && mSessions.containsKey(kv[1])) {
                return mData.user(mSessions.get(kv[1]));
            }
        }
        return null;
    }

    private boolean online(String login) {
        for (String l : mSessions.values()) {
            if (l.equalsIgnoreCase(login)) return true;
        }
        return false;
    }

    private static Reply text(String root, String text) {
        return new Reply(XML + "<" + root + "><text>" + esc(text) + "</text></" + root + ">");
    }

    // ----- articles -----

    private Reply files(Request rq) {
        Section s = mData.sections.get(rq.params.get("razdel"));
        String op = rq.params.getOrDefault("op", "");
        StringBuilder sb = new StringBuilder(XML).append("<feed>");
        if (s != null && op.equals("25")) {
            long since = now() - num(rq, "d", 72) * 3600L;
            Set<Integer> hidden = new LinkedHashSet<>();
            for (String h : rq.params.getOrDefault("h", "").split(",")) {
                if (!h.trim().isEmpty()) hidden.add(Integer.parseInt(h.trim()));
            }
            List<Article> list = new ArrayList<>();
            for (Article a : s.articles) {
                if (a.date >= since && !hidden.contains(a.cid)) list.add(a);
            }
            list.sort(Comparator.comparingLong((Article a) -> a.date).reversed());
            for (Article a : list.subList(0, Math.min(list.size(), num(rq, "dd", 25)))) {
                sb.append("<begin><id>").append(a.id).append("</id><titles>").append(esc(a.title))
                        .append("</titles><date>").append(a.date).append("</date><comments>")
                        .append(a.comments.size()).append("</comments></begin>");
            }
        } else if (s != null && op.equals("26")) {
            for (SiteData.Category c : s.categories) {
                sb.append("<begin><cid>").append(c.cid).append("</cid><titles>").append(esc(c.title))
                        .append("</titles></begin>");
            }
        } else if (s != null && op.equals("27")) {
            Article a = mData.article(s.name, num(rq, "d", 0));
            if (a != null) {
                // the story goes last, so that loose tags in it cannot swallow the other fields;
                // an article without a story in the data is sent without <story>
                sb.append("<begin><id>").append(a.id).append("</id><cid>").append(a.cid)
                        .append("</cid><catname>").append(esc(categoryName(a))).append("</catname><titles>")
                        .append(esc(a.title)).append("</titles><date>").append(a.date).append("</date><name>")
                        .append(esc(a.author)).append("</name><comments>").append(a.comments.size())
                        .append("</comments><logo>").append(esc(a.logo)).append("</logo><file>")
                        .append(esc(a.file)).append("</file><size>").append(esc(a.size)).append("</size>")
                        .append(a.story.isEmpty() ? "" : "<story>" + a.story + "</story>").append("</begin>");
            }
        }
        return new Reply(sb.append("</feed>").toString());
    }

    private String categoryName(Article a) {
        for (SiteData.Category c : a.section.categories) {
            if (c.cid == a.cid) return c.title;
        }
        return "";
    }

    private Reply comments(Request rq, boolean incremental) {
        Article a = mData.article(rq.params.get("razdel"), num(rq, "lid", 0));
        long from = incremental ? num(rq, "from", 0) : 0;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        StringBuilder sb = new StringBuilder(XML).append("<comments>");
        if (a != null) {
            for (Comment c : a.comments) {
                if (c.date < from && c.editDate < from) continue;
                sb.append("<post id=\"").append(c.id).append("\" author=\"").append(esc(c.author))
                        .append("\" date=\"").append(fmt.format(new Date(c.date * 1000L)))
                        .append("\" editdate=\"").append(c.editDate).append("\"><text>").append(esc(c.text))
                        .append("</text></post>");
            }
        }
        return new Reply(sb.append("</comments>").toString());
    }

    private Reply search(Request rq) {
        Section s = mData.sections.get(rq.params.get("razdel"));
        String q = rq.params.getOrDefault("story", "").toLowerCase(Locale.ROOT).trim();
        StringBuilder sb = new StringBuilder(XML).append("<articles>");
        if (s != null && !q.isEmpty()) {
            for (Article a : s.articles) {
                String hay = (a.title + " " + a.story).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : q.split("\\s+")) all &= hay.contains(w);
                if (!all) continue;
                sb.append("<article id=\"").append(a.id).append("\" cid=\"").append(a.cid)
                        .append("\" catname=\"").append(esc(categoryName(a))).append("\" title=\"")
                        .append(esc(a.title)).append("\" date=\"").append(a.date).append("\" name=\"")
                        .append(esc(a.author)).append("\" comments=\"").append(a.comments.size())
                        .append("\" file=\"").append(esc(a.file)).append("\" size=\"").append(esc(a.size))
                        .append("\"><story>").append(esc(a.story)).append("</story></article>");
            }
        }
        return new Reply(sb.append("</articles>").toString());
    }

    private Reply subscriptions(Request rq) {
        User u = session(rq);
        if (u == null) return loginPage();
        if (u.ipLock) return ipLockPage();
        Article a = mData.article(rq.params.get("razdel"), num(rq, "id", 0));
        String key = rq.params.get("razdel") + ":" + num(rq, "id", 0) + ":";
        switch (rq.params.getOrDefault("op", "")) {
        case "24":
            return new Reply(XML + "<subscribe><item name=\"file_comments\" value=\""
                    + (u.subscriptions.contains(key + "comments") ? 1 : 0) + "\"/><item name=\"file_updates\" value=\""
                    + (u.subscriptions.contains(key + "updates") ? 1 : 0) + "\"/></subscribe>");
        case "9":
            if (a == null) break;
            u.subscriptions.add(key + "comments");
            return text("result", "Вы подписались на комментарии");
        case "6":
            if (a == null) break;
            u.subscriptions.remove(key + "comments");
            return text("result", "Вы отписались от комментариев");
        case "21":
            if (a == null) break;
            u.subscriptions.add(key + "updates");
            return text("result", "Вы подписались на обновления");
        case "20":
            if (a == null) break;
            u.subscriptions.remove(key + "updates");
            return text("result", "Вы отписались от обновлений");
        default:
            return text("result", "Неизвестная команда");
        }
        return text("result", "Файл не найден");
    }

    private Reply news() {
        List<News> list = new ArrayList<>(mData.news);
        list.sort(Comparator.comparingLong((News n) -> n.date).reversed());
        StringBuilder sb = new StringBuilder(XML).append("<feed>");
        for (News n : list) {
            sb.append("<item><name>").append(esc(n.name)).append("</name><data>").append(n.date)
                    .append("</data></item>");
        }
        return new Reply(sb.append("</feed>").toString());
    }

    // ----- mail -----

    private Reply mail(Request rq) throws IOException {
        String a = rq.params.getOrDefault("a", "");
        if (a.equals("36") && rq.method.equals("POST")) {
            User u = mData.user(rq.params.get("login_name"));
            if (u == null || u.password == null || !u.password.equals(rq.params.get("login_password"))) {
                return authPage("Неверный логин или пароль");
            }
            if (u.ipLock) return ipLockPage();
            byte[] b = new byte[12];
            mRandom.nextBytes(b);
            StringBuilder sid = new StringBuilder();
            for (byte x : b) sid.append(String.format("%02x", x));
            mSessions.put(sid.toString(), u.login);
            Reply r = text("auth", "OK");
            r.cookie = sid.toString();
            return r;
        }
        User u = session(rq);
        if (u == null) return loginPage();
        if (u.ipLock) return ipLockPage();
        switch (a) {
        case "36":
            return text("auth", "OK");
        case "":
            return folderList(u, SiteData.FOLDERS.get(Math.min(Math.max(num(rq, "ops", 0), 0), 4)));
        case "6": {
            Message m = message(u, num(rq, "ops", 0));
            if (m == null) return text("error", "Сообщение не найдено");
            return new Reply(XML + "<pm><text>" + esc(m.body.isEmpty() ? "&nbsp;" : m.body)
                    + "</text><doptext></doptext></pm>");
        }
        case "7":
            return command(u, rq.params.getOrDefault("deit", ""), num(rq, "pmid", 0));
        case "8":
            return send(u, rq);
        default:
            return text("result", "Неизвестная команда");
        }
    }

    private Reply folderList(User u, String folder) {
        StringBuilder sb = new StringBuilder(XML).append('<').append(folder).append('>');
        for (Message m : folder(u.login, folder)) {
            sb.append("<message id=\"").append(m.id).append("\" date=\"").append(m.date).append("\" title=\"")
                    .append(esc(m.title)).append("\" userfrom=\"").append(esc(m.from)).append("\" system=\"")
                    .append(m.system).append("\" prioritet=\"").append(m.priority).append("\" otv=\"")
                    .append(m.answered).append("\" attfile=\"").append(m.attachment).append("\" unread=\"")
                    .append(m.unread).append("\" topic=\"").append(m.topic).append("\" file_id=\"")
                    .append(m.fileId).append("\"/>");
        }
        return new Reply(sb.append("</").append(folder).append('>').toString());
    }

    private Message message(User u, int id) {
        for (Message m : mData.messages) {
            if (m.id == id && m.owner.equalsIgnoreCase(u.login)) return m;
        }
        return null;
    }

    private Reply command(User u, String cmd, int pmid) {
        Predicate<Message> which;
        switch (cmd) {
        case "delete": which = m -> true; break;
        case "deletep": which = m -> m.unread == 0; break;
        case "for": which = m -> m.topic > 0; break;
        case "kom": which = m -> m.fileId > 0; break;
        case "blag": which = m -> m.kind.equals("blag"); break;
        case "repa": which = m -> m.kind.equals("repa"); break;
        case "peres": {
            int all = 0, unread = 0;
            for (Message m : folder(u.login, "inbox")) {
                all++;
                unread += m.unread;
            }
            return text("result", "Пересчитано: сообщений " + all + ", непрочитанных " + unread);
        }
        default: which = null;
        }
        if (which != null) {
            // folder-wide commands clear the inbox into the deleted folder
            int n = 0;
            for (Message m : folder(u.login, "inbox")) {
                if (which.test(m)) {
                    moveToDeleted(m);
                    n++;
                }
            }
            return text("result", "Удалено сообщений: " + n);
        }
        Message m = message(u, pmid);
        if (m == null) return text("result", "Сообщение не найдено");
        switch (cmd) {
        case "mark": m.unread = 0; break;
        case "umark": m.unread = 1; break;
        case "task": m.folder = "tasks"; break;
        case "ark": m.folder = "ark"; break;
        case "vostkorz":
            if (m.folder.equals("deleted")) m.folder = m.prevFolder != null ? m.prevFolder : "inbox";
            break;
        case "del":
            if (m.folder.equals("deleted")) mData.messages.remove(m);
            else moveToDeleted(m);
            break;
        case "mail": mData.messages.remove(m); break;
        default: return text("result", "Неизвестная команда");
        }
        return text("result", "Выполнено");
    }

    private static void moveToDeleted(Message m) {
        m.prevFolder = m.folder;
        m.folder = "deleted";
    }

    private Reply send(User u, Request rq) {
        Map<String, String> f = rq.params;
        String text = f.getOrDefault("comments", "").trim();
        if (text.isEmpty()) return text("result", "Введите текст сообщения");
        Message orig = message(u, num(rq, "id", 0));
        if ("1".equals(f.get("komadd")) && num(rq, "topic", 0) > 0) {
            String refusal = addPost(u, mData.topic(num(rq, "topic", 0)), text);
            if (refusal != null) return text("result", refusal);
        } else if ("1".equals(f.get("komadd")) && num(rq, "file_id", 0) > 0) {
            Article a = null;
            for (Section s : mData.sections.values()) {
                if (a == null) a = mData.article(s.name, num(rq, "file_id", 0));
            }
            if (a == null) return text("result", "Файл не найден");
            Comment c = new Comment();
            c.id = mData.nextId();
            c.author = u.login;
            c.date = now();
            c.text = html(text);
            a.comments.add(c);
        } else {
            User to = mData.user(f.get("to"));
            if (to == null) return text("result", "Пользователь " + f.get("to") + " не найден");
            String body = html(text);
            if ("1".equals(f.get("quot")) && orig != null) body = "<blockquote>" + orig.body + "</blockquote>" + body;
            String subj = f.getOrDefault("subj", "");
            if (!subj.startsWith("Re:")) subj = "Re: " + subj;
            Message in = newMessage(to, "inbox", u.login, subj, body);
            in.unread = 1;
            if (rq.file != null) {
                String path = "/files/pm/" + in.id + "/" + URLEncoder.encode(rq.fileName, StandardCharsets.UTF_8).replace("+", "%20");
                Binary b = new Binary();
                b.type = "application/octet-stream";
                b.bytes = rq.file;
                mData.binaries.put(path, b);
                in.attachment = 1;
                in.body += "<p>Файл: <a href=\"http://api.dimonvideo.ru" + path + "\">" + esc(rq.fileName) + "</a></p>";
            }
            if ("1".equals(f.get("outboxcopy"))) {
                Message copy = newMessage(u, "sent", u.login, subj, in.body);
                copy.attachment = in.attachment;
            }
        }
        if (orig != null) {
            orig.answered = 1;
            if ("1".equals(f.get("del"))) moveToDeleted(orig);
        }
        return text("result", SENT_OK);
    }

    private Message newMessage(User owner, String folder, String from, String title, String body) {
        Message m = new Message();
        m.id = mData.nextId();
        m.owner = owner.login;
        m.folder = folder;
        m.from = from;
        m.title = title;
        m.body = body;
        m.date = now();
        mData.messages.add(m);
        return m;
    }

    // ----- forum -----

    private Reply forum(Request rq) {
        String op = rq.params.getOrDefault("op", "");
        User u = session(rq);
        if ((op.equals("18") || op.equals("3") || op.equals("2") || op.equals("40")) && (u == null || u.ipLock)) {
            return u == null ? loginPage() : ipLockPage();
        }
        int min = Math.max(0, num(rq, "min", 0));
        int id = num(rq, "id", 0);
        List<Topic> list = new ArrayList<>();
        switch (op) {
        case "4": return forums();
        case "40": {
            String refusal = addPost(u, mData.topic(num(rq, "t", 0)), rq.params.getOrDefault("post", "").trim());
            return text("result", refusal != null ? refusal : SENT_OK);
        }
        case "6": {
            Topic t = mData.topic(id);
            StringBuilder sb = new StringBuilder(XML).append("<posts>");
            if (t != null) {
                if (min == 0) t.views++;
                if (u != null) u.readMarks.put(t.tid, now());
                for (Post p : page(t.posts, min)) {
                    sb.append("<post id=\"").append(p.id).append("\" author=\"").append(esc(p.author))
                            .append("\" date=\"").append(p.date).append("\" online=\"")
                            .append(online(p.author) ? 1 : 0).append("\"><text>").append(esc(p.text))
                            .append("</text></post>");
                }
            }
            return new Reply(sb.append("</posts>").toString());
        }
        case "55":
            if (mData.topic(id) != null) list.add(mData.topic(id));
            return topicList(list);
        case "5":
            for (Topic t : mData.topics) if (t.forumId == id) list.add(t);
            list.sort(Comparator.comparingInt((Topic t) -> t.pinned).thenComparingLong(SiteServer::lastPost).reversed());
            return topicList(page(list, min));
        case "1": break;
        case "18":
            for (Topic t : mData.topics) if (u.bookmarks.contains(t.tid)) list.add(t);
            break;
        case "3":
            for (Topic t : mData.topics) {
                for (Post p : t.posts) {
                    if (p.author.equalsIgnoreCase(u.login)) {
                        list.add(t);
                        break;
                    }
                }
            }
            break;
        case "2":
            for (Topic t : mData.topics) {
                if (lastPost(t) > u.readMarks.getOrDefault(t.tid, u.visit)) list.add(t);
            }
            break;
        case "22":
            for (Topic t : mData.topics) if (t.posts.size() <= 1) list.add(t);
            break;
        default:
            return text("result", "Неизвестная команда");
        }
        if (op.equals("1")) list.addAll(mData.topics);
        list.sort(Comparator.comparingLong(SiteServer::lastPost).reversed());
        return topicList(page(list, min));
    }

    /** Adds a post by the user; returns the refusal text or null. */
    private String addPost(User u, Topic t, String text) {
        if (t == null) return "Тема не найдена";
        if ("closed".equals(t.state)) return "Тема закрыта, ответить в неё нельзя";
        if (text.isEmpty()) return "Введите текст сообщения";
        Post p = new Post();
        p.id = mData.nextId();
        p.author = u.login;
        p.date = now();
        p.text = html(text);
        t.posts.add(p);
        u.readMarks.put(t.tid, p.date);
        return null;
    }

    private Reply forums() {
        List<Forum> list = new ArrayList<>(mData.forums);
        list.sort(Comparator.comparingInt((Forum f) -> f.parentId).thenComparingInt(f -> f.position));
        StringBuilder sb = new StringBuilder(XML).append("<forums>");
        for (Forum f : list) {
            int topics = 0, posts = 0;
            Topic last = null;
            for (Topic t : mData.topics) {
                if (t.forumId != f.id) continue;
                topics++;
                posts += t.posts.size();
                if (last == null || lastPost(t) > lastPost(last)) last = t;
            }
            sb.append("<forumcat id=\"").append(f.id).append("\" parent_id=\"").append(f.parentId)
                    .append("\" title=\"").append(esc(f.title)).append("\" fdescription=\"")
                    .append(esc(f.description)).append("\" topics=\"").append(topics).append("\" posts=\"")
                    .append(posts).append("\" last_post=\"").append(last == null ? 0 : lastPost(last)).append('"');
            if (last != null && !last.posts.isEmpty()) {
                sb.append(" last_poster_name=\"").append(esc(last.posts.get(last.posts.size() - 1).author))
                        .append("\" last_title=\"").append(esc(last.title)).append('"');
            }
            sb.append(" position=\"").append(f.position).append("\"/>");
        }
        return new Reply(sb.append("</forums>").toString());
    }

    private Reply topicList(List<Topic> list) {
        StringBuilder sb = new StringBuilder(XML).append("<topics>");
        for (Topic t : list) {
            Post first = t.posts.isEmpty() ? null : t.posts.get(0);
            Post last = t.posts.isEmpty() ? null : t.posts.get(t.posts.size() - 1);
            // posts counts the replies, as the app's last page (posts / 20 * 20) expects
            sb.append("<topic tid=\"").append(t.tid).append("\" forum_id=\"").append(t.forumId)
                    .append("\" title=\"").append(esc(t.title)).append("\" description=\"")
                    .append(esc(t.description)).append("\" start_date=\"").append(first == null ? 0 : first.date)
                    .append("\" last_post=\"").append(lastPost(t)).append("\" icon_id=\"").append(t.icon)
                    .append("\" starter_name=\"").append(first == null ? "" : esc(first.author))
                    .append("\" last_poster_name=\"").append(last == null ? "" : esc(last.author))
                    .append("\" posts=\"").append(Math.max(0, t.posts.size() - 1)).append("\" views=\"")
                    .append(t.views).append("\" pinned=\"").append(t.pinned).append("\" poll_state=\"")
                    .append(t.poll).append("\" ogran=\"").append(t.ogran).append("\" state=\"")
                    .append(esc(t.state)).append("\" att=\"").append(t.att).append("\"/>");
        }
        return new Reply(sb.append("</topics>").toString());
    }

    private static long lastPost(Topic t) {
        return t.posts.isEmpty() ? 0 : t.posts.get(t.posts.size() - 1).date;
    }

    private static <T> List<T> page(List<T> list, int min) {
        return min >= list.size() ? new ArrayList<>() : list.subList(min, Math.min(list.size(), min + PAGE));
    }

    // ----- helpers -----

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static int num(Request rq, String name, int def) {
        try {
            return Integer.parseInt(rq.params.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A user's plain text as the HTML the site stores. */
    private static String html(String s) {
        return esc(s).replace("\r\n", "\n").replace("\n", "<br>");
    }

    /** Arguments: data file (default stubs/site-data.xml) and port (default 0 = free); prints the port. */
    public static void main(String[] args) throws Exception {
        SiteServer server = new SiteServer(Paths.get(args.length > 0 ? args[0] : "stubs/site-data.xml"));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getPort());
    }
}
