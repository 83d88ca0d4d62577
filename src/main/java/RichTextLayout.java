/*
 * Lays out a mixed run of text, images, image regions, sprites and spacers as numbered lines
 * inside a fixed-size box, then draws it either page by page or as an auto-scrolling strip.
 * Content enters in two ways: parseMarkup turns tagged strings into wrapped segments at once,
 * while the add methods queue items that commitPending later places together on one new line. Both
 * paths append in step to three parallel stores, elements, segments and segmentTypes, so index i
 * in each describes the same item. drawLine is the only renderer of a line; paintPage needs
 * computePages to have run first, while paintScrolling works straight from the segment rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图文混排文本框，x、y指定在原图的坐标
 */
public final class RichTextLayout {
	/**
	 * Index i matches row i of segments and entry i of segmentTypes; a spacer stores null here and
	 * is only stepped over by its width.
	 */
	private Vector elements; //String、Image、Image[]或Sprite
	
	/**
	 * The type code in segmentTypes decides the fields after [2]: 0 text has its colour at [3]; 3
	 * outlined text has colour at [3] and outline at [4]; 1 image, 4 sprite, 5 spacer and 6 image
	 * array use only [0] to [2]; 2 region has its cell position at [3]; 7 multi-region has cell
	 * width at [3], cell height at [4] and 1-based cells from [5] on.
	 */
	private int[][] segments; //一维：[0] 所在行数 [1] 实际宽度 [2] 实际高度 [3]之后为颜色等参数
	private byte[] segmentTypes;
	/**
	 * Goes up by one for each new paragraph, each wrap and each committed line, so it is the index
	 * of the line currently being filled.
	 */
	private short lastLine; //上次加入时所处行
	/**
	 * Grows as parseMarkup or commitPending closes lines; parseMarkup treats a non-null array as a
	 * sign that earlier content exists.
	 */
	private byte[] lineStyles; //对应行的对齐方式：0左对齐 1右对齐 2居中
	
	short x; //用户可自定义，在指定相对坐标重绘
	short y;
	short width; //宽度
	short height; //高度
	
	/**
	 * A tag <n> picks colors[n-1], so only the digits 1 to 3 map to a colour.
	 */
	private int[] colors = {0xff0000, 0x00ff00, 0x0000ff}; //<1>、<2>、<3>对应的颜色
	/**
	 * Both offsets are only ever zero or negative: they shift the drawn content up or left inside
	 * the clip and go back to zero after the pause at the end.
	 */
	private short scrollX; //为了在原图坐标系统屏幕限定区域重绘，所以这里需要scrollX、scrollY
	private short scrollY;
	private short scrollTick; //当前停止滑动的帧
	/**
	 * paintScrolling sets this to 15 on every call, so each pause lasts 15 calls.
	 */
	private short scrollPause; //每条信息停止滑动的最大帧数（即最终停留时间）
	
	/**
	 * Set by computePages to the number of entries in pageStarts; pageIndex picks the entry that
	 * paintPage draws from.
	 */
	private byte pageCount;
	private byte pageIndex;	
	
	/**
	 * Items waiting for commitPending; row i of pendingInfo and entry i of pendingTypes describe
	 * item i. commitPending sets all three to null, and each add method makes a new Vector when it
	 * finds null.
	 */
	private Vector pendingItems = new Vector(); //加入文本框但未分行队列
	private int[][] pendingInfo; //长度不定
	private byte[] pendingTypes; //与pendingItems对应的类型
	
	//每页的起始行
	private short[] pageStarts;
	
	public RichTextLayout() {
		elements = new Vector();
		segments = null;
		segmentTypes = null;
		lastLine = 0; //getLineCount结果是lastLine+1
		lineStyles = null;
	}
	
