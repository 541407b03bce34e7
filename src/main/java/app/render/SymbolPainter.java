/*
 * Implements Painter by drawing mathematical and control glyphs onto an AWT Graphics that
 * drawWithContext stores in a field, so that call must come before any instance drawing method.
 * Each drawing method receives a box (a left x, a baseline, a width and usually an ascent and
 * descent) and builds its shape from lines, arcs, ovals, strings or images inside it. The shape is
 * often chosen by comparing a MathNode by identity with LabelKeys constants. Stroke, font and
 * rendering hints changed on the shared Graphics generally stay changed, while most colour changes
 * are saved and restored. drawSimpleOperator and drawOperator also store bar coordinates as
 * attributes on the node, and the static helpers drawCaret and drawLineBoxes draw in XOR mode on a
 * Graphics the caller passes.
 */
package app.render;

import app.calc.AppConfig;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FontCache;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.LocaleSettings;
import app.layout.MathNode;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.SymbolBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;

/**
 * Keeps no per-paint state except the graphics field, so the same instance serves a new paint once
 * drawWithContext is called again; the colours and the dashed stroke below are shared statics.
 */
public class SymbolPainter implements Painter {
	
	/**
	 * Assigned only by drawWithContext and read by every instance drawing method; before that call
	 * it is null and drawing throws NullPointerException, and the Graphics2D casts throw
	 * ClassCastException if the context is a plain Graphics.
	 */
	private Graphics graphics;
	
	/**
	 * Dash pattern of one pixel drawn and two skipped, with butt caps and phase 0; drawOperator
	 * and drawSimpleOperator switch to it when their first flag is set and then put back the
	 * stroke they saved.
	 */
	private static Stroke dashedStroke = new BasicStroke(1, 0/*CAP_BUTT*/, 2/*JOIN_BEVEL*/, 0, new float[]{1, 2}, 0);

	/**
	 * Light and dark pairs that verticalGradientFor uses as top and bottom colours for the blue
	 * link and the blue, yellow, green and red button labels; flatColorFor reuses one colour of
	 * each pair.
	 */
	private static Color paleBlue = new Color(225, 250, 253);
	private static Color darkBlue = new Color(90, 90, 186);
	private static Color teal = new Color(150, 226, 233);
	private static Color navy = new Color(50, 50, 120);
	
	private static Color paleYellow = new Color(255, 250, 177);
	private static Color yellow = new Color(232, 228, 98);
	
	private static Color mint = new Color(176, 243, 169);
	private static Color darkGreen = new Color(50, 120, 50);
	
	private static Color salmon = new Color(255, 154, 147);
	private static Color red = new Color(255, 38, 22);
	
	private static Color lightGray = new Color(220, 220, 220);
	/**
	 * Zero alpha, so the vertical gradient for an unrecognised node paints nothing, while the flat
	 * and diagonal modes give an opaque grey instead.
	 */
	private static Color transparentGray = new Color(220, 220, 220, 0);

	/**
	 * This is the only place the graphics field is assigned, which is why it must run before the
	 * other instance methods; the first argument is not read.
	 */
	@Override
	public void drawWithContext(MathNode initializers, Object graphicsObj) {
		this.graphics = (Graphics) graphicsObj;
	}
	
	/**
	 * Draws a brace from four quarter-ellipse arcs: its point touches left on the box's vertical
	 * centre line and its ends reach left + fullWidth at the top and bottom of the box.
	 * quarterHeight is half the total height rounded up and is each ellipse's height, so the upper
	 * pair spans topY..botY and the lower pair botY..botY + quarterHeight. Example: ascent 10,
	 * descent 4, width 7 give y = baseline - 3, quarterHeight 7, halfWidth 4, and ends at (left +
	 * 8, baseline - 10) and (left + 8, baseline + 4).
	 */
	@Override
	public void drawBox(int left, int baseline, int width, int ascent, int descent) {
		// Vertical centre of the box, the midpoint between baseline - ascent and baseline +
		// descent.
		int y = baseline - (ascent - descent) / 2;
		int quarterHeight = (ascent + descent + 1) / 2;
		int halfWidth = (width + 1) / 2;
		int fullWidth = 2 * halfWidth;
		int topY = y - quarterHeight;
		int botY = topY + quarterHeight;
		int rightX = left + halfWidth;
		this.graphics.drawArc(rightX, topY, fullWidth, quarterHeight, 90, 90);
		this.graphics.drawArc(left - halfWidth, topY, fullWidth, quarterHeight, 0, -90);
		this.graphics.drawArc(left - halfWidth, botY, fullWidth, quarterHeight, 0, 90);
		this.graphics.drawArc(rightX, botY, fullWidth, quarterHeight, -90, -90);
	}

	/**
	 * Mirror image of drawBox: the same four arcs with reflected start angles, so the point sits
	 * at left + fullWidth on the centre line and the ends sit at left at the top and bottom. left
	 * is first moved one pixel left, which shifts the whole shape.
	 */
	@Override
	public void drawFrame(int left, int baseline, int width, int ascent, int descent) {
		left -= 1;
		int y = baseline - (ascent - descent) / 2;
		int quarterHeight = (ascent + descent + 1) / 2;
		int halfWidth = (width + 1) / 2;
		int fullWidth = 2 * halfWidth;
		int topY = y - quarterHeight;
		int botY = topY + quarterHeight;
		int rightX = left + halfWidth;
		this.graphics.drawArc(left - halfWidth, topY, fullWidth, quarterHeight, 90, -90);
		this.graphics.drawArc(rightX, topY, fullWidth, quarterHeight, 180, 90);
		this.graphics.drawArc(rightX, botY, fullWidth, quarterHeight, 90, 90);
		this.graphics.drawArc(left - halfWidth, botY, fullWidth, quarterHeight, 0, -90);
	}

	/**
	 * Draws one of three control glyphs chosen by identity of glyphType; any other node draws
	 * nothing. y is lowered one pixel first and the incoming colour is put back at the end, but
	 * the 2-pixel stroke set for the plus and minus buttons stays on the graphics.
	 */
	@Override
	public void drawGlyph(int textHeight, MathNode glyphType, int x, int y, int width, int height, int size) {
		Color savedColor = this.graphics.getColor();
		y += 1;
		if (glyphType == LabelKeys.labelButtonPlus || glyphType == LabelKeys.labelButtonMinus) {
			// The filled disc is 2 * diameter wide with its top at y - diameter, so it is centred
			// on (x + diameter, y), and the white bar runs diameter pixels through that centre.
			// Example: height 5 gives radius 3, diameter 6, a 12-pixel disc centred at x + 6 and a
			// bar from x + 3 to x + 9.
			int radius = (height + 1) / 2;
			int diameter = 2 * radius;
			this.graphics.setColor(Color.blue);
			this.graphics.fillOval(x, y - diameter, 2 * diameter, 2 * diameter);
			this.graphics.setColor(Color.white);
			((Graphics2D)this.graphics).setStroke(new BasicStroke(2));
			this.graphics.drawLine(x + radius, y, x + diameter + radius, y);
			if (glyphType == LabelKeys.labelButtonPlus) {
				this.graphics.drawLine(x + diameter, y - radius, x + diameter, y + radius);
			}
		} else if (glyphType == LabelKeys.labelRadioButton || glyphType == LabelKeys.labelCheckedRadioButton) {
			// The outer ring is 2 * innerSize + 1 wide starting at x; the checked state adds a
			// black disc of size innerSize inset by innerSize / 2 + 1 from the ring's top-left
			// corner.
			int innerSize = StyleCodes.scaleBy(textHeight, StyleAttrs.smallHeight());
			this.graphics.setColor(Color.gray);
			int topY = y - 3 * innerSize / 2;
			this.graphics.drawOval(x, topY, 2 * innerSize + 1, 2 * innerSize + 1);
			this.graphics.setColor(Color.black);
			if (glyphType == LabelKeys.labelCheckedRadioButton) {
				this.graphics.fillOval(x + innerSize / 2 + 1, topY + innerSize / 2 + 1, innerSize, innerSize);
			}
		} else if (glyphType == LabelKeys.labelCheckbox || glyphType == LabelKeys.labelCheckedBox) {
			// (v + 2) / 3 is a third of the scaled line height rounded up; the square has side 2 *
			// halfSize, starts halfSize right of x and is centred vertically on y, and the checked
			// state draws both diagonals in the current colour. Example: a scaled height of 10
			// gives halfSize 4 and a square from (x + 4, y - 4) to (x + 12, y + 4).
			int halfSize = (StyleCodes.scaleBy(textHeight, StyleAttrs.lineHeight()) + 2) / 3;
			this.graphics.drawRect(x + halfSize, y - halfSize, 2 * halfSize, 2 * halfSize);
			if (glyphType == LabelKeys.labelCheckedBox) {
				this.graphics.drawLine(x + halfSize, y - halfSize, x + 3 * halfSize, y + halfSize);
				this.graphics.drawLine(x + halfSize, y + halfSize, x + 3 * halfSize, y - halfSize);
			}
		}
		this.graphics.setColor(savedColor);
	}

	/**
	 * Draws an angle whose point is at the right edge on the box's centre line and whose arms end
	 * at the left edge, halfHeight (half the total height rounded up) above and below. Example:
	 * ascent 9, descent 3 give y = baseline - 3 and arm ends at baseline - 9 and baseline + 3, the
	 * box's top and bottom.
	 */
	@Override
	public void drawLine(int leftX, int baseline, int width, int ascent, int descent) {
		int y = baseline - (ascent - descent) / 2;
		int halfHeight = (ascent + descent + 1) / 2;
		int topY = y - halfHeight;
		int botY = y + halfHeight;
		this.graphics.drawLine(leftX + width, y, leftX, topY);
		this.graphics.drawLine(leftX + width, y, leftX, botY);
	}

