/*
 * Performs exact arithmetic on rational cells of the form numerator * 10^exponent / denominator,
 * turns parsed number literals into such cells and back into display trees, and factors integers
 * and square roots by trial division. Results of create and build are normalized: the sign moves
 * onto the numerator, decimal zeros move into the exponent, common factors cancel, and with
 * stripping a denominator made only of 2s or only of 5s becomes a decimal exponent. Any failed
 * step, including overflow past the sentinel bounds from CachedNumber, returns
 * LabelKeys.labelError, and add, multiply and power pass an error input on as that label. Primes
 * come from one static list, grown on demand by addNextPrime and read by getPrime, factorize and
 * primeTest.
 */
package app.algebra.factor;

import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.CachedNumber;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;

import java.util.ArrayList;

/**
 * Exact numbers are Cells (labelRational, numerator, exponent, denominator)
 * standing for numerator * 10^exponent / denominator.
 */
public final class NumberOps {
  // primes found so far, filled on demand; primeCount is the last valid index
  static private ArrayList primes = new ArrayList();
  /**
   * -1 means the list is not seeded yet; the first addNextPrime call then adds 2 and 3 together
   * and sets this to 1.
   */
  static private int primeCount = -1;

  /**
   * Built directly, not through build, as numerator 0, exponent 0 and denominator 1, the same form
   * trimZeros gives every zero.
   */
  public static MathNode zero() {
    return new Cell(
      LabelKeys.labelRational, 
      CachedNumber.ZERO, 
      CachedNumber.ZERO, 
      CachedNumber.ONE);
  }

  public static MathNode one() {
    return new Cell(
      LabelKeys.labelRational, 
      CachedNumber.ONE, 
      CachedNumber.ZERO, 
      CachedNumber.ONE);
  }

  public static MathNode two() {
    return new Cell(
      LabelKeys.labelRational, 
      CachedNumber.TWO, 
      CachedNumber.ZERO, 
      CachedNumber.ONE);
  }

  /**
   * Built directly with numerator 10 and exponent 0; create(10, 0, 1) would instead give numerator
   * 1 and exponent 1, which is the form isExactlyTen checks for.
   */
  public static MathNode ten() {
    return new Cell(
      LabelKeys.labelRational, 
      CachedNumber.TEN, 
      CachedNumber.ZERO, 
      CachedNumber.ONE);
  }

  /**
   * Reruns create on the three integer fields, so a cell made by rescale or another direct
   * constructor regains its canonical form; any non-rational node gives the error label.
   */
  public static MathNode normalize(MathNode a) {
    if (isNumber(a)) {
      return create(Cell.secondInt(a), Cell.thirdInt(a), Cell.intAt(a, 3));
    }
    return LabelKeys.labelError;
  }

  /**
   * Full normalization including stripFactors, so 1/8 comes back as 125 * 10^-3 / 1 rather than
   * keeping denominator 8.
   */
  public static MathNode create(int numerator, int exponent, int denominator) {
    return build(numerator, exponent, denominator, true);
  }

  /**
   * Skips stripFactors and hands the cell to FormulaSimplifier.simplifyWith with false;
   * fromIntExact is the variant that uses create alone.
   */
  public static MathNode fromInt(int value) {
    return FormulaSimplifier.simplifyWith(build(value, 0, 1, false), false);
  }

  /**
   * Normalizes in a fixed order: sign onto the numerator, zero-denominator check, decimal zeros
   * into the exponent, gcd cancellation with 2/5 balancing, then optional stripFactors. trimZeros
   * runs first so a zero numerator resets exponent and denominator before anything else, and each
   * later step reports overflow through a sentinel-sized numerator, which is why the magnitude
   * check follows each one.
   */
  public static MathNode build(
    int numerator,
    int exponent,
    int denominator,
    boolean strip) {
    // The sign moves to the numerator so later steps and the comparison methods can treat the
    // denominator as positive; 3 / -4 becomes -3 / 4.
    if (denominator < 0) {
      numerator = -numerator;
      denominator = -denominator;
    }
    if (denominator == 0) {
      return LabelKeys.labelError;
    }
    int[] parts = new int[3];
    parts[0] = numerator;
    parts[1] = exponent;
    parts[2] = denominator;
    trimZeros(parts);
    // trimZeros can only shrink the numerator, so this rejects inputs already at or past the
    // sentinel bound.
    if (Math.abs(parts[0]) >= CachedNumber.sentinelD) {
      return LabelKeys.labelError;
    }
    canonicalize(parts);
    // canonicalize multiplies the numerator by 2 or 5 while shifting the exponent, so the bound is
    // checked again.
    if (Math.abs(parts[0]) >= CachedNumber.sentinelD) {
      return LabelKeys.labelError;
    }
    if (strip) {
      stripFactors(parts);
      if (Math.abs(parts[0]) >= CachedNumber.sentinelD) {
        return LabelKeys.labelError;
      }
    }
    // The fields are stored in the order numerator, exponent, denominator that Cell.secondInt,
    // Cell.thirdInt and Cell.intAt(a, 3) read back throughout this class.
    return new Cell(
      LabelKeys.labelRational, 
      CachedNumber.intern(parts[0]), 
      CachedNumber.intern(parts[1]), 
      CachedNumber.intern(parts[2]));
  }

  // a denominator that is a pure power of 2 or of 5 is folded into the exponent
  private static void stripFactors(int[] parts) {
    // countFactor gives how many 2s make up the denominator, or the sentinel when another prime
    // remains. A denominator of 8 = 2^3 multiplies the numerator by 5^3 and lowers the exponent by
    // 3, since 1/8 = 125/1000; a denominator of 1 gives a count of 0 and changes nothing.
    int left2 = countFactor(parts[2], 2);
    if (left2 < CachedNumber.sentinelD) {
      multiplyPowers(parts, 5, left2);
      return;
    }
    // Only tried when the denominator is not a pure power of 2: 25 = 5^2 gives numerator * 4 and
    // exponent - 2, since 1/25 = 4/100. Mixed denominators such as 6 are kept.
    int left5 = countFactor(parts[2], 5);
    if (left5 < CachedNumber.sentinelD) {
      multiplyPowers(parts, 2, left5);
    }
  }

