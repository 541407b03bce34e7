/*
 * Evaluates expression trees numerically when their operands are numeric approximations (complex
 * values), and rebuilds them symbolically with simplified parts when they are not. simplifyCall
 * picks a path by operand count: one-operand functions go to evalNumericFunction, two-operand ones
 * to combineOperands, and sums and products to foldOperands, which merges their numeric operands
 * into one value. Variable operands are first resolved through env with Unifier.lookupOrDefault,
 * so a bound variable counts as a number. Failure is signalled by returning LabelKeys.labelError,
 * which callers test by identity. formatRational turns a complex value into a layout by rounding
 * each part with roundToSignificant, and simplifyNode and simplifyAll call each other to walk a
 * tree's children.
 */
package app.algebra.factor;

import app.calc.Preferences;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.CachedNumber;
import app.layout.ComplexNumber;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;
import app.layout.SymbolBox;
import app.layout.Unifier;
import app.text.StringUtils;

public class ExprSimplifier
{
  /**
   * Evaluates the node through ExprSimplifier2.evaluateApprox and unpacks a result list headed by
   * labelApproach into its second element; any other shape becomes labelError.
   */
  public static MathNode approachValue(EditorBlock block, MathNode node)
  {
    MathNode list =
      ExprSimplifier2.evaluateApprox(block, node);

    if (
      list instanceof Cell && Cell.car(list) == LabelKeys.labelApproach)
    {
      return Cell.second(list);
    }
    return LabelKeys.labelError;
  }

  public static MathNode simplifyCall(
    EditorBlock block, MathNode env,
    MathNode function, MathNode args, MathNode subscript,
    MathNode superscript, MathNode operator, MathNode style
  )
  {
    // No argument list means a bare constant; of these only pi gets a value here.
    if (args == null)
    {
      if (function == LabelKeys.labelPi)
      {
        return ComplexNumber.toApprox(ComplexNumber.fromReal(Math.PI));
      }
      return LabelKeys.labelError;
    }

    if (function == LabelKeys.NO_APPROX)
    {
      return LabelKeys.labelError;
    }

    // labelNat takes the whole argument list rather than its first operand.
    if (function == LabelKeys.labelNat)
    {
      return ComplexNumber.approxValue(args);
    }

    MathNode first = Cell.car(args);
    MathNode second = Cell.second(args);

    // For a one-operand function, second is read but never used.
    int argCount = FormulaParser.getOperandCount(function);

    if (argCount == 1)
    {
      return evalNumericFunction(env, function,
        first, subscript, superscript, operator, style);
    }

    if (argCount == 2)
    {
      return combineOperands(block, env, function,
        first, second, operator, style);
    }

    // Sums and products land here only when their operand count is neither 1 nor 2.
    if (function == LabelKeys.labelPlus || function == LabelKeys.labelMultiply)
    {
      return foldOperands(env, function, args, true);
    }

    // Calls with more than two operands are not computed; they are rebuilt with simplified
    // operands.
    if (argCount > 2)
    {
      return FormulaParser.build(operator, style, FormulaSimplifier.simplifyList(args, true), "");
    }

    return LabelKeys.labelError;
  }

  /**
   * Raises value to exponent numerically when possible; if the power fails, it returns a symbolic
   * power of the simplified base and exponent instead. A null or neutral exponent just wraps value
   * as an approximation.
   */
  private static MathNode simplifyPower(MathNode value, MathNode exponent)
  {
    if (FormulaParser.isNullOrNeutral(exponent))
    {
      return ComplexNumber.toApprox(value);
    }

    MathNode power = ComplexNumber.pow(value, exponent);
    if (power != LabelKeys.labelError)
    {
      return ComplexNumber.toApprox(power);
    }

    MathNode base = FormulaSimplifier.simplify(ComplexNumber.toApprox(value));
    return FormulaParser.build(LabelKeys.labelPower,
      null, new Cell(base, FormulaSimplifier.simplify(exponent)), "");
  }

  public static MathNode eValue()
  {
    return ComplexNumber.toApprox(ComplexNumber.fromReal(Math.E));
  }

