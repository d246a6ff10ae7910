// Label strings for GameScreen.lookupString: table A holds the plain ids, B..J (picked by loadLabels) the ids with bit 0x400.
public final class StringTables {
    /**
     * Ids 0 to 84; an id given no text below stays null.
     */
    public static String[] stringTableA = new String[85];
    public static String[] stringTableB = new String[20];
    public static String[] stringTableC = {"\u4efb\u52a1", "\u4efb\u52a1 1", "\u4efb\u52a1 2", "\u4efb\u52a1\uff1a1 2#", "\u4efb\u52a1 1#", "\u4efb\u52a1 2#", "\u4efb\u52a1 1 2#"};   // level texts (the levels' label table)
    /**
     * D to J alias the same array as B, so B's entries, filled below, show through every one of
     * them, and a write through one shows in all.
     */
    public static String[] stringTableD = stringTableB;
    public static String[] stringTableE = stringTableB;
    public static String[] stringTableF = stringTableB;
    public static String[] stringTableG = stringTableB;
    public static String[] stringTableH = stringTableB;
    public static String[] stringTableI = stringTableB;
    public static String[] stringTableJ = stringTableB;

    static {
        String[] menu = {"\u4e3b\u83dc\u5355", "\u5f00\u59cb\u6e38\u620f", "\u9000\u51fa", "\u97f3\u58f0 \u5f00", "\u97f3\u58f0 \u5173", "\u4efb\u52a1 1", "\u6392\u884c\u699c", "\u5e2e\u52a9", "\u5173\u4e8e", "\u8fd4\u56de", "\u91cd\u65b0\u5f00\u59cb", "\u786e\u5b9a\u5417\uff1f", "\u4efb\u52a1\u5931\u8d25", "\u4efb\u52a1", "\u662f", "\u5426", "\u8bfb\u53d6\u4e2d", "\u91cd\u7f6e\u8bb0\u5f55"};
        // Fills ids 0 to 17. The writes after it replace some of these (15 and 16), so they must
        // stay after the copy.
        System.arraycopy(menu, 0, stringTableA, 0, menu.length);
        stringTableA[39] = "\u4efb\u52a1";
        stringTableA[76] = "\u4efb\u52a1\u5931\u8d25";
        stringTableA[33] = "\u5173";                                   // the speech bubble of a locked door
        // Drawn with the system font: the boot question, the OK soft key, the help text and the record label. Every
        // label is made only of the glyphs drawSmallText has.
        stringTableA[42] = "\u97f3\u58f0\uff1f";
        stringTableA[43] = "\u786e\u5b9a";
        stringTableA[44] = "\u5e2e\u52a9#2 4 6 8#5 0 3#7 9#";
        stringTableA[48] = "\u65b0\u8bb0\u5f55";
        stringTableA[55] = "\u4efb\u52a1#";
        // The pop-ups (showMessage channel 1), the speech bubbles (channel 0), the count labels and the result labels:
        // a fitting glyph word, else "...". A label that a number or a byte overwrites at its end ends in '#'.
        for (int id : new int[] {16, 23, 24, 25, 26, 28, 30, 31, 32, 37, 38, 40, 41, 45, 46, 47, 49}) {
            stringTableA[id] = "...";
        }
        stringTableA[15] = "\u5426";                                   // an order the squad can't carry out
        stringTableA[27] = "\u8bb0\u5f55";                              // the checkpoint saved
        stringTableA[29] = "...#";
        stringTableA[34] = "\u786e\u5b9a";                              // a code taken
        stringTableA[84] = "...#";
        // Menu stage labels: 1 + level = the mission names (op 35, mission select), 19 = the about text, whose last
        // word loadStage(1) replaces with the MIDlet-Version.
        String[] labels = {"\u4efb\u52a1", "\u4efb\u52a1 1", "\u4efb\u52a1 2", "\u4efb\u52a1 3", "\u4efb\u52a1\u5931\u8d25"};
        // Fills B[0..4]; B[5..18] stay null.
        System.arraycopy(labels, 0, stringTableB, 0, labels.length);
        // The text after '#' is the word loadStage(1) replaces.
        stringTableB[19] = "\u5173\u4e8e# 0.0.0#";
    }
}
