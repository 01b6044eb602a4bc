/*
 * Text drawing and measuring for the pay screen, plus image loading, a point test and link
 * parsing. drawScrollingText and layoutText lay text out the same way: each character is placed on
 * its own, at full width for codes of 127 or more and half width otherwise, with rows of font
 * height plus 5 pixels; '\b' toggles underline. Scroll state is static and tied to the last text
 * drawn, so only one scrolling text is tracked at a time. splitLink produces the control
 * characters that drawScrollingText turns into red underlined text.
 */
package com.garsario.channel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GraphicsUtil {
	/**
	 * 在规定区域显示长文本时,文本超出区域则进行滚屏显示,此为当前的滚动偏移量
	 */
	private static int scrollOffset;
	/**
	 * 开始滚屏显示当前文本的时间
	 */
	private static long scrollStartTime;
	/**
	 * 上一次滚屏显示的文本
	 */
	private static String lastText;

	/**
	 * 在页面中绘制字符串,文本中支持换行符,制表符/回车符(改变颜色 绿/红),退格符(切换下划线)<br>
	 * 
	 * @param g
	 *            1.绘制所用的Graphics
	 * @param text
	 *            2.不能为null且长度不能为0
	 * @param x
	 *            3.xOffset
	 * @param y
	 *            4.yOffset
	 * @param width
	 *            5.显示区域宽度
	 * @param height
	 *            6.显示区域高度
	 * @param anchor
	 *            7.绘制字符的锚点
	 * @param initialColor
	 *            8.文本的初始颜色
	 * @param scroll
	 *            9.文本超出区域时是否滚屏显示
	 * @return int[2] 0存放显示区域右边界的x坐标,1存放文本底部的y坐标
	 * @throws IllegalArgumentException
	 *             text为null或长度为0
	 */
	static int[] drawScrollingText(Graphics g, String text, int x, int y,
			int width, int height, int anchor, int initialColor, boolean scroll)
			throws IllegalArgumentException {
		if (text == null || text.equals(""))
			throw new IllegalArgumentException();
		// Scrolling restarts only when the text changes; drawing the same text on each frame keeps
		// the current offset.
		if (scroll && (lastText == null || !lastText.equals(text))) {
			scrollOffset = 0;
			scrollStartTime = System.currentTimeMillis();
			lastText = text;
		}
		// fw is the width of a wide glyph; ASCII characters advance by half of it.
		int fw = g.getFont().charWidth('宽');
		int fh = g.getFont().getHeight();
		int lineNum = 0;
		int offsetX = 0;
		int offsetY = 0;
		int currentColor = initialColor;
		offsetX = x;
		offsetY = y;
		if (scroll)
			offsetY += scrollOffset;
		int index = 0;
		char current;
		g.setClip(x, y, width, height);
		textLoop: while (index != text.length()) {
			current = text.charAt(index);
			switch (current) {
			// The underline toggle is set on g itself and is still in effect after the method
			// returns.
			case '\b':
				Font font = g.getFont();
				if (font.getStyle() == Font.STYLE_UNDERLINED)
					g.setFont(Font.getFont(font.getFace(), Font.STYLE_PLAIN,
							font.getSize()));
				else
					g.setFont(Font.getFont(font.getFace(), Font.STYLE_UNDERLINED,
							font.getSize()));
				index++;
				continue;
			// '\r' toggles red and '\t' toggles green. Switching from one to the other replaces
			// the colour instead of restoring the initial one: "\r\t" leaves the text green.
			case '\r':
				if (currentColor == 0xff0000)
					currentColor = initialColor;
				else
					currentColor = 0xff0000;// 红字
				index++;
				continue;
			case '\t':
				if (currentColor == 0xff00)
					currentColor = initialColor;
				else
					currentColor = 0xff00;// 绿字
				index++;
				continue;
			case '\n':
				offsetX = x;
				lineNum++;
				break;
			default:
				// Wraps before a character that would reach the right edge: with x 0, width 100
				// and fw 12, a character at offsetX 88 moves to the next row, since 100 >= 100.
				if (offsetX + fw >= x + width) {
					offsetX = x;
					lineNum++;
				}
				if (offsetY + lineNum * (fh + 5) <= y + height) {
					// Three black copies offset by one pixel are drawn before the coloured one, so
					// each glyph has a dark edge.
					g.setColor(0);
					g.drawString(String.valueOf(current), offsetX, offsetY + lineNum
							* (fh + 5) + 1, anchor);
					g.drawString(String.valueOf(current), offsetX + 1, offsetY
							+ lineNum * (fh + 5), anchor);
					g.drawString(String.valueOf(current), offsetX + 1, offsetY
							+ lineNum * (fh + 5) + 1, anchor);
					g.setColor(currentColor);
					g.drawString(String.valueOf(current), offsetX, offsetY + lineNum
							* (fh + 5) + 1, anchor);
					if (current >= 127)
						offsetX += fw;
					else
						offsetX += fw >> 1;
				} else {// 超出显示区域,停止绘制
					// Stops at the first character whose row starts below the area's bottom edge.
					break textLoop;
				}
			}
			index++;
		}
		// Scrolls only when the text is taller than the area; one second after scrolling starts,
		// each call moves the text up 1 pixel.
		if ((lineNum + 1) * (fh + 5) + 1 > height) {// 当文本占据的高度要大于可显示的高度时进行处理
			if (System.currentTimeMillis() - scrollStartTime > 1000)
				scrollOffset--;
		}
		// Once the text's bottom rises above the area's top, the offset returns to 0.
		// scrollStartTime is not reset, so scrolling resumes on the next call.
		if (offsetY + (lineNum + 1) * (fh + 5) + 1 <= y) {// 完全滚出显示区域时
			scrollOffset = 0;
		}
		g.setClip(0, 0, SmsPayCanvas.screenWidth, SmsPayCanvas.screenHeight);
		return new int[]
			{ x + width, offsetY + (lineNum + 1) * (fh + 5) + 1 };
	}

	/**
	 * 计算字符串在页面中排版后所占的区域,不进行绘制<br>
	 * 文本中支持换行符,退格符(切换下划线)
	 * 
	 * @param g
	 *            1.用于获取字体的Graphics
	 * @param text
	 *            2.不能为null且长度不能为0
	 * @param x
	 *            3.xOffset
	 * @param y
	 *            4.yOffset
	 * @param width
	 *            5.显示区域宽度
	 * @param height
	 *            6.显示区域高度
	 * @return int[2] 0存放显示区域右边界的x坐标,1存放文本底部的y坐标
	 * @throws IllegalArgumentException
	 *             text为null或长度为0
	 */
	static int[] layoutText(Graphics g, String text, int x, int y, int width,
			int height, int initialColor) throws IllegalArgumentException {
		// Same wrapping as drawScrollingText, without drawing, scrolling or colour. '\b' still
		// changes g's font, and the returned bottom is measured from y.
		if (text == null || text.equals(""))
			throw new IllegalArgumentException();
		int fw = g.getFont().charWidth('宽');
		int fh = g.getFont().getHeight();
		int lineNum = 0;
		int offsetX = 0;
		offsetX = x;
		int index = 0;
		char current;
		while (index != text.length()) {
			current = text.charAt(index);
			switch (current) {
			case '\b':
				Font font = g.getFont();
				if (font.getStyle() == Font.STYLE_UNDERLINED)
					g.setFont(Font.getFont(font.getFace(), Font.STYLE_PLAIN,
							font.getSize()));
				else
					g.setFont(Font.getFont(font.getFace(), Font.STYLE_UNDERLINED,
							font.getSize()));
				index++;
				continue;
			case '\r':
				index++;
				continue;
			case '\t':
				index++;
				continue;
			case '\n':
				offsetX = x;
				lineNum++;
				break;
			default:
				if (offsetX + fw >= x + width) {
					offsetX = x;
					lineNum++;
				}
				// Unlike drawScrollingText, the row is compared with height alone rather than y +
				// height.
				if (lineNum * (fh + 5) <= height) {
					if (current >= 127)
						offsetX += fw;
					else
						offsetX += fw >> 1;
				} else {// 超出显示区域
					return new int[]
						{ x + width, y + (lineNum + 1) * (fh + 5) + 1 };
				}
			}
			index++;
		}
		return new int[]
			{ x + width, y + (lineNum + 1) * (fh + 5) + 1 };
	}

	/**
	 * 加载指定的图片文件到内存时,若失败则返回null
	 * 
	 * @param name
	 * @return null,当加载未成功或是文件不存在
	 */
	static final Image loadImage(String name) {
		Image img;
		try {
			// Builds the path from the bin folder, name and ".png"; any exception gives null.
			img = Image.createImage(new StringBuffer(
					"/com/garsario/channel/bin/").append(name).append(".png")
					.toString());
		} catch (Exception e) {
			img = null;
		}
		return img;
	}// end-method: loadImage

	/**
	 * pointInfo is {left, top, right, bottom}. Returns true only when the point lies in [left,
	 * right) × [top, bottom), and false for a box with negative size. For {10,10,50,30}, the point
	 * (20,20) gives true and (50,20) gives false.
	 */
	static final boolean isPointOutside(int x, int y, short[] pointInfo) {
		int w = pointInfo[2] - pointInfo[0];
		int h = pointInfo[3] - pointInfo[1];
		// The OR is negative exactly when w or h is negative.
		if ((w | h) < 0)
			return false;
		int x0 = pointInfo[0];
		int y0 = pointInfo[1];
		if (x < x0 || y < y0)
			return false;
		int x1 = w + x0;
		int y1 = h + y0;
		if ((x1 >= x0 && x1 <= x) || (y1 >= y0 && y1 <= y))
			return false;
		return true;
	}

	/**
	 * 解析文本中的<a href="链接地址">链接文字</a><br>
	 * 返回数组0为链接文字改为红色下划线后的显示文本,1为链接地址,2为链接文字;没有链接或解析出错时返回null
	 */
	static final String[] splitLink(String str) {
		try {
			// Only the first link is handled. "Pay <a href=\"u\">here</a> now" gives result[1]
			// "u", result[2] "here" and result[0] "Pay \r\bhere\b\r now". A missing "\">" or
			// "</a>" makes substring throw, and null is returned.
			int start = str.indexOf("<a href=\"");
			if (start == -1)
				return null;
			String[] result = new String[3];
			StringBuffer sb = new StringBuffer();
			sb.append(str.substring(0, start));
			int preIndex = start;
			int indexOf = str.indexOf("\">", start);
			result[1] = str.substring(preIndex + 9, indexOf);
			preIndex = indexOf;
			indexOf = str.indexOf("</a>");
			result[2] = str.substring(preIndex + 2, indexOf);
			// Wrapping the link text in '\r' and '\b' makes drawScrollingText show it red and
			// underlined, then switch both back.
			sb.append('\r').append('\b').append(result[2]).append('\b').append(
					'\r');
			if (indexOf + 4 != str.length())
				sb.append(str.substring(indexOf + 4));
			result[0] = sb.toString();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
