package app.layout;

/**
 * Applique normalizeEq aux éléments des listes d'indice 0 d'une expression matricielle.
 */
public class ExprNormalizer {

  /** Simplifie expr avec textU si son type est labelTableButtons */
  public static MathNode normalizeEq(MathNode expr) {
    if (expr.getLeft() == LabelKeys.labelTableButtons) {
      return ExprOps.simplify(MathNode.textU, expr);
    }
    else {
      return expr;
    }
  }

  /** Applique normalizeEq récursivement sur une liste */
  public static MathNode normalizeTree(MathNode p) {
    if (p == null) {
      return null;
    }
    return Cell.cons(normalizeEq(Cell.car(p)), normalizeTree(Cell.cdr(p)));
  }


  public static MathNode normalize(MathNode expr) {
    MathNode column = Matrix.getChildAt(expr, 0);
    MathNode modified = Matrix.insertColumnBefore(expr, 0, normalizeTree(column));
    modified = Matrix.setColumn(modified, 0, normalizeTree(Matrix.getColumn(modified, 0)));
    return modified;
  }
}
