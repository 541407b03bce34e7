package app.render;

import app.layout.MathNode;

// Interface des peintres de symboles graphiques
public interface Painter {
	
    /**
     * Dessiner une accolade ouvrante
     */
    public void drawBox(final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner une accolade fermante
     */
    public void drawFrame(final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner un bouton de controle
     */
    public void drawGlyph(int size, MathNode expr, final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner un chevron fermant
     */
    public void drawLine(final int xs, final int ys, final int w, final int h, final int d);

    /**
     * Dessiner un chevron ouvrant
     */
    public void drawBar(final int xs, final int ys, final int w, final int h, final int d);

    /**
     * Dessiner un symbole d'integrale
     */
    public void drawBracket(MathNode expr, final int x, final int y, final int w, final int h, final int d, float delta, int size);

    /**
     * Dessiner un grand operateur
     */
    public void drawPair(MathNode expr, MathNode model, final int x, final int y, int size);

    /**
     * Dessiner un grand et ou un grand ou
     */
    public void drawRadical(MathNode expr, final int x, final int y, final int w, final int h, final int d, float delta);

    /**
     * Dessiner une grande union
     */
    public void drawStroke(final int x, final int y, final int w, final int h, final int d, float delta);

    /**
     * Point de division ainsi que le tiret du signe moins
     */
    public void drawDot(final int xs, final int y, final int xp);

    /**
     * Grande intersection
     */
    public void drawOutline(final int x, final int y, final int w, final int h, final int d, float delta);

    /**
     * Signe plus
     */
    public void drawHatch(final int x, final int y, final int w, final int h, final int d, float delta);

    /**
     * Croix de multiplication
     */
    public void drawShade(final int x, final int y, final int w, final int h, final int d, float delta);

    /**
     * Dessiner un operateur de relation
     */
    public void drawText(MathNode text, final int x, final int y, final int w, final int h, final int d, int size);

    /**
     * Dessiner un operateur de raisonnement
     */
    public void drawSubscript(MathNode expr, final int xs, final int y, final int w, final int h, final int d, int size);

    /**
     * Dessiner un operateur a la position de l'expression
     */
    public void drawSuperscript(MathNode expr, final int xs, final int y, final int w, final int h, final int d, float delta);

    /**
     * Dessiner une fleche
     */
    public void drawScaledText(MathNode expr, final int xs, final int y, final int w, float delta, float delta2, int size);

    /**
     * Dessiner une parenthese ouvrante
     */
    public void drawTagged(final int x, final int y, final int w, final int h, final int d, MathNode expr);

    /**
     * Dessiner une parenthese fermante
     */
    public void drawOperand(final int x, final int y, final int w, final int h, final int d, MathNode expr);

    /**
     * Dessiner un crochet ouvrant
     */
    public void drawBoxed(MathNode expr, final int x, final int y, final int w, final int h, final int d, float delta);

    /**
     * Dessiner un crochet fermant
     */
    public void drawFramed(MathNode expr, final int x, final int y, final int w, final int h, final int d, float delta);

    /**
     * Dessiner une barre horizontale, pleine ou pointillee, en sachant si elle est la premiere ou la derniere
     */
    public void drawOperator(boolean dotted, MathNode expr, final int x, final int y, final int w, final int h, final int d, boolean withFill, boolean withAdv);

    /**
     * Dessiner une barre verticale ou une valeur absolue, pleine ou pointillee
     */
    public void drawSimpleOperator(boolean dotted, MathNode expr, final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner une norme ou une double barre
     */
    public void drawPlaceholder(final int x, final int y, final int w, final int h, final int d, float delta);

    /**
     * Dessiner une marque de mesure
     */
    public void drawCursor(final int x, final int y, final int w, final int h, final int d);

    /**
     * Fleche de vecteur
     */
    public void drawSlot(final int x, final int y, final int w, final int h, final int d);

    /**
     * Marque d'angle
     */
    public void drawMarker(final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner un operateur temporaire
     */
    public void drawNamed(final int x, final int y, final int w, final int h, final int d, MathNode expr);

    /**
     * Racine nieme
     */
    public int measureSpan(final int x, final int y, final int w, final int h, final int d, int size, int zoomSize);

    /**
     * Unification de variables
     */
    public void drawGap(final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner un operateur de calcul
     */
    public void drawLabel(MathNode expr, final int x, final int y, final int w, final int h, final int d);

    /**
     * Bouton unaire
     */
    public void drawDecorated(final int x, final int y, final int w, final int h, final int d, int size, MathNode expr);

    /**
     * Bouton de lien
     */
    public void drawHighlight(final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner un fond colore
     */
    public void drawCaption(MathNode expr, final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner un titre
     */
    public void drawCompound(final int x, final int y, final int w, final int h, final int d, MathNode expr, int size, int zoomSize);

    /**
     * Dessiner une boite de symbole ou de chiffres
     */
    public void drawIndex(MathNode expr, final int x, final int y, int size, float delta);

    /**
     * Dessiner un symbole en mode compact
     */
    public void drawSymbol(MathNode expr, final int x, final int y, int size);

    /**
     * Dessiner un operateur general
     */
    public void drawSplit(MathNode expr, MathNode model, final int x, final int y, final int w, final int h, final int d, int size);

    /**
     * Dessiner une icone
     */
    public void drawSmall(MathNode expr, final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner une image
     */
    public void drawLarge(MathNode expr, final int x, final int y, final int w, final int h, final int d);

    /**
     * Dessiner une expression
     */
    public void drawExpression(MathNode expr);

	/**
	 * Fixer la taille courante
	 */
	public void setLevel(int lvl);

	/**
	 * Fixer le support de dessin
	 */
	public void drawWithContext(MathNode lis, Object support);

	/**
	 * Fixer la taille courante en flottant
	 */
	public void setAlpha(float newAlpha);

}