  /**
   * Multiplies the numerator by base^times and lowers the exponent by times in long arithmetic,
   * then sets the denominator to 1; stripFactors passes 5 only for a pure power of 2 and 2 only
   * for a pure power of 5, so the value is kept. On overflow only the numerator is set to the
   * sentinel, which build then rejects.
   */
  private static void multiplyPowers(int[] parts, int base, int times) {
    long numerator = parts[0];
    long exponent = parts[1];
    for (int count = 1; count <= times; ++count) {
      numerator = numerator * base;
      exponent = exponent - 1L;
      if (Math.abs(numerator) > CachedNumber.sentinelD
        || Math.abs(exponent) > CachedNumber.sentinelD) {
        parts[0] = CachedNumber.sentinelD;
        return;
      }
    }
    parts[0] = (int) numerator;
    parts[1] = (int) exponent;
    parts[2] = 1;
  }

  /**
   * Returns how often value divides n when n is a pure power of value, otherwise the sentinel:
   * countFactor(16, 2) is 4, countFactor(1, 2) is 0, and countFactor(40, 2) stops at 5 and returns
   * the sentinel. n must be nonzero; build returns early on a zero denominator before stripFactors
   * calls this.
   */
  private static int countFactor(int n, int value) {
    int count = 0;
    while (n % value == 0) {
      n = n / value;
      ++count;
    }
    return n == 1 ? count : CachedNumber.sentinelD;
  }

  /**
   * Zero gets the single form 0 * 10^0 / 1. Otherwise trailing decimal zeros move into the
   * exponent: 1200 / 30 becomes 12 * 10^2 / 3 after the numerator loop and 12 * 10^1 / 3 after the
   * denominator loop.
   */
  private static void trimZeros(int[] parts) {
    if (parts[0] == 0) {
      parts[1] = 0;
      parts[2] = 1;
      return;
    }
    while (parts[0] % 10 == 0) {
      ++parts[1];
      parts[0] = parts[0] / 10;
    }
    while (parts[2] % 10 == 0) {
      --parts[1];
      parts[2] = parts[2] / 10;
    }
  }

  /**
   * Cancels the gcd, then trades factors of 10 in the exponent for factors of 2 or 5 between
   * numerator and denominator, moving the exponent toward zero while the fraction allows. 3 * 10^1
   * / 2 becomes 15 * 10^0 / 1 because 10/2 = 5, and 2 * 10^-1 / 1 becomes 1 / 5. Work is in long
   * and stops with the sentinel numerator once a value grows past the bound.
   */
  private static void canonicalize(int[] parts) {
    long numerator = parts[0];
    long exponent = parts[1];
    long denominator = parts[2];
    int divisor = gcd(parts[0], parts[2]);
    numerator = numerator / divisor;
    denominator = denominator / divisor;
    while (exponent > 0L && denominator % 2L == 0L) {
      numerator = numerator * 5L;
      denominator = denominator / 2L;
      exponent = exponent - 1L;
      if (Math.abs(numerator) >= CachedNumber.sentinelEInt) {
        parts[0] = CachedNumber.sentinelEInt;
        return;
      }
    }
    while (exponent > 0L && denominator % 5L == 0L) {
      numerator = numerator * 2L;
      denominator = denominator / 5L;
      exponent = exponent - 1L;
      if (Math.abs(numerator) >= CachedNumber.sentinelEInt) {
        parts[0] = CachedNumber.sentinelEInt;
        return;
      }
    }
    while (exponent < 0L && numerator % 2L == 0L) {
      numerator = numerator / 2L;
      denominator = denominator * 5L;
      exponent = exponent + 1L;
      if (Math.abs(denominator) >= CachedNumber.sentinelEInt) {
        parts[0] = CachedNumber.sentinelEInt;
        return;
      }
    }
    while (exponent < 0L && numerator % 5L == 0L) {
      numerator = numerator / 5L;
      denominator = denominator * 2L;
      exponent = exponent + 1L;
      if (Math.abs(denominator) >= CachedNumber.sentinelEInt) {
        parts[0] = CachedNumber.sentinelEInt;
        return;
      }
    }
    parts[0] = (int) numerator;
    parts[1] = (int) exponent;
    parts[2] = (int) denominator;
  }

  /**
   * Lowers the exponent to the target by multiplying the numerator by 10 per step, keeping the
   * value and the denominator cell: 3 * 10^2 / 1 at target 0 becomes 300 * 10^0 / 1. The loop only
   * runs while the current exponent is above the target; add, selectExtreme and remainder call it
   * only with a target at or below it. The result bypasses build and need not be canonical.
   */
  public static MathNode rescale(MathNode a, int exponent) {
    long numerator = Cell.secondInt(a);
    int current = Cell.thirdInt(a);
    int left = current;
    if (current == exponent) {
      return a;
    }
    while (left > exponent) {
      numerator = numerator * 10L;
      if (numerator >= CachedNumber.sentinelEInt
        || numerator <= -CachedNumber.sentinelEInt) {
        return LabelKeys.labelError;
      }
      --left;
    }
    return Cell.listOf4(
      Cell.car(a), 
      CachedNumber.intern((int) numerator), 
      CachedNumber.intern(exponent), 
      Cell.nthCell(a, 3));
  }