  /**
   * Builds the labelApproach pair holding ComplexNumber.one, the same shape approachValue takes
   * the second element from.
   */
  public static MathNode buildNegation()
  {
    return new Cell(LabelKeys.labelApproach, ComplexNumber.one);
  }

  /**
   * Computes a one-operand function of a numeric argument. A real outcome is collected in
   * realResult, where NaN means none yet; a complex outcome goes in result, where labelError means
   * none yet. Either is then raised to the superscript by simplifyPower.
   */
  static MathNode evalNumericFunction(
    MathNode env, MathNode function, MathNode arg,
    MathNode subscript, MathNode superscript, MathNode operator, MathNode style
  )
  {
    double realResult = Double.NaN;
    MathNode result = LabelKeys.labelError;

    // Resolving the variable first lets a bound variable take the numeric path below.
    if (env != null && (arg.getLeft() == LabelKeys.labelVar || arg.getLeft() == LabelKeys.labelVarUnification))
    {
      arg = Unifier.lookupOrDefault(arg, env);
    }

    if (ComplexNumber.isApprox(arg))
    {
      MathNode value = Cell.second(arg);
      double re = ComplexNumber.getRe(value);
      boolean isReal = ComplexNumber.isZero(ComplexNumber.getIm(value));

      // Any subscript other than a real base on log leaves both results unset, so the call ends as
      // labelError.
      if (!FormulaParser.isNullOrNeutral(subscript))
      {
        // logarithm to the base given as subscript
        if (
          isReal &&
          function == LabelKeys.labelLog &&
          ComplexNumber.isApprox(subscript) &&
          ComplexNumber.isReal(subscript)
        )
        {
          double logValue = Math.log(re);
          // Change of base: log base 2 of 8 gives ln 8 / ln 2 = 3.
          realResult = logValue / Math.log(ComplexNumber.getRealIfReal(subscript));
        }
      }
      else if (
        function == LabelKeys.labelParenthesis ||
        function == LabelKeys.labelUnaryPlus ||
        function == LabelKeys.labelBracket ||
        function == LabelKeys.labelBracket ||
        MathNode.getAttributeNode(function, LabelKeys.labelGroup) == LabelKeys.KIND_TRANSPARENT
      )
      {
        // the value passes through unchanged
        result = value;
      }
      else if (function == LabelKeys.labelMinus)
      {
        // A zero operand yields a real 0.0 instead of going through ComplexNumber.negate.
        if (ComplexNumber.isZeroValue(value))
        {
          realResult = 0.0;
        }
        else
        {
          result = ComplexNumber.negate(value);
        }
      }
      else if (function == LabelKeys.labelInverse)
      {
        result = ComplexNumber.inverse(value);
      }
      else if (function == LabelKeys.SQRT_SIMPLIFY)
      {
        // This branch passes the whole approximation node, not its inner value.
        result = ComplexNumber.simplifySqrt(arg);
      }
      else if (isReal)
      {
        // Without a superscript this is a square root. Otherwise the index must be a real whole
        // number of at least 2 within zeroTolerance, or the call fails.
        if (function == LabelKeys.labelRoot)
        {
          if (FormulaParser.isNullOrNeutral(superscript))
          {
            realResult = Math.sqrt(re);
          }
          else if (
            ComplexNumber.isApprox(superscript) &&
            ComplexNumber.isReal(superscript)
          )
          {
            double index = ComplexNumber.getRealIfReal(superscript);
            double roundedIndex = Math.round(index);
            if (ComplexNumber.isZero(index - roundedIndex) && roundedIndex >= 2.0)
            {
              // Odd roots keep the sign outside: the cube root of -8 takes 8^(1/3) = 2 and gives
              // -2. An even root of a negative returns labelError.
              int sign = 1;
              if (re < 0)
              {
                sign = -1;
              }
              if (sign == -1 && ((int) roundedIndex % 2) == 0)
              {
                return LabelKeys.labelError;
              }
              // The exponent uses the unrounded superscript, which matches the rounded one to
              // within zeroTolerance.
              realResult = sign * Math.pow(Math.abs(re), 1.0/ComplexNumber.getRealIfReal(superscript));
              // Clearing the superscript matters because it is passed to simplifyPower as an
              // exponent at the end; otherwise the root index would also be applied as a power.
              if (!Double.isNaN(realResult))
              {
                // the root index has been used up
                superscript = FormulaParser.emptyNode();
              }
            }
            else
            {
              return LabelKeys.labelError;
            }
          }
          else
          {
            return LabelKeys.labelError;
          }
        }
        else if (function == LabelKeys.labelLn)
        {
          realResult = Math.log(re);
        }
        else if (function == LabelKeys.labelLog)
        {
          realResult = Math.log10(re);
        }
        else if (function == LabelKeys.labelExp)
        {
          realResult = Math.exp(re);
        }
        else if (function == LabelKeys.labelSine)
        {
          // Outside the small range, a value whose remainder modulo π is within zeroTolerance
          // gives an exact 0.0. For re = Math.PI the remainder is 0, whereas Math.sin returns
          // about 1.2e-16.
          if (Math.abs(re) < 0.5)
          {
            realResult = Math.sin(re);
          }
          else if (Math.abs(re % Math.PI) < Preferences.zeroTolerance)
          {
            realResult = 0.0;
          }
          else
          {
            realResult = Math.sin(re);
          }
        }
        else if (function == LabelKeys.labelCosine)
        {
          // Values whose offset from π/2 has a remainder modulo π within zeroTolerance give an
          // exact 0.0, so cos(π/2) comes out as 0.
          if (Math.abs((re - Math.PI / 2) % Math.PI) < Preferences.zeroTolerance)
          {
            realResult = 0.0;
          }
          else
          {
            realResult = Math.cos(re);
          }
        }
        else if (function == LabelKeys.labelTangent)
        {
          // Uses the same exact-zero rule as the sine branch.
          if (Math.abs(re) < 0.5)
          {
            realResult = Math.tan(re);
          }
          else if (Math.abs(re % Math.PI) < Preferences.zeroTolerance)
          {
            realResult = 0.0;
          }
          else
          {
            realResult = Math.tan(re);
          }
        }
        else if (function == LabelKeys.labelCotangent)
        {
          realResult = 1.0/Math.tan(re);
        }
        else if (function == LabelKeys.labelArcSine)
        {
          realResult = Math.asin(re);
        }
        else if (function == LabelKeys.labelArcCosine)
        {
          realResult = Math.acos(re);
        }
        else if (function == LabelKeys.labelArcTangent)
        {
          realResult = Math.atan(re);
        }
        else if (function == LabelKeys.labelSinh)
        {
          realResult = Math.sinh(re);
        }
        else if (function == LabelKeys.labelCosh)
        {
          realResult = Math.cosh(re);
        }
        else if (function == LabelKeys.labelTanh)
        {
          realResult = Math.tanh(re);
        }
        else if (function == LabelKeys.labelFactorial)
        {
          // The factorial is worked out by ExprNumeric.factorial.
          realResult = ExprNumeric.factorial(re);
        }

      }
      // A real outcome replaces any complex one.
      if (!ComplexNumber.isNaN(realResult))
      {
        result = ComplexNumber.fromReal(realResult);
      }
      // No matching branch, or a NaN real part, is an error. For example, ln(-1) makes Math.log
      // return NaN, so realResult stays NaN, result stays labelError and the call fails.
      if (result == LabelKeys.labelError || ComplexNumber.isNaN(ComplexNumber.getRe(result)))
      {
        return LabelKeys.labelError;
      }

      // The superscript is used as an exponent, so a raised function name raises the computed
      // value.
      return simplifyPower(result, superscript);
    }
    else
    {
      // A non-numeric argument is rebuilt as the same operator with its simplified argument and
      // scripts.
      Cell terms = new Cell(FormulaSimplifier.simplify(arg));
      appendTerms(terms, subscript, superscript);
      return FormulaParser.build(operator, style, terms, "");
    }
  }

