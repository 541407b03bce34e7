/*
 * Stores a complex value as two doubles and provides static helpers that build, inspect, compare
 * and combine such values. No method here changes re or im after construction. Factories turn NaN
 * or infinite input into labelError. Read-only helpers first strip one approximation wrapper (a
 * Cell headed by labelApproach) and answer NaN or false for anything else. Arithmetic helpers
 * accept only bare values and otherwise return labelError. The shared constants stay null until
 * initConstants runs, and sqrt, pow and negate can return zero, so initConstants must come first.
 */
package app.layout;

import static app.layout.LabelKeys.*;

import app.algebra.factor.ExprNumeric;
import app.calc.AppConfig;
import app.text.Log;

public final class ComplexNumber extends MathNode {

    private double re;
    private double im;

    /**
     * Null until initConstants assigns them; the same instances are returned by sqrt, pow and
     * negate for zero results.
     */
    public static MathNode zero, one, imaginaryUnit;

    private ComplexNumber(double re, double im) {
        this.re = re;
        this.im = im;
    }

    /**
     * Infinite input is rejected too, because isNaN also flags infinities. A real part below
     * AppConfig.epsilon is stored as exactly 0.0.
     */
    public static MathNode fromReal(double r) {
        if (isNaN(r)) return labelError;
        if (isZero(r)) r = 0.0;
        return new ComplexNumber(r, 0.0);
    }


    /**
     * Unlike fromReal, tiny parts are kept as given, not snapped to zero.
     */
    public static MathNode create(double re, double im) {
        if (isNaN(re) || isNaN(im)) return labelError;
        return new ComplexNumber(re, im);
    }

    /**
     * Only the sine is snapped before scaling, so a real-axis angle gives an exact zero imaginary
     * part. For example, r=2 and theta=π gives sin≈1.2e-16, which is snapped to 0, so the result
     * is (-2, 0).
     */
    public static MathNode fromPolar(double r, double theta) {
        if (isNaN(r) || isNaN(theta)) return labelError;
        double i = Math.sin(theta);
        if (isZero(i)) i = 0.0;
        else i *= r;
        return create(r * Math.cos(theta), i);
    }

    @Override
    public String toString() {
        // Percent-delimited parts, e.g. (1.5, -2.0) prints "%1.5%-2.0%"; appendText writes this
        // form.
        return "%" + re + "%" + im + "%";
    }

    /**
     * Lexicographic order on exact values, with no epsilon: real part first, then imaginary part.
     * (1,5)<(2,0) and (1,2)<(1,3) are true, and equal values give false. A non-number a is never
     * less, while a number a is less than any non-number b.
     */
    public static boolean isLess(MathNode a, MathNode b) {
        a = unwrap(a);
        b = unwrap(b);
        if (!(a instanceof ComplexNumber)) return false;
        if (!(b instanceof ComplexNumber)) return true;
        double d = ((ComplexNumber) a).re;
        double e = ((ComplexNumber) b).re;
        if (d < e) return true;
        else if (d > e) return false;
        if (((ComplexNumber) a).im < ((ComplexNumber) b).im) return true;
        return false;
    }


    /**
     * Removes at most one approximation layer; the payload is the wrapper's second element.
     */
    public static MathNode unwrap(MathNode n) {
        if ((n instanceof Cell) && Cell.car(n) == labelApproach) return Cell.second(n);
        return n;
    }

    /**
     * The imaginary part must be exactly 0.0 here; there is no epsilon tolerance, unlike
     * isPositive.
     */
    public static double getRealIfReal(MathNode a) {
        a = unwrap(a);
        if ((a instanceof ComplexNumber) && ((ComplexNumber) a).im == 0.0) {
            return ((ComplexNumber) a).re;
        }
        return Double.NaN;
    }

    public static boolean isReal(MathNode a) {
        a = unwrap(a);
        if (a instanceof ComplexNumber) {
            if (((ComplexNumber) a).im == 0.0) return true;
        }
        return false;
    }

    public static double getRe(MathNode a) {
        a = unwrap(a);
        if ((a instanceof ComplexNumber))
            return ((ComplexNumber) a).re;
        return Double.NaN;
    }

