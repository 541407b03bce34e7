/*
 * Paints a laid-out math expression tree onto an AWT Graphics through one shared, lazily created
 * Painter. draw and drawFitted first bind the painter to the Graphics; drawNode then walks a node
 * in a fixed order. It paints the operator entries from getSecondaryChild (bars excluded), then
 * the argument entries from getSubscript by recursion at the parent position plus the child
 * offset, then the button entries from getTertiaryChild, and finally the bar entries on top.
 * Offsets and dimensions in each entry are scaled by grow unless the node is a LayoutBlock. The
 * painter's alpha and level and the Graphics color are shared state that each level sets and then
 * restores or resets before returning.
 */
package app.render;

import app.calc.AppConfig;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.ColorPalette;
import app.layout.DigitBox;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.StyleAttrs;
import app.layout.StyleCodes;
import app.layout.SymbolBox;
import app.layout.TextBox;
import app.text.Log;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Dessiner une syntaxe analysee dans l'interface
 */
public class ExpressionRenderer {

    /**
     * Le peintre à utiliser
     */
    private static Painter renderer = null;

    // Le peintre des symboles mathematiques
    public static Painter getRenderer() {
        // Created on first use and then reused by every call, so any size or alpha set on it
        // persists from one node to the next until it is set again.
        if (renderer == null) {
            renderer = new SymbolPainter();
        }
        return renderer;
    }

    /**
     * Dessiner l'expression mathematique syntaxiquement analysee dans le support
     */
    public static void draw(Graphics support, MathNode xpr, int plx, int ply, int size, int n, int m) {
        // The painter must be bound to the Graphics before any drawing; drawNode only hands the
        // Graphics to recursive calls and sets colors on it directly.
        getRenderer().drawWithContext(null, support);
        // The root has no parent, rank 0 and no frame node.
        drawNode(support, xpr, null, 0, null, plx, ply, size, n, m);
    }

