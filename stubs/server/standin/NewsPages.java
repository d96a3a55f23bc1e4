// Part of the stand-in server (StandIn): renders the article data file into the five news sites' own list pages,
// next pages (JSON / JSONP) and article pages, computed from the data and the request's page, size and callback.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every site's list pages, JSON or JSONP pages and article pages are built from one tab-separated
 * data file, so all five sites show the same articles with the same ids, titles, sources and
 * paragraphs, wrapped only in each site's own markup and field names; the real sites each serve
 * their own separate news.
 */
class NewsPages {
    static class Article {
        String id, list, source, title;
        boolean pic;
        String[] paras;
    }

    private static final int SINA_PAGE = 6, IFENG_PAGE = 10, XINHUA_PAGE = 12;
    private final Map<String, Article> byId = new LinkedHashMap<>();
    private final List<Article> all;

    NewsPages(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            Article a = new Article();
            a.id = f[0];
            a.list = f[1];
            a.pic = f[2].equals("1");
            a.source = f[3];
            a.title = f[4];
            a.paras = Arrays.copyOfRange(f, 5, f.length);
            byId.put(a.id, a);
        }
        all = new ArrayList<>(byId.values());
    }

    Article find(String id) {
        return byId.get(id);
    }

    // The page body for a request, or null for 404.
    String render(String host, String path, Map<String, String> q) {
        Matcher m;
        switch (host) {
            case "news.sina.cn":
                if ((m = match("/detail-(\\d+)\\.d\\.html", path)) != null) {
                    return sinaArticle(find(m.group(1)));
                }
                return path.equals("/gn") || path.equals("/gj") || path.equals("/") ? sinaList(list(path.substring(1))) : null;
            case "interface.sina.cn":
                if (!path.equals("/wap_api/layout_col.d.json")) {
                    return null;
                }
                String col = q.get("col");
                return sinaJson(list("56261".equals(col) ? "gn" : "56262".equals(col) ? "gj" : ""), num(q, "page"));
            case "w.huanqiu.com":
                if ((m = match("/r/(\\d+)\\.html", path)) != null) {
                    return huanqiuArticle(find(m.group(1)));
                }
                return path.equals("/apps/huanqiu/mindex.php") ? q.get("callback") + "(" + huanqiuList() + ")" : null;
            case "v2.sohu.com":
                return path.startsWith("/integration-api/mix/region/") ? sohuJson(num(q, "page"), num(q, "size")) : null;
            case "m.sohu.com":
                return (m = match("/a/(\\d+)", path)) != null ? sohuArticle(find(m.group(1))) : null;
            case "inews.ifeng.com":
                if ((m = match("/c/(\\d+)", path)) != null) {
                    return ifengArticle(find(m.group(1)));
                }
                return path.equals("/") ? ifengList() : null;
            case "shankapi.ifeng.com":
                m = match("/shanklist/_/getColumnInfo/_/[^/]*/([^/]*)/\\d+/(\\d+)/[^/]*/(\\w+)", path);
                return m == null ? null : m.group(3) + "(" + ifengJson(m.group(1), Integer.parseInt(m.group(2))) + ")";
            case "m.xinhuanet.com":
                if ((m = match("/politics/c_(\\d+)\\.htm", path)) != null) {
                    return xinhuaArticle(find(m.group(1)));
                }
                return path.equals("/politics/index.htm") ? xinhuaList() : null;
            case "qc.wa.news.cn":
                if (!path.equals("/nodeart/list")) {
                    return null;
                }
                int cnt = num(q, "cnt");
                return q.get("callback") + "(" + xinhuaJson(slice(all, (num(q, "pgnum") - 1) * cnt, cnt)) + ")";
            default:
                return null;
        }
    }

    // Sina: the list page is the feed's head (page 0); the JSON page n continues after it.
    private String sinaList(List<Article> l) {
        StringBuilder b = new StringBuilder();
        for (Article a : slice(l, 0, SINA_PAGE)) {
            b.append("<a class=\"f_card m_f_a\" href=\"").append(sinaUrl(a)).append("\">");
            if (a.pic) {
                b.append("<img class=\"img_width\" data-src=\"//news.sina.cn/pic/").append(a.id).append(".png\">");
            }
            b.append("<h2>").append(a.title).append("</h2><cite class=\"m_f_con_add\">").append(a.source).append("</cite></a>");
        }
        return page(b.toString());
    }

    private String sinaJson(List<Article> l, int page) {
        List<String> items = new ArrayList<>();
        for (Article a : slice(l, page * SINA_PAGE, SINA_PAGE)) {
            String pics = a.pic ? obj("imgurl", q("https://news.sina.cn/pic/" + a.id + ".png")) : "";
            items.add(obj("title", q(a.title), "URL", q(sinaUrl(a)), "source", q(a.source), "allPics", obj("pics", "[" + pics + "]")));
        }
        return obj("result", obj("data", obj("list", arr(items))));
    }

    private String sinaArticle(Article a) {
        return a == null ? null : page("<h1>" + a.title + "</h1><section class=\"art_pic_card art_content\">"
                + (a.pic ? "<img class=\"art_img\" data-src=\"//news.sina.cn/pic/" + a.id + ".png\">" : "")
                + paras(a, "<p class=\"art_p\">") + "</section>");
    }

    private String huanqiuList() {
        List<String> items = new ArrayList<>();
        for (Article a : all) {
            String pics = a.pic ? q("http://w.huanqiu.com/pic/" + a.id + ".png") : "";
            items.add(obj("title", q(a.title), "url", q("http://w.huanqiu.com/r/" + a.id + ".html"), "source", q(a.source), "pic", "[" + pics + "]"));
        }
        return obj("position", arr(items));
    }

    private String huanqiuArticle(Article a) {
        return a == null ? null : page("<h1>" + a.title + "</h1><div class=\"text\">"
                + img(a, "http://w.huanqiu.com/pic/") + paras(a, "<p>") + "</div>");
    }

    private String sohuJson(int page, int size) {
        List<String> items = new ArrayList<>();
        for (Article a : slice(all, (page - 1) * size, size)) {
            String pics = a.pic ? q("//m.sohu.com/pic/" + a.id + ".png") : "";
            items.add(obj("mobileTitle", q(a.title), "url", q("/a/" + a.id), "images", "[" + pics + "]", "authorName", q(a.source)));
        }
        return obj("data", arr(items));
    }

    private String sohuArticle(Article a) {
        return a == null ? null : page("<h1>" + a.title + "</h1><section class=\"article-content\"><div class=\"display-content\">"
                + img(a, "//m.sohu.com/pic/") + paras(a, "<p>") + "</div></section>");
    }

    // Ifeng: the first page in the page's allData script; next pages continue after the last id.
    private String ifengList() {
        String json = obj("isEnd", String.valueOf(all.size() <= IFENG_PAGE), "newsStream", obj("type", q("zx"), "key", q("news")),
                "newsstream", ifengItems(slice(all, 0, IFENG_PAGE)));
        return page("<script>var allData = " + json + ";var adData = {};</script>");
    }

    private String ifengJson(String lastId, int count) {
        int from = all.indexOf(find(lastId)) + 1;
        if (from == 0) {
            from = all.size();
        }
        return obj("data", obj("isEnd", String.valueOf(from + count >= all.size()), "newsstream", ifengItems(slice(all, from, count))));
    }

    private String ifengItems(List<Article> l) {
        List<String> items = new ArrayList<>();
        for (Article a : l) {
            String pics = a.pic ? obj("url", q("http://inews.ifeng.com/pic/" + a.id + ".png")) : "";
            items.add(obj("id", q(a.id), "title", q(a.title), "url", q("http://inews.ifeng.com/c/" + a.id), "source", q(a.source),
                    "thumbnails", obj("image", "[" + pics + "]")));
        }
        return arr(items);
    }

    private String ifengArticle(Article a) {
        if (a == null) {
            return null;
        }
        String content = obj("type", q("text"), "data", q(img(a, "http://inews.ifeng.com/pic/") + paras(a, "<p>")));
        String json = obj("docData", obj("title", q(a.title), "contentData", obj("contentList", "[" + content + "]")));
        return page("<script>var allData = " + json + ";var adData = {};</script>");
    }

    // Xinhua: the list page is page 1 of XINHUA_PAGE; JSONP pages by pgnum and cnt.
    private String xinhuaList() {
        StringBuilder b = new StringBuilder("<ul>");
        for (Article a : slice(all, 0, XINHUA_PAGE)) {
            b.append("<li class=\"thumb-item\">");
            if (a.pic) {
                b.append("<div class=\"thumb-img\"><img src=\"pic/").append(a.id).append(".png\"></div>");
            }
            b.append("<div class=\"thumb-info\"><a href=\"").append(xinhuaUrl(a)).append("\">").append(a.title).append("</a></div></li>");
        }
        return page(b.append("</ul>").toString());
    }

    private String xinhuaJson(List<Article> l) {
        List<String> items = new ArrayList<>();
        for (Article a : l) {
            String pics = a.pic ? q("http://m.xinhuanet.com/pic/" + a.id + ".png") : "";
            items.add(obj("Title", q(a.title), "LinkUrl", q(xinhuaUrl(a)), "allPics", "[" + pics + "]", "SourceName", q(a.source)));
        }
        return obj("data", obj("list", arr(items)));
    }

    private String xinhuaArticle(Article a) {
        return a == null ? null : page("<h1>" + a.title + "</h1><div id=\"p-detail\">" + img(a, "pic/") + paras(a, "<p>") + "</div>");
    }

    private static String sinaUrl(Article a) {
        return "https://news.sina.cn/detail-" + a.id + ".d.html";
    }

    private static String xinhuaUrl(Article a) {
        return "http://m.xinhuanet.com/politics/c_" + a.id + ".htm";
    }

    private List<Article> list(String name) {
        if (name.isEmpty()) {
            return all;
        }
        List<Article> l = new ArrayList<>();
        for (Article a : all) {
            if (a.list.equals(name)) {
                l.add(a);
            }
        }
        return l;
    }

    private static List<Article> slice(List<Article> l, int from, int n) {
        from = Math.max(0, Math.min(from, l.size()));
        return l.subList(from, Math.min(from + Math.max(n, 0), l.size()));
    }

    private static int num(Map<String, String> q, String key) {
        return Integer.parseInt(q.get(key));
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    private static String img(Article a, String prefix) {
        return a.pic ? "<p><img src=\"" + prefix + a.id + ".png\"></p>" : "";
    }

    private static String paras(Article a, String open) {
        StringBuilder b = new StringBuilder();
        for (String p : a.paras) {
            b.append(open).append(p).append("</p>");
        }
        return b.toString();
    }

    // JSON: keys with ready-made values; strings quoted by q() in ASCII (\\u escapes), as the sites' APIs send them.
    private static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i > 0 ? "," : "").append(q(kv[i])).append(':').append(kv[i + 1]);
        }
        return b.append('}').toString();
    }

    private static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\' || c == '/') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