	public final void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}
	
	public final void setSize(int width, int height) {
		this.width = (short) width;
		this.height = (short) height;
	}
	
	public final void drawLine(Graphics g, int line, int x, int y, int style) {
		//水平对齐影响X
		short x1 = (short) x;
		short lw = getLineWidth(line);
		if (style == 1) { //右对齐
			x1 = (short) (x1+width-lw);
		}
		else if (style == 2) { //居中
			x1 = (short) (x1+(width-lw)/2);
		}
		
		int i = 0;
		// Scans every segment, so the cost grows with the total number of segments, not just those
		// on this line.
		while (segments != null && i < segments.length) {
			if (line == segments[i][0]) { //如果当前行含有元素需要绘制
				short lh = getLineHeight(segments[i][0]);
				short ew = (short) segments[i][1];
				
				if (segmentTypes[i] == 0) { //纯色文字
					g.setColor(segments[i][3]);
					g.drawString((String) elements.elementAt(i), x1, y+(lh-TextUtil.lineHeight)/2, Graphics.TOP | Graphics.LEFT);
				}
				else if (segmentTypes[i] == 3) { //描边文字
					int color = segments[i][3];
					int outlineColor = segments[i][4];
					TextUtil.drawOutlinedText(g, (String) elements.elementAt(i), x1, y+(lh-TextUtil.lineHeight)/2, color, outlineColor, Graphics.TOP | Graphics.LEFT);
				}
				else if (segmentTypes[i] == 1) { //单张图片
					Image image;
					if ((image=(Image) elements.elementAt(i)) != null) {
						g.drawImage(image, x1, y+(lh-image.getHeight())/2, Graphics.TOP | Graphics.LEFT);
					}
				}
				else if (segmentTypes[i] == 2) { //从大幅图片局部截取一块
					Image bigPic = (Image) elements.elementAt(i);
					// Rows from the <img1> tag keep the cell size in [1] and [2], which also serve
					// as the segment's layout width and height.
					byte unitWidth = (byte) segments[i][1];
					byte unitHeight = (byte) segments[i][2];
					byte position = (byte) segments[i][3];
					TextUtil.drawImageRegion(g, bigPic, unitWidth, unitHeight, position, x1, y+(lh-unitHeight)/2, Graphics.TOP | Graphics.LEFT, 0);
				}
				else if (segmentTypes[i] == 4) { //动画Sprite
					Sprite sprite = (Sprite) elements.elementAt(i);
					sprite.setPosition(x1, y+(lh-segments[i][2])/2);
					sprite.paintBody(g);				
					//每两帧切换一次动画帧
					if (GameCanvas.game.frameCount%2 == 0)
						sprite.nextFrame(true);
				}
				else if (segmentTypes[i] == 6) { //一组图片，不是截取大图区域
					Image[] images = (Image[]) elements.elementAt(i);
					short offset = 0;
					for (byte k=0; images!=null&&k<images.length; k++) {
						if (images[k] != null) {
							g.drawImage(images[k], x1+offset, y+(lh-images[k].getHeight())/2, Graphics.TOP | Graphics.LEFT);
							offset += images[k].getWidth();
						}
					}
				}
				else if (segmentTypes[i] == 7) { //从大图取多个区域
					Image bigPic = (Image) elements.elementAt(i);
					// Example: a row {line, 32, 12, 16, 12, 2, 5} gives 12-pixel-high cells 16
					// wide, and cells 2 and 5 are drawn side by side at offsets 0 and 16.
					byte unitWidth = (byte) segments[i][3];
					byte unitHeight = (byte) segments[i][4];
					short offset = 0;
					// Each stored cell is 1-based, so the -1 below turns it into the region index
					// passed to drawImageRegion.
					for (byte k=5; segments[i].length>5&&k<segments[i].length; k++) {
						TextUtil.drawImageRegion(g, bigPic, unitWidth, unitHeight, (byte) segments[i][k]-1, x1+offset, y+(lh-unitHeight)/2, Graphics.TOP | Graphics.LEFT, 0);
						offset += unitWidth;
					}
				}
				// Spacers (type 5) match none of the branches above and only move x1 forward by
				// their width.
				x1 += ew;
			}
			i++;
		}
	}
	
	//UI特效、滚动 这里的坐标均指用户自定义范围内
	//不清除原图，只重新指定裁剪区域，因此使用原图坐标系统
	public final void paintScrolling(Graphics g, int scrollDirection, int align) {
		// Each call draws one frame and moves the scroll state on; the clip saved here is restored
		// at the end, so the caller's clip is unchanged. Direction 0 stacks lines vertically and
		// moves scrollY; any other value lays all lines end to end on one row at y with left
		// alignment and moves scrollX. An align below zero uses each line's stored style,
		// otherwise align applies to every line.
		scrollPause = 15;
		int originX = g.getClipX();
		int originY = g.getClipY();
		int originWidth = g.getClipWidth();
		int originHeight = g.getClipHeight();
		
		if (GameConfig.debug) {
			g.setColor(0xff0000);
			g.drawRect(x, y, width, height);
		}
		// Clipping to the box hides the parts of lines that have scrolled outside it.
		g.setClip(x, y, width, height);
		
		if (scrollDirection == 0) { //上下滚动
			short totalLines = getLineCount();
		
			//绘制出文本中要显示的内容
			short offset = 0;
			for (int i=0; i<totalLines; i++) {
				short lh = getLineHeight(i);
				int style = 0;
				if (align < 0) {
					if (lineStyles != null && i < lineStyles.length) {
						style = lineStyles[i];
					}
				}
				else {
					style = align;
				}
				// Lines within one line height of the box are drawn as well, so a line that is
				// entering or leaving is not skipped.
				if (offset+scrollY > -lh && offset+scrollY < height+lh) { //只在内部画 附近的也画上
					drawLine(g, i, x, y+scrollY+offset, style);
				}
				offset += lh;
			}
			
			// While content still overflows, the first scrollPause calls hold still and then each
			// call moves up 2 pixels. Example: a total height of 60 in a box of 40 pauses 15
			// calls, scrolls to -20 over 10 calls, resets the tick, pauses 15 more and then jumps
			// back to 0.
			if (scrollY+getTotalHeight() > height) {
				if (scrollTick< scrollPause)
					scrollTick++;
				else {
					scrollY-=2;
					if (scrollY+getTotalHeight() <= height)
						scrollTick=0;
				}
			}
			else {
				// Once the end fits, the tick counts up again before the jump back; content that
				// fits from the start keeps scrollY at 0 and never moves.
				if (scrollTick < scrollPause)
					scrollTick++;
				else if (scrollY < 0) { //滚到最后一段后回到顶部
					scrollY = 0;
					scrollTick = 0;
				}
			}
		}
		else {
			short totalLines = getLineCount();
			
			short offset = 0;
			// Lines are placed one after another across the row, so offset ends as the total width
			// of all lines and drives the horizontal overflow test.
			for (int i=0; i<totalLines; i++) {
				drawLine(g, i, x+offset+scrollX, y, 0);				
				offset += getLineWidth(i);
			}
			if (scrollX+offset > width) {
				if (scrollTick< scrollPause)
					scrollTick++;
				else {
					scrollX-=2;
					if (scrollX+offset <= width)
						scrollTick=0;
				}
			}
			else {
				if (scrollTick < scrollPause)
					scrollTick++;
				else if (scrollX < 0) {
					scrollX = 0;
					scrollTick = 0;
				}
			}
		}
		
		g.setClip(originX, originY, originWidth, originHeight);
	}
	
	/**
	 * Adds up the widths of all segments tagged with this line; a line with no segments, or no
	 * content at all, gives 0.
	 */
	public final short getLineWidth(int line) {
		short result = 0;
		short i = 0;
		while (segments != null && i < segments.length) {
			if (segments[i][0] == line) {
				result += segments[i][1];
			}
			i++;
		}
		return result;
	}
	
	/**
	 * The height is that of the tallest segment on the line, so a 16-pixel image on a line of
	 * 12-pixel text gives 16; an empty line gives 0.
	 */
	public final short getLineHeight(int line) {
		short result = 0;
		short i = 0;
		while (segments != null && i < segments.length) {
			short h;
			if (segments[i][0] == line && result < (h=(short)segments[i][2])) {
				result = h;
			}
			i++;
		}
		return result;
	}
	
	//所有行的总高度
	public final short getTotalHeight() {
		// Calls getLineHeight once per line, and each call scans all segments again.
		short result = 0;
		for (short i = 0; i < getLineCount(); i++) {
			result += getLineHeight(i);
		}
		return result;
	}
	
	public final short getLineCount() {
		// Reports zero while elements is empty even though lastLine starts at 0, so a fresh box
		// has no lines.
		return (short) (elements!=null&&elements.size()>0?lastLine+1:0);
	}
	
	public final void parseText(String input, String sep, int colour) {
		// Each line closed by this parse gets alignment style 0.
		parseMarkup(input, sep, colour, (byte) 0);
	}
	
	/**
	 * Splits the input into paragraphs at \r\n, and each paragraph again at sep when sep is
	 * non-empty and not \r\n; every piece starts on a new line. Inside a piece it walks character
	 * by character, gathering text in bufferedString and closing a segment whenever a tag changes
	 * colour or the width forces a wrap. New rows go to the local items, info and types first and
	 * reach the shared stores only at the end, so the three stay in step.
	 */
	private void parseMarkup(String input, String sep, int colour, byte style) {
		final String PART_SPLITER = "\r\n";
		//支持的标记：<0x文字色>、<0x文字色-0x描边色>、<n>、<n-m>、<img>、<img1>、<av>，以</>结束
		if (input != null) {
			String[] line = TextUtil.splitStrings(input, PART_SPLITER);
			if (line != null) {
				String[] word = null;
				if (sep!=null && !sep.equals("") && !sep.equals(PART_SPLITER)) {
					Vector temp = new Vector();
					for (int k=0; k<line.length; k++) {
						String[] buffer = TextUtil.splitStrings(line[k], sep);
						for (int m=0; buffer!=null&&m<buffer.length; m++) {
							temp.addElement(buffer[m]);
						}
					}
					if (temp.size() > 0) {
						word = new String[temp.size()];
						temp.copyInto(word);
					}
				}
				else
					word = line;
				
				byte[] types = null;
				Vector items = new Vector();
				Vector info = new Vector();
				
				//text & image
				int tagType = 0; //当前标记类型
				int currentColour = colour; //当前文字颜色
				int borderColor = -1; //描边颜色
				// Existing lines mean this paragraph must start below them rather than carry on
				// the last line.
				if (lineStyles != null && word != null) {
					lastLine++; //加入新段落，而不是新一行
				}
				for (int i=0; word!=null&&i<word.length; i++) {
					// Each piece after the first in one call begins its own line.
					if (i != 0)
						lastLine++; //加入新一行
					
					short tempWidth = 0; //segment
					short tempHeight = 0;
					// Running width of the line being filled, checked against this.width to decide
					// where to wrap.
					short bufferLineWidth = 0;
					StringBuffer bufferedString = new StringBuffer("");
					//解析每个标记，支持<1>……<3>定义3个常用颜色
					for (short index1=0; index1<word[i].length(); index1++) {
						char c;
						//离行尾不足6个字符时只认三个字符的标记，否则<当作文字
						if ((c=word[i].charAt(index1)) == '<' && (index1+5 < word[i].length() || word[i].indexOf('>', index1) == index1+2)) { //可能结束前面的
							if (word[i].charAt(index1+1)=='/' && word[i].charAt(index1+2)=='>') { //完整<...>结束
								// At a closing tag bufferedString holds everything since the
								// opening tag: a resource reference for the image and sprite tags,
								// display text otherwise.
								if (tagType == 2) { //<img1>图片名-宽-高-位置
									// The <img1> body is split on '-' into name, cell width, cell
									// height and cell position, in that order.
									String[] buf = TextUtil.splitStrings(bufferedString.toString(), "-");
									Image image;
									if ((image = ResourceCache.loadImageOwned(buf[0], 0)) != null) {
										types = TextUtil.appendByte(types, 2);
										items.addElement(image);
										
										byte width = TextUtil.parseByte(buf[1]);
										byte height = TextUtil.parseByte(buf[2]);
										byte position = TextUtil.parseByte(buf[3]);
										
										tempWidth = width;
										tempHeight = height;
										// An image that would push the line past the box width
										// moves to a new line, which then starts with the image's
										// width.
										if ((bufferLineWidth += tempWidth) > this.width) {
											lastLine++;
											lineStyles = TextUtil.appendByte(lineStyles, style);
											bufferLineWidth = (short) (0+tempWidth);
										}
										info.addElement(new int[]{lastLine, tempWidth, tempHeight, position});
									}
								}
								else if (tagType == 1) { //普通图片<img>
									Image image;
									if ((image = ResourceCache.loadImageOwned(bufferedString.toString(), 0)) != null) {
										types = TextUtil.appendByte(types, 1);
										items.addElement(image);
										tempWidth = (short) image.getWidth();
										tempHeight = (short) image.getHeight();
										if ((bufferLineWidth += tempWidth) > this.width) {
											lastLine++;
											lineStyles = TextUtil.appendByte(lineStyles, style);
											bufferLineWidth = (short) (0+tempWidth);
										}
										info.addElement(new int[]{lastLine, tempWidth, tempHeight});
									}
								}
								else if (tagType == 4) { //Sprite <av>
									String file = bufferedString.toString();
									Sprite sprite = new Sprite();
									// The sprite's pictures are looked up in a pics folder beside
									// the file, built from the path up to and including its last
									// '/'.
									AnimationData2 entry = ResourceCache.getEntry(file, file.substring(0, file.lastIndexOf('/')+1) + "pics", null, null, null, null, -1, false, false, 0);
									sprite.data = entry;
									types = TextUtil.appendByte(types, 4);
									items.addElement(sprite);
									short[] bounds = sprite.getBounds();
									if (bounds != null) {
										tempWidth = bounds[2];
										tempHeight = bounds[3];
									}
									if ((bufferLineWidth += tempWidth) > this.width) {
										lastLine++;
										lineStyles = TextUtil.appendByte(lineStyles, style);
										bufferLineWidth = (short) (0+tempWidth);
									}
									info.addElement(new int[]{lastLine, tempWidth, tempHeight});
								}
								else { //文字
									// Text closed by </> is outlined only when an outline tag
									// opened it; afterwards the colour falls back to the default
									// passed in.
									if (tagType == 3)
										types = TextUtil.appendByte(types, 3);
									else
										types = TextUtil.appendByte(types, 0);
									items.addElement(bufferedString.toString());
									tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
									tempHeight = TextUtil.lineHeight;
									info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour, borderColor});
									currentColour = colour; //恢复默认颜色
									if (tagType == 3)
										borderColor = -1;
								}
								
								
								// Steps over '/' and '>' so that the loop's increment lands just
								// past the tag.
								index1 += 2;
								tagType = 0;
								bufferedString.delete(0, bufferedString.length());
							}
							else if (word[i].charAt(index1+1)=='0' && (word[i].charAt(index1+2)=='x' || word[i].charAt(index1+2)=='X') && word[i].charAt(index1+9)=='-') { //描边 <0x文字色-0x描边色>
								if (bufferedString.length() > 0) {
									types = TextUtil.appendByte(types, 0);
									items.addElement(bufferedString.toString());
									tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
									tempHeight = TextUtil.lineHeight;
									info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour});
									//注意加入后才清空
									bufferedString.delete(0, bufferedString.length());
								}
								currentColour = TextUtil.parseHex(word[i].substring(index1+1, index1+9));
								borderColor = TextUtil.parseHex(word[i].substring(index1+10, index1+18));
								tagType = 3;
								index1 += 18;
							}
							else if (word[i].charAt(index1+1)=='0' && (word[i].charAt(index1+2)=='x' || word[i].charAt(index1+2)=='X')) { //绝对颜色 <0xFF0000>
								if (bufferedString.length() > 0) {
									types = TextUtil.appendByte(types, 0);
									items.addElement(bufferedString.toString());
									tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
									tempHeight = TextUtil.lineHeight;
									info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour});
									bufferedString.delete(0, bufferedString.length());
								}
								currentColour = TextUtil.parseHex(word[i].substring(index1+1, index1+9));
								index1 += 9;
								tagType = 0;
							}
							else if (word[i].charAt(index1+1)!='/' && word[i].charAt(index1+2)=='>') { //应用已有颜色 <1>
								if (bufferedString.length() > 0) {
									types = TextUtil.appendByte(types, 0);
									items.addElement(bufferedString.toString());
									tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
									tempHeight = TextUtil.lineHeight;
									info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour});
									bufferedString.delete(0, bufferedString.length());
								}
								currentColour = colors[TextUtil.parseHex(word[i].substring(index1+1, index1+2))-1];
								tagType = 0;
								index1 += 2;
							}
							else if (word[i].charAt(index1+2)=='-' && word[i].charAt(index1+4)=='>') { //已有颜色描边 <1-2>
								if (bufferedString.length() > 0) {
									types = TextUtil.appendByte(types, 0);
									items.addElement(bufferedString.toString());
									tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
									tempHeight = TextUtil.lineHeight;
									info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour});
									bufferedString.delete(0, bufferedString.length());
								}
								currentColour = colors[TextUtil.parseHex(word[i].substring(index1+1, index1+2))-1];
								borderColor = colors[TextUtil.parseHex(word[i].substring(index1+3, index1+4))-1];
								tagType = 3;
								index1 += 4;
							}
							else if (word[i].substring(index1+1, index1+4).equals("img") && word[i].charAt(index1+4)=='>') { //<img>
								if (bufferedString.length() > 0) {
									types = TextUtil.appendByte(types, 0);
									items.addElement(bufferedString.toString());
									tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
									tempHeight = TextUtil.lineHeight;
									info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour});
									bufferedString.delete(0, bufferedString.length());
								}
								index1 += 4;
								tagType = 1;
							}
							else if (word[i].substring(index1+1, index1+5).equals("img1") && word[i].charAt(index1+5)=='>') { //<img1>
								if (bufferedString.length() > 0) {
									types = TextUtil.appendByte(types, 0);
									items.addElement(bufferedString.toString());
									tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
									tempHeight = TextUtil.lineHeight;
									info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour});
									bufferedString.delete(0, bufferedString.length());
								}
								index1 += 5;
								tagType = 2;
							}
							else if (word[i].substring(index1+1, index1+3).equals("av") && word[i].charAt(index1+3)=='>') { //<av>
								if (bufferedString.length() > 0) {
									types = TextUtil.appendByte(types, 0);
									items.addElement(bufferedString.toString());
									tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
									tempHeight = TextUtil.lineHeight;
									info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour});
									bufferedString.delete(0, bufferedString.length());
								}
								index1 += 3;
								tagType = 4;
							}
						}
						else {
							// Characters inside image and sprite tags still go into bufferedString
							// but add no width, since they name a resource rather than being
							// drawn.
							byte charWidth = (byte) TextUtil.font.charWidth(word[i].charAt(index1));
							//只有文字计入行宽
							if (tagType == 0 || tagType == 3)
								bufferLineWidth += charWidth;
							bufferedString.append(word[i].charAt(index1));
							//超出行宽时去掉最后一个字符，换行后重新处理该字符
							if (bufferLineWidth > width) {
								bufferedString.deleteCharAt(bufferedString.length()-1);
								if (tagType == 3)
									types = TextUtil.appendByte(types, 3);
								else
									types = TextUtil.appendByte(types, 0);
								items.addElement(bufferedString.toString());
								tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
								tempHeight = TextUtil.lineHeight;
								info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour, borderColor});
								lastLine++; //不处理行尾有没有单词被截断
								lineStyles = TextUtil.appendByte(lineStyles, style);
								bufferLineWidth = 0;
								bufferedString.delete(0, bufferedString.length());
								index1--;
							}
						}
					}
					//最后一个记得加
					if (bufferLineWidth > 0 && bufferedString.length() > 0) {
						if (tagType == 3)
							types = TextUtil.appendByte(types, 3);
						else
							types = TextUtil.appendByte(types, 0);
						
						items.addElement(bufferedString.toString());
						tempWidth = (short) TextUtil.font.stringWidth(bufferedString.toString());
						tempHeight = TextUtil.lineHeight;
						info.addElement(new int[]{lastLine, tempWidth, tempHeight, currentColour, borderColor});
					}
					//更新本行对齐方式
					lineStyles = TextUtil.appendByte(lineStyles, style);
				} //end for
				//把提取的word再全部合并起来
				if (items.size() > 0) {
					if (elements == null) {
						elements = new Vector();
					}
					for (int i=0; i<items.size(); i++)
						elements.addElement(items.elementAt(i));
				}
				if (info.size() > 0) {
					for (int i=0; i<info.size(); i++) {
						segments = TextUtil.appendIntRow(segments, (int[]) info.elementAt(i));
					}
				}
				for (int i=0; types!=null&&i<types.length; i++)
					segmentTypes = TextUtil.appendByte(segmentTypes, types[i]);
			}
		}
	}
	
	public final void appendLines(String[] process, String sep, int colour) {
		// Each string is parsed in its own call, so each starts on a new line after earlier
		// content.
		for (int i=0; process!=null&&i<process.length; i++) {
			parseMarkup(process[i], sep, colour, (byte) 0);
		}
	}
	
	public final void finishLayout() {
		// Commits the queued items as a centred line (style 2).
		commitPending((byte) 2);
	}
	
	//把待加入的元素作为新的一行加入
	public final void commitPending(byte style) {
		// Places every queued item on one new line in queue order, without wrapping, taking each
		// row's size from the item itself or from its queued info row; null images and empty
		// strings are dropped.
		Vector items = pendingItems; //不提前清空
		int[][] info = pendingInfo;
		byte[] type = pendingTypes;
		if (items == null || items.size() <= 0 || type == null)
			return;
		
		if (elements.size() > 0) //已有内容时另起一行
			lastLine++;
		lineStyles = TextUtil.appendByte(lineStyles, style);
		
		for (short i=0; i<items.size(); i++) {
			if (type[i] == 1) {
				Image image;
				if ((image = (Image) items.elementAt(i)) != null) {
					elements.addElement(image);
					segments = TextUtil.appendIntRow(segments, new int[] {lastLine, image.getWidth(), image.getHeight()});
					segmentTypes = TextUtil.appendByte(segmentTypes, 1);
				}
			}
			else if (type[i] == 2) { //根据参数从图片中绘制一块
				Image icon;
				if ((icon = (Image) items.elementAt(i)) != null) {
					elements.addElement(icon);
					// A queued region keeps the width and height it was given as its layout size,
					// with its position at [3].
					segments = TextUtil.appendIntRow(segments, new int[] {lastLine, info[i][0], info[i][1], info[i][2]});
					segmentTypes = TextUtil.appendByte(segmentTypes, 2);
				}
			}
			else if (type[i] == 0) {
				String text = (String) items.elementAt(i);
				if (!"".equals(text)) {
					elements.addElement(text);
					segments = TextUtil.appendIntRow(segments, new int[] {lastLine, TextUtil.font.stringWidth(text), TextUtil.lineHeight, info[i][0]});
					segmentTypes = TextUtil.appendByte(segmentTypes, 0);
				}
			}
			else if (type[i] == 3) {
				String text = (String) items.elementAt(i);
				if (!"".equals(text)) {
					elements.addElement(text);
					segments = TextUtil.appendIntRow(segments, new int[] {lastLine, TextUtil.font.stringWidth(text), TextUtil.lineHeight, info[i][0], info[i][1]});
					segmentTypes = TextUtil.appendByte(segmentTypes, 3);
				}
			}
			else if (type[i] == 6) {
				Image[] images;
				if ((images = (Image[]) items.elementAt(i)) != null) {
					short width = 0;
					short height = 0;
					for (int k=0; k<images.length; k++) {
						// An image sequence is as wide as all its images together and as tall as
						// the tallest of them.
						width += images[k].getWidth();
						height = (short) (height<images[k].getHeight()?images[k].getHeight():height);
					}
					elements.addElement(images);
					segments = TextUtil.appendIntRow(segments, new int[] {lastLine, width, height});
					segmentTypes = TextUtil.appendByte(segmentTypes, 6);
				}
			}
			else if (type[i] == 7) {
				Image icon;
				if ((icon = (Image) items.elementAt(i)) != null) {
					elements.addElement(icon);
					// Example: addImageCells(img, 16, 12, {2, 5}) queues {16, 12, 2, 5}; the
					// layout width is 16*(4-2)=32, the height is 12, and the stored row becomes
					// {line, 32, 12, 16, 12, 2, 5}, which drawLine reads as cell size at [3] and
					// [4] and cells from [5].
					short param = (short) (info[i][0]*(info[i].length-2));
					int[] buffer = new int[3+info[i].length];
					buffer[0] = lastLine;
					buffer[1] = param;
					buffer[2] = info[i][1];
					System.arraycopy(info[i], 0, buffer, 3, info[i].length);
					segments = TextUtil.appendIntRow(segments, buffer);
					segmentTypes = TextUtil.appendByte(segmentTypes, 7);
				}
			}
			else if (type[i] == 5) {
				elements.addElement(null);
				// A spacer has no drawable element, only a width and a height of zero, so it never
				// raises the line height.
				segments = TextUtil.appendIntRow(segments, new int[] {lastLine, info[i][0], 0});
				segmentTypes = TextUtil.appendByte(segmentTypes, 5);
			}
			else if (type[i] == 4) { //动画
				Sprite animation;
				if ((animation = (Sprite) elements.elementAt(i)) != null) {
					short[] bounds = null;
					if (animation != null)
						bounds = animation.getBounds();
					if (bounds != null) {
						elements.addElement(animation);
						segments = TextUtil.appendIntRow(segments, new int[] {lastLine, bounds[2], bounds[3]});
						segmentTypes = TextUtil.appendByte(segmentTypes, 4);
					}
				}
			}
		}
		
		// Nulling the queue lets the next add method start a fresh one.
		pendingItems = null;
		pendingInfo = null;
		pendingTypes = null;
	}
	
	//多张图片顺序绘制
	public final void addImageSequence(Image[] images) {
		// Queues the whole array as one item, drawn left to right.
		if (images == null)
			return;
		if (pendingItems == null) {
			pendingItems = new Vector();
			pendingInfo = null;
			pendingTypes = null;
		}
		pendingItems.addElement(images);
		// A null row is still appended so that pendingInfo rows stay aligned with pendingItems.
		pendingInfo = TextUtil.appendIntRow(pendingInfo, null);
		pendingTypes = TextUtil.appendByte(pendingTypes, 6);
	}
	
	//根据参数从图片中截取多块，依次绘制
	public final void addImageCells(Image image, int width, int height, short[] cells) {
		if (image==null || cells==null)
			return;
		if (pendingItems == null) {
			pendingItems = new Vector();
			pendingInfo = null;
			pendingTypes = null;
		}
		pendingItems.addElement(image);
		// The info row holds cell width, cell height and then the cells as given; commitPending
		// expands it into a type 7 row.
		int[] data = new int[2+cells.length];
		data[0] = width;
		data[1] = height;
		for (short i=0; i<cells.length; i++) {
			data[2+i] = cells[i];
		}
		pendingInfo = TextUtil.appendIntRow(pendingInfo, data);
		pendingTypes = TextUtil.appendByte(pendingTypes, 7);
	}
	
	//图片指定范围
	public final void addPositionedImage(Image image, int width, int height, int position) {
		// A negative position is rejected and nothing is queued.
		if (image!=null && position>=0) {
			if (pendingItems == null) {
				pendingItems = new Vector();
				pendingInfo = null;
				pendingTypes = null;
			}
			pendingItems.addElement(image);
			pendingInfo = TextUtil.appendIntRow(pendingInfo, new int[] {width, height, position});
			pendingTypes = TextUtil.appendByte(pendingTypes, 2);
		}
	}
	
	//单张图片
	public final void addImage(Image image) {
		if (image == null)
			return;
		if (pendingItems == null) {
			pendingItems = new Vector();
			pendingInfo = null;
			pendingTypes = null;
		}
		pendingItems.addElement(image);
		pendingInfo = TextUtil.appendIntRow(pendingInfo, new int[] {image.getWidth(), image.getHeight()});
		pendingTypes = TextUtil.appendByte(pendingTypes, 1);
	}
	
	public final void addText(String text, int colour) {
		if (text == null)
			return;
		if (pendingItems == null) {
			pendingItems = new Vector();
			pendingInfo = null;
			pendingTypes = null;
		}
		pendingItems.addElement(text);
		pendingInfo = TextUtil.appendIntRow(pendingInfo, new int[] {colour});
		pendingTypes = TextUtil.appendByte(pendingTypes, 0); //指明类型
	}
	
	public final void addColoredText(String text, int colour, int border) {
		if (text == null)
			return;
		if (pendingItems == null) {
			pendingItems = new Vector();
			pendingInfo = null;
			pendingTypes = null;
		}
		pendingItems.addElement(text);
		pendingInfo = TextUtil.appendIntRow(pendingInfo, new int[] {colour, border});
		pendingTypes = TextUtil.appendByte(pendingTypes, 3); //指明类型
	}
	
	public final void addSpacer(int width) {
		// Queues an empty gap of the given width, marked by a null item.
		if (pendingItems == null) {
			pendingItems = new Vector();
			pendingInfo = null;
			pendingTypes = null;
		}
		pendingItems.addElement(null);
		pendingInfo = TextUtil.appendIntRow(pendingInfo, new int[] {width});
		pendingTypes = TextUtil.appendByte(pendingTypes, 5); //指明类型
	}
	
	public final void computePages() {
		pageStarts = null;
		// With no content pageStarts stays null, so paintPage draws no lines.
		if (getLineCount() > 0) { //无内容时不分页
			pageStarts = TextUtil.appendShort(pageStarts, 0);
			
			short pageHeight = 0;
			for (short i=0; i<getLineCount(); i++) {
				if ((pageHeight+=getLineHeight(i)) > height) { //当加上随后一行超出高度时，则本行属于下一页
					pageStarts = TextUtil.appendShort(pageStarts, i);
					pageHeight = getLineHeight(i);
				}
			}
			pageCount = (byte) pageStarts.length;
		}
	}
	
	public final void paint(Graphics g) {
		// Paints the current page using each line's stored alignment.
		paintPage(g, -1);
	}
	
	/**
	 * A lineStyle below zero uses the style stored for each line; any other value applies to all
	 * lines. No lines are drawn until computePages has filled pageStarts.
	 */
	public final void paintPage(Graphics g, int lineStyle) {
		if (pageStarts != null) {
			if (GameConfig.debug) {
				g.setColor(0xff0000);
				g.drawRect(x, y, width, height);
			}
			
			//绘制当前页从起始行到下一页起始行之间的内容
			short offset = 0;
			short end;
			// The last page runs to the final line.
			if (pageIndex+1 < pageStarts.length)
				end = pageStarts[pageIndex+1];
			else
				end = getLineCount();
			for (int i=pageStarts[pageIndex]; i<end; i++) {
				int style = 0;
				if (lineStyle < 0) {
					if (lineStyles != null && i < lineStyles.length) {
						style = lineStyles[i];
					}
				}
				else {
					style = lineStyle;
				}
				drawLine(g, i, x, y+offset, style);
				offset += getLineHeight(i);
			}
		}
		
		// The slider appears only for two or more pages, which also keeps pageCount-1 from being
		// zero. With 4 pages on page index 2, the thumb size is 25 and its position is 100*2/3 =
		// 66.
		if (pageCount > 1) {
			UiRenderer.drawSlider(g, x+width, y, height, ChoiceList.trackColor, ChoiceList.thumbColor, 100/pageCount, 100*pageIndex/(pageCount-1), 3);
		}
	}
	
	/**
	 * Direction 1 moves back a page and 6 moves forward; other values are ignored, and the index
	 * stays within 0 to pageCount-1.
	 */
	public final void turnPage(int direction) {
		if (pageCount <= 1)
			return;
		if (direction == 1) { //上翻
			if (pageIndex > 0)
				pageIndex--;
		}
		else if (direction == 6) { //下翻
			if (pageIndex < pageCount-1)
				pageIndex++;
		}
	}
	
	public final boolean isLastPage() {
		// Also true when no pages were computed, since pageIndex 0 is not below pageCount-1.
		if (pageIndex < pageCount-1)
			return false;
		return true;
	}
}
