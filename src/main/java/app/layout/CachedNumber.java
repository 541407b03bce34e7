package app.layout;

import java.util.HashMap;

import app.text.StringUtils;

/**
 * Integers are interned: each int value is a single instance, so two numbers with the same value
 * are the same object and callers may compare them with ==.
 */
public final class CachedNumber extends Value {

	protected int value;

// ***********************************************************************
//				MEMBRES STATIQUES
// ***********************************************************************

	private static int tableMin = -128; // valeurs gardees dans le tableau
	private static int tableMax = 1024;
	private static CachedNumber[] table = new CachedNumber[tableMax - tableMin];
	private static HashMap<Integer, CachedNumber> others = new HashMap<Integer, CachedNumber>();

	/** "not an integer" and "too big" marker, also the magnitude bound of exact integers */
	public static int sentinelD = Integer.MAX_VALUE;
	/** what getSize gives for a node that is not a number */
	public static int sentinelBInt = sentinelD;
	/** overflow bound of the rational arithmetic and of the factorial */
	public static int sentinelEInt = sentinelD;
	public static int sentinelA = sentinelD;
	public static int invalidInt = sentinelD;
	public static int errorValue = sentinelD;
	public static int maxValue = sentinelD;

// ***********************************************************************
//				MISE EN ORDRE
// ***********************************************************************

@Override
public boolean isLessThan(MathNode x) {
	// Ordering: a CachedNumber sorts before any other node, and against another CachedNumber by
	// value.
	if (x instanceof CachedNumber) return value < ((CachedNumber)x).value;
	return true;
}

// end of MISE EN ORDRE

// ***********************************************************************

	private CachedNumber(int n) {
		value = n;
		cols = sentinelBInt;
		parent = null;
		owner = null;
	}

	public static MathNode intern(int n) {
		if (n >= tableMin && n < tableMax) {
			CachedNumber interned;
			synchronized (CachedNumber.class) {
				interned = table[n - tableMin];
			}
			if (interned == null) {
				synchronized (CachedNumber.class) {
					interned = table[n - tableMin];
					if (interned == null) {
						interned = new CachedNumber(n);
						table[n - tableMin] = interned;
					}
				}
			}
			return interned;
		}
		synchronized (CachedNumber.class) {
			CachedNumber interned = others.get(n);
			if (interned == null) {
				interned = new CachedNumber(n);
				others.put(n, interned);
			}
			return interned;
		}
	}

	public static MathNode of(int n) {
		return intern(n);
	}

	public static MathNode valueOf(int n) {
		return intern(n);
	}

	public static MathNode numberFromInt(int n) {
		return intern(n);
	}

	@Override
	public int getSize() {
		return value;
	}

	public static int sizeOf(MathNode node) {
		return getSize(node);
	}

	public static int numberValue(MathNode node) {
		return getSize(node);
	}

	public static int intValue(MathNode node) {
		return getSize(node);
	}

	public static int toInt(MathNode node) {
		return getSize(node);
	}

	public static int rankOf(MathNode node) {
		return getSize(node);
	}

	public static int countOf(MathNode node) {
		return getSize(node);
	}

	/** the value, or defaultVal when node is not a CachedNumber */
	public static int intOrDefault(MathNode node, int defaultVal) {
		if (node instanceof CachedNumber) return ((CachedNumber)node).value;
		return defaultVal;
	}

	public static int intValueOr(MathNode node, int defaultVal) {
		return intOrDefault(node, defaultVal);
	}

	public static int valueOr(MathNode node, int defaultVal) {
		return intOrDefault(node, defaultVal);
	}

	/** a decimal integer, possibly signed; any other text, or an overflow, gives sentinelD */
	public static int parseInt(java.lang.String s) {
		return StringUtils.parseIntOrDefault(s, 0, sentinelD);
	}

	@Override
	public void appendText(char mode, boolean flag, StringBuffer out) {
		out.append(value);
	}

// ****************************************************************