    public static double getIm(MathNode a) {
        a = unwrap(a);
        if ((a instanceof ComplexNumber))
            return ((ComplexNumber) a).im;
        return Double.NaN;
    }

    /**
     * acos yields [0, π], and the sign of y selects the half-plane, so the result lies in [-π, π].
     * For (-1,0), acos(-1)=π. For (0,-2), the modulus is 2 and acos(0)=π/2, negated to -π/2.
     */
    public static double getArg(MathNode a) {
        a = unwrap(a);
        if ((a instanceof ComplexNumber)) {
            double x = ((ComplexNumber) a).re;
            double y = ((ComplexNumber) a).im;
            double mod = Math.sqrt(x * x + y * y);
            if (mod == 0) return 0.0;
            double argAbs = Math.acos(x / mod);
            return (y < 0) ? -argAbs : argAbs;
        }
        return Double.NaN;
    }

    public static double getModulus(MathNode a) {
        a = unwrap(a);
        if ((a instanceof ComplexNumber)) {
            double x = ((ComplexNumber) a).re;
            double y = ((ComplexNumber) a).im;
            return Math.sqrt(x * x + y * y);
        }
        return Double.NaN;
    }

    /**
     * Sum of absolute parts, e.g. (3,-4) gives 7, while getModulus gives 5.
     */
    public static double getNorm1(MathNode a) {
        a = unwrap(a);
        if ((a instanceof ComplexNumber)) {
            double x = ((ComplexNumber) a).re;
            double y = ((ComplexNumber) a).im;
            return Math.abs(x) + Math.abs(y);
        }
        return Double.NaN;
    }

    public static boolean equalsValue(MathNode a, MathNode b) {
        a = unwrap(a);
        b = unwrap(b);
        if ((a instanceof ComplexNumber) && (b instanceof ComplexNumber)) return ((ComplexNumber) a).isEqualTo(b);
        return false;
    }

    /**
     * The real and imaginary differences are tested separately, each against the larger magnitude
     * of its pair. A wrapped argument is not unwrapped here and compares false.
     */
    @Override
    public boolean isEqualTo(MathNode n) {
        if (!(n instanceof ComplexNumber)) return false;
        double dRe = this.re - ((ComplexNumber) n).re;
        double maxRe = Math.max(Math.abs(this.re), Math.abs(((ComplexNumber) n).re));
        double dIm = this.im - ((ComplexNumber) n).im;
        double maxIm = Math.max(Math.abs(this.im), Math.abs(((ComplexNumber) n).im));
        // A difference such as infinity minus infinity is NaN and counts as unequal.
        if (isNaN(dRe) || isNaN(dIm)) return false;
        if (isNearZero(dRe, maxRe) && isNearZero(dIm, maxIm)) return true;
        return false;
    }

    /**
     * Below a reference of 10 the test is absolute; above it the test is relative. With reference
     * 1000, a difference passes when it is under 1000·epsilon.
     */
    public static boolean isNearZero(double value, double reference) {
        double absVal = Math.abs(value);
        if (reference <= 10.0) {
            if (absVal < AppConfig.epsilon) return true;
            else return false;
        } else {
            if (absVal / reference < AppConfig.epsilon) return true;
            else return false;
        }
    }

    /**
     * Absolute test only, independent of magnitude.
     */
    public static boolean isZero(double d) {
        if (Math.abs(d) < AppConfig.epsilon) return true;
        return false;
    }

    public static boolean isZeroValue(MathNode a) {
        a = unwrap(a);
        if ((a instanceof ComplexNumber)) {
            if (isZero(((ComplexNumber) a).re) && isZero(((ComplexNumber) a).im)) return true;
        }
        return false;
    }

    /**
     * The imaginary part may be up to epsilon off zero, but the real part must be strictly above
     * 0. isPositive below also accepts exactly 0.
     */
    public static boolean isStrictlyPositive(MathNode a) {
        a = unwrap(a);
        if ((a instanceof ComplexNumber) && (isZero(((ComplexNumber) a).im))) {
            if (((ComplexNumber) a).re > 0) return true;
        }
        return false;
    }