  /**
   * Appends the subscript, then the superscript, to the operand list. When only a superscript
   * exists, the raw subscript is appended first as a placeholder, so the superscript always sits
   * after a subscript slot.
   */
  public static void appendTerms(MathNode list, MathNode subscript, MathNode superscript)
  {
    if (!FormulaParser.isNullOrNeutral(subscript))
    {
      list = Cell.append2(list, FormulaSimplifier.simplify(subscript));
    }
    else if (!FormulaParser.isNullOrNeutral(superscript))
    {
      list = Cell.append2(list, subscript);
    }

    if (!FormulaParser.isNullOrNeutral(superscript))
    {
      Cell.append2(list, FormulaSimplifier.simplify(superscript));
    }
  }

  /**
   * Computes a binary operation when both operands are numeric; only division, colon and power are
   * computed. Other operations on two numbers return labelError, and any non-numeric operand gives
   * a symbolic rebuild.
   */
  static MathNode combineOperands(EditorBlock block, MathNode env, MathNode function, MathNode left, MathNode right, MathNode operator, MathNode style)
  {
    if (env != null && (left.getLeft() == LabelKeys.labelVar || left.getLeft() == LabelKeys.labelVarUnification))
    {
      left = Unifier.lookupOrDefault(left, env);
    }

    if (env != null && (right.getLeft() == LabelKeys.labelVar || right.getLeft() == LabelKeys.labelVarUnification))
    {
      right = Unifier.lookupOrDefault(right, env);
    }

    MathNode result = LabelKeys.labelError;

    if (ComplexNumber.isApprox(left) && ComplexNumber.isApprox(right))
    {
      if (function == LabelKeys.labelDivide || function == LabelKeys.labelColon)
      {
        result = ComplexNumber.divide(Cell.second(left),
          Cell.second(right));
      }
      else if (function == LabelKeys.labelPower)
      {
        result = ComplexNumber.pow(Cell.second(left),
          Cell.second(right));
      }
    }
    else if (function == LabelKeys.labelDivide && ComplexNumber.isApprox(right))
    {
      // divide by a number as a product with its inverse
      MathNode inverse = ComplexNumber.inverse(Cell.second(right));
      if (inverse != LabelKeys.labelError)
      {
        inverse = FormulaSimplifier.simplify(ComplexNumber.toApprox(inverse));
        MathNode product = FormulaParser.build(LabelKeys.labelMultiply, null,
          new Cell(inverse, left), "");
        return
          ExprSimplifier2.simplifyTop(block, product, -1);
      }
    }

    if (result == LabelKeys.labelError)
    {
      // Two numbers whose operation could not be computed fail instead of being rebuilt.
      if (ComplexNumber.isApprox(left) && ComplexNumber.isApprox(right))
        return LabelKeys.labelError;

      MathNode operands = new Cell(FormulaSimplifier.simplify(left),
        FormulaSimplifier.simplify(right));
      return FormulaParser.build(operator, style, operands, "");
    }

    return ComplexNumber.toApprox(result);
  }

