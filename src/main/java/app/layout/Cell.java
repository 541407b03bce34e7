/*
 * Implements a singly linked list of MathNode values: each Cell holds one element and a link to
 * the next cell, and null stands for the empty list. The static helpers accept any MathNode, treat
 * null as empty and cast to Cell, so a non-list node passed where a list is expected raises
 * ClassCastException. Some helpers build fresh spines (copy, takeFirst, allButLast, difference).
 * Others relink existing cells (reverse, concatInPlace, append2, dropLast, sortList), so a caller
 * still holding the old head or sharing a tail sees the change. Sorting, merging and isSorted all
 * go through lessThan, which picks a comparison from a key label and an optional data list.
 */
package app.layout;

import app.algebra.factor.ExprSimplifier2;
import app.algebra.factor.FormulaSimplifier;
import app.editor2.EditorBlock;
import app.text.Log;
import app.text.StringUtils;

public final class Cell extends MathNode {
	/**
	 * The element held by this cell. It may itself be a Cell, which is how nested lists and
	 * association entries are built.
	 */
	private MathNode car;
	/**
	 * The next cell, or null at the end of the list. Static helpers rewrite it to splice, cut and
	 * reverse lists in place.
	 */
	private Cell cdr;

	public Cell(MathNode elem) {
		car = elem;
		cdr = null;
	}

	/**
	 * Each multi-element constructor keeps the first element here and builds the rest with the
	 * constructor that takes one fewer argument, so n elements give an n-cell list ending in null.
	 */
	public Cell(MathNode elem1, MathNode elem2) {
		car = elem1;
		cdr = new Cell(elem2);
	}

	public Cell(MathNode elem1, MathNode elem2, MathNode elem3) {
		car = elem1;
		cdr = new Cell(elem2, elem3);
	}

	public Cell(MathNode elem1, MathNode elem2, MathNode elem3, MathNode elem4) {
		car = elem1;
		cdr = new Cell(elem2, elem3, elem4);
	}

	public Cell(MathNode elem1, MathNode elem2, MathNode elem3, MathNode elem4, MathNode elem5) {
		car = elem1;
		cdr = new Cell(elem2, elem3, elem4, elem5);
	}

	public Cell(MathNode elem1, MathNode elem2, MathNode elem3, MathNode elem4, MathNode elem5, MathNode elem6) {
		car = elem1;
		cdr = new Cell(elem2, elem3, elem4, elem5, elem6);
	}

	public Cell(MathNode elem1, MathNode elem2, MathNode elem3, MathNode elem4, MathNode elem5, MathNode elem6, MathNode elem7) {
		car = elem1;
		cdr = new Cell(elem2, elem3, elem4, elem5, elem6, elem7);
	}

	public Cell(MathNode elem1, MathNode elem2, MathNode elem3, MathNode elem4, MathNode elem5, MathNode elem6, MathNode elem7, MathNode elem8) {
		car = elem1;
		cdr = new Cell(elem2, elem3, elem4, elem5, elem6, elem7, elem8);
	}

	public Cell(MathNode elem1, MathNode elem2, MathNode elem3, MathNode elem4, MathNode elem5, MathNode elem6, MathNode elem7, MathNode elem8, MathNode elem9) {
		car = elem1;
		cdr = new Cell(elem2, elem3, elem4, elem5, elem6, elem7, elem8, elem9);
	}

	/**
	 * The int constructors store each value as the node CachedNumber.intern returns, and chain the
	 * rest the same way as the MathNode constructors.
	 */
	public Cell(int elem) {
		car = CachedNumber.intern(elem);
		cdr = null;
	}

	public Cell(int elem1, int elem2) {
		car = CachedNumber.intern(elem1);
		cdr = new Cell(elem2);
	}

	public Cell(int elem1, int elem2, int elem3) {
		car = CachedNumber.intern(elem1);
		cdr = new Cell(elem2, elem3);
	}

	public Cell(int elem1, int elem2, int elem3, int elem4) {
		car = CachedNumber.intern(elem1);
		cdr = new Cell(elem2, elem3, elem4);
	}

	public Cell(int elem1, int elem2, int elem3, int elem4, int elem5) {
		car = CachedNumber.intern(elem1);
		cdr = new Cell(elem2, elem3, elem4, elem5);
	}

	/**
	 * Builds the four-element operator description (name priority operand type), with the priority
	 * and type interned as numbers. makeTaggedOp adds the notation mode as a fifth element.
	 */
	public static MathNode makeOp(String nomOp, int priorite, MathNode elem2, int type) {
		return new Cell(Symbol.of(nomOp), CachedNumber.intern(priorite), elem2, CachedNumber.intern(type));
	}

	public static MathNode makeTaggedOp(String nomOp, int priorite, MathNode elem2, int type, String modeNotation) {
		return new Cell(Symbol.of(nomOp), CachedNumber.intern(priorite), elem2, CachedNumber.intern(type), Symbol.ofNonEmpty(modeNotation));
	}

	/**
	 * Links a new cell in front of tail without copying it, so the result shares tail. tail must
	 * be null or a Cell, since any other node fails the cast.
	 */
	public static MathNode cons(MathNode elem1, MathNode tail) {
		Cell e1 = new Cell(elem1);
		e1.cdr = (Cell) tail;
		return e1;
	}

	public static MathNode listOf3(MathNode elem1, MathNode elem2, MathNode tail) {
		return cons(elem1, cons(elem2, tail));
	}

	public static MathNode listOf4(MathNode elem1, MathNode elem2, MathNode elem3, MathNode tail) {
		return cons(elem1, cons(elem2, cons(elem3, tail)));
	}

	/**
	 * Follows car links while the element is itself a list and returns the innermost cell whose
	 * element is not. For (((x) y) z) it returns the cell holding x.
	 */
	public static MathNode firstLeafCell(MathNode e) {
		if (e == null) return null;
		MathNode car = car(e);
		if (car instanceof Cell) {
			return firstLeafCell(car);
		}
		return e;
	}

