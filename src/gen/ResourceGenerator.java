/*
 * ResourceGenerator: writes the game's resource files into src/main/resources/.
 *
 * Run from the project root (Java 17, no dependencies):
 *     java src/gen/ResourceGenerator.java
 *
 * Written now (start-up and menus):
 *   /c   level list + actor templates         (GameScreen.3 loadLevelData)
 *   /n   section 0 splash layer, sections 1-3 UI stages (GameScreen.java update mode 8, GameScreen.8 loadStage)
 *   /o   UI images + UI sprite sets           (GameScreen.8 loadStage, GameScreen.5 readImageChunk/readSpriteChunk)
 *   /t   glyph-coded text blocks              (GameScreen.8 loadText)
 *   /f   the two font TileLayers              (GameScreen.java loadFonts)
 *   /s   music and sound tracks               (GameScreen.6 loadMusic)
 *   /y.png, /s.png logos, /mf.png menu glyph strip (plain PNG entries)
 * Every packed file (/c /n /o /t /f /s) is an s32 big-endian body size followed by the body (openResource).
 * All numbers are big-endian. Art is placeholder: one-colour boxes of the sizes the code expects.
 * Text ids refer to StringTables (stringTableA ids < 1024; ids with bit 0x400 index the label table B..J).
 *
 * Later steps add level data: append templates to TEMPLATES, levels to LEVELS, text blocks to TEXT_LINES,
 * and write /m /i /b /a with the same helpers (Out, tileLayer, box, spriteSet).
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ResourceGenerator {
    static final Path OUT = Path.of("src/main/resources");

    // ---------------------------------------------------------------- constants read from the code
    /** GameScreen.argCounts: number of u16 args after each s8 opcode in a /n layer. */
    static final int[] ARG_COUNTS = {0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11, 4, 5, 4, 9};
    // keys (keyToFlag masks)
    static final int KEY_CONFIRM = 393728;          // 5, SELECT or left soft key (the menu's own select mask)
    static final int KEY_BACK = 65536;              // right soft key
    static final int KEY_ANY = KEY_CONFIRM | KEY_BACK;
    // condition actions (runAction)
    static final int C_TIMER = 0, C_KEY = 1, C_LOADING = 2, C_SOUND_LABEL = 3;
    // event types (handleEvent)
    static final int E_MODE = 0, E_STATE = 1, E_SOUND = 2, E_LEVEL = 4, E_STAGE = 6, E_SOUND_CHOICE = 14, E_RESET = 15;
    // drawSmallText / drawMultiLine anchors
    static final int HCENTER = 1;
    /** gameMode 2 state 0 "start" and the in-game menu "resume": the mode entered (0 = play, painted by paint()). */
    static final int PLAY_MODE = 0;

    // ---------------------------------------------------------------- text ids (StringTables)
    // stringTableA ids. Rows of menus are drawn by drawSmallText, so those strings must use /mf.png glyphs only.
    static final int T_MAIN_MENU = 0, T_START = 1, T_EXIT = 2, T_SOUND_ON = 3, T_SOUND_OFF = 4, T_RANKING = 6,
            T_HELP = 7, T_ABOUT = 8, T_BACK = 9, T_SURE = 11, T_FAILED = 12, T_COMPLETE = 13, T_YES = 14, T_NO = 15,
            T_LOADING = 16, T_RESET = 17, T_MISSION = 39, T_MISSION_DEFAULT = 55;
    // stringTableA ids drawn with the system font (any text; '#' ends each line of a text box).
    static final int T_SOUND_QUESTION = 42, T_OK = 43, T_HELP_TEXT = 44, T_TIME = 45, T_KILLS = 46, T_SCORE = 47,
            T_NEW_RECORD = 48, T_ALL_DONE = 49;
    // label-table ids (bit 0x400): level names are 1025 + level (op 35 and mission select), about text = line 19.
    static final int T_LEVEL_NAME = 0x400 + 1, T_ABOUT_TEXT = 0x400 + 19;

    // ---------------------------------------------------------------- levels and templates (/c)
    /** Level ids (s8 range: compared with the chunk ids of /m and /a). Index = currentLevel. */
    static final int[] LEVELS = {0, 1};
    /** Actor templates: flags, setIndex, animIndex, hitBox x1 y1 x2 y2, then 16 attrs (attrs[0] = typeId). */
    static final List<int[]> TEMPLATES = new ArrayList<>();
    static final int TPL_UI_LABEL = template(0, 0, 0, new int[4], -1);   // label sprite of /n (op 14)

    static int template(int flags, int set, int anim, int[] hitBox, int typeId, int... attrOverrides) {
        int[] t = new int[23];
        Arrays.fill(t, 7, 23, -1);
        t[0] = flags; t[1] = set; t[2] = anim;
        System.arraycopy(hitBox, 0, t, 3, 4);
        t[7] = typeId;
        for (int i = 0; i + 1 < attrOverrides.length; i += 2) t[7 + attrOverrides[i]] = attrOverrides[i + 1];
        TEMPLATES.add(t);
        return TEMPLATES.size() - 1;
    }

    // ---------------------------------------------------------------- UI art
    /** /o image slots: images[] keeps this size for the whole run, and level /i chunks must fit in it (chunks + 1 <= slots). */
    static final int IMAGE_SLOTS = 16;
    static final int IMG_UI = 0;                       // /o slot 0: the UI TileLayer
    static final int SET_UI = 0;                       // /o sprite set 0: UI sprites
    static final int ANIM_BANNER = 0;                  // set 0 anim 0: the title banner (tile 0)
    static final int BANNER_W = 120, BANNER_H = 24;
    // ARGB 4444 colours
    static final int CLEAR = 0x0000, WHITE = 0xFFFF, RED = 0xFF00, GREEN = 0xF0F0, YELLOW = 0xFFF0, ORANGE = 0xFF80,
            GREY = 0xFCCC, AMBER = 0xFFC4;

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        write("c", packed(levelFile()));
        write("n", packed(stageFile()));
        write("o", packed(uiObjects()));
        write("t", packed(textFile()));
        write("f", packed(fontFile()));
        write("s", packed(musicFile()));
        write("y.png", png(106, 84, (x, y) -> 0xFF3060C0));                 // logo 1, drawn at (35,62)
        write("s.png", png(166, 148, (x, y) -> 0xFF707070));                // logo 2, drawn on white at (5,30)
        write("mf.png", glyphStrip());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.printf("%-7s %6d bytes%n", "/" + name, data.length);
    }

    // ================================================================ /c
    static byte[] levelFile() {
        Out o = new Out();
        o.u16(LEVELS.length);
        for (int id : LEVELS) o.u16(id);
        o.u8(TEMPLATES.size());
        for (int[] t : TEMPLATES) { o.u8(t.length); for (int v : t) o.u16(v); }
        return o.toByteArray();
    }

    /** A readFrame record with its u8 size prefix: template, no override bits, position, attr overrides. */
    static byte[] object(int template, int x, int y, int... attrOverrides) {
        Out r = new Out();
        r.u8(template); r.u8(0); r.u16(x); r.u16(y);
        for (int i = 0; i + 1 < attrOverrides.length; i += 2) {
            int v = attrOverrides[i + 1];
            r.u16((v < 0 ? 0x8000 : 0) | attrOverrides[i] << 11 | Math.abs(v) & 0x7FF);
        }
        Out o = new Out();
        o.u8(r.size()); o.bytes(r.toByteArray());
        return o.toByteArray();
    }

    // ================================================================ /n
    static byte[] stageFile() {
        Out o = new Out();
        for (byte[] section : new byte[][] {splashLayer(), menuStage(), levelStage(), bootStage()}) {
            if (section.length > 0xFFFF) throw new IllegalStateException("section too long");
            o.u16(section.length); o.bytes(section);
        }
        return o.toByteArray();
    }

    /** Section 0: the title layer of the loading splash; tile 0 is drawn at (18,86). */
    static byte[] splashLayer() {
        return tileLayer(new int[][] {{CLEAR, GREY}}, box(140, 36, 1));
    }

    /** Section 3 (gameMode 3): state 0 sound prompt, state 1 hands over to the menu stage. */
    static byte[] bootStage() {
        Stage s = new Stage();
        int bg = s.layer(color(s.color(0x000000)), fill(0, 0, 176, 208));
        int prompt = s.layer(sub(bg), sprite(88, 40, 0, ANIM_BANNER), centred(T_SOUND_QUESTION, 80), soft(T_OK, -1));
        int choose = s.event(E_SOUND_CHOICE, 1);          // sound = (row 0), then state 1
        s.state(0, prompt, s.menu(0, 88, 112, 22, HCENTER, row(T_YES, choose), row(T_NO, choose)));
        s.state(1, bg, -1, on(s.cond(C_TIMER, 0), s.event(E_STAGE, 1)));
        s.images = 1 << IMG_UI; s.sprites = 1 << SET_UI;
        s.label(object(TPL_UI_LABEL, 0, 0));
        return s.body();
    }

    /** Section 1 (gameMode 1): title, main menu and its screens, mission select, results. */
    static byte[] menuStage() {
        Stage s = new Stage();
        int bg = s.layer(color(s.color(0x001848)), fill(0, 0, 176, 208), color(s.color(0xFFFFFF)));
        int confirm = s.cond(C_KEY, KEY_CONFIRM), back = s.cond(C_KEY, KEY_BACK), any = s.cond(C_KEY, KEY_ANY);
        int toMenu = s.event(E_STATE, 3), toRanking = s.event(E_STATE, 4);
        int soundLabel = s.cond(C_SOUND_LABEL, 0);        // rewrites row 1 of the main menu to id 3 or 4

        s.state(0, s.layer(sub(bg), sprite(88, 80, 0, ANIM_BANNER), soft(T_OK, -1)), -1, on(confirm, toMenu));
        s.state(1, s.layer(sub(bg), centred(T_HELP, 6), textBox(T_HELP_TEXT, 8, 28, 160, 160, 1, 0), soft(-1, T_BACK)), -1, on(any, toMenu));
        s.state(2, s.layer(sub(bg), centred(T_ABOUT, 6), textBox(T_ABOUT_TEXT, 8, 28, 160, 160, 1, 0), soft(-1, T_BACK)), -1, on(any, toMenu));
        s.state(3, s.layer(sub(bg), sprite(88, 30, 0, ANIM_BANNER), soft(T_OK, -1)),
                s.menu(0, 88, 62, 20, HCENTER,                      // block 0: the only one whose row is remembered
                        row(T_START, s.event(E_STATE, 10)),
                        row(T_SOUND_ON, s.event(E_SOUND, 0)),       // row 1: sound (label set by runAction 3)
                        row(T_RANKING, toRanking),
                        row(T_HELP, s.event(E_STATE, 1)),
                        row(T_ABOUT, s.event(E_STATE, 2)),
                        row(T_EXIT, s.event(E_STATE, 5))),
                on(soundLabel, toMenu));
        s.state(4, s.layer(sub(bg), centred(T_RANKING, 6), scores(16, 16, 30, 144), soft(T_OK, T_BACK)),
                s.menu(1, 88, 146, 20, HCENTER, row(T_RESET, s.event(E_STATE, 6)), row(T_BACK, toMenu)),
                on(back, toMenu));
        int question = s.layer(sub(bg), centred(T_SURE, 60), soft(T_OK, T_BACK));
        s.state(5, question, s.menu(1, 88, 100, 22, HCENTER, row(T_YES, s.event(E_MODE, 7)), row(T_NO, toMenu)), on(back, toMenu));
        s.state(6, question, s.menu(1, 88, 100, 22, HCENTER, row(T_YES, s.event(E_RESET, 0)), row(T_NO, toRanking)), on(back, toRanking));
        for (int unused = 7; unused <= 9; unused++) s.state(unused, bg, -1, on(s.cond(C_TIMER, 0), toMenu));
        int[][] missions = new int[LEVELS.length][];      // rows 0..maxIndex are shown
        for (int level = 0; level < LEVELS.length; level++) missions[level] = row(T_LEVEL_NAME + level, s.event(E_LEVEL, level));
        s.state(10, s.layer(sub(bg), centred(T_MISSION, 6), soft(T_OK, T_BACK)), s.menu(0, 88, 40, 20, HCENTER, missions), on(back, toMenu));
        s.state(11, s.layer(sub(bg), font(0x00), counterText(88, 6, HCENTER, 12),
                text(T_TIME, 16, 50, 0), number(1, 160, 52, 8), text(T_KILLS, 16, 74, 0), number(2, 160, 76, 8),
                text(T_SCORE, 16, 98, 0), number(9, 160, 100, 8), soft(T_OK, -1)), -1, on(confirm, s.event(E_MODE, 3)));
        s.state(12, s.layer(sub(bg), centred(T_NEW_RECORD, 60), font(0x00), number(9, 88, 100, HCENTER), soft(T_OK, -1)),
                -1, on(confirm, s.event(E_MODE, 1)));
        s.state(13, s.layer(sub(bg), centred(T_ALL_DONE, 80), soft(T_OK, -1)), -1, on(confirm, toMenu));
        s.images = 1 << IMG_UI; s.sprites = 1 << SET_UI;
        s.label(object(TPL_UI_LABEL, 0, 0));
        return s.body();
    }

    /** Section 2 (gameMode 2): briefing, loading, failed, complete, in-game menu and its screens. No label sprites:
     *  releaseLevel has dropped the UI sprite tables before this stage loads. */
    static byte[] levelStage() {
        Stage s = new Stage();
        int bg = s.layer(color(s.color(0x000000)), fill(0, 0, 176, 208), color(s.color(0xFFFFFF)));
        int confirm = s.cond(C_KEY, KEY_CONFIRM), back = s.cond(C_KEY, KEY_BACK), any = s.cond(C_KEY, KEY_ANY);
        int play = s.event(E_MODE, PLAY_MODE), leave = s.event(E_MODE, 5), toPause = s.event(E_STATE, 4);
        int result = s.layer(sub(bg), font(0x00), counterText(88, 6, HCENTER, 12),
                textBox(T_MISSION_DEFAULT, 8, 28, 160, 160, 1, 10), soft(T_OK, -1));

        s.state(0, s.layer(sub(bg), font(0x00), counterText(88, 6, HCENTER, 12),
                textBox(T_MISSION_DEFAULT, 8, 28, 160, 160, 1, 10), soft(T_OK, -1)), -1, on(confirm, play));
        s.state(1, s.layer(sub(bg), centred(T_LOADING, 80), color(s.color(0x00C000)), bar(28, 100, 120, 6),
                color(s.color(0xFFFFFF)), rect(27, 99, 121, 7)), -1, on(s.cond(C_LOADING, 0), s.event(E_STATE, 0)));
        s.state(2, result, -1, on(confirm, leave));       // failed: counters[12] = 12, counters[10] = reason
        s.state(3, result, -1, on(confirm, leave));       // complete: counters[12] = 13, counters[10] = debrief
        s.state(4, s.layer(sub(bg), soft(T_OK, -1)),
                s.menu(0, 88, 50, 22, HCENTER,
                        row(T_BACK, play),                          // resume
                        row(T_MISSION, s.event(E_STATE, 5)),
                        row(T_HELP, s.event(E_STATE, 6)),
                        row(T_MAIN_MENU, s.event(E_STATE, 7)),
                        row(T_SOUND_ON, s.event(E_SOUND, 0))),      // row 4: sound (label set by runAction 3)
                on(s.cond(C_SOUND_LABEL, 0), toPause), on(back, play));
        s.state(5, s.layer(sub(bg), centred(T_MISSION, 6), textBox(T_MISSION_DEFAULT, 8, 28, 160, 160, 1, 10), soft(-1, T_BACK)),
                -1, on(any, toPause));
        s.state(6, s.layer(sub(bg), centred(T_HELP, 6), textBox(T_HELP_TEXT, 8, 28, 160, 160, 1, 0), soft(-1, T_BACK)),
                -1, on(any, toPause));
        s.state(7, s.layer(sub(bg), centred(T_SURE, 60), soft(T_OK, T_BACK)),
                s.menu(1, 88, 100, 22, HCENTER, row(T_YES, leave), row(T_NO, toPause)), on(back, toPause));
        return s.body();
    }

    // ---- drawLayer ops (GameScreen.7 drawLayer); unused args are 0
    static int[] op(int code, int... args) {
        if (args.length != ARG_COUNTS[code]) throw new IllegalArgumentException("op " + code + " takes " + ARG_COUNTS[code]);
        int[] r = new int[args.length + 1];
        r[0] = code; System.arraycopy(args, 0, r, 1, args.length);
        return r;
    }
    static int[] rect(int x, int y, int w, int h) { return op(2, x, y, w, h); }
    static int[] fill(int x, int y, int w, int h) { return op(3, x, y, w, h); }
    static int[] text(int id, int x, int y, int anchor) { return op(9, id, x, y, anchor); }
    static int[] sprite(int x, int y, int label, int anim) { return op(14, x, y, label, anim, 0); }
    static int[] sub(int layer) { return op(15, layer); }
    static int[] soft(int left, int right) { return op(17, left, right); }
    static int[] bar(int x, int y, int w, int h) { return op(18, 0, x, y, w, h); }                   // width = progress% of w
    static int[] color(int index) { return op(19, index); }
    static int[] font(int styleAndPalette) { return op(22, styleAndPalette); }   // style 0 = fonts[1]; palette 0 = white
    static int[] number(int counter, int x, int y, int align) { return op(24, counter, x, y, align); }
    static int[] centred(int id, int y) { return op(29, id, 0, 0, 0, 0, 0, y, 0, 0); }
    /** Scrolling text box: text = counters[counter], or id when that counter is 0; starts at the box bottom. */
    static int[] textBox(int id, int x, int y, int w, int h, int speed, int counter) {
        return op(31, id, HCENTER, 0, 0, 0, x, y, w, h, speed, counter);
    }
    static int[] counterText(int x, int y, int anchor, int counter) { return op(33, 0, x, y, anchor, counter); }
    static int[] scores(int dy, int x, int y, int dx) { return op(35, 0, 0, dy, 0, 0, x, y, dx, 0); }
    static int[] row(int textId, int event) { return new int[] {1, textId, event, 0}; }
    static int[] on(int cond, int event) { return new int[] {cond, event}; }

    /** One /n stage body, as loadStage reads it. */
    static final class Stage {
        final List<Integer> colors = new ArrayList<>();
        final List<List<Integer>> conds = new ArrayList<>(), events = new ArrayList<>();
        final List<int[][]> menus = new ArrayList<>();
        final List<int[][]> layers = new ArrayList<>();
        final TreeMap<Integer, int[][]> states = new TreeMap<>();
        final List<byte[]> labels = new ArrayList<>();
        int images, sprites;

        int color(int rgb) { return indexOf(colors, rgb); }
        int cond(int action, int arg) { return indexOf(conds, List.of(action, arg)); }
        int event(int type, int arg) { return indexOf(events, List.of(type, arg)); }
        int layer(int[]... ops) { layers.add(ops); return layers.size() - 1; }
        int menu(int selected, int x, int y, int dy, int anchor, int[]... rows) {
            int[][] m = new int[rows.length + 1][];
            m[0] = new int[] {selected, x, y, dy, anchor};
            System.arraycopy(rows, 0, m, 1, rows.length);
            menus.add(m); return menus.size() - 1;
        }
        void state(int index, int layer, int menu, int[]... pairs) {
            int[][] st = new int[pairs.length + 1][];
            st[0] = new int[] {layer, menu};
            System.arraycopy(pairs, 0, st, 1, pairs.length);
            states.put(index, st);
        }
        void label(byte[] record) { labels.add(record); }

        static <T> int indexOf(List<T> list, T value) {
            int i = list.indexOf(value);
            if (i < 0) { list.add(value); i = list.size() - 1; }
            return i;
        }

        byte[] body() {
            Out o = new Out();
            o.u16(0);                                                    // header shorts (discarded)
            o.u16(colors.size()); for (int c : colors) o.s32(c);
            o.u16(conds.size()); for (List<Integer> c : conds) { o.u16(c.get(0)); o.s32(c.get(1)); }
            o.u16(events.size()); for (List<Integer> e : events) { o.u16(e.get(0)); o.u16(e.get(1)); }
            o.u16(menus.size());
            for (int[][] m : menus) {
                for (int v : m[0]) o.u16(v);
                o.u16(m.length - 1);
                for (int r = 1; r < m.length; r++) for (int v : m[r]) o.u16(v);
            }
            o.u16(layers.size());
            for (int[][] ops : layers) {
                o.u16(ops.length);
                for (int[] op : ops) { o.u8(op[0]); for (int a = 1; a < op.length; a++) o.u16(op[a]); }
            }
            if (states.firstKey() != 0 || states.lastKey() != states.size() - 1) throw new IllegalStateException("state gap");
            if (conds.size() > 128 || events.size() > 128) throw new IllegalStateException("pair indices are read as s8");
            o.u16(states.size());
            for (int[][] st : states.values()) {
                o.u16(st[0][0]); o.u16(st[0][1]);
                o.u16(st.length - 1);
                for (int p = 1; p < st.length; p++) { o.u8(st[p][0]); o.u8(st[p][1]); }
            }
            o.s32(images); o.s32(sprites);
            o.u16(labels.size()); for (byte[] l : labels) o.bytes(l);
            return o.toByteArray();
        }
    }

    // ================================================================ /o
    static byte[] uiObjects() {
        Out o = new Out();
        o.u16(IMAGE_SLOTS);
        byte[] ui = tileLayer(new int[][] {{CLEAR, AMBER}}, box(BANNER_W, BANNER_H, 1));
        o.u8(IMG_UI); o.u8(1); o.u16(ui.length); o.bytes(ui);          // decode 1 = TileLayer
        o.u8(255);                                                      // end of image chunks
        o.u16(1);                                                       // sprite set count
        o.bytes(spriteSet(SET_UI, IMG_UI, new int[][] {{0, -BANNER_W / 2, -BANNER_H / 2}}));
        o.s8(-1);                                                       // end of sprite chunks
        return o.toByteArray();
    }

    /** A sprite-set chunk: frame k = one part {tile, dx, dy} of image slot `image`; animation k shows frame k. */
    static byte[] spriteSet(int index, int image, int[][] frames) {
        Out b = new Out();
        b.u16(image);
        b.u8(0);                                                        // no PNG source rects (tiles come from the TileLayer)
        b.u8(frames.length);
        for (int[] f : frames) b.u8(1);                                 // one part per frame
        for (int[] f : frames) { b.u8(f[0]); b.u8(0); b.s8(f[1]); b.s8(f[2]); }
        b.u8(frames.length);
        for (int[] f : frames) b.u8(1);                                 // one frame per animation
        for (int k = 0; k < frames.length; k++) b.u8(k);
        Out o = new Out();
        o.s8(index); o.u16(b.size()); o.bytes(b.toByteArray());
        return o.toByteArray();
    }

    // ================================================================ /t
    /** Lines per block. Block 0 = common text (textData), block k >= 1 = label table k (dialogData); a line's
     *  length is what the in-level ticker reveals of the same id's StringTables string. The menus only need
     *  block 1 line 19 (the version placeholder); the level step grows these to mirror the string tables. */
    static final int[] TEXT_LINES = {1, 20};
    static final int GLYPH_DIGIT = 26, GLYPH_PLACEHOLDER = 23, GLYPH_DOT = 49;

    static byte[] textFile() {
        List<byte[]> blocks = new ArrayList<>();
        for (int b = 0; b < TEXT_LINES.length; b++) {
            Out block = new Out();
            for (int line = 0; line < TEXT_LINES[b]; line++) {
                if (b == 1 && line == 19) {                             // version placeholder, patched by loadStage(1)
                    for (int g : new int[] {GLYPH_PLACEHOLDER, GLYPH_DOT, GLYPH_PLACEHOLDER, GLYPH_DOT, GLYPH_PLACEHOLDER}) block.u8(g);
                } else {
                    for (char d : Integer.toString(line).toCharArray()) block.u8(GLYPH_DIGIT + d - '0');  // the line number
                }
                block.u8(0xFF);                                         // line end
            }
            blocks.add(block.toByteArray());
        }
        Out o = new Out();
        o.u16(blocks.size());
        for (int b = 0; b < blocks.size(); b++) { o.u16(blocks.get(b).length); o.u16(TEXT_LINES[b]); }
        for (byte[] block : blocks) o.bytes(block);
        return o.toByteArray();
    }

    // ================================================================ /f
    /** fonts[0] and fonts[1]: 128 glyph boxes each (glyph = text byte). fonts[1] tile 109 is the menu row marker.
     *  Palettes (setFrame = the text colour argument): 0 white, 1 red, 2 green, 3 yellow; colour 2 = marker. */
    static byte[] fontFile() {
        int[][] palettes = new int[4][];
        int[] ink = {WHITE, RED, GREEN, YELLOW};
        for (int p = 0; p < 4; p++) palettes[p] = new int[] {CLEAR, ink[p], ORANGE};
        Out o = new Out();
        o.bytes(tileLayer(palettes, glyphs(5, 7, null)));
        o.bytes(tileLayer(palettes, glyphs(7, 11, box(6, 16, 2))));
        return o.toByteArray();
    }

    static Tile[] glyphs(int w, int h, Tile marker) {
        Tile[] t = new Tile[128];
        Arrays.fill(t, box(w, h, 1));
        if (marker != null) t[109] = marker;
        return t;
    }

    // ================================================================ /s
    static final int TRACKS = 16;                                       // 0-2 level, 3 menu, 4 lose, 5 win, 6 briefing, 7-15 effects

    static byte[] musicFile() {
        Out o = new Out();
        o.u8(TRACKS);
        for (int i = 0; i < TRACKS; i++) {
            byte[] clip = i < 11 ? silentMidi() : silentWav();           // loadMusic: 0-10 MIDI, 11+ WAV
            o.u16(clip.length); o.bytes(clip);
        }
        return o.toByteArray();
    }

    static byte[] silentMidi() {
        Out trk = new Out();
        trk.bytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});     // tempo 500000 us/beat
        trk.bytes(new byte[] {0x60, (byte) 0xFF, 0x2F, 0});                          // one beat later: end of track
        Out o = new Out();
        o.bytes("MThd".getBytes()); o.s32(6); o.u16(0); o.u16(1); o.u16(96);
        o.bytes("MTrk".getBytes()); o.s32(trk.size()); o.bytes(trk.toByteArray());
        return o.toByteArray();
    }

    static byte[] silentWav() {
        int samples = 800;                                              // 0.1 s of 8-bit mono 8 kHz silence
        Out o = new Out();
        o.bytes("RIFF".getBytes()); o.le32(36 + samples); o.bytes("WAVEfmt ".getBytes());
        o.le32(16); o.le16(1); o.le16(1); o.le32(8000); o.le32(8000); o.le16(1); o.le16(8);
        o.bytes("data".getBytes()); o.le32(samples);
        for (int i = 0; i < samples; i++) o.u8(0x80);
        return o.toByteArray();
    }

    // ================================================================ TileLayer (TileLayer.readFrom)
    record Tile(int w, int h, byte[] px) {}                             // px = palette index per pixel, row by row

    static Tile box(int w, int h, int colour) {
        byte[] px = new byte[w * h];
        Arrays.fill(px, (byte) colour);
        return new Tile(w, h, px);
    }

    static final int RLE_SHIFT = 2;                                     // byte = (run-1) << 2 | colour: 4 colours, runs up to 64

    /** RLE TileLayer with per-tile sizes (flag 0x80000); tile lengths u8, or u16 with flag 0x200000. */
    static byte[] tileLayer(int[][] palettes, Tile... tiles) {
        Out data = new Out();
        int[] lengths = new int[tiles.length];
        for (int t = 0; t < tiles.length; t++) {
            int start = data.size();
            byte[] px = tiles[t].px;
            for (int i = 0; i < px.length; ) {
                int run = 1;
                while (i + run < px.length && px[i + run] == px[i] && run < (255 >> RLE_SHIFT) + 1) run++;
                data.u8((run - 1) << RLE_SHIFT | px[i]);
                i += run;
            }
            lengths[t] = data.size() - start;
        }
        boolean wide = Arrays.stream(lengths).max().orElse(0) > 255;
        Out o = new Out();
        o.s32(0x80000 | (wide ? 0x200000 : 0));
        o.u8(RLE_SHIFT);
        o.s32(data.size());
        o.u8(palettes.length); o.u8(palettes[0].length);
        for (int[] p : palettes) for (int c : p) o.u16(c);
        o.bytes(data.toByteArray());
        o.u16(tiles.length);
        for (Tile t : tiles) { o.u8(t.w); o.u8(t.h); }
        for (int len : lengths) { if (wide) o.u16(len); else o.u8(len); }
        return o.toByteArray();
    }

    // ================================================================ PNG
    /** /mf.png: the drawSmallText strip, 14 px high: '.' 7 px at x 0, 12 glyphs of 9 px from x 7
     *  (digits and two punctuation marks), 39 glyphs of 19 px from x 115. Each glyph is a white box. */
    static byte[] glyphStrip() {
        int narrow = 12, wide = 39;
        int[] cellX = new int[1 + narrow + wide], cellW = new int[cellX.length];
        cellW[0] = 7;
        for (int i = 1; i <= narrow; i++) { cellX[i] = 7 + (i - 1) * 9; cellW[i] = 9; }
        for (int i = 0; i < wide; i++) { cellX[1 + narrow + i] = 115 + i * 19; cellW[1 + narrow + i] = 19; }
        int width = 115 + wide * 19;
        return png(width, 14, (x, y) -> {
            if (y < 1 || y > 12) return 0;
            for (int g = 0; g < cellX.length; g++)
                if (x > cellX[g] && x < cellX[g] + cellW[g] - 1) return 0xFFFFFFFF;
            return 0;
        });
    }

    interface Pixels { int argb(int x, int y); }

    static byte[] png(int w, int h, Pixels p) {
        byte[] raw = new byte[h * (1 + 4 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;                                               // filter: none
            for (int x = 0; x < w; x++) {
                int c = p.argb(x, y);
                raw[i++] = (byte) (c >> 16); raw[i++] = (byte) (c >> 8); raw[i++] = (byte) c; raw[i++] = (byte) (c >>> 24);
            }
        }
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(raw); d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        Out ihdr = new Out();
        ihdr.s32(w); ihdr.s32(h); ihdr.u8(8); ihdr.u8(6); ihdr.u8(0); ihdr.u8(0); ihdr.u8(0);   // 8-bit RGBA
        Out o = new Out();
        o.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(Out o, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes()); crc.update(data);
        o.s32(data.length); o.bytes(type.getBytes()); o.bytes(data); o.s32((int) crc.getValue());
    }

    // ================================================================ byte output
    static byte[] packed(byte[] body) {
        Out o = new Out();
        o.s32(body.length); o.bytes(body);
        return o.toByteArray();
    }

    static final class Out extends ByteArrayOutputStream {
        void u8(int v) { if (v < 0 || v > 255) throw new IllegalArgumentException("u8 " + v); write(v); }
        void s8(int v) { if (v < -128 || v > 127) throw new IllegalArgumentException("s8 " + v); write(v); }
        void u16(int v) { if (v < -32768 || v > 65535) throw new IllegalArgumentException("u16 " + v); write(v >> 8); write(v); }
        void s32(int v) { write(v >>> 24); write(v >>> 16); write(v >>> 8); write(v); }
        void le16(int v) { write(v); write(v >> 8); }
        void le32(int v) { le16(v); le16(v >>> 16); }
        void bytes(byte[] b) { write(b, 0, b.length); }
    }
}