	/**
	 * Same geometry as drawLine but mirrored, with the point at leftX and the arm ends at leftX +
	 * width.
	 */
	@Override
	public void drawBar(int leftX, int baseline, int width, int ascent, int descent) {
		int y = baseline - (ascent - descent) / 2;
		int halfHeight = (ascent + descent + 1) / 2;
		int topY = y - halfHeight;
		int botY = y + halfHeight;
		this.graphics.drawLine(leftX, y, leftX + width, topY);
		this.graphics.drawLine(leftX, y, leftX + width, botY);
	}

	/**
	 * Draws n3 copies of a tall S-like stroke, each a rising arc and a falling arc on ellipses as
	 * tall as the box, stepped width2 pixels apart. The count comes from n's labelN attribute, and
	 * at least one copy is drawn even when it is zero or negative. Rendering hints are reset first
	 * and the stroke is set to weight.
	 */
	@Override
	public void drawBracket(MathNode n, int left, int baseline, int width, int ascent, int descent, float weight, int styleIndex) {
		resetRenderingHints(this.graphics);
		int n2 = CachedNumber.getSize(MathNode.getAttributeNode(n, LabelKeys.labelN));
		int n3 = Math.max(n2, 1);
		int range = ascent + descent;
		// size is half of (scaled 16 + 1), n4 = 2 * size is each ellipse's width, n5 = n4 / 4
		// offsets the first copy and width2 = n4 - n5 is the step. Example: if scaleBy returns 16,
		// size is 8, n4 16, n5 4, width2 12, start = left + 4 and mid = left + 12, where the two
		// arcs of the first copy meet on the box's vertical middle.
		int size = StyleCodes.scaleBy(styleIndex, 16) + 1;
		size /= 2;
		int n4 = 2 * size;
		int n5 = n4 / 4;
		int width2 = n4 - n5;
		int start = left + n5;
		int centerY = baseline - ascent;
		int mid = start + size;
		((Graphics2D)this.graphics).setStroke(new BasicStroke(weight));
		for (int i = 0; i < n3; ++i) {
			this.graphics.drawArc(mid + i * width2, centerY, n4, range, 75, 105);
			this.graphics.drawArc(start + i * width2 - size, centerY, n4, range, 0, -105);
		}
		// a count of zero adds a circle over the sign
		if (n2 == 0) {
			// The circle uses a thinner stroke (weight / 1.4 passed through clampToScale) and is
			// centred at mid on the box's vertical middle with radius size, the point where the
			// first copy's two arcs join.
			weight = StyleCodes.clampToScale(weight / 1.4f);
			centerY += range / 2;
			n4 = size;
			((Graphics2D)this.graphics).setStroke(new BasicStroke(weight));
			this.graphics.drawArc(mid - n4, centerY - n4, 2 * n4, 2 * n4, 0, 360);
		}
	}

	/**
	 * Draws the labelPrefix2D attribute text of n2 in a glyph font 30 percent larger than
	 * fontSize, styled from n's text, lowered by the scaled padding for sum, product and coproduct
	 * and by the scaled spacing for any other n2. Example: fontSize 100 becomes 130 before
	 * percentOf scales it against the default size.
	 */
	@Override
	public void drawPair(MathNode n, MathNode n2, int x, int y, int fontSize) {
		MathNode label = MathNode.getAttributeNode(n2, LabelKeys.labelPrefix2D);
		String s = MathNode.toTextOrEmpty(label, '0', false);
		this.graphics.setFont(FontCache.fontForGlyph(s, StyleCodes.getStyleIndex(n.getText()),
				StyleCodes.percentOf(StyleAttrs.defaultSize, (fontSize * 130) / 100)));
		int offset = n2 == LabelKeys.labelSum || n2 == LabelKeys.labelProduct || n2 == LabelKeys.labelCoproduct ? StyleAttrs.padding : StyleAttrs.spacing;
		this.graphics.drawString(s, x, y + StyleCodes.scaleBy(fontSize, offset));
	}

	/**
	 * Draws a U: the lower half of a circle whose diameter is the width rounded down to even,
	 * sitting on bottomY, plus two verticals from the circle's centre height up to topY; both y
	 * limits are inset one pixel from the box. Example: width 9 gives halfWidth 4, a circle 8 wide
	 * and verticals at leftX and leftX + 8.
	 */
	@Override
	public void drawStroke(int leftX, int baseline, int width, int ascent, int descent, float weight) {
		int halfWidth = width / 2;
		int fullWidth = 2 * halfWidth;
		int topY = baseline - ascent + 1;
		int bottomY = baseline + descent - 1;
		((Graphics2D)this.graphics).setStroke(new BasicStroke(weight));
		this.graphics.drawArc(leftX, bottomY - fullWidth, fullWidth, fullWidth, 0, -180);
		this.graphics.drawLine(leftX, bottomY - halfWidth, leftX, topY);
		this.graphics.drawLine(leftX + fullWidth, bottomY - halfWidth, leftX + fullWidth, topY);
	}

	/**
	 * Upside-down counterpart of drawStroke: the upper half circle hangs from topY and the two
	 * verticals run from its centre height down to bottomY.
	 */
	@Override
	public void drawOutline(int leftX, int baseline, int width, int ascent, int descent, float weight) {
		int halfWidth = width / 2;
		int fullWidth = 2 * halfWidth;
		int topY = baseline - ascent + 1;
		int bottomY = baseline + descent - 1;
		((Graphics2D)this.graphics).setStroke(new BasicStroke(weight));
		this.graphics.drawArc(leftX, topY, fullWidth, fullWidth, 0, 180);
		this.graphics.drawLine(leftX, topY + halfWidth, leftX, bottomY);
		this.graphics.drawLine(leftX + fullWidth, topY + halfWidth, leftX + fullWidth, bottomY);
	}

	/**
	 * Draws a two-stroke wedge across the inset box, with the apex at the top middle for
	 * labelBigAnd and at the bottom middle for any other node; the right end is at leftX +
	 * fullWidth, so an odd width loses one pixel.
	 */
	@Override
	public void drawRadical(MathNode n, int leftX, int baseline, int width, int ascent, int descent, float weight) {
		int halfWidth = width / 2;
		int fullWidth = 2 * halfWidth;
		int topY = baseline - ascent + 1;
		int bottomY = baseline + descent - 1;
		((Graphics2D)this.graphics).setStroke(new BasicStroke(weight));
		if (n == LabelKeys.labelBigAnd) {
			this.graphics.drawLine(leftX, bottomY, leftX + halfWidth, topY);
			this.graphics.drawLine(leftX + halfWidth, topY, leftX + fullWidth, bottomY);
		} else {
			this.graphics.drawLine(leftX, topY, leftX + halfWidth, bottomY);
			this.graphics.drawLine(leftX + halfWidth, bottomY, leftX + fullWidth, topY);
		}
	}

	/**
	 * A horizontal segment on the baseline starting one pixel inside leftX; drawIndex uses it for
	 * labelNullaryMinus with the scaled width of 11.
	 */
	@Override
	public void drawDot(int leftX, int baseline, int width) {
		this.graphics.drawLine(leftX + 1, baseline, leftX + width, baseline);
	}

	/**
	 * Draws a plus sign whose two arms both have length height + 2 * halfSize - 1 and cross at
	 * (leftX + halfSize, baseline); height is the rounded stroke weight, never below 1. Example:
	 * width 9 and weight 1.4 give height 1, halfSize 5, a horizontal from leftX to leftX + 10 and
	 * a vertical from baseline - 5 to baseline + 5 at leftX + 5.
	 */
	@Override
	public void drawHatch(int leftX, int baseline, int width, int ascent, int descent, float weight) {
		int height = Math.max(Math.round(weight), 1);
		int halfSize = (width + 1) / 2;
		this.graphics.drawLine(leftX, baseline, leftX + height + 2 * halfSize - 1, baseline);
		int topY = baseline - halfSize;
		int bottomY = topY + height + 2 * halfSize - 1;
		int midX = leftX + halfSize;
		this.graphics.drawLine(midX, topY, midX, bottomY);
	}

	/**
	 * Draws an X inside a square of side height + 2 * halfSize - 1 centred on the baseline; height
	 * is subtracted before halving so the square stays close to width once it is added back.
	 * Example: width 9 and weight 1 give halfSize 4 and diagonals between leftX and leftX + 8,
	 * baseline - 4 and baseline + 4.
	 */
	@Override
	public void drawShade(int leftX, int baseline, int width, int ascent, int descent, float weight) {
		int height = Math.max(Math.round(weight), 1);
		int halfSize = (width - height + 1) / 2;
		int topY = baseline - halfSize;
		int bottomY = baseline + height + halfSize - 1;
		int rightX = leftX + height + 2 * halfSize - 1;
		this.graphics.drawLine(leftX, topY, rightX, bottomY);
		this.graphics.drawLine(leftX, bottomY, rightX, topY);
	}

	/**
	 * Dispatches a relation sign by identity of n to the matching helper below, and nodes not
	 * listed draw nothing; labelTilde and labelApproach share drawTilde, which reads n itself.
	 */
	@Override
	public void drawText(MathNode n, int leftX, int baseline, int width, int ascent, int descent, int styleIndex) {
		if (n == LabelKeys.labelEqual) {
			drawEquals(leftX, baseline, width, ascent, descent, styleIndex);
		} else if (n == LabelKeys.labelEquiv) {
			drawEquiv(leftX, baseline, width, ascent, descent, styleIndex);
		} else if (n == LabelKeys.labelDifferent) {
			drawNotEqual(leftX, baseline, width, ascent, descent, styleIndex);
		} else if (n == LabelKeys.labelLess) {
			drawLess(leftX, baseline, width, ascent, descent, styleIndex);
		} else if (n == LabelKeys.labelLessOrEqual) {
			drawLessOrEqual(leftX, baseline, width, ascent, descent, styleIndex);
		} else if (n == LabelKeys.labelGreater) {
			drawGreater(leftX, baseline, width, ascent, descent, styleIndex);
		} else if (n == LabelKeys.labelGreaterOrEqual) {
			drawGreaterOrEqual(leftX, baseline, width, ascent, descent, styleIndex);
		} else if (n == LabelKeys.labelTilde || n == LabelKeys.labelApproach) {
			drawTilde(n, leftX, baseline, width, ascent, descent, styleIndex);
		}
	}

