/*
 * Static drawing and utility helpers for an lcdui game screen: an image-built scrollbar,
 * auto-scrolling text boxes, yes/no buttons that record their hit boxes, digit-strip number images
 * and translucent fills, plus helpers for random numbers, durations, array growth and polar
 * offsets through FixedTrig. The scrollbar and button calls load their images on first use and
 * skip that drawing until the next call. Sliced frames are cached per source image in
 * imageSliceCache, text scroll state lives in per-slot arrays cleared by resetScrolls, and yesRect
 * and noRect keep the boxes last drawn.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer extends TextUtil {
	static Image scrollBarImage;
	static Image yesNoImage;
	/**
	 * Per-slot horizontal pixel offsets for one-line text at index slot - 1; they only move down
	 * from 0 and snap back to 0.
	 */
	private static short[] singleLineOffsets;
	/**
	 * Per-slot vertical offsets for wrapped text, kept the same way as the one-line offsets.
	 */
	private static short[] multiLineOffsets;
	/**
	 * Per-slot pause counters shared by both text modes, so a slot number used in both shares a
	 * counter.
	 */
	private static short[] scrollCounters;
	/**
	 * Pause length per slot, set to 15 calls when the slot is created.
	 */
	private static short[] scrollLimits;
	/**
	 * Last yes hit box as {x, top y, width, height}; noRect has the same layout.
	 */
	private static short[] yesRect;
	private static short[] noRect;
	static Image digitImage1;
	static Image digitImage2;
	static Image digitImage3;
	static Image digitImage4;
	static Image digitImage5;
	static Image digitImage6;
	static byte digit1Width;
	static byte digit2Width;
	static byte digit3Width;
	static byte digit4Width;
	static byte digit5Width;
	static byte digit6Width;
	static byte digit1Height;
	static byte digit2Height;
	static byte digit3Height;
	static byte digit4Height;
	static byte digit5Height;
	static byte digit6Height;
	/**
	 * Maps a source Image to its sliced sub-images; shared by buildNumberImages and
	 * sliceImageFrames.
	 */
	static Hashtable imageSliceCache = new Hashtable();
	/**
	 * Last translucent fill image, reused while its size and tintColor (its ARGB value) still
	 * match.
	 */
	static Image tintImage;
	private static int tintColor;

	/**
	 * Turns a source pixel position into a row-major cell index for drawImageRegion: an
	 * 80-pixel-wide image with 20-pixel cells has 4 columns, so (40, 0) is cell 2. Any exception
	 * is printed and the draw skipped.
	 */
	public static void drawImageCell(Graphics graphics, Image image, int srcX, int srcY, int cellWidth, int cellHeight,
			int transform, int x, int y, int anchor) {
		try {
			int columns = image.getWidth() / cellWidth;
			drawImageRegion(graphics, image, cellWidth, cellHeight, srcY / cellHeight * columns + srcX / cellWidth, x, y,
					anchor, transform);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Draws nothing unless visiblePercent is 1..100; scrollPercent places the thumb along the free
	 * track.
	 */
	public static void drawSlider(Graphics graphics, int x, int y, int height, int trackColor, int thumbColor,
			int visiblePercent, int scrollPercent, int reserved) {
		// only the image-based style 3 is in use
		byte mode = 3;
		if (visiblePercent > 0 && visiblePercent <= 100) {
			if (mode == 1) {
				graphics.setColor(trackColor);
				graphics.fillRect(x, y, 5, height);
				graphics.setColor(thumbColor);
				graphics.drawLine(x + 1, y + 2, x + 3, y + 2);
				graphics.drawLine(x + 2, y + 1, x + 2, y + 1);
				graphics.drawLine(x + 1, y + height - 3, x + 3, y + height - 3);
				graphics.drawLine(x + 2, y + height - 2, x + 2, y + height - 2);
				short thumbLength;
				if ((thumbLength = (short) ((short) (height - 8) * visiblePercent / 100)) == 0) {
					thumbLength = 1;
				}

				graphics.fillRect(x + 1,
						y + 4 + (short) ((short) ((short) (height - 8) - thumbLength) * scrollPercent / 100), 3,
						thumbLength);
			} else if (mode != 2 && mode == 3) {
				// The first call only loads the image and returns, so the bar appears from the
				// next call on.
				if (scrollBarImage == null) {
					scrollBarImage = ResourceCache.loadImageOwned("/sys/xialatiao.png", -1);
					return;
				}

				// The image holds four equal cells: track top cap, thumb top, track bottom cap,
				// thumb bottom.
				byte cellWidth = (byte) (scrollBarImage.getWidth() / 4);
				byte cellHeight = (byte) scrollBarImage.getHeight();
				graphics.setColor(12426385);
				graphics.drawRoundRect(x, y, cellWidth - 1, height - 1, 6, 6);
				graphics.setColor(15455437);
				graphics.drawRoundRect(x + 1, y + 1, cellWidth - 2 - 1, height - 2 - 1, 6, 6);
				graphics.setColor(7297863);
				graphics.fillRect(x + 2, y + 2, cellWidth - 4, height - 4);
				drawImageCell(graphics, scrollBarImage, 0, 0, cellWidth, cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
				drawImageCell(graphics, scrollBarImage, cellWidth * 2, 0, cellWidth, cellHeight, 0, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
				short thumbLength;
				// Thumb length is the visible share of the height, at least 24 pixels: height 100
				// at 50 percent gives 50.
				if ((thumbLength = (short) ((short) height * visiblePercent / 100)) < 24) {
					thumbLength = 24;
				}

				// The thumb travels over height minus its length: height 100, thumb 50 and
				// scrollPercent 50 put it 25 pixels down.
				int thumbY = y + (short) ((short) ((short) height - thumbLength) * scrollPercent / 100);
				graphics.setColor(16510955);
				// The body starts cellHeight - 2 below the thumb top, so the cap image drawn next
				// overlaps it by 2 pixels.
				graphics.fillRect(x, thumbY + (cellHeight - 2), cellWidth, thumbLength - (cellHeight - 2));
				graphics.setColor(7297863);
				graphics.drawRect(x, thumbY + (cellHeight - 2), cellWidth - 1, thumbLength - (cellHeight - 2) - 1);
				drawImageCell(graphics, scrollBarImage, cellWidth, 0, cellWidth, cellHeight, 0, x, thumbY, Graphics.TOP | Graphics.LEFT);
				drawImageCell(graphics, scrollBarImage, cellWidth * 3, 0, cellWidth, cellHeight, 0, x,
						thumbY + thumbLength, Graphics.BOTTOM | Graphics.LEFT);
			}

		}
	}

	/**
	 * Plain style 0 with no outline; the reserved argument is ignored.
	 */
	public static void drawScrollingTextSimple(Graphics graphics, String text, int x, int y, int width, int height,
			int reserved, int slot, int color) {
		drawScrollingText(graphics, text, x, y, width, height, slot, 0, color, 0);
	}

	/**
	 * Slots are numbered from 1 and read at index slot - 1, so slot must be at least 1. The clip
	 * is narrowed to the box and restored at the end; boxes that fit two or more lines wrap and
	 * scroll vertically, others scroll the single line sideways.
	 */
	public static void drawScrollingText(Graphics graphics, String text, int x, int y, int width, int height, int slot,
			int style, int color, int outlineColor) {
		byte lineHeight = (byte) TextUtil.lineHeight;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (GameConfig.debug) {
			graphics.setColor(16711680);
			graphics.drawRect(x, y, width, height);
		}

		graphics.setClip(x, y, width, height);
		if ((short) (height / lineHeight) > 1) {
			// multi-line text scrolls vertically
			if (multiLineOffsets == null || slot >= multiLineOffsets.length) {
				int missing = slot;
				if (multiLineOffsets != null) {
					missing = slot - multiLineOffsets.length;
				}

				for (int added = 0; added < missing; ++added) {
					multiLineOffsets = appendShort(multiLineOffsets, 0);
					scrollCounters = appendShort(scrollCounters, 0);
					scrollLimits = appendShort(scrollLimits, 15);
				}
			}

			// The outline style is inset 2 pixels on each side; styles other than 0 and 1 draw no
			// lines here.
			if (style == 1) {
				x += 2;
				width -= 4;
			}

			String[] lines = wrapText(text, width);
			short lineTop = 0;

			for (int line = 0; line < lines.length; ++line) {
				// Draws only lines within one line height of the box; the clip trims those partly
				// visible.
				if (lineTop + multiLineOffsets[slot - 1] > -lineHeight
						&& lineTop + multiLineOffsets[slot - 1] < height + lineHeight) {
					if (style == 0) {
						graphics.setColor(color);
						graphics.drawString(lines[line], x, y + multiLineOffsets[slot - 1] + line * lineHeight, Graphics.TOP | Graphics.LEFT);
					} else if (style == 1) {
						drawOutlinedText(graphics, lines[line], x, y + multiLineOffsets[slot - 1] + line * lineHeight, color,
								outlineColor, Graphics.TOP | Graphics.LEFT);
					}
				}

				lineTop += lineHeight;
			}

			// While the text overflows, the counter waits scrollLimits calls, then the offset
			// moves 2 pixels per call until the end fits and the counter resets; once it fits the
			// counter runs up again and the offset snaps back to 0. Height 40 with four 16-pixel
			// lines needs offset -24: 15 pause calls, 12 scrolling calls, 15 more, then restart.
			if (multiLineOffsets[slot - 1] + lineHeight * lines.length > height) {
				if (scrollCounters[slot - 1] < scrollLimits[slot - 1]) {
					++scrollCounters[slot - 1];
				} else {
					multiLineOffsets[slot - 1] -= 2;
					if (multiLineOffsets[slot - 1] + lineHeight * lines.length <= height) {
						scrollCounters[slot - 1] = 0;
					}
				}
			} else if (scrollCounters[slot - 1] < scrollLimits[slot - 1]) {
				++scrollCounters[slot - 1];
			} else if (multiLineOffsets[slot - 1] < 0) {
				multiLineOffsets[slot - 1] = 0;
				scrollCounters[slot - 1] = 0;
			}
		} else {
			// single-line text scrolls horizontally
			int missing;
			if (singleLineOffsets == null || slot >= singleLineOffsets.length) {
				missing = slot;
				if (singleLineOffsets != null) {
					missing = slot - singleLineOffsets.length;
				}

				for (int added = 0; added < missing; ++added) {
					singleLineOffsets = appendShort(singleLineOffsets, 0);
					scrollCounters = appendShort(scrollCounters, 0);
					scrollLimits = appendShort(scrollLimits, 15);
				}
			}

			if (style == 1) {
				x += 2;
				width -= 4;
			}

			if (style == 0) {
				graphics.setColor(color);
				graphics.drawString(text, x + singleLineOffsets[slot - 1], y, Graphics.TOP | Graphics.LEFT);
			} else {
				drawOutlinedText(graphics, text, x + singleLineOffsets[slot - 1], y, color, outlineColor, Graphics.TOP | Graphics.LEFT);
			}

			// Same cycle sideways, comparing the string's pixel width with the box width; any
			// style other than 0 is drawn outlined.
			if (singleLineOffsets[slot - 1] + font.stringWidth(text) > width) {
				if (scrollCounters[slot - 1] < scrollLimits[slot - 1]) {
					++scrollCounters[slot - 1];
				} else {
					singleLineOffsets[slot - 1] -= 2;
					if (singleLineOffsets[slot - 1] + font.stringWidth(text) <= width) {
						scrollCounters[slot - 1] = 0;
					}
				}
			} else if (scrollCounters[slot - 1] < scrollLimits[slot - 1]) {
				++scrollCounters[slot - 1];
			} else if (singleLineOffsets[slot - 1] < 0) {
				singleLineOffsets[slot - 1] = 0;
				scrollCounters[slot - 1] = 0;
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The next draw regrows the arrays, so every slot restarts at offset 0.
	 */
	public static void resetScrolls() {
		singleLineOffsets = null;
		multiLineOffsets = null;
		scrollCounters = null;
		scrollLimits = null;
	}

	/**
	 * Style 1 always draws the halves of yn.png and ignores custom images.
	 */
	public static void drawYesNoButtons(Graphics graphics, byte buttonType, int yesX, int yesY, int noX, int noY) {
		drawYesNoButtonsWithImage(graphics, buttonType, yesX, yesY, noX, noY, 1, null);
	}

	/**
	 * buttonType 1 draws yes, 2 no, 3 both. Styles 1, 3 and 4 use images; any other style draws
	 * the two one-character labels sized by charWidth and lineHeight. Buttons are bottom-anchored,
	 * so each rect's y is the anchor y minus the height.
	 */
	public static void drawYesNoButtonsWithImage(Graphics graphics, byte buttonType, int yesX, int yesY, int noX,
			int noY, int style, Image customImage) {
		if (style == 4 || style == 1 || style == 3) {
			int yOffset;
			if (buttonType == 1 || buttonType == 3) {
				// A custom image replaces the yes half only outside style 1; in screenMode 0 it is
				// drawn one pixel higher while its rect is not moved.
				if (style != 1 && customImage != null) {
					yOffset = 0;
					if (GameCanvas.game.screenMode == 0) {
						yOffset = 1;
					}

					yesRect = new short[] { (short) yesX, (short) (yesY - customImage.getHeight()),
							(short) customImage.getWidth(), (short) customImage.getHeight() };
					graphics.drawImage(customImage, yesX, yesY - yOffset, Graphics.BOTTOM | Graphics.LEFT);
				} else if (yesNoImage != null) {
					yesRect = new short[] { (short) yesX, (short) (yesY - yesNoImage.getHeight()),
							(short) (yesNoImage.getWidth() / 2), (short) yesNoImage.getHeight() };
					drawImageCell(graphics, yesNoImage, 0, 0, yesNoImage.getWidth() / 2, yesNoImage.getHeight(), 0,
							yesX, yesY, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					// Missing image: load it and skip this button; yesRect keeps its previous
					// value.
					yesNoImage = ResourceCache.loadImage("/sys/yn.png");
				}
			}

			if (buttonType == 2 || buttonType == 3) {
				// Style 4 records a 26 by 26 box ending at the cancel button position and draws
				// nothing for no.
				if (style == 4) {
					noRect = new short[] { (short) (GameCanvas.game.cancelButtonX - 26),
							(short) (GameCanvas.game.cancelButtonY - 26), 26, 26 };
				} else if (yesNoImage != null) {
					// The no button's right edge sits at noX, using the right half of the strip.
					noRect = new short[] { (short) (noX - yesNoImage.getWidth() / 2),
							(short) (noY - yesNoImage.getHeight()), (short) (yesNoImage.getWidth() / 2),
							(short) yesNoImage.getHeight() };
					drawImageCell(graphics, yesNoImage, yesNoImage.getWidth() / 2, 0, yesNoImage.getWidth() / 2,
							yesNoImage.getHeight(), 0, noX - yesNoImage.getWidth() / 2, noY, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					yesNoImage = ResourceCache.loadImage("/sys/yn.png");
				}
			}

		} else {
			yesRect = new short[] { (short) yesX, (short) (yesY - lineHeight), charWidth, lineHeight };
			noRect = new short[] { (short) (noX - charWidth), (short) (noY - lineHeight), charWidth,
					lineHeight };
			graphics.drawString("否", noX, noY, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.drawString("是", yesX, yesY, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (GameConfig.debug && yesRect != null && noRect != null) {
			graphics.setColor(16711680);
			graphics.drawRect(yesRect[0], yesRect[1], yesRect[2], yesRect[3]);
			graphics.drawRect(noRect[0], noRect[1], noRect[2], noRect[3]);
		}
	}

	/**
	 * Returns a value in min..max inclusive: 1 and 6 give a remainder 0..5, plus 1.
	 */
	public static int randomInt(int min, int max) {
		return min + Math.abs(GameCanvas.random.nextInt()) % (max - min + 1);
	}

	/**
	 * Loads only the requested set, once; sets 2 to 5 are cut into 13 cells, sets 1 and 6 into 10.
	 * The size fields keep their old values if loading returns null.
	 */
	public static void loadDigitImages(int set) {
		if (set == 2 && digitImage2 == null) {
			digitImage2 = ResourceCache.loadImageOwned("/sys/num02.png", 0);
			if (digitImage2 != null) {
				digit2Width = (byte) (digitImage2.getWidth() / 13);
				digit2Height = (byte) digitImage2.getHeight();
			}
		}

		if (set == 3 && digitImage3 == null) {
			digitImage3 = ResourceCache.loadImageOwned("/sys/num03.png", 0);
			if (digitImage3 != null) {
				digit3Width = (byte) (digitImage3.getWidth() / 13);
				digit3Height = (byte) digitImage3.getHeight();
			}
		}

		if (set == 4 && digitImage4 == null) {
			digitImage4 = ResourceCache.loadImageOwned("/sys/num04.png", 0);
			if (digitImage4 != null) {
				digit4Width = (byte) (digitImage4.getWidth() / 13);
				digit4Height = (byte) digitImage4.getHeight();
			}
		}

		if (set == 5 && digitImage5 == null) {
			digitImage5 = ResourceCache.loadImageOwned("/sys/num05.png", 0);
			if (digitImage5 != null) {
				digit5Width = (byte) (digitImage5.getWidth() / 13);
				digit5Height = (byte) digitImage5.getHeight();
			}
		}

		if (set == 6 && digitImage6 == null) {
			digitImage6 = ResourceCache.loadImageOwned("/sys/num06.png", 0);
			if (digitImage6 != null) {
				digit6Width = (byte) (digitImage6.getWidth() / 10);
				digit6Height = (byte) digitImage6.getHeight();
			}
		}

		if (set == 1 && digitImage1 == null) {
			digitImage1 = ResourceCache.loadImageOwned("/sys/num01.png", 0);
			if (digitImage1 != null) {
				digit1Width = (byte) (digitImage1.getWidth() / 10);
				digit1Height = (byte) digitImage1.getHeight();
			}
		}

	}

	/**
	 * The cell sizes and any imageSliceCache entries for these images are left in place.
	 */
	public static void releaseDigitImages() {
		digitImage6 = null;
		digitImage5 = null;
		digitImage4 = null;
		digitImage3 = null;
		digitImage2 = null;
		digitImage1 = null;
	}

	/**
	 * No zero padding: 3725000 ms is 3725 s, printed as 1:2:5.
	 */
	public static String formatDuration(long millis) {
		String text = "";
		long totalSeconds;
		short hours = (short) ((totalSeconds = millis / 1000L) / 3600L);
		text = text + hours + ":";
		byte minutes = (byte) (totalSeconds % 3600L / 60L);
		text = text + minutes + ":";
		byte seconds = (byte) (totalSeconds % 3600L % 60L);
		return text + seconds;
	}

	/**
	 * Returns a new array one longer with newSprite last; null counts as empty.
	 */
	public static Sprite[] appendElement(Sprite[] spriteArray, Sprite newSprite) {
		if (spriteArray == null) {
			Sprite[] newArray = new Sprite[1];
			newArray[0] = newSprite;
			return newArray;
		} else {
			Sprite[] newArray = new Sprite[spriteArray.length + 1];
			System.arraycopy(spriteArray, 0, newArray, 0, spriteArray.length);
			newArray[newArray.length - 1] = newSprite;
			return newArray;
		}
	}

	/**
	 * Takes whole degrees; one 360 is subtracted, and only above 360. The point is distance times
	 * cos and sin, rounded: distance 10 at 90 degrees gives (0, 10).
	 */
	public static short[] computeOffsetPoint(int distance, int angle) {
		if (angle > 360) {
			angle -= 360;
		}

		short[] point = new short[2];
		int offsetX = FixedTrig.multiply(FixedTrig.toFixed(distance),
				FixedTrig.cosAngle(FixedTrig.toRadians(FixedTrig.toFixed(angle))));
		int offsetY = FixedTrig.multiply(FixedTrig.toFixed(distance),
				FixedTrig.sinAngle(FixedTrig.toRadians(FixedTrig.toFixed(angle))));
		point[0] = (short) FixedTrig.fromFixed(offsetX);
		point[1] = (short) FixedTrig.fromFixed(offsetY);
		return point;
	}

	/**
	 * Linear scale clamped at max: value 30, limit 60, max 100 gives 50.
	 */
	public static int scaleByRatio(int value, int limit, int max) {
		if (value >= limit) {
			return max;
		} else {
			return value * max / limit;
		}
	}

	/**
	 * Same append-by-copy as appendElement, for 2D grids.
	 */
	public static final short[][][] appendShortGrid(short[][][] grids, short[][] newGrid) {
		if (grids == null) {
			short[][][] result = new short[1][][];
			result[0] = newGrid;
			return result;
		} else {
			short[][][] result = new short[grids.length + 1][][];
			System.arraycopy(grids, 0, result, 0, grids.length);
			result[result.length - 1] = newGrid;
			return result;
		}
	}

	/**
	 * Slices the strip once into width / digitWidth images cached by source image, then maps each
	 * character of the decimal text: '0'..'9' to slices 0..9 and '-' (48 - 3) to slice 10, so -42
	 * gives slices 10, 4, 2. The cache is keyed only by image, so a later call with other cell
	 * sizes gets the first slicing.
	 */
	public static Image[] buildNumberImages(int number, Image digitsImage, int digitWidth, int digitHeight) {
		Image[] digitImages;
		if (!imageSliceCache.containsKey(digitsImage)) {
			digitImages = new Image[digitsImage.getWidth() / digitWidth];

			for (int index = 0; index < digitImages.length; ++index) {
				digitImages[index] = Image.createImage(digitsImage, index * digitWidth, 0, digitWidth, digitHeight, 0);
			}

			imageSliceCache.put(digitsImage, digitImages);
		} else {
			digitImages = (Image[]) imageSliceCache.get(digitsImage);
		}

		String digits;
		Image[] result = new Image[(digits = String.valueOf(number)).length()];

		for (int index = 0; index < digits.length(); ++index) {
			byte digit;
			if ((digit = (byte) (digits.charAt(index) - 48)) >= 0 && digit <= 9) {
				result[index] = digitImages[digit];
			} else if (digit == -3) {
				// minus sign
				result[index] = digitImages[10];
			}
		}

		return result;
	}

	/**
	 * Same mapping as 1-based indices for sliceImageFrames: digit d becomes d + 1 and '-' becomes
	 * 11, so -42 gives 11, 5, 3.
	 */
	public static short[] numberToGlyphIndices(int number) {
		String digits;
		short[] indices = new short[(digits = String.valueOf(number)).length()];

		for (int index = 0; index < digits.length(); ++index) {
			byte digit;
			if ((digit = (byte) (digits.charAt(index) - 48)) >= 0 && digit <= 9) {
				indices[index] = (short) (digit + 1);
			} else if (digit == -3) {
				// minus sign
				indices[index] = 11;
			}
		}

		return indices;
	}

	/**
	 * Cuts the image into a row-major grid once and caches it; frameIndices are 1-based. A 64 by
	 * 32 image with 16-pixel frames has 4 columns and 2 rows, so index 6 is frame 5, row 1, column
	 * 1. If any slice fails, null is returned and nothing is cached.
	 */
	public static Image[] sliceImageFrames(Image image, int frameWidth, int frameHeight, short[] frameIndices) {
		if (image == null) {
			return null;
		} else {
			Image[] selected = null;
			Image[] frames;
			if (!imageSliceCache.containsKey(image)) {
				frames = new Image[image.getWidth() / frameWidth * (image.getHeight() / frameHeight)];
				int imageWidth = image.getWidth();

				for (int index = 0; index < frames.length; ++index) {
					int columns = imageWidth / frameWidth;
					int row = index / columns;
					int column = index % columns;

					try {
						frames[index] = Image.createImage(image, column * frameWidth, row * frameHeight, frameWidth,
								frameHeight, 0);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}

				imageSliceCache.put(image, frames);
			} else {
				frames = (Image[]) imageSliceCache.get(image);
			}

			if (frames != null) {
				selected = new Image[frameIndices.length];

				for (int index = 0; index < frameIndices.length; ++index) {
					selected[index] = frames[frameIndices[index] - 1];
				}
			}

			return selected;
		}
	}

	/**
	 * Opacity 1..100 becomes alpha percent * 255 / 100 (50 gives 127) and draws a cached ARGB
	 * image rebuilt only when size or colour changes; other opacities fill opaquely, and a zero or
	 * negative size draws nothing.
	 */
	public static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int color,
			int reserved, int opacityPercent) {
		if (width > 0 && height > 0) {
			if (opacityPercent > 0 && opacityPercent <= 100) {
				int alpha = opacityPercent * 255 / 100;
				if (tintImage == null || tintImage.getWidth() != width || tintImage.getHeight() != height
						|| tintColor != (alpha << 24) + (color & 0xFFFFFF)) {
					tintImage = null;
					tintColor = (alpha << 24) + (color & 0xFFFFFF);
					int[] pixels;
					if (alpha >= 0 && alpha <= 255) {
						int[] buffer = new int[width * height];
						int red = extractColorChannel(color, "R");
						int green = extractColorChannel(color, "G");
						int blue = extractColorChannel(color, "B");

						for (int index = 0; index < buffer.length; ++index) {
							buffer[index] = (alpha << 24) + (red << 16) + (green << 8) + blue;
						}

						pixels = buffer;
					} else {
						pixels = null;
					}

					tintImage = Image.createRGBImage(pixels, width, height, true);
				}

				graphics.drawImage(tintImage, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setColor(color);
				graphics.fillRect(x, y, width, height);
			}

		} else {
			return;
		}
	}

	/**
	 * Masks and shifts one channel to 0..255, in either letter case for R, G and B: 0x3366CC with
	 * G gives 0x66. Any other name returns the colour unchanged.
	 */
	private static int extractColorChannel(int color, String channel) {
		if (channel.equals("R") || channel.equals("r")) {
			color &= 16711680;
			color >>= 16;
		} else if (channel.equals("G") || channel.equals("g")) {
			color &= '\uff00';
			color >>= 8;
		} else if (channel.equals("B") || channel.equals("b")) {
			color &= 255;
		}

		return color;
	}

	/**
	 * Loads from path only when image is null and path is set; otherwise returns image.
	 */
	public static Image loadImageIfNull(Image image, String path) {
		return image == null && path != null ? ResourceCache.loadImageOwned(path, 0) : image;
	}
}
