// Label strings for GameScreen.lookupString: table A holds the plain ids, B..J (picked by loadLabels) the ids with bit 0x400.
public final class StringTables {
    public static String[] stringTableA = new String[77];
    public static String[] stringTableB = new String[20];
    public static String[] stringTableC = {"\u4efb\u52a1", "\u4efb\u52a1 1", "\u4efb\u52a1 2", "\u5e26\u9886\u5c0f\u961f\u7a7f\u8fc7\u4e09\u4e2a\u623f\u95f4\u3002#\u6d88\u706d\u5b88\u536b\uff0c#\u7136\u540e\u5230\u8fbe\u64a4\u79bb\u70b9\u3002", "\u6d88\u706d\u5b88\u536b", "\u5230\u8fbe\u64a4\u79bb\u70b9", "\u4efb\u52a1\u5b8c\u6210\uff01#\u5c0f\u961f\u5df2\u64a4\u79bb\u3002"};   // level texts (the levels' label table)
    public static String[] stringTableD = stringTableB;
    public static String[] stringTableE = stringTableB;
    public static String[] stringTableF = stringTableB;
    public static String[] stringTableG = stringTableB;
    public static String[] stringTableH = stringTableB;
    public static String[] stringTableI = stringTableB;
    public static String[] stringTableJ = stringTableB;

    static {
        String[] menu = {"\u4e3b\u83dc\u5355", "\u5f00\u59cb\u6e38\u620f", "\u9000\u51fa", "\u97f3\u58f0 \u5f00", "\u97f3\u58f0 \u5173", "\u4efb\u52a1 1", "\u6392\u884c\u699c", "\u5e2e\u52a9", "\u5173\u4e8e", "\u8fd4\u56de", "\u91cd\u65b0\u5f00\u59cb", "\u786e\u5b9a\u5417\uff1f", "\u4efb\u52a1\u5931\u8d25", "\u4efb\u52a1\u5b8c\u6210", "\u662f", "\u5426", "\u8bfb\u53d6\u4e2d", "\u91cd\u7f6e\u8bb0\u5f55"};
        System.arraycopy(menu, 0, stringTableA, 0, menu.length);
        stringTableA[39] = "\u4efb\u52a1";
        stringTableA[76] = "\u4efb\u52a1\u5931\u8d25";
        // Drawn with the system font: the boot question, the OK soft key, the help text, the result and record labels.
        stringTableA[42] = "\u5f00\u542f\u97f3\u58f0\uff1f";
        stringTableA[43] = "\u786e\u5b9a";
        stringTableA[44] = "\u65b9\u5411\u952e/2468\uff1a\u79fb\u52a8\u5149\u6807#5\uff1a\u524d\u8fdb/\u884c\u52a8#0\uff1a\u7784\u51c6#*\uff1a\u72d9\u51fb\u955c#3\uff1a\u7f16\u961f#7\uff1a\u95ea\u5149\u5f39#9\uff1a\u624b\u96f7#\u5de6\u8f6f\u952e\uff1a\u83dc\u5355#";
        stringTableA[45] = "\u65f6\u95f4";
        stringTableA[46] = "\u51fb\u6bd9";
        stringTableA[47] = "\u5f97\u5206";
        stringTableA[48] = "\u65b0\u7eaa\u5f55\uff01";
        stringTableA[49] = "\u5168\u90e8\u4efb\u52a1\u5b8c\u6210\uff01";
        stringTableA[55] = "\u5b8c\u6210\u5168\u90e8\u4efb\u52a1\u76ee\u6807\u3002#";
        // Menu stage labels: 1 + level = the mission names (op 35, mission select), 19 = the about text, whose last
        // word loadStage(1) replaces with the MIDlet-Version.
        String[] labels = {"\u4efb\u52a1", "\u4efb\u52a1 1", "\u4efb\u52a1 2", "\u4efb\u52a1 3", "\u4efb\u52a1\u5931\u8d25"};
        System.arraycopy(labels, 0, stringTableB, 0, labels.length);
        stringTableB[19] = "\u5c0f\u961f\u6218\u672f\u884c\u52a8#\u7248\u672c 0.0.0#";
    }
}