	/**
	 * Draws a double-shafted arrow: two horizontals bar pixels above and below the baseline, with
	 * a chevron at the left end unless n is labelImplies and at the right end unless n is
	 * labelImpliedBy. Each end with a chevron is pulled in by w, a third of the width or a sixth
	 * for labelEquivalent, and the chevron tip reaches bar pixels past it. Example: width 30 with
	 * both heads gives w 10 and shafts from leftX + 10 to leftX + 20.
	 */
	@Override
	public void drawSubscript(MathNode n, int leftX, int baseline, int width, int ascent, int descent, int styleIndex) {
		int w = width/3;
		if (n == LabelKeys.labelEquivalent) w = width/6;
		int xLeft = leftX;
		int xRight = leftX + width;
		if (n != LabelKeys.labelImplies) {
			xLeft += w;
		}
		if (n != LabelKeys.labelImpliedBy) {
			xRight -= w;
		}
		int bar = StyleCodes.scaleBy(styleIndex, 3);
		this.graphics.drawLine(xLeft, baseline - bar, xRight, baseline - bar);
		this.graphics.drawLine(xLeft, baseline + bar, xRight, baseline + bar);
		if (n != LabelKeys.labelImplies) {
			this.graphics.drawLine(xLeft - bar, baseline, xLeft + bar + 1, baseline - bar - bar - 1);
			this.graphics.drawLine(xLeft - bar, baseline, xLeft + bar + 1, baseline + bar + bar + 1);
		}
		if (n != LabelKeys.labelImpliedBy) {
			this.graphics.drawLine(xRight - bar - 1, baseline - bar - bar - 1, xRight + bar, baseline);
			this.graphics.drawLine(xRight - bar - 1, baseline + bar + bar + 1, xRight + bar, baseline);
		}
	}

