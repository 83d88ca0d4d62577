/*
 * Reads an index that describes many logical files packed into a series of numbered block
 * resources, and rebuilds a file's bytes on request. openIndex must succeed first; until fileNames
 * is set, readFile returns null and hasFile returns false. A file begins at an offset inside its
 * start block and runs on through the following blocks until its length is used up. When caching
 * is on, loaded blocks are kept in a Hashtable keyed by block path, so files that share a block
 * read it only once.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourcePack {
    private static String fileBase;
    private static String dirPath;
    private static int fileCount;
    private static String[] fileNames;
    private static int[] fileLengths;
    private static short[] fileStarts;
    private static int[] fileOffsets;
    private static Hashtable cache;
    private static boolean cacheEnabled;
    /**
     * lock is used here only to get a Class for getResourceAsStream, so openIndex itself is not
     * synchronized.
     */
    private static Object lock = new Object();

    /**
     * Turning caching off also discards every cached block. Turning it on does not create the
     * table; readFile creates it on the first block it loads.
     */
    public static synchronized void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        if (enabled == false)
            cache = null;
    }

    public static synchronized void clearCache() {
        cache = null;
    }

    // 返回值：返回假表示错误
    public static boolean openIndex(final String path) {
        InputStream s = null;
        if ((s = lock.getClass().getResourceAsStream(path)) == null)
            return false;
        final DataInputStream dataInputStream = new DataInputStream(s);
        final byte[] tag = new byte[3];
        boolean loaded = false;
        try {
            dataInputStream.read(tag);
            if ("jzy".equals(new String(tag)) && 1 == dataInputStream.readByte()) {
                ResourcePack.fileBase = dataInputStream.readUTF();
                ResourcePack.fileNames = new String[ResourcePack.fileCount = dataInputStream.readInt()];
                ResourcePack.fileLengths = new int[ResourcePack.fileCount];
                ResourcePack.fileStarts = new short[ResourcePack.fileCount];
                ResourcePack.fileOffsets = new int[ResourcePack.fileCount];
                for (int i = 0; i < ResourcePack.fileCount; ++i) {
                    ResourcePack.fileNames[i] = dataInputStream.readUTF();
                    ResourcePack.fileLengths[i] = dataInputStream.readInt();
                    // Masking the byte gives start blocks in the range 0 to 255.
                    ResourcePack.fileStarts[i] = (short) (dataInputStream.readByte() & 0xFF);
                    ResourcePack.fileOffsets[i] = dataInputStream.readInt();
                }
                // Blocks are looked up beside the index: "/res/pack.idx" gives a dirPath of
                // "/res".
                ResourcePack.dirPath = path.substring(0, path.lastIndexOf('/'));
                loaded = true;
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
            // After a read error, fileNames is set to null, so later lookups find nothing.
            ResourcePack.fileNames = null;
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        return loaded;
    }

    // 读取包文件用的函数
    public static synchronized byte[] readFile(String path) {
        if (path.startsWith("/"))
            path = path.substring(1);
        if (ResourcePack.fileNames != null) {
            for (int i = 0; i < ResourcePack.fileNames.length; ++i) {
                if (path.equals(ResourcePack.fileNames[i])) {
                    short currentBlock = ResourcePack.fileStarts[i];
                    int remainingLength = ResourcePack.fileLengths[i];
                    int blockIndex = 0;
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    String key;
                    byte[] currentData;
                    while (remainingLength > 0) {
                        key = new StringBuffer(String.valueOf(ResourcePack.dirPath)).append("/")
                                .append(ResourcePack.fileBase).append(currentBlock + blockIndex).toString();
                        currentData = null;
                        if (cacheEnabled && cache != null)
                            currentData = (byte[]) cache.get(key);
                        if (currentData == null) {
                            currentData = TextUtil.readBytes(key, false);
                            if (currentData == null) {
                                System.out.println(new StringBuffer("读取包文件").append(key).append("失败").toString());
                                // A block that cannot be read fails the whole file, and the bytes
                                // gathered so far are discarded.
                                return null;
                            }
                            if (cacheEnabled) {
                                if (cache == null)
                                    cache = new Hashtable();
                                cache.put(key, currentData);
                            }
                        }
                        // The stored offset applies only to the first block; every later block is
                        // read from its start.
                        if (blockIndex == 0) {
                            final int writeLength = (remainingLength <= currentData.length
                                    - ResourcePack.fileOffsets[i]) ? remainingLength
                                    : (currentData.length - ResourcePack.fileOffsets[i]);
                            out.write(currentData, ResourcePack.fileOffsets[i], writeLength);
                            remainingLength -= writeLength;
                        } else {
                            final int writeLength = (remainingLength <= currentData.length) ? remainingLength : currentData.length;
                            out.write(currentData, 0, writeLength);
                            remainingLength -= writeLength;
                        }
                        ++blockIndex;
                    }
                    return out.toByteArray();
                }
            }
            return null;
        }
        return null;
    }

    // 判是否存在对应的文件
    public static boolean hasFile(String path) {
        if (path == null)
            return false;
        if (path.startsWith("/"))
            path = path.substring(1);
        if (ResourcePack.fileNames != null) {
            for (int i = 0; i < ResourcePack.fileNames.length; ++i) {
                if (path.equals(ResourcePack.fileNames[i]))
                    return true;
            }
            return false;
        }
        return false;
    }
}
