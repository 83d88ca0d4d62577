/*
 * Checks TextUtil's readers of the game's text data: sections between a header and "end" split
 * into rows, keyed rows with the key dropped, key=value lookup, and the defaults given for a
 * missing key or file. RichTextLayout is checked for how it lays out a dialog's text. Every test
 * feeds literal strings, apart from the few loads of shipped files, so the expected rows follow
 * from the input as written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextUtilTest {
    @BeforeClass
    public static void startDevice() throws Exception {
        Emulator.start();
    }

    @Test
    public void sectionsSplitIntoTabRowsUpToTheirOwnEnd() {
        String text = "skill:\r\n1\t剑气\t3\r\n\r\n2\tweekend\r\nend\r\nspecial:\r\n9\t x \r\nend\r\n";
        // The blank line gives no row, and each section stops at the first "end" after its header,
        // so skill has two rows.
        String[][] skills = TextUtil.parseTable(text, "skill:", "end", null, "\t");
        assertEquals(2, skills.length);
        assertArrayEquals(new String[] {"1", "剑气", "3"}, skills[0]);
        assertArrayEquals(new String[] {"2", "weekend"}, skills[1]);
        // Cells keep their spaces: " x " is not trimmed.
        assertArrayEquals(new String[][] {{"9", " x "}}, TextUtil.parseTable(text, "special:", "end", null, "\t"));
        assertNull(TextUtil.parseTable(text, "mat:", "end", null, "\t"));
        // A section with no closing "end" gives null, as a missing section does.
        assertNull(TextUtil.extractSection("skill:\r\n1\t2\r\n", "skill:", "end"));
    }

    @Test
    public void keyedRowsDropTheirKey() {
        String text = "tip:\r\n1=先存档\r\nend\r\nitemBag:\r\n1=101,2\r\n2=102,5\r\nend\r\n"
                + "music:\r\n1\tbattle.mid\r\nend\r\nmenu:\r\n1=7,0,金币\r\nend\r\n";
        // With "=" as the key separator, the key and the separator are dropped and the rest is the
        // value.
        assertArrayEquals(new String[] {"先存档"}, TextUtil.parseStringValues(text, "tip:", "end", "="));
        // The values after the key are split on commas and parsed as shorts.
        short[][] bag = TextUtil.parseShortTable(text, "itemBag:", "end", "=");
        assertArrayEquals(new short[] {101, 2}, bag[0]);
        assertArrayEquals(new short[] {102, 5}, bag[1]);
        assertArrayEquals(new String[] {"battle.mid"}, TextUtil.parseStringValues(text, "music:", "end", "\t"));
        // Here the text after "=" is split on commas into strings.
        assertArrayEquals(new String[][] {{"7", "0", "金币"}}, TextUtil.parseTable(text, "menu:", "end", "="));
    }

    @Test
    public void keyLookupTakesOnlyTheWholeKeyAtALineStart() {
        String text = "logoTime=100,200\r\nlogo=a.png,b.png\r\nmodel=K1\r\npound=35\r\nd=-2\r\nmode=1\r\n";
        // The key has to match whole, so "logo" skips the earlier "logoTime" line.
        assertArrayEquals(new String[] {"a.png", "b.png"}, TextUtil.getStringArray(text, "logo"));
        assertArrayEquals(new short[] {100, 200}, TextUtil.getShortArray(text, "logoTime"));
        assertEquals("K1", TextUtil.getString(text, "model"));
        // The match has to start a line: "d" must not read the "d=" inside "pound=35".
        assertArrayEquals(new short[] {-2}, TextUtil.getShortArray(text, "d"));
        // "mode" must skip "model=K1"; the value 1 also reads as true.
        assertEquals(1, TextUtil.getByte(text, "mode"));
        assertTrue(TextUtil.getBoolean(text, "mode"));
    }

    @Test
    public void missingKeyOrFileGivesTheCallersDefault() {
        String text = "rmsCount=3\r\n";
        // Each missing key gives 0, false or null.
        assertEquals(0, TextUtil.getByte(text, "sendTimes"));
        assertEquals(0, TextUtil.getInt(text, "maxPayTotal"));
        assertFalse(TextUtil.getBoolean(text, "allowMusic"));
        assertNull(TextUtil.getString(text, "model"));
        assertNull(TextUtil.getShortArray(text, "screenSize"));
        assertNull(TextUtil.loadTextFile("/bin/none.txt"));
        // A null text is accepted and gives the default, so a missing file needs no check by the
        // caller.
        assertEquals(0, TextUtil.getByte(TextUtil.loadTextFile("/bin/none.txt"), "rmsCount"));
        assertNull(TextUtil.splitStrings(TextUtil.loadTextFile("/yicha.txt", false), "|"));
        // a .txt asked for is served from its .bin twin, and the other way round
        assertEquals(3, TextUtil.getByte(TextUtil.loadTextFile("/bin/config.txt"), "rmsCount"));
        // The key file's ok value, -5, is the FIRE code that Phone sends.
        assertArrayEquals(new short[] {-5}, TextUtil.getShortArray(TextUtil.loadTextFile("/bin/key.txt"), "ok"));
    }

    // a dialog's text: a '<' near a line's end that starts no tag is text; a paragraph whose last line ends in a tag
    // still ends its line, so the next starts on a line of its own
    @Test
    public void richTextKeepsALiteralLessThanAndAParagraphEndingInATagEndsItsLine() {
        RichTextLayout text = new RichTextLayout();
        text.setSize(200, 100);
        // The first line is the two wide characters at 12 plus "<5" as two narrow characters at 8;
        // the second holds "1<", and the closing tag adds no width.
        text.parseText("体力<5|1<</>", "|", 0);
        assertEquals(2, text.getLineCount());
        assertEquals(12 * 2 + 8 * 2, text.getLineWidth(0));
        assertEquals(8 * 2, text.getLineWidth(1));
        text = new RichTextLayout();
        text.setSize(200, 100);
        text.parseText("<1>甲</>", "|", 0);
        text.parseText("乙", "|", 0);
        assertEquals(2, text.getLineCount());
        assertEquals(12, text.getLineWidth(1));
    }
}
