/*
 * Holds rows in three parallel stores (texts, icons, info) that are appended and cleared together.
 * It paints them either as a text list with icons or as a grid of square icon cells. handleKey
 * moves selectedIndex by one cell or by a whole row. paint then scrolls top so that the selected
 * row is visible, or centred when wrapAround is set, and draws each cell under its own clip.
 * Bounds and item size must be set first; paint draws nothing while itemHeight is zero.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 选择列表：菜单与商店共用的带图标列表，或只画图标的背包格子
 */
public final class ChoiceList {
	static boolean cursorVisible = true; //商店选数量时隐藏选中光标
	static int trackColor = 0x6f5c47; //滚动条底色
	static int thumbColor = 0xfbf0eb; //滚动条滑块色
	private static Image cursorImage; //左右箭头，取右箭头作光标

	byte mode; //1 在名字后显示数值（数量、等级）
	boolean gridMode; //格子方式，只画图标
	boolean wrapAround; //循环显示，选中项居中
	boolean highlighted = true; //有焦点时才画选中光标
	short selectedIndex;
	short top; //第一个可见行

	private Vector texts = new Vector();
	private Vector icons = new Vector();
	private int[][] info; //[图标宽, 图标高, 图标帧, id, 数值, 文字颜色, 标记]

	private short x;
	private short y;
	private short width;
	private short height;
	private short itemWidth;
	private short itemHeight;

	public final void addItem(String text, Image icon, int iconWidth, int iconHeight, int frame, int id, int value, int tint) {
		addItemWithFlag(text, icon, iconWidth, iconHeight, frame, id, value, tint, (byte) 0);
	}

	//标记不为0的行在文字前加一个小圆点
	public final void addItemWithFlag(String text, Image icon, int iconWidth, int iconHeight, int frame, int id, int value, int tint, byte flag) {
		texts.addElement(text == null ? "" : text);
		icons.addElement(icon);
		info = TextUtil.appendIntRow(info, new int[] {iconWidth, iconHeight, frame, id, value, tint, flag});
	}

	public final void clear() {
		texts.removeAllElements();
		icons.removeAllElements();
		info = null;
	}

	public final int size() {
		return texts.size();
	}

	//选中项的id；负数为未开启的格子
	public final short getSelectedId() {
		// An index out of range, including an empty list, reads as id 0.
		if (selectedIndex < 0 || selectedIndex >= size())
			return 0;
		return (short) info[selectedIndex][3];
	}

	public final void setItemSize(int width, int height) {
		itemWidth = (short) width;
		itemHeight = (short) height;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
	}

	private int cellWidth() {
		// In grid mode a cell is square, taking itemHeight plus 4 px as both its width and height.
		return gridMode ? itemHeight + 4 : itemWidth;
	}

	private int columns() {
		int cell = cellWidth();
		// For example, a width of 120 with grid itemHeight 20 gives 120/24 = 5 columns. A zero
		// cell size or a too-narrow width still gives 1.
		int count = cell > 0 ? width / cell : 1;
		return count < 1 ? 1 : count;
	}

	//方向键移动选中项；wrap 为 true 时越过两端则回到另一端
	public final void handleKey(int key, boolean wrap) {
		int count = size();
		if (count == 0)
			return;
		int step = 0;
		if (key == Canvas.UP)
			step = -columns();
		else if (key == Canvas.DOWN)
			step = columns();
		else if (key == Canvas.LEFT)
			step = -1;
		else if (key == Canvas.RIGHT)
			step = 1;
		int next = selectedIndex + step;
		// For example, with 5 columns and 12 items, DOWN from 9 gives 14. That is clamped to 11,
		// or wraps to 0 when wrap is set.
		if (next < 0)
			next = wrap ? count - 1 : 0;
		else if (next >= count)
			next = wrap ? 0 : count - 1;
		selectedIndex = (short) next;
	}