  /**
   * Real cube root that keeps the sign: -27 becomes 27, then 3, then -3. Values within
   * zeroTolerance of zero return an exact 0.
   */
  public static double cubeRoot(double value)
  {
    if (ComplexNumber.isZero(value))
    {
      return 0;
    }

    int sign = 1;
    if (value < 0)
    {
      sign = -1;
      value = -value;
    }
    return (sign*Math.pow(value, 1.0/3.0));
  }

  /**
   * Folds the numeric approximations among the operands of a sum or
   * product into one value, keeping the other operands.
   */
  public static MathNode foldOperands(
    MathNode env, MathNode function, MathNode operands, boolean deep)
  {
    try
    {
      MathNode rest = null;
      // Starts at the identity, but the first numeric operand overwrites it. The identity is only
      // returned as-is when there are no operands at all.
      MathNode total = ComplexNumber.one;
      if (function == LabelKeys.labelPlus)
      {
        total = ComplexNumber.zero;
      }

      boolean first = true;
      // rest is built by consing, so it holds the kept operands in reverse order until the
      // reversal further down.
      for (MathNode cell = operands; cell != null; cell = Cell.cdr(cell))
      {
        MathNode operand = Cell.car(cell);
        if (env != null && (operand.getLeft() == LabelKeys.labelVar || operand.getLeft() == LabelKeys.labelVarUnification))
        {
          operand = Unifier.lookupOrDefault(operand, env);
        }

        if (ComplexNumber.isApprox(operand))
        {
          MathNode value = Cell.second(operand);

          if (first)
          {
            // the sentinel marks where the folded value goes
            first = false;
            total = value;
            // The sentinel records where the first numeric operand stood, so a folded sum can go
            // back in that place.
            rest = Cell.cons(CachedNumber.sentinelDNode, rest);
          }
          else if (function == LabelKeys.labelPlus)
          {
            total = ComplexNumber.add(total,
              value);
          }
          else if (function == LabelKeys.labelMultiply)
          {
            total = ComplexNumber.multiply(total,
              value);
          }
          else
          {
            // For functions other than plus and multiply, numeric operands after the first are
            // kept as they are.
            rest = Cell.cons(operand, rest);
          }
        }
        else
        {
          rest = Cell.cons(operand, rest);
        }

      }
      // rest is null only for an empty operand list. A product whose folded value is zero
      // collapses to zero, so 0·x·2 gives 0.
      if (rest == null || ComplexNumber.isZeroValue(total) && function == LabelKeys.labelMultiply)
      {
        return ComplexNumber.toApprox(total);
      }

      if (!first)
      {
        int sentinelIndex = Cell.indexOfCar(CachedNumber.sentinelDNode, rest);
        if (sentinelIndex == -1)
        {
          return LabelKeys.labelError;
        }

        if (ComplexNumber.isZeroValue(total) && function == LabelKeys.labelPlus ||
          MathNode.areEqual(total, ComplexNumber.one) && function == LabelKeys.labelMultiply)
        {
          // A folded value equal to the identity is dropped, so x+0 gives x and 1·y gives y.
          rest = Cell.removeAt(rest, sentinelIndex);
        }
        else if (function == LabelKeys.labelPlus)
        {
          // Sums keep the value at the first number's place: x+2+y+3 builds [y,S,x], becomes
          // [y,5,x], and reverses to x+5+y.
          rest = Cell.setAt(rest, sentinelIndex, ComplexNumber.toApprox(total));
        }
        else
        {
          // Products put the value at the end of the reversed list, so it leads after reversal:
          // x·2·y·3 gives 6·x·y.
          rest = Cell.append2(
            Cell.removeAt(rest, sentinelIndex),
            ComplexNumber.toApprox(total));
        }
      }

      rest = Cell.reverse(rest);

      // Reached when everything was numeric and the folded identity was removed, for example a
      // product of just 1.
      if (rest == null && function == LabelKeys.labelPlus)
      {
        return ComplexNumber.toApprox(ComplexNumber.zero);
      }
      else if (rest == null && function == LabelKeys.labelMultiply)
      {
        return ComplexNumber.toApprox(ComplexNumber.one);
      }

      // A single remaining operand is returned without a sum or product wrapper.
      if (Cell.length(rest) == 1)
      {
        return Cell.car(rest);
      }
      return simplifyList(
        function, rest, deep);
    }
    catch (Exception e)
    {
      return LabelKeys.labelError;
    }
  }