    /**
     * Dessiner l'expression mathematique syntaxiquement analysee dans le support
     */
    private static void drawNode(Graphics support, MathNode xpr, MathNode prt, int rank, MathNode frm,
            int plx, int ply, int grow, int n, int m) {
        if (support == null) {
            Log.logError("dessiner : le support est null");
            return;
        }
        if (xpr == null) {
            Log.logError("dessiner : l'expression est null");
            return;
        }
        Graphics g = support;
        // Couleur selon l'operateur de tete ou l'attribut de couleur
        Color saveger = g.getColor();
        // The current color is kept in saveger and restored on each return below, so one node's
        // color does not leak into its siblings.
        MathNode hor = xpr.getLeft();
        if (hor == LabelKeys.labelParagraph) {
            g.setColor(ColorPalette.nodeColor(xpr));
        } // Operateur de couleur : dessiner son argument dans cette couleur
        else if (MathNode.getAttributeNode(hor, LabelKeys.labelGroup) == LabelKeys.labelColor) {
            g.setColor(ColorPalette.typeColor(hor));
            // The color node itself is not drawn: its first child replaces xpr, while hor still
            // holds the color operator for the later checks on hor.
            xpr = FormulaParser.getFirstChild(xpr);
        } // Attribut de couleur de l'operateur (carres de couleur de Tracer)
        else {
            MathNode color = MathNode.getAttributeNode(hor, LabelKeys.labelColor);
            if (color != null) {
                g.setColor(ColorPalette.typeColor(color));
            }
        }
        // xh is this node's own size, derived from grow and the node's priority; it feeds the
        // painter's level and the float sizes below.
        int xh = StyleCodes.scaleBy(grow, xpr.getPriority());
        // Ne rien dessiner hors du domaine d'affichage, s'il est donne
        if (n > 0 && m > 0
                && ((plx + (int) xpr.getValueAt(grow)) < 0
                || plx > n
                || (ply + (int) xpr.getOffset(grow)) < 0
                || (ply - (int) xpr.getStyle(grow)) > m + 1)) {
            // Reached only when clipping is on (n and m both positive) and the node lies wholly
            // outside: right edge plx + getValueAt left of 0, left edge right of n, lower extent
            // ply + getOffset above 0, or upper extent ply - getStyle below m + 1. For example n =
            // 300, plx = -50 and width 40 give -10 < 0, so the node is skipped.
            g.setColor(saveger);
            return;
        }
        
        // xh3, 1.5 times the float size, is what the integral, arrow and labelXxx/labelZzz
        // painters receive.
        float xh2 = StyleAttrs.toFloatSize(xh);
        float xh3 = xh2 * 1.5f;
        float xh4 = xh2 * 2f;
        
        // Alpha and level are set on the shared painter for this node; recursive calls overwrite
        // them, which is why they are set again before the bar pass.
        getRenderer().setAlpha(xh2);
        getRenderer().setLevel(xh);
        
        // Mode compact : dessiner directement le symbole
        if (AppConfig.isCompactMode && (xpr instanceof TextBox) && FormulaParser.hasSameSymbol(xpr)) {
        	// In compact mode a TextBox that passes hasSameSymbol is painted whole by drawSymbol,
        	// and none of its operator, argument or button entries are visited.
        	getRenderer().drawSymbol(xpr, plx, ply, xh);
            g.setColor(saveger);
            getRenderer().setAlpha(1f);
            return;
        }
        if (((xpr instanceof SymbolBox)
                && MathNode.getAttributeNode(xpr.getLeft(), LabelKeys.labelGroup) != LabelKeys.labelArrow)
                || xpr instanceof DigitBox) {
        	// SymbolBox nodes whose operator is not in the arrow group, and every DigitBox, get
        	// drawIndex before their entries are painted.
        	getRenderer().drawIndex(xpr, plx, ply, xh, xh2);
        }

        // Reinitialiser les attributs de position
        if (FormulaParser.isMultiplicativeOperator(hor)) {
            // Multiplicative operators get their four position attributes reset to
            // CachedNumber.sentinel each time they are drawn.
            MathNode.setAttribute(xpr, CachedNumber.sentinel, LabelKeys.labelTop);
            MathNode.setAttribute(xpr, CachedNumber.sentinel, LabelKeys.labelLeft);
            MathNode.setAttribute(xpr, CachedNumber.sentinel, LabelKeys.labelBottom);
            MathNode.setAttribute(xpr, CachedNumber.sentinel, LabelKeys.labelRight);
        }
        
        int xa, ya, dx, dy, wx, wy, wd;
        MathNode xaol, xar, men, dims;

        // Eviter l'affichage de parenthèses uniques
        boolean simple = (xpr instanceof MathUtils) && FormulaParser.getChildCount(xpr) == 1
                && FormulaParser.isConstantLinear(FormulaParser.getFirstChild(xpr));

        // Dessiner les operateurs
        MathNode former = xpr.getSecondaryChild();
        // Each operator entry holds an x offset, a y offset, the operator node, a dimension list
        // read as wx, wy, wd (plus a fourth value for roots) and an optional fifth item used by
        // titles and background colors. labelNothing and the four bar labels are left out of this
        // pass; the bars are painted in the last pass, over the arguments.
        while (former != null) {
            xaol = Cell.car(former);
            former = Cell.cdr(former);
            dx = plx;
            dy = ply;
            // Each entry is handled inside its own try, so a malformed entry is logged and the
            // remaining entries still draw.
            try {
                // Operateur
                xar = Cell.third(xaol);
                // Groupe de l'operateur
                men = MathNode.getAttributeNode(xar, LabelKeys.labelGroup);
                // Position et dimensions
                dims = Cell.nth(xaol, 3);
                xa = Cell.carInt(xaol);
                ya = Cell.secondInt(xaol);
                wx = Cell.carInt(dims);
                wy = Cell.secondInt(dims);
                wd = Cell.thirdInt(dims);
                // Determination de la taille
                if (!(xpr instanceof LayoutBlock)) {
                    // Values stored on a LayoutBlock are used as they are; every other node's
                    // offsets and dimensions are scaled by grow.
                    xa = StyleCodes.scaleBy(grow, xa);
                    ya = StyleCodes.scaleBy(grow, ya);
                    wx = StyleCodes.scaleBy(grow, wx);
                    wy = StyleCodes.scaleBy(grow, wy);
                    wd = StyleCodes.scaleBy(grow, wd);
                }

                // Les barres sont dessinees apres les arguments
                if ((xar != LabelKeys.labelNothing && xar != LabelKeys.labelVertBar && xar != LabelKeys.labelDottedVertBar
                        && xar != LabelKeys.labelHorizBar && xar != LabelKeys.labelDottedHorizBar)) {
                    // simple holds for a MathUtils node with one constant linear child; then
                    // labelOpening, labelClosing, labelOpeningBrace and labelClosingBrace bypass
                    // these four dedicated painter calls and continue down the chain of tests.
                    if (!simple && (xar == LabelKeys.labelOpening)) {
                        getRenderer().drawTagged(dx + xa, dy + ya, wx, wy, wd, xpr.getLeft());
                    } // Eviter l'affichage de parentheses uniques
                    else if (!simple && (xar == LabelKeys.labelClosing)) {
                        getRenderer().drawOperand(dx + xa, dy + ya, wx, wy, wd, xpr.getLeft());
                    } else if (!simple && (xar == LabelKeys.labelOpeningBrace)) {
                        getRenderer().drawBox(dx + xa, dy + ya, wx, wy, wd);
                    } else if (!simple && (xar == LabelKeys.labelClosingBrace)) {
                        getRenderer().drawFrame(dx + xa, dy + ya, wx, wy, wd);
                    } else if (men == LabelKeys.labelIntegral) {
                        // The operator group in men selects integrals and big operators; a big
                        // operator without a dedicated painter goes to drawPair along with the
                        // whole expression.
                        getRenderer().drawBracket(xar, dx + xa, dy + ya, wx, wy, wd, xh3, xh);
                    } else if (men == LabelKeys.labelBigOperator) {
                        if (xar == LabelKeys.labelBigUnion) {
                        	getRenderer().drawStroke(dx + xa, dy + ya, wx, wy, wd, xh2);
                        } else if (xar == LabelKeys.labelBigIntersection) {
                        	getRenderer().drawOutline(dx + xa, dy + ya, wx, wy, wd, xh2);
                        } else if (xar == LabelKeys.labelBigAnd
                                || xar == LabelKeys.labelBigOr) {
                        	getRenderer().drawRadical(xar, dx + xa, dy + ya, wx, wy, wd, xh2);
                        } else {
                        	getRenderer().drawPair(xpr, xar, dx + xa, dy + ya, xh);
                        }
                    } // Afficher une icone graphique
                    else if (MathNode.getAttributeNode(xar, LabelKeys.labelIcon) != null) {
                    	getRenderer().drawSmall(xar, dx + xa, dy + ya, wx, wy, wd);
                    } else if (xar == LabelKeys.labelDivide
                            || xar == LabelKeys.labelMinus) {
                    	getRenderer().drawDot(dx + xa, dy + ya, wx);
                    } else if (AppConfig.isRandomOrder && (xar == LabelKeys.labelPlus || xar == LabelKeys.labelUnaryPlus)) {
                    	// Plus and cross only get their own painters when AppConfig.isRandomOrder
                    	// is set; otherwise they continue to the later tests.
                    	getRenderer().drawHatch(dx + xa, dy + ya, wx, wy, wd, xh2);
                    } else if (AppConfig.isRandomOrder && xar == LabelKeys.labelCross) {
                    	getRenderer().drawShade(dx + xa, dy + ya, wx, wy, wd, xh2);
                    }
                    // Operateur de relation
                    else if (men == LabelKeys.labelRelation
                            && xar != LabelKeys.labelApproach) {
                    	// labelApproach is kept out of the relation painter, and labelRightEquiv
                    	// out of the arrow painter, so both fall through to the later tests.
                    	getRenderer().drawText(xar, dx + xa, dy + ya, wx, wy, wd, xh);
                    } // Operateur de raisonnement
                    else if (men == LabelKeys.labelReasoning) {
                    	getRenderer().drawSubscript(xar, dx + xa, dy + ya, wx, wy, wd, xh);
                    }
                    // Fleche
                    else if (men == LabelKeys.labelArrow && xar != LabelKeys.labelRightEquiv) {
                    	getRenderer().drawScaledText(xar, dx + xa, dy + ya, wx, xh2, xh3, xh);
                    } // Crochets
                    else if (xar == LabelKeys.labelOpeningBracket) {
                    	getRenderer().drawBoxed(xpr, dx + xa, dy + ya, wx, wy, wd, xh2);
                    } else if (xar == LabelKeys.labelClosingBracket) {
                    	getRenderer().drawFramed(xpr, dx + xa, dy + ya, wx, wy, wd, xh2);
                    }
                    // Valeurs absolues et barres verticales
                    else if (xar == LabelKeys.labelAbs) {
                    	getRenderer().drawSimpleOperator(false, xpr, dx + xa, dy + ya, wx, wy, wd);
                    } else if (xar == LabelKeys.labelVertBar) {
                    	getRenderer().drawSimpleOperator(false, xpr, dx + xa, dy + ya, wx, wy, wd);
                    } else if (xar == LabelKeys.labelDottedVertBar) {
                    	getRenderer().drawSimpleOperator(true, xpr, dx + xa, dy + ya, wx, wy, wd);
                    } else if (xar == LabelKeys.labelNorm) {
                    	getRenderer().drawPlaceholder(dx + xa, dy + ya, wx, wy, wd, xh2);
                    }
                    // Double barre verticale
                    else if (xar == LabelKeys.labelDoubleVertBar) {
                    	getRenderer().drawPlaceholder(dx + xa, dy + ya, wx, wy, wd, xh2);
                    } // Chevrons
                    else if (xar == LabelKeys.labelOpeningAngle) {
                    	getRenderer().drawBar(dx + xa, dy + ya, wx, wy, wd);
                    } else if (xar == LabelKeys.labelClosingAngle) {
                    	getRenderer().drawLine(dx + xa, dy + ya, wx, wy, wd);
                    }
                    else if (xar == LabelKeys.labelSeparateInterval) {
                    	getRenderer().drawSplit(xpr, xar, dx + xa, dy + ya, wx, wy, wd, xh);
                    } // Vecteur
                    else if (xar == LabelKeys.labelVector) {
                    	getRenderer().drawSlot(dx + xa, dy + ya, wx, wy, wd);
                    } else if (xar == LabelKeys.labelAlgMeasure) {
                    	getRenderer().drawCursor(dx + xa, dy + ya, wx, wy, wd);
                    } // Angle
                    else if (xar == LabelKeys.labelAngle) {
                    	getRenderer().drawMarker(dx + xa, dy + ya, wx, wy, wd);
                    } else if (men == LabelKeys.labelTemporary) {
                    	getRenderer().drawNamed(dx + xa, dy + ya, wx, wy, wd, xar);
                    } // Racine nieme
                    else if (xar == LabelKeys.labelRoot) {
                        // Roots read a fourth dimension, scale it like the others and pass it to
                        // measureSpan; the value measureSpan returns is not used here.
                        int rd3 = Cell.intAt(dims, 3);
                        rd3 = StyleCodes.scaleBy(grow, rd3);
                        getRenderer().measureSpan(dx + xa, dy + ya, wy, wd, rd3, wx, xh);
                    } // Unification de variables
                    else if (xar == LabelKeys.labelVarUnification) {
                    	getRenderer().drawGap(dx + xa, dy + ya, wx, wy, wd);
                    } else if (xar == LabelKeys.labelCalcQ || xar == LabelKeys.labelCalcD) {
                    	getRenderer().drawLabel(xar, dx + xa, dy + ya, wx, wy, wd);
                    }
                    else if (xar == LabelKeys.labelUnaryButton) {
                    	getRenderer().drawDecorated(dx + xa, dy + ya, wx, wy, wd, xh, xpr);
                    } // Surligner une partie
                    else if (xar == LabelKeys.labelLinkButton) {
                    	getRenderer().drawHighlight(dx + xa, dy + ya, wx, wy, wd);
                    } // Titre
                    else if (MathNode.getAttributeNode(xar, LabelKeys.labelTitle) != null) {
                    	// Titles take the fifth entry item as an int and pass it to drawCompound
                    	// unscaled.
                    	getRenderer().drawCompound(dx + xa, dy + ya, wx, wy, wd, xar, xh, Cell.intAt(xaol, 4));
                    } else if (xar == LabelKeys.labelImage) {
                    	getRenderer().drawLarge(xpr, dx + xa, dy + ya, wx, wy, wd);
                    } else if (xar == LabelKeys.labelXxx || xar == LabelKeys.labelZzz) {
                        // Dessine a la position de l'expression
                    	getRenderer().drawSuperscript(xar, plx, ply, wx, wy, wd, xh3);
                    } else if (xar == LabelKeys.labelBackgroundColor) {
                        // Couleur de fond
                        MathNode boit = Cell.nth(xaol, 4);
                        // The fifth item is searched for a background color attribute; without
                        // one, nothing is painted for this entry.
                        boit = MathNode.getAttributeNode(boit, LabelKeys.labelBackgroundColor);
                        if (boit != null) {
                            // Dans une ligne de matrice, etendre le fond pour rejoindre les cellules voisines
                            if (prt != null && xpr.getLeft() == LabelKeys.labelMatrixLi) {
                                // For a matrix row drawn under a parent, wd grows by one unless
                                // the row is the parent's last child (rank < child count - 1), and
                                // wx grows by one when more operator entries follow. With 3 rows,
                                // ranks 0 and 1 grow and rank 2 does not.
                                int dp = FormulaParser.getChildCount(prt);
                                if (rank < dp - 1) {
                                    ++wd;
                                }
                                if (former != null) {
                                    ++wx;
                                }
                            }
                        	getRenderer().drawCaption(boit, dx + xa, dy + ya, wx, wy, wd);
                        }
                    } // Autres operateurs
                    else if (xar != null) {
                    	// Any other non-null operator falls back to drawSplit, the same call used
                    	// for labelSeparateInterval.
                    	getRenderer().drawSplit(xpr, xar, dx + xa, dy + ya, wx, wy, wd, xh);
                    }
                }
            } catch (Exception ex) {
                Log.logError("dessiner operateur : " + ex.getMessage());
            }
        }
        if (hor == LabelKeys.labelRedOperator) {
            // Under labelRedOperator the saved color comes back here, so the operators keep the
            // node's color while its arguments do not.
            g.setColor(saveger);
        }

        // Dessiner les arguments
        former = xpr.getSubscript();
        // ite counts every list position, including null and skipped entries. It reaches the child
        // as rank, which the background-color extension compares with the parent's child count.
        int ite = -1;
        while (former != null) {
            xar = Cell.car(former);
            ++ite;
            former = Cell.cdr(former);
            try {
                if (xar == null) {
                    continue;
                }
                dx = Cell.carInt(xar);
                dy = Cell.secondInt(xar);
                // Position relative
                if (!(xpr instanceof LayoutBlock)) {
                    dx = StyleCodes.scaleBy(grow, dx);
                    dy = StyleCodes.scaleBy(grow, dy);
                }
                xar = Cell.third(xar);
                // Entries that fail isNonWrapper are skipped but still use up a rank.
                if (!FormulaParser.isNonWrapper(xar)) {
                    continue;
                }
                // The child is drawn at this node's position plus its scaled offset, with xpr as
                // its parent; the clipping bounds and the frame node pass through unchanged.
                drawNode(g, xar, xpr, ite, frm, plx + dx, ply + dy, grow, n, m);
            } catch (Exception ex) {
                Log.logError("dessiner argument : " + ex.getMessage());
            }
        }

        // Dessiner les boutons
        for (former = xpr.getTertiaryChild(); former != null; former = Cell.cdr(former)) {
            // Button entries follow the operator layout: offsets, the button node, then a
            // dimension list at index 3. Each button is drawn with this node's size xh.
            xaol = Cell.car(former);
            try {
                xar = Cell.third(xaol);
                men = Cell.nth(xaol, 3);
                dx = Cell.carInt(xaol);
                dy = Cell.secondInt(xaol);
                // Position relative
                wx = Cell.carInt(men);
                wy = Cell.secondInt(men);
                wd = Cell.thirdInt(men);
                // Determination de la taille
                if (!(xpr instanceof LayoutBlock)) {
                    dx = StyleCodes.scaleBy(grow, dx);
                    dy = StyleCodes.scaleBy(grow, dy);
                    wx = StyleCodes.scaleBy(grow, wx);
                    wy = StyleCodes.scaleBy(grow, wy);
                    wd = StyleCodes.scaleBy(grow, wd);
                }
                getRenderer().drawGlyph(xh, xar, plx + dx, ply + dy, wx, wy, wd);
            } catch (Exception ex) {
                Log.logError("dessiner bouton : " + ex.getMessage());
            }
        }

        // Dessiner les barres par-dessus les arguments
        getRenderer().setAlpha(xh2);
        // The recursive argument calls left their own alpha and level on the shared painter, so
        // this node's values are restored before the bars are painted on top.
        getRenderer().setLevel(xh);
        former = xpr.getSecondaryChild();
        // withFill is true only for the first entry of the list and withAdv only for the last, so
        // a horizontal bar knows its place. With three entries the pairs are (true, false),
        // (false, false), (false, true).
        boolean withFill = true;
        boolean withAdv;
        while (former != null) {
            xaol = Cell.car(former);
            former = Cell.cdr(former);
            withAdv = (former == null);
            dx = plx;
            dy = ply;
            try {
                // Operateur
                xar = Cell.third(xaol);
                // Groupe de l'operateur
                men = MathNode.getAttributeNode(xar, LabelKeys.labelGroup);
                // Position et dimensions
                dims = Cell.nth(xaol, 3);
                xa = Cell.carInt(xaol);
                ya = Cell.secondInt(xaol);
                wx = Cell.carInt(dims);
                wy = Cell.secondInt(dims);
                wd = Cell.thirdInt(dims);
                
                // Determination de la taille
                if (!(xpr instanceof LayoutBlock)) {
                    xa = StyleCodes.scaleBy(grow, xa);
                    ya = StyleCodes.scaleBy(grow, ya);
                    wx = StyleCodes.scaleBy(grow, wx);
                    wy = StyleCodes.scaleBy(grow, wy);
                    wd = StyleCodes.scaleBy(grow, wd);
                }

                // Barres verticales
                if (xar == LabelKeys.labelVertBar) {
                	getRenderer().drawSimpleOperator(false, xpr, dx + xa, dy + ya, wx, wy, wd);
                } else if (xar == LabelKeys.labelDottedVertBar) {
                	getRenderer().drawSimpleOperator(true, xpr, dx + xa, dy + ya, wx, wy, wd);
                } // Barres horizontales
                else if (xar == LabelKeys.labelHorizBar) {
                	getRenderer().drawOperator(false, xpr, dx + xa, dy + ya, wx, wy, wd, withFill, withAdv);
                } else if (xar == LabelKeys.labelDottedHorizBar) {
                	getRenderer().drawOperator(true, xpr, dx + xa, dy + ya, wx, wy, wd, withFill, withAdv);
                }
            } catch (Exception ex) {
                Log.logError("dessiner operateur : " + ex.getMessage());
            }
            withFill = false;
        }
        // The color is restored and alpha is reset to 1 for the caller; the level stays as this
        // node set it.
        g.setColor(saveger);
        getRenderer().setAlpha(1f);
    }

