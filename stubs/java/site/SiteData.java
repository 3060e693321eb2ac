package site;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The state of the local stand-in for the site (not the site and not its data): sections with
 * categories, articles and comments, users with their mail, news, forums with topics and posts,
 * and binary files, loaded from a small XML file (see stubs/site-data.xml).
 */
public final class SiteData {

    public static final List<String> FOLDERS = List.of("inbox", "sent", "ark", "deleted", "tasks");

    public static final class Section {
        public String name;
        public final List<Category> categories = new ArrayList<>();
        public final List<Article> articles = new ArrayList<>();
    }

    public static final class Category {
        public int cid;
        public String title;
    }

    public static final class Article {
        public Section section;
        public int id, cid;
        public long date;
        public String title, author, logo = "", file = "", size = "", story = "";
        public final List<Comment> comments = new ArrayList<>();
    }

    public static final class Comment {
        public int id;
        public long date, editDate;
        public String author, text;
    }

    public static final class User {
        public String login, password;
        public boolean ipLock;
        /** Time before which the user has read every forum topic, unless read marks say otherwise. */
        public long visit;
        public final Set<Integer> bookmarks = new LinkedHashSet<>();
        public final Map<Integer, Long> readMarks = new HashMap<>();
        /** Entries "section:id:comments" and "section:id:updates". */
        public final Set<String> subscriptions = new LinkedHashSet<>();
    }

    public static final class Message {
        public int id;
        public String owner, folder, prevFolder, from, title, body, kind = "";
        public long date;
        public int system, priority = 2, answered, attachment, unread, topic, fileId;
    }

    public static final class News {
        public long date;
        public String name;
    }

    public static final class Forum {
        public int id, parentId, position;
        public String title, description;
    }

    public static final class Topic {
        public int tid, forumId, icon, pinned, ogran, poll, att, views;
        public String title, description, state;
        public final List<Post> posts = new ArrayList<>();
    }

    public static final class Post {
        public int id;
        public long date;
        public String author, text;
    }

    public static final class Binary {
        public String type;
        public byte[] bytes;
    }

    public final Map<String, Section> sections = new LinkedHashMap<>();
    /** Keyed by lower-case login. */
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<News> news = new ArrayList<>();
    public final List<Forum> forums = new ArrayList<>();
    public final List<Topic> topics = new ArrayList<>();
    /** Keyed by URL path. */
    public final Map<String, Binary> binaries = new HashMap<>();

    private int mLastId;

    /** Returns an id above every id in the data (messages, comments and posts share the counter). */
    int nextId() {
        return ++mLastId;
    }

    User user(String login) {
        return login == null ? null : users.get(login.toLowerCase(Locale.ROOT));
    }

    Article article(String section, int id) {
        Section s = sections.get(section);
        if (s != null) {
            for (Article a : s.articles) {
                if (a.id == id) return a;
            }
        }
        return null;
    }

    Topic topic(int tid) {
        for (Topic t : topics) {
            if (t.tid == tid) return t;
        }
        return null;
    }

    static SiteData load(InputSource in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setCoalescing(true);
        Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
        long now = System.currentTimeMillis() / 1000L;
        SiteData d = new SiteData();
        for (Element e : children(root, null)) {
            switch (e.getTagName()) {
            case "section": d.loadSection(e, now); break;
            case "user": d.loadUser(e, now); break;
            case "news": {
                News n = new News();
                n.date = time(e, now);
                n.name = e.getTextContent().trim();
                d.news.add(n);
                break;
            }
            case "forum": d.loadForum(e, -1, now); break;
            case "binary": {
                Binary b = new Binary();
                b.type = attr(e, "type", "application/octet-stream");
                b.bytes = e.hasAttribute("base64") ? Base64.getMimeDecoder().decode(e.getAttribute("base64"))
                        : e.getTextContent().getBytes("windows-1251");
                d.binaries.put(e.getAttribute("path"), b);
                break;
            }
            default: throw new IllegalArgumentException("Unknown element <" + e.getTagName() + ">");
            }
        }
        return d;
    }

    private void loadSection(Element e, long now) {
        Section s = new Section();
        s.name = e.getAttribute("name");
        for (Element c : children(e, "category")) {
            Category cat = new Category();
            cat.cid = num(c, "cid", 0);
            cat.title = c.getAttribute("title");
            s.categories.add(cat);
        }
        for (Element ae : children(e, "article")) {
            Article a = new Article();
            a.section = s;
            a.id = num(ae, "id", 0);
            a.cid = num(ae, "cid", 0);
            a.date = time(ae, now);
            a.title = ae.getAttribute("title");
            a.author = ae.getAttribute("author");
            a.logo = ae.getAttribute("logo");
            a.file = ae.getAttribute("file");
            a.size = ae.getAttribute("size");
            for (Element st : children(ae, "story")) a.story = st.getTextContent().trim();
            for (Element ce : children(ae, "comment")) {
                Comment c = new Comment();
                c.id = seen(num(ce, "id", 0));
                c.author = ce.getAttribute("author");
                c.date = time(ce, now);
                c.editDate = ce.hasAttribute("editdate") ? time(ce, "editdate", now) : 0;
                c.text = ce.getTextContent().trim();
                a.comments.add(c);
            }
            s.articles.add(a);
        }
        sections.put(s.name, s);
    }