  /**
   * Brings both operands to the smaller exponent, puts them over the lcm of the denominators and
   * adds the scaled numerators, checking each intermediate against the sentinel. For 1/2 + 3 *
   * 10^1, b becomes 30 / 1, the lcm is 2, numerators 1 and 60 sum to 61, and create(61, 0, 2)
   * strips the 2 into 305 * 10^-1, that is 30.5.
   */
  public static MathNode add(MathNode a, MathNode b) {
    if (a == LabelKeys.labelError) {
      return LabelKeys.labelError;
    }
    if (b == LabelKeys.labelError) {
      return LabelKeys.labelError;
    }
    if (isNumber(a) && isNumber(b)) {
      int ax = Cell.thirdInt(a);
      int bx = Cell.thirdInt(b);
      if (ax > bx) {
        a = rescale(a, bx);
      }
      else if (ax < bx) {
        b = rescale(b, ax);
      }
      int an;
      int egc;
      int ed;
      int bn;
      int dgc;
      int dd;
      // rescale returns the error label when scaling overflows, so both operands are checked again
      // before their fields are read.
      if (a == LabelKeys.labelError) {
        return LabelKeys.labelError;
      }
      if (b == LabelKeys.labelError) {
        return LabelKeys.labelError;
      }
      an = Cell.secondInt(a);
      egc = Cell.thirdInt(a);
      ed = Cell.intAt(a, 3);
      bn = Cell.secondInt(b);
      dgc = Cell.thirdInt(b);
      dd = Cell.intAt(b, 3);
      // After a successful rescale both exponents are equal, so this branch is the one taken for
      // valid numbers.
      if (egc == dgc) {
        int dn = lcm(ed, dd);
        if (dn >= CachedNumber.sentinelEInt) {
          return LabelKeys.labelError;
        }
        int mulA = dn / ed;
        int mulB = dn / dd;
        long nn = (long) an * mulA;
        if (Math.abs(nn) >= CachedNumber.sentinelEInt) {
          return LabelKeys.labelError;
        }
        long bbbb = (long) bn * mulB;
        if (Math.abs(bbbb) >= CachedNumber.sentinelEInt) {
          return LabelKeys.labelError;
        }
        long sum;
        sum = nn + bbbb;
        if (Math.abs(sum) >= CachedNumber.sentinelEInt) {
          return LabelKeys.labelError;
        }
        return create((int) sum, egc, dn);
      }
    }
    return LabelKeys.labelError;
  }

  /**
   * Works on magnitudes; gcd(n, 0) is |n| and gcd(0, 0) is 0.
   */
  public static int gcd(int a, int b) {
    return euclidGcd(Math.abs(a), Math.abs(b));
  }

  /**
   * Recursive Euclid on non-negative arguments: euclidGcd(12, 18) goes to (18, 12), (12, 6), (6,
   * 0) and returns 6.
   */
  public static int euclidGcd(int a, int b) {
    if (b == 0) {
      return a;
    }
    return euclidGcd(b, a % b);
  }

  /**
   * Divides before multiplying to keep the product small: lcm(4, 6) is 4 / 2 * 6 = 12. A zero
   * argument gives 0, and a result at or past CachedNumber.sentinelD is returned as that sentinel
   * rather than wrapped.
   */
  public static int lcm(int a, int b) {
    if (a == 0 || b == 0) {
      return 0;
    }
    a = Math.abs(a);
    b = Math.abs(b);
    long reduced = (long) a / gcd(a, b);
    if (reduced >= CachedNumber.sentinelD) {
      return CachedNumber.sentinelD;
    }
    long product = reduced * b;
    if (product >= CachedNumber.sentinelD) {
      return CachedNumber.sentinelD;
    }
    return (int) product;
  }

  /**
   * Raises a rational to a whole-number power by repeated multiplication of numerator and
   * denominator, swapping them first for a negative power, and multiplies the decimal exponent by
   * the power. For (1/2)^-3 the swap gives 2/1 and three rounds give 8/1. 0^0, zero to a negative
   * power and any overflow give the error label.
   */
  public static MathNode power(MathNode base, MathNode exponent) {
    if (base == LabelKeys.labelError) {
      return LabelKeys.labelError;
    }
    if (exponent == LabelKeys.labelError) {
      return LabelKeys.labelError;
    }
    if (isNumber(base) && isWholeNumber(exponent)) {
      int baseNumerator = Cell.secondInt(base);
      int baseExponent = Cell.thirdInt(base);
      int power;
      // shiftDecimal turns the whole-number exponent cell into a plain int, such as 3 * 10^1 into
      // 30, or the sentinel when it does not fit.
      power = shiftDecimal(
        Cell.secondInt(exponent), Cell.thirdInt(exponent));
      int numerator;
      int power10 = Math.abs(power);
      if (power10 >= CachedNumber.sentinelD ||
        (baseNumerator == 0 && power == 0)) {
        return LabelKeys.labelError;
      }
      numerator = baseNumerator;
      int denominator = Cell.intAt(base, 3);
      if (power < 0) {
        numerator = Cell.intAt(base, 3);
        denominator = baseNumerator;
        if (denominator == 0) {
          return LabelKeys.labelError;
        }
      }
      long pn = 1L;
      long pd = 1L;
      for (int count = 1; count <= power10; ++count) {
        pn = pn * numerator;
        if (Math.abs(pn) >= CachedNumber.sentinelD) {
          return LabelKeys.labelError;
        }
        pd = pd * denominator;
        if (Math.abs(pd) >= CachedNumber.sentinelD) {
          return LabelKeys.labelError;
        }
      }
      // The base's decimal exponent scales with the power: (10^1)^-2, stored as 1 * 10^1, gives en
      // = -2.
      long en = baseExponent * power;
      if (Math.abs(en) >= CachedNumber.sentinelD) {
        return LabelKeys.labelError;
      }
      return create((int) pn, (int) en, (int) pd);
    }
    return LabelKeys.labelError;
  }

  /**
   * Returns value * 10^digits with the sign kept apart while scaling, so the overflow check sees
   * the magnitude; negative digits and any magnitude at or past the sentinel give
   * CachedNumber.sentinelD.
   */
  public static int shiftDecimal(int value, int digits) {
    if (digits < 0) {
      return CachedNumber.sentinelD;
    }
    if (digits == 0) {
      return value;
    }
    int sign = 1;
    if (value < 0) {
      sign = -1;
      value = -value;
    }
    long result = value;
    for (int count = 1; count <= digits; ++count) {
      result = result * 10L;
      if (Math.abs(result) >= CachedNumber.sentinelD) {
        return CachedNumber.sentinelD;
      }
    }
    return (int) (sign * result);
  }

