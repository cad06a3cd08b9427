import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's placeholder data set into the jar root folder given as the argument: the
 * language files, the sprite and sound paks and the level files. Run from the project root with
 * {@code java tools/DataGenerator.java src/main/resources}.
 *
 * The art is flat colour: one colour per kind of thing, tiles per world, text drawn with the
 * JDK's Dialog font. PNGs are encoded here, so every run gives the same bytes on one machine
 * (the glyphs depend on the fonts the JDK finds).
 *
 * Formats, as read by the game: paks by ResourceFile, sprites by Sprite, texts by
 * LocalizedStrings, levels by Scene.loadMap. All numbers are big-endian except the UTF-16LE
 * texts and the little-endian WAV headers.
 */
public final class DataGenerator {
    // World units: a tile is 256, a pixel 8. Ground actors stand at row 13, nodes sit on it.
    static final int GROUND_Y = 13 * 256 + 63;
    static final int NODE_Y = 13 * 256 - 1;

    static File outDir;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        outDir = new File(args.length > 0 ? args[0] : "src/main/resources");
        outDir.mkdirs();
        writeTexts();
        writeSplashMenuGeneric();
        writeGameGeneric();
        writeWorlds();
        writeLevels();
    }

    // ---------------------------------------------------------------- byte helpers

    /** Big-endian byte buffer; b() writes the low 8 bits of each value. */
    static final class Buf extends ByteArrayOutputStream {
        Buf b(int... v) {
            for (int x : v) {
                write(x);
            }
            return this;
        }

        Buf s(int v) {
            return b(v >> 8, v);
        }

        Buf i(int v) {
            return b(v >> 24, v >> 16, v >> 8, v);
        }

        Buf le(int v, int n) {
            for (int k = 0; k < n; k++) {
                write(v >> (k << 3));
            }
            return this;
        }

        Buf a(byte[] d) {
            write(d, 0, d.length);
            return this;
        }

        Buf a(String ascii) {
            for (int k = 0; k < ascii.length(); k++) {
                write(ascii.charAt(k));
            }
            return this;
        }
    }

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(outDir, name))) {
            f.write(data);
        }
        System.out.println(name + ": " + data.length + " bytes");
    }

    // ---------------------------------------------------------------- images

    static BufferedImage img(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage fill(BufferedImage im, int x, int y, int w, int h, int rgb) {
        for (int j = Math.max(y, 0); j < y + h && j < im.getHeight(); j++) {
            for (int i = Math.max(x, 0); i < x + w && i < im.getWidth(); i++) {
                im.setRGB(i, j, rgb == 0 ? 0 : 0xFF000000 | rgb);
            }
        }
        return im;
    }

    /** A filled rectangle with a darker one-pixel border. */
    static BufferedImage block(BufferedImage im, int x, int y, int w, int h, int rgb) {
        fill(im, x, y, w, h, dark(rgb));
        return fill(im, x + 1, y + 1, w - 2, h - 2, rgb);
    }

    static int dark(int rgb) {
        return (rgb >> 1 & 0x7F7F7F) | 0x010101;
    }

    static int light(int rgb) {
        return (rgb >> 1 & 0x7F7F7F) + 0x808080;
    }

    /** A triangle arrow in a w x h box; dir 0 = left, 1 = right, 2 = up, 3 = down. */
    static BufferedImage arrow(BufferedImage im, int x, int y, int w, int h, int dir, int rgb) {
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int along = dir < 2 ? (dir == 0 ? i : w - 1 - i) : (dir == 2 ? j : h - 1 - j);
                int across = dir < 2 ? Math.abs(2 * j - h + 1) : Math.abs(2 * i - w + 1);
                int len = dir < 2 ? w : h;
                if (across * len <= along * (dir < 2 ? h : w)) {
                    fill(im, x + i, y + j, 1, 1, rgb);
                }
            }
        }
        return im;
    }

    /** Draws text centred in the image with an AWT font, without antialiasing. */
    static BufferedImage label(BufferedImage im, String s, int size, int rgb) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.DIALOG, Font.BOLD, size));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(new java.awt.Color(rgb));
        g.drawString(s, (im.getWidth() - fm.stringWidth(s) + 1) / 2, (im.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        return im;
    }

    /** A ground actor canvas: a w x h figure above 8 clear rows (the feet sit 8 px into the floor). */
    static BufferedImage figure(int w, int h, int rgb) {
        return block(img(w, h + 8), 0, 0, w, h, rgb);
    }

    /**
     * The PNG of an image as Sprite wants it: IHDR and IDAT only, with no signature and no IEND
     * (the game adds both back).
     */
    static byte[] png(BufferedImage im) {
        int w = im.getWidth();
        int h = im.getHeight();
        byte[] raw = new byte[(w * 4 + 1) * h];
        int p = 0;
        for (int y = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                int c = im.getRGB(x, y);
                raw[p++] = (byte) (c >> 16);
                raw[p++] = (byte) (c >> 8);
                raw[p++] = (byte) c;
                raw[p++] = (byte) (c >>> 24);
            }
        }
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        Buf z = new Buf();
        byte[] tmp = new byte[4096];
        while (!d.finished()) {
            z.write(tmp, 0, d.deflate(tmp));
        }
        d.end();
        Buf o = new Buf();
        pngChunk(o, "IHDR", new Buf().i(w).i(h).b(8, 6, 0, 0, 0).toByteArray());
        pngChunk(o, "IDAT", z.toByteArray());
        return o.toByteArray();
    }

    static void pngChunk(Buf o, String type, byte[] data) {
        Buf t = new Buf().a(type).a(data);
        CRC32 crc = new CRC32();
        crc.update(t.toByteArray());
        o.i(data.length).a(t.toByteArray()).i((int) crc.getValue());
    }

    // ---------------------------------------------------------------- sprites and paks

    /**
     * A sprite as Sprite(InputStream) reads it: frame count, size, header chunks, frames. Frame
     * chunk 2 = signed (x, y) pairs, 4 = the frame's width and height.
     */
    static final class Spr {
        final int w;
        final int h;
        int chunks;
        int frames;
        final Buf head = new Buf();
        final Buf body = new Buf();

        Spr(int w, int h) {
            this.w = w;
            this.h = h;
        }

        Spr chunk(int type, byte[] d) {
            head.b(type);
            if (type < 0) {
                head.s(d.length);
            } else {
                head.b(d.length);
            }
            head.a(d);
            chunks++;
            return this;
        }

        /** Hit box in pixels of the canvas. */
        Spr box(int l, int t, int bw, int bh) {
            return chunk(1, new Buf().b(l, t, bw, bh).toByteArray());
        }

        /** Header pairs: for actors the anchor and the visible size, for fonts space and line height. */
        Spr offs(int... xy) {
            return chunk(2, new Buf().b(xy).toByteArray());
        }

        Spr grid(int cw, int ch) {
            return chunk(3, new Buf().b(cw, ch).toByteArray());
        }

        /** Animation rows (1-based frames, negative = mirrored); key = ticks per cell - 1. */
        Spr tags(int key, int[]... rows) {
            Buf t = new Buf().b(rows.length);
            for (int[] r : rows) {
                t.b(key, r.length).b(r);
            }
            return chunk(-1, t.toByteArray());
        }

        /** A frame with optional pairs and rect; im == null for the cells of a grid sheet. */
        Spr frame(BufferedImage im, int[] pairs, int rw, int rh) {
            body.b(0, 0, (pairs != null ? 1 : 0) + (rw >= 0 ? 1 : 0));
            if (pairs != null) {
                body.b(2, pairs.length).b(pairs);
            }
            if (rw >= 0) {
                body.b(4, 2, rw, rh);
            }
            if (im != null) {
                byte[] p = png(im);
                body.i(p.length).a(p);
            }
            frames++;
            return this;
        }

        Spr frame(BufferedImage im) {
            return frame(im, null, -1, 0);
        }

        Spr frames(BufferedImage... ims) {
            for (BufferedImage im : ims) {
                frame(im);
            }
            return this;
        }

        byte[] bytes() {
            return new Buf().b(frames).s(w).s(h).b(chunks).a(head.toByteArray()).a(body.toByteArray()).toByteArray();
        }
    }

    /** Pak layout: int 0, entry count, then per entry int 0, byte 0, type, length, name, payload. */
    static final class Pak {
        final Buf entries = new Buf();
        int count;

        Pak add(String name, int type, byte[] data) {
            entries.i(0).b(0, type).i(data.length).b(name.length()).a(name).a(data);
            count++;
            return this;
        }

        Pak add(String name, Spr s) {
            return add(name, 1, s.bytes());
        }

        /** Sounds go last: a Player that fails to load aborts the rest of the pak. */
        Pak wav(String name, int... notes) {
            return add(name, 3, wave(notes));
        }

        void save(String name) throws IOException {
            DataGenerator.save(name, new Buf().i(0).i(count).a(entries.toByteArray()).toByteArray());
        }
    }

    /** An 8 kHz 8-bit mono WAV of square-wave notes given as (Hz, ms) pairs; 0 Hz is silence. */
    static byte[] wave(int... notes) {
        Buf pcm = new Buf();
        for (int n = 0; n < notes.length; n += 2) {
            int len = notes[n + 1] * 8;
            for (int t = 0; t < len; t++) {
                int amp = 40 * (len - t) / len;
                pcm.b(notes[n] == 0 ? 128 : 128 + ((t * notes[n] * 2 / 8000 & 1) == 0 ? amp : -amp));
            }
        }
        byte[] d = pcm.toByteArray();
        return new Buf().a("RIFF").le(36 + d.length, 4).a("WAVEfmt ").le(16, 4).le(1, 2).le(1, 2)
                .le(8000, 4).le(8000, 4).le(1, 2).le(8, 2).a("data").le(d.length, 4).a(d).toByteArray();
    }

    // ---------------------------------------------------------------- fonts

    /** The glyph order of GameUtil's character map: glyph g is frame g + 1. */
    static String glyphChars() {
        StringBuilder s = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"/?!'()\u00A1");
        for (char c = 191; c <= 223; c++) {
            s.append(c);
        }
        return s.append("$#-+*").toString();
    }

    /**
     * A grid font: one sheet in frame 0, a type-4 rect (width, height) on every frame (the game
     * advances by width + 1), offsets[0] = (space advance, line height), tag row 0 = frames of
     * the digits 0-9 and ':'. Glyphs get a dark shadow one pixel right and down; digits share
     * one width.
     */
    static Spr font(Font f, int rgb, String chars, int[] digitMap) {
        int n = chars.length();
        BufferedImage probe = img(1, 1);
        Graphics2D pg = probe.createGraphics();
        FontMetrics fm = pg.getFontMetrics(f);
        int base = fm.getAscent() + 2;
        int top = 99;
        int bottom = 0;
        int cw = 0;
        int digitW = 0;
        int[] widths = new int[n];
        BufferedImage[] cells = new BufferedImage[n];
        for (int k = 0; k < n; k++) {
            char c = chars.charAt(k);
            widths[k] = fm.charWidth(c);
            if (c >= '0' && c <= '9') {
                digitW = Math.max(digitW, widths[k]);
            }
            cells[k] = img(widths[k] + 2, base + fm.getDescent() + 2);
            Graphics2D g = cells[k].createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(new java.awt.Color(dark(dark(rgb))));
            g.drawString(String.valueOf(c), 1, base + 1);
            g.setColor(new java.awt.Color(rgb));
            g.drawString(String.valueOf(c), 0, base);
            g.dispose();
            for (int y = 0; y < cells[k].getHeight(); y++) {
                for (int x = 0; x < cells[k].getWidth(); x++) {
                    if (cells[k].getRGB(x, y) != 0) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        for (int k = 0; k < n; k++) {
            if (Character.isDigit(chars.charAt(k))) {
                widths[k] = digitW;
            }
            cw = Math.max(cw, widths[k]);
        }
        // Accents may reach 2 px above the capitals of the first glyph; higher pixels are cut.
        int capTop = cells[0].getHeight();
        for (int y = cells[0].getHeight() - 1; y >= 0; y--) {
            for (int x = 0; x < cells[0].getWidth(); x++) {
                capTop = cells[0].getRGB(x, y) != 0 ? y : capTop;
            }
        }
        top = Math.max(top, capTop - 2);
        int ch = bottom - top + 1;
        int cols = Math.min(n, 17);
        BufferedImage sheet = img(cols * cw, (n + cols - 1) / cols * ch);
        Graphics2D g = sheet.createGraphics();
        for (int k = 0; k < n; k++) {
            int x = k % cols * cw;
            int y = k / cols * ch;
            g.setClip(x, y, widths[k], ch);
            g.drawImage(cells[k], x, y - top, null);
        }
        g.dispose();
        Spr s = new Spr(cw, ch).grid(cw, ch).offs(Math.max(3, fm.charWidth(' ')), ch + 1).tags(0, digitMap);
        for (int k = 0; k < n; k++) {
            s.frame(k == 0 ? sheet : null, null, widths[k], ch);
        }
        return s;
    }

    // ---------------------------------------------------------------- texts

    static final String[] EN = {
        "PLACEHOLDER DATA SET",
        "LOADING...",
        "NO ORIGINAL ASSETS. ALL GRAPHICS, SOUNDS AND TEXTS ARE TEST PLACEHOLDERS.",
        "PLAY", "HELP", "OPTIONS", "QUIT", "RESUME", "PAUSED", "YES", "NO", "QUIT GAME?",
        "SOUND ON", "SOUND OFF", "ABOUT", "VIBRATE ON", "VIBRATE OFF", "CONTINUE", "NEW GAME",
        "LANGUAGE", "USE SOUND?", "MESSAGE",
        "PRESS 5 TO BREAK", "NEED THE RED KEY", "NEED THE BLUE KEY", "NEED THE DECODER",
        "AMMO FULL", "NO GUN FOR THIS AMMO", "CANNOT RELOAD THIS",
        "RED KEY", "BLUE KEY", "DECODER", "HEALTH", "SHIELD", "AMMO", "DATA DISK",
        "RAPID GUN", "BLASTER", "HEAVY GUN", "LASER", "LAUNCHER", "GRENADES",
        "CLEAR THE AREA!", "PRESS 7 TO SWAP",
        "4 OR 6: WALK\\n2: JUMP\\n1 OR 3: JUMP LEFT OR RIGHT\\n8: CROUCH AND BLOCK. IN THE AIR: GROUND POUND"
            + "\\n5: FIRE, USE, BREAK WALLS\\nHOLD 9: THROW A GRENADE\\n7: DRAW, HOLSTER OR SWAP WEAPON"
            + "\\nRIGHT SOFT KEY: PAUSE",
        "WORLD 1", "WORLD 2", "WORLD 3",
        "A TEST LEVEL SET MADE FROM THE GAME CODE ALONE.\\nCLEAR THE BASE AND REACH THE LAST EXIT."
            + "\\nPRESS 5 TO START.",
        "ALL LEVELS CLEARED.\\nTHE END.\\nTHANK YOU FOR TESTING.",
        "VITAL SIGNS LOST!\\nPRESS THE DIGIT SHOWN IN EACH BOX BEFORE TIME RUNS OUT.",
        "UNUSED",
        "STABILISED. BACK TO THE FIGHT!",
        "TOO LATE...",
        "RESTARTING THE LEVEL.",
        "HACKING THE TERMINAL...",
        "ACCESS GRANTED",
        "ACCESS DENIED",
        "MEMORISE THE CODE",
        "ENTER THE CODE:",
        "MESSAGE", "SWITCH", "NOTICE",
        "WELCOME TO THE TEST LEVEL. TRY EVERY KEY AND EVERY ITEM. THE EXIT IS AT THE FAR RIGHT.",
        "THE SWITCH HAS SHUT DOWN THE ROTATING TURRET.",
        "THE ROTATING TURRET IS ACTIVE AGAIN.",
        "REACH THE EXIT BEFORE THE TIMER RUNS OUT, OR THE LEVEL RESTARTS.",
    };

    static final String[] DE = {
        "PLATZHALTER-DATENSATZ",
        "LADE...",
        "KEINE ORIGINALDATEN. ALLE GRAFIKEN, T\u00d6NE UND TEXTE SIND TESTPLATZHALTER.",
        "SPIELEN", "HILFE", "OPTIONEN", "ENDE", "WEITER", "PAUSE", "JA", "NEIN", "SPIEL BEENDEN?",
        "TON AN", "TON AUS", "INFO", "VIBRATION AN", "VIBRATION AUS", "FORTSETZEN", "NEUES SPIEL",
        "SPRACHE", "MIT TON?", "NACHRICHT",
        "MIT 5 ZERSCHLAGEN", "ROTER SCHL\u00dcSSEL FEHLT", "BLAUER SCHL\u00dcSSEL FEHLT", "DECODER FEHLT",
        "MUNITION VOLL", "KEINE WAFFE F\u00dcR DIESE MUNITION", "NICHT NACHLADBAR",
        "ROTER SCHL\u00dcSSEL", "BLAUER SCHL\u00dcSSEL", "DECODER", "GESUNDHEIT", "SCHILD", "MUNITION",
        "DATENDISKETTE",
        "SCHNELLFEUER", "BLASTER", "SCHWERE WAFFE", "LASER", "WERFER", "GRANATEN",
        "BEREICH S\u00c4UBERN!", "MIT 7 TAUSCHEN",
        "4 ODER 6: GEHEN\\n2: SPRINGEN\\n1 ODER 3: SPRUNG NACH LINKS ODER RECHTS\\n8: DUCKEN UND BLOCKEN."
            + " IN DER LUFT: STAMPFEN\\n5: FEUERN, BENUTZEN, W\u00c4NDE ZERSCHLAGEN\\n9 HALTEN: GRANATE WERFEN"
            + "\\n7: WAFFE ZIEHEN, WEGSTECKEN ODER TAUSCHEN\\nRECHTE SOFTTASTE: PAUSE",
        "WELT 1", "WELT 2", "WELT 3",
        "EIN TESTLEVEL, NUR AUS DEM SPIELCODE GEBAUT.\\nR\u00c4UME DIE BASIS UND ERREICHE DEN LETZTEN"
            + " AUSGANG.\\nMIT 5 GEHT ES LOS.",
        "ALLE LEVEL GESCHAFFT.\\nENDE.\\nDANKE F\u00dcRS TESTEN.",
        "KEINE LEBENSZEICHEN!\\nDR\u00dcCKE DIE ZIFFER IN JEDEM FELD, BEVOR DIE ZEIT ABL\u00c4UFT.",
        "UNBENUTZT",
        "STABIL. ZUR\u00dcCK IN DEN KAMPF!",
        "ZU SP\u00c4T...",
        "DAS LEVEL BEGINNT NEU.",
        "TERMINAL WIRD GEHACKT...",
        "ZUGANG GEW\u00c4HRT",
        "ZUGANG VERWEIGERT",
        "CODE MERKEN",
        "CODE EINGEBEN:",
        "NACHRICHT", "SCHALTER", "HINWEIS",
        "WILLKOMMEN IM TESTLEVEL. PROBIERE JEDE TASTE UND JEDEN GEGENSTAND. DER AUSGANG IST GANZ RECHTS.",
        "DER SCHALTER HAT DEN DREHGESCH\u00dcTZTURM ABGESCHALTET.",
        "DER DREHGESCH\u00dcTZTURM IST WIEDER AKTIV.",
        "ERREICHE DEN AUSGANG, BEVOR DIE ZEIT ABL\u00c4UFT, SONST BEGINNT DAS LEVEL NEU.",
    };

    /** UTF-16LE with a byte order mark, CRLF lines: a quoted count, then one quoted string a line. */
    static byte[] textFile(String... strings) {
        Buf b = new Buf().b(0xFF, 0xFE);
        String all = "\"" + strings.length + "\"\r\n";
        for (String s : strings) {
            all += "\"" + s + "\"\r\n";
        }
        for (int k = 0; k < all.length(); k++) {
            b.le(all.charAt(k), 2);
        }
        return b.toByteArray();
    }

    static void writeTexts() throws IOException {
        save("langSetup.txt", textFile("ENGLISH", "en.txt", "DEUTSCH", "de.txt"));
        save("en.txt", textFile(EN));
        save("de.txt", textFile(DE));
    }

    // ---------------------------------------------------------------- small paks

    /** A particle sprite: 17 rows of 6 cells over frames 1 and 2, every tag centred. */
    static Spr particles(int w, int h, int rgb) {
        int[] offs = new int[36];
        int[][] rows = new int[17][];
        for (int k = 0; k < 18; k++) {
            offs[2 * k] = w / 2;
            offs[2 * k + 1] = h / 2;
        }
        for (int k = 0; k < 17; k++) {
            rows[k] = new int[] {1, 1, 1, 2, 2, 2};
        }
        return new Spr(w, h).offs(offs).tags(0, rows).frames(fill(img(w, h), 0, 0, w, h, rgb),
                fill(img(w, h), 0, 0, w, h, dark(rgb)));
    }

    static void writeSplashMenuGeneric() throws IOException {
        // Splash: the logo, outlined by sparks along its frame pairs, then the debris sprite.
        BufferedImage logo = label(block(img(120, 32), 0, 0, 120, 32, 0x203860), "PLACEHOLDER", 12, 0xE0E8FF);
        new Pak().add("S0", new Spr(120, 32).frame(logo, new int[] {0, 0, 119, 0, 119, 31, 0, 31, 0, 0}, -1, 0))
                .add("P0", particles(3, 3, 0xFFD080)).save("splash.pak");

        // Menu: the title logo and the looping title tune.
        BufferedImage title = label(block(img(128, 32), 0, 0, 128, 32, 0x304878), "TEST BUILD", 16, 0xFFFFFF);
        new Pak().add("M0", new Spr(128, 32).frame(title))
                .wav("S0", 523, 150, 659, 150, 784, 150, 1047, 300, 0, 250).save("menu.pak");

        // Fonts and the soft-key / scroll icons.
        String glyphs = glyphChars();
        int[] digits = {27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 39};
        BufferedImage[] icons = new BufferedImage[4];
        for (int k = 0; k < 4; k++) {
            icons[k] = arrow(img(10, 10), 1, 1, 8, 8, new int[] {1, 0, 2, 3}[k], new int[] {0x40E040, 0xE04040, 0xFFFFFF, 0xFFFFFF}[k]);
        }
        new Pak().add("fontBig.s2", font(new Font(Font.DIALOG, Font.BOLD, 11), 0xFFFFFF, glyphs, digits))
                .add("fontSmall.s2", font(new Font(Font.DIALOG, Font.PLAIN, 9), 0xF0F0D0, glyphs, digits))
                .add("fontBigRedNumbers.s2", font(new Font(Font.DIALOG, Font.BOLD, 11), 0xFF3030, "0123456789:",
                        new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}))
                .add("icons.s2", new Spr(10, 10).frames(icons[0], icons[1]).frame(icons[2], new int[] {10, 10}, -1, 0)
                        .frame(icons[3], new int[] {10, 0}, -1, 0))
                .save("generic.pak");
    }

    // ---------------------------------------------------------------- gameGeneric.pak

    /** A ground actor sprite: anchor at the bottom centre, hit box = whole canvas. */
    static Spr actor(BufferedImage first) {
        int w = first.getWidth();
        int h = first.getHeight();
        return new Spr(w, h).box(0, 0, w, h).offs(w / 2, h, w, h);
    }

    /** A platform sprite (elevator, lift, retracting platform): the box top is the riding surface. */
    static Spr platform() {
        return new Spr(32, 8).box(0, 0, 32, 8).offs(16, 0, 32, 8);
    }

    static final int[] WEAPON_COLOURS = {0x909090, 0xFF9020, 0x20D0E0, 0x40C040, 0xE040E0, 0xF0E020};

    static BufferedImage gun(int y, int rgb, boolean big) {
        BufferedImage im = img(16, 40);
        fill(im, big ? 7 : 9, y, big ? 9 : 7, big ? 4 : 3, rgb);
        return fill(im, big ? 7 : 9, y + (big ? 4 : 3), 2, 2, dark(rgb));
    }

    static void writeGameGeneric() throws IOException {
        Pak p = new Pak();
        // G0: breakable-tile markers (side arrow, down arrow).
        p.add("G0", new Spr(16, 16).frames(arrow(img(16, 16), 2, 2, 12, 12, 0, 0xFFE040), arrow(img(16, 16), 2, 2, 12, 12, 3, 0xFFE040)));
        // G1: status icons for red key, blue key, decoder, data disk; row 1 is an empty second layer.
        int[] itemColours = {0xE03030, 0x3050F0, 0xA040E0, 0x20C0D0};
        Spr g1 = new Spr(10, 10).tags(0, new int[] {1, 2, 3, 4}, new int[] {0, 0, 0, 0});
        for (int c : itemColours) {
            g1.frame(block(img(10, 10), 0, 0, 10, 10, c));
        }
        p.add("G1", g1);
        // G2: health bar frame, grenade off/on, bobbing corner icon (its pair places it).
        p.add("G2", new Spr(40, 6).frames(block(img(40, 6), 0, 0, 40, 6, 0x506070), block(img(8, 8), 0, 0, 8, 8, 0x304030),
                block(img(8, 8), 0, 0, 8, 8, 0x60E060)).frame(block(img(10, 10), 0, 0, 10, 10, 0xE0C030), new int[] {12, 12}, -1, 0));
        // G3: weapon icons for slots 0-5.
        Spr g3 = new Spr(24, 12);
        for (int c : WEAPON_COLOURS) {
            g3.frame(fill(block(img(24, 12), 0, 1, 24, 7, c), 2, 7, 5, 5, dark(c)));
        }
        p.add("G3", g3);
        // G4: shield, charged and empty.
        p.add("G4", new Spr(10, 16).frames(block(img(10, 16), 0, 0, 10, 16, 0x60B0FF), block(img(10, 16), 0, 0, 10, 16, 0x203040)));
        // P0-P3: particle layers A (debris, smoke), B (sparks), bullets, muzzle flashes.
        p.add("P0", particles(4, 4, 0xB0B0B0)).add("P1", particles(3, 3, 0xFFF060))
                .add("P2", particles(4, 4, 0xFFFFA0)).add("P3", particles(6, 6, 0xFFA020));

        // A0 player: 12 frames, 27 rows (even = body, odd = arm layer, 26 = weapon per slot).
        int blue = 0x3070E0;
        BufferedImage stand = fill(figure(16, 32, blue), 10, 4, 5, 3, 0xE0F0FF);
        BufferedImage walk = fill(fill(figure(16, 32, blue), 10, 4, 5, 3, 0xE0F0FF), 6, 24, 4, 8, 0);
        BufferedImage crouch = fill(block(img(16, 40), 0, 12, 16, 20, blue), 10, 15, 5, 3, 0xE0F0FF);
        BufferedImage air = fill(block(img(16, 40), 0, 0, 16, 26, light(blue)), 10, 4, 5, 3, 0xE0F0FF);
        BufferedImage hurt = figure(16, 32, 0xF06060);
        Spr a0 = actor(stand).frames(stand, walk, crouch, air, hurt, gun(9, 0x404040, false))
                .frame(gun(19, 0x404040, false), new int[] {0, 10}, -1, 0);
        for (int k = 1; k < 6; k++) {
            a0.frame(gun(8, WEAPON_COLOURS[k], true));
        }
        int[][] rows = {
            {4}, {6}, {1}, {6}, {4}, {6}, {3, 1}, {7, 6}, {1, 2, 1}, {6, 6, 6}, {2, 1, 2, 1, 2}, {0, 0, 0, 0, 0},
            {1, 2}, {6, 6}, {5, 5}, {0, 0}, {1, 1, 1}, {0, 0, 0}, {4}, {0}, {3, 3}, {7, 7}, {3}, {7}, {3}, {7},
            {0, 8, 9, 10, 11, 12},
        };
        p.add("A0", a0.tags(2, rows));
        // A1 barrel, A4 crate (row = PROP3).
        BufferedImage barrel = fill(fill(figure(24, 24, 0xC05A20), 1, 7, 22, 2, 0x803010), 1, 15, 22, 2, 0x803010);
        p.add("A1", actor(barrel).frame(barrel));
        BufferedImage crate = fill(fill(figure(24, 24, 0x9A7040), 11, 1, 2, 22, 0x6A4820), 1, 11, 22, 2, 0x6A4820);
        BufferedImage crate2 = fill(fill(figure(24, 24, 0x7A8A40), 11, 1, 2, 22, 0x4A5A20), 1, 11, 22, 2, 0x4A5A20);
        p.add("A4", actor(crate).tags(0, new int[] {1}, new int[] {2}).frames(crate, crate2));
        // A2 elevator: platform, disabled lamp, enabled lamp.
        p.add("A2", platform().frames(block(img(32, 8), 0, 0, 32, 8, 0x8090A0), fill(img(32, 8), 13, 2, 6, 4, 0xE03030),
                fill(img(32, 8), 13, 2, 6, 4, 0x30E030)));
        // A3 door: 96 px tall, so it cannot be jumped; row 0 enabled, row 1 locked.
        BufferedImage door = fill(figure(16, 96, 0x607888), 3, 44, 10, 3, 0x90A8B8);
        p.add("A3", actor(door).tags(0, new int[] {1}, new int[] {2}).frames(door, fill(figure(16, 96, 0xA04848), 5, 42, 6, 8, 0xFFD040)));
        // A5 pickups, one frame and row per kind 0-12.
        String marks = "HADSCKK12345G";
        int[] kindColours = {0x30C050, 0xB0A060, 0x20C0D0, 0x60B0FF, 0xA040E0, 0x3050F0, 0xE03030, WEAPON_COLOURS[1],
            WEAPON_COLOURS[2], WEAPON_COLOURS[3], WEAPON_COLOURS[4], WEAPON_COLOURS[5], 0x408030};
        Spr a5 = actor(img(16, 24));
        int[][] kinds = new int[13][];
        for (int k = 0; k < 13; k++) {
            kinds[k] = new int[] {k + 1};
            BufferedImage icon = label(block(img(16, 16), 0, 0, 16, 16, kindColours[k]), marks.substring(k, k + 1), 10, 0xFFFFFF);
            BufferedImage im = img(16, 24);
            im.createGraphics().drawImage(icon, 0, 0, null);
            a5.frame(im);
        }
        p.add("A5", a5.tags(4, kinds));
        // A6 wall turret: front, barrel right (mirrored for left).
        BufferedImage t6 = block(img(16, 40), 0, 8, 16, 24, 0xD04020);
        p.add("A6", actor(t6).tags(3, new int[] {1, 1}, new int[] {2, 1}, new int[] {-2, 1}, new int[] {1, 2}, new int[] {1, -2})
                .frames(t6, fill(block(img(16, 40), 0, 8, 16, 24, 0xD04020), 10, 14, 6, 4, 0x401010)));
        // A7 pop-up turret: base, head front, head right.
        BufferedImage base7 = block(img(16, 40), 0, 24, 16, 8, 0x604020);
        BufferedImage head7 = block(img(16, 40), 2, 10, 12, 14, 0xE08020);
        p.add("A7", actor(base7).tags(3, new int[] {1, 1}, new int[] {0, 0}, new int[] {0, 0}, new int[] {2, 2},
                new int[] {2, 3}, new int[] {2, -3}, new int[] {3, 2}, new int[] {-3, 2})
                .frames(base7, head7, fill(block(img(16, 40), 2, 10, 12, 14, 0xE08020), 10, 14, 6, 3, 0x402010)));
        // A8 rotating turret: base, barrel pointing right.
        p.add("A8", actor(img(16, 40)).tags(3, new int[] {2, 2}, new int[] {-2, -2})
                .frames(block(img(16, 40), 0, 18, 16, 14, 0x8040C0), fill(block(img(16, 40), 3, 10, 10, 8, 0xB070F0), 10, 12, 6, 3, 0x301050)));
        // A9 drone: it hovers with its anchor a tile above the player's feet, so the box reaches
        // down to the player's shot height (30 px above the feet); frame pairs = exhaust points.
        p.add("A9", new Spr(24, 32).box(0, 0, 24, 32).offs(12, 12, 24, 32).tags(3, new int[] {1, 1}, new int[] {-1, -1})
                .frame(fill(block(img(24, 32), 0, 8, 24, 16, 0x20A0A0), 16, 12, 5, 4, 0xE0FFFF), new int[] {12, 24}, -1, 0));
        // A10 crawler pod: body, squashed body.
        BufferedImage pod = figure(24, 24, 0x70A030);
        p.add("A10", actor(pod).tags(3, new int[] {1, 1}, new int[] {1, 2}, new int[] {2, 2})
                .frames(pod, block(img(24, 32), 0, 6, 24, 18, 0x70A030)));
        // A11 heavy trooper: body and gun layer (row 0 = the two layers).
        BufferedImage heavy = fill(figure(32, 40, 0x902030), 20, 6, 8, 4, 0xFFC0C0);
        p.add("A11", actor(heavy).tags(3, new int[] {1, 2}, new int[] {0, 0}, new int[] {0, 0})
                .frames(heavy, fill(img(32, 48), 18, 14, 14, 6, 0x303030)));
        // A12 soldier and A13 walker: stand, walk, dead.
        for (int t = 12; t <= 13; t++) {
            int c = t == 12 ? 0xC0A030 : 0xE070B0;
            int fh = t == 12 ? 32 : 24;
            BufferedImage st = fill(figure(16, fh, c), 10, 4, 5, 3, 0x202020);
            Spr s = actor(st);
            if (t == 12) {
                s.tags(3, new int[] {1, 1}, new int[] {1, 2}, new int[] {1, 1}, new int[] {1, 1}, new int[] {3, 3});
                fill(st, 9, 10, 7, 3, 0x303030);
            } else {
                s.tags(3, new int[] {1, 1}, new int[] {1, 2}, new int[] {3, 3});
            }
            p.add("A" + t, s.frames(st, fill(fill(figure(16, fh, c), 10, 4, 5, 3, 0x202020), 6, fh - 8, 4, 8, 0), figure(16, fh, 0x707070)));
        }
        // A14, A15 generic actors (never placed), A16 linked flyer.
        p.add("A14", actor(figure(16, 32, 0x909090)).frame(figure(16, 32, 0x909090)));
        p.add("A15", actor(figure(16, 32, 0x707070)).frame(figure(16, 32, 0x707070)));
        p.add("A16", new Spr(16, 16).box(0, 0, 16, 16).offs(8, 8, 16, 16).tags(3, new int[] {1, 1})
                .frame(fill(block(img(16, 16), 0, 0, 16, 16, 0x40E0E0), 5, 5, 6, 6, 0xFFFFFF)));
        // A17 retracting platform (out, unused, retracting), A18 moving lift.
        p.add("A17", platform().frames(block(img(32, 8), 0, 0, 32, 8, 0xA08060), block(img(32, 8), 0, 0, 32, 8, 0xA08060),
                block(img(32, 8), 0, 0, 32, 8, 0x706050)));
        p.add("A18", platform().tags(0, new int[] {1}).frame(block(img(32, 8), 0, 0, 32, 8, 0x80A0C0)));

        // N0-N4, N6, N7 decorations; N5 terminal/switch (enabled, done, hack, disabled); N8 object.
        int[] decoColours = {0x508050, 0xE0C040, 0x607090, 0x906050, 0x50A0A0, 0, 0xA0A050, 0x8080C0};
        for (int k = 0; k < 8; k++) {
            if (k != 5) {
                p.add("N" + k, new Spr(16, 16).offs(8, 16, 16, 16).frame(block(img(16, 16), 2, 2, 12, 14, decoColours[k])));
            }
        }
        // The boxes of usable nodes span a whole tile, so standing in the tile is enough.
        Spr n5 = new Spr(32, 32).box(0, 0, 32, 32).offs(16, 32, 32, 32)
                .tags(4, new int[] {1}, new int[] {2}, new int[] {3}, new int[] {4});
        for (int c : new int[] {0x40E040, 0x4070F0, 0xF0E040, 0x606060}) {
            n5.frame(block(block(img(32, 32), 8, 0, 16, 32, 0x505860), 10, 3, 12, 10, c));
        }
        p.add("N5", n5);
        p.add("N8", new Spr(32, 16).box(0, 0, 32, 16).offs(16, 16, 32, 16).tags(4, new int[] {1, 2})
                .frames(block(img(32, 16), 10, 2, 12, 14, 0xF040C0), block(img(32, 16), 10, 2, 12, 14, 0x902070)));
        // M0: the revive page (body outline) and its shade; offsets are the stamp spots.
        BufferedImage page = fill(fill(block(img(48, 64), 0, 0, 48, 64, 0x103020), 18, 6, 12, 12, 0x40E060), 14, 20, 20, 30, 0x40E060);
        p.add("M0", new Spr(48, 64).offs(24, 12, 24, 30, 17, 40, 31, 40, 24, 48)
                .frames(page, fill(img(48, 64), 0, 0, 48, 64, 0x802020)));
        // Sounds: 0 switch/terminal, 1 pickup, 2 shot, 3 explosion/door/denied.
        p.wav("S0", 880, 60, 1320, 90).wav("S1", 1047, 50, 1568, 70).wav("S2", 1800, 25, 900, 25).wav("S3", 110, 120, 70, 120);
        p.save("gameGeneric.pak");
    }

    // ---------------------------------------------------------------- world paks

    /**
     * T0: a 32 x 32 grid sheet of 5 tiles (1 ground, 2 breakable block, 3 rubble, 4 ledge,
     * 5 back wall) and 128 see-through flags (non-zero: the background shows through).
     */
    static Spr tiles(int ground, int grass, int breakable, int ledge, int wall) {
        BufferedImage sheet = img(160, 32);
        fill(block(sheet, 0, 0, 32, 32, ground), 0, 0, 32, 4, grass);
        block(sheet, 32, 0, 32, 32, breakable);
        fill(fill(sheet, 40, 6, 2, 12, dark(breakable)), 50, 16, 2, 12, dark(breakable));
        for (int k = 0; k < 4; k++) {
            block(sheet, 66 + k * 7, 22 + (k & 1) * 3, 7, 10 - (k & 1) * 3, breakable);
        }
        fill(block(sheet, 96, 0, 32, 32, ledge), 96, 0, 32, 3, light(ledge));
        fill(block(sheet, 128, 0, 32, 32, wall), 129, 15, 30, 1, dark(wall));
        byte[] seeThrough = new byte[128];
        java.util.Arrays.fill(seeThrough, (byte) 1);
        seeThrough[1] = seeThrough[2] = seeThrough[4] = seeThrough[5] = 0;
        Spr t = new Spr(32, 32).grid(32, 32).chunk(7, seeThrough).frame(sheet);
        for (int k = 1; k < 5; k++) {
            t.frame(null);
        }
        return t;
    }

    /**
     * A parallax strip, 64 px wide, with a rect chunk for frameRects. Blocks of shape colour rise
     * from the bottom; sky = 0 leaves the area above them clear (only for a strip drawn over
     * another). The strips are tall because Scene.draw places them from a quarter of the map
     * height, which puts their top well above the view while the player is near the ground.
     */
    static BufferedImage strip(int h, int sky, int shape, int seed) {
        BufferedImage im = fill(img(64, h), 0, 0, 64, h, sky);
        fill(im, 0, h - 24, 64, 24, shape);
        for (int k = 0; k < 4; k++) {
            int bh = 40 + seed * (k + 3) * 7 % 48;
            fill(im, k * 16 + 1, h - bh, 14, bh, shape);
            for (int y = h - bh + 4; y < h - 8; y += 8) {
                fill(im, k * 16 + 4, y, 3, 3, light(shape));
            }
        }
        return im;
    }

    static void writeWorlds() throws IOException {
        // World 1: an opaque far strip and a near strip that is clear above its buildings.
        BufferedImage far = strip(176, 0x142E6D, 0x1E4080, 3);
        BufferedImage near = strip(176, 0, 0x303848, 5);
        new Pak().add("T0", tiles(0x505868, 0x8890A0, 0xB07030, 0x7080A0, 0x303848))
                .add("L0", new Spr(64, 176).frame(far, null, 64, 176).frame(near, null, 64, 176)).save("world1.pak");
        new Pak().add("T0", tiles(0x6A5030, 0x60A040, 0xA08050, 0x906840, 0x403020))
                .add("L0", new Spr(64, 160).frame(strip(160, 0xA5B3D2, 0x876665, 4), null, 64, 160)).save("world2.pak");
        new Pak().add("T0", tiles(0x503060, 0x9060B0, 0xB05080, 0x704890, 0x281830)).save("world3.pak");
    }

    // ---------------------------------------------------------------- levels

    /**
     * A level in Scene.loadMap's layout: size, tiles, breakable areas, rects, static actors,
     * buffered actors, triggers. Rows 13-15 are solid ground; column c is at x = c * 256 + 128.
     */
    static final class Level {
        final int w;
        final int h = 16;
        final byte[] map;
        final Buf areas = new Buf();
        final Buf rects = new Buf();
        final Buf statics = new Buf();
        final Buf buffered = new Buf();
        final Buf triggers = new Buf();
        int nAreas;
        int nRects;
        int nStatics;
        int nBuffered;
        int nTriggers;

        Level(int w, int sky) {
            this.w = w;
            map = new byte[w * h];
            for (int k = 0; k < map.length; k++) {
                map[k] = (byte) (k / w >= 13 ? 0x81 : sky);
            }
        }

        Level tile(int x, int y, int v) {
            map[y * w + x] = (byte) v;
            return this;
        }

        /** Breakable area: solid block tiles that turn into rubble (tile 3). */
        Level area(int x, int y, int aw, int ah) {
            areas.b(x, y, aw, ah);
            for (int k = 0; k < aw * ah; k++) {
                tile(x + k % aw, y + k / aw, 0x82);
                areas.b(3);
            }
            nAreas++;
            return this;
        }

        /** A rect spanning whole columns and the full height. */
        Level rect(int id, int type, int param, int col, int cols, int word) {
            rects.b(id, type, param).i(col * 256).i(0).i(cols * 256).i(h * 256).i(word);
            nRects++;
            return this;
        }

        static void record(Buf b, int rect, int kind, int sub, int col, int y, int word, int... props) {
            b.b(rect, kind, sub).i(col * 256 + 128).i(y).i(word).b(props.length > 0 ? props[0] : 0,
                    props.length > 1 ? props[1] : 0, props.length > 2 ? props[2] : 0);
        }

        Level actor(int sub, int col, int y, int word, int... props) {
            record(statics, -1, 1, sub, col, y, word, props);
            nStatics++;
            return this;
        }

        Level node(int sub, int col, int y, int word, int... props) {
            record(statics, -1, 0, sub, col, y, word, props);
            nStatics++;
            return this;
        }

        Level pickup(int kind, int col, int... amount) {
            return actor(5, col, GROUND_Y, 0, kind, amount.length > 0 ? amount[0] : 0);
        }

        Level buffered(int rect, int sub, int col, int... props) {
            record(buffered, rect, 1, sub, col, GROUND_Y, 0, props);
            nBuffered++;
            return this;
        }

        Level trigger(int kind, int action, int p1, int p2, int word) {
            triggers.b(kind, action).s(p1).s(p2).i(word);
            nTriggers++;
            return this;
        }

        void save(String name) throws IOException {
            DataGenerator.save(name, new Buf().b(w, h).a(map).b(nAreas).a(areas.toByteArray()).s(nRects)
                    .a(rects.toByteArray()).s(nStatics).a(statics.toByteArray()).s(nBuffered)
                    .a(buffered.toByteArray()).s(nTriggers).a(triggers.toByteArray()).toByteArray());
        }
    }

    // Dependency words: low 12 bits = required flags, bits 12-23 = flags to set, 0x1000000 =
    // on touch/entry, 0x3000000 = on use, 0x08000000 = enabled only while the required flags
    // are held, 0x10000000 = enabled until they are held.
    static final int ON_ENTRY = 0x01000000;
    static final int ON_USE = 0x03000000;
    static final int WHILE_HELD = 0x08000000;
    static final int UNTIL_HELD = 0x10000000;
    static final int EXIT_FLAG = 0x010;

    static void writeLevels() throws IOException {
        // level0-0, walked left to right. Tile 0x84 = ledge block (a one-tile step at column 26
        // and a raised block at 67-69 for the walker to patrol), 0x82 = breakable block.
        Level l = new Level(108, 0).tile(26, 12, 0x84).area(28, 10, 1, 3).area(31, 13, 4, 1);
        for (int x = 67; x <= 69; x++) {
            l.tile(x, 12, 0x84);
        }
        // Rect 1: wave arena, 2 soldiers (param 0x02); rect 2: locked room; rect 3: the exit.
        l.rect(1, 1, 0x02, 72, 12, 0).rect(2, 2, 0, 86, 16, 0).rect(3, 0, 0, 104, 4, ON_ENTRY | EXIT_FLAG << 12);
        l.actor(0, 1, GROUND_Y, 0);
        // Decorations; N1 sits inside the breakable wall and shows once it is broken.
        l.node(0, 2, NODE_Y, 0).node(2, 3, NODE_Y, 0).node(3, 4, NODE_Y, 0).node(4, 9, NODE_Y, 0)
                .node(6, 11, NODE_Y, 0).node(7, 15, NODE_Y, 0).node(1, 28, 11 * 256 + 128, 0);
        // Health, shield, 4 grenades, ammo (refused without a weapon); barrel and crate with drops.
        l.pickup(0, 5).pickup(3, 6).pickup(12, 7, 4).pickup(1, 8);
        l.actor(1, 12, GROUND_Y, 0, 1, 0, 1).actor(4, 14, GROUND_Y, 0, 1, 1, 1);
        // Weapons for slots 1-5 (kinds 7-11).
        l.pickup(7, 17).pickup(8, 19).pickup(9, 21).pickup(10, 23).pickup(11, 25, 11);
        // The red key (kind 6) lies in the breakable floor; door 1 needs it (bit 0x001).
        l.actor(5, 32, 14 * 256 + 63, 0, 6);
        l.actor(3, 36, GROUND_Y, WHILE_HELD | 0x001);
        // Blue key (kind 5, bit 0x002) and data disk; hack terminal (6 digits, needs the decoder
        // of kind 4 = bit 0x004, sets 0x020); the decoder; door 2 (opens on 0x020).
        l.pickup(5, 38).pickup(2, 39);
        l.node(5, 41, NODE_Y, WHILE_HELD | ON_USE | 0x020 << 12 | 0x004, 6, 3);
        l.pickup(4, 43);
        l.actor(3, 45, GROUND_Y, WHILE_HELD | 0x020);
        // Switch (needs the blue key, sets 0x040), single-use object (sets 0x080), a second rapid
        // gun (refills slot 1, or is offered for a swap), ammo.
        l.node(5, 47, NODE_Y, WHILE_HELD | ON_USE | 0x040 << 12 | 0x002);
        l.node(8, 49, NODE_Y, ON_USE | 0x080 << 12);
        l.pickup(7, 50).pickup(1, 51);
        // A soldier (drops health), wall, pop-up and rotating turret (off while 0x100 is set),
        // drone, walker on the raised block; health before the arena, shield and health before the
        // locked room.
        l.actor(12, 53, GROUND_Y, 0, 1, 0, 1).actor(6, 55, GROUND_Y, 0).actor(7, 59, GROUND_Y, 0).actor(8, 63, GROUND_Y, UNTIL_HELD | 0x100)
                .actor(9, 66, 10 * 256 + 128, 0).actor(13, 68, GROUND_Y - 256, 0);
        l.pickup(0, 71).pickup(3, 84).pickup(0, 85);
        // The locked room's crawler pod and heavy trooper, spawned when the player enters.
        l.buffered(2, 10, 98).buffered(2, 11, 100, 1, 0, 0);
        // Start message; switch: message, set 0x100; object: message, clear 0x100; exit.
        l.trigger(0, 0, 0, 0, 0).trigger(1, 0, 1, 1, 0x040).trigger(1, 1, 0, 0, 0x100 << 12 | 0x040)
                .trigger(1, 0, 2, 2, 0x080).trigger(1, 2, 0, 0, 0x100 << 12 | 0x080).trigger(1, 5, 0, 0, EXIT_FLAG);
        l.save("level0-0");

        // level0-1: an elevator (rows 10-13) to ledge 1, a moving lift (rows 9-12) to ledge 2, a
        // retracting platform one tile above the ground; the exit is on the ground.
        l = new Level(32, 0);
        for (int x = 9; x <= 18; x++) {
            if (x <= 11 || x >= 16) {
                l.tile(x, 10, 0x84);
            }
        }
        l.rect(1, 0, 0, 28, 4, ON_ENTRY | EXIT_FLAG << 12);
        l.actor(0, 1, GROUND_Y, 0).actor(2, 8, GROUND_Y, 0, 10, 13).actor(5, 10, 10 * 256 + 63, 0, 0)
                .actor(18, 15, GROUND_Y, 0, 60, 12, 9).actor(5, 17, 10 * 256 + 63, 0, 12).actor(17, 22, 12 * 256, 0, 40, 40, 1);
        l.trigger(1, 5, 0, 0, EXIT_FLAG).save("level0-1");

        // level1-0 (world 2): a 30 s countdown (id 1); when it runs out the level restarts.
        l = new Level(24, 0).tile(12, 12, 0x84);
        l.rect(1, 0, 0, 20, 4, ON_ENTRY | EXIT_FLAG << 12);
        l.actor(0, 1, GROUND_Y, 0).pickup(0, 6);
        l.trigger(0, 3, 30, 1, 0).trigger(0, 0, 3, 0, 0).trigger(2, 4, 0, 0, 1).trigger(1, 5, 0, 0, EXIT_FLAG);
        l.save("level1-0");

        // level2-0 (world 3, the last level): no background is drawn, so every cell is opaque.
        l = new Level(16, 0x05);
        l.rect(1, 0, 0, 12, 4, ON_ENTRY | EXIT_FLAG << 12);
        l.actor(0, 1, GROUND_Y, 0).pickup(12, 6, 2);
        l.trigger(1, 5, 0, 0, EXIT_FLAG).save("level2-0");
    }
}
