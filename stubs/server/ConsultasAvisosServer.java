/*
 * Replacement for the app's PHP server, movil/home/server/consultasAvisos.php: a small
 * in-memory server on the JDK's com.sun.net.httpserver, on a free local port. It answers the
 * queries that the app sends (consulta=categorias, ultimos, categoria, aviso, publicaaviso),
 * keeps published ads with their photos and serves the image files under its root. The seed
 * listings come from avisos.tsv beside this file, their photos from the PNG files here.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ConsultasAvisosServer {

    static final String PATH = "/movil/home/server/consultasAvisos.php";
    static final Path DATA = Path.of("stubs", "server");
    static final String PLACEHOLDER = "sinfoto.png";
    // id, orden, categoria, subcategoria
    static final String[][] CATEGORIES = {
        {"1", "1", "Inmuebles", "Venta y arriendo"},
        {"2", "2", "Vehículos", "Carros y motos"},
        {"4", "3", "Empleos", "Ofertas"},
        {"5", "4", "Servicios", "Hogar y empresa"},
        {"8", "5", "Varios", "Otros artículos"},
    };

    public record Ad(int id, String catId, String date, String title, String description,
                     String price, String phone, String contact, List<String> photos) {}

    public final List<Ad> ads = new ArrayList<>();
    // Image files under fotos/, by file name
    final Map<String, byte[]> photos = new HashMap<>();
    HttpServer http;

    public static ConsultasAvisosServer start() throws IOException {
        ConsultasAvisosServer server = new ConsultasAvisosServer();
        server.photos.put(PLACEHOLDER, Files.readAllBytes(DATA.resolve(PLACEHOLDER)));
        for (String line : Files.readAllLines(DATA.resolve("avisos.tsv"), UTF_8)) {
            String[] f = line.split("\t", -1);
            List<byte[]> files = new ArrayList<>();
            for (String name : f[7].split(",")) {
                if (!name.isEmpty()) {
                    files.add(Files.readAllBytes(DATA.resolve(name)));
                }
            }
            server.store(f[0], f[1], f[2], f[3], f[4], f[5], f[6], files, "png");
        }
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    synchronized void store(String catId, String date, String title, String description, String price,
                            String phone, String contact, List<byte[]> files, String extension) {
        int id = ads.size() + 1;
        List<String> names = new ArrayList<>();
        for (byte[] file : files) {
            String name = id + "_" + (names.size() + 1) + "." + extension;
            photos.put(name, file);
            names.add(name);
        }
        ads.add(new Ad(id, catId, date, title, description, price, phone, contact, names));
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals(PATH)) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            byte[] request = exchange.getRequestBody().readAllBytes();
            try {
                body = answer(query, request, exchange.getRequestHeaders().getFirst("Content-Type")).toString().getBytes(UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (path.startsWith("/fotos/") && photos.containsKey(path.substring(7))) {
            body = photos.get(path.substring(7));
            exchange.getResponseHeaders().set("Content-Type", "image/" + path.substring(path.lastIndexOf('.') + 1));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized JSONArray answer(Map<String, String> query, byte[] request, String contentType) throws JSONException {
        String consulta = query.getOrDefault("consulta", "");
        JSONArray result = new JSONArray().put(new JSONObject().put("mensaje", "ok"));
        switch (consulta) {
            case "categorias":
                for (String[] c : CATEGORIES) {
                    result.put(new JSONObject().put("id", c[0]).put("orden", c[1]).put("categoria", c[2]).put("subcategoria", c[3]));
                }
                return result;
            case "ultimos":
            case "categoria":
            case "aviso":
                String categoria = query.getOrDefault("categoria", "0");
                for (int i = ads.size() - 1; i >= 0; i--) {
                    Ad ad = ads.get(i);
                    boolean wanted = consulta.equals("ultimos")
                            || consulta.equals("categoria") && (categoria.equals("0") || categoria.equals(ad.catId()))
                            || consulta.equals("aviso") && query.getOrDefault("id", "").equals(String.valueOf(ad.id()));
                    if (wanted) {
                        result.put(listing(ad));
                    }
                }
                return result;
            case "publicaaviso":
                return publish(request, contentType);
            default:
                return new JSONArray().put(new JSONObject().put("mensaje", "Consulta desconocida"));
        }
    }

    JSONObject image(String file) throws JSONException {
        int dot = file.lastIndexOf('.');
        return new JSONObject().put("carpeta", "fotos/").put("imagen", file.substring(0, dot)).put("extension", file.substring(dot + 1));
    }

    JSONObject listing(Ad ad) throws JSONException {
        JSONObject item = image(ad.photos().isEmpty() ? PLACEHOLDER : ad.photos().get(0));
        item.put("id", String.valueOf(ad.id())).put("titulo", ad.title()).put("descripcion", ad.description())
                .put("fecha", ad.date()).put("precio", ad.price()).put("telefono", ad.phone());
        JSONArray fotos = new JSONArray();
        for (String photo : ad.photos()) {
            fotos.put(image(photo));
        }
        return item.put("fotos", fotos);
    }

    // Reads the multipart form as the app writes it: its text fields are UTF-8, its photos[] parts files
    JSONArray publish(byte[] request, String contentType) throws JSONException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String> fields = new HashMap<>();
        List<byte[]> files = new ArrayList<>();
        String extension = "png";
        for (String part : new String(request, ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            Matcher filename = Pattern.compile("filename=\"[^\"]*\\.(\\w+)\"").matcher(part.substring(0, headerEnd));
            if (filename.find()) {
                extension = filename.group(1).toLowerCase();
                // The file ends at the line break before the next boundary
                files.add(content.substring(0, content.length() - 2).getBytes(ISO_8859_1));
            } else {
                fields.put(name.group(1), new String(content.getBytes(ISO_8859_1), UTF_8).trim());
            }
        }
        String title = fields.getOrDefault("title[es_ES]", "");
        String catId = fields.getOrDefault("catId", "");
        String reason = title.isEmpty() ? "El aviso no tiene título"
                : Arrays.stream(CATEGORIES).noneMatch(c -> c[0].equals(catId)) ? "La categoría no existe" : null;
        if (reason == null) {
            store(catId, LocalDate.now().toString(), title, fields.getOrDefault("description[es_ES]", ""),
                    fields.getOrDefault("price", ""), fields.getOrDefault("telefono", ""),
                    fields.getOrDefault("contacto", ""), files, extension);
            reason = "Your listing has been published";
        }
        return new JSONArray().put(new JSONObject().put("mensaje", reason));
    }
}
