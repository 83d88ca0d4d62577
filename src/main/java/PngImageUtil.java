/**
 * Recolors palette-based PNG data in memory by editing the entries of its PLTE chunk on a copy of
 * the input bytes. It then rewrites that chunk's CRC so the file stays valid. Each public method
 * copies the data, finds the palette with locatePlteChunk, walks it three bytes per entry, and
 * recomputes the CRC with crc32 over the chunk type and data. When no palette is found before
 * IDAT, the copy comes back unchanged.
 */
public final class PngImageUtil {

    /**
     * 多色替換：將 PNG 調色盤中的顏色替換為單一目標顏色
     */
    public static byte[] replaceColor(byte[] pngData, int[] sourceColors, int targetColor) {
        // With a single target, every matching source color maps to it, because replaceColors
        // falls back to the last target for indexes past the end.
        return replaceColors(pngData, sourceColors, new int[]{targetColor});
    }

    /**
     * 多色替換：將 PNG 調色盤中的顏色替換為對應的目標顏色群
     */
    public static byte[] replaceColors(byte[] pngData, int[] sourceColors, int[] targetColors) {
        // Returns null for null data or null targets; a null sourceColors instead means every
        // palette entry is overwritten with the first target.
        if (pngData == null || targetColors == null) return null;

        byte[] result = copyPngData(pngData);
        if (result == null) return null;

        int[] plteIndex;
        if ((plteIndex = locatePlteChunk(result)) != null) {
            // plteIndex holds the data start and the chunk length, so i visits each RGB triple in
            // turn.
            for (int i = plteIndex[0]; i < plteIndex[0] + plteIndex[1]; i += 3) {
                if (sourceColors != null) {
                    // Sources are tried in order and the first match wins; the break stops a
                    // replaced entry from being matched again by a later source. For example, with
                    // sources {A,B,C} and targets {X,Y}, an entry equal to C becomes Y.
                    for (int j = 0; j < sourceColors.length; j++) {
                        byte srcRed = (byte) (sourceColors[j] >> 16 & 255);
                        byte srcGreen = (byte) (sourceColors[j] >> 8 & 255);
                        byte srcBlue = (byte) (sourceColors[j] & 255);

                        byte tgtRed, tgtGreen, tgtBlue;

                        // Targets shorter than sources reuse the last target.
                        if (j < targetColors.length) {
                            tgtRed = (byte) (targetColors[j] >> 16 & 255);
                            tgtGreen = (byte) (targetColors[j] >> 8 & 255);
                            tgtBlue = (byte) (targetColors[j] & 255);
                        } else {
                            tgtRed = (byte) (targetColors[targetColors.length - 1] >> 16 & 255);
                            tgtGreen = (byte) (targetColors[targetColors.length - 1] >> 8 & 255);
                            tgtBlue = (byte) (targetColors[targetColors.length - 1] & 255);
                        }

                        // The comparison is on signed bytes; it matches because both sides were
                        // narrowed to byte the same way.
                        if (result[i] == srcRed && result[i + 1] == srcGreen && result[i + 2] == srcBlue) {
                            result[i] = tgtRed;
                            result[i + 1] = tgtGreen;
                            result[i + 2] = tgtBlue;
                            break;
                        }
                    }
                } else {
                    byte tgtRed = (byte) (targetColors[0] >> 16);
                    byte tgtGreen = (byte) (targetColors[0] >> 8);
                    byte tgtBlue = (byte) (targetColors[0]);

                    result[i] = tgtRed;
                    result[i + 1] = tgtGreen;
                    result[i + 2] = tgtBlue;
                }
            }

            // 重新計算 PLTE 區塊的 CRC
            int crc = crc32(result, plteIndex[0] - 4, plteIndex[1] + 4);
            // 計算該 Chunk 最後一個位元組的絕對位置
            int lastDataByteIndex = plteIndex[0] - 1 + plteIndex[1];
            result[lastDataByteIndex + 4] = (byte) crc;         // Byte 4 (LSB)
            result[lastDataByteIndex + 3] = (byte) (crc >>> 8); // Byte 3
            result[lastDataByteIndex + 2] = (byte) (crc >>> 16);// Byte 2
            result[lastDataByteIndex + 1] = (byte) (crc >>> 24);// Byte 1 (MSB)
            return result;
        }
        return result;
    }