	/**
	 * Flattens one level: each element that is a list is replaced by a copy of its elements, so
	 * ((a b) c (d)) becomes (a b c d) on a fresh spine. Deeper nesting inside those elements stays
	 * as it is.
	 */
	public static MathNode spliceCars(MathNode l) {
		if (l == null) return null;
		MathNode car = car(l);
		if (car instanceof Cell) {
			return concatInPlace(copy(car), spliceCars(cdr(l)));
		}
		return cons(car, spliceCars(cdr(l)));
	}

	/**
	 * These accessors are null-safe: car and cdr return null for the empty list, carInt returns 0
	 * and carString returns an empty string. Any non-Cell argument fails the cast.
	 */
	public static MathNode car(MathNode l) {
		if (l == null) return null;
		return ((Cell) l).car;
	}

	public static int carInt(MathNode l) {
		if (l == null) return 0;
		return CachedNumber.getSize(((Cell) l).car);
	}

	public static String carString(MathNode l) {
		if (l == null) return "";
		return toTrimmedString(((Cell) l).car);
	}

	public static MathNode cdr(MathNode l) {
		if (l == null) return null;
		return ((Cell) l).cdr;
	}

	/**
	 * Walks to the final cell; a null list gives null and a one-cell list gives itself.
	 */
	public static MathNode lastCell(MathNode l) {
		MathNode tail = cdr(l);
		while (tail != null) {
			l = tail;
			tail = cdr(tail);
		}
		return l;
	}

	public static MathNode lastElement(MathNode l) {
		return car(lastCell(l));
	}

	public static int lastInt(MathNode l) {
		return CachedNumber.getSize(lastElement(l));
	}

	/**
	 * Overwrites the element of the final cell in place and returns the same head. The list must
	 * not be empty.
	 */
	public static MathNode replaceLast(MathNode l, MathNode e) {
		Cell lastCell = (Cell) lastCell(l);
		lastCell.car = e;
		return l;
	}

	/**
	 * Stops at the cell whose successor is the last one: for (a b c) it returns the cell holding
	 * b. For a one-cell list it returns that cell, because cdr of null is null.
	 */
	public static MathNode penultimateCell(MathNode l) {
		while (cdr(cdr(l)) != null)
			l = cdr(l);
		return l;
	}

	public static MathNode penultimateElement(MathNode l) {
		return car(penultimateCell(l));
	}

	/**
	 * Cuts the last cell off in place and returns the same head. When the list has at most one
	 * cell it returns null and changes nothing.
	 */
	public static MathNode dropLast(MathNode l) {
		if (cdr(l) == null) return null;
		MathNode res = l;
		while (cdr(cdr(l)) != null) {
			l = cdr(l);
		}
		((Cell) l).cdr = null;
		return res;
	}

	/**
	 * Returns a fresh copy of the first length minus lgResult elements, so (a b c d e) with 2
	 * gives (a b c). The original list is left alone.
	 */
	public static MathNode dropLastN(MathNode l, int lgResult) {
		return takeFirst(l, length(l) - lgResult);
	}

	/**
	 * Builds a fresh copy without the last element, and null and one-element lists give null.
	 * allButLastOrNil differs only in mapping a null input to labelNothing.
	 */
	public static MathNode allButLast(MathNode l) {
		if (l == null || cdr(l) == null) return null;
		return cons(car(l), allButLast(cdr(l)));
	}

	public static MathNode allButLastOrNil(MathNode l) {
		if (l == null) return LabelKeys.labelNothing;
		return allButLast(l);
	}

	/**
	 * The append helpers link new cells after the last cell of l in place. When l is null the new
	 * cells are the whole result, so callers must keep the returned value.
	 */
	public static MathNode appendListOf3(MathNode l, MathNode elem1, MathNode elem2, MathNode elem3) {
		Cell newList = new Cell(elem1, elem2, elem3);
		if (l == null) return newList;
		MathNode lastCell = lastCell(l);
		Cell lastCell_0 = (Cell) lastCell;
		lastCell_0.cdr = newList;
		return l;
	}

	public static MathNode appendPair(MathNode l, MathNode elem1, MathNode elem2) {
		Cell newList = new Cell(elem1, elem2);
		if (l == null) return newList;
		MathNode lastCell = lastCell(l);
		Cell lastCell_0 = (Cell) lastCell;
		lastCell_0.cdr = newList;
		return l;
	}

	public static MathNode append2(MathNode l, MathNode e) {
		Cell newList = new Cell(e);
		if (l == null) return newList;
		MathNode lastCell = lastCell(l);
		Cell lastCell_0 = (Cell) lastCell;
		lastCell_0.cdr = newList;
		return l;
	}

	/**
	 * Copies the spine first, so l itself is not extended.
	 */
	public static MathNode appendCopy(MathNode l, MathNode e) {
		return append2(copy(l), e);
	}

	public static MathNode appendInt(MathNode l, int i) {
		return append2(l, CachedNumber.intern(i));
	}

	public static MathNode concat3(MathNode l1, MathNode l2, MathNode l3) {
		return concatInPlace(l1, concatInPlace(l2, l3));
	}

	/**
	 * Makes a shallow copy: a new spine holding the same elements, built reversed by cons and then
	 * reversed in place. A non-list node, including null, is returned unchanged.
	 */
	public static MathNode copy(MathNode l) {
		if (!(l instanceof Cell)) return l;
		MathNode dest = null;
		while (l != null) {
			dest = cons(car(l), dest);
			l = cdr(l);
		}
		return reverse(dest);
	}

	/**
	 * Works like copy but recurses into elements that are lists, so no cell is shared with the
	 * source. Non-list elements are still shared.
	 */
	public static MathNode deepCopy(MathNode l) {
		if (!(l instanceof Cell)) return l;
		MathNode dest = null;
		while (l != null) {
			dest = cons(deepCopy(car(l)), dest);
			l = cdr(l);
		}
		return reverse(dest);
	}