    public static boolean isPositive(MathNode a) {
        a = unwrap(a);
        if ((a instanceof ComplexNumber) && (isZero(((ComplexNumber) a).im))) {
            if (((ComplexNumber) a).re >= 0) return true;
        }
        return false;
    }

    /**
     * Operands are not unwrapped, so a wrapped value yields labelError. A sum that overflows to
     * infinity also becomes labelError through create.
     */
    public static MathNode add(MathNode a, MathNode b) {
        if ((a instanceof ComplexNumber) && (b instanceof ComplexNumber)) {
            return create(
                    ((ComplexNumber) a).re + ((ComplexNumber) b).re,
                    ((ComplexNumber) a).im + ((ComplexNumber) b).im
            );
        } else {
            return labelError;
        }
    }

    /**
     * (a+bi)(c+di) = (ac−bd) + (ad+bc)i. For example, (1,2)·(3,4) = (3−8, 4+6) = (−5, 10).
     */
    public static MathNode multiply(MathNode a, MathNode b) {
        if ((a instanceof ComplexNumber) && (b instanceof ComplexNumber)) {
            return create(
                    ((ComplexNumber) a).re * ((ComplexNumber) b).re - ((ComplexNumber) a).im * ((ComplexNumber) b).im,
                    ((ComplexNumber) a).re * ((ComplexNumber) b).im + ((ComplexNumber) a).im * ((ComplexNumber) b).re
            );
        } else {
            return labelError;
        }
    }

    /**
     * Principal root: the square root of the modulus at half the argument. For (-4,0), the modulus
     * is 4 and the argument π, giving fromPolar(2, π/2) ≈ (1.2e-16, 2). The real part keeps that
     * residue because cosine is not snapped.
     */
    public static MathNode sqrt(MathNode a) {
        if ((a instanceof ComplexNumber)) {
            double mod = getModulus(a);
            if (mod == 0.0) return zero;
            double arg = getArg(a);
            return fromPolar(Math.sqrt(mod), arg / 2.0);
        } else {
            return labelError;
        }
    }

    /**
     * Only real exponents are handled: the modulus is raised to x and the argument multiplied by
     * x. For (0,2)^2, this gives fromPolar(4, π) = (-4, 0).
     */
    public static MathNode pow(MathNode a, MathNode b) {
        if ((a instanceof ComplexNumber) && (b instanceof ComplexNumber)) {
            if (isReal(b)) {
                double x = getRe(b);
                double mod = getModulus(a);
                // A base within epsilon of zero returns zero for every real exponent, negative
                // ones included.
                if (isZero(mod)) return zero;
                double arg = getArg(a);
                return fromPolar(Math.pow(mod, x), arg * x);
            } else return labelError;
        } else {
            return labelError;
        }
    }

    public static MathNode scale(double k, MathNode a) {
        if ((a instanceof ComplexNumber)) {
            return create(k * ((ComplexNumber) a).re, k * ((ComplexNumber) a).im);
        }
        return labelError;
    }

    /**
     * Conjugate divided by the squared modulus. For example, (3,4) has squared modulus 25 and
     * gives (0.12, -0.16). Values within epsilon of zero are rejected instead of dividing.
     */
    public static MathNode inverse(MathNode a) {
        if ((a instanceof ComplexNumber) && !isZeroValue(a)) {
            double modSq = ((ComplexNumber) a).re * ((ComplexNumber) a).re
                    + ((ComplexNumber) a).im * ((ComplexNumber) a).im;
            return create(((ComplexNumber) a).re / modSq, -((ComplexNumber) a).im / modSq);
        } else {
            return labelError;
        }
    }

    /**
     * Computed as a times the inverse of b, so a b too close to zero gives labelError.
     */
    public static MathNode divide(MathNode a, MathNode b) {
        if ((a instanceof ComplexNumber) && (b instanceof ComplexNumber) && !isZeroValue(b)) {
            return multiply(a, inverse(b));
        } else {
            return labelError;
        }
    }