  /**
   * Cancels each numerator against the other operand's denominator, adds the decimal exponents and
   * lets create normalize. For (2/3) * (3/4), gcd(2, 4) = 2 and gcd(3, 3) = 3, so the numerator 6
   * becomes 1 and the denominator 12 becomes 2, and create turns 1/2 into 5 * 10^-1.
   */
  public static MathNode multiply(MathNode a, MathNode b) {
    if (a == LabelKeys.labelError) {
      return LabelKeys.labelError;
    }
    if (b == LabelKeys.labelError) {
      return LabelKeys.labelError;
    }
    if (isNumber(a) && isNumber(b)) {
      int an;
      int ad;
      int aggd;
      int bn;
      int bd;
      int bggd;
      int fggd;
      int cggd;
      long nn;
      long nd;
      long en;
      an = Cell.secondInt(a);
      ad = Cell.thirdInt(a);
      aggd = Cell.intAt(a, 3);
      bn = Cell.secondInt(b);
      bd = Cell.thirdInt(b);
      bggd = Cell.intAt(b, 3);
      // cross-cancel before multiplying
      fggd = gcd(an, bggd);
      cggd = gcd(bn, aggd);
      // The full product is checked before dividing; the divisions below are exact because each
      // gcd divides one factor of both products.
      nn = (long) an * bn;
      if (Math.abs(nn) >= CachedNumber.sentinelEInt) {
        return LabelKeys.labelError;
      }
      nd = (long) aggd * bggd / fggd / cggd;
      en = nn / fggd / cggd;
      if (Math.abs(nd) >= CachedNumber.sentinelEInt) {
        return LabelKeys.labelError;
      }
      // nn is reused here for the sum of the two decimal exponents.
      nn = (long) ad + bd;
      if (Math.abs(nn) >= CachedNumber.sentinelEInt) {
        return LabelKeys.labelError;
      }
      return create((int) en, (int) nn, (int) nd);
    }
    return LabelKeys.labelError;
  }

  /**
   * A zero divisor makes reciprocal return the error label, which multiply then passes on.
   */
  public static MathNode divide(MathNode a, MathNode b) {
    if (isNumber(a) && isNumber(b)) {
      return multiply(a, reciprocal(b));
    }
    return LabelKeys.labelError;
  }

  /**
   * Accepts only whole numbers with a non-negative dividend and a positive divisor, both scaled to
   * exponent 0 first, so 3 * 10^1 mod 7 works on 30 and 7 and gives 2.
   */
  public static MathNode remainder(MathNode a, MathNode b) {
    if (isWholeNumber(a) && isWholeNumber(b)) {
      a = rescale(a, 0);
      b = rescale(b, 0);
      if (a == LabelKeys.labelError) {
        return LabelKeys.labelError;
      }
      if (b == LabelKeys.labelError) {
        return LabelKeys.labelError;
      }
      int aggd = Cell.secondInt(a);
      int bggd = Cell.secondInt(b);
      if (aggd < 0 || bggd <= 0) {
        return LabelKeys.labelError;
      }
      return create(aggd % bggd, 0, 1);
    }
    return LabelKeys.labelError;
  }

  /**
   * Reads an int from a parsed literal tree rather than a rational cell: a natural literal is
   * parsed from its text, and minus, unary plus and parentheses recurse into their first child.
   * Minus negates only a result below the sentinel, so the sentinel is passed up unchanged; any
   * other node gives CachedNumber.sentinelD.
   */
  public static int toInt(MathNode a) {
    MathNode left = a.getLeft();
    if (left == LabelKeys.labelNat) {
      return CachedNumber.parseInt(MathNode.toTextOrEmpty(a, '0', false));
    }
    if (left == LabelKeys.labelMinus || left == LabelKeys.labelUnaryPlus || left == LabelKeys.labelParenthesis) {
      int result = toInt(FormulaParser.getFirstChild(a));
      if (result < CachedNumber.sentinelD && left == LabelKeys.labelMinus) {
        return -result;
      }
      return result;
    }
    return CachedNumber.sentinelD;
  }

  /**
   * digits is a parsed literal read with toInt; divideWithScale then clamps it.
   */
  public static MathNode roundTo(MathNode a, MathNode b, MathNode digits) {
    return divideWithScale(a, b, toInt(digits));
  }

  /**
   * Divides two cells with denominator 1 in double arithmetic and rounds to the clamped number of
   * decimals, so the result is rounded, not exact. For 2 / 3 with 2 digits, 0.666... is scaled by
   * 10^2, rounds to 67 and comes back as 67 * 10^-2. Digits above 4 become 4 and negative ones 0;
   * a zero divisor or a rounded value past the sentinel gives the error label.
   */
  public static MathNode divideWithScale(MathNode a, MathNode b, int digits) {
    digits = Math.max(Math.min(digits, 4), 0);
    if (isExact(a) && isExact(b)) {
      int an;
      int bn;
      long power;
      double result;
      an = Cell.secondInt(a);
      bn = Cell.secondInt(b);
      if (bn == 0) {
        return LabelKeys.labelError;
      }
      result = (double) an / bn;
      // The cell exponents enter the scale with the digits, so 5 * 10^3 over 1 * 10^1 with 0
      // digits scales 5.0 by 10^2 to 500.
      power = (long) (Cell.thirdInt(a) - Cell.thirdInt(b)) + digits;
      while (power > 0L) {
        result = result * 10.0;
        power = power - 1L;
      }
      while (power < 0L) {
        result = result / 10.0;
        power = power + 1L;
      }
      long rounded = Math.round(result);
      if (Math.abs(rounded) >= CachedNumber.sentinelEInt) {
        return LabelKeys.labelError;
      }
      return create((int) rounded, -digits, 1);
    }
    return LabelKeys.labelError;
  }

  /**
   * negate gives the error label for a non-number, which add then rejects.
   */
  public static MathNode subtract(MathNode a, MathNode b) {
    return add(a, negate(b));
  }

  /**
   * Flips the numerator's sign and keeps the rest of a as Cell.afterSecond returns it, without
   * calling build; the sign does not affect zero trimming or cancellation, so a canonical input
   * gives a canonical result.
   */
  public static MathNode negate(MathNode a) {
    if (isNumber(a)) {
      int numerator = Cell.secondInt(a);
      return Cell.listOf3(
        Cell.car(a), 
        CachedNumber.intern(-numerator), 
        Cell.afterSecond(a));
    }
    return LabelKeys.labelError;
  }