	@Override
	public void appendText(char illustrationSize, boolean couleur, StringBuffer texte) {
		texte.append('(');
		Cell l = this;
		while (l != null) {
			renderWithMath(((Cell) l).car, this, LabelKeys.labelNothing, "", illustrationSize, couleur, texte);
			if (l.cdr != null) {
				texte.append(' ');
			}
			l = l.cdr;
		}
		texte.append(')');
	}

	public static MathNode reversedCopy(MathNode l) {
		if (!(l instanceof Cell)) return l;
		return reverse(copy(l));
	}

	/**
	 * Reverses in place by turning each cell's link back towards the previous cell, so no cell is
	 * allocated and the old head becomes the last cell. Callers must use the returned head.
	 */
	public static MathNode reverse(MathNode l) {
		if (l == null) return null;
		Cell dest = null;
		Cell l2 = (Cell) l;
		while (l2 != null) {
			Cell tmp = l2;
			l2 = l2.cdr;
			tmp.cdr = dest;
			dest = tmp;
		}
		return dest;
	}

	/**
	 * Counts cells along cdr links only, so a nested list counts as one element.
	 */
	public static int length(MathNode l) {
		int i = 0;
		while (l != null) {
			l = ((Cell) l).cdr;
			i++;
		}
		return i;
	}

	public static MathNode headOfHead(MathNode l) {
		return car(car(l));
	}

	public static MathNode second(MathNode l) {
		return car(cdr(l));
	}

	public static int secondInt(MathNode l) {
		return carInt(cdr(l));
	}

	public static String secondString(MathNode l) {
		return carString(cdr(l));
	}

	public static MathNode third(MathNode l) {
		return car(cdr(cdr(l)));
	}

	public static int thirdInt(MathNode l) {
		return carInt(cdr(cdr(l)));
	}

	public static MathNode afterSecond(MathNode l) {
		return cdr(cdr(l));
	}

	public static MathNode setCar(MathNode cell, MathNode e) {
		((Cell) cell).car = e;
		return cell;
	}

	public static MathNode setCdr(MathNode cell, MathNode newCdr) {
		((Cell) cell).cdr = (Cell) newCdr;
		return cell;
	}

	/**
	 * Indexes from zero. A negative index or one past the end gives null instead of failing, so
	 * nth returns null in either case.
	 */
	public static MathNode nthCell(MathNode l, int n) {
		if (n < 0 || l == null) return null;
		if (n == 0) return l;
		return nthCell(cdr(l), n - 1);
	}

	public static MathNode nth(MathNode l, int n) {
		if (l == null) return null;
		return car(nthCell(l, n));
	}

	public static String nthString(MathNode l, int n) {
		return toTrimmedString(nth(l, n));
	}

	/**
	 * The index is given as a CachedNumber node and read with getSize; any other index node gives
	 * null.
	 */
	public static MathNode elementAt(MathNode l, MathNode e) {
		if (l == null) return null;
		if (e instanceof CachedNumber) {
			return car(nthCell(l, CachedNumber.getSize(e)));
		}
		return null;
	}

	/**
	 * Builds a fresh copy of at most n leading elements; n of zero or less gives null.
	 */
	public static MathNode takeFirst(MathNode l, int n) {
		if (l == null || n <= 0) return null;
		return cons(car(l), takeFirst(cdr(l), n - 1));
	}

	public static int intAt(MathNode l, int pos) {
		return intAtOr(l, pos, 0);
	}

	/**
	 * Returns the element at pos as an int when it is a CachedNumber. Otherwise it returns
	 * defaultValue, which also covers a null list or an index past the end.
	 */
	public static int intAtOr(MathNode l, int pos, int defaultValue) {
		if (l == null) return defaultValue;
		MathNode obj = nth(l, pos);
		if (obj instanceof CachedNumber) {
			return CachedNumber.getSize(obj);
		}
		return defaultValue;
	}

	/**
	 * Shared by removeAt and removeElement. With no previous cell the target is the head, so the
	 * rest is returned and the head cell keeps its link. Otherwise the predecessor skips the
	 * target, which is then detached.
	 */
	private static MathNode unlinkCell(Cell startCell, Cell previousCell, Cell targetCell) {
		if (previousCell == null) {
			return cdr(startCell);
		}
		previousCell.cdr = targetCell.cdr;
		targetCell.cdr = null;
		return startCell;
	}

	/**
	 * Removes the n-th cell in place. An index past the end leaves the list as it is, and n of
	 * zero or less removes the head.
	 */
	public static MathNode removeAt(MathNode l, int n) {
		MathNode previous = null;
		MathNode start = l;
		while (!(l == null || n <= 0)) {
			previous = l;
			l = ((Cell) l).cdr;
			n--;
		}
		if (l == null) {
			return start;
		}
		return unlinkCell((Cell) start, (Cell) previous, (Cell) l);
	}

	/**
	 * The second call removes the element that slid into position n, so positions n and n+1 both
	 * go: (a b c d) with 1 gives (a d).
	 */
	public static MathNode removeTwiceAt(MathNode l, int n) {
		return removeAt(removeAt(l, n), n);
	}

	/**
	 * Copies the first index elements and then the elements from index plus lg onwards. So (a b c
	 * d e) with index 1 and lg 2 gives (a d e) on a fresh spine.
	 */
	public static MathNode removeSlice(MathNode l, int index, int lg) {
		return concatInPlace(takeFirst(l, index), copy(nthCell(l, index + lg)));
	}

	/**
	 * Finds the first element areEqual to p and unlinks it in place. When nothing matches, the
	 * list comes back unchanged.
	 */
	public static MathNode removeElement(MathNode l, MathNode p) {
		MathNode previous = null;
		MathNode start = l;
		while (!(l == null || areEqual(car(l), p))) {
			previous = l;
			l = cdr(l);
		}
		if (l == null) {
			return start;
		}
		return unlinkCell((Cell) start, (Cell) previous, (Cell) l);
	}

	/**
	 * Moves p to the front. Only the first element equal to p is removed before p is consed on.
	 */
	public static MathNode consRemoved(MathNode p, MathNode l) {
		return cons(p, removeElement(l, p));
	}