  /**
   * Builds a sum or product from simplified operands. For products, a negation on the first
   * factor, even inside parentheses, is moved to wrap the whole product: (-a)·b becomes -(a·b). An
   * empty negated operand is dropped.
   */
  public static MathNode simplifyList(MathNode function, MathNode operands, boolean deep)
  {
    MathNode list = FormulaSimplifier.simplifyList(operands, deep);
    int sign = 1;

    if (function == LabelKeys.labelMultiply)
    {
      // a negation on the first factor is moved in front of the product
      MathNode first = Cell.car(list);
      if (first.getLeft() == LabelKeys.labelParenthesis)
      {
        first = FormulaParser.getFirstChild(first);
      }
      if (first.getLeft() == LabelKeys.labelMinus)
      {
        sign = -1;
        MathNode negated = FormulaParser.getFirstChild(first);
        list = Cell.cdr(list);
        if (!MathLayoutBuilder.isEmptyNode(negated))
        {
          list = Cell.cons(negated, list);
        }
      }
    }

    MathNode result;
    if (Cell.length(list) == 1)
    {
      result = Cell.car(list);
    }
    else
    {
      result = FormulaParser.build(function, null, list, "");
    }

    if (sign == -1)
    {
      result = FormulaParser.build(LabelKeys.labelMinus, null, new Cell(result), "");
    }
    return result;
  }