  /**
   * A non-negative number is returned as the same node.
   */
  public static MathNode abs(MathNode a) {
    if (isNumber(a)) {
      if (isNonNegative(a)) {
        return a;
      }
      return negate(a);
    }
    return LabelKeys.labelError;
  }

  /**
   * The result is built with fromIntExact, as a rational Cell like the other
   * operations.
   */
  public static MathNode factorial(MathNode a) {
    // Multiplies 1 through n in long and stops with the error label once the product passes
    // CachedNumber.sentinelEInt; 0! is 1 because the loop does not run. 5! gives 120, which create
    // stores as 12 * 10^1.
    if (isWholeNumber(a) && isNonNegative(a)) {
      int n = toInteger(a);
      if (n == CachedNumber.sentinelD) {
        return LabelKeys.labelError;
      }
      long result = 1L;
      for (int i = 1; i <= n; ++i) {
        result = result * i;
        if (result > CachedNumber.sentinelEInt) {
          return LabelKeys.labelError;
        }
      }
      return fromIntExact((int) result);
    }
    return LabelKeys.labelError;
  }

  private static MathNode selectExtreme(
    MathNode a, 
    MathNode b, 
    boolean pickSmaller) {
    // Compares two cells with denominator 1 by rescaling to the smaller exponent and comparing
    // numerators; on a tie max keeps a and min keeps b. The chosen, possibly rescaled cell is
    // normalized again, so max(3 * 10^1, 25) compares 30 with 25 and returns 3 * 10^1.
    if (isExact(a) && isExact(b)) {
      int ax = Cell.thirdInt(a);
      int bx = Cell.thirdInt(b);
      if (ax > bx) {
        a = rescale(a, bx);
      }
      else if (ax < bx) {
        b = rescale(b, ax);
      }
      int an;
      int bn;
      if (a == LabelKeys.labelError) {
        return LabelKeys.labelError;
      }
      if (b == LabelKeys.labelError) {
        return LabelKeys.labelError;
      }
      an = Cell.secondInt(a);
      ax = Cell.thirdInt(a);
      bn = Cell.secondInt(b);
      if (ax != Cell.thirdInt(b)) {
        return LabelKeys.labelError;
      }
      MathNode result;
      if (an >= bn) {
        if (pickSmaller) {
          result = b;
        }
        else {
          result = a;
        }
      }
      else {
        if (pickSmaller) {
          result = a;
        }
        else {
          result = b;
        }
      }
      return normalize(result);
    }
    return LabelKeys.labelError;
  }

  public static MathNode max(MathNode a, MathNode b) {
    return selectExtreme(a, b, false);
  }

  public static MathNode min(MathNode a, MathNode b) {
    return selectExtreme(a, b, true);
  }

  /**
   * Swaps numerator and denominator and negates the exponent; a negative numerator lands in the
   * denominator and build moves the sign back, so -4 gives -1/4, stored by create as -25 * 10^-2.
   */
  public static MathNode reciprocal(MathNode a) {
    if (isNumber(a)) {
      int aggd = Cell.secondInt(a);
      int ggd = Cell.intAt(a, 3);
      if (aggd == 0) {
        return LabelKeys.labelError;
      }
      return create(ggd, -Cell.thirdInt(a), aggd);
    }
    return LabelKeys.labelError;
  }

  /**
   * Turns a parsed numeric literal into a rational cell: minus and unary plus recurse into the
   * first child, a natural literal is parsed whole, and a decimal literal joins its integer and
   * fraction digits with an exponent of minus the fraction length. Any other node gives the error
   * label.
   */
  public static MathNode fromLiteral(MathNode a) {
    MathNode left = a.getLeft();
    if (left == LabelKeys.labelMinus) {
      return negate(fromLiteral(FormulaParser.getFirstChild(a)));
    }
    if (left == LabelKeys.labelUnaryPlus) {
      return fromLiteral(FormulaParser.getFirstChild(a));
    }
    if (left == LabelKeys.labelNat) {
      int value = CachedNumber.parseInt(MathNode.toText(a, '0', false));
      if (Math.abs(value) >= CachedNumber.sentinelD) {
        return LabelKeys.labelError;
      }
      return create(value, 0, 1);
    }
    if (left == LabelKeys.labelDec) {
      StringBuffer buffer = new StringBuffer(
        MathNode.toText(FormulaParser.getFirstChild(a), '0', false));
      String f = MathNode.toText(
        FormulaParser.getArgAt(a, 1), '0', false);
      // For 12.50 the joined digits are 1250 with exponent -2; dropping the trailing zero gives
      // 125 with exponent -1, that is 12.5. An all-zero literal is emptied by the leading-zero
      // loop, falls back to 0, and create then resets its exponent.
      int exponent = -f.length();
      buffer.append(f);
      while (buffer.length() > 0 && buffer.charAt(0) == '0') {
        buffer.delete(0, 1);
      }
      while (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == '0') {
        buffer.delete(buffer.length() - 1, buffer.length());
        ++exponent;
      }
      if (buffer.length() == 0) {
        buffer.append('0');
      }
      int normalized = CachedNumber.parseInt(buffer.toString());
      if (Math.abs(normalized) >= CachedNumber.sentinelD) {
        return LabelKeys.labelError;
      }
      return create(normalized, exponent, 1);
    }
    return LabelKeys.labelError;
  }

  /**
   * Unlike fromInt this is create alone, so 120 is stored as 12 * 10^1.
   */
  public static MathNode fromIntExact(int value) {
    return create(value, 0, 1);
  }

  public static int toIntValue(MathNode a) {
    return toInteger(fromLiteral(a));
  }