	/**
	 * Appends p only when no element is areEqual to it. Like append2, it extends l in place.
	 */
	public static MathNode addUnique(MathNode l, MathNode p) {
		if (findCell(p, l) != null) return l;
		return append2(l, p);
	}

	public static MathNode addAllUnique(MathNode l, MathNode p1, MathNode p2) {
		return addUnique(addUnique(l, p1), p2);
	}

	/**
	 * Walks n cells and links a new cell there. n of zero or less prepends and an index past the
	 * end appends; for example (a b) with 1 and x gives (a x b).
	 */
	public static MathNode insertAt(MathNode l, int n, MathNode p) {
		MathNode previous = null;
		MathNode start = l;
		while (!(l == null || n <= 0)) {
			previous = l;
			l = cdr(l);
			n--;
		}
		if (previous == null) return cons(p, l);
		((Cell) previous).cdr = (Cell) cons(p, l);
		return start;
	}

	/**
	 * Pads the list with null elements until index n exists, then sets it. For example (a b) with
	 * n = 4 grows to five cells before the fifth gets p. A negative n changes nothing.
	 */
	public static MathNode setAt(MathNode l, int n, MathNode p) {
		if (n < 0) return l;
		for (int lg = length(l); lg <= n; lg++) {
			l = append2(l, null);
		}
		MathNode cell = nthCell(l, n);
		setCar(cell, p);
		return l;
	}

	/**
	 * Keeps, in the order of l2, the elements of l2 that have no areEqual match in l1, on a fresh
	 * spine.
	 */
	public static MathNode difference(MathNode l1, MathNode l2) {
		MathNode dest = null;
		while (l2 != null) {
			MathNode car = car(l2);
			if (findCell(car, l1) == null) {
				dest = cons(car, dest);
			}
			l2 = cdr(l2);
		}
		return reverse(dest);
	}

	/**
	 * Compares by reference, unlike findCell which uses areEqual. It returns the matching cell so
	 * the caller can read or change what follows.
	 */
	public static MathNode memberCell(MathNode p, MathNode l) {
		MathNode cell = l;
		while (!(cell == null || car(cell) == p)) {
			cell = cdr(cell);
		}
		return cell;
	}

	public static MathNode memberInt(int n, MathNode l) {
		return memberCell(CachedNumber.intern(n), l);
	}

	/**
	 * Searches car and cdr links recursively for t by reference, so it finds t at any depth and
	 * also as a shared tail.
	 */
	public static boolean occursIn(MathNode t, MathNode x) {
		if (x == t) return true;
		if (!(x instanceof Cell)) return false;
		if (occursIn(t, car(x))) return true;
		if (occursIn(t, cdr(x))) return true;
		return false;
	}

	/**
	 * Returns the first cell holding a non-null element, or null when every element is null.
	 */
	public static MathNode skipNulls(MathNode l) {
		MathNode cell = l;
		while (!(cell == null || car(cell) != null)) {
			cell = cdr(cell);
		}
		return cell;
	}

	public static MathNode findCell(MathNode p, MathNode l) {
		MathNode cell = l;
		while (!(cell == null || areEqual(car(cell), p))) {
			cell = cdr(cell);
		}
		return cell;
	}

	/**
	 * Returns the cell whose element is a list starting with x, whereas findEntry returns that
	 * element itself.
	 */
	public static MathNode findByHead(MathNode x, MathNode l) {
		MathNode cell = l;
		while (cell != null) {
			MathNode elem = car(cell);
			if (elem instanceof Cell && areEqual(car(elem), x)) {
				return cell;
			}
			cell = cdr(cell);
		}
		return null;
	}

