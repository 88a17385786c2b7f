package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import stubserver.Catalogue.Ed;
import stubserver.Catalogue.Pg;

/**
 * The stub server's files under /files/, generated from the catalogue on first request and kept in memory:
 * one-page PDFs with the page text, PNG covers, page images, thumbnails and icons (java.awt, headless),
 * page texts, the HTML5 page's zip and a few bytes of MP4 for videos.
 */
final class Media {
    record File(String type, byte[] body) {}

    static final int PAGE_W = 600, PAGE_H = 800;
    private static final Map<String, File> CACHE = new ConcurrentHashMap<>();

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** URL paths (after the base) of an edition's files. */
    static String cover(Ed e) { return "/files/" + e.ed + "/" + e.ed + "-capa.png"; }
    static String file(Pg p, String kind, String ext) { return "/files/" + p.ed.ed + "/" + p.ed.ed + "-" + kind + p.number + "." + ext; }
    static String video(Pg p) { return "/files/" + p.ed.ed + "/" + p.ed.ed + "-video" + p.id + ".mp4"; }

    /** The file at path, or null when there is none. */
    static File get(String path) {
        File f = CACHE.get(path);
        if (f == null) {
            f = make(path);
            if (f != null) CACHE.put(path, f);
        }
        return f;
    }

