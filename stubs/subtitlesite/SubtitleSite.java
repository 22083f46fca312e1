// Stand-in for the subtitle site: a small HTTP server on this machine that answers the app's
// protocol (shared/design.md) from a small catalog of its own, computing each answer from the request.
package subtitlesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SubtitleSite {

    static final String[][] LANGUAGES = {{"English", "eng"}, {"French", "fre"}, {"German", "ger"}, {"Dutch", "dut"}};
    /** id, name, and for an episode its series id, season, number and title. */
    static final String[][] TITLES = {
            {"101", "Winter Harbour"},
            {"102", "Winter Harbour Returns"},
            {"200", "Harbour Watch"},
            {"201", "Pilot", "200", "1", "1"},
            {"202", "Low Tide", "200", "1", "2"}};
    /** subtitle id, title id, language code, release name, downloads. */
    static final String[][] SUBTITLES = {
            {"1001", "101", "eng", "Winter.Harbour.2019.720p", "1520"},
            {"1002", "101", "fre", "Winter.Harbour.2019.FR", "310"},
            {"1003", "102", "eng", "Winter.Harbour.Returns.2021", "870"},
            {"1004", "201", "eng", "Harbour.Watch.S01E01", "400"},
            {"1005", "201", "fre", "Harbour.Watch.S01E01.FR", "95"},
            {"1006", "202", "eng", "Harbour.Watch.S01E02", "380"},
            {"1007", "202", "fre", "Harbour.Watch.S01E02.FR", "88"}};

    static final Pattern SEARCH = Pattern.compile("/en/s?search/sublanguageid-([^/]*)/idmovie-([^/]*)");
    static final Pattern DOWNLOAD = Pattern.compile("/en/download/sub/([^/]*)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Subtitle site stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the site on this machine's loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body;
                try {
                    body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream output = exchange.getResponseBody();
                    output.write(body);
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static byte[] answer(String path, String query) throws IOException, JSONException {
        Matcher search = SEARCH.matcher(path);
        Matcher download = DOWNLOAD.matcher(path);
        if (path.equals("/")) {
            return "up".getBytes("UTF-8");
        } else if (path.equals("/languages")) {
            JSONObject languages = new JSONObject();
            for (String[] language : LANGUAGES) {
                languages.put(language[0], language[1]);
            }
            return languages.toString().getBytes("UTF-8");
        } else if (path.equals("/suggest")) {
            String text = param(query, "MovieName").toLowerCase();
            JSONArray titles = new JSONArray();
            for (String[] title : TITLES) {
                if (title.length == 2 && title[1].toLowerCase().contains(text)) {
                    titles.put(new JSONObject().put("id", title[0]).put("name", title[1]));
                }
            }
            return titles.toString().getBytes("UTF-8");
        } else if (search.matches()) {
            return rows(search.group(1), search.group(2)).toString().getBytes("UTF-8");
        } else if (download.matches()) {
            for (String[] subtitle : SUBTITLES) {
                if (subtitle[0].equals(download.group(1))) {
                    return zip(subtitle);
                }
            }
        }
        return null;
    }

    /** A series' episodes, or else the subtitles of a film or an episode in that language. */
    static JSONObject rows(String language, String id) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String[] episode : TITLES) {
            if (episode.length > 2 && episode[2].equals(id)) {
                rows.put(row("Season " + episode[3] + "\nEpisode " + episode[4] + " - " + episode[1], "", "",
                        "/en/ssearch/sublanguageid-" + language + "/idmovie-" + episode[0]));
            }
        }
        if (rows.length() > 0) {
            return new JSONObject().put("type", "Series").put("rows", rows);
        }
        for (String[] subtitle : SUBTITLES) {
            if (subtitle[1].equals(id) && subtitle[2].equals(language)) {
                rows.put(row(subtitle[3], subtitle[3], subtitle[4], "/en/download/sub/" + subtitle[0]).put("type", "srt")
                        .put("numOfCds", "1"));
            }
        }
        return new JSONObject().put("type", "Movie").put("rows", rows);
    }

    static JSONObject row(String name, String actualName, String count, String link) throws JSONException {
        return new JSONObject().put("name", name).put("actualName", actualName).put("count", count)
                .put("downloadLink", link);
    }

    /** A zip holding the subtitle's file, named after its release. */
    static byte[] zip(String[] subtitle) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(subtitle[3] + ".srt"));
        zip.write(text(subtitle).getBytes("UTF-8"));
        zip.close();
        return bytes.toByteArray();
    }

    static String text(String[] subtitle) {
        return "1\n00:00:01,000 --> 00:00:04,000\n" + subtitle[3] + " (" + subtitle[2] + ")\n";
    }

    static String param(String query, String name) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }
}
