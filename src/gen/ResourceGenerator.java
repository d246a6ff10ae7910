/*
 * ResourceGenerator: writes the game's resource files into src/main/resources/.
 *
 * Run from the project root (Java 17, no dependencies):
 *     java src/gen/ResourceGenerator.java
 *
 * Start-up and menus (in brackets the GameScreen code that reads each):
 *   /c   level list + actor templates         (loadLevelData)
 *   /n   section 0 splash layer, sections 1-3 UI stages (update mode 8, loadStage)
 *   /o   UI images + UI sprite sets           (loadStage, readImageChunk/readSpriteChunk)
 *   /t   glyph-coded text blocks              (loadText)
 *   /f   the two font TileLayers              (loadFonts)
 *   /s   music and sound tracks               (loadMusic)
 *   /y.png, /s.png logos, /mf.png menu glyph strip (plain PNG entries)
 * and the levels (advanceLoading), built from LEVEL_DATA (level0(), level1(): rooms, doors, objects, paths, posts):
 *   /m   per-level map chunks: tile layers, tile flags, tile graphics name
 *   /a.gli the map tiles (floor, wall)
 *   /i   level images: one TileLayer per sprite set
 *   /b   level sprite sets + the global actors (cursor, effects, legs, breach icon, enemy icons, shots, HUD, shadow)
 *   /a   per-level objects, rooms, room links, paths, enemy posts, label index
 * Every packed file is an s32 big-endian body size followed by the body (openResource).
 * All numbers are big-endian. Art is placeholder: one-colour boxes of the sizes the code expects.
 * Text ids refer to StringTables (stringTableA ids < 1024; ids with bit 0x400 index the label table B..J).
 *
 * To add an object to a level: l.add(template, x, y, attr index/value pairs) in its levelN() method (l.set for
 * links to objects added later); a new kind of object may need a template (template(...)) and a sprite set (art()).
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
    /**
     * Added first, so this is template 0.
     */
    static final int TPL_UI_LABEL = template(0, 0, 0, new int[4], -1);   // label sprite of /n (op 14)

    /**
     * A template is 23 shorts: flags, set, anim, 4 hitbox values, then 16 attrs defaulting to -1.
     * hitBox needs at least 4 entries. Override indices run 0..15 (7 + 15 = 22 is the last slot),
     * index 0 replaces typeId, and a trailing odd value is ignored.
     */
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
        // All static initialisers (templates, LEVEL_DATA, SET_ART) have run before main, so
        // TEMPLATES is complete here. Both the count and each object's template index go out as
        // u8, so the list must stay at 255 entries or fewer.
        write("c", packed(levelFile()));
        write("n", packed(stageFile()));
        write("o", packed(uiObjects()));
        write("t", packed(textFile()));
        write("f", packed(fontFile()));
        write("s", packed(musicFile()));
        write("y.png", png(106, 84, (x, y) -> 0xFF3060C0));                 // logo 1, drawn at (35,62)
        write("s.png", png(166, 148, (x, y) -> 0xFF707070));                // logo 2, drawn on white at (5,30)
        write("mf.png", glyphStrip());
        write("m", packed(mapFile()));
        write("a.gli", packed(mapTiles()));
        write("i", packed(levelImages()));
        write("b", packed(levelSprites()));
        write("a", packed(levelObjects()));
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
        // -1 entries go out as 0xFFFF.
        for (int[] t : TEMPLATES) { o.u8(t.length); for (int v : t) o.u16(v); }
        return o.toByteArray();
    }

    /** A readActor record with its u8 size prefix: template, no override bits, position, attr overrides. */
    static byte[] object(int template, int x, int y, int... attrOverrides) {
        Out r = new Out();
        r.u8(template); r.u8(0); r.u16(x); r.u16(y);
        for (int i = 0; i + 1 < attrOverrides.length; i += 2) {
            int v = attrOverrides[i + 1];
            // << binds before & and & before |. The word is the sign bit 0x8000, the attr index in
            // bits 11-14 (index 0..15) and the magnitude in the low 11 bits, so magnitudes above
            // 2047 lose their high bits. Example: attrs[7] = 1027 gives 0x3800 | 0x403 = 0x3C03,
            // and attrs[7] = -1 gives 0xB801.
            r.u16((v < 0 ? 0x8000 : 0) | attrOverrides[i] << 11 | Math.abs(v) & 0x7FF);
        }
        Out o = new Out();
        // The size prefix excludes itself and is a u8. With 6 fixed bytes plus 2 per override, at
        // most 124 overrides fit.
        o.u8(r.size()); o.bytes(r.toByteArray());
        return o.toByteArray();
    }

    // ================================================================ /n
    static byte[] stageFile() {
        Out o = new Out();
        // Each section has a u16 length prefix, and its position in this array is its section
        // number.
        for (byte[] section : new byte[][] {splashLayer(), menuStage(), levelStage(), bootStage()}) {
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
        // Bit k of images selects /o slot k, and bit k of sprites selects sprite set k.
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
        // The filler states keep the numbering gap-free, so states 10..13 land in positions
        // 10..13.
        for (int unused = 7; unused <= 9; unused++) s.state(unused, bg, -1, on(s.cond(C_TIMER, 0), toMenu));
        // One row per level, with text id 1025 + level.
        int[][] missions = new int[LEVELS.length][];      // rows 0..maxUnlockedLevel are shown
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
                        row(T_SOUND_ON, s.event(E_SOUND, 0)),       // row 4: sound (label set by runAction 3)
                        row(T_RESTART, s.event(E_RETRY, 0))),       // retry from the last checkpoint
                on(s.cond(C_SOUND_LABEL, 0), toPause), on(back, play));
        s.state(5, s.layer(sub(bg), centred(T_MISSION, 6), textBox(T_MISSION_DEFAULT, 8, 28, 160, 160, 1, 10), soft(-1, T_BACK)),
                -1, on(any, toPause));
        s.state(6, s.layer(sub(bg), centred(T_HELP, 6), textBox(T_HELP_TEXT, 8, 28, 160, 160, 1, 0), soft(-1, T_BACK)),
                -1, on(any, toPause));
        s.state(7, s.layer(sub(bg), centred(T_SURE, 60), soft(T_OK, T_BACK)),
                s.menu(1, 88, 100, 22, HCENTER, row(T_YES, leave), row(T_NO, toPause)), on(back, toPause));
        return s.body();
    }

    // ---- drawLayer ops (GameScreen.drawLayer); unused args are 0
    static int[] op(int code, int... args) {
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

        /**
         * Equal values share one entry, so repeated color/cond/event calls with the same arguments
         * return the same index. The List.of pairs compare by value.
         */
        static <T> int indexOf(List<T> list, T value) {
            int i = list.indexOf(value);
            if (i < 0) { list.add(value); i = list.size() - 1; }
            return i;
        }

        byte[] body() {
            Out o = new Out();
            o.u16(0);                                                    // header shorts (discarded)
            o.u16(colors.size()); for (int c : colors) o.s32(c);
            // Condition args go out as s32 because key masks exceed 16 bits (393728).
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
            // States go out in ascending index and the index itself is not written, so only a
            // state's position carries its number.
            o.u16(states.size());
            for (int[][] st : states.values()) {
                o.u16(st[0][0]); o.u16(st[0][1]);
                o.u16(st.length - 1);
                // Condition and event indices are u8, so a stage holds at most 256 of each.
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
        // Each image chunk is its slot (u8), decode kind and u16 length; a slot byte of 255 ends
        // the list.
        o.u8(IMG_UI); o.u8(1); o.u16(ui.length); o.bytes(ui);          // decode 1 = TileLayer
        o.u8(255);                                                      // end of image chunks
        o.u16(1);                                                       // sprite set count
        // Offsets -60 and -12 centre the 120 x 24 banner on the sprite's point, so sprite(88, 80)
        // spans x 28..147, y 68..91.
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
        // dx and dy are written as s8, so part offsets stay within -128..127.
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
     *  block 1 line 19 (the version placeholder); every other line holds its line number. */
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
        // The block table comes first (byte length and line count per block), then the blocks back
        // to back.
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
        // Three colours per palette, within the four RLE_SHIFT 2 allows. Orange (colour 2) appears
        // only in the marker tile.
        for (int p = 0; p < 4; p++) palettes[p] = new int[] {CLEAR, ink[p], ORANGE};
        Out o = new Out();
        o.bytes(tileLayer(palettes, glyphs(5, 7, null)));
        o.bytes(tileLayer(palettes, glyphs(7, 11, box(6, 16, 2))));
        return o.toByteArray();
    }

    static Tile[] glyphs(int w, int h, Tile marker) {
        Tile[] t = new Tile[128];
        // One Tile object fills all 128 slots, and the marker replaces slot 109 rather than
        // changing that object.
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
            // loadMusic: 0-10 MIDI, 11+ WAV. Music 0-6 lasts 60 s, so it is still playing when a menu
            // queues the next track or the phone hides the game; the effects last 0.5 s.
            byte[] clip = i < 11 ? silentMidi(i < 7 ? 120 : 1) : silentWav();
            o.u16(clip.length); o.bytes(clip);
        }
        return o.toByteArray();
    }

    static byte[] silentMidi(int beats) {
        // Example: 120 beats = 11520 ticks, written as 0xDA 0x00, and 1 beat = 96 ticks, the
        // single byte 0x60. 170 beats is the most the two-byte form holds.
        int ticks = 96 * beats;                                                      // < 16384: two-byte delta
        Out trk = new Out();
        // The leading 0 is the tempo event's delta time. At 500000 us per beat, 120 beats last 60
        // s and 1 beat lasts 0.5 s.
        trk.bytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});     // tempo 500000 us/beat
        if (ticks > 127) trk.u8(0x80 | ticks >> 7);
        trk.u8(ticks & 0x7F);
        trk.bytes(new byte[] {(byte) 0xFF, 0x2F, 0});                                // beats later: end of track
        Out o = new Out();
        // Format 0, one track, 96 ticks per beat.
        o.bytes("MThd".getBytes()); o.s32(6); o.u16(0); o.u16(1); o.u16(96);
        o.bytes("MTrk".getBytes()); o.s32(trk.size()); o.bytes(trk.toByteArray());
        return o.toByteArray();
    }

    static byte[] silentWav() {
        int samples = 800;                                              // 0.1 s of 8-bit mono 8 kHz silence
        Out o = new Out();
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the samples.
        o.bytes("RIFF".getBytes()); o.le32(36 + samples); o.bytes("WAVEfmt ".getBytes());
        // The fmt chunk is 16 bytes: PCM, mono, 8000 Hz, 8000 bytes/s, 1-byte blocks, 8 bits.
        o.le32(16); o.le16(1); o.le16(1); o.le32(8000); o.le32(8000); o.le16(1); o.le16(8);
        o.bytes("data".getBytes()); o.le32(samples);
        // 8-bit PCM is unsigned, so 0x80 is the zero level.
        for (int i = 0; i < samples; i++) o.u8(0x80);
        return o.toByteArray();
    }

    // ================================================================ levels: /m /a.gli /i /b /a
    // Level art is placeholder: floor and walls are two plain colours; each sprite set is plain rectangles in its
    // own colour. Every sprite set uses the /i image slot of its own index.
    static final int TILE = 16;                                         // map tile size (a power of two)
    static final int FLOOR = 0, WALL = 1;                               // tiles of /a.gli
    static final int WALL_FLAGS = 7;                                    // tileFlags: > 6 blocks walking and sight
    static final int FLOOR_ARGB = 0xF875, WALL_ARGB = 0xF334;
    // sprite sets of /b (and their /i image slots)
    static final int SET_UNIT = 0, SET_LEGS = 1, SET_ENEMY = 2, SET_SHADOW = 3, SET_CURSOR = 4, SET_EFFECT = 5,
            SET_ICON = 6, SET_SHOT = 7, SET_HUD = 8, SET_BREACH = 9, SET_OBJECT = 10, SET_DOOR = 11, SET_ROOF = 12,
            LEVEL_SETS = 13;
    static final int ANIMS = 128;                                       // animation ids the code uses stay below 128
    static final int ANIM_EXPLODE = 0, ANIM_HUD_PANEL = 27;             // grenade blast (explode() runs on its 2nd frame), bottom panel
    // actor flags (readActor template flag word)
    static final int F_LISTED = 0x8, F_ARMED = 0x10, F_RELATIVE = 0x20, F_ENEMY = 0x100, F_VISIBLE = 0x200, F_UNIT = 0x1000;
    // type ids (attrs[0]) and attrs slots the level code reads
    static final int TYPE_ENEMY = 0, TYPE_UNIT = 2, TYPE_OBJECTIVE = 10, TYPE_ZONE = 11;
    static final int A_TEXT = 7, A_NEXT = 8, A_TIME = 10;               // objective element: text, successor, banner frames / debrief
    static final int A_GOAL = 6;                                        // objective element and goals: first / next goal object
    static final int A_FRAGS = 2, A_FLASHES = 4, A_TICKER = 11, A_TITLE = 12;   // chain head only
    static final int A_ARM = 1, A_PAN = 4, A_ALARM = 9;                 // relays: message 1 arms, 4 pans the camera, 9 alerts
    static final int A_MOVE = 7, A_POST = 8, A_PATH = 10, A_STEP_X = 12, A_STEP_Y = 13, A_KIND = 14;  // enemy
    static final int MOVE_WATCH = 1, MOVE_PATROL = 2, POST = 0x400;     // enemy move modes (attrs[7] low nibble: 1 stands or
                                                                        // walks its path and looks, 2 patrols; 4 would sleep), post bit
    static final int E_RETRY = 3, T_RESTART = 10;                       // in-game menu: retry event (resetLevel), its row text
    static final int LABEL_TABLE = 2;                                   // /a label index: StringTables.stringTableC holds the level texts
    // level text ids (0x400 | index into stringTableC)
    static final int T_BRIEFING = 0x400 + 3, T_KILL_GUARD = 0x400 + 4, T_EXTRACT = 0x400 + 5, T_DEBRIEF = 0x400 + 6;

    static final int TPL_UNIT = template(F_UNIT | F_VISIBLE | F_RELATIVE | F_LISTED, SET_UNIT, 2, new int[] {-6, -24, 6, 0}, TYPE_UNIT,
            7, 0, 11, 0, 14, 0, 15, 0);
    static final int TPL_ENEMY = template(F_ENEMY | F_VISIBLE | F_RELATIVE | F_LISTED, SET_ENEMY, 2, new int[] {-10, -32, 10, 0}, TYPE_ENEMY,
            5, 0, A_MOVE, MOVE_WATCH, 11, 0, A_STEP_X, 0, A_STEP_Y, 0, A_KIND, 1, 15, 0);
    static final int TPL_OBJECTIVE = template(F_LISTED, SET_OBJECT, 0, new int[4], TYPE_OBJECTIVE);
    static final int TPL_ZONE = template(F_RELATIVE, SET_OBJECT, 0, new int[] {-24, -24, 24, 24}, TYPE_ZONE, 7, 0);
    // the other kinds of object (objectWing); F_ACTIVE: the cursor can pick it (and hostages and bombs count it)
    static final int F_ACTIVE = 0x400, MOVE_IDLE = 4, A_SIDE = 7, A_BANNER = 10;  // A_SIDE: the side the squad stands on
    static final int[] BOX = {-8, -16, 8, 0}, AREA = {-16, -16, 16, 16};
    static final int TPL_TRIGGER = template(F_RELATIVE | F_ARMED, SET_OBJECT, 0, AREA, TYPE_ZONE, 7, 0);   // armed zone
    static final int TPL_CAPTIVE = template(F_UNIT | F_VISIBLE | F_RELATIVE, SET_UNIT, 2, new int[] {-6, -24, 6, 0}, TYPE_UNIT,
            7, 1, 11, 0, 14, 0, 15, 0);                                 // attrs[7] 1: held captive until message 1
    static final int TPL_HOSTAGE = template(F_VISIBLE | F_RELATIVE | F_LISTED | F_ACTIVE | F_ARMED, SET_OBJECT, 0, BOX, 3,
            A_SIDE, 0, 8, 100, 11, 0, 15, 1);                           // health 100; attrs[15] 1: its death loses
    static final int TPL_BOMB = template(F_VISIBLE | F_RELATIVE | F_LISTED | F_ACTIVE, SET_OBJECT, 0, BOX, 5, A_SIDE, 0, 8, 60);
    static final int TPL_ROOF = template(F_VISIBLE | F_LISTED, SET_ROOF, 0, new int[] {-64, -128, 64, 0}, 6);
    static final int TPL_DOOR = template(F_VISIBLE | F_ACTIVE | F_ARMED, SET_DOOR, 0, new int[] {-16, -8, 16, 8}, 7, A_SIDE, 0);
    static final int TPL_LOCKED_DOOR = template(F_VISIBLE | F_ACTIVE, SET_DOOR, 0, new int[] {-16, -8, 16, 8}, 7, A_SIDE, 0);
    static final int TPL_COVER = template(F_VISIBLE | F_RELATIVE | F_ACTIVE, SET_OBJECT, 0, new int[] {-32, -8, 32, 8}, 12,
            2, 0, 3, 24, 4, 1);                                         // the squad lines up 24 px below, from the right
    static final int TPL_MINE = template(F_VISIBLE | F_RELATIVE | F_LISTED | F_ACTIVE, SET_OBJECT, 0, BOX, 17, 8, 40);
    static final int TPL_FRAGS = template(F_VISIBLE | F_RELATIVE | F_LISTED | F_ACTIVE, SET_OBJECT, 0, AREA, 19);
    static final int TPL_FLASHES = template(F_VISIBLE | F_RELATIVE | F_LISTED | F_ACTIVE, SET_OBJECT, 0, AREA, 20);
    static final int TPL_CHECKPOINT = template(F_VISIBLE | F_RELATIVE | F_ARMED, SET_OBJECT, 0, AREA, 21);
    static final int TPL_CUTSCENE = template(F_RELATIVE, SET_OBJECT, 0, new int[4], 22, 7, 0);     // plays sequence 0
    static final int TPL_PROMPT = template(F_RELATIVE, SET_OBJECT, 0, AREA, 28, 5, 7, 6, 2);       // waits for key 3
    static final int TPL_TURRET = template(F_VISIBLE | F_RELATIVE, SET_OBJECT, 0, BOX, 16,
            8, 50, 9, 100, 12, 0, 13, 1, 15, 9);                        // swings a 10-step arc to its west, full scale
    static final int TPL_LIFT = template(F_VISIBLE | F_RELATIVE, SET_DOOR, 0, AREA, 26, 12, 0, 13, 1, 14, 2);   // carries units 0-2
    static final int TPL_GUN = template(F_VISIBLE | F_RELATIVE | F_LISTED | F_ARMED, SET_OBJECT, 0, new int[] {-24, -16, 24, 16}, 1,
            8, 250, 11, 0);                                             // health 250 (the gauge's full scale); rides its path at once
    /** /b global actors: {type id, sprite set, attrs[1]}; the code finds them by type id. */
    static final int[][] GLOBALS = {{15, SET_CURSOR, -1}, {13, SET_EFFECT, -1}, {8, SET_LEGS, -1}, {23, SET_BREACH, -1},
            {18, SET_ICON, -1}, {14, SET_SHOT, 0}, {14, SET_SHOT, 1}, {14, SET_SHOT, 2}, {24, SET_HUD, -1}, {4, SET_SHADOW, -1}};
    static final int[] TPL_GLOBAL = new int[GLOBALS.length];
    static {
        // Global templates come after every level template above, so their indices follow
        // TPL_GUN's. attrs[1] = GLOBALS[g][2] tells the three shot templates apart.
        for (int g = 0; g < GLOBALS.length; g++) TPL_GLOBAL[g] = template(F_RELATIVE, GLOBALS[g][1], 0, new int[4], GLOBALS[g][0], 1, GLOBALS[g][2]);
    }

    /** One level: a wall map with rooms carved out, room rects and links for the route tables, objects, paths, posts. */
    static final class Level {
        final int id, width, height;
        final byte[] tiles;                                             // FLOOR or WALL per cell
        final List<int[]> rooms = new ArrayList<>(), links = new ArrayList<>();
        final List<int[]> objects = new ArrayList<>();                  // {template, x, y, attrs[0..15] overrides or MIN}
        final List<byte[]> paths = new ArrayList<>();
        final Out posts = new Out();
        final List<int[][]> scenes = new ArrayList<>();                 // cut-scenes: tracks {object, (time, x, y, anim)...}

        Level(int id, int width, int height) {
            this.id = id; this.width = width; this.height = height;
            tiles = new byte[width * height];
            Arrays.fill(tiles, (byte) WALL);
        }
        /** A room: floor tiles x1..x2, y1..y2; its rect for the route tables also covers the walls around it. */
        int room(int x1, int y1, int x2, int y2) {
            // Cells index as y * width + x, so an x of width or more lands on the next row without
            // an exception. Rooms stay inside 1..width-2 to keep the outer wall ring.
            for (int y = y1; y <= y2; y++) for (int x = x1; x <= x2; x++) tiles[y * width + x] = FLOOR;
            // Example: room(1, 1, 7, 12) gives the rect 0, 0, 143, 223, which includes one tile of
            // wall on each side; right and bottom edges are inclusive.
            rooms.add(new int[] {(x1 - 1) * TILE, (y1 - 1) * TILE, (x2 + 2) * TILE - 1, (y2 + 2) * TILE - 1});
            return rooms.size() - 1;
        }
        /** A doorway in the wall column or row between two rooms, tiles x1..x2, y1..y2; the link sits at its centre. */
        void door(int roomA, int roomB, int x1, int y1, int x2, int y2) {
            for (int y = y1; y <= y2; y++) for (int x = x1; x <= x2; x++) tiles[y * width + x] = FLOOR;
            // The link sits at the doorway centre in pixels. door(a, b, 8, 5, 8, 6) gives x = (8 +
            // 8 + 1) * 16 / 2 = 136 and y = (5 + 6 + 1) * 16 / 2 = 96, the spot level0 puts its
            // first zone on.
            links.add(new int[] {(x1 + x2 + 1) * TILE / 2, (y1 + y2 + 1) * TILE / 2, roomA, roomB});
        }
        /** Adds an object; attrs are (index, value) pairs over the template's. Returns its object index. */
        int add(int template, int x, int y, int... attrs) {
            int[] o = new int[3 + attrs.length];
            o[0] = template; o[1] = x; o[2] = y;
            System.arraycopy(attrs, 0, o, 3, attrs.length);
            objects.add(o);
            return objects.size() - 1;
        }
        /** Sets attrs[index] of an object added earlier (for links to objects added later). */
        void set(int object, int index, int value) {
            int[] o = objects.get(object);
            int[] n = Arrays.copyOf(o, o.length + 2);
            n[o.length] = index; n[o.length + 1] = value;
            objects.set(object, n);
        }
        /** A path (attrs[10]): records {x, y, op, segment frames, actor, hold frames}, 8 bytes each. Returns its index. */
        int path(int[]... records) {
            Out p = new Out();
            for (int[] r : records) { p.u16(r[0]); p.u16(r[1]); p.u8(r[2]); p.u8(r[3]); p.u8(r[4]); p.u8(r[5]); }
            paths.add(p.toByteArray());
            return paths.size() - 1;
        }
        /** An enemy post (attrs[8] = POST | index): where it stands, the step it takes out, the way it faces. */
        int post(int x, int y, int dx, int dy, int dir) {
            posts.u16(x); posts.u16(y); posts.s8(dx); posts.s8(dy); posts.s8(dir); posts.u8(0);
            // Posts are 8 bytes each (u16 x, u16 y, three s8 and a pad byte), so the first post
            // returns 0x400 and the second 0x401. Both fit the 11-bit magnitude of an override.
            return POST | (posts.size() / 8 - 1);
        }
    }

    /**
     * Built after every TPL_* field above it. Static fields initialise in text order, and a
     * template field read before it is set is still 0. Moved above 479..515, every object would
     * use template 0.
     */
    static final Level[] LEVEL_DATA = {level0(), level1()};

    /** Mission 1: three rooms in a row. Enter the middle room (the doorway), kill the guard on his post in the last
     *  room, reach the exit. The walker follows a scripted path in the middle room; the patrol walks in the last. */
    static Level level0() {
        Level l = new Level(LEVELS[0], 26, 48);
        int a = l.room(1, 1, 7, 12), b = l.room(9, 1, 16, 12), c = l.room(18, 1, 24, 12);
        l.door(a, b, 8, 5, 8, 6);
        l.door(b, c, 17, 8, 17, 9);
        l.add(TPL_UNIT, 56, 104);
        l.add(TPL_UNIT, 40, 136);
        l.add(TPL_UNIT, 40, 72);
        int walker = l.add(TPL_ENEMY, 200, 120, A_PATH, l.path(new int[] {200, 200, 0, 0, 0, 20}, new int[] {250, 200, 0, 0, 0, 20}));
        int guard = l.add(TPL_ENEMY, 340, 104, A_POST, l.post(340, 104, 0, 24, 4), A_ALARM, walker);
        // << binds before |, so the move word is 2 | 16 = 18, and its low nibble 2 is the patrol
        // mode.
        l.add(TPL_ENEMY, 320, 32, A_MOVE, MOVE_PATROL | 1 << 4, A_STEP_X, 48, A_STEP_Y, 0);
        // Both zone adds run during argument evaluation, before objectives() adds its three
        // elements. The zones are objects 6 and 7 and the chain 8..10, so objectWing's first
        // object is 11.
        objectives(l, l.add(TPL_ZONE, 136, 96), guard, guard, l.add(TPL_ZONE, 376, 184));
        objectWing(l, a);
        return l;
    }

    /** Below room A, one object of each other kind (objects 11 on; tile rows 14..46). Hall D: the scope's target at
     *  its far end. E: two grenade targets. F (behind a door, under a roof): a protected hostage and a captive squad
     *  member, freed by the zone in front of it. G (its door to D locked, its way in from H): a turret and its gunner,
     *  and a lift that carries the squad; the zone on the lift starts it and wakes the gunner. Hall H (through E): two
     *  pick-ups, a banner zone, a cover wall, a checkpoint, a mine. I: a bomb and its guard, whose alarm starts its
     *  countdown. K: the zones of a cut-scene and of a tutorial prompt. J: a sniper on watch. The enemies face right;
     *  all but the sniper and the gunner sleep (idle: only noise wakes them). */
    static void objectWing(Level l, int a) {
        int d = l.room(1, 14, 24, 19), e = l.room(1, 21, 7, 28), f = l.room(9, 21, 16, 28), g = l.room(18, 21, 24, 28);
        int h = l.room(1, 30, 24, 37), i = l.room(1, 39, 7, 46), k = l.room(9, 39, 16, 46), j = l.room(18, 39, 24, 46);
        l.door(a, d, 2, 13, 3, 13);
        l.door(d, e, 3, 20, 4, 20);
        l.door(d, f, 12, 20, 13, 20);
        l.door(d, g, 20, 20, 21, 20);
        l.door(e, h, 3, 29, 4, 29);
        l.door(h, i, 3, 38, 4, 38);
        l.door(h, k, 12, 38, 13, 38);
        l.door(h, j, 21, 38, 22, 38);
        l.door(h, g, 21, 29, 22, 29);
        l.add(TPL_ENEMY, 384, 272, A_MOVE, MOVE_IDLE);
        l.add(TPL_ENEMY, 104, 380, A_MOVE, MOVE_IDLE);
        l.add(TPL_ENEMY, 104, 450, A_MOVE, MOVE_IDLE);
        // Arguments are evaluated before the call, so the nested add runs first and the roof gets
        // a lower object index than the door that refers to it. The same holds for every add
        // nested in another's arguments.
        l.add(TPL_DOOR, 208, 328, 2, l.add(TPL_ROOF, 208, 463));       // opening it lifts the roof (message 2)
        l.add(TPL_LOCKED_DOOR, 336, 328);
        l.add(TPL_HOSTAGE, 176, 420);
        l.add(TPL_TRIGGER, 240, 420, A_ARM, l.add(TPL_CAPTIVE, 240, 440));
        l.add(TPL_FLASHES, 96, 576);
        l.add(TPL_FRAGS, 136, 576);
        l.add(TPL_TRIGGER, 176, 576, A_BANNER, T_KILL_GUARD);
        l.add(TPL_COVER, 240, 528);
        l.add(TPL_CHECKPOINT, 296, 576);
        l.add(TPL_MINE, 384, 540);
        l.add(TPL_ENEMY, 100, 660, A_MOVE, MOVE_IDLE, A_ALARM, l.add(TPL_BOMB, 64, 720));
        int scene = l.add(TPL_CUTSCENE, 208, 700);
        l.scenes.add(new int[][] {{scene, 0, 0, 0, 0, 20, 208, 520, 0}});   // the view rides up to hall H in 20 steps
        l.add(TPL_TRIGGER, 176, 680, A_ARM, scene);
        l.add(TPL_TRIGGER, 240, 680, A_ARM, l.add(TPL_PROMPT, 208, 720, 7, T_EXTRACT, 8, T_EXTRACT));
        l.add(TPL_ENEMY, 300, 700, A_KIND, 2);                               // kind 2 aims before it fires
        int gunner = l.add(TPL_ENEMY, 376, 380, A_POST, l.add(TPL_TURRET, 392, 380));   // its post: the turret
        int lift = l.add(TPL_LIFT, 320, 440, A_PATH, l.path(new int[] {320, 360, 0, 40, 0, 0}));
        l.add(TPL_TRIGGER, 320, 440, A_ARM, lift, A_ALARM, gunner);         // starts the lift, wakes the gunner
    }

    /** Mission 2: three rooms around a corner, the same kind of chain, flown over by a gunship. It comes before the
     *  squad, who ride it (attrs[12..14]), so the leader mans its mounted gun from the start (Unit state 7). It hovers
     *  over the doorway, then flies on to the exit, from where the gun can reach the guard. A cut-scene object with no
     *  sequence, started by a zone at the leader, flies the same route with the view on it. */
    static Level level1() {
        Level l = new Level(LEVELS[1], 20, 20);
        int a = l.room(1, 1, 8, 8), b = l.room(10, 1, 18, 8), c = l.room(10, 10, 18, 18);
        l.door(a, b, 9, 3, 9, 4);
        l.door(b, c, 13, 9, 14, 9);
        int route = l.path(new int[] {152, 80, 0, 40, 0, 20}, new int[] {280, 216, 0, 60, 0, 1});
        int gun = l.add(TPL_GUN, 48, 96, A_PATH, route);
        // The units that ride the gun are objects gun+1..gun+3, so the three TPL_UNIT adds must
        // follow the gun's add directly. set() is needed because those indices do not exist yet
        // when the gun is added.
        for (int i = 0; i < 3; i++) l.set(gun, 12 + i, gun + 1 + i);
        l.add(TPL_UNIT, 40, 72);
        l.add(TPL_UNIT, 56, 104);
        l.add(TPL_UNIT, 40, 120);
        l.add(TPL_TRIGGER, 40, 72, A_ARM, l.add(TPL_CUTSCENE, 48, 96, A_TEXT, -1, A_PATH, route));   // the view rides along
        int walker = l.add(TPL_ENEMY, 184, 40, A_PATH, l.path(new int[] {184, 120, 0, 0, 0, 20}, new int[] {280, 120, 0, 0, 0, 20}));
        int guard = l.add(TPL_ENEMY, 200, 232, A_POST, l.post(200, 232, 24, 0, 2), A_ALARM, walker);
        l.add(TPL_ENEMY, 240, 280, A_MOVE, MOVE_PATROL | 1 << 4, A_STEP_X, 48, A_STEP_Y, 16);
        // A pan of -1 goes out as the override word 0xA001.
        objectives(l, l.add(TPL_ZONE, 152, 64), guard, -1, l.add(TPL_ZONE, 280, 200));   // no pan: the view rides
        return l;
    }

    /** The objective chain (type-10 elements linked by attrs[8]): reach `room`, kill `guard` (its banner comes with a
     *  camera pan to `pan`, if not -1), reach `exit` (armed by the second element; its banner waits for a key). The last
     *  element done = level won. */
    static void objectives(Level l, int room, int guard, int pan, int exit) {
        // The title id 1025 + level id stays within the 11-bit override magnitude.
        int head = l.add(TPL_OBJECTIVE, 0, 0, A_GOAL, room, A_TEXT, T_BRIEFING, A_TIME, T_DEBRIEF, A_TITLE, T_LEVEL_NAME + l.id,
                A_FRAGS, 9, A_FLASHES, 7);
        int kill = l.add(TPL_OBJECTIVE, 0, 0, A_GOAL, guard, A_TEXT, T_KILL_GUARD, A_TIME, 40, A_PAN, pan, A_ARM, exit);
        int last = l.add(TPL_OBJECTIVE, 0, 0, A_GOAL, exit, A_TEXT, T_EXTRACT, A_TIME, 40);
        l.set(head, A_NEXT, kill);
        l.set(kill, A_NEXT, last);
    }

    /** /m: one chunk per level. */
    static byte[] mapFile() {
        Out o = new Out();
        for (Level l : LEVEL_DATA) {
            Out b = new Out();
            // Bit k selects chunk k, so 0x1FFF loads all 13.
            b.s32((1 << LEVEL_SETS) - 1);                               // /i image chunks to load
            b.s32((1 << LEVEL_SETS) - 1);                               // /b sprite sets to load
            b.u16(l.width); b.u16(l.height); b.u16(TILE); b.u16(0);
            b.bytes(l.tiles);                                           // back layer: tile of /a.gli
            for (int i = 0; i < l.tiles.length; i++) b.u8(0xFF);        // front layer: empty
            // Four bits per tile, rounded up: level0's 1248 cells take 624 bytes and level1's 400
            // take 200.
            b.bytes(new byte[(l.tiles.length + 1) / 2]);                // no flips
            b.u8(0);
            for (byte t : l.tiles) b.u8(t == WALL ? WALL_FLAGS : 0);    // tileFlags
            b.u8(0);
            b.u8(1);                                                    // tile graphics follow
            for (int tiles : new int[] {2, 0}) {                        // layer 1 uses gli tiles 0 and 1, layer 0 none
                b.u8(0); b.u8(0);
                b.u16(1); b.bytes("a".getBytes());
                b.u16(2 * tiles);
                for (int t = 0; t < tiles; t++) b.u16(t);
            }
            chunk(o, l.id, b);
        }
        return o.toByteArray();
    }

    /**
     * The id goes out as s8 and the body size as u16, so level ids stay within -128..127 and
     * bodies under 65536 bytes.
     */
    static void chunk(Out o, int id, Out body) {
        o.s8(id); o.u16(body.size()); o.bytes(body.toByteArray());
    }

    /** /a.gli: the map tiles, TILE x TILE each. */
    static byte[] mapTiles() {
        return tileLayer(new int[][] {{CLEAR, FLOOR_ARGB, WALL_ARGB}}, box(TILE, TILE, 1), box(TILE, TILE, 2));
    }

    /** Sprite sets: {colour, tiles as {w, h, dx, dy} or {w, h, dx, dy, palette colour} (frame k = tile k)}. Animations
     *  show frame 0 unless listed in animFrames(). */
    static final int[][][] SET_ART = new int[LEVEL_SETS][][];
    static final int[] SET_COLOUR = new int[LEVEL_SETS];
    static void art(int set, int argb, int[]... frames) { SET_COLOUR[set] = argb; SET_ART[set] = frames; }
    static {
        art(SET_UNIT, 0xF2C2, new int[] {10, 18, -5, -24});
        art(SET_LEGS, 0xF161, new int[] {10, 6, -5, -6});
        art(SET_ENEMY, 0xFE22, new int[] {12, 26, -6, -30});
        art(SET_SHADOW, 0xF222, new int[] {14, 4, -7, -2});
        art(SET_CURSOR, 0xFFF0, new int[] {7, 7, -3, -3});
        art(SET_EFFECT, 0xFFFF, new int[] {4, 4, -2, -2});
        art(SET_ICON, 0xFF80, new int[] {6, 6, -3, -42});
        art(SET_SHOT, 0xFDDD, new int[] {4, 4, -2, -2});
        art(SET_HUD, 0xF235, new int[] {176, 40, -115, 0}, new int[] {8, 8, 0, 0}, new int[] {2, 6, 0, 0}, new int[] {2, 6, 0, 0, 1});
        art(SET_BREACH, 0xFF0F, new int[] {24, 24, -12, -12});
        art(SET_OBJECT, 0xFA60, new int[] {16, 16, -8, -16});
        art(SET_DOOR, 0xF853, new int[] {32, 16, -16, -8});
        art(SET_ROOF, 0xF445, new int[] {128, 128, -64, -127});
    }

    static final int HUD_PIP = 2, HUD_PIP_OFF = 3;                      // HUD tiles: a lit pip, an unlit one (panel colour)
    /** HUD counts, a row of pips on the panel image each: {anim, x it is drawn at, row x, row y, pips, frames, lit in
     *  frame 0, lit per frame}. The frag and flash counts (updateMenu 2: frame = count), health (updateMenu 3: 12 + slot,
     *  frame 0 = full; 8 + slot = dead) and the gun's gauge (updateMenu 4: the frame grows as health drops). */
    static final int[][] HUD_COUNTS = {{17, 148, 70, 2, 9, 10, 0, 1}, {18, 147, 70, 10, 9, 10, 0, 1},
            {12, 145, 24, 2, 4, 4, 4, -1}, {13, 145, 24, 10, 4, 4, 4, -1}, {14, 145, 24, 18, 4, 4, 4, -1},
            {8, 145, 24, 2, 4, 1, 0, 0}, {9, 145, 24, 10, 4, 1, 0, 0}, {10, 145, 24, 18, 4, 1, 0, 0}, {30, 145, 24, 2, 11, 12, 11, -1}};

    /** A set's frames as parts {tile, dx, dy}: one a tile, then for the HUD the count frames of HUD_COUNTS in order. */
    static List<int[][]> frames(int set) {
        List<int[][]> frames = new ArrayList<>();
        for (int f = 0; f < SET_ART[set].length; f++) frames.add(new int[][] {{f, SET_ART[set][f][2], SET_ART[set][f][3]}});
        if (set == SET_HUD) {
            for (int[] c : HUD_COUNTS) {
                for (int f = 0; f < c[5]; f++) {
                    int[][] pips = new int[c[4]][];
                    // Pip p is lit while p < (lit in frame 0) + f * (lit per frame). Each pip sits
                    // 3 px right of the previous (a 2 px pip plus a 1 px gap), starting at row x
                    // minus the x the anim is drawn at. Frag row: x -78, -75, ..., and frame f
                    // lights f pips. Health rows light 4 - f, and the gauge's frame 11 lights
                    // none. The offsets are s8, so row x minus draw x must stay within -128..127.
                    for (int p = 0; p < c[4]; p++) pips[p] = new int[] {p < c[6] + f * c[7] ? HUD_PIP : HUD_PIP_OFF, c[2] - c[1] + 3 * p, c[3]};
                    frames.add(pips);
                }
            }
        }
        return frames;
    }

    static int[] animFrames(int set, int anim) {
        // Four copies of frame 0, because the blast needs at least 2 frames and explode() runs on
        // its second.
        if (set == SET_SHOT && anim == ANIM_EXPLODE) return new int[] {0, 0, 0, 0};
        if (set != SET_HUD) return new int[] {0};
        int first = SET_ART[set].length;
        for (int[] c : HUD_COUNTS) {
            if (c[0] == anim) {
                int[] ids = new int[c[5]];
                // Frame ids must follow the order frames() appends them: first the SET_ART tiles
                // (4 for the HUD), then the count frames of HUD_COUNTS in array order. Anim 17
                // gets frames 4..13, anim 18 gets 14..23 and anim 12 gets 24..27. Reordering one
                // loop without the other shows the wrong pips.
                for (int f = 0; f < ids.length; f++) ids[f] = first + f;
                return ids;
            }
            first += c[5];
        }
        // Anim 27 shows the panel (tile 0), and any other HUD anim shows the 8 x 8 item box (tile
        // 1).
        return new int[] {anim == ANIM_HUD_PANEL ? 0 : 1};                  // other HUD items: one box on the panel
    }

    /** /i: one TileLayer image per sprite set (slot = set index). */
    static byte[] levelImages() {
        Out o = new Out();
        o.u16(LEVEL_SETS);
        for (int set = 0; set < LEVEL_SETS; set++) {
            int[][] frames = SET_ART[set];
            int hudItem = set == SET_HUD ? 0xF8BD : SET_COLOUR[set];
            Tile[] tiles = new Tile[frames.length];
            // Frame 0 gets palette colour 1 (the set colour) and later frames get colour 2, unless
            // a fifth element picks one. Only the HUD's colour 2 differs from the set colour; its
            // {2, 6, 0, 0, 1} tile uses the panel colour and serves as the unlit pip.
            for (int f = 0; f < frames.length; f++) tiles[f] = box(frames[f][0], frames[f][1], frames[f].length > 4 ? frames[f][4] : f == 0 ? 1 : 2);
            byte[] image = tileLayer(new int[][] {{CLEAR, SET_COLOUR[set], hudItem}}, tiles);
            o.u8(set); o.u8(1); o.u16(image.length); o.bytes(image);
        }
        o.u8(255);
        return o.toByteArray();
    }

    /** /b: the level sprite sets and an end mark, then the global actors. The count is one more than the sets: the
     *  chunk loop stops by progress at the count, and only a loop ended by the end mark rewinds loadIndex, which the
     *  next level's /i loop starts from. */
    static byte[] levelSprites() {
        Out o = new Out();
        o.u16(LEVEL_SETS + 1);
        for (int set = 0; set < LEVEL_SETS; set++) {
            Out b = new Out();
            b.u16(set);                                                 // image slot
            b.u8(0);                                                    // no PNG rects
            List<int[][]> frames = frames(set);
            b.u8(frames.size());
            for (int[][] f : frames) b.u8(f.length);
            for (int[][] f : frames) for (int[] part : f) { b.u8(part[0]); b.u8(0); b.s8(part[1]); b.s8(part[2]); }
            // All 128 anims are written for every set, so any anim id below 128 resolves. Frame
            // counts and frame ids are u8.
            b.u8(ANIMS);
            for (int a = 0; a < ANIMS; a++) b.u8(animFrames(set, a).length);
            for (int a = 0; a < ANIMS; a++) for (int f : animFrames(set, a)) b.u8(f);
            chunk(o, set, b);
        }
        o.s8(-1);
        o.u16(GLOBALS.length);
        // Each global actor is a plain record at (0, 0) with no overrides.
        for (int t : TPL_GLOBAL) o.bytes(object(t, 0, 0));
        return o.toByteArray();
    }

    /** /a: one chunk per level: objects, rooms, links, paths, posts, no cut-scenes, label index. */
    static byte[] levelObjects() {
        Out o = new Out();
        for (Level l : LEVEL_DATA) {
            Out b = new Out();
            b.u16(l.objects.size());
            for (int[] obj : l.objects) b.bytes(object(obj[0], obj[1], obj[2], Arrays.copyOfRange(obj, 3, obj.length)));
            b.u16(l.rooms.size());
            for (int r = 0; r < l.rooms.size(); r++) {
                int touching = 0;
                for (int[] k : l.links) if (k[2] == r || k[3] == r) touching++;
                // Gives the number of links touching this room, then its rect.
                b.u8(touching);
                for (int v : l.rooms.get(r)) b.u16(v);
            }
            b.u16(l.links.size());
            // Room indices go out as u8, so a level holds at most 256 rooms.
            for (int[] k : l.links) { b.u8(0); b.u16(k[0]); b.u16(k[1]); b.u8(k[2]); b.u8(k[3]); }
            b.u16(0);
            b.u16(l.paths.size());
            for (byte[] p : l.paths) { b.u16(p.length); b.bytes(p); }
            // This is a byte count, 8 per post, not a post count.
            b.u16(l.posts.size()); b.bytes(l.posts.toByteArray());
            b.u8(l.scenes.size());                                      // cut-scene sequences
            // A track's length byte is 2 * its value count, since each value is a u16: level0's
            // 9-value track takes 18 bytes.
            for (int[][] scene : l.scenes) { b.u8(scene.length); for (int[] t : scene) { b.u8(2 * t.length); for (int v : t) b.u16(v); } }
            b.u8(LABEL_TABLE);
            chunk(o, l.id, b);
        }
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
        // Tile byte lengths above 255 need the u16 form. The 128 x 128 roof is 16384 pixels, or
        // 256 runs of 64, so 256 bytes and its image goes out wide. The 176 x 40 HUD panel (7040
        // px) takes only 110 bytes.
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
        // The twelve 9 px cells end exactly at x 115 (7 + 12 * 9), and the strip is 115 + 39 * 19
        // = 856 px wide.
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
            // Every scanline starts with its filter byte, which is why raw holds h * (1 + 4w)
            // bytes.
            raw[i++] = 0;                                               // filter: none
            for (int x = 0; x < w; x++) {
                int c = p.argb(x, y);
                // Turns the ARGB int into R, G, B, A bytes, the order of PNG colour type 6.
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
        // Bit depth 8, colour type 6 (RGBA), deflate, standard filtering, no interlace.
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
        // The PNG CRC covers the chunk type and data but not the length.
        crc.update(type.getBytes()); crc.update(data);
        o.s32(data.length); o.bytes(type.getBytes()); o.bytes(data); o.s32((int) crc.getValue());
    }

    // ================================================================ byte output
    static byte[] packed(byte[] body) {
        Out o = new Out();
        // The size excludes the 4-byte prefix.
        o.s32(body.length); o.bytes(body);
        return o.toByteArray();
    }

    static final class Out extends ByteArrayOutputStream {
        void u8(int v) { write(v); }
        void s8(int v) { write(v); }
        /**
         * write() keeps only the low 8 bits, so negative values wrap: u16(-1) gives FF FF and
         * s8(-1) gives FF. u8 and s8 write the same byte.
         */
        void u16(int v) { write(v >> 8); write(v); }
        void s32(int v) { write(v >>> 24); write(v >>> 16); write(v >>> 8); write(v); }
        void le16(int v) { write(v); write(v >> 8); }
        void le32(int v) { le16(v); le16(v >>> 16); }
        void bytes(byte[] b) { write(b, 0, b.length); }
    }
}