    /**
     * Accepts only wrapped values and returns a wrapped magnitude. A real non-negative input comes
     * back unchanged, and a real negative one is negated, so wrapped (-3,0) becomes wrapped (3,0).
     * A non-real input gives its modulus, so (3,4) gives wrapped (5,0).
     */
    public static MathNode simplifySqrt(MathNode n) {
        if (!isApprox(n)) return labelError;
        if (isReal(n)) {
            double r = getRealIfReal(n);
            if (r >= 0.0) return n;
            return apply(labelMinus, n);
        }
        // When FormulaParser reports no active character, a non-real input is refused.
        if (FormulaParser.isNoActiveChar())
            return labelError;
        return toApprox(fromReal(getModulus(n)));
    }

    /**
     * Idempotent on wrapped input. labelError and other non-numbers are logged and return
     * labelError.
     */
    public static MathNode toApprox(MathNode n) {
        if (isApprox(n)) return n;
        if ((n instanceof ComplexNumber)) {
            double re = ((ComplexNumber) n).re;
            double im = ((ComplexNumber) n).im;
            if (isNaN(re) || isNaN(im)) return labelError;
            return new Cell(labelApproach, n);
        }
        Log.logError("approxToApprocheSi, n'est pas un Approx : " + n);
        return labelError;
    }

    /**
     * The operand is unwrapped, transformed and rewrapped. Any operator other than minus or
     * inverse leaves labelError, which toApprox then logs.
     */
    public static MathNode apply(MathNode op, MathNode n) {
        n = unwrap(n);
        MathNode result = labelError;
        if (op == labelMinus) {
            result = negate(n);
        } else if (op == labelInverse) {
            result = inverse(n);
        }
        return toApprox(result);
    }

    /**
     * A value within epsilon of zero returns the shared zero, so no negative-zero parts are
     * produced.
     */
    public static MathNode negate(MathNode a) {
        if ((a instanceof ComplexNumber)) {
            if (isZeroValue(a)) return zero;
            return create(-((ComplexNumber) a).re, -((ComplexNumber) a).im);
        } else {
            return labelError;
        }
    }

    @Override
    public void appendText(char ch, boolean cr, StringBuffer sb) {
        sb.append(toString());
    }

    public static boolean isApprox(MathNode a) {
        if ((a instanceof Cell) && Cell.car(a) == labelApproach) return true;
        return false;
    }

    public static boolean isApproxZero(MathNode a) {
        if (!isApprox(a)) return false;
        // True only for a wrapped value whose real and imaginary parts are both within epsilon of 0.
        return isZeroValue(Cell.second(a));
    }

    /**
     * True for infinities as well as NaN, which is why every factory here rejects both.
     */
    public static boolean isNaN(double d) {
        if (Double.isInfinite(d) || Double.isNaN(d)) return true;
        return false;
    }

    public static MathNode approxValue(MathNode n) {
        MathNode result = toApproxValue(n);
        if (result == labelError) return labelError;
        return toApprox(result);
    }

    /**
     * fromReal turns a NaN or infinite parse result into labelError.
     */
    public static MathNode toApproxValue(MathNode n) {
        double r = ExprNumeric.parseDigits(n);
        if (r == Double.NaN) return labelError;
        return fromReal(r);
    }

    /**
     * The flag zeroes the parsed real value when it is below AppConfig.smallEpsilon. fromReal then
     * also snaps anything below AppConfig.epsilon. The result always has imaginary part 0.
     */
    public static MathNode toComplex(MathNode n, boolean zeroSmallIm) {
        double re = ExprNumeric.parseDecimal(n);
        if (isNaN(re)) return labelError;
        if (zeroSmallIm) {
            if (Math.abs(re) < AppConfig.smallEpsilon) re = 0.0;
        }
        return fromReal(re);
    }

    public static MathNode toApproxComplex(MathNode n, boolean zeroSmall) {
        return toApprox(toComplex(n, zeroSmall));
    }

    /**
     * imaginaryUnit is built directly, as create would only add NaN checks.
     */
    public static void initConstants() {
        zero = fromReal(0.0);
        one = fromReal(1.0);
        imaginaryUnit = new ComplexNumber(0.0, 1.0);
    }

}