  /**
   * Converts a cell with denominator 1 to an int: a positive exponent multiplies by 10 with an
   * overflow check, a negative one divides by 10, truncating toward zero on the magnitude. 125 *
   * 10^-1 gives 12 and -125 * 10^-1 gives -12; other denominators and overflow give
   * CachedNumber.sentinelD.
   */
  public static int toInteger(MathNode a) {
    if (!isExact(a)) {
      return CachedNumber.sentinelD;
    }
    long result = Cell.secondInt(a);
    int digits = Cell.thirdInt(a);
    if (digits == 0) {
      return (int) result;
    }
    int sign = 1;
    if (result < 0L) {
      sign = -1;
      result = -result;
    }
    if (digits >= 0) {
      while (digits > 0) {
        result = result * 10L;
        if (result >= CachedNumber.sentinelD) {
          return CachedNumber.sentinelD;
        }
        --digits;
      }
    }
    else {
      while (digits < 0) {
        result = result / 10L;
        ++digits;
      }
    }
    return sign * (int) result;
  }

  /**
   * Builds the display tree for a rational cell from mantissa digits, an optional decimal point,
   * an optional division by the denominator, an optional factor 10^n and a leading minus. With
   * canonical false the cell is rebuilt without stripFactors, which lets canonicalize turn 125 *
   * 10^-3 back into 1/8.
   */
  public static MathNode format(MathNode a, boolean canonical) {
    int aggd;
    int ggd;
    int dratio;
    aggd = Cell.secondInt(a);
    ggd = Cell.thirdInt(a);
    dratio = Cell.intAt(a, 3);
    if (!canonical) {
      a = build(aggd, ggd, dratio, false);
      aggd = Cell.secondInt(a);
      ggd = Cell.thirdInt(a);
      dratio = Cell.intAt(a, 3);
      // move a small negative exponent into the denominator while it fits
      if (ggd < 0 && ggd >= -9) {
        int shifted = ggd;
        int ndsd = dratio;
        boolean dx = true;
        while (dx && shifted < 0) {
          long nn = (long) ndsd * 10L;
          dx = nn < CachedNumber.sentinelD;
          if (dx) {
            ndsd = (int) nn;
            ++shifted;
          }
        }
        if (dx) {
          ggd = shifted;
          dratio = ndsd;
        }
      }
    }
    boolean isPos = true;
    if (aggd < 0) {
      isPos = false;
      aggd = -aggd;
    }
    int dvgs = ggd;
    // number of digits to put behind the decimal point
    int lngn = 0;
    StringBuffer buffer2 = new StringBuffer(Integer.toString(aggd));
    StringBuffer buffer1 = new StringBuffer();
    StringBuffer buffer3 = new StringBuffer(Integer.toString(dratio));
    int lng2 = buffer2.length();
    // Exponents from 1 to 6 are written as trailing zeros, so 12 * 10^3 shows as 12000 with no
    // power of ten.
    if (ggd > 0 && ggd <= 6) {
      while (ggd > 0) {
        buffer2.append('0');
        --ggd;
        ++lng2;
      }
      dvgs = 0;
    }
    else if (ggd < 0) {
      // Small negative exponents become decimals: up to 6 places for canonical cells, and for
      // non-canonical ones as many as the mantissa has digits if that is more. Beyond that an
      // integer mantissa keeps one digit before the point: 12345 * 10^-10 gives lngn = 4 and dvgs
      // = -6, shown as 1.2345 times 10^-6.
      if (ggd >= (canonical ? -6 : Math.min(-6, -lng2))) {
        lngn = -ggd;
        dvgs = 0;
      }
      else if (dratio == 1) {
        lngn = lng2 - 1;
        dvgs = ggd + lngn;
      }
    }
    // With a denominator, decimal places become zeros on the denominator instead, so 1 * 10^-2 / 3
    // shows as 1 / 300 and lngn drops to 0.
    if (dratio != 1) {
      while (lngn > 0) {
        buffer3.append('0');
        --lngn;
      }
    }
    int ndsd2 = buffer2.length();
    MathNode numberNode;
    MathNode decimalNode;
    MathNode divideNode;
    MathNode powerNode;
    MathNode resultNode;
    // Moves the last lngn mantissa digits behind the point, padding with leading zeros once the
    // mantissa runs out: 5 with lngn 3 gives fraction 005 and integer part 0, that is 0.005.
    while (lngn > 0) {
      if (ndsd2 == 0) {
        buffer1.insert(0, "0");
      }
      else {
        buffer1.insert(0, buffer2.substring(ndsd2 - 1, ndsd2));
        buffer2.delete(ndsd2 - 1, ndsd2);
        --ndsd2;
      }
      --lngn;
    }
    if (ndsd2 == 0) {
      buffer2.append("0");
    }
    numberNode = MathUtils.parseNumber(buffer2.toString());
    decimalNode = numberNode;
    if (buffer1.length() > 0) {
      decimalNode = FormulaParser.build(
        LabelKeys.labelDec, 
        null, 
        new Cell(numberNode, MathUtils.parseNumber(buffer1.toString())), 
        "");
    }
    divideNode = decimalNode;
    if (dratio != 1) {
      divideNode = FormulaParser.build(
        LabelKeys.labelDivide, 
        null, 
        new Cell(decimalNode, MathUtils.parseNumber(buffer3.toString())), 
        "");
    }
    powerNode = divideNode;
    // A remaining exponent, including any above 6, becomes a factor 10^dvgs; when
    // MathLayoutBuilder.isUnit accepts the mantissa part, only the power is shown.
    if (dvgs != 0) {
      MathNode tenPower = FormulaParser.build(
        LabelKeys.labelPower, 
        null, 
        new Cell(
          MathUtils.numberFromInt(10), 
          MathUtils.numberFromInt(dvgs)), "");
      if (MathLayoutBuilder.isUnit(divideNode)) {
        powerNode = tenPower;
      }
      else {
        powerNode = FormulaParser.build(
          LabelKeys.labelMultiply, 
          new Cell(null, LabelKeys.labelCross), 
          new Cell(divideNode, tenPower), "");
      }
    }
    resultNode = powerNode;
    // The sign was taken off the digits earlier and is applied once around the whole tree.
    if (!isPos) {
      resultNode = 
        FormulaParser.build(LabelKeys.labelMinus, null, new Cell(resultNode), "");
    }
    return resultNode;
  }

  public static MathNode primeFactorsOf(int value) {
    // Interns the int as a number node so factorize can read it and store the list as an attribute
    // on it.
    return NumberOps.factorize(CachedNumber.intern(value));
  }