	/**
	 * Chooses the ordering from key, compared by reference with the LabelKeys labels. An unknown
	 * key gives false, so every pair counts as not less. The data list carries the extra arguments
	 * some orderings need.
	 */
	public static boolean lessThan(EditorBlock eb, MathNode key, MathNode data, MathNode l1, MathNode l2) {
		// The integer order reads each node's size. The approximate order evaluates both
		// expressions numerically through eb.
		if (key == LabelKeys.labelInfInteger) {
			return getSize(l1) < getSize(l2);
		}
		if (key == LabelKeys.labelInfApprox) {
			return ComplexNumber.isLess(ExprSimplifier2.evaluateApprox(eb, l1), ExprSimplifier2.evaluateApprox(eb, l2));
		}
		if (key == LabelKeys.labelLess) {
			return isBefore(l1, l2);
		}
		if (key == LabelKeys.labelInfPair) {
			MathNode car1 = car(l1);
			MathNode car2 = car(l2);
			if (areEqual(car1, car2)) {
				return isBefore(second(l1), second(l2));
			}
			return isBefore(car1, car2);
		}
		// data holds the index of the element to compare inside each list.
		if (key == LabelKeys.labelInfIntegerInList) {
			return isBefore(nth(l1, getSize(data)), nth(l2, getSize(data)));
		}
		if (key == LabelKeys.labelInfFileName) {
			return StringUtils.stripDrivePrefix(toTrimmedString(l1)).compareToIgnoreCase(StringUtils.stripDrivePrefix(toTrimmedString(l2))) < 0;
		}
		// data is a flat list of (position direction) pairs tried in turn. A non-null direction
		// puts the smaller element first and a null one reverses that. When every pair ties, the
		// result is true.
		if (key == LabelKeys.labelInfGeneInList) {
			MathNode tl = data;
			while (true) {
				if (tl == null) return true;
				int pos = getSize(car(tl));
				tl = cdr(tl);
				boolean direction = car(tl) != null;
				tl = cdr(tl);
				MathNode gene1 = nth(l1, pos);
				MathNode gene2 = nth(l2, pos);
				if (isBefore(gene1, gene2)) return direction;
				if (isBefore(gene2, gene1)) return !direction;
			}
		}
		// Leading numbers in data descend into l1 and l2 by index, one level each, and the
		// remaining data is then handled as a properties list. For data (2 k t), the third
		// elements of l1 and l2 are compared by attribute k ascending.
		if (key == LabelKeys.labelInfIndexAndProperty) {
			MathNode index;
			boolean done = false;
			while (!done) {
				index = car(data);
				if (index instanceof CachedNumber && l1 instanceof Cell) {
					l1 = elementAt(l1, index);
					l2 = elementAt(l2, index);
					data = cdr(data);
				} else {
					done = true;
					key = LabelKeys.labelInfProperties;
				}
			}
		}
		// Uses the same pair scheme as the gene order, but each first item is an attribute key
		// read with getAttributeNode instead of a position.
		if (key == LabelKeys.labelInfProperties) {
			MathNode tl = data;
			while (true) {
				if (tl == null) return true;
				MathNode key_0 = car(tl);
				tl = cdr(tl);
				boolean direction = car(tl) != null;
				tl = cdr(tl);
				MathNode value1 = getAttributeNode(l1, key_0);
				MathNode value2 = getAttributeNode(l2, key_0);
				if (isBefore(value1, value2)) return direction;
				if (isBefore(value2, value1)) return !direction;
			}
		}
		// Compares four text fields in turn and returns at the first difference. When all four are
		// equal, none of the later checks apply to this key, so the result is false.
		if (key == LabelKeys.labelInfLocation) {
			MathNode ad1 = headOfHead(l1);
			MathNode ad2 = headOfHead(l2);
			int cm = toTrimmedString(ad1).compareTo(toTrimmedString(ad2));
			if (cm != 0) return cm < 0;
			ad1 = second(nth(l1, 3));
			ad2 = second(nth(l2, 3));
			cm = toTrimmedString(ad1).compareTo(toTrimmedString(ad2));
			if (cm != 0) return cm < 0;
			ad1 = nth(nth(l1, 4), 2);
			ad2 = nth(nth(l2, 4), 2);
			cm = toTrimmedString(ad1).compareTo(toTrimmedString(ad2));
			if (cm != 0) return cm < 0;
			ad1 = nth(l1, 5);
			ad2 = nth(l2, 5);
			cm = toTrimmedString(ad1).compareTo(toTrimmedString(ad2));
			if (cm != 0) return cm < 0;
		}
		// Reads a monomial as (coefficient (variable power) ...). An l1 equal to labelError counts
		// as less, and an l2 equal to it as greater. Lower total degree comes first. Next, at the
		// first differing variable, the side whose variable does not sort before the other is
		// less. Then the lower power wins, then fewer factors, and finally the coefficient
		// decides.
		if (key == LabelKeys.labelInfMultiMonomial) {
			if (l1 == LabelKeys.labelError) return true;
			if (l2 == LabelKeys.labelError) return false;
			MathNode mon1 = car(l1), mon1a = cdr(l1);
			MathNode mon2 = car(l2), mon2a = cdr(l2);
			// compare la taille :
			int a = totalLength(mon1a), b = totalLength(mon2a);
			if (a != b) return a < b;
			// comparer ensuite les variables, et leur puissances
			while (mon1a != null && mon2a != null) {
				MathNode puis1 = car(mon1a), puis2 = car(mon2a);
				if (!areEqual(car(puis1), car(puis2))) return !isBefore(car(puis1), car(puis2));
				if (!areEqual(second(puis1), second(puis2))) return isBefore(second(puis1), second(puis2));
				mon1a = cdr(mon1a);
				mon2a = cdr(mon2a);
			}
			// a priori les variables sont toutes egales (et par ordre)
			if (mon1a == null && mon2a == null) return isBefore(mon1, mon2);
			if (mon1a == null) return true;
			return false;
		}
		return false;
	}

	/**
	 * Sums the powers, the second item of each (variable power) pair, so x^2 y gives 3.
	 */
	private static int totalLength(MathNode puis) {
		if (puis == null) return 0;
		return secondInt(car(puis)) + totalLength(cdr(puis));
	}

	/**
	 * Merges two non-empty sorted lists by relinking their cells, and the list with the smaller
	 * head becomes the result. When the head of l2 sorts before the next cell of l1, the current
	 * l1 cell is linked to l2 and the old remainder of l1 becomes the pending list, so the tails
	 * swap roles. When l1 runs out, the pending list is attached.
	 */
	private static MathNode mergeSorted(EditorBlock eb, MathNode key, MathNode data, MathNode l1, MathNode l2) {
		// fusionne en place deux listes triees
		if (!lessThan(eb, key, data, car(l1), car(l2))) {
			MathNode tmp = l1;
			l1 = l2;
			l2 = tmp;
		}
		MathNode l = l1;
		while (cdr(l1) != null && l2 != null) {
			if (lessThan(eb, key, data, car(l2), second(l1))) {
				// trouve la position ou insèrer car(l2), et insère
				MathNode n = cdr(l1);
				((Cell) l1).cdr = (Cell) l2;
				l2 = n;
			}
			l1 = cdr(l1);
		}
		if (cdr(l1) == null) {
			((Cell) l1).cdr = (Cell) l2;
		}
		return l;
	}

	/**
	 * Copies both inputs before merging so callers keep their lists. A null side returns the other
	 * one as it is, uncopied.
	 */
	public static MathNode mergeLists(EditorBlock eb, MathNode key, MathNode data, MathNode l1, MathNode l2) {
		if (l1 == null) return l2;
		if (l2 == null) return l1;
		return mergeSorted(eb, key, data, copy(l1), copy(l2));
	}

