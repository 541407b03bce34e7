/*
 * Combines two quotient-shaped expressions into one by multiplying or cross-multiplying their
 * numerators and denominators, with optional cancellation of factors common to the top and bottom
 * of the result. addOrSubtract turns leading minus signs into a sign counter and splits each
 * operand into numerator and denominator. It pairs those pieces according to the label, then
 * either hands them to combineSums for cancellation or builds the quotient directly, and reapplies
 * the sign last. combineSums works on factor lists, setting cancelled slots to null in place
 * before gathering the survivors. subtract and add call addOrSubtract without cancellation.
 */
package app.algebra.factor;

import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;

public class ExprCombiner
{
    public ExprCombiner()
    {
    }

    // Cancels factors shared by the numerator and the denominator, then rebuilds the quotient
    public static MathNode combineSums(EditorBlock editorblock, MathNode mathnode, MathNode mathnode1)
    {
        MathNode mathnode2;
        // A product contributes its own factor list and any other node is wrapped as a one-element
        // list, so both sides are walked as factor lists. A copy of a product's factor list is
        // edited below.
        if(mathnode.getLeft() == LabelKeys.labelMultiply)
            mathnode2 = Cell.copy(mathnode.getParent());
        else
            mathnode2 = new Cell(mathnode);
        MathNode mathnode3;
        if(mathnode1.getLeft() == LabelKeys.labelMultiply)
            mathnode3 = Cell.copy(mathnode1.getParent());
        else
            mathnode3 = new Cell(mathnode1);
        // Each denominator factor is compared against every numerator factor still present;
        // numerator slots already set to null are skipped, so one numerator factor cancels at most
        // one denominator factor.
        for(MathNode mathnode4 = mathnode3; mathnode4 != null; mathnode4 = Cell.cdr(mathnode4))
        {
            MathNode mathnode5 = Cell.car(mathnode4);
            // The normalized form is used for exact-match cancellation; each numerator factor is
            // normalized with the same arguments so the two compare like for like.
            MathNode mathnode6 = FormulaSimplifier.normalizeChecked(mathnode5, false, true, 3);
            MathNode mathnode7 = ProductSimplifier.simplifyMultiplication(editorblock, mathnode5, false);
            // The power form is kept only when its head passes isUnit; otherwise this factor can
            // cancel only by exact match, because the exponent branch below is skipped.
            if(!MathLayoutBuilder.isUnit(Cell.car(mathnode7)))
                mathnode7 = null;
            for(MathNode mathnode9 = mathnode2; mathnode9 != null; mathnode9 = Cell.cdr(mathnode9))
            {
                MathNode mathnode8 = Cell.car(mathnode9);
                if(mathnode8 == null)
                    continue;
                if(MathNode.areEqual(FormulaSimplifier.normalizeChecked(mathnode8, false, true, 3), mathnode6))
                {
                    Cell.setCar(mathnode9, null);
                    Cell.setCar(mathnode4, null);
                    // stop scanning the numerator for this factor
                    mathnode9 = null;
                    continue;
                }
                if(mathnode7 == null)
                    continue;
                MathNode mathnode10 = ProductSimplifier.simplifyMultiplication(editorblock, mathnode8, false);
                // Same-base matching needs both power forms to pass isUnit and their second
                // elements to be equal.
                if(!MathLayoutBuilder.isUnit(Cell.car(mathnode10)) || !MathNode.areEqual(Cell.second(mathnode10), Cell.second(mathnode7)))
                    continue;
                // The third elements are read as integer exponents; e.g. a denominator power of 5
                // against a numerator power of 2 gives i=5, j=2, so the denominator slot gets the
                // power with exponent 3 and the numerator slot is cleared; equal exponents clear
                // both.
                int i = NumberOps.toIntValue(Cell.third(mathnode7));
                int j = NumberOps.toIntValue(Cell.third(mathnode10));
                // Both slots start as null so the branch below fills only the side whose exponent
                // is larger.
                mathnode8 = null;
                mathnode5 = null;
                // same base on both sides: keep only the difference of the exponents
                if(i != j)
                    if(i > j)
                        mathnode5 = ProductSimplifier.simplifyProduct(editorblock, Cell.setAt(Cell.copy(mathnode7), 2, NumberOps.fromInt(i - j)));
                    else
                        mathnode8 = ProductSimplifier.simplifyProduct(editorblock, Cell.setAt(Cell.copy(mathnode10), 2, NumberOps.fromInt(j - i)));
                Cell.setCar(mathnode9, mathnode8);
                Cell.setCar(mathnode4, mathnode5);
                mathnode9 = null;
            }

        }

        // findUnit results serve as the surviving factor lists: null when every factor was
        // cancelled, otherwise a list whose length chooses between a single factor and a rebuilt
        // product.
        MathNode mathnode11 = MathLayoutBuilder.findUnit(mathnode2);
        MathNode mathnode12 = MathLayoutBuilder.findUnit(mathnode3);
        // A placeholder surviving on top is the whole result; one on the bottom abandons
        // cancellation and rebuilds the quotient from the original numerator and denominator
        // arguments.
        if(mathnode11 instanceof MathUtils && MathLayoutBuilder.isPlaceholder(mathnode11))
            return mathnode11;
        if(mathnode12 instanceof MathUtils && MathLayoutBuilder.isPlaceholder(mathnode12))
            return FormulaParser.build(LabelKeys.labelDivide, null, new Cell(mathnode, mathnode1), mathnode.getText());
        MathNode mathnode14;
        if(mathnode11 == null)
        {
            // With nothing left on top, the numerator becomes a text node built from the original
            // numerator's text.
            mathnode14 = MathLayoutBuilder.makeTextNode(mathnode.getText());
        } else
        {
            if(Cell.length(mathnode11) == 1)
                mathnode14 = Cell.car(mathnode11);
            else
                mathnode14 = FormulaParser.build(LabelKeys.labelMultiply, null, mathnode11, mathnode.getText());
        }
        // An empty denominator means the result is just the numerator.
        if(mathnode12 == null)
            return mathnode14;
        MathNode mathnode15;
        if(Cell.length(mathnode12) == 1)
        {
            mathnode15 = Cell.car(mathnode12);
        } else
        {
            mathnode15 = FormulaParser.build(LabelKeys.labelMultiply, null, mathnode12, mathnode1.getText());
        }
        return FormulaParser.build(LabelKeys.labelDivide, null, new Cell(mathnode14, mathnode15), mathnode14.getText());
    }