    private void loadUser(Element e, long now) {
        User u = new User();
        u.login = e.getAttribute("login");
        u.password = e.hasAttribute("password") ? e.getAttribute("password") : null;
        u.ipLock = num(e, "iplock", 0) == 1;
        u.visit = e.hasAttribute("visit") ? time(e, "visit", now) : 0;
        for (String b : e.getAttribute("bookmarks").split(",")) {
            if (!b.trim().isEmpty()) u.bookmarks.add(Integer.parseInt(b.trim()));
        }
        for (Element s : children(e, "subscription")) {
            u.subscriptions.add(s.getAttribute("section") + ":" + s.getAttribute("id") + ":" + s.getAttribute("kind"));
        }
        for (Element me : children(e, "message")) {
            Message m = new Message();
            m.owner = u.login;
            m.id = seen(num(me, "id", 0));
            m.folder = attr(me, "folder", "inbox");
            if (!FOLDERS.contains(m.folder)) throw new IllegalArgumentException("Unknown folder " + m.folder);
            m.from = attr(me, "from", u.login);
            m.title = me.getAttribute("title");
            m.date = time(me, now);
            m.system = num(me, "system", 0);
            m.priority = num(me, "prioritet", 2);
            m.answered = num(me, "otv", 0);
            m.attachment = num(me, "attfile", 0);
            m.unread = num(me, "unread", 0);
            m.topic = num(me, "topic", 0);
            m.fileId = num(me, "file_id", 0);
            m.kind = me.getAttribute("kind");
            m.body = me.getTextContent().trim();
            messages.add(m);
        }
        users.put(u.login.toLowerCase(Locale.ROOT), u);
    }

    private void loadForum(Element e, int parentId, long now) {
        Forum f = new Forum();
        f.id = num(e, "id", 0);
        f.parentId = parentId;
        f.position = num(e, "position", forums.size() + 1);
        f.title = e.getAttribute("title");
        f.description = e.getAttribute("description");
        forums.add(f);
        for (Element te : children(e, "topic")) {
            Topic t = new Topic();
            t.tid = num(te, "tid", 0);
            t.forumId = f.id;
            t.title = te.getAttribute("title");
            t.description = te.getAttribute("description");
            t.state = attr(te, "state", "open");
            t.icon = num(te, "icon_id", 0);
            t.pinned = num(te, "pinned", 0);
            t.ogran = num(te, "ogran", 0);
            t.poll = num(te, "poll_state", 0);
            t.att = num(te, "att", 0);
            t.views = num(te, "views", 0);
            for (Element pe : children(te, "post")) {
                Post p = new Post();
                p.id = seen(num(pe, "id", 0));
                p.author = pe.getAttribute("author");
                p.date = time(pe, now);
                p.text = pe.getTextContent().trim();
                t.posts.add(p);
            }
            topics.add(t);
        }
        for (Element sub : children(e, "forum")) {
            loadForum(sub, f.id, now);
        }
    }

    private int seen(int id) {
        mLastId = Math.max(mLastId, id);
        return id;
    }

    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String attr(Element e, String name, String def) {
        return e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    private static int num(Element e, String name, int def) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : def;
    }

    /** The element's time: date="Unix seconds" or ago="N", "Ns", "Nm", "Nh", "Nd" before now. */
    private static long time(Element e, long now) {
        if (e.hasAttribute("ago")) return now - duration(e.getAttribute("ago"));
        return e.hasAttribute("date") ? Long.parseLong(e.getAttribute("date").trim()) : now;
    }

    /** A time attribute given as Unix seconds or as "-N[smhd]" (that long before now). */
    private static long time(Element e, String name, long now) {
        String v = e.getAttribute(name).trim();
        return v.startsWith("-") ? now - duration(v.substring(1)) : Long.parseLong(v);
    }

    private static long duration(String v) {
        v = v.trim();
        char unit = v.charAt(v.length() - 1);
        long mult = unit == 'd' ? 86400 : unit == 'h' ? 3600 : unit == 'm' ? 60 : 1;
        return Long.parseLong(Character.isDigit(unit) ? v : v.substring(0, v.length() - 1)) * mult;
    }
}