	/**
	 * Top-down merge sort that relinks the cells of l. The first half takes lg/2 cells, so five
	 * cells split 2 and 3, and two split 1 and 1. The Log messages only report a length mismatch
	 * and do not stop the sort.
	 */
	public static MathNode sortList(EditorBlock eb, MathNode key, MathNode data, MathNode l) {
		int lg = length(l);
		if (lg <= 1) return l;
		MathNode l1 = l;
		MathNode l2 = l;
		// je place i en position de coupure :
		int max = lg / 2;
		for (int i = 1; i < max; i++) {
			l2 = cdr(l2);
		}
		// je coupe en deux motitiés
		MathNode l3 = cdr(l2);
		((Cell) l2).cdr = null;
		l2 = l1;
		if (length(l2) + length(l3) != lg) {
			Log.logError("trierCela, la coupe de la liste ne preserve pas la longueur");
		}
		MathNode sl1 = sortList(eb, key, data, l2);
		MathNode sl2 = sortList(eb, key, data, l3);
		MathNode l4 = mergeSorted(eb, key, data, sl1, sl2);
		if (length(l4) != lg) {
			String dim = "trierCela, la longueur de la liste a change : " + lg + " --> " + length(l4);
			Log.logError(dim);
		}
		return l4;
	}

	/**
	 * Fails at the first neighbour pair where the later element is strictly less than the earlier
	 * one. Equal neighbours therefore pass as long as lessThan reports them as not less. Null and
	 * one-element lists count as sorted.
	 */
	public static boolean isSorted(EditorBlock eb, MathNode key, MathNode data, MathNode l) {
		MathNode last = car(l), current;
		l = cdr(l);
		while (true) {
			if (l == null) return true;
			current = last;
			last = car(l);
			if (lessThan(eb, key, data, last, current)) return false;
			l = cdr(l);
		}
	}

	/**
	 * Skips the sort when the order already holds, so a sorted list comes back as the same cells.
	 * Otherwise the cells are relinked and only the returned head is valid.
	 */
	public static MathNode sortIfNeeded(EditorBlock eb, MathNode key, MathNode data, MathNode l) {
		if (length(l) < 2) return l;
		if (isSorted(eb, key, data, l)) return l;
		return sortList(eb, key, data, l);
	}

	public static MathNode sortAscending(MathNode l) {
		// croissant
		return sortIfNeeded(null, LabelKeys.labelInfInteger, null, l);
	}

	public static boolean allIntegers(MathNode l) {
		while (l != null) {
			if (!(car(l) instanceof CachedNumber)) return false;
			l = cdr(l);
		}
		return true;
	}

	/**
	 * Both lists must be sorted ascending by integer size. One merge-style pass records elements
	 * found only in l1, only in l2, or in both, with equality by reference. (1 2) and (2 3) set
	 * all three flags and give labelOverlaps, while (1 2 3) and (2) give labelContains.
	 */
	public static MathNode compareAsSets(MathNode l1, MathNode l2) {
		// liste soit triée dans l'ordre croissant
		boolean in1not2 = false, in2not1 = false, in1and2 = false;
		while (l1 != null && l2 != null) {
			if (car(l1) == car(l2)) {
				in1and2 = true;
				l1 = cdr(l1);
				l2 = cdr(l2);
			} else if (lessThan(null, LabelKeys.labelInfInteger, null, car(l1), car(l2))) {
				in1not2 = true;
				l1 = cdr(l1);
			} else {
				in2not1 = true;
				l2 = cdr(l2);
			}
		}
		if (l1 != null) {
			in1not2 = true;
		}
		if (l2 != null) {
			in2not1 = true;
		}
		if (in1not2 && in2not1) {
			if (in1and2) return LabelKeys.labelOverlaps;
			else return LabelKeys.labelDisjoint;
		} else if (in1not2) {
			return LabelKeys.labelContains;
		} else if (in2not1) {
			return LabelKeys.labelContained;
		}
		return LabelKeys.labelEqual;
	}

	public static MathNode concatCopies(MathNode l1, MathNode l2) {
		l1 = copy(l1);
		l2 = copy(l2);
		return concatInPlace(l1, l2);
	}

	/**
	 * Attaches l2 to the last cell of l1 itself, so l1 is changed and the two lists share l2's
	 * cells from then on.
	 */
	public static MathNode concatInPlace(MathNode l1, MathNode l2) {
		if (l1 == null) return l2;
		if (l2 == null) return l1;
		MathNode a = l1;
		// on va cree une share-structure entre l1 et l2
		while (cdr(l1) != null) {
			l1 = cdr(l1);
		}
		setCdr(l1, l2);
		return a;
	}

	/**
	 * Appends to l1, in place, each element of l2 that has no areEqual match in l1. It tests
	 * against the list as it grows, so duplicates inside l2 are added once.
	 */
	public static MathNode union(MathNode l1, MathNode l2) {
		while (l2 != null) {
			MathNode car = car(l2);
			if (findCell(car, l1) == null) {
				l1 = append2(l1, car);
			}
			l2 = cdr(l2);
		}
		return l1;
	}

	/**
	 * Includes both ends and builds from b down to a, so no reversal is needed. range(2, 4) gives
	 * (2 3 4), and a greater than b gives null.
	 */
	public static MathNode range(int a, int b) {
		MathNode l = null;
		for (int i = b; i >= a; i--) {
			l = cons(CachedNumber.intern(i), l);
		}
		return l;
	}

	/**
	 * Every cell holds the same node a; a count of zero or less gives null.
	 */
	public static MathNode repeat(MathNode a, int count) {
		MathNode l = null;
		while (count > 0) {
			l = cons(a, l);
			count--;
		}
		return l;
	}

	/**
	 * Turns the given cell into the end of its list: its element becomes last and everything after
	 * it is dropped, so any list containing that cell is cut there.
	 */
	public static void terminateWith(MathNode l, MathNode last) {
		if (l instanceof Cell) {
			setCar(l, last);
			setCdr(l, null);
		} else {
			Log.logError("terminerIciPar : l'argument n'est pas une liste non vide");
		}
	}

	/**
	 * Works like terminateWith, but one more cell holding sousListe is linked after it, so the
	 * list ends with (last sousListe).
	 */
	public static void terminateWithTail(MathNode l, MathNode last, MathNode sousListe) {
		if (l instanceof Cell) {
			setCar(l, last);
			setCdr(l, new Cell(sousListe));
		} else {
			Log.logError("terminerIciPar : l'argument n'est pas une liste non vide");
		}
	}

