/*
 * Loads resources, parses the game's data text and draws text and image cells, all through static
 * methods with no instance state. Bytes come from the resource pack when it has the path, else
 * from the classpath, and text goes through ResourceCache. Parsing builds up in layers:
 * indexOfLine finds tags only at line starts, getString and extractSection use it for single
 * values and tagged sections, parseTable turns a section into rows of columns, and the split and
 * to-number helpers turn those strings into arrays. The font fields are read once at class load
 * and shared by the wrapping and drawing code.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 资源读取、数据文本解析、数组工具与文字绘制
// 数据文本：每行一项，"键=值" 的键须在行首，值内以 "," 分隔；
// 段落以行首的 "名称:" 开始，到其后第一个行首的结束标记为止，表格行内以 "\t" 分列。
public class TextUtil {
    /**
     * lineHeight and charWidth are taken from this font once at class load, so assigning another
     * font later does not update them.
     */
    public static Font font = Font.getDefaultFont();
    public static short lineHeight = (short) font.getHeight();
    /**
     * Width of one CJK ideograph in the default font, usable as a per-character width.
     */
    public static short charWidth = (short) font.charWidth('中');
    static byte[] textKey;

    // ---------- 资源 ----------

    public static String loadTextFile(String path) {
        return loadTextFile(path, true);
    }

    // preferBin: 先找 .txt 的 .bin 版本；找不到时换另一个扩展名再找（不缓存）
    public static String loadTextFile(String path, boolean preferBin) {
        return ResourceCache.loadText(path, preferBin, -1);
    }

    public static byte[] readBytes(String path) {
        return readBytes(path, true);
    }

    // usePack: 先在资源包中找
    public static byte[] readBytes(String path, boolean usePack) {
        // The pack wins over a classpath file of the same path unless usePack is false.
        if (usePack && ResourcePack.hasFile(path)) {
            return ResourcePack.readFile(path);
        }
        // A missing classpath resource gives null rather than an exception.
        InputStream in = TextUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Copies in 1024-byte chunks until read returns 0 or -1.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] readImageBytes(String path) {
        return readBytes(path);
    }

    public static Image loadImageFile(String path) {
        byte[] data = readImageBytes(path);
        if (data == null) {
            return null;
        }
        // Null covers both a missing file and bytes that Image.createImage cannot decode.
        try {
            return decodeImage(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image decodeImage(byte[] data) {
        return Image.createImage(data, 0, data.length);
    }

    // 地图文件整张画成一幅图（图片在 /map/pictures）
    public static Image loadMap(String path) {
        // Both map layers are rendered into one offscreen image of the map's full size. A map with
        // no width or height gives null instead of an image.
        TileMap map = new TileMap();
        map.load(path, "/map/pictures/", "/map/pictures");
        short[] size = map.getSize();
        if (size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        Image image = Image.createImage(size[0], size[1]);
        // The map's clip is set to its full size before painting, back layer first and front layer
        // over it.
        map.setClip(0, 0, size[0], size[1]);
        map.paint(image.getGraphics(), 0, 0);
        map.paintFront(image.getGraphics(), 0, 0);
        return image;
    }

    public static boolean resourceExists(String path) {
        // Checks the pack first and then the classpath, the same order as readBytes. The stream is
        // opened only to test existence and is closed right away.
        if (ResourcePack.hasFile(path)) {
            return true;
        }
        InputStream in = TextUtil.class.getResourceAsStream(path);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return true;
    }

    // 同一资源：有无开头的 "/" 都一样
    public static boolean pathEquals(String a, String b) {
        // Only one leading slash is removed from each side, so "/a/b" equals "a/b" but "//a" does
        // not equal "a".
        if (a.startsWith("/")) {
            a = a.substring(1);
        }
        if (b.startsWith("/")) {
            b = b.substring(1);
        }
        return a.equals(b);
    }

    public static void releaseMemory() {
        System.gc();
    }

    // ---------- 键=值 ----------

    // 行首的 tag 的位置，从 from 起找；没有则为 -1
    private static int indexOfLine(String text, String tag, int from) {
        // A match at index 0 counts as a line start, and any other match must follow a newline,
        // otherwise the search resumes one character later. For "hp=" in "maxhp=5\nhp=3", the hit
        // at 3 is skipped and the one at 8 is returned.
        int at = text.indexOf(tag, from);
        while (at > 0 && text.charAt(at - 1) != '\n') {
            at = text.indexOf(tag, at + 1);
        }
        return at;
    }

    public static String getString(String text, String key) {
        if (text == null) {
            return null;
        }
        // The "=" is part of the search, so key "hp" does not match a line "hp2=1".
        int at = indexOfLine(text, key + "=", 0);
        if (at < 0) {
            return null;
        }
        at += key.length() + 1;
        // The value runs to the end of its line or of the text, and trim also drops a trailing \r
        // from CRLF files.
        int end = text.indexOf('\n', at);
        return text.substring(at, end < 0 ? text.length() : end).trim();
    }

    public static boolean getBoolean(String text, String key) {
        String value = getString(text, key);
        // Only "1" or "true" count as true, and a missing key is false.
        return value != null && (value.equals("1") || value.equals("true"));
    }

    public static byte getByte(String text, String key) {
        String value = getString(text, key);
        // A missing key gives 0. A present but non-numeric value throws NumberFormatException from
        // parseInt, and the same holds for getShort and getInt.
        return value == null ? 0 : parseByte(value);
    }

    public static short getShort(String text, String key) {
        String value = getString(text, key);
        return value == null ? 0 : parseShort(value);
    }

    public static int getInt(String text, String key) {
        String value = getString(text, key);
        return value == null ? 0 : parseInt(value);
    }

    public static byte[] getByteArray(String text, String key) {
        // A missing key gives null, since splitStrings passes null through.
        return splitBytes(getString(text, key), ",");
    }

    public static short[] getShortArray(String text, String key) {
        return splitShorts(getString(text, key), ",");
    }

    public static int[] getIntArray(String text, String key) {
        return toInts(getStringArray(text, key));
    }

    public static String[] getStringArray(String text, String key) {
        return splitStrings(getString(text, key), ",");
    }

    // ---------- 段落与表格 ----------

    public static String extractSection(String text, String startTag, String endTag) {
        if (text == null) {
            return null;
        }
        // Both tags must start a line. The end tag is searched from just after the start tag, so
        // the section begins with the rest of the start tag's own line.
        int start = indexOfLine(text, startTag, 0);
        if (start < 0) {
            return null;
        }
        start += startTag.length();
        int end = indexOfLine(text, endTag, start);
        // With no end tag there is no section at all, not one running to the end of the text.
        return end < 0 ? null : text.substring(start, end);
    }

    // 每行一个表格行：有 keySep 时去掉行首到 keySep 为止的键，再按 colSep 分列（colSep 为 null 则不分）
    public static String[][] parseTable(String text, String startTag, String endTag, String keySep, String colSep) {
        // A null section makes the whole table null. A section holding only blank lines gives a
        // zero-length table, because trailing \r is removed and blank lines are skipped.
        String[] lines = splitStrings(extractSection(text, startTag, endTag), "\n");
        if (lines == null) {
            return null;
        }
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().length() == 0) {
                continue;
            }
            if (keySep != null) {
                // When a line lacks keySep, indexOf gives -1, so with a one-character separator
                // the whole line is kept.
                line = line.substring(line.indexOf(keySep) + keySep.length());
            }
            // With colSep null each row is a one-element array holding the whole line, which
            // parseStringValues relies on.
            rows.addElement(colSep == null ? new String[] {line} : splitStrings(line, colSep));
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    public static String[][] parseTable(String text, String startTag, String endTag, String keySep) {
        // This shorter form splits columns on commas.
        return parseTable(text, startTag, endTag, keySep, ",");
    }

    public static short[][] parseShortTable(String text, String startTag, String endTag, String keySep) {
        String[][] rows = parseTable(text, startTag, endTag, keySep);
        if (rows == null) {
            return null;
        }
        short[][] table = new short[rows.length][];
        for (int i = 0; i < rows.length; ++i) {
            // Each cell goes through parseShort, so a blank cell such as the middle one in "1,,2"
            // throws NumberFormatException.
            table[i] = toShorts(rows[i]);
        }
        return table;
    }

    public static String[] parseStringValues(String text, String startTag, String endTag, String keySep) {
        String[][] rows = parseTable(text, startTag, endTag, keySep, null);
        if (rows == null) {
            return null;
        }
        String[] values = new String[rows.length];
        for (int i = 0; i < rows.length; ++i) {
            values[i] = rows[i][0];
        }
        return values;
    }

    public static short[] parseShortValues(String text, String startTag, String endTag, String keySep) {
        // A missing section gives null, as toShorts passes null through.
        return toShorts(parseStringValues(text, startTag, endTag, keySep));
    }

    public static int[] parseIntValues(String text, String startTag, String endTag, String keySep) {
        return toInts(parseStringValues(text, startTag, endTag, keySep));
    }

    public static byte[] parseByteValues(String text, String startTag, String endTag, String keySep) {
        return toBytes(parseStringValues(text, startTag, endTag, keySep));
    }

    // ---------- 分割与数字 ----------

    public static String[] splitStrings(String s, String sep) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int at;
        // Every separator found ends a part, so "a,,b," gives "a", "", "b" and "". An empty string
        // gives one empty part.
        while ((at = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, at));
            start = at + sep.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static short[] splitShorts(String s, String sep) {
        return toShorts(splitStrings(s, sep));
    }

    public static byte[] splitBytes(String s, String sep) {
        return toBytes(splitStrings(s, sep));
    }

    public static short[][] parseShortGrid(String s, String rowSep, String colSep) {
        // Rows and then columns are split with the given separators, and each row may have a
        // different length.
        String[] rows = splitStrings(s, rowSep);
        if (rows == null) {
            return null;
        }
        short[][] grid = new short[rows.length][];
        for (int i = 0; i < rows.length; ++i) {
            grid[i] = splitShorts(rows[i], colSep);
        }
        return grid;
    }

    public static int[][] parseIntGrid(String s, String rowSep, String colSep) {
        String[] rows = splitStrings(s, rowSep);
        if (rows == null) {
            return null;
        }
        int[][] grid = new int[rows.length][];
        for (int i = 0; i < rows.length; ++i) {
            grid[i] = toInts(splitStrings(rows[i], colSep));
        }
        return grid;
    }

    private static short[] toShorts(String[] parts) {
        if (parts == null) {
            return null;
        }
        short[] values = new short[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            values[i] = parseShort(parts[i]);
        }
        return values;
    }

    private static int[] toInts(String[] parts) {
        if (parts == null) {
            return null;
        }
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            values[i] = parseInt(parts[i]);
        }
        return values;
    }

    private static byte[] toBytes(String[] parts) {
        if (parts == null) {
            return null;
        }
        byte[] values = new byte[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            values[i] = parseByte(parts[i]);
        }
        return values;
    }

    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public static short parseShort(String s) {
        // The int is narrowed by a cast that keeps the low 16 bits, so "70000" becomes 4464.
        // parseByte keeps 8 bits, so "300" becomes 44.
        return (short) parseInt(s);
    }

    public static byte parseByte(String s) {
        return (byte) parseInt(s);
    }

    public static long parseLong(String s) {
        return Long.parseLong(s.trim());
    }

    // "0xRRGGBB" 或不带 0x 的十六进制数
    public static int parseHex(String s) {
        s = s.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        // Parsed as a long so eight-digit values fit before narrowing: "FFFFFFFF" gives -1 and
        // "0xFF0000" gives 16711680.
        return (int) Long.parseLong(s, 16);
    }

    // ---------- 数组 ----------

    public static short[] appendShort(short[] array, int value) {
        // A null array acts as empty. Like the other append methods, each call allocates and
        // copies a new array, so building n values this way costs O(n²) copying.
        short[] result = new short[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = (short) value;
        return result;
    }

    public static byte[] appendByte(byte[] array, int value) {
        byte[] result = new byte[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = (byte) value;
        return result;
    }

    public static int[] appendInt(int[] array, int value) {
        int[] result = new int[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = value;
        return result;
    }

    public static boolean[] appendBoolean(boolean[] array, boolean value) {
        boolean[] result = new boolean[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = value;
        return result;
    }

    public static String[] appendString(String[] array, String value) {
        String[] result = new String[array == null ? 1 : array.length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = value;
        return result;
    }

    public static short[][] appendShortRow(short[][] array, short[] row) {
        short[][] result = new short[array == null ? 1 : array.length + 1][];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = row;
        return result;
    }

    public static int[][] appendIntRow(int[][] array, int[] row) {
        int[][] result = new int[array == null ? 1 : array.length + 1][];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = row;
        return result;
    }

    public static byte[][] appendByteRow(byte[][] array, byte[] row) {
        byte[][] result = new byte[array == null ? 1 : array.length + 1][];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = row;
        return result;
    }

    public static String[][] appendStringRow(String[][] array, String[] row) {
        String[][] result = new String[array == null ? 1 : array.length + 1][];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = row;
        return result;
    }

    public static boolean containsShort(short[] array, int value) {
        // A null array contains nothing, so the result is false.
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsInt(int[] array, int value) {
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsByte(byte[] array, int value) {
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static short[] removeShort(short[] array, int value) {
        // Only the first match is removed, and if there is none the same array object is returned.
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                return removeShortAt(array, i);
            }
        }
        return array;
    }

    public static int[] removeInt(int[] array, int value) {
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                int[] result = new int[array.length - 1];
                System.arraycopy(array, 0, result, 0, i);
                System.arraycopy(array, i + 1, result, i, result.length - i);
                return result;
            }
        }
        return array;
    }

    public static byte[] removeByte(byte[] array, int value) {
        for (int i = 0; array != null && i < array.length; ++i) {
            if (array[i] == value) {
                return removeByteAt(array, i);
            }
        }
        return array;
    }

    public static short[] removeShortAt(short[] array, int index) {
        // index must lie within the array. The elements before and after it are copied into an
        // array one shorter.
        short[] result = new short[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, result.length - index);
        return result;
    }

    public static byte[] removeByteAt(byte[] array, int index) {
        byte[] result = new byte[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, result.length - index);
        return result;
    }

    public static short[][] removeRowAt(short[][] array, int index) {
        short[][] result = new short[array.length - 1][];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, result.length - index);
        return result;
    }

    // 每个要求的值都在 present 中；没有要求时不算符合
    public static boolean matchesAll(byte[] required, short[] present) {
        // An empty required array passes, since no value is missing.
        if (required == null) {
            return false;
        }
        for (int i = 0; i < required.length; ++i) {
            if (!containsShort(present, required[i])) {
                return false;
            }
        }
        return true;
    }

    // 矩形为 (x, y, 宽, 高)
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not overlap: (0,0,10,10) and (10,0,5,5) give false because 10 <
        // 10 fails.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static boolean intersects(short[] r1, short[] r2) {
        // Each array is read as x, y, width, height, the layout SwitchDoor.getRegion returns.
        return intersects(r1[0], r1[1], r1[2], r1[3], r2[0], r2[1], r2[2], r2[3]);
    }

    // ---------- 文字与绘制 ----------

    public static String[] wrapText(String text, int width) {
        return wrapText(text, null, width);
    }

    // 先在 sep 处断开，再按宽度折行
    public static String[] wrapText(String text, String sep, int width) {
        if (text == null) {
            return null;
        }
        String[] parts = sep == null ? new String[] {text} : splitStrings(text, sep);
        Vector lines = new Vector();
        for (int p = 0; p < parts.length; ++p) {
            String part = parts[p];
            int start = 0;
            // Starting at i = 1 means each line keeps at least one character, even one wider than
            // width. With 12-pixel characters and width 30, "abcd" tests "ab" (24) and then "abc"
            // (36), which is too wide, so "ab" is cut and "cd" becomes the next line.
            for (int i = 1; i < part.length(); ++i) {
                if (font.substringWidth(part, start, i + 1 - start) > width) {
                    lines.addElement(part.substring(start, i));
                    start = i;
                }
            }
            // The rest of each part is always added, so an empty part gives an empty line.
            lines.addElement(part.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor) {
        // The outline is the string drawn one pixel off in the four directions before the main
        // text, and the Graphics colour is left at color afterwards.
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // 把图片按 cellWidth x cellHeight 分格，按行编号，画第 cellIndex 格
    public static void drawImageRegion(Graphics g, Image image, int cellWidth, int cellHeight, int cellIndex, int x,
            int y, int anchor, int transform) {
        // Cells are numbered left to right, row by row. For a 64-pixel-wide image with 16-pixel
        // cells, index 5 is column 1, row 1, drawn from (16, cellHeight).
        int columns = image.getWidth() / cellWidth;
        g.drawRegion(image, cellIndex % columns * cellWidth, cellIndex / columns * cellHeight, cellWidth, cellHeight,
                transform, x, y, anchor);
    }

    // 把 cells 中的格（从 1 数起）从左到右依次画出
    public static void drawFramedImage(Graphics g, Image image, int cellWidth, int cellHeight, short[] cells, int x,
            int y, int gap, int anchor) {
        for (int i = 0; i < cells.length; ++i) {
            // The values in cells are 1-based, so 1 draws cell index 0, and neighbours are spaced
            // by the cell width plus gap.
            drawImageRegion(g, image, cellWidth, cellHeight, cells[i] - 1, x + i * (cellWidth + gap), y, anchor, 0);
        }
    }

    // 数字图：第 0~9 格为数字，第 10 格为负号
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int digitWidth, int digitHeight,
            int anchor) {
        String text = String.valueOf(value);
        // The width counts every character including the minus sign. For -12 with 8-pixel digits
        // it is 24, so a RIGHT anchor moves x left by 24 and HCENTER by 12.
        int width = text.length() * digitWidth;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        // The horizontal anchor is already applied to x, so only the vertical bits are kept and
        // LEFT is forced for each digit.
        anchor = (anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) | Graphics.LEFT;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            drawImageRegion(g, digits, digitWidth, digitHeight, c == '-' ? 10 : c - '0', x + i * digitWidth, y,
                    anchor, 0);
        }
    }

    public static int digitCount(int value) {
        // Counts the minus sign too, so -12 gives 3.
        return String.valueOf(value).length();
    }
}