    /**
     * 亮度調整：調整調色盤顏色亮度
     */
    public static byte[] scaleBrightness(byte[] pngData, int percent) {
        if (pngData == null) return null;

        byte[] result = copyPngData(pngData);

        int[] plteIndex;
        if ((plteIndex = locatePlteChunk(result)) != null) {
            for (int i = plteIndex[0]; i < plteIndex[0] + plteIndex[1]; i += 3) {
                short red = (short) (result[i] & 255);
                short green = (short) (result[i + 1] & 255);
                short blue = (short) (result[i + 2] & 255);

                // Only dimming is applied: a percent above 100 leaves the palette and its CRC
                // untouched. For example, red 200 at 50 percent becomes 100.
                if (percent <= 100) {
                    result[i] = (byte) (red * percent / 100);
                    result[i + 1] = (byte) (green * percent / 100);
                    result[i + 2] = (byte) (blue * percent / 100);
                }
            }

            // 重新計算 PLTE 區塊的 CRC
            if (percent <= 100) {
                int crc = crc32(result, plteIndex[0] - 4, plteIndex[1] + 4);
                int lastDataByteIndex = plteIndex[0] - 1 + plteIndex[1];
                result[lastDataByteIndex + 4] = (byte) crc;
                result[lastDataByteIndex + 3] = (byte) (crc >>> 8);
                result[lastDataByteIndex + 2] = (byte) (crc >>> 16);
                result[lastDataByteIndex + 1] = (byte) (crc >> 24);
            }
            return result;
        }
        return result;
    }

    /**
     * 灰階轉換
     */
    public static byte[] toGrayscale(byte[] pngData, int[] colors) {
        if (pngData == null) return null;

        byte[] result = copyPngData(pngData);

        int[] plteIndex;
        if ((plteIndex = locatePlteChunk(result)) != null) {
            for (int i = plteIndex[0]; i < plteIndex[0] + plteIndex[1]; i += 3) {
                short red = (short) (result[i] & 255);
                short green = (short) (result[i + 1] & 255);
                short blue = (short) (result[i + 2] & 255);

                // A 3:6:1 weighted average of red, green and blue; (200,100,50) gives
                // (600+600+50)/10 = 125 for all three channels.
                int gray = (red * 3 + green * 6 + blue) / 10;
                result[i] = (byte) gray;
                result[i + 1] = (byte) gray;
                result[i + 2] = (byte) gray;
            }

            // 重新計算 PLTE 區塊的 CRC
            int crc = crc32(result, plteIndex[0] - 4, plteIndex[1] + 4);
            int lastDataByteIndex = plteIndex[0] - 1 + plteIndex[1];
            result[lastDataByteIndex + 4] = (byte) crc;
            result[lastDataByteIndex + 3] = (byte) (crc >>> 8);
            result[lastDataByteIndex + 2] = (byte) (crc >>> 16);
            result[lastDataByteIndex + 1] = (byte) (crc >>> 24);

            return result;
        }
        return result;
    }

    /**
     * 複製 PNG 資料
     */
    private static byte[] copyPngData(byte[] pngData) {
        byte[] result = new byte[pngData.length];
        System.arraycopy(pngData, 0, result, 0, pngData.length);
        return result;
    }

    /**
     * 尋找 PLTE Chunk
     */
    private static int[] locatePlteChunk(byte[] data) {
        if (data == null) return null;
        String[] plteHex = {"50", "4c", "54", "45"}; // PLTE
        String[] idatHex = {"49", "44", "41", "54"}; // IDAT

        int matched = 0;
        // Scans byte by byte for the four chunk-type bytes, comparing each byte's hex text with
        // the next expected pair; a break in the sequence resets the match count.
        for (int pos = 0; pos < data.length; pos++) {
            if (Integer.toHexString(data[pos]).equals(plteHex[matched])) {
                matched++;
                if (matched >= 4) {
                    int dataStart = pos + 1;

                    // 讀取長度 (往回推 3 格是 Type, 往回推 4-1 格是 Length)
                    int length = ((data[pos - 3 - 4] & 0xFF) << 24) +
                            ((data[pos - 3 - 3] & 0xFF) << 16) +
                            ((data[pos - 3 - 2] & 0xFF) << 8) +
                            (data[pos - 3 - 1] & 0xFF);
                    return new int[]{dataStart, length};
                }
            } else if (Integer.toHexString(data[pos]).equals(idatHex[matched])) {
                matched++;
                // Completing the IDAT type first means no palette comes before the pixel data, so
                // null is returned.
                if (matched >= 4) return null;
            } else {
                if (matched != 0) matched = 0;
            }
        }
        return null;
    }

    // --- CRC Implementation ---
    private static int crc32(final byte[] data, int offset, final int length) {
        // Standard CRC-32 as PNG uses: start with all bits set, fold each byte through the table,
        // and invert at the end.
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < length; i++) {
            crc = (crc >>> 8) ^ crcTable[(crc ^ data[offset + i]) & 0xFF];
        }
        return crc ^ 0xFFFFFFFF;
    }

    private static int[] crcTable = new int[256];

    static {
        // Builds the 256-entry lookup table once at class load from the reflected CRC-32
        // polynomial.
        int m;
        for (int n = 0; n < 256; n++) {
            m = n;
            for (int k = 0; k < 8; k++) {
                if ((m & 1) == 1) {
                    m = 0xEDB88320 ^ (m >>> 1);
                } else {
                    m = m >>> 1;
                }
            }
            crcTable[n] = m;
        }
    }
}