	@Override
	public boolean isEqualTo(MathNode obj) {
		if (!(obj instanceof Cell)) return false;
		if (!areEqual(car(this), car(obj))) return false;
		return areEqual(cdr(this), cdr(obj));
	}

	@Override
	public boolean isLessThan(MathNode obj) {
		if (!(obj instanceof Cell)) return false;
		if (isBefore(car(this), car(obj))) return true;
		if (isBefore(car(obj), car(this))) return false;
		return isBefore(cdr(this), cdr(obj));
	}

	/**
	 * Wraps the real number twice, giving a one-element list whose element is itself a one-element
	 * list.
	 */
	public static MathNode wrapNumber(int i) {
		return new Cell(new Cell(ComplexNumber.fromReal(i)));
	}

	/**
	 * Returns how many elements remain after prefixe, matching with areEqual, or -1 when it is not
	 * a prefix. (a b c d) with (a b) gives 2, and a null prefix gives the full length.
	 */
	public static int indexOfPrefix(MathNode l, MathNode prefixe) {
		MathNode cellPrefixe = prefixe;
		while (cellPrefixe != null) {
			if (l == null) return -1;
			if (!areEqual(car(l), car(cellPrefixe))) return -1;
			l = cdr(l);
			cellPrefixe = cdr(cellPrefixe);
		}
		return length(l);
	}

	/**
	 * True when every element of l has an areEqual match in set; a null l gives true.
	 */
	public static boolean occursAll(MathNode l, MathNode set) {
		while (l != null) {
			if (findCell(car(l), set) == null) return false;
			l = cdr(l);
		}
		return true;
	}

	/**
	 * Puts the elements of l missing from pre in front of pre, in reverse order of l, sharing pre
	 * as the tail. l = (a d) with pre = (b) gives (d a b).
	 */
	public static MathNode prependMissing(MathNode l, MathNode pre) {
		MathNode result = pre;
		while (l != null) {
			MathNode car = car(l);
			if (findCell(car, pre) == null) {
				result = cons(car, result);
			}
			l = cdr(l);
		}
		return result;
	}

	/**
	 * Keeps the elements of l1 that have an areEqual match in l2. It is built with cons only, so
	 * the result runs in reverse order of l1.
	 */
	public static MathNode intersection(MathNode l1, MathNode l2) {
		MathNode result = null;
		while (l1 != null) {
			MathNode car = car(l1);
			if (findCell(car, l2) != null) {
				result = cons(car, result);
			}
			l1 = cdr(l1);
		}
		return result;
	}

	/**
	 * Keeps the elements of l1 with no match in l2, also in reverse order of l1. difference gives
	 * the same selection in the original order, with the arguments swapped.
	 */
	public static MathNode excluding(MathNode l1, MathNode l2) {
		MathNode result = null;
		while (l1 != null) {
			MathNode car = car(l1);
			if (findCell(car, l2) == null) {
				result = cons(car, result);
			}
			l1 = cdr(l1);
		}
		return result;
	}

	/**
	 * Pairs elements by position for the length of l1, using null partners once l2 runs out. The
	 * pairs come out in reverse order, so (a b) and (1 2) give ((b 2) (a 1)).
	 */
	public static MathNode zip(MathNode l1, MathNode l2) {
		MathNode result = null;
		while (l1 != null) {
			result = cons(new Cell(car(l1), car(l2)), result);
			l1 = cdr(l1);
			l2 = cdr(l2);
		}
		return result;
	}

	/**
	 * Compares by reference, with the list first and the prefix second, so a null prefix always
	 * matches.
	 */
	public static boolean isPrefixOf(MathNode l, MathNode pre) {
		if (pre == null) return true;
		if (l == null) return false;
		if (car(pre) != car(l)) return false;
		return isPrefixOf(cdr(l), cdr(pre));
	}

	/**
	 * Searches a list of (key value ...) entries for key by reference and returns that entry's
	 * second item, or null.
	 */
	public static MathNode valueAfterKey(MathNode l, MathNode key) {
		MathNode cursor = l;
		while (cursor != null) {
			MathNode pair = car(cursor);
			if (car(pair) == key) {
				return second(pair);
			}
			cursor = cdr(cursor);
		}
		return null;
	}

	/**
	 * Returns the position of x, compared by reference, or -1.
	 */
	public static int indexOfCar(MathNode x, MathNode l) {
		int pos = 0;
		while (l != null) {
			if (car(l) == x) {
				return pos;
			}
			pos++;
			l = cdr(l);
		}
		return -1;
	}

	/**
	 * Returns the first position whose element FormulaSimplifier.implies reports as implying x, or
	 * -1.
	 */
	public static int indexOfEqual(MathNode x, MathNode l) {
		int pos = 0;
		while (l != null) {
			if (FormulaSimplifier.implies(car(l), x)) {
				return pos;
			}
			pos++;
			l = cdr(l);
		}
		return -1;
	}

	/**
	 * Collects the first item of each element; every element must be a list or null.
	 */
	public static MathNode heads(MathNode l) {
		if (l == null) return null;
		return cons(headOfHead(l), heads(cdr(l)));
	}

	/**
	 * Returns the first element that is a list whose head is areEqual to key; elements that are
	 * not lists are skipped.
	 */
	public static MathNode findEntry(MathNode l, MathNode key) {
		if (l == null) return null;
		MathNode x = car(l);
		if (x instanceof Cell && areEqual(car(x), key)) {
			return x;
		}
		return findEntry(cdr(l), key);
	}

	public static int indexOfEntry(MathNode l, MathNode key) {
		int pos = 0;
		while (l != null) {
			MathNode x = car(l);
			if (x instanceof Cell && areEqual(car(x), key)) {
				return pos;
			}
			pos++;
			l = cdr(l);
		}
		return -1;
	}