    private static File make(String path) {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("files")) return null;
        String dir = parts[2], name = parts[3];
        switch (dir) {
            case "icons":
                return name.equals("link.png") ? png(icon(false)) : name.equals("video.png") ? png(icon(true)) : null;
            case "news":
                for (Catalogue.News n : Catalogue.NEWS)
                    if (name.equals("news-" + n.id() + ".png")) return png(poster(320, 200, hue(n.category()), n.title()));
                return null;
            case "club":
                for (Catalogue.Card c : Catalogue.CARDS)
                    if (name.equals("card-" + c.id() + ".png")) return png(poster(320, 200, hue(c.id() + 2), c.title(), c.description()));
                return null;
            case "videoteca":
                for (Catalogue.Video v : Catalogue.VIDEOS) {
                    if (name.equals("videoteca-" + v.id() + ".png")) return png(poster(320, 180, hue(v.category() + 4), v.title()));
                    if (name.equals("videoteca-" + v.id() + ".mp4")) return mp4(v.title());
                }
                return null;
            default:
                Ed e = Catalogue.edition(dir);
                if (e == null || !e.ed.equals(dir) || !name.startsWith(e.ed + "-")) return null;
                String rest = name.substring(e.ed.length() + 1);
                if (rest.equals("capa.png")) return png(coverImage(e));
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(p|t|video)(\\d+)\\.(pdf|png|txt|zip|mp4)").matcher(rest);
                if (!m.matches()) return null;
                int n = Integer.parseInt(m.group(2));
                if (m.group(1).equals("video")) {
                    Pg p = e.page(n - e.id * 10);
                    return p != null && p.video && m.group(3).equals("mp4") ? mp4(p.headline) : null;
                }
                Pg p = e.page(n);
                if (p == null) return null;
                switch (m.group(1) + "." + m.group(3)) {
                    case "p.pdf": return new File("application/pdf", pdf(p));
                    case "p.png": return png(pageImage(p, 300, 400));
                    case "t.png": return png(pageImage(p, 120, 160));
                    case "p.txt": return new File("text/plain; charset=utf-8", p.text().getBytes(StandardCharsets.UTF_8));
                    case "p.zip": return p.html5 ? new File("application/zip", zip(p)) : null;
                    default: return null;
                }
        }
    }

    // ---- PDF: one page, Helvetica (WinAnsi), the section, headline, body and a footer drawn as text.

    static byte[] pdf(Pg p) {
        StringBuilder c = new StringBuilder();
        float[] rgb = hue(p.ed.pub.id).getRGBColorComponents(null);
        c.append(String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f rg 0 740 600 60 re f\n", rgb[0], rgb[1], rgb[2]));
        c.append("BT /F2 16 Tf 1 1 1 rg 40 762 Td ").append(pdfStr(p.section.toUpperCase())).append(" Tj ET\n");
        c.append("BT /F2 22 Tf 0 0 0 rg 40 690 Td 28 TL");
        for (String line : wrap(p.headline, 42)) c.append(' ').append(pdfStr(line)).append(" Tj T*");
        c.append(" ET\nBT /F1 12 Tf 0.15 0.15 0.15 rg 40 610 Td 17 TL");
        for (String line : wrap(p.body, 80)) c.append(' ').append(pdfStr(line)).append(" Tj T*");
        c.append(" ET\nBT /F1 12 Tf 0.3 0.3 0.3 rg 40 540 Td ").append(pdfStr("Por " + p.author)).append(" Tj ET\n");
        c.append("BT /F1 9 Tf 0.4 0.4 0.4 rg 40 30 Td ")
            .append(pdfStr(p.ed.pub.titulo + " - " + p.ed.titulo + " - Pág. " + p.number)).append(" Tj ET\n");
        byte[] content = c.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H + "] "
                + "/Resources << /Font << /F1 5 0 R /F2 6 0 R >> >> /Contents 4 0 R >>",
            null,
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n");
            if (objects[i] != null) write(out, objects[i]);
            else {
                write(out, "<< /Length " + content.length + " >>\nstream\n");
                out.writeBytes(content);
                write(out, "\nendstream");
            }
            write(out, "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) x.append(String.format("%010d 00000 n \n", o));
        x.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static String pdfStr(String s) {
        StringBuilder b = new StringBuilder("(");
        for (char ch : s.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') b.append('\\').append(ch);
            else b.append(ch < 32 || ch > 255 ? '?' : ch);
        }
        return b.append(')').toString();
    }

    private static void write(ByteArrayOutputStream out, String s) { out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1)); }

    static List<String> wrap(String s, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : s.split(" ")) {
            if (line.length() > 0 && line.length() + 1 + w.length() > width) { lines.add(line.toString()); line.setLength(0); }
            if (line.length() > 0) line.append(' ');
            line.append(w);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    // ---- Images (PNG). Text is drawn when the machine has fonts; without them only the shapes are drawn.

    static Color hue(int i) {
        Color[] colors = {new Color(0x1E5AA8), new Color(0xA8321E), new Color(0x2E7D32), new Color(0x6A1B9A),
            new Color(0xEF6C00), new Color(0x00838F), new Color(0x5D4037)};
        return colors[Math.floorMod(i - 1, colors.length)];
    }

    private static BufferedImage coverImage(Ed e) {
        BufferedImage img = poster(300, 400, hue(e.pub.id), e.pub.titulo, e.titulo, "Nº " + e.numero);
        Graphics2D g = img.createGraphics();
        g.setColor(e.especial.equals("S") ? new Color(0xFFC107) : Color.WHITE);
        g.fillRect(0, 370, 300, 30);
        g.dispose();
        return img;
    }

    private static BufferedImage pageImage(Pg p, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        double k = w / 300.0;
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(hue(p.ed.pub.id));
        g.fillRect(0, 0, w, (int) (30 * k));
        g.setColor(new Color(0xCCCCCC));
        for (int y = 150; y < 370; y += 14) g.fillRect((int) (20 * k), (int) (y * k), (int) ((y % 70 == 10 ? 180 : 260) * k), Math.max(1, (int) (6 * k)));
        if (p.html5) {
            g.setColor(new Color(0xEF6C00));
            g.setStroke(new BasicStroke((float) (4 * k)));
            g.drawRect((int) (8 * k), (int) (38 * k), w - (int) (16 * k), h - (int) (46 * k));
        }
        text(g, Color.WHITE, (int) (14 * k), (int) (20 * k), (int) (21 * k), w, p.section.toUpperCase());
        text(g, Color.BLACK, (int) (20 * k), (int) (20 * k), (int) (70 * k), w, p.headline);
        g.dispose();
        return img;
    }

    /** A filled picture with lines of text on it. */
    private static BufferedImage poster(int w, int h, Color bg, String... lines) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(bg.brighter());
        g.fillOval(w / 2, h / 3, w, w);
        int y = h / 6 + 10, size = Math.max(12, w / 14);
        for (String line : lines) {
            y = text(g, Color.WHITE, size, w / 12, y, w, line) + size / 2;
            size = Math.max(10, size * 3 / 4);
        }
        g.dispose();
        return img;
    }

    /** Draws s wrapped to the width from (x, y); returns the y after the last line. */
    private static int text(Graphics2D g, Color color, int size, int x, int y, int w, String s) {
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(color);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            String line = "";
            for (String word : (s + " \n").split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (word.equals("\n") || (!line.isEmpty() && g.getFontMetrics().stringWidth(longer) > w - 2 * x)) {
                    g.drawString(line, x, y);
                    y += size * 5 / 4;
                    longer = word;
                }
                line = longer;
            }
        } catch (Throwable noFonts) {
            // A JDK without fonts: the picture keeps its shapes.
        }
        return y;
    }

    private static BufferedImage icon(boolean video) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(video ? new Color(0xD32F2F) : new Color(0x1E5AA8));
        g.fillOval(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        if (video) g.fillPolygon(new Polygon(new int[]{18, 36, 18}, new int[]{13, 24, 35}, 3));
        else {
            g.setStroke(new BasicStroke(5));
            g.drawLine(14, 34, 34, 14);
            g.fillPolygon(new Polygon(new int[]{22, 37, 37}, new int[]{11, 11, 26}, 3));
        }
        g.dispose();
        return img;
    }

    private static File png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new File("image/png", out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- HTML5 page: a zip with index.html (a small tap game with the page's text).

    static byte[] zip(Pg p) {
        String html = "<!DOCTYPE html>\n<html lang=\"pt-BR\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + StubServer.esc(p.headline) + "</title>"
            + "<style>body{font-family:sans-serif;margin:24px}button{font-size:20px;padding:8px 16px}</style></head>\n"
            + "<body><h1>" + StubServer.esc(p.headline) + "</h1><p>" + StubServer.esc(p.body) + "</p>\n"
            + "<p><button id=\"b\">Toque aqui</button> <span id=\"n\">0</span> pontos</p>\n"
            + "<script>var n=0;document.getElementById('b').onclick=function(){document.getElementById('n').textContent=++n;};</script>"
            + "</body></html>\n";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry("index.html"));
                z.write(html.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An ISO base media header (ftyp), a free box with the title and an empty mdat: a few bytes served as video/mp4. */
    static File mp4(String title) {
        byte[] t = title.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(28 + 8 + t.length + 8);
        b.putInt(28).put("ftypisom".getBytes(StandardCharsets.ISO_8859_1)).putInt(0x200)
            .put("isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(8 + t.length).put("free".getBytes(StandardCharsets.ISO_8859_1)).put(t);
        b.putInt(8).put("mdat".getBytes(StandardCharsets.ISO_8859_1));
        return new File("video/mp4", b.array());
    }
}