	public static void initialize() {
		zero = intern(0);
		ZERO = zero;
		indexZero = zero;
		zeroNode = zero;
		one = intern(1);
		ONE = one;
		TWO = intern(2);
		TEN = intern(10);

		// child indices of a cursor path
		sentinelE = intern(0);
		sentinelF = intern(1);
		sentinelG = intern(2);
		sentinelH = intern(3);
		sentinelI = intern(4);
		sentinelJ = intern(5);
		sentinelThree = intern(3);
		sentinelLast = intern(-1);

		// column indices of a file entry (key, type, lowercase name, name, size, date, title, ...)
		plainStyle = intern(0);
		folderStyle = intern(1);
		emptyStyle = intern(2);
		sizeStyle = intern(4);
		dateStyle = intern(5);
		titleStyle = intern(6);
		sentinelANode = intern(0);

		// values below are not fixed by the callers; each only has to be a shared number
		sentinelB = intern(1);
		sentinelC = intern(1);
		sentinelDNode = intern(-2);
		sentinel = intern(0);
		DEFAULT = intern(0);
		LAST = intern(-1);
		initialCount = intern(0);
		TOP_RANK = intern(20);
		primaryRank = intern(1);
		secondaryRank = intern(2);
		tertiaryRank = intern(3);
		defaultNode = intern(0);
		defaultStyle = intern(0);
		defaultNumber = intern(0);
		defaultSize = intern(2);
		defaultValue = intern(0);
		unsetValue = intern(0);
		noAction = intern(0);
		kindTag = intern(1);
		widthTag = intern(1);
		narrowTag = intern(0);
		wideTag = intern(1);
		buttonWidth = intern(100);
		commandKey = intern(0);
		textKey = intern(1);
		calcStepTag = intern(1);
		ruleStepTag = intern(2);
		outputIndent1F = intern(1);
		freshMark = intern(0);
		absentMark = intern(1);
		boundMark = intern(2);
		placeholder = intern(0);
		PLACEHOLDER = intern(-1);
		MARKER_VALUE = intern(1);
		emptySentinel = intern(0);
		nullMarker = intern(0);
		emptyMarker = intern(0);
		blankMarker = intern(1);
		endMarker = intern(0);
		endMarkerA = intern(1);
		endMarkerB = intern(2);
		endMarkerC = intern(3);
		sharedNode = intern(1);
		sharedNodeA = intern(1);
		sharedNodeB = intern(1);
		sharedNodeD = intern(2);
		sharedNodeF = intern(3);

		// MathNode's shared numbers
		sharedNodeA3 = intern(0);
		sharedNodeB3 = intern(1);
		sharedNodeC3 = intern(2);
		sharedNodeE2 = intern(3);
		sharedNodeF2 = intern(4);
		sharedNodeR2 = intern(5);
		sharedNodeS = intern(6);
		pubPath = new Cell(0, 0);
		innerPath = new Cell(0);
		textU = new Cell(1, 0);
		textZ = new Cell(0, 0);
		sharedNodeV2 = new Cell(0, 1);
		spanNode = sentinelLast;
	}

	public static MathNode zero, ZERO, indexZero, zeroNode, one, ONE, TWO, TEN;
	public static MathNode sentinelB, sentinelC, sentinelDNode, sentinelE, sentinelF, sentinelG,
		sentinelH, sentinelI, sentinelJ, sentinelThree, sentinelLast, sentinel, sentinelANode;
	public static MathNode DEFAULT, LAST, initialCount, TOP_RANK, primaryRank, secondaryRank,
		tertiaryRank;
	public static MathNode plainStyle, folderStyle, emptyStyle, sizeStyle, dateStyle, titleStyle,
		defaultStyle;
	public static MathNode defaultNode, defaultNumber, defaultSize, defaultValue, unsetValue,
		noAction, kindTag, widthTag, narrowTag, wideTag, buttonWidth, commandKey, textKey,
		calcStepTag, ruleStepTag, outputIndent1F;
	public static MathNode freshMark, absentMark, boundMark, placeholder, PLACEHOLDER,
		MARKER_VALUE, emptySentinel, nullMarker, emptyMarker, blankMarker, endMarker, endMarkerA,
		endMarkerB, endMarkerC;
	public static MathNode sharedNode, sharedNodeA, sharedNodeB, sharedNodeD, sharedNodeF;

}