  // list of (prime, count) pairs, cached on the node
  public static MathNode factorize(MathNode a) {
    // A list already stored under labelPrimeFactorList is returned at once, so repeated calls on
    // the same node skip trial division.
    MathNode items = MathNode.getAttributeNode(a, LabelKeys.labelPrimeFactorList);
    if (items != null) {
      return items;
    }
    int value = CachedNumber.intValue(a);
    int ip = 0;
    items = null;
    boolean done = false;
    // Trial division by successive primes; once p * p exceeds what is left, that remainder is
    // prime and is added with count 1. 360 yields (2, 3) leaving 45, then (3, 2) leaving 5, and 5
    // * 5 > 5 adds (5, 1). An input of 1 leaves the list null, and running out of primes stores
    // the error label.
    while (!done && value != 1) {
      int current = getPrime(ip);
      if (current >= CachedNumber.sentinelD) {
        items = LabelKeys.labelError;
        done = true;
      }
      else if (current * current > value) {
        items = Cell.append2(items, new Cell(value, 1));
        done = true;
      }
      else if (value % current == 0) {
        int powerCount = 0;
        while (value % current == 0) {
          value = value / current;
          ++powerCount;
        }
        items = Cell.append2(items, new Cell(current, powerCount));
      }
      ++ip;
    }
    MathNode.setAttribute(a, items, LabelKeys.labelPrimeFactorList);
    return items;
  }

  public static MathNode sqrt(int value) {
    return nthRoot(value, 2);
  }

  // returns (radicand, coefficient) with value = coefficient^root * radicand
  public static MathNode nthRoot(int value, int root) {
    // Splits value into coefficient^root * radicand: each prime's count divided by root goes to
    // the coefficient and the remainder to the radicand. For 72 = 2^3 * 3^2 with root 2 this gives
    // coefficient 6 and radicand 2, returned as the pair (2, 6); value 1 gives (1, 1).
    MathNode factors = primeFactorsOf(value);
    int radicand = 1;
    int coefficient = 1;
    if (factors == LabelKeys.labelError) {
      return LabelKeys.labelError;
    }
    while (factors != null) {
      MathNode fac = Cell.car(factors);
      int p = Cell.carInt(fac);
      int count = Cell.secondInt(fac);
      for (int i = count / root; i > 0; --i) {
        coefficient = coefficient * p;
      }
      for (int i = count % root; i > 0; --i) {
        radicand = radicand * p;
      }
      factors = Cell.cdr(factors);
    }
    return new Cell(radicand, coefficient);
  }

  /**
   * Grows the shared list with addNextPrime until index is covered, returning
   * CachedNumber.sentinelD when no further prime fits below that bound.
   */
  public static int getPrime(int index) {
    if (index <= primeCount) {
      return (Integer) (primes.get(index));
    }
    boolean added = true;
    while (added && primeCount < index) {
      added = addNextPrime();
    }
    if (added) {
      return (Integer) (primes.get(index));
    }
    return CachedNumber.sentinelD;
  }

  /**
   * Tests |value| by trial division with the cached primes while p * p <= value. Returns labelTrue
   * for a prime, null for 0, 1 and composites, and the error label when the list cannot reach the
   * square root; 15 fails at 3, while 13 passes 2 and 3 and stops because 5 * 5 > 13.
   */
  public static MathNode primeTest(int value) {
    if (value < 0) {
      value = -value;
    }
    if (value <= 1) {
      return null;
    }
    if (value == 2) {
      return LabelKeys.labelTrue;
    }
    int ip = 0;
    int current = 2;
    while (true) {
      if (value % current == 0) {
        return null;
      }
      ++ip;
      current = getPrime(ip);
      if (current >= CachedNumber.sentinelD) {
        return LabelKeys.labelError;
      }
      if (current * current <= value) {
        continue;
      }
      break;
    }
    return LabelKeys.labelTrue;
  }

  public static MathNode primeTestOf(MathNode a) {
    // MathLayoutBuilder.isAtomic supplies the int or CachedNumber.sentinelD; the null from
    // primeTest becomes labelFalse, so callers get labelTrue, labelFalse or the error label.
    int value = MathLayoutBuilder.isAtomic(a);
    if (value == CachedNumber.sentinelD) {
      return LabelKeys.labelError;
    }
    MathNode result = primeTest(value);
    if (result == null) {
      return LabelKeys.labelFalse;
    }
    return result;
  }

  public static boolean addNextPrime() {
    // Later calls test odd candidates after the last prime, dividing by the stored odd primes from
    // index 1 while their square does not exceed the candidate, and append the first candidate
    // with no divisor. A candidate past CachedNumber.sentinelD ends the search with false and
    // leaves the list unchanged.
    if (primeCount == -1) {
      primes.add(Integer.valueOf(2));
      primes.add(Integer.valueOf(3));
      primeCount = 1;
      return true;
    }
    int max = (Integer) primes.get(primeCount);
    boolean found = false;
    int current = max;
    while (!found) {
      current += 2;
      int ip = 1;
      int currentPrime = 3;
      found = true;
      if (current > CachedNumber.sentinelD) {
        return false;
      }
      // trial division by the odd primes found so far
      while (found && currentPrime * currentPrime <= current && ip <= max) {
        found = current % currentPrime != 0;
        ++ip;
        currentPrime = (Integer) primes.get(ip);
      }
    }
    ++primeCount;
    primes.add(Integer.valueOf(current));
    return true;
  }

