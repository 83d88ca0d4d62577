import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 动画数据：一个 .av 文件。Big-endian, read with DataInputStream:
//   short x, y, w, h        bounds of every frame, relative to the origin (the foot point)
//   short P; P x UTF        picture names, files in the pics folder that the caller names
//   short S; S x sequence:
//     short F; F x frame:
//       byte N; N x (byte picture, short x, short y, byte mirrored)   pieces, drawn in order; x, y = top left
//       byte B; B x (byte type, short x, short y, short w, short h)   boxes: 1 foot/collision, 2 body/range, 3 other
// All x, y are relative to the origin and unmirrored; mirrored drawing flips them about the origin's vertical line.
public final class AnimationData2 {
    String path;
    byte cutMode;
    byte drawMode;          // 1: draw the faded copies
    Image[] fadedImages;
    private short[] bounds;
    private String[] pictureNames;
    private Image[] images;
    private boolean imagesMirrored;
    private short[][][] pieces;     // [sequence][frame]: picture, x, y, mirrored per piece
    private short[][][] boxes;      // [sequence][frame]: type, x, y, w, h per box

    // the last prepareImages arguments, for reloadImages()
    private String picsDir;
    private String[] skinKeys;
    private String[] skinNames;
    private int[] replaceColors;
    private int[] filterColors;
    private int brightness;
    private boolean mirrored;
    private int owner;