  /**
   * Lays out a complex value: each part is rounded by roundToSignificant, and the imaginary part
   * is drawn as a coefficient combined with activeNode. A coefficient of ±1 uses activeNode alone,
   * with the sign applied after.
   */
  public static MathNode formatRational(MathNode value, MathNode settings)
  {
    Double real = ComplexNumber.getRe(value);
    Double imag = ComplexNumber.getIm(value);

    // The empty identifier serves both as a marker and as the fallback. roundToSignificant returns
    // an equal empty node when a part is non-finite or rounds away to nothing, and in either case
    // the whole result is that empty node.
    MathNode errorNode = MathLayoutBuilder.makeIdentNode("");
    MathNode imagPart;
    int sign = 1;

    if (ComplexNumber.isZero(imag))
    {
      imagPart = MathLayoutBuilder.makeIdentNode("");
    }
    else
    {
      MathNode part;
      if (ComplexNumber.isZero(imag - 1))
      {
        part = FormulaParser.activeNode;
      }
      else if (ComplexNumber.isZero(imag + 1))
      {
        part = FormulaParser.activeNode;
        sign = -1;
      }
      else
      {
        if (imag < 0)
        {
          sign = -1;
          imag = -imag;
        }

        part = roundToSignificant(imag, settings, errorNode);

        if (MathNode.areEqual(part, errorNode))
        {
          return errorNode;
        }

        part = MathLayoutBuilder.factorCommon(part,
          FormulaParser.activeNode);
      }

      imagPart = part;
    }

    if (sign == -1)
    {
      imagPart = Negator.minusOf(imagPart);
    }

    // With no real part, only the imaginary part is returned, which is itself empty when both
    // parts are zero.
    if (ComplexNumber.isZero(real))
    {
      return imagPart;
    }
    else
    {
      MathNode realPart = roundToSignificant(real, settings, errorNode);
      MathNode result;

      if (ComplexNumber.isZero(imag))
      {
        result = realPart;
      }
      else
      {
        // The real part is not checked against errorNode before being joined with the imaginary
        // part.
        result = MathLayoutBuilder.liftScripts(realPart, imagPart);
      }

      return result;
    }
  }