	/**
	 * Skips leading elements whose left part is labelBlank, and returns the rest shared when the
	 * last element is not blank. Otherwise it copies the rest and cuts the copy after the last
	 * non-blank cell, leaving the source alone.
	 */
	public static MathNode stripTaggedTail(MathNode l) {
		if (!(l instanceof Cell)) return l;
		while (l != null && ((Cell) l).car.getLeft() == LabelKeys.labelBlank) {
			l = ((Cell) l).cdr;
		}
		if (l == null || lastElement(l).getLeft() != LabelKeys.labelBlank) return l;
		MathNode resultHead = copy(l);
		MathNode dest = resultHead;
		MathNode src = resultHead;
		while (src != null) {
			if (((Cell) src).car.getLeft() != LabelKeys.labelBlank) {
				dest = src;
			}
			src = ((Cell) src).cdr;
		}
		setCdr(dest, null);
		return resultHead;
	}

	public static MathNode sortedSplit(EditorBlock eb, char ch, String str) {
		// Sorts the pieces with labelLess, so the words come out in isBefore order.
		MathNode l = split(ch, str);
		return sortIfNeeded(eb, LabelKeys.labelLess, null, l);
	}

	/**
	 * Splits on each ch and drops empty pieces, so ',' with "a,,b," gives the symbols (a b). The
	 * Math.min keeps the cut inside the string when no separator remains.
	 */
	public static MathNode split(char ch, String str) {
		MathNode dest = null;
		while (!str.equals("")) {
			int pos = str.indexOf(ch);
			if (pos < 0) {
				pos = str.length();
			}
			String subStr = str.substring(0, pos);
			str = str.substring(Math.min(pos + 1, str.length()));
			if (!subStr.equals("")) {
				dest = cons(Symbol.of(subStr), dest);
			}
		}
		return reverse(dest);
	}

	/**
	 * Converts a non-list directly. For a list, each element is added with a leading space through
	 * StringUtils.appendLine.
	 */
	public static String joinWords(MathNode l) {
		if (!(l instanceof Cell)) return toTrimmedString(l);
		String result = "";
		while (l != null) {
			result = StringUtils.appendLine(result, " " + toTrimmedString(car(l)));
			l = cdr(l);
		}
		return result;
	}

	/**
	 * Builds a new list by inserting the element at position pos at a random index from 0 to pos,
	 * each of the pos+1 slots equally likely. The input's cells are never relinked, and the length
	 * check only prints a message.
	 */
	public static MathNode shuffle(MathNode list) {
		int nbElem = length(list);
		MathNode l = null;
		int pos = 0;
		while (list != null) {
			MathNode p = car(list);
			if (pos == 0) {
				l = cons(p, l);
			} else {
				int i = (int) Math.floor((Math.random() * (pos + 1)));
				l = insertAt(l, i, p);
			}
			list = cdr(list);
			pos++;
		}
		if (nbElem != length(l)) {
			System.out.println("Erreur hasard");
		}
		return l;
	}

	/**
	 * Shuffles, then keeps the first len elements by cutting after cell len-1. When len is at
	 * least the length, the whole shuffled list is returned.
	 */
	public static MathNode randomPrefix(MathNode list, int len) {
		list = shuffle(list);
		if (len < length(list)) {
			setCdr(nthCell(list, len - 1), null);
		}
		return list;
	}

	/**
	 * Expects t[0] on the opening '(' and leaves it just past the matching ')'. t is a one-slot
	 * array, so the caller sees the advanced position. Elements are read by readElement and
	 * consed, then reversed into reading order. A missing ')', or a ']' or '}' in its place,
	 * throws MetaException quoting up to 15 preceding characters.
	 */
	protected static MathNode parseList(EditorBlock eb, StringBuffer bf, int[] t, boolean refOri, String charForTitle) throws MetaException {
		int length = bf.length();
		MathNode exprList = null;
		boolean stop = false;
		t[0]++; // on suppose que le premier element lu en entree est '('
		while (!stop) {
			LayoutBlock.skipWord(bf, t);
			if (t[0] >= length) {
				throw new MetaException("lireListe : item ou ')' attendu apres '" + bf.substring(Math.max(t[0] - 15, 0), t[0]) + "' mais il n'y a rien");
			}
			char caract = bf.charAt(t[0]);
			if (caract == ')') {
				t[0]++;
				stop = true;
			} else if (caract == ']' || caract == '}') {
				throw new MetaException("lireListe : item ou ')' attendu apres '" + bf.substring(Math.max(t[0] - 15, 0), t[0]) + "' mais '" + caract + "' trouv\ufffd");
			} else {
				MathNode place0 = readElement(eb, bf, t, refOri, charForTitle, null);
				exprList = cons(place0, exprList);
			}
		}
		return reverse(exprList);
	}

    /**
     * Returns the first element whose attribute key, read with getAttributeNode, is areEqual to
     * value, or null.
     */
    public static MathNode findWithKey(MathNode l, MathNode key, MathNode value) {
        if (l == null) return null;
        MathNode x = car(l);
        if (areEqual(getAttributeNode(x, key), value)) return x;
        return findWithKey(cdr(l), key, value);
    }

    /**
     * The first marker of a cursor path (an element that is itself a list, as a labelM or operator
     * mark), or null when the path holds only indices and sides.
     */
    public static MathNode findMarker(MathNode cursor) {
        for (; cursor instanceof Cell; cursor = cdr(cursor)) {
            if (car(cursor) instanceof Cell) return car(cursor);
        }
        return null;
    }

    /**
     * A fresh copy of path whose last step is node, e.g. the path of the next sibling; path is
     * untouched.
     */
    public static MathNode withNode(MathNode path, MathNode node) {
        // A one-step path gives just (node), since allButLast returns null for it.
        return append2(allButLast(path), node);
    }

    /**
     * Appends sep, then item, in place: (a) with "|" and a space gives (a space "|").
     */
    public static MathNode appendWithSeparator(MathNode l, MathNode item, MathNode sep) {
        // The separator is linked before the item. When l is null, the two-element list alone is
        // returned.
        return appendPair(l, sep, item);
    }
}