  public static boolean isWholeNumber(MathNode a) {
    // For cells made by build the test is exact: trailing numerator zeros are in the exponent, so
    // n * 10^-k with k > 0 and denominator 1 is never an integer.
    if (!(a instanceof Cell)) {
      return false;
    }
    else if (Cell.car(a) == LabelKeys.labelRational
      && Cell.thirdInt(a) >= 0 && Cell.intAt(a, 3) == 1) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean isOne(MathNode a) {
    // Only the numerator and a non-positive exponent are checked, so 1, 1 * 10^-1 and 1/3 all
    // pass; isExactlyOne also requires exponent 0 and denominator 1.
    if (!(a instanceof Cell)) {
      return false;
    }
    else if (Cell.car(a) == LabelKeys.labelRational
      && Cell.secondInt(a) == 1 && Cell.thirdInt(a) <= 0) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean isExact(MathNode a) {
    // True for any rational whose denominator is 1, a finite decimal; after create a pure 2 or 5
    // power denominator is folded away too, so 1/8 counts but 1/3 does not.
    if (!(a instanceof Cell)) {
      return false;
    }
    else if (Cell.car(a) == LabelKeys.labelRational
      && Cell.intAt(a, 3) == 1) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean isNumber(MathNode a) {
    if (!(a instanceof Cell)) {
      return false;
    }
    else if (Cell.car(a) == LabelKeys.labelRational) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean isNonNegative(MathNode a) {
    if (!(a instanceof Cell)) {
      return false;
    }
    else if (Cell.car(a) == LabelKeys.labelRational
      && Cell.secondInt(a) >= 0) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean isPositive(MathNode a) {
    if (!(a instanceof Cell)) {
      return false;
    }
    else if (Cell.car(a) == LabelKeys.labelRational
      && Cell.secondInt(a) > 0) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean isLessThan(MathNode a, MathNode b) {
    // Compares through the sign of b - a; when either side is not a number the answer is true.
    if (isNumber(a) && isNumber(b)) {
      return isPositive(subtract(b, a));
    }
    return true;
  }

  public static boolean isZero(MathNode a) {
    if (!(a instanceof Cell)) {
      return false;
    }
    else if (Cell.car(a) == LabelKeys.labelRational
      && Cell.secondInt(a) == 0) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean isExactlyOne(MathNode a) {
    if (!(a instanceof Cell)) {
      return false;
    }
    else if (Cell.car(a) == LabelKeys.labelRational
      && Cell.secondInt(a) == 1 && Cell.thirdInt(a) == 0
        && Cell.intAt(a, 3) == 1) {
      return true;
    }
    else {
      return false;
    }
  }

  public static boolean isExactlyTen(MathNode a) {
    // Matches the form 1 * 10^1 / 1 that create gives for 10.
    if (!(a instanceof Cell)) {
      return false;
    }
    else if (Cell.car(a) == LabelKeys.labelRational
      && Cell.secondInt(a) == 1 && Cell.thirdInt(a) == 1
        && Cell.intAt(a, 3) == 1) {
      return true;
    }
    else {
      return false;
    }
  }

  // square root of a non-negative number as coefficient * root(radicand) / divisor
  public static MathNode toRationalNode(EditorBlock b, MathNode a) {
    // Writes the square root of a non-negative rational n/d as c * root(r) / s. The exponent is
    // folded into n or d and the fraction reduced; with n = cn^2 * rn and d = cd^2 * rd from sqrt,
    // root(n/d) = cn * root(rn * rd) / (cd * rd). For 8/3, n gives (2, 2) and d gives (3, 1), so
    // the result is 2 * root(6) / 3.
    if (!isNumber(a)) {
      return LabelKeys.labelError;
    }
    long aggn = Cell.secondInt(a);
    long dggd = Cell.intAt(a, 3);
    // Zero gives the node from MathLayoutBuilder.makeIdentNode and negatives the error label.
    if (aggn == 0) {
      return MathLayoutBuilder.makeIdentNode("");
    }
    if (aggn < 0) {
      return LabelKeys.labelError;
    }
    int expo = Cell.thirdInt(a);
    while (expo > 0) {
      aggn = aggn * 10L;
      --expo;
      if (aggn >= CachedNumber.sentinelEInt) {
        return LabelKeys.labelError;
      }
    }
    while (expo < 0) {
      dggd = dggd * 10L;
      ++expo;
      if (dggd >= CachedNumber.sentinelEInt) {
        return LabelKeys.labelError;
      }
    }
    int aggnMSD = gcd((int) aggn, (int) dggd);
    if (aggnMSD >= CachedNumber.sentinelEInt) {
      return LabelKeys.labelError;
    }
    aggn = aggn / aggnMSD;
    dggd = dggd / aggnMSD;
    MathNode numerao = sqrt((int) aggn);
    if (numerao == LabelKeys.labelError) {
      return LabelKeys.labelError;
    }
    MathNode denomir = sqrt((int) dggd);
    if (denomir == LabelKeys.labelError) {
      return LabelKeys.labelError;
    }
    // sqrt returns (radicand, coefficient), so carInt reads the radicand and secondInt the
    // coefficient.
    int aggnFPP = Cell.carInt(numerao);
    int aggnROP = Cell.secondInt(numerao);
    int aggdFPP = Cell.carInt(denomir);
    int aggdROP = Cell.secondInt(denomir);
    int rooggnFPP = aggnROP;
    int rooggdFPP = aggdFPP * aggnFPP;
    int roo = aggdFPP * aggdROP;
    MathNode rootNode = null;
    if (rooggdFPP != 1) {
      rootNode = FormulaParser.build(
        LabelKeys.labelRoot,
        null,
        new Cell(MathLayoutBuilder.makeMathTag(rooggdFPP, "")),
        "");
    }
    MathNode resultI;
    // A radicand of 1 leaves only the coefficient, a coefficient of 1 only the root, and otherwise
    // MathLayoutBuilder.factorCommon joins them.
    if (rooggdFPP == 1) {
      resultI = MathLayoutBuilder.makeMathTag(rooggnFPP, "");
    }
    else if (rooggnFPP == 1) {
      resultI = rootNode;
    }
    else {
      resultI = MathLayoutBuilder.factorCommon(
        MathLayoutBuilder.makeMathTag(rooggnFPP, ""),
        rootNode);
    }
    if (roo != 1) {
      resultI = FormulaParser.build(
        LabelKeys.labelDivide,
        null,
        new Cell(resultI, MathLayoutBuilder.makeMathTag(roo, "")),
        "");
    }
    return resultI;
  }

  public static MathNode minusOne() {
    return negate(one());
  }

  public static boolean isNonZero(MathNode a) {
    return isNumber(a) && !isZero(a);
  }
}
