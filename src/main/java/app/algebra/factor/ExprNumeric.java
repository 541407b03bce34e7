/*
 * Converts digit-sequence expression trees to double values and computes factorials, using NaN as
 * the failure value for unreadable or out-of-range input.
 */
package app.algebra.factor;

import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.Symbol;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.SymbolBox;

public class ExprNumeric
{
    public ExprNumeric()
    {
    }

    public static double parseDigits(MathNode mathnode)
    {
        double d = 0.0D;
        // Digits are read most significant first, so the list 4, 2 gives 42; a null list gives 0.
        for(; mathnode != null; mathnode = Cell.cdr(mathnode))
        {
            MathNode mathnode1 = Cell.car(mathnode);
            // A SymbolBox is replaced by the first element of its parent list before the digit
            // check.
            if(mathnode1 instanceof SymbolBox)
                mathnode1 = Cell.car(mathnode1.getParent());
            if(!(mathnode1 instanceof Symbol))
                return (0.0D / 0.0D);
            // Subtracting 48, the code of '0', maps '0' to '9' onto 0 to 9; any other first
            // character falls outside that range and yields NaN.
            int i = Symbol.textOf(mathnode1).charAt(0) - 48;
            if(i < 0 || i > 9)
                return (0.0D / 0.0D);
            d = d * 10D + i;
        }

        return d;
    }

    static double factorial(double d)
    {
        // Returns NaN for non-integers, negatives, values above CachedNumber.sentinelEInt, or a
        // running product that overflows to infinity; 0 gives 1 because the loop does not run.
        if(Math.floor(d) != d)
            return (0.0D / 0.0D);
        if(d < 0.0D)
            return (0.0D / 0.0D);
        if(d > CachedNumber.sentinelEInt)
            return (0.0D / 0.0D);
        double d1 = 1.0D;
        for(int i = 1; i <= (int)d; i++)
        {
            d1 *= i;
            if(Double.isInfinite(d1))
                return (0.0D / 0.0D);
        }

        return d1;
    }

    public static double parseDecimal(MathNode mathnode)
    {
        double d = 0.0D;
        MathNode mathnode1 = FormulaParser.getFirstChild(mathnode);
        // Integer and fractional parts must both be labelNat nodes; the integer digits accumulate
        // in base 10.
        if(mathnode1.getLeft() != LabelKeys.labelNat)
            return (0.0D / 0.0D);
        MathNode mathnode2 = mathnode1.getParent();
        while(mathnode2 != null) 
        {
            d = d * 10D + (Symbol.textOf(FormulaParser.getFirstChild(Cell.car(mathnode2))).charAt(0) - 48);
            mathnode2 = Cell.cdr(mathnode2);
        }
        MathNode mathnode3 = FormulaParser.getSecondChild(mathnode);
        if(mathnode3.getLeft() != LabelKeys.labelNat)
            return (0.0D / 0.0D);
        mathnode2 = mathnode3.getParent();
        // Fractional digits take weights 0.1, 0.01 and so on, so parts 3 and 25 give 3 + 0.2 +
        // 0.05 = 3.25, up to rounding.
        double d1 = 0.10000000000000001D;
        while(mathnode2 != null) 
        {
            d += d1 * (Symbol.textOf(FormulaParser.getFirstChild(Cell.car(mathnode2))).charAt(0) - 48);
            d1 /= 10D;
            mathnode2 = Cell.cdr(mathnode2);
        }
        return d;
    }
}