  /**
   * Rounds a value and builds it as a decimal layout, in plain or scientific notation. Settings
   * positions 0, 1 and 2 give the maximum significant digits, the decimal places and the width at
   * which scientific notation starts, each falling back to a Preferences default. Non-finite
   * values return fallback.
   */
  public static MathNode roundToSignificant(Double value, MathNode settings, MathNode fallback)
  {
    if (Double.isNaN(value) || Double.isInfinite(value))
    {
      return fallback;
    }

    int maxDigits = Cell.intAtOr(settings, 0, Preferences.maxSignificantDigits);
    int decimalPlaces = Cell.intAtOr(settings, 1, Preferences.decimalPlaces);
    int sciThreshold = Cell.intAtOr(settings, 2, Preferences.scientificThreshold);

    try
    {
      /*
       * Get the digits
       */
      if (maxDigits > 20)
      {
        maxDigits = 20;
      }
      int sign = 1;
      if (value < 0)
      {
        sign = -1;
        value = -value;
      }

      // Works on Java's decimal string, rewriting it as an integer digit string times 10^exponent.
      StringBuffer digits = new StringBuffer(value+"");

      int exponent;
      int expIndex = digits.indexOf("E");

      if (expIndex < 0)
      {
        expIndex = digits.indexOf("e");
      }

      if (expIndex >= 0)
      {
        exponent = StringUtils.parseIntOrDefault(
          digits.substring(expIndex + 1), 0, 0);
        digits.setLength(expIndex);
      }
      else
      {
        exponent = 0;
      }

      // remove decimal place
      int pointIndex = digits.indexOf(".");
      if (pointIndex >= 0)
      {
        // align first/ones digit
        exponent -= digits.length() - pointIndex - 1;
        digits.deleteCharAt(pointIndex);
      }

      // remove trailing zeros
      while (digits.length() > 0 &&
        digits.charAt(digits.length() - 1) == '0')
      {
        digits.deleteCharAt(digits.length() - 1);
        // Each trailing zero moves into the exponent: 1200.0 becomes 12 × 10^2, and 1.0E-5 becomes
        // 1 × 10^-5.
        exponent++;
      }

      // remove leading zeros
      while (digits.length() > 0 &&
        digits.charAt(0) == '0')
      {
        digits.deleteCharAt(0);
      }

      // Leading zeros are gone, so 0.05 has digits "5" with exponent -2.
      int digitCount = digits.length();

      if (digitCount == 0)
      {
        return MathLayoutBuilder.makeIdentNode("");
      }

      /*
       * Determine significant digits
       */
      int significant = Math.min((digitCount + exponent) + decimalPlaces, maxDigits);

      // A value below half a unit of the last kept place rounds to nothing.
      if (significant < 0 || significant == 0 && digits.charAt(0) < '5')
      {
        return MathLayoutBuilder.makeIdentNode("");
      }

      /*
       * Round the digits
       */
      if (significant < digitCount)
      {
        // Rounding 1234.5 with no decimal places: significant is 4 and next is '5', so exponent
        // becomes 0 and 1234 carries to 1235.
        char next = digits.charAt(significant);
        exponent += digitCount - significant;
        digits.setLength(significant);
        if (digits.length() == 0)
        {
          // With significant 0 and a first digit of at least 5, rounding starts from "0" and
          // carries to "1": 0.006 at two places gives 1 × 10^-2.
          digits.append("0");
        }
        int index = digits.length() - 1;
        boolean carry = next >= '5';
        while (carry && index >= 0)
        {
          char digit = digits.charAt(index);
          // A 9 that carries is dropped and moved into the exponent, so 1299 rounds to 13 × 10^2
          // and 99 to 1 × 10^2 via the inserted 1.
          if (digit == '9')
          {
            digits.deleteCharAt(index);
            exponent++;
          }
          else
          {
            digits.setCharAt(index, (char) (digit+1));
            carry = false;
          }
          index--;
        }

        if (carry)
        {
          digits.insert(0, "1");
        }
      }

      /*
       * Re-format the numerals
       */
      int length = digits.length();
      int integerDigits, width;
      String integerPart = "";
      // integerDigits is the count of digits before the point. A negative count means the value is
      // below one, where the width counts "0." and the leading zeros.
      integerDigits = length + exponent;

      if (integerDigits >= 0)
      {
        width = integerDigits;
      }
      else
      {
        width = 2 - integerDigits;
      }

      StringBuffer fraction = new StringBuffer();
      /*
       * Plain notation below the threshold width, scientific notation otherwise
       */
      if (width < sciThreshold)
      {
        // Whole numbers are padded with zeros, and pure fractions with leading zeros. Mixed values
        // are split at integerDigits, so 12345 × 10^-2 gives 123 and 45.
        if (integerDigits >= length)
        {
          for (int count = integerDigits; count > length; count--)
          {
            digits.append("0");
          }
          integerPart = digits.toString();
        }
        else if (integerDigits <= 0)
        {
          for (int count = integerDigits; count < 0; count++)
          {
            digits.insert(0, "0");
          }
          integerPart = "0";

          fraction.append(digits.toString());
          digits.insert(0, "0.");
        }
        else
        {
          integerPart = digits.substring(0, integerDigits);
          fraction.append(digits.substring(integerDigits));
          digits.insert(integerDigits, ".");
        }

        exponent = 0;
      }
      else
      {
        // Scientific form keeps one integer digit and adds the moved digits to the exponent: 12345
        // × 10^-1 becomes 1.2345 × 10^3.
        integerPart = digits.substring(0, 1);
        fraction.append(digits.substring(1));
        if (digits.length() > 1)
        {
          digits.insert(1, ".");
        }
        exponent += fraction.length();
      }

      /*
       * Remove trailing zeros
       */
      while (fraction.length() > 0 &&
        fraction.charAt(fraction.length() - 1) == '0')
      {
        fraction.deleteCharAt(fraction.length() - 1);
      }

      MathNode number = MathUtils.parseNumber(integerPart);

      if (fraction.length() > 0)
      {
        // The fraction digits join the integer part in a labelDec node.
        number = FormulaParser.build(LabelKeys.labelDec, null,
          new Cell(number, MathUtils.parseNumber(fraction.toString())), "");
      }

      if (exponent != 0)
      {
        MathNode power = FormulaParser.build(LabelKeys.labelPower,
          null, new Cell(MathUtils.numberFromInt(10),
            MathUtils.numberFromInt(exponent)), "");

        if (MathLayoutBuilder.isEmptyNode(number))
        {
          number = power;
        }
        else
        {
          // The power of ten is joined by a multiply node styled with labelCross.
          number = FormulaParser.build(
            LabelKeys.labelMultiply, new Cell(null, LabelKeys.labelCross),
            new Cell(number, power), "");
        }
      }

      if (sign == 1)
      {
        return number;
      }
      else
      {
        return Negator.minusOf(number);
      }

    }
    catch (Exception e)
    {
    }

    // Reached only when an exception was caught.
    return LabelKeys.labelError;
  }

