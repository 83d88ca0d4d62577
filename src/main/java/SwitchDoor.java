/*
 * A map widget for a door whose open state decides its picture and whether it blocks. Door groups
 * come from the section of /bin/door.txt between "door:" and "end", loaded once into static tables
 * shared by every door. Each door starts open when its id is in GameData.openDoors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 机关门：开关切换，同组的门全部打开时整组开启（/bin/door.txt）
public final class SwitchDoor extends Widget {
    static byte open = 1;
    // 门组：组内的门id
    static short[][] doorLinks;
    // 门组开启、关闭时的提示
    static String[] openHints;
    static String[] closeHints;
    // 门组开启时记下的值
    static short[] doorValues;
    short id;
    // 与它相连的门：打开此门时关上那扇
    short pairId;
    // 0 关闭，open 打开
    byte openState;
    private short[] bounds;

    // 图片两格并排：关，开
    public SwitchDoor(Image image, short id, short pairId) {
        this.icon = image;
        this.kind = 4;
        this.id = id;
        this.pairId = pairId;
        // The image holds two equal frames side by side, and bounds put a frame's bottom centre on
        // the position.
        this.width = (short) (image.getWidth() / 2);
        this.height = (short) image.getHeight();
        this.bounds = new short[]{(short) (-this.width / 2), (short) -this.height, this.width, this.height};
        if (TextUtil.containsShort(GameData.openDoors, id)) {
            this.openState = open;
        }
    }

    static void loadData() {
        // After the first load the tables are kept, and a missing section gives empty ones. The
        // columns are the id list, open hint, close hint and value.
        if (doorLinks != null) {
            return;
        }
        String[][] rows = TextUtil.parseTable(TextUtil.loadTextFile("/bin/door.txt"), "door:", "end", null, "\t");
        doorLinks = new short[rows == null ? 0 : rows.length][];
        openHints = new String[doorLinks.length];
        closeHints = new String[doorLinks.length];
        doorValues = new short[doorLinks.length];
        for (int i = 0; i < doorLinks.length; i++) {
            doorLinks[i] = TextUtil.splitShorts(rows[i][0], ",");
            openHints[i] = rows[i][1];
            closeHints[i] = rows[i][2];
            doorValues[i] = TextUtil.parseShort(rows[i][3]);
        }
    }

    public final void paintBody(Graphics g) {
        TextUtil.drawImageRegion(g, this.icon, this.width, this.height, this.openState == 0 ? 0 : 1, this.positionX, this.positionY,
                Graphics.BOTTOM | Graphics.HCENTER, 0);
    }

    public final short[] getBounds() {
        return this.bounds;
    }

    // 关着的门挡路
    public final short[] getRegion(int type) {
        // type is not used. An open door blocks nothing, and a closed one gives its bounds moved
        // to its position.
        if (this.openState != 0) {
            return null;
        }
        return new short[]{(short) (this.positionX + this.bounds[0]), (short) (this.positionY + this.bounds[1]), this.width, this.height};
    }

    public final void paintOverlay(Graphics g) {
        g.drawRect(this.positionX + this.bounds[0], this.positionY + this.bounds[1], this.width, this.height);
    }
}