	/**
	 * Draws the two diagonals of the box corner to corner; when AppConfig.isWrapped is set neither
	 * antialiasing nor the weight stroke is applied, so the current hints and stroke are used.
	 */
	@Override
	public void drawSuperscript(MathNode n, int leftX, int baseline, int width, int ascent, int descent, float weight) {
		if (!AppConfig.isWrapped) {
			((Graphics2D)this.graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)this.graphics).setStroke(new BasicStroke(weight));
		}
		this.graphics.drawLine(leftX, baseline + descent, leftX + width, baseline - ascent);
		this.graphics.drawLine(leftX, baseline - ascent, leftX + width, baseline + descent);
	}

	/**
	 * Draws a bar then a left-pointing triangle: the bar is size2 (a sixth of size rounded up)
	 * wide and 2 * (size / 3) tall, the triangle's tip touches the bar at (x + size2, y) and its
	 * base stands at x + size. Example: size 12 gives size2 2, a bar from y - 4 to y + 4 and the
	 * base at x + 12.
	 */
	private void drawPreviousKey(int x, int y, int size) {
		int size2 = (size + 5) / 6;
		int x2 = x + size2;
		int x3 = x + size;
		int y1 = y - size / 3;
		this.graphics.drawRect(x, y1, size2, 2 * (y - y1));
		this.graphics.drawLine(x2, y, x3, y - (y - y1));
		this.graphics.drawLine(x2, y, x3, y + (y - y1));
		this.graphics.drawLine(x3, y - (y - y1), x3, y + (y - y1));
	}

	/**
	 * Mirror of drawPreviousKey: the triangle's base stands at x, its tip reaches x + size - size2
	 * on y, and the bar fills the last size2 pixels.
	 */
	private void drawNextKey(int x, int y, int size) {
		int size2 = (size + 5) / 6;
		int x4 = x + size;
		int y1 = y - size / 3;
		this.graphics.drawRect(x4 - size2, y1, size2, 2 * (y - y1));
		this.graphics.drawLine(x, y - (y - y1), x4 - size2, y);
		this.graphics.drawLine(x, y + (y - y1), x4 - size2, y);
		this.graphics.drawLine(x, y - (y - y1), x, y + (y - y1));
	}

	/**
	 * Stacks n upward-pointing triangles, each size wide and size4 tall with the apex at x + size
	 * / 2. One triangle is two thirds of size tall and is shifted to centre on y; two are half of
	 * size each and touch, the lower apex on y. Example: size 12 and n 1 give size4 8 and a
	 * triangle from y - 4 to y + 4; n 2 gives size4 6 and triangles at y - 6..y and y..y + 6.
	 */
	private void drawScrollUp(int n, int x, int y, int size) {
		int nn = size / 2;
		int size4 = n == 1 ? size * 2 / 3 : size / 2;
		y -= size4;
		if (n == 1) y += size4 / 2;
		for (int i = 0; i < n; i++) {
			this.graphics.drawLine(x + nn, y, x, y + size4);
			this.graphics.drawLine(x, y + size4, x + size, y + size4);
			this.graphics.drawLine(x + size, y + size4, x + nn, y);
			y += size4;
		}
	}

	/**
	 * Same layout as drawScrollUp with each triangle flipped: its flat side is at the current y
	 * and its apex size4 lower.
	 */
	private void drawScrollDown(int n, int x, int y, int size) {
		int nn = size / 2;
		int size4 = n == 1 ? size * 2 / 3 : size / 2;
		y -= size4;
		if (n == 1) y += size4 / 2;
		for (int i = 0; i < n; i++) {
			this.graphics.drawLine(x, y, x + nn, y + size4);
			this.graphics.drawLine(x + nn, y + size4, x + size, y);
			this.graphics.drawLine(x + size, y, x, y);
			y += size4;
		}
	}

	/**
	 * Draws a horizontal line size long on y with two small X marks on it, centred nn pixels
	 * either side of the midpoint and reaching a pixels each way. Example: size 12 gives nn 3 and
	 * a 2, so the marks sit at x + 3 and x + 9.
	 */
	private void drawKillLine(int x, int y, int size) {
		int xx = x + size / 2;
		int nn = (size + 2) / 4;
		int a = 2 * nn / 3;
		this.graphics.drawLine(x, y, x + size, y);
		int xx1 = xx - nn;
		this.graphics.drawLine(xx1 - a, y - a, xx1 + a, y + a);
		this.graphics.drawLine(xx1 - a, y + a, xx1 + a, y - a);
		xx1 = xx + nn;
		this.graphics.drawLine(xx1 - a, y - a, xx1 + a, y + a);
		this.graphics.drawLine(xx1 - a, y + a, xx1 + a, y - a);
	}

	/**
	 * Draws a key outline pointing left, its tip at (x, y), slanted edges to x + s at y - s and y
	 * + s and a flat body to x + 3s, with an X of half-size 2s / 3 centred at x + 2s; s is a third
	 * of size rounded to nearest. Example: size 12 gives s 4, the body end at x + 12 and the X
	 * centred at x + 8.
	 */
	private void drawBackspaceKey(int x, int y, int size) {
		int s = (size + 1) / 3;
		int size2 = 3 * s;
		int x3 = x + s;
		int x4 = x3 + 2 * s;
		int y1 = y - s;
		int y2 = y + s;
		this.graphics.drawLine(x, y, x3, y1);
		this.graphics.drawLine(x, y, x3, y2);
		this.graphics.drawLine(x3, y1, x4, y1);
		this.graphics.drawLine(x3, y2, x4, y2);
		this.graphics.drawLine(x4, y1, x4, y2);
		x3 += s;
		int a = 2 * s / 3;
		this.graphics.drawLine(x3 - a, y - a, x3 + a, y + a);
		this.graphics.drawLine(x3 - a, y + a, x3 + a, y - a);
	}

	/**
	 * Mirror of drawBackspaceKey: flat end at x, tip at (x + 3s, y) and the X centred at x + s.
	 * Example: size 12 gives s 4, the tip at x + 12 and the X at x + 4.
	 */
	private void drawDeleteKey(int x, int y, int size) {
		int s = (size + 1) / 3;
		int size2 = 3 * s;
		int x3 = x + 2 * s;
		int x4 = x3 + s;
		int y1 = y - s;
		int y2 = y + s;
		this.graphics.drawLine(x4, y, x3, y1);
		this.graphics.drawLine(x4, y, x3, y2);
		this.graphics.drawLine(x3, y1, x, y1);
		this.graphics.drawLine(x3, y2, x, y2);
		this.graphics.drawLine(x, y1, x, y2);
		x += size2 / 3;
		int a = 2 * s / 3;
		this.graphics.drawLine(x - a, y - a, x + a, y + a);
		this.graphics.drawLine(x - a, y + a, x + a, y - a);
	}

	/**
	 * Draws arrow and key glyphs for n, matched partly by identity with LabelKeys constants and
	 * partly by the trimmed text of n. Key and scroll glyphs return right after drawing; the other
	 * arrows share one shaft from leftX to leftX + width, flat or, for labelUp and labelDown,
	 * diagonal, to which heads, end bars and small plus or minus signs are added. width also sets
	 * the span of the vertical arrows and the size of the key glyphs.
	 */
	@Override
	public void drawScaledText(MathNode n, int leftX, int baseline, int width, float weight, float weightV, int styleIndex) {
		String scrollGlyph = MathNode.toTrimmedString(n);
		// Two stacked arrows drawn by recursion, labelRight offset pixels above the baseline and
		// labelLeft the same distance below. Example: if the scaled 5 is 5, size6 is 3 and offset
		// is 3 + 2 = 5.
		if (scrollGlyph.equals("doublefleche")) {
			int size5 = StyleCodes.scaleBy(styleIndex, 5);
			int size6 = (size5 + 1) / 2;
			int offset = size6 + (size6 + 1) / 2;
			drawScaledText(LabelKeys.labelRight, leftX, baseline - offset, width, weight, weightV, styleIndex);
			drawScaledText(LabelKeys.labelLeft, leftX, baseline + offset, width, weight, weightV, styleIndex);
			return;
		}
		// The stroke is set before any branch, so the key and scroll glyphs below use it too; only
		// the diagonal arrows get antialiasing and the weightV width.
		if (n == LabelKeys.labelUp || n == LabelKeys.labelDown)
		{
			((Graphics2D)this.graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)this.graphics).setStroke(new BasicStroke(weightV));
		}
		else ((Graphics2D)this.graphics).setStroke(new BasicStroke(weight));
		
		if (n == LabelKeys.labelBackspace)
		{
			drawBackspaceKey(leftX, baseline, width);
			return;
		}
		if (n == LabelKeys.labelDeleteKey)
		{
			drawDeleteKey(leftX, baseline, width);
			return;
		}
		if (n == LabelKeys.labelKillLine)
		{
			drawKillLine(leftX, baseline, width);
			return;
		}
		if (n == LabelKeys.labelPrevious)
		{
			drawPreviousKey(leftX, baseline, width);
			return;
		}
		if (n == LabelKeys.labelNext)
		{
			drawNextKey(leftX, baseline, width);
			return;
		}
		if (scrollGlyph.equals("scrollup"))
		{
			drawScrollUp(1, leftX, baseline, width);
			return;
		}
		if (scrollGlyph.equals("scrollup2"))
		{
			drawScrollUp(2, leftX, baseline, width);
			return;
		}
		if (scrollGlyph.equals("scrolldown"))
		{
			drawScrollDown(1, leftX, baseline, width);
			return;
		}
		if (scrollGlyph.equals("scrolldown2"))
		{
			drawScrollDown(2, leftX, baseline, width);
			return;
		}
		// These two trimmed names are mapped onto the nullary right and left arrows, and nullary0
		// then adds a short vertical bar across the head's tip.
		boolean nullary0 = false;
		if (scrollGlyph.equals("droite0B"))
		{
			n = LabelKeys.labelRightNullary;
			nullary0 = true;
		}
		else if (scrollGlyph.equals("gauche0B"))
		{
			n = LabelKeys.labelLeftNullary;
			nullary0 = true;
		}
		// size is the length of each arrowhead arm, drawn at 45 degrees, and also sets the size
		// and spacing of the attached signs and bars.
		int size = StyleCodes.scaleBy(styleIndex, 5);
		// Moving these arrows left by size leaves room for the sign drawn 2 * size to the right of
		// their shaft.
		if (n == LabelKeys.labelTopBottomMinus || n == LabelKeys.labelTopBottomPlus)
		{
			leftX -= size;
		}
		// These arrows carry a bar or sign rising above the shaft, so the shaft is lowered by
		// size.
		if (n == LabelKeys.labelLeftBar2 || n == LabelKeys.labelLeftBar2Plus
			|| n == LabelKeys.labelLeftRightPlus || n == LabelKeys.labelLeftRightMinus)
		{
			baseline += size;
		}
		int leftX2 = leftX + width;
		int y1 = baseline;
		int y2 = baseline;
		// w2 is half the width rounded up; vertical and diagonal arrows use 2 * w2 as their
		// vertical span centred on the baseline. Example: width 20 gives w2 10, so a vertical
		// shaft runs from baseline - 10 to baseline + 10.
		int w2 = (width + 1) / 2;
		int size2 = 2 * w2;
		// vertical arrows
		if (n == LabelKeys.labelTopNullary || n == LabelKeys.labelBottomNullary
			|| n == LabelKeys.labelTopBottomMinus || n == LabelKeys.labelTopBottomPlus)
		{
			// The top head is drawn unless the node is labelBottomNullary and the bottom head
			// unless it is labelTopNullary, so both top-bottom variants get two heads.
			int xC = leftX + w2;
			int yN = baseline - w2;
			int yS = baseline + w2;
			this.graphics.drawLine(xC, yN, xC, yS);
			if (n != LabelKeys.labelBottomNullary) {
				this.graphics.drawLine(xC, yN, xC + size, yN + size);
				this.graphics.drawLine(xC, yN, xC - size, yN + size);
			}
			if (n != LabelKeys.labelTopNullary) {
				this.graphics.drawLine(xC, yS, xC + size, yS - size);
				this.graphics.drawLine(xC, yS, xC - size, yS - size);
			}
			// The minus variant draws only the horizontal stroke of the sign; the plus variant
			// adds the vertical one.
			if (n == LabelKeys.labelTopBottomMinus || n == LabelKeys.labelTopBottomPlus) {
				xC += 2 * size;
				if (n != LabelKeys.labelTopBottomMinus) {
					this.graphics.drawLine(xC, baseline - size, xC, baseline + size);
				}
				this.graphics.drawLine(xC - size, baseline, xC + size, baseline);
			}
			return;
		}
		// labelUp runs the shaft from lower left to upper right and labelDown from upper left to
		// lower right; every other arrow keeps y1 = y2 = baseline and a flat shaft.
		if (n == LabelKeys.labelUp)
		{
			y1 = baseline + w2;
			y2 = baseline - w2;
		}
		if (n == LabelKeys.labelDown)
		{
			y1 = baseline - w2;
			y2 = baseline + w2;
		}
		this.graphics.drawLine(leftX, y1, leftX2, y2);
		// labelRightBar gets a vertical bar 2 * size tall at the tail end.
		if (n == LabelKeys.labelRightBar)
		{
			this.graphics.drawLine(leftX, baseline - size, leftX, baseline + size);
		}
		// A bar at the right end rising 3 * size / 2 from the shaft.
		if (n == LabelKeys.labelLeftBar2 || n == LabelKeys.labelLeftBar2Plus)
		{
			this.graphics.drawLine(leftX2, baseline - 3 * size / 2, leftX2, baseline);
		}
		// The sign sits above the middle of the shaft, w2 / 2 + size over the baseline;
		// labelLeftBar2Plus moves it size / 2 right and the minus variant leaves out the vertical
		// stroke.
		if (n == LabelKeys.labelLeftBar2Plus || n == LabelKeys.labelLeftRightPlus || n == LabelKeys.labelLeftRightMinus)
		{
			int xC = leftX + w2;
			int yN = baseline - w2 / 2 - size;
			if (n == LabelKeys.labelLeftBar2Plus) xC += size / 2;
			if (n != LabelKeys.labelLeftRightMinus)
			{
				this.graphics.drawLine(xC, yN - size, xC, yN + size);
			}
			this.graphics.drawLine(xC - size, yN, xC + size, yN);
		}
		// Left-end head with arms back to leftX + size, size above and below; the double-headed
		// nodes listed here also match the right-end test below.
		if (n == LabelKeys.labelLeft || n == LabelKeys.labelLeftNullary || n == LabelKeys.labelLeftBar2 || n == LabelKeys.labelLeftBar2Plus
			|| n == LabelKeys.labelLeftRight || n == LabelKeys.labelLeftRightPlus || n == LabelKeys.labelLeftRightMinus)
		{
			this.graphics.drawLine(leftX, baseline, leftX + size, baseline - size);
			this.graphics.drawLine(leftX, baseline, leftX + size, baseline + size);
			if (nullary0)
			{
				this.graphics.drawLine(leftX, baseline - size, leftX, baseline + size);
			}
		}
		if (n == LabelKeys.labelRightBar || n == LabelKeys.labelRight || n == LabelKeys.labelRightNullary
			|| n == LabelKeys.labelLeftRight || n == LabelKeys.labelLeftRightPlus || n == LabelKeys.labelLeftRightMinus)
		{
			this.graphics.drawLine(leftX2, baseline, leftX2 - size, baseline - size);
			this.graphics.drawLine(leftX2, baseline, leftX2 - size, baseline + size);
			if (nullary0)
			{
				this.graphics.drawLine(leftX2, baseline - size, leftX2, baseline + size);
			}
		}
		// From here size is doubled, and the head of a diagonal arrow is a corner at its tip: a
		// horizontal arm pointing back left and a vertical arm pointing into the box, down for
		// labelUp and up for labelDown.
		size += size;
		if (n == LabelKeys.labelUp || n == LabelKeys.labelDown)
		{
			this.graphics.drawLine(leftX2, y2, leftX2 - size, y2);
			if (n == LabelKeys.labelDown)
			{
				y2 -= size;
			}
			this.graphics.drawLine(leftX2, y2, leftX2, y2 + size);
		}
	}

	/**
	 * Rounds half up through Math.round, then narrows to int.
	 */
	private static int roundToInt(double d) {
		return (int)Math.round(d);
	}

	/**
	 * Draws a wave crossing the baseline at leftX, leftX + width / 2 and leftX + width: an upper
	 * arc over the left half and a lower arc under the right half. Each arc is a 150-degree piece
	 * (180 - 2 * angle) of a circle of radius hyp = (width / 4) / cos 15 degrees whose centre sits
	 * dy1 = hyp * sin 15 degrees off the line, so both ends land on it. labelApproach draws two
	 * such waves, dy above and below the baseline.
	 */
	public void drawTilde(MathNode n, int leftX, int baseline, int width, int ascent, int descent, int styleIndex) {
		int nah = 1;
		int dy = 0;
		int angle = 15;
		double a = angle * Math.PI / 180;
		double quarter = width / 4.0;
		double hyp = quarter / Math.cos(a);
		double dy1 = hyp * Math.sin(a);
		int r2 = roundToInt(2 * hyp);
		if (n == LabelKeys.labelApproach) {
			nah = 2;
			dy = roundToInt(hyp - dy1);
		}
		// Example: width 20 gives quarter 5, hyp about 5.18, dy1 about 1.34, r2 10, and for
		// labelApproach dy = round(3.84) = 4, so the waves sit at baseline - 4 and baseline + 4.
		for (int i = 1; i <= nah; i++) {
			int yi = i == 1 ? baseline - dy : baseline + dy;
			this.graphics.drawArc(leftX + roundToInt(quarter - hyp), yi - roundToInt(hyp - dy1), r2, r2, 180 - angle, -180 + 2 * angle);
			this.graphics.drawArc(leftX + roundToInt(3.0 * quarter - hyp), yi - roundToInt(hyp + dy1), r2, r2, -180 + angle, 180 - 2 * angle);
		}
	}

	/**
	 * Two rules w apart, the upper one w / 2 above the baseline. Example: w 5 puts them at
	 * baseline - 2 and baseline + 3.
	 */
	public void drawEquals(int leftX, int baseline, int width, int ascent, int descent, int styleIndex) {
		int w = StyleCodes.scaleBy(styleIndex, 5);
		int ylow = baseline - w / 2;
		this.graphics.drawLine(leftX, ylow, leftX + width, ylow);
		ylow += w;
		this.graphics.drawLine(leftX, ylow, leftX + width, ylow);
	}

	/**
	 * Three rules w apart centred on the baseline, at baseline - w, baseline and baseline + w.
	 */
	public void drawEquiv(int x, int baseline, int width, int ascent, int descent, int styleIndex) {
		int w = StyleCodes.scaleBy(styleIndex, 5);
		int ylow = baseline - w;
		this.graphics.drawLine(x, ylow, x + width, ylow);
		this.graphics.drawLine(x, baseline, x + width, baseline);
		ylow += 2 * w;
		this.graphics.drawLine(x, ylow, x + width, ylow);
	}

	/**
	 * Adds a slash across the equals sign through its horizontal middle, running d pixels left,
	 * right, up and down from the centre and lowered one pixel, with d the scaled 7.
	 */
	public void drawNotEqual(int x, int y, int width, int ascent, int descent, int styleIndex) {
		drawEquals(x, y, width, ascent, descent, styleIndex);
		int x1 = x + width / 2;
		int d = StyleCodes.scaleBy(styleIndex, 7);
		this.graphics.drawLine(x1 - d, y + d + 1, x1 + d, y - d + 1);
	}

	/**
	 * The point is at (x, y) and the arms reach x + width, w above and below.
	 */
	public void drawLess(int x, int y, int width, int ascent, int descent, int styleIndex) {
		int w = StyleCodes.scaleBy(styleIndex, 6);
		this.graphics.drawLine(x, y, x + width, y - w);
		this.graphics.drawLine(x, y, x + width, y + w);
	}

	/**
	 * The third line runs parallel to the lower arm, w2 lower.
	 */
	public void drawLessOrEqual(int x, int y, int width, int ascent, int descent, int styleIndex) {
		int w = StyleCodes.scaleBy(styleIndex, 6);
		int w2 = StyleCodes.scaleBy(styleIndex, 5);
		this.graphics.drawLine(x, y, x + width, y - w);
		this.graphics.drawLine(x, y, x + width, y + w);
		this.graphics.drawLine(x, y + w2, x + width, y + w + w2);
	}

	/**
	 * Mirror of drawLess with the point at x + width.
	 */
	public void drawGreater(int x, int y, int width, int ascent, int descent, int styleIndex) {
		int w = StyleCodes.scaleBy(styleIndex, 6);
		this.graphics.drawLine(x, y - w, x + width, y);
		this.graphics.drawLine(x, y + w, x + width, y);
	}

	/**
	 * The third line is parallel to the lower arm, which rises from (x, y + w) to the point,
	 * shifted w2 down.
	 */
	public void drawGreaterOrEqual(int x, int y, int width, int ascent, int descent, int styleIndex) {
		int w = StyleCodes.scaleBy(styleIndex, 6);
		int w2 = StyleCodes.scaleBy(styleIndex, 5);
	    this.graphics.drawLine(x, y - w, x + width, y);
	    this.graphics.drawLine(x, y + w, x + width, y);
		this.graphics.drawLine(x, y + w + w2, x + width, y + w2);
	}

	/**
	 * Draws a left-bulging arc spanning the box's height, red when n is labelOpening. With
	 * half-height h = descent2, angle = 2 * atan(width / h) is the arc's half-angle and rayon = h
	 * / sin(angle) the radius whose chord of length 2h bulges by width; the circle's leftmost
	 * point is placed at (x0, y0), the box's vertical middle. Example: ascent 12, descent 4, width
	 * 2 give h 8, angle about 28 degrees, radius 17 and y0 = baseline - 4.
	 */
	@Override
	public void drawTagged(int leftX, int baseline, int width, int ascent, int descent, MathNode n) {
		Color savedColor = this.graphics.getColor();
		int descent2 = (ascent + descent) / 2;
		// the arc is kept narrow relative to its height
		if (3 * width > descent2) {
			width = (descent2 + 2) / 3;
		} 
		int x0 = leftX + 1;
		int y0 = baseline - ascent + descent2;
		double angle = 2 * Math.atan((double)width / (double)descent2);
		double rayon = (descent2 / Math.sin(angle));
		int angle0 = (int) (angle * 180 / Math.PI);
		int rayoni = (int) rayon;
		boolean labelOpening = n == LabelKeys.labelOpening;
		if (labelOpening) this.graphics.setColor(Color.RED);
		this.graphics.drawArc(x0, y0 - rayoni, 2 * rayoni, 2 * rayoni, 180 - angle0, 2 * angle0);
		if (labelOpening) this.graphics.setColor(savedColor);
	}

	/**
	 * Mirror of drawTagged: the circle's rightmost point is at leftX + width - 1 so the arc bulges
	 * right, and it is red when n is labelClosing.
	 */
	@Override
	public void drawOperand(int leftX, int baseline, int width, int ascent, int descent, MathNode n) {
		Color savedColor = this.graphics.getColor();
		int descent2 = (ascent + descent) / 2;
		// the arc is kept narrow relative to its height
		if (3 * width > descent2) {
			width = (descent2 + 2) / 3;
		} 
		int x0 = leftX + width - 1;
		int y0 = baseline - ascent + descent2;
		double angle = 2 * Math.atan((double)width / (double)descent2);
		double rayon = (descent2 / Math.sin(angle));
		int angle0 = (int) (angle * 180 / Math.PI);
		int rayoni = (int) rayon;
		boolean labelClosing = n == LabelKeys.labelClosing;
		if (labelClosing) this.graphics.setColor(Color.RED);
		this.graphics.drawArc(x0 - 2 * rayoni, y0 - rayoni, 2 * rayoni, 2 * rayoni, angle0, -2 * angle0);
		if (labelClosing) this.graphics.setColor(savedColor);
	}

	/**
	 * Draws a square-bracket shape: a vertical at leftX + x0 and horizontals from it to leftX + 1
	 * + width - height, the top one left out when n's left child is labelFloor and the bottom one
	 * when it is labelCeil. Example: width 12 and weight 1 give height 1, x0 = 6 - 1 - 0 = 5 and
	 * horizontals ending at leftX + 12.
	 */
	@Override
	public void drawBoxed(MathNode n, int leftX, int baseline, int width, int ascent, int descent, float weight) {
		int height = Math.max(Math.round(weight), 1);
		int x0 = width / 2 - height - height / 2 ;
		this.graphics.drawLine(leftX + x0, baseline - ascent + 1, leftX + x0, baseline + descent - 1);
		if (n.getLeft() != LabelKeys.labelFloor) this.graphics.drawLine(leftX + x0, baseline - ascent + 1, leftX + 1 + width - height, baseline - ascent + 1);
		if (n.getLeft() != LabelKeys.labelCeil) this.graphics.drawLine(leftX + x0, baseline + descent - 1, leftX + 1 + width - height, baseline + descent - 1);
	}

	/**
	 * Opposite bracket: the vertical is at leftX + width - 2 * height and the horizontals run from
	 * leftX to it, with the same floor and ceiling omissions.
	 */
	@Override
	public void drawFramed(MathNode n, int leftX, int baseline, int width, int ascent, int descent, float weight) {
		int height = Math.max(Math.round(weight), 1);
		int x0 = width - 2 * height;
		this.graphics.drawLine(leftX + x0, baseline - ascent + 1, leftX + x0, baseline + descent - 1);
		if (n.getLeft() != LabelKeys.labelFloor) this.graphics.drawLine(leftX, baseline - ascent + 1, leftX + x0, baseline - ascent + 1);
		if (n.getLeft() != LabelKeys.labelCeil) this.graphics.drawLine(leftX, baseline + descent - 1, leftX + x0, baseline + descent - 1);
	}

	/**
	 * Draws a horizontal bar, blue when n's left child has a labelAnswer attribute and dashed when
	 * hz is set, restoring colour and stroke afterwards. For a multiplicative operator the ends
	 * come from n's left and right attributes, which drawSimpleOperator stores, instead of the
	 * box.
	 */
	@Override
	public void drawOperator(boolean hz, MathNode n, int leftX, int baseline, int width, int ascent, int descent, boolean g_top, boolean g_bottom) {
		Color savedColor = this.graphics.getColor();
		Stroke savedStroke = ((Graphics2D)this.graphics).getStroke();
		if (hz) ((Graphics2D)this.graphics).setStroke(dashedStroke); // dessin en pointille de la barre
		int x1 = leftX;
		int x2 = leftX + width;
		int y = baseline;
		if (FormulaParser.isMultiplicativeOperator(n)) {
			x1 = MathNode.getAttributeInt(n, LabelKeys.labelLeft);
			x2 = MathNode.getAttributeInt(n, LabelKeys.labelRight);
			// g_top takes y from the top attribute and clears yBarreHz first, so the value handed
			// to Cell.append2 below starts from null; g_bottom is tested second and wins when both
			// are set.
			if (g_top) {
				y = MathNode.getAttributeInt(n, LabelKeys.labelTop);
				MathNode.setAttribute(n, null, "yBarreHz");
			}
			if (g_bottom) {
				y = MathNode.getAttributeInt(n, LabelKeys.labelBottom);
			}
			// Each call stores on n the result of Cell.append2 on the current yBarreHz value and
			// the interned y.
			MathNode pY = CachedNumber.intern(y);
			MathNode.setAttribute(n, Cell.append2(MathNode.getAttributeNode(n, "yBarreHz"), pY), "yBarreHz");
		}
        MathNode ans = MathNode.getAttributeNode(n.getLeft(), LabelKeys.labelAnswer);
		boolean savedColor0 = ans != null;
		if (savedColor0) this.graphics.setColor(Color.blue);
		this.graphics.drawLine(x1, y, x2, y);
		if (savedColor0) this.graphics.setColor(savedColor);
		if (hz) ((Graphics2D)this.graphics).setStroke(savedStroke);
	}

	/**
	 * Draws a vertical bar through the box's horizontal centre xM, blue and dashed under the same
	 * rules as drawOperator. For a multiplicative operator, a bar finding the left attribute still
	 * CachedNumber.sentinelD stores xM as left and clears xBarreVert, every bar overwrites right
	 * with its own xM, and top and bottom are stored once then reused, so later bars take the
	 * first bar's vertical extent. Example: bars at xM 40, 60 and 80 leave left 40 and right 80.
	 */
	@Override
	public void drawSimpleOperator(boolean vt, MathNode n, int leftX, int baseline, int width, int ascent, int descent) {
		Color savedColor = this.graphics.getColor();
		Stroke savedStroke = ((Graphics2D)this.graphics).getStroke();
		if (vt) ((Graphics2D)this.graphics).setStroke(dashedStroke); // dessin en pointille de la barre
		int xM = leftX + width / 2;
		int xMi = xM;
		MathNode xMi1 = CachedNumber.intern(xMi);
		int yN = baseline - ascent + 1;
		int yS = baseline + descent - 1;
		if (FormulaParser.isMultiplicativeOperator(n)) {
			int xLeft = MathNode.getAttributeInt(n, LabelKeys.labelLeft);
			if (xLeft == CachedNumber.sentinelD) {
				MathNode.setAttribute(n, xMi1, LabelKeys.labelLeft);
				MathNode.setAttribute(n, null, "xBarreVert");
			}
			MathNode pXM = xMi1;
			MathNode.setAttribute(n, Cell.append2(MathNode.getAttributeNode(n, "xBarreVert"), pXM), "xBarreVert");
			MathNode.setAttribute(n, xMi1, LabelKeys.labelRight);
			int top = MathNode.getAttributeInt(n, LabelKeys.labelTop);
			if (top == CachedNumber.sentinelD) {
				MathNode.setAttribute(n, CachedNumber.intern(yN), LabelKeys.labelTop);
			} else {
				yN = top;
			}
			int bottom = MathNode.getAttributeInt(n, LabelKeys.labelBottom);
			if (bottom == CachedNumber.sentinelD) {
				MathNode.setAttribute(n, CachedNumber.intern(yS), LabelKeys.labelBottom);
			} else {
				yS = bottom;
			}
		}
        MathNode ans = MathNode.getAttributeNode(n.getLeft(), LabelKeys.labelAnswer);
		boolean savedColor0 = ans != null;
		if (savedColor0) this.graphics.setColor(Color.blue);
		this.graphics.drawLine(xM, yN, xM, yS);
		if (savedColor0) this.graphics.setColor(savedColor);
		if (vt) ((Graphics2D)this.graphics).setStroke(savedStroke);
	}

	/**
	 * Two verticals spanning the inset box, at leftX and at leftX + width - height, kept at least
	 * 2 pixels apart for narrow boxes or heavy weights.
	 */
	@Override
	public void drawPlaceholder(int leftX, int baseline, int width, int ascent, int descent, float weight) {
		int height = Math.max(Math.round(weight), 1);
		this.graphics.drawLine(leftX, baseline - ascent + 1, leftX, baseline + descent - 1);
		int leftX2 = leftX + Math.max(width - height, 2);
		this.graphics.drawLine(leftX2, baseline - ascent + 1, leftX2, baseline + descent - 1);
	}

	@Override
	public void drawCursor(int leftX, int baseline, int width, int ascent, int descent) {
		this.graphics.drawLine(leftX, baseline, leftX + width, baseline);
	}

	/**
	 * A baseline line ending in an arrowhead at leftX + width whose arms run back ascent pixels at
	 * 45 degrees, above and below.
	 */
	@Override
	public void drawSlot(int leftX, int baseline, int width, int ascent, int descent) {
		this.graphics.drawLine(leftX, baseline, leftX + width, baseline);
		this.graphics.drawLine(leftX + width, baseline, leftX + width - ascent, baseline - ascent);
		this.graphics.drawLine(leftX + width, baseline, leftX + width - ascent, baseline + ascent);
	}

	/**
	 * A peak at the horizontal middle, ascent above the baseline, with feet one pixel above the
	 * baseline at both edges.
	 */
	@Override
	public void drawMarker(int leftX, int baseline, int width, int ascent, int descent) {
		this.graphics.drawLine(leftX, baseline - 1, leftX + width / 2, baseline - ascent);
		this.graphics.drawLine(leftX + width / 2, baseline - ascent, leftX + width, baseline - 1);
	}


	/**
	 * A circle of diameter 1.5 * ascent centred at the box's middle on the baseline, outlined for
	 * labelTemporary and filled for any other node. Example: ascent 10 gives diameter 15.
	 */
	@Override
	public void drawNamed(int leftX, int baseline, int width, int ascent, int descent, MathNode n) {
		int size = ascent * 3 / 2;
		if (n == LabelKeys.labelTemporary) {
			this.graphics.drawOval(leftX + width / 2 - size / 2, baseline - size / 2, size, size);
		} else {
			this.graphics.fillOval(leftX + width / 2 - size / 2, baseline - size / 2, size, size);
		}
	}

	/**
	 * Draws a check-mark stroke with a top bar extended by extra pixels, and returns yNi, the
	 * bar's y. xNO splits the width w in proportion to the two drops, yS - yN and yS - yNi, which
	 * gives both strokes slopes of equal magnitude. Example: aire 20, d 4, y 100, a scaled 4 of 4
	 * and w 10 give yN 92, yS 102, yNi 82 and xNO = x + 10 * 10 / 30 = x + 3.
	 */
	@Override
	public int measureSpan(int x, int y, int aire, int d, int extra, int thickness, int styleIndex) {
		int H0 = aire + d;
		int size = StyleCodes.scaleBy(styleIndex, 4);
		int w = StyleAttrs.scaleTenth(H0);
		int yN = y + d - H0 / 2;
		int yS = y + d - 2;
		int yNi = y - aire + size / 2;
		int xNO = x + w * (yS - yN) / (yS - yNi + yS - yN);
		this.graphics.drawLine(x, yN, xNO, yS);
		this.graphics.drawLine(xNO, yS, x + w, yNi);
		this.graphics.drawLine(x + w, yNi, x + w + extra, yNi);
		return yNi;
	}

	/**
	 * An ellipse inscribed in the box from baseline - ascent to baseline + descent.
	 */
	@Override
	public void drawGap(int x, int y, int width, int ascent, int descent) {
		this.graphics.drawOval(x, y - ascent, width, ascent + descent);
	}

	/**
	 * Outlines the box as a rounded rectangle, blue for labelCalcQ and magenta otherwise, with a
	 * corner arc of half of height + baseline; drawRoundRectMode is called with fill false, so
	 * nothing is filled.
	 */
	@Override
	public void drawLabel(MathNode n, int x, int y, int width, int height, int baseline) {
		int size = height + baseline;
		size /= 2;
		Color color;
		if (n == LabelKeys.labelCalcQ) {
			color = Color.blue;
		} else {
			color = Color.magenta;
		}
		drawRoundRectMode(false, color, null, x, y - height, width, baseline + height, size, size);
	}

	// mode 0: flat color, 1: vertical gradient, 2: diagonal gradient
	private static Paint paintFor(MathNode n, int gPaint0, int x, int y, int width, int height) {
		Paint gPaint = null;
		// Any mode other than 1 or 2 falls through to the flat colour.
		switch (gPaint0) {
			case 1:
				gPaint = verticalGradientFor(n, x, y, width, height);
				break;
			case 2:
				gPaint = diagonalGradientFor(n, x, y, width, height);
				break;
			case 0:
			default:
				gPaint = flatColorFor(n);
				break;
		}
		return gPaint;
	}
	
	/**
	 * Matches the five coloured button and link labels and labelWhiteButton by identity; every
	 * other node gets lightGray.
	 */
	public static Color flatColorFor(MathNode n) {
		if (n == LabelKeys.labelBlueLink) return paleBlue;
		if (n == LabelKeys.labelBlueButton) return teal;
		if (n == LabelKeys.labelYellowButton) return yellow;
		if (n == LabelKeys.labelGreenButton) return mint;
		if (n == LabelKeys.labelRedButton) return salmon;
		if (n == LabelKeys.labelWhiteButton) return Color.white;
		return lightGray;
	}

	/**
	 * Returns a gradient from c1 at y to c2 at y + height along the centre column for the five
	 * coloured labels, plain white for labelWhiteButton and transparentGray for any other node.
	 * width / 2 is integer division before the float add, so an odd width puts the column half a
	 * pixel left.
	 */
	private static Paint verticalGradientFor(MathNode n, int x, int y, int width, int height) {
		Color c1 = null;
		Color c2 = null;
		if (n == LabelKeys.labelBlueLink) { c1 = paleBlue; c2 = darkBlue; }
		else if (n == LabelKeys.labelBlueButton) { c1 = teal; c2 = navy; }
		else if (n == LabelKeys.labelYellowButton) { c1 = paleYellow; c2 = yellow; }
		else if (n == LabelKeys.labelGreenButton) { c1 = mint; c2 = darkGreen; }
		else if (n == LabelKeys.labelRedButton) { c1 = salmon; c2 = red; }
		else if (n == LabelKeys.labelWhiteButton) return Color.white;
		else return transparentGray;
		return new GradientPaint(((float)x) + width / 2, ((float)y), c1, ((float)x) + width / 2, ((float)y) + height, c2);
	}

	/**
	 * Returns a four-stop gradient, stops at 0, 0.2, 0.3 and 1, running from the top middle of the
	 * box to the middle of its right edge. Only labelGreenButton has four distinct colours; the
	 * other coloured labels repeat one colour and so fill flat, and white or unrecognised nodes
	 * get plain white or opaque grey. A zero width with a height below 2 makes start and end
	 * coincide, which LinearGradientPaint rejects with IllegalArgumentException.
	 */
	private static Paint diagonalGradientFor(MathNode n, int x, int y, int width, int height) {
		float[] positions = {0f, 0.2f, 0.3f, 1f};
		Color c1 = null;
		Color c2 = null;
		Color c3 = null;
		Color c4 = null;
		if (n == LabelKeys.labelBlueLink) { c1 = new Color(199, 245, 250); c2 = c1; c3 = c1; c4 = c1; }
		else if (n == LabelKeys.labelBlueButton) { c1 = new Color(150, 226, 233); c2 = c1; c3 = c1; c4 = c1; }
		else if (n == LabelKeys.labelYellowButton) { c1 = new Color(232, 228, 98); c2 = c1; c3 = c1; c4 = c1; }
		else if (n == LabelKeys.labelGreenButton) { c1 = new Color(53, 215, 150); c2 = new Color(0, 0, 0); c3 = new Color(150, 202, 150); c4 = new Color(160, 238, 199); }
		else if (n == LabelKeys.labelRedButton) { c1 = new Color(232, 89, 150); c2 = c1; c3 = c1; c4 = c1; }
		else if (n == LabelKeys.labelWhiteButton) return Color.white;
		else return new Color(220, 220, 220);
		Color[] colors = {c1, c2, c3, c4};
		return new LinearGradientPaint(((float)x) + width / 2, ((float)y), ((float)x) + width, ((float)y) + height / 2, positions, colors);
	}

	/**
	 * Fills a rounded rectangle with the vertical gradient chosen by the third element of n's
	 * right child, then outlines it in the incoming colour. The outline is skipped when the
	 * Cell.nth index 3 element is CachedNumber.emptyMarker, and a second outline inset by
	 * styleIndex is added unless it is CachedNumber.blankMarker.
	 */
	@Override
	public void drawDecorated(int x, int y, int width, int height, int profondeur, int styleIndex, MathNode n) {
		MathNode content = n.getRight();
		Color savedColor = this.graphics.getColor();
		MathNode pStyle = Cell.third(content);
        int gPaint0 = 1;
        Paint gPaint = paintFor(pStyle, gPaint0, x, y, width, height + profondeur);
        ((Graphics2D)this.graphics).setPaint(gPaint);
		// styleIndex is reused as the inner inset, capped at 2, and ten times it is the corner
		// arc. Example: if the scaled 4 is 4, the inset is min(2, 3) = 2 and the arc 20.
		styleIndex = Math.min(2, StyleCodes.scaleBy(styleIndex, 4) - 1);
		int styleIndex10 = 10 * styleIndex;
		this.graphics.fillRoundRect(x, y - height, width, height + profondeur, styleIndex10, styleIndex10);
		// setColor on a Graphics2D replaces the gradient paint, so the outlines are drawn in the
		// saved colour.
		this.graphics.setColor(savedColor);
		if (Cell.nth(content, 3) != CachedNumber.emptyMarker) {
			this.graphics.drawRoundRect(x, y - height, width, height + profondeur, styleIndex10, styleIndex10);
			if (Cell.nth(content, 3) != CachedNumber.blankMarker) {
				this.graphics.drawRoundRect(x + styleIndex, y - height + styleIndex, width - 2 * styleIndex, height + profondeur - 2 * styleIndex, styleIndex10, styleIndex10);
			}
		}
	}

	/**
	 * Fills the box with the labelBlueLink vertical gradient, restores the colour, which also
	 * drops the gradient, and underlines the box at y + baseline.
	 */
	@Override
	public void drawHighlight(int x, int y, int width, int height, int baseline) {
		Color savedColor = this.graphics.getColor();
		Paint gPaint = paintFor(LabelKeys.labelBlueLink, 1, x, y, width, height + baseline);
		((Graphics2D)this.graphics).setPaint(gPaint);
		this.graphics.fillRect(x, y - height, width, height + baseline);
		this.graphics.setColor(savedColor);
		this.graphics.drawLine(x, y + baseline, x + width, y + baseline);
	}

	/**
	 * Fills the box with a colour built from the first three integers of n; a non-Cell node draws
	 * nothing, and values outside 0..255 make the Color constructor throw
	 * IllegalArgumentException.
	 */
	@Override
	public void drawCaption(MathNode n, int x, int y, int width, int height, int baseline) {
		if (n instanceof Cell) {
			Color savedColor = this.graphics.getColor();
			((Graphics2D)this.graphics).setColor(new Color(Cell.carInt(n), Cell.secondInt(n), Cell.thirdInt(n)));
			this.graphics.fillRect(x, y - height, width, height + baseline);
			this.graphics.setColor(savedColor);
		}
	}

	/**
	 * Fills the box in grey (saturation 0, so the hue has no effect), outlines it in the incoming
	 * colour and writes n's labelTitle attribute plus a colon, the scaled 8 in from the left edge
	 * and i0 below y, in a text font sized from textSize and styleIndex.
	 */
	@Override
	public void drawCompound(int x, int y, int width, int height, int baseline, MathNode n, int styleIndex, int i0) {
		Color savedColor = this.graphics.getColor();
		this.graphics.setColor(Color.getHSBColor(171f / 360f, 0f, 0.52f));
		this.graphics.fillRect(x, y - height, width, height + baseline);
		this.graphics.setColor(savedColor);
		this.graphics.drawRect(x, y - height, width, height + baseline);
		String text = MathNode.getAttributeString(n, LabelKeys.labelTitle) + ":";
		int padding = styleIndex;
		padding = StyleCodes.scaleBy(padding, 8);
		this.graphics.setFont(FontCache.textFontOf(0, StyleCodes.percentOf(StyleAttrs.textSize, styleIndex)));
		this.graphics.drawString(text, x + padding, y + i0);
	}

	/**
	 * Draws the text of the first element of n's parent. For a SymbolBox with no such element it
	 * draws a plus through drawHatch for labelNullaryPlus, a bar through drawDot for
	 * labelNullaryMinus, and otherwise n's left delimiter text, moved right by the scaled 4 when
	 * longer than one character. SymbolBox text is lowered by the scaled 6 and uses a glyph font
	 * whose style passes through scaleEven; other nodes use a text font.
	 */
	@Override
	public void drawIndex(MathNode n, int x, int y, int styleIndex, float weight) {
		MathNode left = n.getLeft();
		MathNode firstChar = Cell.car(n.getParent());
		String text = MathNode.toTextOrEmpty(firstChar, '0', false);
		int style = StyleCodes.getStyleIndex(n.getText());
		int size = 0;
		if (n instanceof SymbolBox) {
			if (firstChar == null) {
				if (left == LabelKeys.labelNullaryPlus) {
					int size3 = StyleCodes.scaleBy(styleIndex, 13);
					int arm = size3 / 2;
					drawHatch(x, y, size3, arm, arm, weight);
					return;
				} else if (left == LabelKeys.labelNullaryMinus) {
					drawDot(x, y, StyleCodes.scaleBy(styleIndex, 11));
					return;
				} else {
					text = FormulaParser.leftDelimiter(n);
					if (text.length() > 1) {
						x += StyleCodes.scaleBy(styleIndex, 4);
					}
				}
			}
			y += StyleCodes.scaleBy(styleIndex, 6);
			style = scaleEven(style);
			size = StyleCodes.percentOf(StyleAttrs.defaultSize, styleIndex);
			this.graphics.setFont(FontCache.fontForGlyph(text, style, size));
		} else {
			size = StyleCodes.percentOf(StyleAttrs.textSize, styleIndex);
			Font f = FontCache.textFontOf(style, size);
			// If the text font lacks the first character, its hex code is printed to standard
			// output and a serif font sized by percentOf(24, styleIndex) replaces it; only the
			// first character is checked.
			char c = text.charAt(0);
			if (!f.canDisplay(c)) {
				System.out.println("cannot display unicode " + Integer.toHexString(c));
				size = StyleCodes.percentOf(24, styleIndex);
				f = FontCache.serifFontOf(style, size);
			}
			this.graphics.setFont(f);
		}
		// Rendering hints follow the final style and size, so small even-style text can be drawn
		// without antialiasing.
		applyRenderingHints(style, size);
		// Text is drawn in red when n's left child is, by identity, the symbol Symbol.ofEscaped
		// returns for that name, and the colour is restored afterwards.
		if (left == Symbol.ofEscaped("backSlash0aire")) {
			Color c2 = this.graphics.getColor();
			this.graphics.setColor(Color.RED);
			this.graphics.drawString(text, x, y);
			this.graphics.setColor(c2);
		} else {
			this.graphics.drawString(text, x, y);
		}
	}

	/**
	 * Turns an even style value into the next odd one when the FontCache flag for the current mode
	 * (minStyle in compact mode, minSize when wrapped, boldStyle otherwise) equals 1; odd values
	 * pass unchanged. f % 2 != 1 also holds for negative odd values, whose remainder is -1, so
	 * they can be raised too. Example: 4 with boldStyle 1 in neither mode gives 5.
	 */
	private static int scaleEven(int f) {
		boolean increase = false;
		if (f % 2 != 1) {
			if (AppConfig.isCompactMode) {
				increase = FontCache.minStyle == 1;
			} else if (AppConfig.isWrapped) {
				increase = FontCache.minSize == 1;
			} else {
				increase = FontCache.boldStyle == 1;
			}
		}
		return increase ? f + 1 : f;
	}

	/**
	 * Applies the hints for level 0 at 100 percent, which turn antialiasing on unless
	 * AppConfig.isWrapped is set; the hints go to the stored graphics.
	 */
	public void resetRenderingHints(Graphics g) {
		applyRenderingHints(0, 100); // 100%
	}

	/**
	 * With FontCache.boldStyle equal to 1 the hints are computed at 100 percent; otherwise level
	 * is converted through percentOf, so a small result can switch antialiasing off.
	 */
	@Override
	public void setLevel(int level) {
		if (FontCache.boldStyle == 1) {
			applyRenderingHints(0, 100); // 100%
		} else {
			applyRenderingHints(0, StyleCodes.percentOf(StyleAttrs.defaultSize, level));
		}
	}

	/**
	 * Turns antialiasing, text antialiasing and quality rendering off when wrapped, or when not in
	 * compact mode with a font below 18 percent and an even level, and turns all three on in every
	 * other case. Example: level 0 at 12 percent outside compact mode gives off; level 1 at 12
	 * percent gives on.
	 */
	private void applyRenderingHints(int level, int fontPercent) {
		if (AppConfig.isWrapped || (!AppConfig.isCompactMode && fontPercent < 18 && level % 2 == 0)) {
			((Graphics2D)this.graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			((Graphics2D)this.graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			((Graphics2D)this.graphics).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_DEFAULT);
		} else {
			((Graphics2D)this.graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D)this.graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			((Graphics2D)this.graphics).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		}
	}

	/**
	 * Draws n's text in a text font styled from n's own text and sized from textSize and
	 * styleIndex; rendering hints are left as they are.
	 */
	@Override
	public void drawSymbol(MathNode n, int x, int y, int styleIndex) {
		String text = MathNode.toTextOrEmpty(n, '0', false);
		this.graphics.setFont(FontCache.textFontOf(StyleCodes.getStyleIndex(n.getText()),
				StyleCodes.percentOf(StyleAttrs.textSize, styleIndex)));
		this.graphics.drawString(text, x, y);
	}

	/**
	 * Draws one delimiter or separator for label: fixed characters for the interval separator,
	 * parentheses and braces, and the LocaleSettings.describeFields text otherwise. A parenthesis
	 * is red when n's left child is the same label. The text is lowered by the scaled 6, and
	 * labelLogicalAnd and labelLogicalOr use 70 percent of the size, so 100 becomes 70.
	 */
	@Override
	public void drawSplit(MathNode n, MathNode label, int x, int y, int width, int height, int baseline, int fontSize) {
		Color savedColor = this.graphics.getColor();
		String text;
		boolean shouldReset = false;
		if (label == LabelKeys.labelSeparateInterval) {
			text = ";";
		} else if (label == LabelKeys.labelOpening) {
			text = "(";
			shouldReset = n.getLeft() == LabelKeys.labelOpening;
		} else if (label == LabelKeys.labelClosing) {
			text = ")";
			shouldReset = n.getLeft() == LabelKeys.labelClosing;
		} else if (label == LabelKeys.labelOpeningBrace) {
			text = "{";
		} else if (label == LabelKeys.labelClosingBrace) {
			text = "}";
		} else {
			text = LocaleSettings.describeFields(label);
		}
		y += StyleCodes.scaleBy(fontSize, 6);
		if (shouldReset) this.graphics.setColor(Color.RED);
		int styleIndex2 = scaleEven(StyleCodes.getStyleIndex(n.getText()));
		int size = StyleCodes.percentOf(StyleAttrs.defaultSize, fontSize);
		if (label == LabelKeys.labelLogicalAnd || label == LabelKeys.labelLogicalOr) size = size * 70 / 100;
		this.graphics.setFont(FontCache.fontForGlyph(text, styleIndex2, size));
		this.graphics.drawString(text, x, y);
		if (shouldReset) this.graphics.setColor(savedColor);
	}

	/**
	 * Draws the image found for n's labelIcon attribute, scaled to fill the box from y - height to
	 * y + baseline.
	 */
	@Override
	public void drawSmall(MathNode n, int x, int y, int width, int height, int baseline) {
		n = MathNode.getAttributeNode(n, LabelKeys.labelIcon);
		Image image = ImageElement.getImage(ResultFeedback.wrap(n));
		this.graphics.drawImage(image, x, y - height, width, height + baseline, null);
	}

	/**
	 * Same as drawSmall, but the image is looked up from n's first child.
	 */
	@Override
	public void drawLarge(MathNode n, int x, int y, int width, int height, int baseline) {
		Image image = ImageElement.getImage(FormulaParser.getFirstChild(n));
		this.graphics.drawImage(image, x, y - height, width, height + baseline, null);
	}

	/**
	 * Draws in XOR mode against white, so drawing the same caret again restores the pixels. n0 and
	 * n1 hold x and y followed by a triple read as width, height and baseline; the frame around
	 * n1's box reaches 3 pixels left, 2 right and 1 above and below. The caret is a run of
	 * one-pixel verticals, as many as the third value but at least 2, centred on x0 and spanning
	 * y0 - width to y0 + height; paint mode and colour are restored at the end.
	 */
	public static void drawCaret(EditorBlock win, Graphics g, MathNode n0, Color caretColor, MathNode n1) {
		Color savedColor = g.getColor();
		g.setColor(Color.black);
		g.setXORMode(Color.white);
		// red frame around the second box while the block is editable
		if (n1 != null) {
			if (win.isRootEditable() || (win.isBlockElement())) {
				int x0 = Cell.carInt(n1);
				int y0 = Cell.secondInt(n1);
				MathNode pB = Cell.afterSecond(n1);
				int width = Cell.carInt(pB);
				int height = Cell.secondInt(pB);
				int baseline = Cell.thirdInt(pB);
				g.setColor(Color.red);
				g.drawRect(x0 - 3, y0 - height - 1, width + 1 + 4, height + baseline + 2);
			}
		}
		g.setColor(caretColor);
		int x0 = Cell.carInt(n0);
		int y0 = Cell.secondInt(n0);
		MathNode pB = Cell.afterSecond(n0);
		int width = Cell.carInt(pB);
		int height = Cell.secondInt(pB);
		int baseline = Cell.thirdInt(pB);
		// Example: a third value of 3 moves x0 back by 1 and draws verticals at the original x0 -
		// 1, x0 and x0 + 1.
		baseline = baseline < 2 ? 2 : baseline;
		x0 -= baseline / 2;
		for (int i = 0; i < baseline; i++) {
			g.drawLine(x0, y0 - width, x0, y0 + height);
			x0++;
		}
		g.setPaintMode();
		g.setColor(savedColor);
	}

	/**
	 * Draws a green XOR line at the midpoint of the first two values of pW2, from the third to the
	 * fourth value in y, so drawing it again erases it.
	 */
	@Override
	public void drawExpression(MathNode pW2) {
		Color savedColor = this.graphics.getColor();
		this.graphics.setColor(Color.black);
		this.graphics.setXORMode(Color.white);
		this.graphics.setColor(Color.green);
		int x0 = (Cell.carInt(pW2) + Cell.secondInt(pW2)) / 2;
		pW2 = Cell.afterSecond(pW2);
		int y1 = Cell.carInt(pW2);
		int y2 = Cell.secondInt(pW2);
		this.graphics.drawLine(x0, y1, x0, y2);
		this.graphics.setPaintMode();
		this.graphics.setColor(savedColor);
	}

	/**
	 * Walks pLines with car and cdr until it ends; each entry gives x, y and width in its first
	 * three values and the height from its fourth. The index-4 colour, when present, outlines the
	 * rectangle and the index-5 colour fills it, both in XOR mode, which is turned off at the end.
	 */
	public static void drawLineBoxes(Graphics g, MathNode pLines) {
		Color savedColor = g.getColor();
		g.setColor(Color.black);
		g.setXORMode(Color.white);
		while (pLines != null) {
			MathNode n = Cell.car(pLines);
			int x0 = Cell.carInt(n);
			int y0 = Cell.secondInt(n);
			int width = Cell.thirdInt(n);
			int height = CachedNumber.getSize(Cell.nth(n, 3));
			MathNode pLineColor0 = Cell.nth(n, 4);
			// outline only for lines that are not buttons
			if (Cell.nth(n, 6) != LabelKeys.labelButton && pLineColor0 != null) {
				g.setColor(colorFor(pLineColor0));
				g.drawRect(x0, y0, width, height);
			}
			MathNode pLineColor1 = Cell.nth(n, 5);
			if (pLineColor1 != null) {
				g.setColor(colorFor(pLineColor1));
				g.fillRect(x0, y0, width, height);
			}
			pLines = Cell.cdr(pLines);
		}
		g.setPaintMode();
		g.setColor(savedColor);
	}
	
	/**
	 * Maps the named colour labels by identity to the standard AWT colours; null gives cyan with
	 * alpha 200 and any unmatched node gives gray.
	 */
	public static Color colorFor(MathNode n) {
		if (n == null) {
			return new Color(0, 255, 255, 200);
		}
		if (n == LabelKeys.labelBlank) {
			return Color.white;
		}
		if (n == LabelKeys.labelBlack) {
			return Color.black;
		}
		if (n == LabelKeys.labelBlue) {
			return Color.blue;
		}
		if (n == LabelKeys.labelRed) {
			return Color.red;
		}
		if (n == LabelKeys.labelGreen) {
			return Color.green;
		}
		if (n == LabelKeys.labelYellow) {
			return Color.yellow;
		}
		if (n == LabelKeys.labelCyan) {
			return Color.cyan;
		}
		if (n == LabelKeys.labelGray) {
			return Color.gray;
		}
		if (n == LabelKeys.labelMagenta) {
			return Color.magenta;
		}
		if (n == LabelKeys.labelOrange) {
			return Color.orange;
		}
		if (n == LabelKeys.labelPink) {
			return Color.pink;
		}
		return Color.gray;
	}
	
	/**
	 * Replaces the stroke with a solid one of width lineWidth, which later lines and arcs use
	 * until another method sets a stroke.
	 */
	@Override
	public void setAlpha(float lineWidth) {
		((Graphics2D)this.graphics).setStroke(new BasicStroke(lineWidth));
	}
	
	/**
	 * Either fills with fillColor or outlines with color, never both, and restores the previous
	 * colour and stroke afterwards.
	 */
	public void drawRoundRectMode(boolean fill, Color color, Color fillColor, int x, int y, int width, int height, int arcWidth, int arcHeight) {
		Color savedColor = this.graphics.getColor();
		Stroke savedStroke = ((Graphics2D)this.graphics).getStroke();
		if (fill) {
			this.graphics.setColor(fillColor);
			this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
		} else {
			this.graphics.setColor(color);
			this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
		}
		((Graphics2D)this.graphics).setStroke(savedStroke);
		this.graphics.setColor(savedColor);
	}

}