    /**
     * Reads the .av layout described above. Returns false when the file can't be read or ends
     * early, and the animation then has no sequences.
     */
    public final boolean load(String path) {
        this.path = path;
        byte[] bytes;
        if (GameConfig.cacheAv) {
            bytes = ResourceCache.loadBytes(path, GameConfig.cacheAvGroup);
        } else {
            bytes = TextUtil.readBytes(path);
        }
        if (bytes == null) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            this.bounds = new short[4];
            for (int i = 0; i < 4; i++) {
                this.bounds[i] = in.readShort();
            }
            this.pictureNames = new String[in.readShort()];
            for (int i = 0; i < this.pictureNames.length; i++) {
                this.pictureNames[i] = in.readUTF();
            }
            int sequenceCount = in.readShort();
            this.pieces = new short[sequenceCount][][];
            this.boxes = new short[sequenceCount][][];
            for (int s = 0; s < sequenceCount; s++) {
                int frameCount = in.readShort();
                this.pieces[s] = new short[frameCount][];
                this.boxes[s] = new short[frameCount][];
                for (int f = 0; f < frameCount; f++) {
                    // Four shorts per piece. The counts are signed bytes, so a count over 127
                    // gives a negative size, and the catch turns that into false.
                    short[] frame = this.pieces[s][f] = new short[in.readByte() * 4];
                    for (int i = 0; i < frame.length; i += 4) {
                        frame[i] = in.readByte();
                        frame[i + 1] = in.readShort();
                        frame[i + 2] = in.readShort();
                        frame[i + 3] = in.readByte();
                    }
                    // Five shorts per box: type, x, y, w, h.
                    frame = this.boxes[s][f] = new short[in.readByte() * 5];
                    for (int i = 0; i < frame.length; i += 5) {
                        frame[i] = in.readByte();
                        for (int j = 1; j < 5; j++) {
                            frame[i + j] = in.readShort();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Clearing these makes getSequenceCount 0, so drawing and box lookups do nothing.
            // pictureNames keeps whatever was read.
            e.printStackTrace();
            this.bounds = null;
            this.pieces = null;
            this.boxes = null;
            return false;
        }
        return true;
    }

    // Loads the pictures from picsDir (null: the "pics" folder beside the .av file). A name found in skinKeys is
    // swapped for the skinNames entry at the same place (no skinKeys: skinNames by picture index); filterColors
    // (colours into replaceColors' places) and brightness (percent, -1 none) change the PNG through PngImageUtil.
    // When GameConfig.cutAvImgMode > 0, a mirrored animation keeps its pictures mirrored beforehand.
    public final void prepareImages(String picsDir, String[] skinKeys, String[] skinNames, int[] replaceColors,
                                    int[] filterColors, int brightness, boolean mirrored, boolean pinned, int owner) {
        // Kept as passed, so reloadImages gets a null picsDir back and works out the folder again.
        this.picsDir = picsDir;
        this.skinKeys = skinKeys;
        this.skinNames = skinNames;
        this.replaceColors = replaceColors;
        this.filterColors = filterColors;
        this.brightness = brightness;
        this.mirrored = mirrored;
        this.owner = owner;
        if (picsDir == null) {
            // A path with no '/' gives index 0 and just "pics". "/anim/hero.av" gives
            // "/anim/pics".
            picsDir = this.path.substring(0, this.path.lastIndexOf('/') + 1) + "pics";
        }
        if (!picsDir.endsWith("/")) {
            picsDir = picsDir + "/";
        }
        // Read from GameConfig at every prepare, so a reload follows a changed cut mode.
        this.cutMode = GameConfig.cutAvImgMode;
        this.imagesMirrored = this.cutMode > 0 && mirrored;
        // Faded copies belong to the old pictures. Until createFaded runs again, drawFrame uses
        // images even while drawMode is 1.
        this.fadedImages = null;
        this.images = new Image[this.pictureNames == null ? 0 : this.pictureNames.length];
        for (int p = 0; p < this.images.length; p++) {
            String name = this.pictureNames[p];
            if (skinKeys != null) {
                for (int q = 0; q < skinKeys.length; q++) {
                    // The first matching key wins. skinNames must be at least as long as skinKeys.
                    if (skinKeys[q].equals(name)) {
                        name = skinNames[q];
                        break;
                    }
                }
            } else if (skinNames != null && p < skinNames.length && skinNames[p] != null) {
                name = skinNames[p];
            }
            // A picture that fails to load stays null, and its pieces are not drawn.
            Image image = loadPicture(picsDir + name, owner, replaceColors, filterColors, brightness);
            this.images[p] = this.imagesMirrored ? mirror(image) : image;
        }
    }

    // A picture as it is, or recoloured (replaceColors to filterColors) and brightened (brightness >= 0).
    static Image loadPicture(String path, int owner, int[] replaceColors, int[] filterColors, int brightness) {
        // Without recolouring, the picture comes straight from the owned image cache.
        if (filterColors == null && brightness < 0) {
            return ResourceCache.loadImageOwned(path, owner);
        }
        byte[] bytes = ResourceCache.loadBytes(path, owner);
        if (bytes == null) {
            return null;
        }
        if (filterColors != null) {
            bytes = PngImageUtil.replaceColors(bytes, replaceColors, filterColors);
        }
        if (brightness >= 0) {
            bytes = PngImageUtil.scaleBrightness(bytes, brightness);
        }
        return TextUtil.decodeImage(bytes);
    }

    // Loads the pictures again as they were last prepared (after the cache let them go, or cutAvImg changed)
    public final void reloadImages() {
        if (this.pictureNames != null) {
            this.prepareImages(this.picsDir, this.skinKeys, this.skinNames, this.replaceColors, this.filterColors,
                    this.brightness, this.mirrored, false, this.owner);
        }
    }

    private static Image mirror(Image image) {
        return image == null ? null
                : Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
    }

    public final int getSequenceCount() {
        return this.pieces == null ? 0 : this.pieces.length;
    }

    public final int getFrameCount(int sequence) {
        return sequence >= 0 && sequence < this.getSequenceCount() ? this.pieces[sequence].length : 0;
    }

    public final short[] getBounds() {
        return this.bounds;
    }

    // Boxes of one type placed at x, y: x, y, w, h each; null when the frame has none
    public final short[] getBoxes(int sequence, int frame, int x, int y, int type, boolean mirrored) {
        if (frame < 0 || frame >= this.getFrameCount(sequence)) {
            return null;
        }
        return placeBoxes(this.boxes[sequence][frame], x, y, type, mirrored);
    }

    // The boxes of one type out of a list of type, x, y, w, h, placed at x, y: x, y, w, h each; null when there are none
    static short[] placeBoxes(short[] boxes, int x, int y, int type, boolean mirrored) {
        short[] found = null;
        // The test i + 4 < length leaves out a short last record.
        for (int i = 0; boxes != null && i + 4 < boxes.length; i += 5) {
            if (boxes[i] == type) {
                // Mirrored, a box's left edge becomes -(x + w): x 5, w 10 covers 5..15 and turns
                // into -15..-5.
                found = TextUtil.appendShort(found, x + (mirrored ? -(boxes[i + 1] + boxes[i + 3]) : boxes[i + 1]));
                found = TextUtil.appendShort(found, y + boxes[i + 2]);
                found = TextUtil.appendShort(found, boxes[i + 3]);
                found = TextUtil.appendShort(found, boxes[i + 4]);
            }
        }
        return found;
    }

    // The boxes of a sequence: those of its first frame
    public final short[] getBoxes(int sequence, int x, int y, int type, boolean mirrored) {
        return this.getBoxes(sequence, 0, x, y, type, mirrored);
    }

    public final void drawFrame(Graphics g, int sequence, int frame, int x, int y, boolean mirrored) {
        this.drawFrame(g, sequence, frame, x, y, mirrored, false);
    }

    // flipped: upside down about the origin's line, as a reflection under the feet
    public final void drawFrame(Graphics g, int sequence, int frame, int x, int y, boolean mirrored, boolean flipped) {
        if (frame < 0 || frame >= this.getFrameCount(sequence)) {
            return;
        }
        Image[] set = this.drawMode == 1 && this.fadedImages != null ? this.fadedImages : this.images;
        short[] framePieces = this.pieces[sequence][frame];
        for (int i = 0; set != null && i < framePieces.length; i += 4) {
            // Picture numbers must be below the number of picture names, or this throws.
            Image image = set[framePieces[i]];
            if (image == null) {
                continue;
            }
            int w = image.getWidth();
            int h = image.getHeight();
            // Same flip as the boxes: a 30-wide piece at x -20 (covering -20..10) is drawn at -10
            // (covering -10..20).
            int dx = mirrored ? -(framePieces[i + 1] + w) : framePieces[i + 1];
            int dy = flipped ? -(framePieces[i + 2] + h) : framePieces[i + 2];
            // Sprite.TRANS_MIRROR is 2, TRANS_MIRROR_ROT180 (upside down) 1, TRANS_ROT180 both
            boolean turned = mirrored != (framePieces[i + 3] != 0);
            int transform = (turned != this.imagesMirrored ? 2 : 0) | (flipped ? 1 : 0);
            g.drawRegion(image, 0, 0, w, h, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Copies of the pictures at alphaPercent of their opacity, drawn while drawMode is mode
    public final void createFaded(int alphaPercent, int mode) {
        // Built from images, so they share its orientation and the same imagesMirrored handling in
        // drawFrame.
        this.fadedImages = new Image[this.images == null ? 0 : this.images.length];
        for (int p = 0; p < this.fadedImages.length; p++) {
            Image image = this.images[p];
            if (image != null) {
                int[] pixels = new int[image.getWidth() * image.getHeight()];
                image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                for (int i = 0; i < pixels.length; i++) {
                    // Only the alpha byte of 0xAARRGGBB is scaled: alpha 255 at 40 becomes 102.
                    // alphaPercent must stay within 0..100 for the result to fit the byte.
                    pixels[i] = ((pixels[i] >>> 24) * alphaPercent / 100 << 24) | (pixels[i] & 0xffffff);
                }
                this.fadedImages[p] = Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
            }
        }
        this.drawMode = (byte) mode;
    }

    // Puts imgs[i] in place of the picture named names[i]
    public final void replaceImages(String[] names, Image[] imgs) {
        for (int i = 0; i < names.length; i++) {
            for (int p = 0; this.images != null && p < this.images.length; p++) {
                if (this.pictureNames[p].equals(names[i])) {
                    // Every picture of that name is replaced, mirrored first when the stored
                    // pictures are. names and imgs must be the same length.
                    this.images[p] = this.imagesMirrored ? mirror(imgs[i]) : imgs[i];
                }
            }
        }
    }
}