	public final void paint(Graphics g) {
		int count = size();
		if (count == 0 || itemHeight <= 0)
			return;
		int cols = columns();
		int cellW = gridMode ? cellWidth() : width / cols;
		int cellH = gridMode ? cellWidth() : itemHeight;
		// Rows round up, so 12 items in 5 columns make 3 rows.
		int rows = (count + cols - 1) / cols;
		int visible = height / cellH;
		if (visible < 1)
			visible = 1;
		if (selectedIndex >= count)
			selectedIndex = (short) (count - 1);
		int selectedRow = selectedIndex / cols;
		boolean cycle = wrapAround && rows > visible;
		if (cycle) {
			// With cycling, top may be negative. For example, 10 rows, 3 visible and selected row
			// 0 give top −1, so rows 9, 0 and 1 are drawn.
			top = (short) (selectedRow - visible / 2);
		} else {
			// Without cycling, top is clamped to the last full page, then pulled to include the
			// selected row, and finally kept at 0 or more.
			if (top > rows - visible)
				top = (short) (rows - visible);
			if (selectedRow < top)
				top = (short) selectedRow;
			if (selectedRow > top + visible - 1)
				top = (short) (selectedRow - visible + 1);
			if (top < 0)
				top = 0;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		for (int r = 0; r < visible && r < rows; r++) {
			int row = top + r;
			if (cycle)
				row = (row % rows + rows) % rows;
			for (int c = 0; c < cols && row * cols + c < count; c++) {
				int cellX = x + c * cellW;
				int cellY = y + r * cellH;
				// The caller's clip is restored before each cell is narrowed, so one cell's
				// drawing cannot spill into the next. It is restored once more after the loop.
				g.setClip(clipX, clipY, clipW, clipH);
				g.clipRect(cellX, cellY, cellW, cellH);
				drawItem(g, row * cols + c, cellX, cellY, cellW, cellH);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		if (rows > visible && !cycle) {
			// Both sizes are percentages. rows > visible keeps the divisor rows − visible above
			// zero.
			UiRenderer.drawSlider(g, x + width, y, height, trackColor, thumbColor, visible * 100 / rows, top * 100 / (rows - visible), 3);
		}
	}

	private void drawItem(Graphics g, int i, int cellX, int cellY, int cellW, int cellH) {
		int[] row = info[i];
		// An icon is drawn only when its width and height are positive and its frame is not
		// negative.
		Image icon = row[0] > 0 && row[1] > 0 && row[2] >= 0 ? (Image) icons.elementAt(i) : null;
		boolean selected = i == selectedIndex && highlighted && cursorVisible;
		if (gridMode) {
			g.setColor(0x5a4632);
			// A negative id marks a locked cell, which is filled in solid.
			if (row[3] < 0) //未开启的格子
				g.fillRect(cellX + 1, cellY + 1, cellW - 2, cellH - 2);
			g.drawRect(cellX + 1, cellY + 1, cellW - 3, cellH - 3);
			if (icon != null)
				TextUtil.drawImageRegion(g, icon, row[0], row[1], row[2], cellX + cellW / 2, cellY + cellH / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
			// Numbers appear only in mode 1, only for ids above 0, and only once the digit image
			// is loaded.
			if (mode == 1 && row[3] > 0 && UiRenderer.digitImage4 != null)
				TextUtil.drawNumber(g, row[4], cellX + cellW - 2, cellY + cellH - 2, UiRenderer.digitImage4, UiRenderer.digit4Width, UiRenderer.digit4Height, Graphics.BOTTOM | Graphics.RIGHT);
			if (selected)
				GameScreen.drawSelectionCorners(g, cellX + 4, cellY + 4, cellW - 8, cellH - 8);
			return;
		}
		if (selected)
			UiRenderer.fillTranslucentRect(g, cellX, cellY, cellW - 2, cellH, 0xffffff, -1, 30);
		int textX = cellX + 2;
		int textY = cellY + (cellH - TextUtil.lineHeight) / 2;
		// A non-zero flag draws a 5 px red dot and moves the icon and text 7 px right.
		if (row[6] != 0) {
			g.setColor(0xff0000);
			g.fillArc(textX, cellY + cellH / 2 - 2, 5, 5, 0, 360);
			textX += 7;
		}
		if (icon != null) {
			TextUtil.drawImageRegion(g, icon, row[0], row[1], row[2], textX, cellY + cellH / 2, Graphics.VCENTER | Graphics.LEFT, 0);
			textX += row[0] + 2;
		}
		String text = (String) texts.elementAt(i);
		if (mode == 1)
			text = text + " " + row[4];
		if (selected) {
			TextUtil.drawOutlinedText(g, text, textX, textY, 16769628, 15626775, Graphics.TOP | Graphics.LEFT);
		} else {
			// A negative tint means white text.
			g.setColor(row[5] < 0 ? 0xffffff : row[5]);
			g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
		}
	}

	//光标：箭头尖端指向 x，竖直居中于 y 起高 h 的一行；style 1 不跳动
	public static void drawCursor(Graphics g, int x, int y, short h, byte style) {
		drawHighlight(g, x, y, h, style, Graphics.RIGHT | Graphics.VCENTER);
	}

	//同上，以 anchor 的水平方式摆放箭头（LEFT 时箭头从 x 开始）
	public static void drawHighlight(Graphics g, int x, int y, int h, byte style, int anchor) {
		if (cursorImage == null) {
			cursorImage = ResourceCache.loadImageOwned("/sys/arrow05.png", 0);
			if (cursorImage == null)
				return;
		}
		// bounceOffset runs 0,1,2,3,2,1 over frames. Subtracting it from x moves the arrow left by
		// up to 3 px; style 1 keeps it still.
		int bounce = style == 1 ? 0 : GameCanvas.game.bounceOffset;
		// The image holds two arrows side by side; frame 1 is the right-hand one.
		TextUtil.drawImageRegion(g, cursorImage, cursorImage.getWidth() >> 1, cursorImage.getHeight(), 1, x - bounce, y + h / 2, anchor, 0);
	}
}