  /**
   * Returns complex numbers and SymbolBox nodes unchanged. Estimated constants whose kind is
   * marked EVAL_NUMERIC become their numeric value when approachValue yields a ComplexNumber.
   * Other nodes get the list from getParent() simplified and put back as their children.
   */
  public static MathNode simplifyNode(
    EditorBlock block, MathNode node)
  {
    if (node instanceof ComplexNumber)
    {
      return node;
    }

    MathNode kind = node.getLeft();

    if (FormulaParser.isEstimatedConstant(node, null) &&
      MathNode.getAttributeNode(kind, LabelKeys.EVAL_ATTR) == LabelKeys.EVAL_NUMERIC)
    {
      MathNode approx = approachValue(block, node);

      if (approx instanceof ComplexNumber)
      {
        return approx;
      }
    }

    if (node instanceof SymbolBox)
    {
      return node;
    }
    MathNode children = simplifyAll(block, node.getParent(), false);
    // An error in any child makes the whole node fail.
    if (children == LabelKeys.labelError)
    {
      return LabelKeys.labelError;
    }
    else
    {
      return FormulaParser.replaceChildren(node, children);
    }
  }

  /**
   * Simplifies each list element in order and stops at the first error. With trimZeros, zero
   * ComplexNumber values after the last other element are cut: [a,0,b,0,0] gives [a,0,b].
   */
  public static MathNode simplifyAll(
    EditorBlock block, MathNode list, boolean trimZeros)
  {
    int index = 0;
    int lastNonZero = 0;
    MathNode result = null;
    while (list != null)
    {
      MathNode simplified =
        simplifyNode(block, Cell.car(list));
      if (simplified == LabelKeys.labelError)
      {
        return LabelKeys.labelError;
      }
      if (!(simplified instanceof ComplexNumber) ||
        !ComplexNumber.isZeroValue(simplified))
      {
        // lastNonZero starts at 0, so a list made only of zeros keeps its first element: [0,0]
        // gives [0].
        lastNonZero = index;
      }
      result = Cell.append2(result, simplified);
      list = Cell.cdr(list);
      index++;
    }

    if (trimZeros)
    {
      // cut off the zero values after the last non-zero one
      MathNode lastCell = Cell.nthCell(result, lastNonZero);
      Cell.setCdr(lastCell, null);
    }

    return result;
  }
}
