/*
 * Holds one room's scenery pieces and moving widgets, and draws them in depth order. load reads a
 * binary file into resource names, tag lists, three placement lists and their visibility rules. It
 * then turns each image or animation resource into a Frame in drawables, which placements index by
 * resource id. Visibility per placement is worked out once, on first use, from the state id and
 * active ids set beforehand, so setStateId and setActiveSet must precede the first paint after a
 * load. paint draws overlay placements, then merges y-sorted sprites with layer placements, while
 * paintWithOffset and paintFront draw the overlay widgets and front placements; all three cull
 * against the rectangle from setClip, and intersects answers collision queries against the same
 * pieces.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * The most recently constructed map; the constructor overwrites it each time.
     */
    static TileMap instance;
    /**
     * Built by load, one slot per resource name, and placements hold an index into it as element
     * 0. A slot stays null when its name is empty or ends in none of .gf, .png or .av, and the
     * draw and query loops below skip such slots.
     */
    public Frame[] drawables;

    /**
     * Widgets that move among the layers. paint sorts them by positionY so null entries collect at
     * the end, and several loops stop at the first null.
     */
    public Widget[] sprites;

    // Parsed placement data
    public short[][] layerPlacements;    // [i][0]=resourceId, [i][1]=x, [i][2]=y

    private short[][] overlayPlacements;  // drawn beneath sprites and layers

    private short[][] frontPlacements;    // drawn separately by paintFront

    /**
     * Widgets drawn on their own by paintWithOffset and paintBoxes, sorted by positionY the same
     * way as sprites.
     */
    public Widget[] overlays;

    /**
     * Arguments of the last parse, kept so reload can repeat the same load.
     */
    private String sourcePath;
    private String basePath;
    private String resourceDir;


    // Resource entries to load
    private String[] resourceNames;

    /**
     * One tag list per resource, handed to the Frame built for the resource at the same index; an
     * entry is null when its stored length was zero or less.
     */
    private short[][] resourceTags;


    // Variation conditions per placed layer: [i][0]=index, [i][1..]=requiredIds
    private int[][] layerConditions;
    private int[][] overlayConditions;
    private int[][] frontConditions;

    // State visibility: [i][0]=index, [i][1..]=stateIds that make it visible
    private short[][] layerStates;
    private short[][] overlayStates;
    private short[][] frontStates;

    /**
     * Cached visibility per placement, null until initVisibility fills it; parse resets all three
     * so a new load recomputes them.
     */
    private boolean[] layerVisible;
    private boolean[] overlayVisible;
    private boolean[] frontVisible;

    // Current room context
    private int currentRoomStateId;   // current room's stateId
    private int[] activeIds;  // ids checked by the variation conditions
    Widget[] extraSprites;

    // Clip rect for culling during paint
    private short clipX, clipY, clipW, clipH;

    public TileMap() {
        instance = this;
    }

    /**
     * Grows the array by exactly one slot per call and stores the widget last; holes left by
     * removeSprite are not reused. Example: with three entries a new array of four is made, the
     * three copied, and the widget placed at index 3.
     */
    public final void addSprite(Widget sprite) {
        if (sprites == null) {
            sprites = new Widget[1];
        } else {
            Widget[] grown = new Widget[sprites.length + 1];
            System.arraycopy(sprites, 0, grown, 0, sprites.length);
            sprites = grown;
        }
        sprites[sprites.length - 1] = sprite;
    }

    /**
     * Reports whether any x,y,w,h rectangle in rects meets a box of the given type, checking
     * visible layer placements first, then visible, enabled sprites not listed in exclude. Returns
     * true at the first overlap found, and false when rects is null or nothing overlaps. Example:
     * rects {0,0,16,16} asks about one 16 by 16 square at the map origin.
     */
    public final boolean intersects(short[] rects, Widget[] exclude, int type) {
        if (rects == null) return false;

        // This loop indexes drawables, so whenever layerPlacements exists load must already have
        // built drawables.
        for (int j = 0; layerPlacements != null && j < layerPlacements.length; j++) {
            if (layerPlacements[j] == null) continue;
            if (!isLayerVisible(j)) continue;
            Frame frameRef = drawables[layerPlacements[j][0]];
            if (frameRef == null) continue;
            // A Frame without bounds is treated as having no boxes at all.
            short[] bounds = frameRef.bounds;
            if (bounds == null) continue;
            short[] frameBoxes = drawables[layerPlacements[j][0]].getBoxes(layerPlacements[j][1], layerPlacements[j][2], type);
            if (frameBoxes == null) continue;

            // Both arrays hold groups of four values, and every query rectangle is tested against
            // every box of the piece.
            for (int k = 0; k < rects.length; k += 4) {
                for (int n = 0; n < frameBoxes.length; n += 4) {
                    if (TextUtil.intersects(
                            rects[k], rects[k + 1], rects[k + 2], rects[k + 3],
                            frameBoxes[n], frameBoxes[n + 1], frameBoxes[n + 2], frameBoxes[n + 3])) {
                        return true;
                    }
                }
            }
        }

        for (int j = 0; sprites != null && j < sprites.length; j++) {
            if (sprites[j] == null) continue;
            if (!sprites[j].visible) continue;
            if (!sprites[j].enabled) continue;

            // exclude is compared by reference, so only the very objects listed are skipped, not
            // equal copies.
            boolean allowed = true;
            for (int n = 0; exclude != null && n < exclude.length; n++) {
                if (exclude[n] == sprites[j]) {
                    allowed = false;
                    break;
                }
            }
            if (!allowed) continue;

            // A sprite without bounds is skipped even if getRegion would return boxes.
            short[] spriteBounds = sprites[j].getBounds();
            if (spriteBounds == null) continue;
            short[] spriteBoxes = sprites[j].getRegion(type);
            if (spriteBoxes == null) continue;

            for (int n = 0; n < rects.length; n += 4) {
                for (int p = 0; p < spriteBoxes.length; p += 4) {
                    if (TextUtil.intersects(
                            rects[n], rects[n + 1], rects[n + 2], rects[n + 3],
                            spriteBoxes[p], spriteBoxes[p + 1], spriteBoxes[p + 2], spriteBoxes[p + 3])) {
                        return true;
                    }
                }
            }
        }

        return false;
    }


    /**
     * Drops all placements and the built drawables but keeps sprites, overlays and the visibility
     * arrays; afterwards paint draws the sprites alone and getSize returns {0,0}.
     */
    public final void clear() {
        layerPlacements = null;
        overlayPlacements = null;
        frontPlacements = null;

        drawables = null;
    }

    /**
     * Cuts trailing null entries from sprites and overlays; nulls between widgets stay. Example:
     * {a,null,b,null,null} finds its last widget at index 2 and becomes {a,null,b}. An array
     * holding only nulls keeps its length.
     */
    public final void trimSprites() {
        if (sprites != null) {
            for (int i = sprites.length - 1; i >= 0; i--) {
                if (sprites[i] != null) {
                    if (i < sprites.length - 1) {
                        Widget[] kept = new Widget[i + 1];
                        System.arraycopy(sprites, 0, kept, 0, kept.length);
                        sprites = kept;
                    }
                    break;
                }
            }
        }
        if (overlays != null) {
            for (int i = overlays.length - 1; i >= 0; i--) {
                if (overlays[i] != null) {
                    if (i < overlays.length - 1) {
                        Widget[] kept = new Widget[i + 1];
                        System.arraycopy(overlays, 0, kept, 0, kept.length);
                        overlays = kept;
                    }
                    return;
                }
            }
        }
    }

    /**
     * After a successful parse, makes one Frame per resource name, pairing the loaded picture or
     * Sprite with the tag list at the same index. When parse fails, drawables is left as it was
     * while parse has already cleared the placements.
     */
    public final void load(String path, String base, String dir) {
        if (!parse(path, base, dir)) return;
        int[] filterColors = null;
        int[] replaceColors = null;
        String[] skinNames = null;
        String[] skinKeys = null;
        int brightness = -1;
        int owner = 0;

        if (resourceNames != null && resourceNames.length > 0) {
            drawables = new Frame[resourceNames.length];

            for (int p = 0; resourceNames != null && p < resourceNames.length; p++) {
                if (resourceNames[p] == null || resourceNames[p].equals("")) {
                    continue;
                }

                String key = resourceNames[p];

                // The extension test runs on the lower-cased name, so ".PNG" matches too; the
                // picture path is basePath + key with no separator added.
                if (resourceNames[p].toLowerCase().endsWith(".gf")
                        || resourceNames[p].toLowerCase().endsWith(".png")) {
                    if (skinKeys != null) {
                        for (int q = 0; skinKeys != null && q < skinKeys.length; q++) {
                            if (skinKeys[q].equals(resourceNames[p])) {
                                key = skinNames[q];
                                break;
                            }
                        }
                    } else if (skinNames != null && p < skinNames.length && skinNames[p] != null) {
                        key = skinNames[p];
                    }

                    Image image = AnimationData2.loadPicture(basePath + key, owner, replaceColors, filterColors, brightness);
                    drawables[p] = new Frame(image, resourceTags[p]);
                } else if (resourceNames[p].toLowerCase().endsWith(".av")) {
                    Sprite sprite = new Sprite();
                    String spritePath = basePath + resourceNames[p];
                    if (skinNames == null && filterColors == null) {
                        sprite.loadWithIndex(spritePath, resourceDir, owner);
                    } else {
                        sprite.data = new AnimationData2();
                        if (sprite.data.load(spritePath)) {
                            sprite.data.prepareImages(resourceDir, skinKeys, skinNames, replaceColors, filterColors,
                                    -1, sprite.mirrored, false, owner);
                        }
                    }
                    drawables[p] = new Frame(sprite, resourceTags[p]);
                }
            }
        }


        // Both lists are read only while building drawables, so they are dropped here; reload
        // reads them again from the file.
        resourceNames = null;
        resourceTags = null;
    }

    /**
     * Reads the room file into fields in a fixed order: names, tag lists, layer, overlay and front
     * placements, then the condition rows and state rows for the same three groups. Returns false
     * when no bytes are found or when any read throws, for example EOFException on a truncated
     * file; lists read before the failure keep their new values.
     */
    private boolean parse(String path, String base, String dir) {
        sourcePath = path;
        basePath = base;
        resourceDir = dir;
        // Only resourceDir gets a trailing slash; basePath is used exactly as given.
        if (resourceDir != null && !resourceDir.endsWith("/")) {
            resourceDir = resourceDir + "/";
        }
        // Load outputs and visibility caches are cleared first, so a failed parse leaves no
        // placements from the previous file. Condition and state lists are not cleared here and
        // are replaced only when the new file has a non-zero count for them.
        resourceNames = null;
        resourceTags = null;
        layerPlacements = null;
        overlayPlacements = null;
        frontPlacements = null;
        layerVisible = null;
        overlayVisible = null;
        frontVisible = null;

        byte[] bs;
        // With GameConfig.cacheMap the bytes come through ResourceCache in group cacheMapGroup;
        // otherwise they are read directly.
        if (GameConfig.cacheMap) {
            bs = ResourceCache.loadBytes(path, GameConfig.cacheMapGroup);
        } else {
            bs = TextUtil.readBytes(path);
        }
        if (bs == null) return false;

        DataInputStream iDataStream = new DataInputStream(new ByteArrayInputStream(bs));

        try {
            // Numbers are big-endian as DataInputStream reads them; each name is a two-byte length
            // followed by modified UTF-8.
            short resourceCount = iDataStream.readShort();
            resourceNames = new String[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceNames[i] = iDataStream.readUTF();
            }


            short tagListCount = iDataStream.readShort();
            resourceTags = new short[tagListCount][];
            for (int i = 0; i < tagListCount; i++) {
                // The length is a signed byte, and a value of zero or less leaves resourceTags[i]
                // null.
                byte tagLength = iDataStream.readByte();
                if (tagLength > 0) {
                    resourceTags[i] = new short[tagLength];
                    for (int j = 0; j < tagLength; j++) {
                        resourceTags[i][j] = iDataStream.readShort();
                    }
                }
            }

            // Layer placements
            short layerCount = iDataStream.readShort();
            // A count of zero or less leaves the list null, which all later loops accept.
            if (layerCount > 0) {
                layerPlacements = new short[layerCount][];
                for (int i = 0; i < layerCount; i++) {
                    layerPlacements[i] = new short[3];
                    for (int j = 0; j < 3; j++) {
                        layerPlacements[i][j] = iDataStream.readShort();
                    }
                }
            }

            // Overlay placements
            short overlayCount = iDataStream.readShort();
            if (overlayCount > 0) {
                overlayPlacements = new short[overlayCount][];
                for (int i = 0; i < overlayCount; i++) {
                    overlayPlacements[i] = new short[3];
                    for (int j = 0; j < 3; j++) {
                        overlayPlacements[i][j] = iDataStream.readShort();
                    }
                }
            }

            // Front placements
            short frontCount = iDataStream.readShort();
            if (frontCount > 0) {
                frontPlacements = new short[frontCount][];
                for (int i = 0; i < frontCount; i++) {
                    frontPlacements[i] = new short[3];
                    for (int j = 0; j < 3; j++) {
                        frontPlacements[i][j] = iDataStream.readShort();
                    }
                }
            }

            // Layer variation conditions
            short layerConditionCount = iDataStream.readShort();
            // Each row is a short length followed by that many ints, grown from null with
            // appendInt; the length counts the leading placement index too.
            if (layerConditionCount > 0) {
                layerConditions = new int[layerConditionCount][];
                for (int i = 0; i < layerConditionCount; i++) {
                    short rowLength = iDataStream.readShort();
                    for (int j = 0; j < rowLength; j++) {
                        layerConditions[i] = TextUtil.appendInt(layerConditions[i], iDataStream.readInt());
                    }
                }
            }

            // Overlay variation conditions
            short overlayConditionCount = iDataStream.readShort();
            if (overlayConditionCount > 0) {
                overlayConditions = new int[overlayConditionCount][];
                for (int i = 0; i < overlayConditionCount; i++) {
                    short rowLength = iDataStream.readShort();
                    for (int j = 0; j < rowLength; j++) {
                        overlayConditions[i] = TextUtil.appendInt(overlayConditions[i], iDataStream.readInt());
                    }
                }
            }

            // Front variation conditions
            short frontConditionCount = iDataStream.readShort();
            if (frontConditionCount > 0) {
                frontConditions = new int[frontConditionCount][];
                for (int i = 0; i < frontConditionCount; i++) {
                    short rowLength = iDataStream.readShort();
                    for (int j = 0; j < rowLength; j++) {
                        frontConditions[i] = TextUtil.appendInt(frontConditions[i], iDataStream.readInt());
                    }
                }
            }

            // Layer state visibility
            short layerStateCount = iDataStream.readShort();
            // State rows use the same layout as condition rows, but with short values.
            if (layerStateCount > 0) {
                layerStates = new short[layerStateCount][];
                for (int i = 0; i < layerStateCount; i++) {
                    short rowLength = iDataStream.readShort();
                    for (int j = 0; j < rowLength; j++) {
                        layerStates[i] = TextUtil.appendShort(layerStates[i], iDataStream.readShort());
                    }
                }
            }

            // Overlay state visibility
            short overlayStateCount = iDataStream.readShort();
            if (overlayStateCount > 0) {
                overlayStates = new short[overlayStateCount][];
                for (int i = 0; i < overlayStateCount; i++) {
                    short rowLength = iDataStream.readShort();
                    for (int j = 0; j < rowLength; j++) {
                        overlayStates[i] = TextUtil.appendShort(overlayStates[i], iDataStream.readShort());
                    }
                }
            }

            // Front state visibility
            short frontStateCount = iDataStream.readShort();
            if (frontStateCount > 0) {
                frontStates = new short[frontStateCount][];
                for (int i = 0; i < frontStateCount; i++) {
                    short rowLength = iDataStream.readShort();
                    for (int j = 0; j < rowLength; j++) {
                        frontStates[i] = TextUtil.appendShort(frontStates[i], iDataStream.readShort());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Boxes of one type of every visible layer piece, flat x,y,w,h
    public final short[] getLayerBoxes(int type) {
        // Visibility and missing drawables are handled as in paint; the result stays null when no
        // box is found, and boxes are appended one value at a time.
        short[] boxes = null;
        for (int i = 0; layerPlacements != null && i < layerPlacements.length; i++) {
            if (!isLayerVisible(i) || drawables[layerPlacements[i][0]] == null) continue;
            short[] found = drawables[layerPlacements[i][0]].getBoxes(layerPlacements[i][1], layerPlacements[i][2], type);
            for (int j = 0; found != null && j < found.length; j++) {
                boxes = TextUtil.appendShort(boxes, found[j]);
            }
        }
        return boxes;
    }

    // {width, height}: how far right and down the pieces reach
    public final short[] getSize() {
        short[] size = new short[2];
        short[][][] lists = {overlayPlacements, layerPlacements, frontPlacements};
        for (int k = 0; k < lists.length; k++) {
            for (int i = 0; lists[k] != null && i < lists[k].length; i++) {
                Frame frame = drawables[lists[k][i][0]];
                if (frame == null || frame.bounds == null) continue;
                // Example: a piece placed at x 100 with bounds {-8,-16,16,16} reaches 100 - 8 + 16
                // = 108. The result is cut to short.
                size[0] = (short) Math.max(size[0], lists[k][i][1] + frame.bounds[0] + frame.bounds[2]);
                size[1] = (short) Math.max(size[1], lists[k][i][2] + frame.bounds[1] + frame.bounds[3]);
            }
        }
        return size;
    }

    /**
     * Builds the visibility caches on first call; with no layer placements the cache stays null
     * and every index counts as visible.
     */
    private boolean isLayerVisible(int i) {
        initVisibility();
        if (layerVisible != null) return layerVisible[i];
        return true;
    }

    // Draws overlay placements, then sprites interleaved with layer placements by their y
    public final void paint(Graphics graphics, int screenOffsetX, int screenOffsetY) {
        // Visibility must be settled and sprites sorted ascending by y before the merge below,
        // which relies on nulls sitting at the end.
        initVisibility();
        sortSprites(sprites, 0);
        // Shifts the origin so map point (clipX, clipY) lands at (0, screenOffsetY); the opposite
        // translate at the end restores the caller's Graphics.
        graphics.translate(-clipX, -clipY + screenOffsetY);
        for (int j = 0; overlayPlacements != null && j < overlayPlacements.length; j++) {
            if (!overlayVisible[j]) continue;
            if (drawables[overlayPlacements[j][0]] == null) continue;

            Frame frame = drawables[overlayPlacements[j][0]];
            short[] bounds = frame.bounds;
            if (bounds == null) continue;
            // Culling box is the placement point plus the Frame bounds offset, with the bounds
            // size. Example: placed at (100,40) with bounds {-8,-16,16,16} gives (92,24,16,16),
            // tested against the clip.
            if (!TextUtil.intersects(clipX, clipY, clipW, clipH,
                    overlayPlacements[j][1] + bounds[0],
                    overlayPlacements[j][2] + bounds[1],
                    bounds[2], bounds[3])) continue;
            drawables[overlayPlacements[j][0]].draw(graphics, overlayPlacements[j][1], overlayPlacements[j][2]);
        }

        int next = 0;
        // Without layers, every visible sprite within the clip is drawn in y order.
        if (layerPlacements == null) {
            for (int i = 0; sprites != null && i < sprites.length && sprites[i] != null; i++) {
                short[] bounds;
                if (sprites[i].visible && (bounds = sprites[i].getBounds()) != null
                        && TextUtil.intersects(clipX, clipY, clipW, clipH,
                        sprites[i].positionX + bounds[0], sprites[i].positionY + bounds[1],
                        bounds[2], bounds[3])) {
                    sprites[i].paintBody(graphics);
                    next = sprites.length;
                }
            }
        } else {
            // Sprites with y up to the first layer's y are drawn before any layer; the first
            // sprite below it stops this loop, and next records where the later loops resume.
            short firstY = layerPlacements[0][2];
            for (int i = 0; sprites != null && i < sprites.length && sprites[i] != null; i++) {
                if (sprites[i].visible) {
                    short[] bounds = sprites[i].getBounds();
                    if (bounds != null) {
                        if (sprites[i].positionY > firstY) {
                            break;
                        }
                        if (TextUtil.intersects(clipX, clipY, clipW, clipH,
                                sprites[i].positionX + bounds[0], sprites[i].positionY + bounds[1],
                                bounds[2], bounds[3])) {
                            sprites[i].paintBody(graphics);
                        }
                        next = i + 1;
                    }
                } else {
                    next = i + 1;
                }
            }
        }

        for (int i = 0; layerPlacements != null && i < layerPlacements.length; i++) {
            if (i > 0 && i < layerPlacements.length) {
                // Sprites lying between the previous layer's y and this one's
                for (int j = next; sprites != null && j < sprites.length && sprites[j] != null; j++) {
                    if (sprites[j].visible) {
                        short[] bounds = sprites[j].getBounds();
                        // A sprite whose y equals this layer's y is drawn just before the layer,
                        // so the layer covers it.
                        if (bounds != null && sprites[j].positionY > layerPlacements[i - 1][2]) {
                            if (sprites[j].positionY > layerPlacements[i][2]) {
                                break;
                            }
                            if (TextUtil.intersects(clipX, clipY, clipW, clipH,
                                    sprites[j].positionX + bounds[0], sprites[j].positionY + bounds[1],
                                    bounds[2], bounds[3])) {
                                sprites[j].paintBody(graphics);
                            }
                            next = j + 1;
                        }
                    } else {
                        next = j + 1;
                    }
                }
            }
            // A hidden layer still took part in the merge above, so the sprites around it keep
            // their order.
            if (!isLayerVisible(i)) continue;
            if (drawables[layerPlacements[i][0]] == null) continue;

            Frame frame = drawables[layerPlacements[i][0]];
            short[] bounds = frame.bounds;
            if (bounds == null) continue;
            if (!TextUtil.intersects(clipX, clipY, clipW, clipH,
                    layerPlacements[i][1] + bounds[0],
                    layerPlacements[i][2] + bounds[1],
                    bounds[2], bounds[3])) continue;
            drawables[layerPlacements[i][0]].draw(graphics, layerPlacements[i][1], layerPlacements[i][2]);
        }

        if (layerPlacements != null) {
            // Remaining sprites lie below the last layer's y and are drawn over every layer.
            short lastY = layerPlacements[layerPlacements.length - 1][2];
            for (int i = next; sprites != null && i < sprites.length && sprites[i] != null; i++) {
                short[] bounds;
                if (sprites[i].visible && (bounds = sprites[i].getBounds()) != null
                        && sprites[i].positionY > lastY
                        && TextUtil.intersects(clipX, clipY, clipW, clipH,
                        sprites[i].positionX + bounds[0], sprites[i].positionY + bounds[1],
                        bounds[2], bounds[3])) {
                    sprites[i].paintBody(graphics);
                }
            }
        }
        graphics.translate(clipX, clipY - screenOffsetY);
    }

    /**
     * Calls drawOverlay on visible layer pieces within the clip, then paintOverlay on every
     * visible sprite and overlay widget with no clip test. Unlike paint it does not translate the
     * Graphics, so the caller's origin applies.
     */
    public final void paintBoxes(Graphics graphics) {
        for (int i = 0; layerPlacements != null && i < layerPlacements.length; i++) {
            if (layerPlacements[i] == null) continue;
            if (!isLayerVisible(i)) continue;
            if (drawables[layerPlacements[i][0]] == null) continue;

            Frame frame = drawables[layerPlacements[i][0]];
            short[] bounds = frame.bounds;
            if (bounds == null) continue;
            if (!TextUtil.intersects(clipX, clipY, clipW, clipH,
                    layerPlacements[i][1] + bounds[0],
                    layerPlacements[i][2] + bounds[1],
                    bounds[2], bounds[3])) continue;
            drawables[layerPlacements[i][0]].drawOverlay(graphics, layerPlacements[i][1], layerPlacements[i][2]);
        }
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] == null) continue;
            if (!sprites[i].visible) continue;
            sprites[i].paintOverlay(graphics);
        }
        for (int i = 0; overlays != null && i < overlays.length; i++) {
            if (overlays[i] == null) continue;
            if (!overlays[i].visible) continue;
            overlays[i].paintOverlay(graphics);
        }
    }

    /**
     * Sorts overlays by y and draws the visible ones within the clip, in the same translated space
     * as paint; the loop ends at the first null because sorting put the nulls last.
     */
    public final void paintWithOffset(Graphics graphics, int screenOffsetX, int screenOffsetY) {
        sortSprites(overlays, 0);

        graphics.translate(-clipX, -clipY + screenOffsetY);
        for (int j = 0; overlays != null && j < overlays.length; j++) {
            if (overlays[j] == null) break;
            if (!overlays[j].visible) continue;
            short[] bounds = overlays[j].getBounds();
            if (bounds == null) continue;
            if (!TextUtil.intersects(clipX, clipY, clipW, clipH,
                    overlays[j].positionX + bounds[0],
                    overlays[j].positionY + bounds[1],
                    bounds[2], bounds[3])) continue;
            overlays[j].paintBody(graphics);
        }
        graphics.translate(clipX, clipY - screenOffsetY);
    }

    /**
     * Draws front placements in file order with the same translation and culling as paint. It
     * reads frontVisible without building it, so a call that builds visibility, such as paint,
     * must come first after each load.
     */
    public final void paintFront(Graphics graphics, int screenOffsetX, int screenOffsetY) {

        graphics.translate(-clipX, -clipY + screenOffsetY);
        for (int j = 0; frontPlacements != null && j < frontPlacements.length; j++) {
            if (!frontVisible[j]) continue;
            if (drawables[frontPlacements[j][0]] == null) continue;

            Frame frame = drawables[frontPlacements[j][0]];
            short[] bounds = frame.bounds;
            if (bounds == null) continue;
            if (!TextUtil.intersects(clipX, clipY, clipW, clipH,
                    frontPlacements[j][1] + bounds[0],
                    frontPlacements[j][2] + bounds[1],
                    bounds[2], bounds[3])) continue;
            drawables[frontPlacements[j][0]].draw(graphics, frontPlacements[j][1], frontPlacements[j][2]);
        }
        graphics.translate(clipX, clipY - screenOffsetY);
    }

    /**
     * Repeats load with the saved arguments; parse clears the visibility caches, so the next paint
     * recomputes visibility from the current state id and active ids. Does nothing before the
     * first load.
     */
    public final void reload() {
        if (sourcePath != null) load(sourcePath, basePath, resourceDir);
    }

    /**
     * Reloads widget images: kind 1 widgets reload their effect's animation images, kind 0 widgets
     * get a fresh icon from their label, other kinds are left alone. Sprites use
     * ResourceCache.loadImage and only when a label exists; overlays use createImage. The map's
     * own drawables are not touched.
     */
    public final void reloadImages() {
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] == null) continue;
            if (sprites[i].kind == 1) {
                if (sprites[i].effect != null
                        && sprites[i].effect.data != null) {
                    sprites[i].effect.data.reloadImages();
                }
            } else if (sprites[i].kind == 0) {
                if (sprites[i].label != null) sprites[i].icon = ResourceCache.loadImage(sprites[i].label);
            }
        }
        for (int i = 0; overlays != null && i < overlays.length; i++) {
            if (overlays[i] == null) continue;
            if (overlays[i].kind == 1) {
                if (overlays[i].effect != null
                        && overlays[i].effect.data != null) {
                    overlays[i].effect.data.reloadImages();
                }
            } else if (overlays[i].kind == 0) {
                overlays[i].icon = ResourceCache.createImage(overlays[i].label, 0);
            }
        }
    }

    /**
     * Nulls the first slot holding this exact widget and keeps the array length; the hole moves to
     * the end at the next sort, where trimSprites can drop it. An unknown widget is ignored.
     */
    public final void removeSprite(Widget sprite) {
        int index = -1;
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] == sprite) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            sprites[index] = null;
        }
    }

    /**
     * Only read when visibility is built, so a change after the first paint since the last load
     * has no effect until reload.
     */
    public final void setStateId(int stateId) {
        currentRoomStateId = stateId;
    }

    /**
     * The array is kept by reference and is likewise read only when visibility is built.
     */
    public final void setActiveSet(int[] ids) {
        activeIds = ids;
    }

    public final void setExtraSprites(Widget[] extra) {
        extraSprites = extra;
    }

    /**
     * Values are cut to short. The rectangle is in map coordinates and serves both for culling and
     * for the translation in the paint methods.
     */
    public final void setClip(int x, int y, int w, int h) {
        clipX = (short) x;
        clipY = (short) y;
        clipW = (short) w;
        clipH = (short) h;
    }

    public final void sortAll() {
        sortSprites(sprites, 0);
        sortSprites(overlays, 0);
    }

    // Shell sort by positionY; null entries count as Short.MAX_VALUE
    public static void sortSprites(Widget[] items, int descending) {
        // descending 0 sorts ascending and puts null entries last; any other value sorts
        // descending and puts them first.
        if (items == null) return;
        int length = items.length;
        // Gaps halve from length/2 down to 1, so eight entries use gaps 4, 2 and 1.
        for (int gap = length / 2; gap != 0; gap /= 2) {
            for (int i = gap; i < length; i++) {
                Widget held = null;
                int key;
                // Example, ascending {30, null, 10}: with gap 1 the null at index 1 stays, then 10
                // shifts past the null and 30 to give {10, 30, null}.
                if (items[i] == null) {
                    key = Short.MAX_VALUE;
                } else {
                    key = (held = items[i]).positionY;
                }
                int j = i - gap;
                // j starts at i - gap, which is never negative, so this first lookup is in range.
                int cmpKey = items[j] == null ? Short.MAX_VALUE : items[j].positionY;
                if (descending == 0) {
                    while (key < cmpKey && j >= 0 && j < length) {
                        items[j + gap] = items[j];
                        j -= gap;
                        if (j < 0 || j >= length) {
                            break;
                        }
                        cmpKey = items[j] == null ? Short.MAX_VALUE : items[j].positionY;
                    }
                } else {
                    while (key > cmpKey && j >= 0 && j < length) {
                        items[j + gap] = items[j];
                        j -= gap;
                        if (j < 0 || j >= length) {
                            break;
                        }
                        cmpKey = items[j] == null ? Short.MAX_VALUE : items[j].positionY;
                    }
                }
                // held is null for a null entry, so the null is written back at its final slot.
                items[j + gap] = held;
            }
        }
    }

    /**
     * Builds each visibility array once, when it is null and its placements exist: all true at
     * first, then a condition row hides its placement if any required id is missing from
     * activeIds, and a state row hides it unless currentRoomStateId is listed. The rule lists are
     * dropped afterwards, so the result lasts until the next parse.
     */
    private void initVisibility() {
        if (layerVisible == null && layerPlacements != null) {
            layerVisible = new boolean[layerPlacements.length];
            for (int i = 0; i < layerVisible.length; i++) layerVisible[i] = true;
            // Conditions
            for (int i = 0; layerConditions != null && i < layerConditions.length; i++) {
                // Example: row {3, 10, 12} with activeIds {10} hides placement 3 because 12 is
                // missing; a row holding only its index hides nothing.
                for (int j = 1; j < layerConditions[i].length; j++) {
                    if (!TextUtil.containsInt(activeIds, layerConditions[i][j])) {
                        layerVisible[layerConditions[i][0]] = false;
                        break;
                    }
                }
            }
            // States
            for (int i = 0; layerStates != null && i < layerStates.length; i++) {
                boolean match = false;
                // A state row holding only its index matches no state, so its placement is hidden.
                // Several rows for one placement combine as AND, since each can only set false.
                for (int j = 1; j < layerStates[i].length; j++) {
                    if (layerStates[i][j] == currentRoomStateId) {
                        match = true;
                        break;
                    }
                }
                if (!match) layerVisible[layerStates[i][0]] = false;
            }
            layerConditions = null;
            layerStates = null;
        }

        // Overlay placements follow the same two rules using their own lists.
        if (overlayVisible == null && overlayPlacements != null) {
            overlayVisible = new boolean[overlayPlacements.length];
            for (int i = 0; i < overlayVisible.length; i++) overlayVisible[i] = true;
            for (int i = 0; overlayConditions != null && i < overlayConditions.length; i++) {
                for (int j = 1; j < overlayConditions[i].length; j++) {
                    if (!TextUtil.containsInt(activeIds, overlayConditions[i][j])) {
                        overlayVisible[overlayConditions[i][0]] = false;
                        break;
                    }
                }
            }
            for (int i = 0; overlayStates != null && i < overlayStates.length; i++) {
                boolean match = false;
                for (int j = 1; j < overlayStates[i].length; j++) {
                    if (overlayStates[i][j] == currentRoomStateId) {
                        match = true;
                        break;
                    }
                }
                if (!match) overlayVisible[overlayStates[i][0]] = false;
            }
            overlayConditions = null;
            overlayStates = null;
        }

        // Front placements follow the same rules; paintFront reads this array without building it.
        if (frontVisible == null && frontPlacements != null) {
            frontVisible = new boolean[frontPlacements.length];
            for (int i = 0; i < frontVisible.length; i++) frontVisible[i] = true;
            for (int i = 0; frontConditions != null && i < frontConditions.length; i++) {
                for (int j = 1; j < frontConditions[i].length; j++) {
                    if (!TextUtil.containsInt(activeIds, frontConditions[i][j])) {
                        frontVisible[frontConditions[i][0]] = false;
                        break;
                    }
                }
            }
            for (int i = 0; frontStates != null && i < frontStates.length; i++) {
                boolean match = false;
                for (int j = 1; j < frontStates[i].length; j++) {
                    if (frontStates[i][j] == currentRoomStateId) {
                        match = true;
                        break;
                    }
                }
                if (!match) frontVisible[frontStates[i][0]] = false;
            }
            frontConditions = null;
            frontStates = null;
        }
    }
}