    /**
     * Dessiner l'expression centree dans le support en la reduisant au besoin
     */
    public static void drawFitted(Graphics support, MathNode xpr, int grow, int n, int m, int b) {
        getRenderer().drawWithContext(null, support);
        // x and y are the space left after a margin b on each side; d and h are the width and
        // total height at the current grow.
        int x = n - 2 * b, y = m - 2 * b, d, h;
        d = (int) xpr.getValueAt(grow);
        h = xpr.getStyle(grow) + (int) xpr.getOffset(grow);
        // Reduire la taille si l'expression ne tient pas
        if (d > x || h > y) {
            // On overflow, grow is scaled by the smaller of the two integer percentages. For
            // example x = 380, y = 180, d = 760 and h = 90 give min(50, 200) = 50, and the width
            // and height are then measured again at the new grow.
            grow = StyleCodes.scaleBy(grow, Math.min((100 * x / d), (100 * y / h)));
            d = (int) xpr.getValueAt(grow);
            h = xpr.getStyle(grow) + (int) xpr.getOffset(grow);
        }
        // n and m are reused as the drawing position. getStyle is added to m because the reference
        // y of draw is the line that getStyle extends above and getOffset extends below.
        n = (x - d) / 2;
        m = (y - h) / 2 + xpr.getStyle(grow);
        // Indice ou puissance : centrer verticalement sur la base
        if (xpr.getLeft() == LabelKeys.labelIndex || xpr.getLeft() == LabelKeys.labelPower) {
            MathNode base = FormulaParser.getFirstChild(xpr);
            // For index and power nodes only the base's height is centered, so the script sits
            // outside the centered box. The final draw call passes 0 for n and m, which turns
            // clipping off.
            m = (y - (base.getStyle(grow) + (int) base.getOffset(grow))) / 2 + base.getStyle(grow);
        }
        // Ajouter la marge
        draw(support, xpr, n + b, m + b, grow, 0, 0);
    }

}
