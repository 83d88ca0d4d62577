/*
 * Keeps four caches (animation entries, images, raw byte blobs and decoded text), each held as
 * parallel arrays of value, key and owner byte that grow by one slot per insert. Every loader
 * first searches its keys; on a miss it reads the resource through TextUtil and appends it only
 * when owner is zero or more, so a negative owner loads without caching. releaseOwner drops every
 * slot tagged with one owner and shrinks each cache's arrays to the survivors, while clearAll
 * drops everything at once; both finish by calling TextUtil.releaseMemory.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

// 用于管理缓存的图片、数据、动画
public final class ResourceCache {
    /**
     * entries, entryKeys, entryMirrored, entryPinned and entryOwners are parallel: index i in each
     * describes the same cached entry, so every append and every compaction must update all five
     * together.
     */
    private static AnimationData2[] entries;
    private static String[] entryKeys;
    private static boolean[] entryMirrored;
    private static boolean[] entryPinned;
    private static byte[] entryOwners;
    /**
     * images, imageKeys and imageOwners follow the same parallel-index rule as the entry arrays.
     */
    private static Image[] images;
    private static String[] imageKeys;
    private static byte[] imageOwners;
    /**
     * dataBlobs, dataKeys and dataOwners form the byte cache; texts, textKeys and textOwners form
     * the text cache, each with the same parallel-index rule.
     */
    private static byte[][] dataBlobs;
    private static String[] dataKeys;
    private static byte[] dataOwners;
    private static String[] texts;
    private static String[] textKeys;
    private static byte[] textOwners;
    /**
     * Total width*height of cached images, counted in pixels: a 120x80 image adds 9600 when stored
     * and subtracts 9600 when its owner is released.
     */
    private static int imageBytes;


    /**
     * Each cache is handled in two passes: the first nulls the slots of the given owner and counts
     * the non-null survivors, the second copies survivors in order into new arrays of exactly that
     * size. For example, entries owned by [1, 2, 1] become a one-slot array holding the owner-2
     * entry after releaseOwner(1).
     */
    public static void releaseOwner(int owner) {
        int remaining = 0;
        for (int i = 0; entries != null && i < entries.length; ++i) {
            if (entryOwners[i] == owner) {
                entries[i] = null;
                entryKeys[i] = null;
                entryMirrored[i] = false;
                entryPinned[i] = false;
            }
            // Slots that were already null before this call also drop out of the count, so
            // compaction removes them too.
            if (entries[i] != null)
                ++remaining;
        }
        // When nothing was removed the count equals the length and the arrays are kept; when
        // nothing survives they become null so the next append starts again from a one-slot array.
        if (entries != null && remaining < entries.length)
            if (remaining == 0) {
                entries = null;
                entryKeys = null;
                entryMirrored = null;
                entryPinned = null;
                entryOwners = null;
            } else {
                final AnimationData2[] newEntries = new AnimationData2[remaining];
                final String[] newKeys = new String[remaining];
                final byte[] newOwners = new byte[remaining];
                final boolean[] newMirrored = new boolean[remaining];
                final boolean[] newPinned = new boolean[remaining];
                int j = 0;
                for (int i = 0; entries != null && i < entries.length; ++i) {
                    if (entries[i] != null) {
                        newEntries[j] = entries[i];
                        newKeys[j] = entryKeys[i];
                        newOwners[j] = entryOwners[i];
                        newMirrored[j] = entryMirrored[i];
                        newPinned[j] = entryPinned[i];
                        ++j;
                    }
                }
                entries = newEntries;
                entryKeys = newKeys;
                entryOwners = newOwners;
                entryMirrored = newMirrored;
                entryPinned = newPinned;
            }
        remaining = 0;
        for (int i = 0; images != null && i < images.length; ++i) {
            if (imageOwners[i] == owner) {
                if (images[i] != null) {
                    // The pixel total is reduced only for slots that actually held an image.
                    imageBytes -= images[i].getWidth() * images[i].getHeight();
                    images[i] = null;
                }
                imageKeys[i] = null;
            }
            if (images[i] != null)
                ++remaining;
        }
        if (images != null && remaining < images.length)
            if (remaining == 0) {
                images = null;
                imageKeys = null;
                imageOwners = null;
            } else {
                final Image[] newImages = new Image[remaining];
                final String[] newKeys = new String[remaining];
                final byte[] newOwners = new byte[remaining];
                int j = 0;
                for (int i = 0; images != null && i < images.length; ++i) {
                    if (images[i] != null) {
                        newImages[j] = images[i];
                        newKeys[j] = imageKeys[i];
                        newOwners[j] = imageOwners[i];
                        ++j;
                    }
                }
                images = newImages;
                imageKeys = newKeys;
                imageOwners = newOwners;
            }
        remaining = 0;
        for (int i = 0; dataBlobs != null && i < dataBlobs.length; ++i) {
            if (dataOwners[i] == owner) {
                dataBlobs[i] = null;
                dataKeys[i] = null;
            }
            if (dataBlobs[i] != null)
                ++remaining;
        }
        if (dataBlobs != null && remaining < dataBlobs.length)
            if (remaining == 0) {
                dataBlobs = null;
                dataKeys = null;
                dataOwners = null;
            } else {
                final byte[][] newBlobs = new byte[remaining][];
                final String[] newKeys = new String[remaining];
                final byte[] newOwners = new byte[remaining];
                int j = 0;
                for (int i = 0; dataBlobs != null && i < dataBlobs.length; ++i) {
                    if (dataBlobs[i] != null) {
                        newBlobs[j] = dataBlobs[i];
                        newKeys[j] = dataKeys[i];
                        newOwners[j] = dataOwners[i];
                        ++j;
                    }
                }
                dataBlobs = newBlobs;
                dataKeys = newKeys;
                dataOwners = newOwners;
            }
        remaining = 0;
        for (int i = 0; texts != null && i < texts.length; ++i) {
            if (textOwners[i] == owner) {
                texts[i] = null;
                textKeys[i] = null;
            }
            if (texts[i] != null)
                ++remaining;
        }
        if (texts != null && remaining < texts.length)
            if (remaining == 0) {
                texts = null;
                textKeys = null;
                textOwners = null;
            } else {
                final String[] newTexts = new String[remaining];
                final String[] newKeys = new String[remaining];
                final byte[] newOwners = new byte[remaining];
                int j = 0;
                for (int i = 0; texts != null && i < texts.length; ++i) {
                    if (texts[i] != null) {
                        newTexts[j] = texts[i];
                        newKeys[j] = textKeys[i];
                        newOwners[j] = textOwners[i];
                        ++j;
                    }
                }
                texts = newTexts;
                textKeys = newKeys;
                textOwners = newOwners;
            }
        TextUtil.releaseMemory();
    }

    /**
     * Unlike releaseOwner, which subtracts image areas one by one, this resets the pixel total
     * straight to zero.
     */
    public static void clearAll() {
        ResourceCache.entries = null;
        ResourceCache.entryMirrored = null;
        ResourceCache.entryPinned = null;
        ResourceCache.entryOwners = null;
        ResourceCache.entryKeys = null;
        ResourceCache.images = null;
        ResourceCache.imageKeys = null;
        ResourceCache.imageOwners = null;
        ResourceCache.imageBytes = 0;
        ResourceCache.dataBlobs = null;
        ResourceCache.dataKeys = null;
        ResourceCache.dataOwners = null;
        ResourceCache.texts = null;
        ResourceCache.textKeys = null;
        ResourceCache.textOwners = null;
        TextUtil.releaseMemory();
    }

    /**
     * names, paths, values, offsets, mode and pinned are not read here. Lookup and storing are
     * both skipped when useImgColorTable is on and the model is "N7610", so on that setup each
     * call loads a fresh entry.
     */
    public static AnimationData2 getEntry(final String key, final String imagePath, final String[] names, final String[] paths, final int[] values,
                                          final int[] offsets, final int mode, final boolean mirrored, final boolean pinned, final int owner) {
        AnimationData2 entry = null;
        boolean found = false;
        if (!GameConfig.useImgColorTable || !GameConfig.model.equals("N7610"))
            for (int i = 0; ResourceCache.entries != null && i < ResourceCache.entries.length; ++i) {
                // A match needs an equal path; when cutAvImgMode is above 0 it also needs the same
                // mirrored flag and an unpinned slot, while with cutAvImgMode 0 any path match is
                // taken.
                if (ResourceCache.entries[i] != null && ResourceCache.entries[i].path.equals(key)
                        && ((GameConfig.cutAvImgMode > 0 && mirrored == ResourceCache.entryMirrored[i]
                        && false == ResourceCache.entryPinned[i]) || GameConfig.cutAvImgMode == 0)) {
                    entry = ResourceCache.entries[i];
                    // A cached entry prepared under a different cut mode has its images prepared
                    // again before being returned.
                    if (entry.cutMode != GameConfig.cutAvImgMode)
                        entry.prepareImages(imagePath, null, null, null, null, -1, mirrored, false, owner);
                    found = true;
                    break;
                }
            }
        if (!found) {
            entry = new AnimationData2();
            // If load returns false, the new object is returned without preparing its images and
            // without being cached.
            if (entry.load(key)) {
                entry.prepareImages(imagePath, null, null, null, null, -1, mirrored, false, owner);
                if (owner >= 0 && (!GameConfig.useImgColorTable || !GameConfig.model.equals("N7610"))) {
                    if (ResourceCache.entries == null) {
                        ResourceCache.entries = new AnimationData2[1];
                    } else {
                        final AnimationData2[] newEntries = new AnimationData2[ResourceCache.entries.length + 1];
                        System.arraycopy(ResourceCache.entries, 0, newEntries, 0, ResourceCache.entries.length);
                        ResourceCache.entries = newEntries;
                    }
                    ResourceCache.entries[ResourceCache.entries.length - 1] = entry;
                    ResourceCache.entryKeys = TextUtil.appendString(ResourceCache.entryKeys, key);
                    ResourceCache.entryMirrored = TextUtil.appendBoolean(ResourceCache.entryMirrored, mirrored);
                    // New slots are recorded as unpinned, which keeps them eligible for matching
                    // when cutAvImgMode is above 0.
                    ResourceCache.entryPinned = TextUtil.appendBoolean(ResourceCache.entryPinned, false);
                    ResourceCache.entryOwners = TextUtil.appendByte(ResourceCache.entryOwners, owner);
                }
            }
        }
        return entry;
    }

    public static Image loadImage(final String path) {
        // Images loaded this way are cached under owner 0.
        return loadImageOwned(path, 0);
    }

    /**
     * If the given name is not found as a resource, the path falls back to /pub/ plus the part
     * after the last slash, so "/a/b/hero.png" becomes "/pub/hero.png". The cache key is this
     * resolved path and is compared with pathEquals. A failed load returns null and leaves the
     * cache unchanged.
     */
    public static Image loadImageOwned(final String name, final int owner) {
        Image image = null;
        boolean found = false;
        final String fileName = name.substring(name.lastIndexOf('/') + 1);
        String path = name;
        final String pubPath = new StringBuffer("/pub/").append(fileName).toString();
        if (!TextUtil.resourceExists(name))
            path = pubPath;
        for (int i = 0; ResourceCache.imageKeys != null && i < ResourceCache.imageKeys.length; ++i) {
            if (ResourceCache.imageKeys[i] != null && TextUtil.pathEquals(ResourceCache.imageKeys[i], path)) {
                image = ResourceCache.images[i];
                found = true;
                break;
            }
        }
        if (!found) {
            image = TextUtil.loadImageFile(path);
            if (image == null)
                return null;
            if (GameConfig.debug) {
                System.out.println(new StringBuffer("载入新的图片:").append(path).toString());
            }
            if (owner >= 0) {
                if (ResourceCache.images == null) {
                    ResourceCache.images = new Image[1];
                } else {
                    final Image[] images = new Image[ResourceCache.images.length + 1];
                    System.arraycopy(ResourceCache.images, 0, images, 0, ResourceCache.images.length);
                    ResourceCache.images = images;
                }
                ResourceCache.images[ResourceCache.images.length - 1] = image;
                ResourceCache.imageKeys = TextUtil.appendString(ResourceCache.imageKeys, path);
                ResourceCache.imageOwners = TextUtil.appendByte(ResourceCache.imageOwners, owner);
                ResourceCache.imageBytes += image.getWidth() * image.getHeight();
            }
        }
        return image;
    }

    /**
     * The Image is decoded anew on every call; only the raw bytes go through the cache.
     */
    public static Image createImage(final String path, final int owner) {
        final byte[] bytes = loadBytes(path, owner);
        if (bytes == null)
            return null;
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * A cache hit returns a fresh copy of the stored blob, so the caller may change it freely. On
     * a miss the array returned is the same one placed in the cache, so writes to it reach the
     * cached data.
     */
    public static byte[] loadBytes(final String path, final int owner) {
        byte[] bytes = null;
        boolean found = false;
        for (int i = 0; ResourceCache.dataKeys != null && i < ResourceCache.dataKeys.length; ++i) {
            if (ResourceCache.dataKeys[i] != null && TextUtil.pathEquals(ResourceCache.dataKeys[i], path)) {
                bytes = new byte[ResourceCache.dataBlobs[i].length];
                System.arraycopy(ResourceCache.dataBlobs[i], 0, bytes, 0, ResourceCache.dataBlobs[i].length);
                found = true;
                break;
            }
        }
        if (!found) {
            // The extension test ignores case and sends .gf, .png and .jpg files to
            // readImageBytes; every other file goes through readBytes.
            if (path.toLowerCase().endsWith(".gf") || path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg")) {
                bytes = TextUtil.readImageBytes(path);
            } else {
                bytes = TextUtil.readBytes(path);
            }
            if (bytes == null) {
                return null;
            }
            if (owner >= 0) {
                if (ResourceCache.dataBlobs == null) {
                    ResourceCache.dataBlobs = new byte[1][];
                } else {
                    final byte[][] dataBlobs = new byte[ResourceCache.dataBlobs.length + 1][];
                    System.arraycopy(ResourceCache.dataBlobs, 0, dataBlobs, 0, ResourceCache.dataBlobs.length);
                    ResourceCache.dataBlobs = dataBlobs;
                }
                ResourceCache.dataBlobs[ResourceCache.dataBlobs.length - 1] = bytes;
                ResourceCache.dataKeys = TextUtil.appendString(ResourceCache.dataKeys, path);
                ResourceCache.dataOwners = TextUtil.appendByte(ResourceCache.dataOwners, owner);
            }
        }
        return bytes;
    }

    /**
     * Lookup compares keys with equals on the path exactly as passed in, and the text is stored
     * under that same path. A later call with the same name therefore hits even when the file
     * actually read had its extension swapped. A null or empty path that is not already cached
     * returns null.
     */
    public static String loadText(String path, final boolean useBin, final int owner) {
        String text = null;
        boolean found = false;
        final String originalKey = path;
        for (int i = 0; ResourceCache.textKeys != null && i < ResourceCache.textKeys.length; ++i) {
            if (ResourceCache.textKeys[i] != null && ResourceCache.textKeys[i].equals(path)) {
                text = ResourceCache.texts[i];
                found = true;
                break;
            }
        }
        if (!found) {
            if (path == null || path.equals("")) {
                return null;
            }
            // With useBin set, "data/a.txt" is tried first as "data/a.bin".
            if (useBin && path.endsWith(".txt")) {
                path = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".bin").toString();
            }
            byte[] bytes;
            // When the first read fails, a .bin path is retried as .txt and any other path is
            // retried as .bin, for example "a.dat" becomes "a.bin". If the only dot is at index 0,
            // or there is no dot at all, the same path is read again unchanged.
            if ((bytes = TextUtil.readBytes(path)) == null) {
                if (path.toLowerCase().endsWith(".bin")) {
                    if (!path.toLowerCase().endsWith(".bin")) {
                        return null;
                    }
                    final int lastIndex = path.lastIndexOf('.');
                    if (lastIndex > 0) {
                        path = new StringBuffer(String.valueOf(path.substring(0, lastIndex))).append(".txt").toString();
                    }
                    bytes = TextUtil.readBytes(path);
                } else {
                    final int lastIndex2 = path.lastIndexOf('.');
                    if (lastIndex2 > 0) {
                        path = new StringBuffer(String.valueOf(path.substring(0, lastIndex2))).append(".bin").toString();
                    }
                    bytes = TextUtil.readBytes(path);
                }
            }
            if (bytes == null) {
                return null;
            }
            // Content read from any file not ending in .txt is decoded in place. With a key set,
            // the key bytes are subtracted in turn and cycle back to the start: with a 3-byte key,
            // data bytes 0, 1, 2 and 3 use key bytes 0, 1, 2 and 0. Without a key, 10 is added to
            // each byte. Both cases wrap within the byte range.
            if (!path.toLowerCase().endsWith(".txt")) {
                if (TextUtil.textKey != null) {
                    short keyIndex = 0;
                    for (int j = 0; j < bytes.length; ++j) {
                        bytes[j] -= TextUtil.textKey[keyIndex];
                        if (keyIndex < TextUtil.textKey.length - 1) {
                            ++keyIndex;
                        } else {
                            keyIndex = 0;
                        }
                    }
                } else {
                    for (int j = 0; j < bytes.length; ++j) {
                        bytes[j] += 10;
                    }
                }
            }
            // If decoding throws, text stays null; that null is still cached when owner is zero or
            // more, so later calls with the same key return null from the cache.
            try {
                text = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            if (owner >= 0) {
                if (ResourceCache.texts == null) {
                    ResourceCache.texts = new String[1];
                } else {
                    final String[] newTexts = new String[ResourceCache.texts.length + 1];
                    System.arraycopy(ResourceCache.texts, 0, newTexts, 0, ResourceCache.texts.length);
                    ResourceCache.texts = newTexts;
                }
                ResourceCache.texts[ResourceCache.texts.length - 1] = text;
                ResourceCache.textKeys = TextUtil.appendString(ResourceCache.textKeys, originalKey);
                ResourceCache.textOwners = TextUtil.appendByte(ResourceCache.textOwners, owner);
            }
        }
        return text;
    }
}