    public static MathNode addOrSubtract(EditorBlock editorblock, MathNode label, MathNode mathnode, MathNode mathnode1, boolean flag)
    {
        // Sign counter: each operand wrapped in labelMinus flips it and is unwrapped, so two
        // negated operands give j=1 and no negation at the end.
        int j = 1;
        if(mathnode.getLeft() == LabelKeys.labelMinus)
        {
            j = -j;
            mathnode = FormulaParser.getFirstChild(mathnode);
        }
        if(mathnode1.getLeft() == LabelKeys.labelMinus)
        {
            j = -j;
            mathnode1 = FormulaParser.getFirstChild(mathnode1);
        }
        MathNode mathnode2;
        MathNode mathnode3;
        // Each operand is split into numerator and denominator; an operand that is not a division
        // gets a text-node denominator built from an empty string.
        if(mathnode.getLeft() == LabelKeys.labelDivide)
        {
            mathnode2 = FormulaParser.getFirstChild(mathnode);
            mathnode3 = FormulaParser.getSecondChild(mathnode);
        } else
        {
            mathnode2 = mathnode;
            mathnode3 = MathLayoutBuilder.makeTextNode("");
        }
        MathNode mathnode4;
        MathNode mathnode5;
        if(mathnode1.getLeft() == LabelKeys.labelDivide)
        {
            mathnode4 = FormulaParser.getFirstChild(mathnode1);
            mathnode5 = FormulaParser.getSecondChild(mathnode1);
        } else
        {
            mathnode4 = mathnode1;
            mathnode5 = MathLayoutBuilder.makeTextNode("");
        }
        MathNode mathnode9;
        // With flag set the pieces go through combineSum and then combineSums, so common factors
        // cancel; without it concatLast joins them and nothing cancels.
        if(flag)
        {
            // labelMultiply pairs numerator with numerator and denominator with denominator; any
            // other label cross-pairs them, first numerator with second denominator and first
            // denominator with second numerator.
            if(label == LabelKeys.labelMultiply)
            {
                MathNode mathnode6 = MathLayoutBuilder.combineSum(mathnode2, mathnode4);
                MathNode mathnode8 = MathLayoutBuilder.combineSum(mathnode3, mathnode5);
                mathnode9 = combineSums(editorblock, mathnode6, mathnode8);
            } else
            {
                MathNode mathnode11 = MathLayoutBuilder.combineSum(mathnode2, mathnode5);
                MathNode mathnode13 = MathLayoutBuilder.combineSum(mathnode3, mathnode4);
                mathnode9 = combineSums(editorblock, mathnode11, mathnode13);
            }
        } else
        {
            MathNode mathnode7;
            MathNode mathnode12;
            if(label == LabelKeys.labelMultiply)
            {
                mathnode7 = MathLayoutBuilder.concatLast(mathnode2, mathnode4);
                mathnode12 = MathLayoutBuilder.concatLast(mathnode3, mathnode5);
            } else
            {
                mathnode7 = MathLayoutBuilder.concatLast(mathnode2, mathnode5);
                mathnode12 = MathLayoutBuilder.concatLast(mathnode3, mathnode4);
            }
            // Only under labelDivide does a placeholder denominator yield the undefined node; a
            // placeholder numerator is returned alone, as is any numerator over a denominator that
            // passes isUnit.
            if(label == LabelKeys.labelDivide && MathLayoutBuilder.isPlaceholder(mathnode12))
                mathnode9 = MathUtils.undefinedNode(mathnode.getText());
            else
            if(MathLayoutBuilder.isPlaceholder(mathnode7))
                mathnode9 = mathnode7;
            else
            if(MathLayoutBuilder.isUnit(mathnode12))
                mathnode9 = mathnode7;
            else
                mathnode9 = FormulaParser.build(LabelKeys.labelDivide, null, new Cell(mathnode7, mathnode12), mathnode.getText());
        }
        if(j == -1)
            mathnode9 = Negator.minusOf(mathnode9);
        return mathnode9;
    }

    public static MathNode subtract(EditorBlock editorblock, MathNode mathnode, MathNode mathnode1)
    {
        // When the first operand fails linearf and the second passes, the operands swap so the
        // linear one comes first; both branches use labelMultiply with no cancellation.
        if(!FormulaParser.linearf(mathnode) && FormulaParser.linearf(mathnode1))
            return addOrSubtract(editorblock, LabelKeys.labelMultiply, mathnode1, mathnode, false);
        else
            return addOrSubtract(editorblock, LabelKeys.labelMultiply, mathnode, mathnode1, false);
    }

    public static MathNode add(EditorBlock editorblock, MathNode mathnode, MathNode mathnode1)
    {
        // labelDivide makes addOrSubtract cross-pair numerators and denominators, with no
        // cancellation.
        return addOrSubtract(editorblock, LabelKeys.labelDivide, mathnode, mathnode1, false);
    }
}
