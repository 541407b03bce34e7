/*
 * Declares a long list of public static MathNode keys and one method, initLabels, that fills them
 * in. Nothing in this file assigns them anywhere else, so each reads as null until that method
 * runs. Most keys come from Symbol.ofEscaped applied to a literal text, and one middle block plus
 * labelTetris and labelAplusix come from Symbol.of. A number of fields are instead pointed at the
 * object another field already holds, so those names are equal by reference. Those alias lines
 * copy the source field's current value, which ties them to the written order of assignments.
 * Callers need initLabels to have returned before reading a key, and readers on other threads need
 * a happens-before edge with that call.
 */
package app.layout;

/**
 * The class declares no constructor and no instance member; every member shown is static, so keys
 * are reached as LabelKeys.name, and final stops any subclass from adding to it.
 */
public final class LabelKeys extends MathNode {

    /**
     * The explicit null matches the default Java gives a static reference field, and it is applied
     * when the class is initialized, which happens before initLabels can run its body. initLabels
     * then stores the key for "m" here, and labelM is the first field that method sets.
     */
    public static MathNode labelM = null;
    /**
     * From here on the fields have no initializer and stay null until initLabels assigns them.
     * They are public and not final, so any code may overwrite one later. An alias copied from it
     * earlier then keeps the old object.
     */
    public static MathNode labelN;
    public static MathNode labelMath;
    public static MathNode labelSymbol;
    public static MathNode labelMathAuto;
    public static MathNode labelMixed;
    /**
     * initLabels stores the key for "texte" here and later sets TEXT_REGION to this very object.
     * After the call, TEXT_REGION == labelText holds, so a reference test against either name
     * gives the same answer.
     */
    public static MathNode labelText;
    public static MathNode labelBubble;
    public static MathNode labelObject;
    public static MathNode labelEmpty;
    public static MathNode labelSomething;
    public static MathNode labelMText;
    public static MathNode labelIcon;
    public static MathNode labelImage;
    public static MathNode labelImageAddress;
    /**
     * labelId down to labelLastWriter keep underscores in several of their texts, for example
     * "photo_id", "modified_at" and "last_writer". Most other keys in the first part of initLabels
     * use joined camel-case words, so a matching text must keep the underscore as written.
     */
    public static MathNode labelId;
    public static MathNode labelUsername;
    public static MathNode labelOwner;
    public static MathNode labelLastName;
    public static MathNode labelFirstName;
    public static MathNode labelPhotoId;
    public static MathNode labelDescription;
    public static MathNode labelEmail;
    public static MathNode labelModifiedAt;
    public static MathNode labelLastReception;
    public static MathNode labelLastWriter;
    public static MathNode labelMainLeveeA;
    public static MathNode labelNoMainLevee;
    public static MathNode labelModif;
    public static MathNode labelCanoName;
    public static MathNode labelCanoStatus;
    public static MathNode labelMode;
    public static MathNode labelType;
    public static MathNode labelSort;
    public static MathNode labelSortOf;
    public static MathNode labelInstanceOf;
    public static MathNode labelParameter;
    public static MathNode labelOption;
    /**
     * labelCalcNum, labelAlgLevelDyn and labelLevelExe are assigned one after another. The text of
     * labelLevelExe, "niv-exe", uses a hyphen where its two neighbours use underscores.
     */
    public static MathNode labelCalcNum;
    public static MathNode labelAlgLevelDyn;
    public static MathNode labelLevelExe;
    public static MathNode labelSemantics;
    public static MathNode labelCalcul;
    /**
     * The text stored for this key is the joined "profondeurSaisie". The underscored spelling in
     * the comment above its assignment is not what the code passes to the factory.
     */
    public static MathNode labelInputDepth;
    /**
     * labelHide through labelNoShift are assigned straight after labelInputDepth. No later
     * statement of initLabels reads any of these seven fields, so no alias depends on them.
     */
    public static MathNode labelHide;
    public static MathNode labelShow;
    public static MathNode labelNoExit;
    public static MathNode labelNoEntry;
    public static MathNode labelNoOperatorSelection;
    public static MathNode labelNoTableSelection;
    public static MathNode labelNoShift;
    public static MathNode labelInfo;
    public static MathNode labelSize;
    public static MathNode labelDate;
    /**
     * The stored text is the shortened "posAvecTextes", not the longer underscored form written in
     * the comment above its assignment.
     */
    public static MathNode labelPosWithTexts;
    public static MathNode labelInput;
    /**
     * initLabels stores the key for "reponse" here and near its end sets labelRow to the same
     * object. labelRow == labelAnswer therefore holds after the call, and this field must be
     * assigned first for that copy to see it.
     */
    public static MathNode labelAnswer;
    /**
     * initLabels assigns labelAnswerIdentity before labelAnswerMulti, the reverse of this
     * declaration order. The field list is no guide to the order in which the method sets fields.
     */
    public static MathNode labelAnswerMulti;
    public static MathNode labelAnswerIdentity;
    public static MathNode labelChoice;
    public static MathNode labelChoiceType;
    public static MathNode labelChange;
    public static MathNode labelRadioChoice;
    public static MathNode labelBoxChoice;
    public static MathNode labelHeader;
    public static MathNode labelDraft;
    public static MathNode labelMathInput;
    public static MathNode labelJustCreated;
    public static MathNode labelGroup;
    public static MathNode labelDuplication;
    /**
     * labelTrue and labelFalse hold the keys for "vrai" and "faux". Both are plain factory results
     * and are not copied into any other field of this class.
     */
    public static MathNode labelTrue;
    public static MathNode labelFalse;
    /**
     * labelSyntax through labelNotPerModel are assigned after the three tag keys labelTagEps8,
     * labelTagMathMl and labelTagMsEquation, although they are declared before them. The text for
     * labelNotIdentity is "nonIndentite", spelled as the code has it.
     */
    public static MathNode labelSyntax;
    public static MathNode labelWellFormed;
    public static MathNode labelIncomplete;
    public static MathNode labelNotBalanced;
    public static MathNode labelOutOfDomain;
    public static MathNode labelNotComparable;
    public static MathNode labelNotEqual;
    public static MathNode labelNotIdentity;
    public static MathNode labelNotPerModel;
    public static MathNode labelSolutions;
    public static MathNode labelOk;
    public static MathNode labelYes;
    public static MathNode labelMask;
    public static MathNode labelFree;
    public static MathNode labelError;
    public static MathNode labelBad;
    public static MathNode labelCancel;
    /**
     * These three tag keys get their texts right after labelFalse in initLabels. Each text starts
     * with "balise", and the suffix keeps the letter case shown, such as "MathML".
     */
    public static MathNode labelTagEps8;
    public static MathNode labelTagMathMl;
    public static MathNode labelTagMsEquation;
    /**
     * initLabels stores the key for "expression" here and later copies it into MATH_REGION. Since
     * MATH_REGION is not built from its own text, it can only be as current as this field was at
     * that moment.
     */
    public static MathNode labelExpression;
    public static MathNode labelFormula;
    public static MathNode labelExpMathInfo;
    public static MathNode labelNotExpress;
    public static MathNode labelParent;
    /**
     * initLabels sets labelSpan to this same object near its end, so labelSpan == labelOperator
     * after the call. A change to this line's text changes what labelSpan compares equal to as
     * well.
     */
    public static MathNode labelOperator;
    public static MathNode labelOperatorInstance;
    public static MathNode labelOperatorEquivUser;
    public static MathNode labelOperatorEquivSystem;
    public static MathNode labelEquivalentDnd;
    public static MathNode labelDefinition;
    public static MathNode labelDevelopable;
    /**
     * labelTemporary and labelArgument are set just after labelBody, in reverse of their field
     * order. labelAppType, declared much later, is set among the keys around labelDevelopable.
     */
    public static MathNode labelTemporary;
    public static MathNode labelArgument;
    public static MathNode labelExample;
    public static MathNode labelExplanation;
    public static MathNode labelAddExplanations;
    public static MathNode labelRemoveExplanations;
    public static MathNode labelVerify;
    /**
     * The key stored here is built from "noEx", a shorter text than the field name suggests. Only
     * the literal in initLabels decides what the key holds.
     */
    public static MathNode labelNoExercise;
    public static MathNode labelFields;
    public static MathNode labelTitle;
    public static MathNode labelCanoTitle;
    public static MathNode labelCanoAnimator;
    public static MathNode labelButtonTitle;
    public static MathNode labelAuthor;
    public static MathNode labelSubject;
    public static MathNode labelBody;
    /**
     * labelPseudo holds the key for "pseudo", and labelPseudoOf holds the key for the joined
     * "pseudoDe". The underscored form in the comment above the second assignment is not the text
     * passed.
     */
    public static MathNode labelPseudo;
    public static MathNode labelPseudoOf;
    public static MathNode labelArity;
    public static MathNode labelPriority;
    public static MathNode labelOpenUnary;
    public static MathNode labelBubbleUp;
    public static MathNode labelNormalizeOpenUnary;
    public static MathNode labelWithOpenUnary;
    public static MathNode labelAssociative;
    public static MathNode labelCommutative;
    public static MathNode labelCommutesTo;
    public static MathNode labelCommutesNormTo;
    public static MathNode labelCloseTo;
    /**
     * labelUnknown is set after labelCloseTo, next to the letter and word keys, even though it is
     * declared here among the number keys.
     */
    public static MathNode labelUnknown;
    public static MathNode labelNumber;
    public static MathNode labelPrime;
    public static MathNode labelProportional;
    public static MathNode labelGcd;
    public static MathNode labelLcm;
    public static MathNode labelCalcQ;
    public static MathNode labelCalcD;
    public static MathNode labelRelation;
    public static MathNode labelFunction;
    public static MathNode labelCompare;
    public static MathNode labelReasoning;
    public static MathNode labelArrow;
    public static MathNode labelLetter;
    public static MathNode labelWord;
    /**
     * initLabels stores the key for "blanc" here, and labelSpace is later set to this very object.
     * The result is one key reachable under two names; labelSpace has no text of its own.
     */
    public static MathNode labelBlank;
    public static MathNode labelLine;
    public static MathNode labelParagraph;
    public static MathNode labelSection;
    public static MathNode labelDocument;
    public static MathNode labelForum;
    /**
     * labelEnd is assigned before labelForum in initLabels, the reverse of their declaration
     * order. Neither is read again by the method.
     */
    public static MathNode labelEnd;
    public static MathNode labelForumItem;
    public static MathNode labelWriteForum;
    public static MathNode labelMessage;
    public static MathNode labelGet;
    /**
     * The text stored for labelDigit is "chiffre". The comment above its assignment shows a
     * different word from the literal, and only the literal is passed.
     */
    public static MathNode labelDigit;
    public static MathNode labelNat;
    public static MathNode labelDec;
    public static MathNode labelInteger;
    public static MathNode labelRational;
    public static MathNode labelDecimal;
    public static MathNode labelVar;
    public static MathNode labelFractionNormalApprox;
    public static MathNode labelWithDecomposedRelations;
    public static MathNode labelCanoLinearSystemForm;
    public static MathNode labelCanoLinearRelationForm;
    public static MathNode labelMultiPolyNormalApprox;
    public static MathNode labelVarUnification;
    /**
     * initLabels later assigns cY the same object as this field, so reading cY after the call
     * yields the key for "boutonUnaire".
     */
    public static MathNode labelUnaryButton;
    public static MathNode labelLink;
    public static MathNode labelOpen;
    public static MathNode labelSave;
    public static MathNode labelSaveAs;
    public static MathNode labelMkdir;
    public static MathNode labelSortItems;
    public static MathNode labelDelete;
    public static MathNode labelRefresh;
    /**
     * cX is later given this same object, so cX == labelLinkButton holds once initLabels returns.
     * This line must precede that copy.
     */
    public static MathNode labelLinkButton;
    public static MathNode labelTextButton;
    public static MathNode labelDivide;
    public static MathNode labelModulo;
    public static MathNode labelColon;
    public static MathNode labelInverse;
    public static MathNode labelPlus;
    public static MathNode labelUnaryPlus;
    /**
     * labelNullaryPlus, labelNullaryMinus and labelNullaryPrime all carry a digit inside their
     * texts, as in "plus0aire". They are built by the same escaped factory as the words around
     * them.
     */
    public static MathNode labelNullaryPlus;
    public static MathNode labelNullaryMinus;
    public static MathNode labelNullaryPrime;
    public static MathNode labelMultiply;
    public static MathNode labelCross;
    public static MathNode labelDot;
    public static MathNode labelImplicitMultiply;
    public static MathNode labelLn;
    public static MathNode labelLog;
    public static MathNode labelExp;
    public static MathNode labelPi;
    public static MathNode labelInfinity;
    public static MathNode labelIndeterminate;
    public static MathNode labelUndefined;
    /**
     * The trigonometric keys are set in the declared order, from labelSine to labelTanh. Their
     * texts are full words; the hyperbolic ones end in "h", as in "sinush".
     */
    public static MathNode labelSine;
    public static MathNode labelCosine;
    public static MathNode labelTangent;
    public static MathNode labelCotangent;
    public static MathNode labelArcSine;
    public static MathNode labelArcCosine;
    public static MathNode labelArcTangent;
    public static MathNode labelSinh;
    public static MathNode labelCosh;
    public static MathNode labelTanh;
    public static MathNode labelFactorial;
    public static MathNode labelSineType;
    public static MathNode labelMinus;
    public static MathNode labelIndex;
    public static MathNode labelTuple;
    public static MathNode labelMin;
    public static MathNode labelMax;
    public static MathNode labelComma;
    public static MathNode labelSemicolon;
    public static MathNode labelCsv;
    /**
     * In initLabels, labelIndexOperator is set right after labelIndex and before labelTuple, not
     * in the position this declaration suggests.
     */
    public static MathNode labelIndexOperator;
    public static MathNode labelPower;
    /**
     * labelIndexExponent is set before labelIndexExponentOperator. The latter's text is the
     * shortened "indExpoOperateur", and labelExponentOperator uses the joined "exposantOperateur".
     */
    public static MathNode labelExponentOperator;
    public static MathNode labelIndexExponentOperator;
    public static MathNode labelIndexExponent;
    public static MathNode labelRoot;
    public static MathNode labelConjugate;
    public static MathNode labelRootTop;
    public static MathNode labelRootLatex;
    public static MathNode labelRootLatex2;
    public static MathNode labelOpening;
    public static MathNode labelClosing;
    public static MathNode labelTraceable;
    public static MathNode labelPopcorn;
    public static MathNode labelPopcornPriority;
    public static MathNode labelMatrixLi;
    public static MathNode labelMatrix;
    public static MathNode labelTable;
    public static MathNode labelTableFrame;
    public static MathNode labelTableButtons;
    public static MathNode labelTableCommand;
    /**
     * labelColoredTable is later set to this same object. A table marked with either field carries
     * one key, so code cannot tell the two names apart at run time.
     */
    public static MathNode labelTableCalc;
    public static MathNode labelTableEquiv;
    public static MathNode labelTable00;
    public static MathNode labelTableGeneration;
    public static MathNode labelArray;
    public static MathNode labelArrayChoice;
    public static MathNode labelArrayTetris;
    public static MathNode labelArrayC4M;
    /**
     * The phase and target count keys keep underscores in their texts, for example
     * "nombre_phases_tetris". They are set together after labelArrayC4M.
     */
    public static MathNode labelTetrisPhaseCount;
    public static MathNode labelAplusixPhaseCount;
    public static MathNode labelPhaseNumber;
    public static MathNode labelPhaseTargetCount;
    public static MathNode labelTargetNumber;
    /**
     * The text here is "tableZZ1DU", with capitals and a digit that the field name writes in lower
     * case. Match the literal, not the field name.
     */
    public static MathNode labelTableZz1du;
    public static MathNode labelPseudoMath;
    public static MathNode labelNoBorder;
    public static MathNode labelVertBarCount;
    public static MathNode labelHorizBarCount;
    public static MathNode labelButton;
    public static MathNode labelButtonPlus;
    public static MathNode labelButtonMinus;
    public static MathNode labelRadioButton;
    public static MathNode labelCheckedRadioButton;
    public static MathNode labelTwoRadioButtons;
    public static MathNode labelCheckbox;
    public static MathNode labelCheckedBox;
    public static MathNode labelSingleButton;
    public static MathNode labelCheckedSingleButton;
    public static MathNode labelFixedRows;
    public static MathNode labelFixedColumns;
    public static MathNode labelAndBrace;
    public static MathNode labelAnd;
    public static MathNode labelOr;
    public static MathNode labelNot;
    /**
     * andList is later assigned this same object. The key for "etNat" is therefore reachable as
     * both labelNatAnd and andList once initLabels has run.
     */
    public static MathNode labelNatAnd;
    public static MathNode labelNatOr;
    public static MathNode labelNatNot;
    public static MathNode labelAnswerOr;
    public static MathNode labelAbs;
    public static MathNode labelFloor;
    public static MathNode labelCeil;
    public static MathNode labelNorm;
    /**
     * fg is later set to this same object, and fh to the one in labelAngle below. Both copies come
     * after these keys are built.
     */
    public static MathNode labelVector;
    public static MathNode labelAlgMeasure;
    /**
     * The text stored for labelDistance is the short "dist", not the full word in the comment
     * above its assignment.
     */
    public static MathNode labelDistance;
    public static MathNode labelAngle;
    public static MathNode labelPrimeMark;
    public static MathNode labelPrimeBold;
    public static MathNode labelIntegral;
    public static MathNode labelBigOperator;
    public static MathNode labelSum;
    /**
     * initLabels sets labelMean before labelStdDev, and labelCrossProduct before labelCoproduct.
     * These swaps against the field list change no value, since none of these four fields is
     * copied elsewhere.
     */
    public static MathNode labelStdDev;
    public static MathNode labelMean;
    public static MathNode labelProduct;
    public static MathNode labelCoproduct;
    public static MathNode labelCrossProduct;
    public static MathNode labelBigOr;
    public static MathNode labelBigAnd;
    public static MathNode labelBigUnion;
    public static MathNode labelBigIntersection;
    public static MathNode labelList;
    public static MathNode labelListWithBorders;
    /**
     * forLoop is later assigned the object held here, so both names give the key for "pour". Keep
     * this assignment ahead of that copy.
     */
    public static MathNode labelFor;
    public static MathNode labelLet;
    public static MathNode labelWith;
    public static MathNode labelWhen;
    public static MathNode labelCondition;
    public static MathNode labelConditionDefault;
    public static MathNode labelVisible;
    public static MathNode labelExists;
    public static MathNode labelSet;
    public static MathNode labelReals;
    public static MathNode labelComplexes;
    public static MathNode labelInterval;
    public static MathNode labelSeparateInterval;
    public static MathNode labelMatch;
    /**
     * initLabels later sets labelHighlight to the object held in labelXxx. labelZzz, on the next
     * line, is not copied anywhere.
     */
    public static MathNode labelXxx;
    public static MathNode labelZzz;
    public static MathNode labelFrame;
    public static MathNode labelZoom2;
    public static MathNode labelBoolean;
    public static MathNode labelSame;
    public static MathNode labelValue;
    public static MathNode labelDefault;
    public static MathNode labelDrawing;
    public static MathNode labelNumeric;
    public static MathNode labelNumericAndVariables;
    public static MathNode labelConstant;
    public static MathNode labelResultType;
    public static MathNode labelArgumentType;
    public static MathNode labelTrueVariables;
    public static MathNode labelFractionDegree;
    public static MathNode labelAny;
    /**
     * labelRead2D through labelCenteredIndexExponent are set in one run. Several texts abbreviate
     * their field names, for example "affi2DsymLocal" and "proposeIndiceExpo".
     */
    public static MathNode labelRead2D;
    public static MathNode labelPosition2D;
    public static MathNode labelPrefix2D;
    public static MathNode labelInfix2D;
    public static MathNode labelPostfix2D;
    public static MathNode labelEnclosing2D;
    public static MathNode labelTopFixed2D;
    public static MathNode labelBottomFixed2D;
    public static MathNode labelDisplay2DSymLocal;
    public static MathNode labelTake2DAs1D;
    public static MathNode labelProposeIndexExpo;
    public static MathNode labelCenteredIndexExponent;
    public static MathNode labelRead1D;
    public static MathNode labelCommand;
    public static MathNode labelCommandLatex;
    public static MathNode labelReadLatex;
    public static MathNode labelTextLatex;
    public static MathNode labelPrefixSpecialLatex;
    public static MathNode labelEnclosingLatex;
    public static MathNode labelTabular;
    public static MathNode labelTabularCell;
    public static MathNode labelPosition1D;
    /**
     * colorKey is later set to this same object. That copy, like the others, reads this field only
     * once, when initLabels reaches it.
     */
    public static MathNode labelPrefix1D;
    public static MathNode labelInfix1D;
    public static MathNode labelPostfix1D;
    public static MathNode labelUnderOver;
    public static MathNode labelPrefixMathMl;
    public static MathNode labelInfixMathMl;
    public static MathNode labelPostfixMathMl;
    public static MathNode labelPrefixMathMlWord;
    public static MathNode labelInfixMathMlWord;
    public static MathNode labelPostfixMathMlWord;
    public static MathNode labelPrefixMsEquation;
    public static MathNode labelInfixMsEquation;
    public static MathNode labelPostfixMsEquation;
    /**
     * labelMathMlImage and labelMathMl are set after labelLinearHtml, later than their declaration
     * order suggests. labelHtml, labelEplw and labelMsEquation keep upper-case letters in their
     * texts.
     */
    public static MathNode labelMathMlImage;
    public static MathNode labelMathMl;
    public static MathNode labelHtml;
    public static MathNode labelEplw;
    public static MathNode labelMsEquation;
    public static MathNode labelAnchor;
    public static MathNode labelSummaryAnchor;
    public static MathNode labelLinear;
    public static MathNode labelLinearHtml;
    public static MathNode labelManageInput;
    public static MathNode labelManageSpace;
    /**
     * labelNoBrace through labelNoGapAfter each take a text starting with "sans". They are set in
     * declared order, followed by labelStart and labelStartMark.
     */
    public static MathNode labelNoBrace;
    public static MathNode labelNoIndex;
    public static MathNode labelNoExponent;
    public static MathNode labelNoGapBefore;
    public static MathNode labelNoGapAfter;
    public static MathNode labelStart;
    public static MathNode labelStartMark;
    public static MathNode labelParenthesis;
    public static MathNode labelBrace;
    public static MathNode labelOpeningBrace;
    public static MathNode labelClosingBrace;
    public static MathNode labelBracket;
    public static MathNode labelOpeningBracket;
    public static MathNode labelClosingBracket;
    /**
     * initLabels sets labelOpeningAngle just before labelVertBar and labelClosingAngle just after
     * labelInvisibleHorizBar, so the two angle keys bracket the bar keys in execution order.
     */
    public static MathNode labelVertBar;
    public static MathNode labelDottedVertBar;
    public static MathNode labelInvisibleVertBar;
    public static MathNode labelDoubleVertBar;
    public static MathNode labelHorizBar;
    public static MathNode labelDottedHorizBar;
    public static MathNode labelInvisibleHorizBar;
    public static MathNode labelOpeningAngle;
    public static MathNode labelClosingAngle;
    public static MathNode labelUnion;
    public static MathNode labelIntersection;
    public static MathNode labelSetMinus;
    public static MathNode labelLogicalAnd;
    public static MathNode labelLogicalOr;
    public static MathNode labelBelongs;
    public static MathNode labelNotBelongs;
    public static MathNode labelIncluded;
    public static MathNode labelNotIncluded;
    public static MathNode labelGrave;
    /**
     * labelMarkBefore is later set to this object. labelBehind, two lines down, is copied twice,
     * into cursorMark and labelMarkAfter, so those three names end up sharing one key.
     */
    public static MathNode labelBefore;
    public static MathNode labelInside;
    public static MathNode labelBehind;
    public static MathNode labelCursor;
    public static MathNode labelSelect;
    public static MathNode labelSelectOperator;
    public static MathNode labelDrop;
    public static MathNode labelEqual;
    public static MathNode labelEquiv;
    public static MathNode labelDifferent;
    public static MathNode labelLess;
    public static MathNode labelGreater;
    public static MathNode labelIncreasing;
    public static MathNode labelDecreasing;
    public static MathNode labelLessOrEqual;
    public static MathNode labelGreaterOrEqual;
    public static MathNode labelTilde;
    public static MathNode labelApproach;
    public static MathNode labelDiff;
    public static MathNode labelPartial;
    public static MathNode labelLimit;
    public static MathNode labelLimitAlg;
    public static MathNode labelLimitAlgConst;
    public static MathNode labelImplies;
    public static MathNode labelImpliedBy;
    public static MathNode labelEquivalent;
    public static MathNode labelContains;
    public static MathNode labelContained;
    public static MathNode labelDisjoint;
    public static MathNode labelOverlaps;
    /**
     * The direction and key-action fields from labelLeft to labelBottomNullary are set in one run
     * without comments. The right-hand keys come first, then the left ones, then labelBackspace,
     * labelDeleteKey and labelKillLine, then labelUp and labelDown.
     */
    public static MathNode labelLeft;
    public static MathNode labelLeftNullary;
    public static MathNode labelLeftBar2;
    public static MathNode labelLeftBar2Plus;
    public static MathNode labelLeftRightPlus;
    public static MathNode labelLeftRightMinus;
    public static MathNode labelTopBottomPlus;
    public static MathNode labelTopBottomMinus;
    public static MathNode labelBackspace;
    public static MathNode labelDeleteKey;
    public static MathNode labelKillLine;
    public static MathNode labelRight;
    public static MathNode labelRightNullary;
    public static MathNode labelRightBar;
    public static MathNode labelRightEquiv;
    public static MathNode labelUp;
    public static MathNode labelDown;
    public static MathNode labelLeftRight;
    public static MathNode labelTop;
    public static MathNode labelTopNullary;
    public static MathNode labelBottom;
    public static MathNode labelBottomNullary;
    /**
     * NONE is later assigned this same object, so NONE == labelNothing holds after the call.
     * labelAll, next, is not copied.
     */
    public static MathNode labelNothing;
    public static MathNode labelAll;
    public static MathNode labelBlock;
    public static MathNode labelBlockArguments;
    public static MathNode labelBlockNoBorder;
    public static MathNode labelNotLogical;
    public static MathNode labelInfInteger;
    /**
     * labelInfVarPower later takes the object held here, and labelOrder takes the one in
     * labelInfApprox. In initLabels, labelInfMultiMonomial is also set before
     * labelInfIndexAndProperty.
     */
    public static MathNode labelInfPair;
    public static MathNode labelInfApprox;
    public static MathNode labelInfIntegerInList;
    public static MathNode labelInfGeneInList;
    public static MathNode labelInfProperties;
    public static MathNode labelInfIndexAndProperty;
    public static MathNode labelInfMultiMonomial;
    public static MathNode labelInfFileName;
    public static MathNode labelInfLocation;
    public static MathNode labelOrientation;
    public static MathNode labelHorizontal;
    public static MathNode labelVertical;
    public static MathNode labelDer;
    public static MathNode labelRules;
    /**
     * These texts contain characters beyond letters, for example "n+1" and "Gauche-Interro" with a
     * hyphen and capitals. They go through the same escaped factory as the plain words.
     */
    public static MathNode labelNPlusOne;
    public static MathNode labelNMinusOne;
    public static MathNode labelLeftInterro;
    public static MathNode labelRightInterro;
    public static MathNode labelLeftNullaryDash;
    public static MathNode labelRightNullaryDash;
    public static MathNode labelExcept;
    public static MathNode labelErase;
    public static MathNode labelQuestion;
    /**
     * labelSpace gets no text of its own. initLabels sets it to the object already in labelBlank,
     * so the two are one key.
     */
    public static MathNode labelSpace;
    /**
     * labelMathCal through labelSupportY are the first fields built with Symbol.of instead of
     * Symbol.ofEscaped. Moving one to the other factory should be treated as changing the key it
     * holds.
     */
    public static MathNode labelMathCal;
    public static MathNode labelMinWidth;
    public static MathNode labelMaxWidth;
    public static MathNode labelMinWidthHt;
    public static MathNode labelMinWidthCols;
    public static MathNode labelMaxWidthCols;
    public static MathNode labelWindowWidth;
    public static MathNode labelWindowHeight;
    public static MathNode labelSupportWidth;
    public static MathNode labelSupportHeight;
    public static MathNode labelSupportX;
    public static MathNode labelSupportY;
    public static MathNode labelShape;
    public static MathNode labelSquare;
    public static MathNode labelRounded;
    public static MathNode labelDisk;
    public static MathNode labelBorderColor;
    public static MathNode labelBold;
    public static MathNode labelNormal;
    /**
     * The colour fields from labelBlack to labelGreen are copied by later lines into the shape and
     * colour constants. LINE_SHAPE takes labelBlack, BOX_SHAPE labelBlue, ALT_COLOR labelGreen,
     * SECONDARY_COLOR labelYellow and PRIMARY_COLOR labelCyan.
     */
    public static MathNode labelColor; // color
    public static MathNode labelBackgroundColor; // colorBg
    public static MathNode labelBlack; // black
    public static MathNode labelBlue; // blue
    public static MathNode labelRed; // red
    public static MathNode labelGreen; // green
    public static MathNode labelYellow; // yellow
    public static MathNode labelCyan; // cyan
    public static MathNode labelGray; // gray
    public static MathNode labelMagenta; // magenta
    public static MathNode labelOrange; // orange
    public static MathNode labelPink; // pink
    public static MathNode labelRedOperator; // redOperator
    public static MathNode labelWhiteButton; // whiteButton
    public static MathNode labelGrayButton; // grayButton
    public static MathNode labelBlueButton; // blueButton
    public static MathNode labelBlueLink; // blueLink
    public static MathNode labelYellowButton; // yellowButton
    public static MathNode labelGreenButton; // greenButton
    public static MathNode labelRedButton; // redButton
    public static MathNode labelPaste; // paste
    public static MathNode labelLogin;
    public static MathNode labelLogout;
    public static MathNode labelWithTable;
    public static MathNode labelWithArray;
    public static MathNode labelWithTrueAnswer;
    public static MathNode labelWithAnswer;
    public static MathNode labelWithHeader;
    public static MathNode labelWithLimit;
    public static MathNode labelWithIndeterminate;
    public static MathNode labelWithUndefined;
    public static MathNode labelWithParagraph;
    public static MathNode labelAdjust;
    /**
     * The permission keys keep underscores in their texts, as in "can_get_link".
     * labelCorrectionPass is built from the shortened "corr_pass".
     */
    public static MathNode labelCanWrite;
    public static MathNode labelCanRead;
    public static MathNode labelCanCalculate;
    public static MathNode labelCanEdit;
    public static MathNode labelCanClear;
    public static MathNode labelCanOpen;
    public static MathNode labelCanSave;
    public static MathNode labelCanGetLink;
    public static MathNode labelCanSend;
    public static MathNode labelCanAnswer;
    public static MathNode labelCanPost;
    public static MathNode labelCorrectionPass;
    public static MathNode labelCanSetCorrectionPass;
    public static MathNode labelNewForumItem;
    public static MathNode labelPublic;
    public static MathNode labelPrivate;
    public static MathNode labelOwnerRole;
    public static MathNode labelAdminRole;
    public static MathNode labelEditorRole;
    public static MathNode labelReaderRole;
    public static MathNode labelLevel;
    public static MathNode labelPhase;
    public static MathNode labelPhases;
    public static MathNode labelModel;
    public static MathNode labelScores;
    public static MathNode labelDragAndDropOperator;
    public static MathNode labelSelectionDrop;
    public static MathNode labelSelectionOf;
    public static MathNode labelSelectionAddOf;
    public static MathNode labelSelectionMultOf;
    public static MathNode labelSelectionMinus;
    public static MathNode labelSelectionDivisorOf;
    public static MathNode labelSelectionExponentOf;
    public static MathNode labelAdditionNumerator;
    public static MathNode labelMultiplicationNumerator;
    public static MathNode labelDivisionNumerator;
    public static MathNode labelMultiplicationDenominator;
    public static MathNode labelDivisionDenominator;
    public static MathNode labelAdditionNumbers;
    public static MathNode labelAdditionMonomials;
    public static MathNode labelAssociativity;
    public static MathNode labelParenthesesExit;
    public static MathNode labelParenthesesEntry;
    public static MathNode labelCommutativity;
    public static MathNode labelNumeratorAsFactor;
    public static MathNode labelDenominatorAsFractionDivisor;
    public static MathNode labelDivisorProductArg;
    public static MathNode labelFactorOut;
    public static MathNode labelAddMembers;
    public static MathNode labelSubtractMembers;
    public static MathNode labelMultiplyMembers;
    public static MathNode labelDivideMembers;
    public static MathNode labelAddMemberToMember;
    public static MathNode labelSubtractMemberFromMember;
    public static MathNode labelMultiplyMemberByMember;
    public static MathNode labelExpansion;
    public static MathNode labelCompilation;
    public static MathNode labelSubstitution;
    public static MathNode labelSubst;
    public static MathNode labelPrimeFactorList;
    /**
     * labelAppType is declared here but set early in initLabels, among the operator keys, right
     * after labelDevelopable.
     */
    public static MathNode labelAppType;
    /**
     * The forum and element keys return to Symbol.ofEscaped after the Symbol.of block. Their texts
     * end in upper-case "ID" where the field names use "Id".
     */
    public static MathNode labelForumId;
    public static MathNode labelReplyId;
    public static MathNode labelUid;
    public static MathNode labelForumMode;
    public static MathNode labelForumPost;
    public static MathNode labelForumEdit;
    public static MathNode labelForumRead;
    public static MathNode labelElementId;
    public static MathNode labelReadOnly;
    /**
     * labelTetris and labelAplusix are built with Symbol.of and capitalized texts, although the
     * keys around them in that part of initLabels use Symbol.ofEscaped.
     */
    public static MathNode labelTetris;
    public static MathNode labelAplusix;
    public static MathNode labelHome;
    public static MathNode labelPhaseEnd;
    public static MathNode labelTetrisEnd;
    public static MathNode labelRun;
    public static MathNode labelPause;
    public static MathNode labelNext;
    public static MathNode labelPrevious;
    public static MathNode labelSummary;
    public static MathNode labelDialog;
    public static MathNode labelPalette;
    public static MathNode labelDiscovery;
    public static MathNode labelTraining;
    public static MathNode labelTest;
    public static MathNode labelCorrection;
    public static MathNode labelGame;
    public static MathNode labelNoPhase;
    public static MathNode labelPouTab;
    public static MathNode labelNoMatch;
    /**
     * Of these eleven constants, TEXT_REGION_ALL, CELL_REGION and EMPTY_REGION get their own
     * texts. The other eight are set to objects already held by labelExpression, labelText, the
     * colour keys and labelNothing.
     */
    public static MathNode MATH_REGION;
    public static MathNode TEXT_REGION;
    public static MathNode TEXT_REGION_ALL;
    public static MathNode CELL_REGION;
    public static MathNode EMPTY_REGION;
    public static MathNode BOX_SHAPE;
    public static MathNode LINE_SHAPE;
    public static MathNode PRIMARY_COLOR;
    public static MathNode SECONDARY_COLOR;
    public static MathNode ALT_COLOR;
    public static MathNode NONE;
    // Keys read by callers that had no field. No caller, file format or parser shows
    // their stored text; the keys below are placeholders named after the field.
    public static MathNode ABSOLUTE_CURSOR;
    public static MathNode ABSOLUTE_LINK;
    public static MathNode Brackets;
    public static MathNode CURRENT;
    public static MathNode DIGITS_ATTR;
    public static MathNode DeuxdDerive;
    public static MathNode Dico;
    /**
     * The text stored for ELEMENTS is the lower-case "elements", while the neighbouring upper-case
     * fields store their own names unchanged.
     */
    public static MathNode ELEMENTS;
    public static MathNode EVAL_ATTR;
    public static MathNode EVAL_NUMERIC;
    public static MathNode EXTERNAL_LINK;
    public static MathNode FINAL_RESULT;
    public static MathNode INFERENCE_MARK;
    public static MathNode J;
    public static MathNode KIND_TRANSPARENT;
    public static MathNode Ktd;
    public static MathNode LABELED_FORM;
    public static MathNode LINE_BREAK;
    public static MathNode LOCALIZED;
    public static MathNode NO_APPROX;
    public static MathNode PLAIN;
    public static MathNode POINT_MINUS;
    public static MathNode PROPERTIES;
    public static MathNode RELATIVE_CURSOR;
    public static MathNode ROW_FORM;
    public static MathNode SPACER;
    public static MathNode SQRT_SIMPLIFY;
    public static MathNode STEP_RESULT;
    public static MathNode STYPE_ATTR;
    public static MathNode W;
    public static MathNode activeSortAction;
    public static MathNode andList;
    public static MathNode applyLeft;
    public static MathNode applyRight;
    public static MathNode bI;
    public static MathNode browse;
    public static MathNode buttonColor;
    public static MathNode cX;
    public static MathNode cY;
    public static MathNode checked;
    public static MathNode classKey;
    /**
     * colorKey is not built from a text; initLabels copies the object from labelPrefix1D into it.
     */
    public static MathNode colorKey;
    public static MathNode columnBox;
    public static MathNode connect;
    /**
     * cursorMark is set to the object in labelBehind, as is labelMarkAfter. All three names then
     * refer to one key, and an identity test between any two of them succeeds.
     */
    public static MathNode cursorMark;
    public static MathNode dDerive;
    public static MathNode dR;
    public static MathNode derive;
    public static MathNode directAction;
    public static MathNode displayForm;
    public static MathNode dp;
    public static MathNode dq;
    public static MathNode dr;
    public static MathNode eb;
    public static MathNode explorerAction;
    public static MathNode fI;
    public static MathNode fO;
    public static MathNode fP;
    public static MathNode fc;
    public static MathNode ff;
    public static MathNode fg;
    public static MathNode fh;
    public static MathNode fileOrder;
    public static MathNode fixedParm;
    public static MathNode fj;
    public static MathNode fk;
    public static MathNode fl;
    public static MathNode forLoop;
    public static MathNode fraction;
    public static MathNode freeParm;
    public static MathNode frozenParm;
    public static MathNode fu;
    public static MathNode fv;
    public static MathNode fw;
    public static MathNode fx;
    public static MathNode fz;
    public static MathNode gq;
    public static MathNode gridTag;
    public static MathNode hc;
    public static MathNode hd;
    public static MathNode hi;
    public static MathNode hj;
    public static MathNode htmlFile;
    public static MathNode hu;
    public static MathNode hv;
    public static MathNode iC;
    public static MathNode iE;
    public static MathNode ik;
    public static MathNode inputForm;
    public static MathNode inputText;
    public static MathNode jH;
    public static MathNode jI;
    public static MathNode jJ;
    public static MathNode jO;
    public static MathNode kindKey;
    public static MathNode labelAlwaysComplex;
    public static MathNode labelBaseSlot;
    /**
     * labelCellColor shares the object of labelBackgroundColor, and labelColoredTable shares that
     * of labelTableCalc. Neither has its own text.
     */
    public static MathNode labelCellColor;
    public static MathNode labelCodeBlock;
    public static MathNode labelColoredTable;
    public static MathNode labelCopyMode;
    public static MathNode labelCopyNone;
    public static MathNode labelCorner;
    public static MathNode labelD;
    public static MathNode labelD2;
    public static MathNode labelDecomposed;
    public static MathNode labelDerivParm;
    public static MathNode labelDnd;
    public static MathNode labelDocumentInfos;
    public static MathNode labelDoubleEntryTable;
    public static MathNode labelEm;
    public static MathNode labelEnclosing;
    public static MathNode labelEps8Group;
    public static MathNode labelEps8Section;
    public static MathNode labelGrid;
    public static MathNode labelHeaderColumns;
    public static MathNode labelHeaderRows;
    /**
     * labelHighlight is set to the object in labelXxx rather than to a new key, so both names
     * compare equal after initLabels.
     */
    public static MathNode labelHighlight;
    public static MathNode labelIMF;
    public static MathNode labelInfVarPower;
    public static MathNode labelLayout;
    public static MathNode labelLiteral;
    public static MathNode labelLocked;
    public static MathNode labelLowerBound;
    /**
     * labelMarkAfter copies labelBehind and labelMarkBefore copies labelBefore. Each is only as
     * current as its source was when the copy ran.
     */
    public static MathNode labelMarkAfter;
    public static MathNode labelMarkBefore;
    public static MathNode labelMatrixLocked;
    public static MathNode labelMinColumns;
    public static MathNode labelMinRows;
    public static MathNode labelNullaryTerm;
    /**
     * labelOrder copies labelInfApprox, so the key built from "infApprox" is reachable under both
     * names.
     */
    public static MathNode labelOrder;
    /**
     * The key stored for labelPlusMinus is built from the two-letter text "pm".
     */
    public static MathNode labelPlusMinus;
    public static MathNode labelQuoted;
    public static MathNode labelRec;
    public static MathNode labelReferenceNumber;
    public static MathNode labelRemovable;
    /**
     * labelRow holds no text of its own; it is the object from labelAnswer, and labelSpan in the
     * same way holds the object from labelOperator.
     */
    public static MathNode labelRow;
    public static MathNode labelScriptSlot;
    public static MathNode labelSeparator;
    public static MathNode labelSequence;
    public static MathNode labelSimple;
    public static MathNode labelSpan;
    public static MathNode labelStacked;
    public static MathNode labelSymmetric;
    public static MathNode labelSystem;
    public static MathNode labelTransparent;
    public static MathNode labelTypeInvalid;
    public static MathNode labelTypeUndefined;
    public static MathNode labelUniform;
    public static MathNode labelUpperBound;
    public static MathNode labelValidity;
    public static MathNode labelVerbatim;
    public static MathNode languageKey;
    public static MathNode lineKind;
    public static MathNode locationOrder;
    public static MathNode lockedParm;
    public static MathNode mathBeta;
    public static MathNode opApp;
    public static MathNode opApply;
    public static MathNode opChain;
    public static MathNode opChainReverse;
    public static MathNode opDeriv;
    public static MathNode openItem;
    public static MathNode openLocation;
    public static MathNode openParm;
    public static MathNode operDerivateur;
    public static MathNode otherFile;
    public static MathNode outputText;
    public static MathNode pixelSize;
    public static MathNode plainKind;
    public static MathNode radical;
    public static MathNode range;
    public static MathNode rasurung;
    /**
     * readRole stores the key for the single letter "r", and writeRole that for "w". Neither text
     * follows its field name.
     */
    public static MathNode readRole;
    public static MathNode replacement;
    public static MathNode rowBox;
    public static MathNode saveAction;
    public static MathNode saveNew;
    public static MathNode saveOver;
    public static MathNode slotOperator;
    public static MathNode slotTag;
    public static MathNode smallButton;
    public static MathNode sortAction;
    public static MathNode sortBy;
    public static MathNode sortField;
    public static MathNode specialClass;
    public static MathNode stack;
    public static MathNode symbolKind;
    public static MathNode unchecked;
    public static MathNode underMark;
    public static MathNode unitText;
    public static MathNode withClause;
    public static MathNode writeRole;

    // Creates every label through the inherited label table; the order of creation is kept as is.
    public static void initLabels() {
        // This starts the run of Symbol.ofEscaped calls that lasts down to labelQuestion. Each
        // result goes straight into its field with no null check, so whatever the factory returns
        // is what readers later see.
        labelM = Symbol.ofEscaped("m");
        // n
        labelN = Symbol.ofEscaped("n");
        // math
        labelMath = Symbol.ofEscaped("math");
        // symbol
        labelSymbol = Symbol.ofEscaped("symbole");
        // mathAuto
        labelMathAuto = Symbol.ofEscaped("mathAuto");
        // mixed
        labelMixed = Symbol.ofEscaped("mixte");
        // text
        labelText = Symbol.ofEscaped("texte");
        // bubble
        labelBubble = Symbol.ofEscaped("bulle");
        // object
        labelObject = Symbol.ofEscaped("objet");
        // empty
        labelEmpty = Symbol.ofEscaped("vide");
        // something
        labelSomething = Symbol.ofEscaped("qqchose");
        // mText
        labelMText = Symbol.ofEscaped("mText");
        // icon
        labelIcon = Symbol.ofEscaped("icone");
        // image
        labelImage = Symbol.ofEscaped("image");
        // adresseImage
        labelImageAddress = Symbol.ofEscaped("adresseImage");
        // id
        labelId = Symbol.ofEscaped("id");
        // username
        labelUsername = Symbol.ofEscaped("username");
        // owner
        labelOwner = Symbol.ofEscaped("owner");
        // nom
        labelLastName = Symbol.ofEscaped("nom");
        // prenom
        labelFirstName = Symbol.ofEscaped("prenom");
        // photo_id
        labelPhotoId = Symbol.ofEscaped("photo_id");
        // description
        labelDescription = Symbol.ofEscaped("description");
        // email
        labelEmail = Symbol.ofEscaped("email");
        // modified_at
        labelModifiedAt = Symbol.ofEscaped("modified_at");
        // last_reception
        labelLastReception = Symbol.ofEscaped("last_reception");
        // last_writer
        labelLastWriter = Symbol.ofEscaped("last_writer");
        // main_levee_a
        labelMainLeveeA = Symbol.ofEscaped("main_levee_a");
        // no_main_levee
        labelNoMainLevee = Symbol.ofEscaped("no_main_levee");
        // modif
        labelModif = Symbol.ofEscaped("modif");
        // nom_cano
        labelCanoName = Symbol.ofEscaped("nom_cano");
        // statut_cano
        labelCanoStatus = Symbol.ofEscaped("statut_cano");
        // mode
        labelMode = Symbol.ofEscaped("mode");
        // type
        labelType = Symbol.ofEscaped("type");
        // sorte
        labelSort = Symbol.ofEscaped("sorte");
        // sorteDe
        labelSortOf = Symbol.ofEscaped("sorteDe");
        // instanceDe
        labelInstanceOf = Symbol.ofEscaped("instanceDe");
        // parametre
        labelParameter = Symbol.ofEscaped("parametre");
        // option
        labelOption = Symbol.ofEscaped("option");
        // calcul_num
        labelCalcNum = Symbol.ofEscaped("calcul_num");
        // niv_alg_dyn
        labelAlgLevelDyn = Symbol.ofEscaped("niv_alg_dyn");
        // niv-exe
        labelLevelExe = Symbol.ofEscaped("niv-exe");
        // semantique
        labelSemantics = Symbol.ofEscaped("semantique");
        // calcul
        labelCalcul = Symbol.ofEscaped("calcul");
        // profondeur_saisie
        labelInputDepth = Symbol.ofEscaped("profondeurSaisie");
        // These seven assignments carry no comments and feed no alias. No later statement of the
        // method reads labelHide, labelShow or the five keys whose fields start with labelNo.
        labelHide = Symbol.ofEscaped("cacher");
        labelShow = Symbol.ofEscaped("montrer");
        labelNoExit = Symbol.ofEscaped("sansExit");
        labelNoEntry = Symbol.ofEscaped("sansEntree");
        labelNoOperatorSelection = Symbol.ofEscaped("sansSelectionOperateur");
        labelNoTableSelection = Symbol.ofEscaped("sansSelectionTableau");
        labelNoShift = Symbol.ofEscaped("sansDecalage");
        // info
        labelInfo = Symbol.ofEscaped("info");
        // size
        labelSize = Symbol.ofEscaped("taille");
        // date
        labelDate = Symbol.ofEscaped("date");
        // position_avec_textes
        labelPosWithTexts = Symbol.ofEscaped("posAvecTextes");
        // saisie
        labelInput = Symbol.ofEscaped("saisie");
        // reponse
        labelAnswer = Symbol.ofEscaped("reponse");
        // reponseIdentite
        labelAnswerIdentity = Symbol.ofEscaped("reponseIdentite");
        // reponseMulti
        labelAnswerMulti = Symbol.ofEscaped("reponseMulti");
        // choix
        labelChoice = Symbol.ofEscaped("choix");
        // typeChoix
        labelChoiceType = Symbol.ofEscaped("typeChoix");
        // changer
        labelChange = Symbol.ofEscaped("changer");
        // choixRadio
        labelRadioChoice = Symbol.ofEscaped("choixRadio");
        // choixCase
        labelBoxChoice = Symbol.ofEscaped("choixCase");
        // entete
        labelHeader = Symbol.ofEscaped("entete");
        // brouillon
        labelDraft = Symbol.ofEscaped("brouillon");
        // saisieMath
        labelMathInput = Symbol.ofEscaped("saisieMath");
        // justeCree
        labelJustCreated = Symbol.ofEscaped("justeCree");
        // groupe
        labelGroup = Symbol.ofEscaped("groupe");
        // duplication
        labelDuplication = Symbol.ofEscaped("duplication");
        // vrai
        labelTrue = Symbol.ofEscaped("vrai");
        // faux
        labelFalse = Symbol.ofEscaped("faux");
        // baliseEPS8
        labelTagEps8 = Symbol.ofEscaped("baliseEPS8");
        // baliseMathML
        labelTagMathMl = Symbol.ofEscaped("baliseMathML");
        // baliseMsEquation
        labelTagMsEquation = Symbol.ofEscaped("baliseMsEquation");
        // syntaxe
        labelSyntax = Symbol.ofEscaped("syntaxe");
        // bienForme
        labelWellFormed = Symbol.ofEscaped("bienForme");
        // inacheve
        labelIncomplete = Symbol.ofEscaped("inacheve");
        // nonEquilibre
        labelNotBalanced = Symbol.ofEscaped("nonEquilibre");
        // horsDomaine
        labelOutOfDomain = Symbol.ofEscaped("horsDomaine");
        // nonComparable
        labelNotComparable = Symbol.ofEscaped("nonComparable");
        // nonEgalite
        labelNotEqual = Symbol.ofEscaped("nonEgalite");
        // nonIndentite
        labelNotIdentity = Symbol.ofEscaped("nonIndentite");
        // nonSelonModele
        labelNotPerModel = Symbol.ofEscaped("nonSelonModele");
        // solutions
        labelSolutions = Symbol.ofEscaped("solutions");
        // ok
        labelOk = Symbol.ofEscaped("ok");
        // oui
        labelYes = Symbol.ofEscaped("oui");
        // masque
        labelMask = Symbol.ofEscaped("masque");
        // libre
        labelFree = Symbol.ofEscaped("libre");
        // err
        labelError = Symbol.ofEscaped("err");
        // bad
        labelBad = Symbol.ofEscaped("bad");
        // annuler
        labelCancel = Symbol.ofEscaped("annuler");
        // expression
        labelExpression = Symbol.ofEscaped("expression");
        // formule
        labelFormula = Symbol.ofEscaped("formule");
        // expMathEtInfo
        labelExpMathInfo = Symbol.ofEscaped("expMathEtInfo");
        // nonExpress
        labelNotExpress = Symbol.ofEscaped("nonExpress");
        // mere
        labelParent = Symbol.ofEscaped("mere");
        // operateur
        labelOperator = Symbol.ofEscaped("operateur");
        // instanceOperateur
        labelOperatorInstance = Symbol.ofEscaped("instanceOperateur");
        // operEquivUser
        labelOperatorEquivUser = Symbol.ofEscaped("operEquivUser");
        // operEquivSysteme
        labelOperatorEquivSystem = Symbol.ofEscaped("operEquivSysteme");
        // equivalentDnD
        labelEquivalentDnd = Symbol.ofEscaped("equivalentDnD");
        // definition
        labelDefinition = Symbol.ofEscaped("definition");
        // developpable
        labelDevelopable = Symbol.ofEscaped("developpable");
        // typeAppli
        labelAppType = Symbol.ofEscaped("typeAppli");
        // pseudo
        labelPseudo = Symbol.ofEscaped("pseudo");
        // pseudo_de
        labelPseudoOf = Symbol.ofEscaped("pseudoDe");
        // champs
        labelFields = Symbol.ofEscaped("champs");
        // exemple
        labelExample = Symbol.ofEscaped("exemple");
        // explication
        labelExplanation = Symbol.ofEscaped("explication");
        // ajouter_explications
        labelAddExplanations = Symbol.ofEscaped("ajouter_explications");
        // enlever_explications
        labelRemoveExplanations = Symbol.ofEscaped("enlever_explications");
        // verifier
        labelVerify = Symbol.ofEscaped("verifier");
        // noEx
        labelNoExercise = Symbol.ofEscaped("noEx");
        // titre
        labelTitle = Symbol.ofEscaped("titre");
        // titre_cano
        labelCanoTitle = Symbol.ofEscaped("titre_cano");
        // animateur_cano
        labelCanoAnimator = Symbol.ofEscaped("animateur_cano");
        // titre_bouton
        labelButtonTitle = Symbol.ofEscaped("titre_bouton");
        // auteur
        labelAuthor = Symbol.ofEscaped("auteur");
        // sujet
        labelSubject = Symbol.ofEscaped("sujet");
        // corps
        labelBody = Symbol.ofEscaped("corps");
        // argument
        labelArgument = Symbol.ofEscaped("argument");
        // temporaire
        labelTemporary = Symbol.ofEscaped("temporaire");
        // arite
        labelArity = Symbol.ofEscaped("arite");
        // priorite
        labelPriority = Symbol.ofEscaped("priorite");
        // unaireOuvert
        labelOpenUnary = Symbol.ofEscaped("unaireOuvert");
        // remontable
        labelBubbleUp = Symbol.ofEscaped("remontable");
        // normaliseUnaireOuvert
        labelNormalizeOpenUnary = Symbol.ofEscaped("normaliseUnaireOuvert");
        // avecUnaireOuvert
        labelWithOpenUnary = Symbol.ofEscaped("avecUnaireOuvert");
        // associatif
        labelAssociative = Symbol.ofEscaped("associatif");
        // commutatif
        labelCommutative = Symbol.ofEscaped("commutatif");
        // commute_en
        labelCommutesTo = Symbol.ofEscaped("commute_en");
        // commute_norme_en
        labelCommutesNormTo = Symbol.ofEscaped("commute_norme_en");
        // nombre
        labelNumber = Symbol.ofEscaped("nombre");
        // premier
        labelPrime = Symbol.ofEscaped("premier");
        // proportionnel
        labelProportional = Symbol.ofEscaped("proportionnel");
        // pgcd
        labelGcd = Symbol.ofEscaped("pgcd");
        // ppcm
        labelLcm = Symbol.ofEscaped("ppcm");
        // calculQ
        labelCalcQ = Symbol.ofEscaped("calculQ");
        // calculD
        labelCalcD = Symbol.ofEscaped("calculD");
        // relation
        labelRelation = Symbol.ofEscaped("relation");
        // fonction
        labelFunction = Symbol.ofEscaped("fonction");
        // compare
        labelCompare = Symbol.ofEscaped("compare");
        // raisonnement
        labelReasoning = Symbol.ofEscaped("raisonnement");
        // fleche
        labelArrow = Symbol.ofEscaped("fleche");
        // procheDe
        labelCloseTo = Symbol.ofEscaped("procheDe");
        // inconnu
        labelUnknown = Symbol.ofEscaped("inconnu");
        // lettre
        labelLetter = Symbol.ofEscaped("lettre");
        // mot
        labelWord = Symbol.ofEscaped("mot");
        // blanc
        labelBlank = Symbol.ofEscaped("blanc");
        // ligne
        labelLine = Symbol.ofEscaped("ligne");
        // paragraphe
        labelParagraph = Symbol.ofEscaped("paragraphe");
        // section
        labelSection = Symbol.ofEscaped("section");
        // document
        labelDocument = Symbol.ofEscaped("document");
        // fin
        labelEnd = Symbol.ofEscaped("fin");
        // forum
        labelForum = Symbol.ofEscaped("forum");
        // forumItem
        labelForumItem = Symbol.ofEscaped("forumItem");
        // writeForum
        labelWriteForum = Symbol.ofEscaped("writeForum");
        // message
        labelMessage = Symbol.ofEscaped("message");
        // get
        labelGet = Symbol.ofEscaped("get");
        // digit
        labelDigit = Symbol.ofEscaped("chiffre");
        // nat
        labelNat = Symbol.ofEscaped("nat");
        // dec
        labelDec = Symbol.ofEscaped("dec");
        // entier
        labelInteger = Symbol.ofEscaped("entier");
        // rationnel
        labelRational = Symbol.ofEscaped("rationnel");
        // decimal
        labelDecimal = Symbol.ofEscaped("decimal");
        // var
        labelVar = Symbol.ofEscaped("var");
        // fractionNormaleApprox
        labelFractionNormalApprox = Symbol.ofEscaped("fractionNormaleApprox");
        // avecRelationsDecomposees
        labelWithDecomposedRelations = Symbol.ofEscaped("avecRelationsDecomposees");
        // formeCanoSystEqLineaire
        labelCanoLinearSystemForm = Symbol.ofEscaped("formeCanoSystEqLineaire");
        // formeCanoRelationLineaire
        labelCanoLinearRelationForm = Symbol.ofEscaped("formeCanoRelationLineaire");
        // multiPolyNormalApprox
        labelMultiPolyNormalApprox = Symbol.ofEscaped("multiPolyNormalApprox");
        // varUnification
        labelVarUnification = Symbol.ofEscaped("varUnification");
        // boutonUnaire
        labelUnaryButton = Symbol.ofEscaped("boutonUnaire");
        // lien
        labelLink = Symbol.ofEscaped("lien");
        // ouvrir
        labelOpen = Symbol.ofEscaped("ouvrir");
        // enregistrer
        labelSave = Symbol.ofEscaped("enregistrer");
        // enregistrer_sous
        labelSaveAs = Symbol.ofEscaped("enregistrer_sous");
        // mkdir
        labelMkdir = Symbol.ofEscaped("mkdir");
        // trier
        labelSortItems = Symbol.ofEscaped("trier");
        // supprimer
        labelDelete = Symbol.ofEscaped("supprimer");
        // actualiser
        labelRefresh = Symbol.ofEscaped("actualiser");
        // boutonLien
        labelLinkButton = Symbol.ofEscaped("boutonLien");
        // boutonTexte
        labelTextButton = Symbol.ofEscaped("boutonTexte");
        // diviser
        labelDivide = Symbol.ofEscaped("diviser");
        // modulo
        labelModulo = Symbol.ofEscaped("modulo");
        // Colon
        labelColon = Symbol.ofEscaped("deuxpoints");
        // Inverse
        labelInverse = Symbol.ofEscaped("inverse");
        // Plus
        labelPlus = Symbol.ofEscaped("plus");
        // UnaryPlus
        labelUnaryPlus = Symbol.ofEscaped("plusUnaire");
        // NullaryPlus
        labelNullaryPlus = Symbol.ofEscaped("plus0aire");
        // labelNullaryMinus sits between labelNullaryPlus and labelNullaryPrime, and all three are
        // built by the same escaped factory. Its text, "moins0aire", follows the same pattern of a
        // digit inside the word.
        labelNullaryMinus = Symbol.ofEscaped("moins0aire");
        // NullaryPrime
        labelNullaryPrime = Symbol.ofEscaped("prime0aire");
        // Multiply
        labelMultiply = Symbol.ofEscaped("multiplier");
        // Cross
        labelCross = Symbol.ofEscaped("croix");
        // Dot
        labelDot = Symbol.ofEscaped("point");
        // ImplicitMultiply
        labelImplicitMultiply = Symbol.ofEscaped("multiplierImplicite");
        // Ln
        labelLn = Symbol.ofEscaped("ln");
        // Log
        labelLog = Symbol.ofEscaped("log");
        // Exp
        labelExp = Symbol.ofEscaped("exponentielle");
        // Pi
        labelPi = Symbol.ofEscaped("pi");
        // infini
        labelInfinity = Symbol.ofEscaped("infini");
        // indetermine
        labelIndeterminate = Symbol.ofEscaped("indetermine");
        // indefini
        labelUndefined = Symbol.ofEscaped("indefini");
        // Sine
        labelSine = Symbol.ofEscaped("sinus");
        // Cosine
        labelCosine = Symbol.ofEscaped("cosinus");
        // Tangent
        labelTangent = Symbol.ofEscaped("tangente");
        // Cotangent
        labelCotangent = Symbol.ofEscaped("cotangente");
        // ArcSine
        labelArcSine = Symbol.ofEscaped("arcSinus");
        // ArcCosine
        labelArcCosine = Symbol.ofEscaped("arcCosinus");
        // ArcTangent
        labelArcTangent = Symbol.ofEscaped("arcTangente");
        // Sinh
        labelSinh = Symbol.ofEscaped("sinush");
        // Cosh
        labelCosh = Symbol.ofEscaped("cosinush");
        // Tanh
        labelTanh = Symbol.ofEscaped("tangenteh");
        // factoriel
        labelFactorial = Symbol.ofEscaped("factoriel");
        // SineType
        labelSineType = Symbol.ofEscaped("typeSinus");
        // moins
        labelMinus = Symbol.ofEscaped("moins");
        // indice
        labelIndex = Symbol.ofEscaped("indice");
        // indiceOperateur
        labelIndexOperator = Symbol.ofEscaped("indiceOperateur");
        // nuple
        labelTuple = Symbol.ofEscaped("nuple");
        // min
        labelMin = Symbol.ofEscaped("min");
        // max
        labelMax = Symbol.ofEscaped("max");
        // virgule
        labelComma = Symbol.ofEscaped("virgule");
        // pointVirgule
        labelSemicolon = Symbol.ofEscaped("pointVirgule");
        // csv
        labelCsv = Symbol.ofEscaped("csv");
        // puissance
        labelPower = Symbol.ofEscaped("puissance");
        // exposant_operateur
        labelExponentOperator = Symbol.ofEscaped("exposantOperateur");
        // indice_exposant
        labelIndexExponent = Symbol.ofEscaped("indiceExposant");
        // indice_exposant_operateur
        labelIndexExponentOperator = Symbol.ofEscaped("indExpoOperateur");
        // racine
        labelRoot = Symbol.ofEscaped("racine");
        // conjugue
        labelConjugate = Symbol.ofEscaped("conjugue");
        // top_racine
        labelRootTop = Symbol.ofEscaped("topRacine");
        // racine_latex
        labelRootLatex = Symbol.ofEscaped("racineLatex");
        // racine_latex2
        labelRootLatex2 = Symbol.ofEscaped("racineLatex2");
        // ouvrante
        labelOpening = Symbol.ofEscaped("ouvrante");
        // fermante
        labelClosing = Symbol.ofEscaped("fermante");
        // tracable
        labelTraceable = Symbol.ofEscaped("tracable");
        // popcorn
        labelPopcorn = Symbol.ofEscaped("popcorn");
        // popcornprio
        labelPopcornPriority = Symbol.ofEscaped("popcornprio");
        // matLi
        labelMatrixLi = Symbol.ofEscaped("matLi");
        // matrice
        labelMatrix = Symbol.ofEscaped("matrice");
        // table
        labelTable = Symbol.ofEscaped("table");
        // tableCadre
        labelTableFrame = Symbol.ofEscaped("tableCadre");
        // tableABoutons
        labelTableButtons = Symbol.ofEscaped("tableABoutons");
        // tableCommande
        labelTableCommand = Symbol.ofEscaped("tableCommande");
        // tableCalcul
        labelTableCalc = Symbol.ofEscaped("tableCalcul");
        // tableEquiv
        labelTableEquiv = Symbol.ofEscaped("tableEquiv");
        // table00
        labelTable00 = Symbol.ofEscaped("table00");
        // tableGeneration
        labelTableGeneration = Symbol.ofEscaped("tableGeneration");
        // tableau
        labelArray = Symbol.ofEscaped("tableau");
        // tableauChoix
        labelArrayChoice = Symbol.ofEscaped("tableauChoix");
        // tableauTetris
        labelArrayTetris = Symbol.ofEscaped("tableauTetris");
        // tableauC4M
        labelArrayC4M = Symbol.ofEscaped("tableauC4M");
        // nombre_phases_tetris
        labelTetrisPhaseCount = Symbol.ofEscaped("nombre_phases_tetris");
        // nombre_phases_aplusix
        labelAplusixPhaseCount = Symbol.ofEscaped("nombre_phases_aplusix");
        // numero_phase
        labelPhaseNumber = Symbol.ofEscaped("numero_phase");
        // nombre_cibles_phase
        labelPhaseTargetCount = Symbol.ofEscaped("nombre_cibles_phase");
        // numero_cible
        labelTargetNumber = Symbol.ofEscaped("numero_cible");
        // tableZZ1DU
        labelTableZz1du = Symbol.ofEscaped("tableZZ1DU");
        // pseudoMath
        labelPseudoMath = Symbol.ofEscaped("pseudoMath");
        // sansBord
        labelNoBorder = Symbol.ofEscaped("sansBord");
        // nbBarresVert
        labelVertBarCount = Symbol.ofEscaped("nbBarresVert");
        // nbBarresHz
        labelHorizBarCount = Symbol.ofEscaped("nbBarresHz");
        // bouton
        labelButton = Symbol.ofEscaped("bouton");
        // boutonPlus
        labelButtonPlus = Symbol.ofEscaped("boutonPlus");
        // boutonMoins
        labelButtonMinus = Symbol.ofEscaped("boutonMoins");
        // boutonRadio
        labelRadioButton = Symbol.ofEscaped("boutonRadio");
        // boutonRadioCoche
        labelCheckedRadioButton = Symbol.ofEscaped("boutonRadioCoche");
        // deuxBoutonsRadio
        labelTwoRadioButtons = Symbol.ofEscaped("deuxBoutonsRadio");
        // caseACocher
        labelCheckbox = Symbol.ofEscaped("caseACocher");
        // caseCochee
        labelCheckedBox = Symbol.ofEscaped("caseCochee");
        // boutonUnique
        labelSingleButton = Symbol.ofEscaped("boutonUnique");
        // boutonUniqueCoche
        labelCheckedSingleButton = Symbol.ofEscaped("boutonUniqueCoche");
        // lignesFixes
        labelFixedRows = Symbol.ofEscaped("lignesFixes");
        // colonnesFixes
        labelFixedColumns = Symbol.ofEscaped("colonnesFixes");
        // etAccolade
        labelAndBrace = Symbol.ofEscaped("etAccolade");
        // et
        labelAnd = Symbol.ofEscaped("et");
        // ou
        labelOr = Symbol.ofEscaped("ou");
        // non
        labelNot = Symbol.ofEscaped("non");
        // etNat
        labelNatAnd = Symbol.ofEscaped("etNat");
        // ouNat
        labelNatOr = Symbol.ofEscaped("ouNat");
        // nonNat
        labelNatNot = Symbol.ofEscaped("nonNat");
        // ouReponse
        labelAnswerOr = Symbol.ofEscaped("ouReponse");
        // Abs
        labelAbs = Symbol.ofEscaped("abs");
        // Floor
        labelFloor = Symbol.ofEscaped("floor");
        // Ceil
        labelCeil = Symbol.ofEscaped("ceil");
        // Norm
        labelNorm = Symbol.ofEscaped("norme");
        // vecteur
        labelVector = Symbol.ofEscaped("vecteur");
        // mesureAlg
        labelAlgMeasure = Symbol.ofEscaped("mesureAlg");
        // distance
        labelDistance = Symbol.ofEscaped("dist");
        // angle
        labelAngle = Symbol.ofEscaped("angle");
        // prime
        labelPrimeMark = Symbol.ofEscaped("prime");
        // primeb
        labelPrimeBold = Symbol.ofEscaped("primeb");
        // integrale
        labelIntegral = Symbol.ofEscaped("integrale");
        // grandOperateur
        labelBigOperator = Symbol.ofEscaped("grandOperateur");
        // somme
        labelSum = Symbol.ofEscaped("somme");
        // moyenne
        labelMean = Symbol.ofEscaped("moyenne");
        // ecartType
        labelStdDev = Symbol.ofEscaped("ecartType");
        // produit
        labelProduct = Symbol.ofEscaped("produit");
        // labelCrossProduct is set before labelCoproduct, the reverse of their declared order.
        // Since neither is copied later, the order of these two lines leaves every other field of
        // this class unchanged.
        labelCrossProduct = Symbol.ofEscaped("produitVectoriel");
        // coproduit
        labelCoproduct = Symbol.ofEscaped("coproduit");
        // grandEt
        labelBigAnd = Symbol.ofEscaped("grandEt");
        // grandOu
        labelBigOr = Symbol.ofEscaped("grandOu");
        // grand_union
        labelBigUnion = Symbol.ofEscaped("grandUnion");
        // grand_inter
        labelBigIntersection = Symbol.ofEscaped("grandInter");
        // liste
        labelList = Symbol.ofEscaped("liste");
        // labelListWithBorders is a separate factory call from labelList just above, with the
        // longer text "listeABords". Nothing later in the method reads it.
        labelListWithBorders = Symbol.ofEscaped("listeABords");
        // pour
        labelFor = Symbol.ofEscaped("pour");
        // soit
        labelLet = Symbol.ofEscaped("soit");
        // avec
        labelWith = Symbol.ofEscaped("avec");
        // labelWhen closes the short run from labelFor. labelFor, three lines up, is the field
        // that forLoop copies near the end, so it must stay ahead of that copy.
        labelWhen = Symbol.ofEscaped("quand");
        // condition
        labelCondition = Symbol.ofEscaped("condition");
        // condition_def
        labelConditionDefault = Symbol.ofEscaped("conditionDef");
        // visible
        labelVisible = Symbol.ofEscaped("visible");
        // existe
        labelExists = Symbol.ofEscaped("existe");
        // ensemble
        labelSet = Symbol.ofEscaped("ensemble");
        // reels
        labelReals = Symbol.ofEscaped("reels");
        // complexes
        labelComplexes = Symbol.ofEscaped("complexes");
        // intervalle
        labelInterval = Symbol.ofEscaped("intervalle");
        // separeInterval
        labelSeparateInterval = Symbol.ofEscaped("separeInterval");
        // match
        labelMatch = Symbol.ofEscaped("match");
        // xxx
        labelXxx = Symbol.ofEscaped("xxx");
        // labelZzz is not read again in this method. labelXxx, set on the line above, is, because
        // labelHighlight later copies it.
        labelZzz = Symbol.ofEscaped("zzz");
        // cadre
        labelFrame = Symbol.ofEscaped("cadre");
        // zoom2
        labelZoom2 = Symbol.ofEscaped("zoom2");
        // booleen
        labelBoolean = Symbol.ofEscaped("booleen");
        // idem
        labelSame = Symbol.ofEscaped("idem");
        // valeur
        labelValue = Symbol.ofEscaped("valeur");
        // defaut
        labelDefault = Symbol.ofEscaped("defaut");
        // dessin
        labelDrawing = Symbol.ofEscaped("dessin");
        // numerique
        labelNumeric = Symbol.ofEscaped("numerique");
        // numeriqueEtVariables
        labelNumericAndVariables = Symbol.ofEscaped("numeriqueEtVariables");
        // constant
        labelConstant = Symbol.ofEscaped("constant");
        // type_resultat
        labelResultType = Symbol.ofEscaped("type_resultat");
        // type_argument
        labelArgumentType = Symbol.ofEscaped("type_argument");
        // vraiesVariables
        labelTrueVariables = Symbol.ofEscaped("vraiesVariables");
        // degreFraction
        labelFractionDegree = Symbol.ofEscaped("degreFraction");
        // quelconque
        labelAny = Symbol.ofEscaped("quelconque");
        // lu2D
        labelRead2D = Symbol.ofEscaped("lu2D");
        // positionnement2D
        labelPosition2D = Symbol.ofEscaped("positionnement2D");
        // prefixe2D
        labelPrefix2D = Symbol.ofEscaped("prefixe2D");
        // infixe2D
        labelInfix2D = Symbol.ofEscaped("infixe2D");
        // postfixe2D
        labelPostfix2D = Symbol.ofEscaped("postfixe2D");
        // encadrant2D
        labelEnclosing2D = Symbol.ofEscaped("encadrant2D");
        // hautfixe2D
        labelTopFixed2D = Symbol.ofEscaped("hautfixe2D");
        // basfixe2D
        labelBottomFixed2D = Symbol.ofEscaped("basfixe2D");
        // affi2DsymLocal
        labelDisplay2DSymLocal = Symbol.ofEscaped("affi2DsymLocal");
        // prendre2Dpour1Duser
        labelTake2DAs1D = Symbol.ofEscaped("prendre2Dpour1Duser");
        // propose_indice_exposant
        labelProposeIndexExpo = Symbol.ofEscaped("proposeIndiceExpo");
        // indice_exposant_centre
        labelCenteredIndexExponent = Symbol.ofEscaped("indiceExposantCentre");
        // lu1D
        labelRead1D = Symbol.ofEscaped("lu1D");
        // commande
        labelCommand = Symbol.ofEscaped("commande");
        // commandeLatex
        labelCommandLatex = Symbol.ofEscaped("commandeLatex");
        // lu_latex
        labelReadLatex = Symbol.ofEscaped("luLatex");
        // texte_latex
        labelTextLatex = Symbol.ofEscaped("texteLatex");
        // prefix special latex
        labelPrefixSpecialLatex = Symbol.ofEscaped("prefixSpecialLatex");
        // encadrant_latex
        labelEnclosingLatex = Symbol.ofEscaped("encadrantLatex");
        // tabular
        labelTabular = Symbol.ofEscaped("tabular");
        // tabularCel
        labelTabularCell = Symbol.ofEscaped("tabularCel");
        // positionnement1D
        labelPosition1D = Symbol.ofEscaped("positionnement1D");
        // prefixe1D
        labelPrefix1D = Symbol.ofEscaped("prefixe1D");
        // infixe1D
        labelInfix1D = Symbol.ofEscaped("infixe1D");
        // postfixe1D
        labelPostfix1D = Symbol.ofEscaped("postfixe1D");
        // underOver
        labelUnderOver = Symbol.ofEscaped("underOver");
        // prefixeMathML
        labelPrefixMathMl = Symbol.ofEscaped("prefixeMathML");
        // infixeMathML
        labelInfixMathMl = Symbol.ofEscaped("infixeMathML");
        // postfixeMathML
        labelPostfixMathMl = Symbol.ofEscaped("postfixeMathML");
        // prefixeMathMLword
        labelPrefixMathMlWord = Symbol.ofEscaped("prefixeMathMLword");
        // infixeMathMLword
        labelInfixMathMlWord = Symbol.ofEscaped("infixeMathMLword");
        // postfixeMathMLword
        labelPostfixMathMlWord = Symbol.ofEscaped("postfixeMathMLword");
        // prefixeMsEquation
        labelPrefixMsEquation = Symbol.ofEscaped("prefixeMsEquation");
        // infixeMsEquation
        labelInfixMsEquation = Symbol.ofEscaped("infixeMsEquation");
        // postfixeMsEquation
        labelPostfixMsEquation = Symbol.ofEscaped("postfixeMsEquation");
        // HTML
        labelHtml = Symbol.ofEscaped("HTML");
        // EPLW
        labelEplw = Symbol.ofEscaped("EPLW");
        // MsEquation
        labelMsEquation = Symbol.ofEscaped("MsEquation");
        // ancre
        labelAnchor = Symbol.ofEscaped("ancre");
        // ancreSommaire
        labelSummaryAnchor = Symbol.ofEscaped("ancreSommaire");
        // lineaire
        labelLinear = Symbol.ofEscaped("lineaire");
        // lineaireHTML
        labelLinearHtml = Symbol.ofEscaped("lineaireHTML");
        // mathML
        labelMathMl = Symbol.ofEscaped("mathML");
        // mathMLenImage
        labelMathMlImage = Symbol.ofEscaped("mathMLenImage");
        // gereEntree
        labelManageInput = Symbol.ofEscaped("gereEntree");
        // gereEspace
        labelManageSpace = Symbol.ofEscaped("gereEspace");
        // sansAccolade
        labelNoBrace = Symbol.ofEscaped("sansAccolade");
        // sansIndice
        labelNoIndex = Symbol.ofEscaped("sansIndice");
        // sansExposant
        labelNoExponent = Symbol.ofEscaped("sansExposant");
        // sansGapAvant
        labelNoGapBefore = Symbol.ofEscaped("sansGapAvant");
        // sansGapApres
        labelNoGapAfter = Symbol.ofEscaped("sansGapApres");
        // debut
        labelStart = Symbol.ofEscaped("debut");
        // marqueDebut
        labelStartMark = Symbol.ofEscaped("marqueDebut");
        // Parenthesis
        labelParenthesis = Symbol.ofEscaped("parenthese");
        // Brace
        labelBrace = Symbol.ofEscaped("accolade");
        // OpeningBrace
        labelOpeningBrace = Symbol.ofEscaped("accoladeOuvrante");
        // ClosingBrace
        labelClosingBrace = Symbol.ofEscaped("accoladeFermante");
        // Bracket
        labelBracket = Symbol.ofEscaped("crochet");
        // OpeningBracket
        labelOpeningBracket = Symbol.ofEscaped("crochetOuvrant");
        // ClosingBracket
        labelClosingBracket = Symbol.ofEscaped("crochetFermant");
        // OpeningAngle
        labelOpeningAngle = Symbol.ofEscaped("angleOuvrant");
        // VertBar
        labelVertBar = Symbol.ofEscaped("barreVert");
        // DottedVertBar
        labelDottedVertBar = Symbol.ofEscaped("barreVertPointille");
        // InvisibleVertBar
        labelInvisibleVertBar = Symbol.ofEscaped("barreVertInvisible");
        // DoubleVertBar
        labelDoubleVertBar = Symbol.ofEscaped("doubleBarreVert");
        // HorizBar
        labelHorizBar = Symbol.ofEscaped("barreHz");
        // DottedHorizBar
        labelDottedHorizBar = Symbol.ofEscaped("barreHzPointille");
        // InvisibleHorizBar
        labelInvisibleHorizBar = Symbol.ofEscaped("barreHzInvisible");
        // ClosingAngle
        labelClosingAngle = Symbol.ofEscaped("angleFermant");
        // Union
        labelUnion = Symbol.ofEscaped("union");
        // Intersection
        labelIntersection = Symbol.ofEscaped("inter");
        // SetMinus
        labelSetMinus = Symbol.ofEscaped("setminus");
        // LogicalAnd
        labelLogicalAnd = Symbol.ofEscaped("etLogique");
        // LogicalOr
        labelLogicalOr = Symbol.ofEscaped("ouLogique");
        // Belongs
        labelBelongs = Symbol.ofEscaped("appartient");
        // NotBelongs
        labelNotBelongs = Symbol.ofEscaped("appartientPas");
        // Included
        labelIncluded = Symbol.ofEscaped("inclus");
        // NotIncluded
        labelNotIncluded = Symbol.ofEscaped("nonInclus");
        // Grave
        labelGrave = Symbol.ofEscaped("grave");
        // Before
        labelBefore = Symbol.ofEscaped("devant");
        // Inside
        labelInside = Symbol.ofEscaped("dedans");
        // Behind
        labelBehind = Symbol.ofEscaped("derriere");
        // Cursor
        labelCursor = Symbol.ofEscaped("curseur");
        // Select
        labelSelect = Symbol.ofEscaped("select");
        // labelSelectOperator is built from the shortened "selectOper". It follows labelSelect,
        // and neither field is copied.
        labelSelectOperator = Symbol.ofEscaped("selectOper");
        // Deposer
        labelDrop = Symbol.ofEscaped("deposer");
        // Equal
        labelEqual = Symbol.ofEscaped("egal");
        // Equivalent
        labelEquiv = Symbol.ofEscaped("equiv");
        // Different
        labelDifferent = Symbol.ofEscaped("different");
        // Less
        labelLess = Symbol.ofEscaped("inferieur");
        // Greater
        labelGreater = Symbol.ofEscaped("superieur");
        // Increasing
        labelIncreasing = Symbol.ofEscaped("croissant");
        // Decreasing
        labelDecreasing = Symbol.ofEscaped("decroissant");
        // LessOrEqual
        labelLessOrEqual = Symbol.ofEscaped("inferieurEgal");
        // GreaterOrEqual
        labelGreaterOrEqual = Symbol.ofEscaped("superieurEgal");
        // Tilde
        labelTilde = Symbol.ofEscaped("tilda");
        // Approach
        labelApproach = Symbol.ofEscaped("approche");
        // Diff
        labelDiff = Symbol.ofEscaped("diff");
        // Partial
        labelPartial = Symbol.ofEscaped("partiel");
        // Limit
        labelLimit = Symbol.ofEscaped("limite");
        // LimitAlg
        labelLimitAlg = Symbol.ofEscaped("limiteAlg");
        // LimitAlgConst
        labelLimitAlgConst = Symbol.ofEscaped("limiteAlgCte");
        // Implies
        labelImplies = Symbol.ofEscaped("implique");
        // ImpliedBy
        labelImpliedBy = Symbol.ofEscaped("impliquePar");
        // Equivalent
        labelEquivalent = Symbol.ofEscaped("equivalent");
        // Contains
        labelContains = Symbol.ofEscaped("contient");
        // Contained
        labelContained = Symbol.ofEscaped("contenu");
        // Disjoint
        labelDisjoint = Symbol.ofEscaped("disjoint");
        // Overlaps
        labelOverlaps = Symbol.ofEscaped("chevauche");
        // labelNothing must be set before the NONE assignment further down, which copies it. If
        // NONE ran first on a first call, it would take the null this field still held, and a
        // later fix to labelNothing would not reach NONE.
        labelNothing = Symbol.ofEscaped("rien");
        labelAll = Symbol.ofEscaped("tout");
        // The right-hand keys come first in this block, including texts that add "0", "bar" or
        // "Equiv" to the base word. No later line of initLabels reads any of them.
        labelRight = Symbol.ofEscaped("droite");
        labelRightNullary = Symbol.ofEscaped("droite0");
        labelRightBar = Symbol.ofEscaped("droitebar");
        labelRightEquiv = Symbol.ofEscaped("droiteEquiv");
        // The left-hand keys follow, including combined texts such as "gauchedroiteplus" and
        // "hautbasmoins". Their order among themselves affects no other field.
        labelLeft = Symbol.ofEscaped("gauche");
        labelLeftNullary = Symbol.ofEscaped("gauche0");
        labelLeftBar2 = Symbol.ofEscaped("gauchebar2");
        labelLeftBar2Plus = Symbol.ofEscaped("gauchebar2plus");
        labelLeftRightPlus = Symbol.ofEscaped("gauchedroiteplus");
        labelLeftRightMinus = Symbol.ofEscaped("gauchedroitemoins");
        labelTopBottomPlus = Symbol.ofEscaped("hautbasplus");
        labelTopBottomMinus = Symbol.ofEscaped("hautbasmoins");
        // labelBackspace, labelDeleteKey and labelKillLine keep their texts exactly as written,
        // including the joined capital in "killLine". The field labelDeleteKey stores the short
        // "del".
        labelBackspace = Symbol.ofEscaped("backspace");
        labelDeleteKey = Symbol.ofEscaped("del");
        labelKillLine = Symbol.ofEscaped("killLine");
        // labelUp and labelDown are set before labelLeftRight and the top and bottom keys,
        // although they are declared after labelRightEquiv.
        labelUp = Symbol.ofEscaped("monte");
        labelDown = Symbol.ofEscaped("descend");

        // labelLeftRight is built from "gaucheDroite" with a capital D, unlike the lower-case
        // combined texts a few lines above.
        labelLeftRight = Symbol.ofEscaped("gaucheDroite");
        labelTop = Symbol.ofEscaped("haut");
        labelTopNullary = Symbol.ofEscaped("haut0");
        labelBottom = Symbol.ofEscaped("bas");
        labelBottomNullary = Symbol.ofEscaped("bas0");
        // labelBlock is set here, and its two relatives below use underscored texts,
        // "arguments_blocs" and "bloc_sans_bord".
        labelBlock = Symbol.ofEscaped("bloc");
        // arguments_blocs
        labelBlockArguments = Symbol.ofEscaped("arguments_blocs");
        // bloc_sans_bord
        labelBlockNoBorder = Symbol.ofEscaped("bloc_sans_bord");
        labelNotLogical = Symbol.ofEscaped("nonLogique");

        // The inf keys start here. labelInfPair and labelInfApprox feed labelInfVarPower and
        // labelOrder near the end of the method, so they must stay ahead of those copies.
        labelInfInteger = Symbol.ofEscaped("infEntier");
        // infCouple
        labelInfPair = Symbol.ofEscaped("infCouple");
        // After this line and the later copy, labelOrder == labelInfApprox. If this assignment
        // moved below that copy, labelOrder would hold null on the first call, or the previous
        // call's object on a repeat.
        labelInfApprox = Symbol.ofEscaped("infApprox");
        labelInfIntegerInList = Symbol.ofEscaped("infEntierDansListe");
        labelInfGeneInList = Symbol.ofEscaped("infGeneDansListe");
        labelInfMultiMonomial = Symbol.ofEscaped("infMultiMonome");
        labelInfIndexAndProperty = Symbol.ofEscaped("infIndiceEtPropriete");
        labelInfProperties = Symbol.ofEscaped("infProprietes");
        labelInfFileName = Symbol.ofEscaped("infNomFichier");
        labelInfLocation = Symbol.ofEscaped("infEmplacement");
        // orientation
        labelOrientation = Symbol.ofEscaped("orientation");
        // labelHorizontal and labelVertical follow labelOrientation and store their texts
        // unchanged.
        labelHorizontal = Symbol.ofEscaped("horizontal");
        labelVertical = Symbol.ofEscaped("vertical");
        // der
        labelDer = Symbol.ofEscaped("der");
        // lesRegles
        labelRules = Symbol.ofEscaped("lesRegles");
        // n+1
        labelNPlusOne = Symbol.ofEscaped("n+1");
        // n-1
        labelNMinusOne = Symbol.ofEscaped("n-1");
        // These four texts mix a capital letter and a hyphen, as in "Droite-0aire". They pass
        // through the escaped factory like the plain words around them.
        labelLeftInterro = Symbol.ofEscaped("Gauche-Interro");
        labelRightInterro = Symbol.ofEscaped("Droite-Interro");
        labelLeftNullaryDash = Symbol.ofEscaped("Gauche-0aire");
        labelRightNullaryDash = Symbol.ofEscaped("Droite-0aire");
        labelExcept = Symbol.ofEscaped("except");
        labelErase = Symbol.ofEscaped("efface");
        // labelQuestion is built from the single character "?" and is the last key the escaped run
        // creates before the alias and the Symbol.of block.
        labelQuestion = Symbol.ofEscaped("?");
        // This copies the object already in labelBlank, which was set far above from "blanc".
        // After it, labelSpace == labelBlank. If labelBlank were later reassigned, labelSpace
        // would keep the first object.
        labelSpace = labelBlank;
        // From here through labelPrimeFactorList the method calls Symbol.of instead of
        // Symbol.ofEscaped. Apart from labelTetris and labelAplusix, no other line of initLabels
        // uses Symbol.of.
        labelMathCal = Symbol.of("mathcal");
        labelMinWidth = Symbol.of("largeurMin");
        labelMaxWidth = Symbol.of("largeurMax");
        labelMinWidthHt = Symbol.of("largeurMin_HT");
        labelMinWidthCols = Symbol.of("largeurMin_cols");
        labelMaxWidthCols = Symbol.of("largeurMax_cols");
        labelWindowWidth = Symbol.of("largeurFenetre");
        labelWindowHeight = Symbol.of("hauteurFenetre");
        labelSupportWidth = Symbol.of("largeurSupport");
        labelSupportHeight = Symbol.of("hauteurSupport");
        labelSupportX = Symbol.of("xSupport");
        labelSupportY = Symbol.of("ySupport");
        // labelShape and its three values are set here, with labelDisk before labelRounded, the
        // reverse of their declared order.
        labelShape = Symbol.of("forme");
        labelSquare = Symbol.of("carre");
        labelDisk = Symbol.of("disque");
        labelRounded = Symbol.of("arrondi");
        labelBorderColor = Symbol.of("couleurBord");
        labelBold = Symbol.of("graisse");
        labelNormal = Symbol.of("normal");
        // The colour keys built here are copied later: labelBlue into BOX_SHAPE, labelBlack into
        // LINE_SHAPE, labelCyan into PRIMARY_COLOR, labelYellow into SECONDARY_COLOR and
        // labelGreen into ALT_COLOR. labelBackgroundColor is copied into labelCellColor.
        labelColor = Symbol.of("couleur");
        labelBackgroundColor = Symbol.of("couleurFond");
        labelBlack = Symbol.of("noir");
        labelBlue = Symbol.of("bleu");
        labelRed = Symbol.of("rouge");
        labelGreen = Symbol.of("vert");
        labelYellow = Symbol.of("jaune");
        labelCyan = Symbol.of("cyan");
        labelGray = Symbol.of("gris");
        labelMagenta = Symbol.of("magenta");
        labelOrange = Symbol.of("orange");
        labelPink = Symbol.of("rose");
        labelRedOperator = Symbol.of("operateurRouge");
        // The button colour keys are set with labelBlueLink ahead of labelBlueButton, again unlike
        // the field list. None of them is copied later.
        labelWhiteButton = Symbol.of("blancBouton");
        labelGrayButton = Symbol.of("grisBouton");
        labelBlueLink = Symbol.of("bleuLien");
        labelBlueButton = Symbol.of("bleuBouton");
        labelYellowButton = Symbol.of("jauneBouton");
        labelGreenButton = Symbol.of("vertBouton");
        labelRedButton = Symbol.of("rougeBouton");
        // labelLogin, labelLogout and labelPaste are set together here, although labelPaste is
        // declared among the colour fields.
        labelLogin = Symbol.of("connexion");
        labelLogout = Symbol.of("deconnexion");
        labelPaste = Symbol.of("coller");
        // The "avec" keys run from labelWithTable to labelWithParagraph. labelWithIndeterminate
        // and labelWithUndefined are set before labelWithHeader, unlike the declared order.
        labelWithTable = Symbol.of("avecTable");
        labelWithArray = Symbol.of("avecTableau");
        labelWithTrueAnswer = Symbol.of("avecVraieReponse");
        labelWithAnswer = Symbol.of("avecReponse");
        labelWithIndeterminate = Symbol.of("avecIndetermine");
        labelWithUndefined = Symbol.of("avecIndefini");
        labelWithHeader = Symbol.of("avecEntete");
        labelWithLimit = Symbol.of("avecLimite");
        labelWithParagraph = Symbol.of("avecParagraphe");
        labelAdjust = Symbol.of("ajuster");
        // The permission keys use underscored texts. labelCorrectionPass and
        // labelCanSetCorrectionPass shorten part of their texts to "corr".
        labelCanWrite = Symbol.of("can_write");
        labelCanRead = Symbol.of("can_read");
        labelCanCalculate = Symbol.of("can_calculate");
        labelCanEdit = Symbol.of("can_edit");
        labelCanClear = Symbol.of("can_clear");
        labelCanOpen = Symbol.of("can_open");
        labelCanSave = Symbol.of("can_save");
        labelCanGetLink = Symbol.of("can_get_link");
        labelCanSend = Symbol.of("can_send");
        labelCanAnswer = Symbol.of("can_answer");
        labelCanPost = Symbol.of("can_post");
        labelCorrectionPass = Symbol.of("corr_pass");
        labelCanSetCorrectionPass = Symbol.of("can_set_corr_pass");
        // labelNewForumItem stores "NewItemForum", with capitals and a word order that differs
        // from the field name.
        labelNewForumItem = Symbol.of("NewItemForum");
        labelPublic = Symbol.of("public");
        labelPrivate = Symbol.of("private");
        // The four role keys follow labelPrivate. They are not copied, and readRole and writeRole
        // at the end of the method are separate keys with one-letter texts.
        labelOwnerRole = Symbol.of("proprietaire");
        labelAdminRole = Symbol.of("administrateur");
        labelEditorRole = Symbol.of("redacteur");
        labelReaderRole = Symbol.of("lecteur");
        // labelLevel, labelPhase, labelPhases, labelModel and labelScores are plain Symbol.of
        // results and are not copied.
        labelLevel = Symbol.of("niveau");
        labelPhase = Symbol.of("phase");
        labelPhases = Symbol.of("phases");
        labelModel = Symbol.of("modele");
        labelScores = Symbol.of("scores");
        // labelDragAndDropOperator stores "DandDoper", a compressed text with capitals.
        labelDragAndDropOperator = Symbol.of("DandDoper");
        labelSelectionDrop = Symbol.of("selection_drop");
        labelSelectionOf = Symbol.of("selection_de");
        labelSelectionAddOf = Symbol.of("selection_add_de");
        labelSelectionMultOf = Symbol.of("selection_mult_de");
        labelSelectionMinus = Symbol.of("selection_moins");
        labelSelectionDivisorOf = Symbol.of("selection_diviseur_de");
        labelSelectionExponentOf = Symbol.of("selection_exposant_de");
        // The numerator and denominator keys use underscored two-part texts, as in
        // "division_denominateur". They are not copied.
        labelAdditionNumerator = Symbol.of("addition_numerateur");
        labelMultiplicationNumerator = Symbol.of("multiplication_numerateur");
        labelDivisionNumerator = Symbol.of("division_numerateur");
        labelMultiplicationDenominator = Symbol.of("multiplication_denominateur");
        labelDivisionDenominator = Symbol.of("division_denominateur");
        labelAdditionNumbers = Symbol.of("addition_nombres");
        labelAdditionMonomials = Symbol.of("addition_monomes");
        // These keys stay within the Symbol.of block. labelParenthesesExit is set before
        // labelParenthesesEntry.
        labelAssociativity = Symbol.of("associativite");
        labelParenthesesExit = Symbol.of("sortie_parentheses");
        labelParenthesesEntry = Symbol.of("entree_parentheses");
        labelCommutativity = Symbol.of("commutativite");
        labelNumeratorAsFactor = Symbol.of("numerateur_en_facteur");
        labelDenominatorAsFractionDivisor = Symbol.of("denominateur_en_diviseur_fraction");
        labelDivisorProductArg = Symbol.of("diviseur_arg_produit");
        labelFactorOut = Symbol.of("mise_en_facteur");
        // The four member keys are followed by labelExpansion and labelCompilation, and only then
        // by the three member-to-member keys, which is not their declared order.
        labelAddMembers = Symbol.of("ajouter_membres");
        labelSubtractMembers = Symbol.of("soustraire_membres");
        labelMultiplyMembers = Symbol.of("multiplier_membres");
        labelDivideMembers = Symbol.of("diviser_membres");
        labelExpansion = Symbol.of("developpement");
        labelCompilation = Symbol.of("compilation");
        labelAddMemberToMember = Symbol.of("ajout_membre_a_membre");
        labelSubtractMemberFromMember = Symbol.of("soustraction_membre_a_membre");
        labelMultiplyMemberByMember = Symbol.of("multiplication_membre_a_membre");
        // labelSubstitution, labelSubst and labelPrimeFactorList are the last keys of the
        // Symbol.of block. labelSubst stores the shorter "subst".
        labelSubstitution = Symbol.of("substitution");
        labelSubst = Symbol.of("subst");
        labelPrimeFactorList = Symbol.of("listeFacteursPremiers");

        // The method returns to Symbol.ofEscaped here. The forum and element texts end in
        // upper-case "ID".
        labelForumId = Symbol.ofEscaped("forumID");
        labelReplyId = Symbol.ofEscaped("replyID");
        labelForumMode = Symbol.ofEscaped("forumMode");
        labelForumPost = Symbol.ofEscaped("forumPost");
        labelForumEdit = Symbol.ofEscaped("forumEdit");
        labelForumRead = Symbol.ofEscaped("forumRead");
        labelElementId = Symbol.ofEscaped("elementID");
        labelUid = Symbol.ofEscaped("uid");
        labelReadOnly = Symbol.ofEscaped("readOnly");
        // labelTetris and labelAplusix interrupt the escaped run with Symbol.of and capitalized
        // texts.
        labelTetris = Symbol.of("Tetris");
        labelAplusix = Symbol.of("Aplusix");
        // From labelHome to labelNoMatch the texts are single words or underscored pairs such as
        // "fin_phase", all built by the escaped factory.
        labelHome = Symbol.ofEscaped("accueil");
        labelPhaseEnd = Symbol.ofEscaped("fin_phase");
        labelTetrisEnd = Symbol.ofEscaped("fin_tetris");
        labelRun = Symbol.ofEscaped("run");
        labelPause = Symbol.ofEscaped("pause");
        labelNext = Symbol.ofEscaped("suivant");
        labelPrevious = Symbol.ofEscaped("precedent");
        labelSummary = Symbol.ofEscaped("bilan");
        labelDialog = Symbol.ofEscaped("dialogue");
        labelPalette = Symbol.ofEscaped("palette");
        labelDiscovery = Symbol.ofEscaped("decouverte");
        labelTraining = Symbol.ofEscaped("entrainement");
        labelTest = Symbol.ofEscaped("test");
        labelGame = Symbol.ofEscaped("jeu");
        labelCorrection = Symbol.ofEscaped("correction");
        labelNoPhase = Symbol.ofEscaped("nophase");
        labelPouTab = Symbol.ofEscaped("poultab");
        labelNoMatch = Symbol.ofEscaped("nomatch");
        // MATH_REGION and TEXT_REGION take the objects already in labelExpression and labelText.
        // Both sources are set far above, so these copies see their values on the first call.
        MATH_REGION = labelExpression;
        TEXT_REGION = labelText;
        // These three region keys get fresh texts of their own, unlike the region constants on the
        // two lines above.
        TEXT_REGION_ALL = Symbol.ofEscaped("regionTexteTout");
        CELL_REGION = Symbol.ofEscaped("regionCellule");
        EMPTY_REGION = Symbol.ofEscaped("regionVide");
        // BOX_SHAPE takes labelBlue's object and LINE_SHAPE takes labelBlack's. Code comparing a
        // node against BOX_SHAPE and against labelBlue therefore gets the same result.
        BOX_SHAPE = labelBlue;
        LINE_SHAPE = labelBlack;
        // The three colour constants copy labelCyan, labelYellow and labelGreen. A change to the
        // text of one of those colour keys changes the matching constant as well.
        PRIMARY_COLOR = labelCyan;
        SECONDARY_COLOR = labelYellow;
        ALT_COLOR = labelGreen;
        // NONE is the object in labelNothing. This line reads that field after it was set, so NONE
        // is never null at the end of a normal call.
        NONE = labelNothing;
        // Placeholder keys named after their fields (see the field list).
        ABSOLUTE_CURSOR = Symbol.ofEscaped("ABSOLUTE_CURSOR");
        // Most keys from here to the end are built from texts equal to their field names.
        // Exceptions are noted where they occur, and some lines copy an earlier field instead of
        // building a key.
        ABSOLUTE_LINK = Symbol.ofEscaped("ABSOLUTE_LINK");
        Brackets = Symbol.ofEscaped("Brackets");
        CURRENT = Symbol.ofEscaped("CURRENT");
        DIGITS_ATTR = Symbol.ofEscaped("DIGITS_ATTR");
        DeuxdDerive = Symbol.ofEscaped("DeuxdDerive");
        Dico = Symbol.ofEscaped("Dico");
        // ELEMENTS stores the lower-case text "elements", not its upper-case field name.
        ELEMENTS = Symbol.ofEscaped("elements");
        EVAL_ATTR = Symbol.ofEscaped("EVAL_ATTR");
        EVAL_NUMERIC = Symbol.ofEscaped("EVAL_NUMERIC");
        EXTERNAL_LINK = Symbol.ofEscaped("EXTERNAL_LINK");
        FINAL_RESULT = Symbol.ofEscaped("FINAL_RESULT");
        INFERENCE_MARK = Symbol.ofEscaped("INFERENCE_MARK");
        J = Symbol.ofEscaped("J");
        KIND_TRANSPARENT = Symbol.ofEscaped("KIND_TRANSPARENT");
        Ktd = Symbol.ofEscaped("Ktd");
        LABELED_FORM = Symbol.ofEscaped("LABELED_FORM");
        LINE_BREAK = Symbol.ofEscaped("LINE_BREAK");
        LOCALIZED = Symbol.ofEscaped("LOCALIZED");
        NO_APPROX = Symbol.ofEscaped("NO_APPROX");
        PLAIN = Symbol.ofEscaped("PLAIN");
        POINT_MINUS = Symbol.ofEscaped("POINT_MINUS");
        PROPERTIES = Symbol.ofEscaped("PROPERTIES");
        RELATIVE_CURSOR = Symbol.ofEscaped("RELATIVE_CURSOR");
        ROW_FORM = Symbol.ofEscaped("ROW_FORM");
        SPACER = Symbol.ofEscaped("SPACER");
        SQRT_SIMPLIFY = Symbol.ofEscaped("SQRT_SIMPLIFY");
        STEP_RESULT = Symbol.ofEscaped("STEP_RESULT");
        STYPE_ATTR = Symbol.ofEscaped("STYPE_ATTR");
        W = Symbol.ofEscaped("W");
        activeSortAction = Symbol.ofEscaped("activeSortAction");
        // andList takes the object in labelNatAnd, which was set in the escaped run above, so
        // andList == labelNatAnd after this line.
        andList = labelNatAnd;
        applyLeft = Symbol.ofEscaped("applyLeft");
        applyRight = Symbol.ofEscaped("applyRight");
        bI = Symbol.ofEscaped("bI");
        browse = Symbol.ofEscaped("browse");
        buttonColor = Symbol.ofEscaped("buttonColor");
        // cX and cY take the objects already held by labelLinkButton and labelUnaryButton. Both
        // sources were set earlier in the method.
        cX = labelLinkButton;
        cY = labelUnaryButton;
        checked = Symbol.ofEscaped("checked");
        classKey = Symbol.ofEscaped("classKey");
        // colorKey takes the object in labelPrefix1D, which is set much earlier in the method.
        colorKey = labelPrefix1D;
        columnBox = Symbol.ofEscaped("columnBox");
        connect = Symbol.ofEscaped("connect");
        // cursorMark takes labelBehind's object, and labelMarkAfter does the same further down. If
        // labelBehind is reassigned after initLabels, neither copy follows it.
        cursorMark = labelBehind;
        dDerive = Symbol.ofEscaped("dDerive");
        dR = Symbol.ofEscaped("dR");
        derive = Symbol.ofEscaped("derive");
        directAction = Symbol.ofEscaped("directAction");
        displayForm = Symbol.ofEscaped("displayForm");
        dp = Symbol.ofEscaped("dp");
        dq = Symbol.ofEscaped("dq");
        dr = Symbol.ofEscaped("dr");
        eb = Symbol.ofEscaped("eb");
        explorerAction = Symbol.ofEscaped("explorerAction");
        fI = Symbol.ofEscaped("fI");
        fO = Symbol.ofEscaped("fO");
        fP = Symbol.ofEscaped("fP");
        fc = Symbol.ofEscaped("fc");
        ff = Symbol.ofEscaped("ff");
        // fg and fh copy labelVector and labelAngle, which are built in the escaped run above.
        fg = labelVector;
        fh = labelAngle;
        fileOrder = Symbol.ofEscaped("fileOrder");
        fixedParm = Symbol.ofEscaped("fixedParm");
        fj = Symbol.ofEscaped("fj");
        fk = Symbol.ofEscaped("fk");
        fl = Symbol.ofEscaped("fl");
        // forLoop takes the object in labelFor, so both names give the key built from "pour".
        forLoop = labelFor;
        fraction = Symbol.ofEscaped("fraction");
        freeParm = Symbol.ofEscaped("freeParm");
        frozenParm = Symbol.ofEscaped("frozenParm");
        fu = Symbol.ofEscaped("fu");
        fv = Symbol.ofEscaped("fv");
        fw = Symbol.ofEscaped("fw");
        fx = Symbol.ofEscaped("fx");
        fz = Symbol.ofEscaped("fz");
        gq = Symbol.ofEscaped("gq");
        gridTag = Symbol.ofEscaped("gridTag");
        hc = Symbol.ofEscaped("hc");
        hd = Symbol.ofEscaped("hd");
        hi = Symbol.ofEscaped("hi");
        hj = Symbol.ofEscaped("hj");
        htmlFile = Symbol.ofEscaped("htmlFile");
        hu = Symbol.ofEscaped("hu");
        hv = Symbol.ofEscaped("hv");
        iC = Symbol.ofEscaped("iC");
        iE = Symbol.ofEscaped("iE");
        ik = Symbol.ofEscaped("ik");
        inputForm = Symbol.ofEscaped("inputForm");
        inputText = Symbol.ofEscaped("inputText");
        jH = Symbol.ofEscaped("jH");
        jI = Symbol.ofEscaped("jI");
        jJ = Symbol.ofEscaped("jJ");
        jO = Symbol.ofEscaped("jO");
        kindKey = Symbol.ofEscaped("kindKey");
        // The label fields in this tail mostly store their name without the "label" prefix and
        // with a lower-case first letter, as in "alwaysComplex". labelPlusMinus and the copied
        // fields below differ from that pattern.
        labelAlwaysComplex = Symbol.ofEscaped("alwaysComplex");
        labelBaseSlot = Symbol.ofEscaped("baseSlot");
        // labelCellColor copies labelBackgroundColor, which was built with Symbol.of from
        // "couleurFond". This copy carries that factory's result, not an escaped one.
        labelCellColor = labelBackgroundColor;
        labelCodeBlock = Symbol.ofEscaped("codeBlock");
        // labelColoredTable copies labelTableCalc, so it shares the key built from "tableCalcul".
        labelColoredTable = labelTableCalc;
        labelCopyMode = Symbol.ofEscaped("copyMode");
        labelCopyNone = Symbol.ofEscaped("copyNone");
        labelCorner = Symbol.ofEscaped("corner");
        labelD = Symbol.ofEscaped("d");
        labelD2 = Symbol.ofEscaped("d2");
        labelDecomposed = Symbol.ofEscaped("decomposed");
        labelDerivParm = Symbol.ofEscaped("derivParm");
        labelDnd = Symbol.ofEscaped("dnd");
        labelDocumentInfos = Symbol.ofEscaped("documentInfos");
        labelDoubleEntryTable = Symbol.ofEscaped("doubleEntryTable");
        labelEm = Symbol.ofEscaped("em");
        labelEnclosing = Symbol.ofEscaped("enclosing");
        labelEps8Group = Symbol.ofEscaped("eps8Group");
        labelEps8Section = Symbol.ofEscaped("eps8Section");
        labelGrid = Symbol.ofEscaped("grid");
        labelHeaderColumns = Symbol.ofEscaped("headerColumns");
        labelHeaderRows = Symbol.ofEscaped("headerRows");
        // labelHighlight copies labelXxx rather than building its own key.
        labelHighlight = labelXxx;
        labelIMF = Symbol.ofEscaped("iMF");
        // labelInfVarPower copies labelInfPair, which holds the key for "infCouple".
        labelInfVarPower = labelInfPair;
        labelLayout = Symbol.ofEscaped("layout");
        labelLiteral = Symbol.ofEscaped("literal");
        labelLocked = Symbol.ofEscaped("locked");
        labelLowerBound = Symbol.ofEscaped("lowerBound");
        // labelMarkAfter copies labelBehind and labelMarkBefore copies labelBefore. After both
        // lines, labelMarkAfter == cursorMark as well.
        labelMarkAfter = labelBehind;
        labelMarkBefore = labelBefore;
        labelMatrixLocked = Symbol.ofEscaped("matrixLocked");
        labelMinColumns = Symbol.ofEscaped("minColumns");
        labelMinRows = Symbol.ofEscaped("minRows");
        labelNullaryTerm = Symbol.ofEscaped("nullaryTerm");
        // labelOrder copies labelInfApprox, so both names give the key built from "infApprox".
        labelOrder = labelInfApprox;
        // The text for labelPlusMinus is the two-letter "pm", not the prefix-stripped field name
        // used by most of the neighbouring label fields.
        labelPlusMinus = Symbol.ofEscaped("pm");
        labelQuoted = Symbol.ofEscaped("quoted");
        labelRec = Symbol.ofEscaped("rec");
        labelReferenceNumber = Symbol.ofEscaped("referenceNumber");
        labelRemovable = Symbol.ofEscaped("removable");
        // labelRow copies labelAnswer and holds the key for "reponse". A reference test cannot
        // tell a row mark from an answer mark.
        labelRow = labelAnswer;
        labelScriptSlot = Symbol.ofEscaped("scriptSlot");
        labelSeparator = Symbol.ofEscaped("separator");
        labelSequence = Symbol.ofEscaped("sequence");
        labelSimple = Symbol.ofEscaped("simple");
        // labelSpan copies labelOperator, so it holds the key built from "operateur".
        labelSpan = labelOperator;
        labelStacked = Symbol.ofEscaped("stacked");
        labelSymmetric = Symbol.ofEscaped("symmetric");
        labelSystem = Symbol.ofEscaped("system");
        labelTransparent = Symbol.ofEscaped("transparent");
        labelTypeInvalid = Symbol.ofEscaped("typeInvalid");
        labelTypeUndefined = Symbol.ofEscaped("typeUndefined");
        labelUniform = Symbol.ofEscaped("uniform");
        labelUpperBound = Symbol.ofEscaped("upperBound");
        labelValidity = Symbol.ofEscaped("validity");
        labelVerbatim = Symbol.ofEscaped("verbatim");
        // From languageKey on, texts match their field names, except for readRole and writeRole
        // below.
        languageKey = Symbol.ofEscaped("languageKey");
        lineKind = Symbol.ofEscaped("lineKind");
        locationOrder = Symbol.ofEscaped("locationOrder");
        lockedParm = Symbol.ofEscaped("lockedParm");
        mathBeta = Symbol.ofEscaped("mathBeta");
        opApp = Symbol.ofEscaped("opApp");
        opApply = Symbol.ofEscaped("opApply");
        opChain = Symbol.ofEscaped("opChain");
        opChainReverse = Symbol.ofEscaped("opChainReverse");
        opDeriv = Symbol.ofEscaped("opDeriv");
        openItem = Symbol.ofEscaped("openItem");
        openLocation = Symbol.ofEscaped("openLocation");
        openParm = Symbol.ofEscaped("openParm");
        operDerivateur = Symbol.ofEscaped("operDerivateur");
        otherFile = Symbol.ofEscaped("otherFile");
        outputText = Symbol.ofEscaped("outputText");
        pixelSize = Symbol.ofEscaped("pixelSize");
        plainKind = Symbol.ofEscaped("plainKind");
        radical = Symbol.ofEscaped("radical");
        range = Symbol.ofEscaped("range");
        rasurung = Symbol.ofEscaped("rasurung");
        // readRole stores the single letter "r", not its field name.
        readRole = Symbol.ofEscaped("r");
        replacement = Symbol.ofEscaped("replacement");
        rowBox = Symbol.ofEscaped("rowBox");
        saveAction = Symbol.ofEscaped("saveAction");
        saveNew = Symbol.ofEscaped("saveNew");
        saveOver = Symbol.ofEscaped("saveOver");
        slotOperator = Symbol.ofEscaped("slotOperator");
        slotTag = Symbol.ofEscaped("slotTag");
        smallButton = Symbol.ofEscaped("smallButton");
        sortAction = Symbol.ofEscaped("sortAction");
        sortBy = Symbol.ofEscaped("sortBy");
        sortField = Symbol.ofEscaped("sortField");
        specialClass = Symbol.ofEscaped("specialClass");
        stack = Symbol.ofEscaped("stack");
        symbolKind = Symbol.ofEscaped("symbolKind");
        unchecked = Symbol.ofEscaped("unchecked");
        underMark = Symbol.ofEscaped("underMark");
        unitText = Symbol.ofEscaped("unitText");
        withClause = Symbol.ofEscaped("withClause");
        // writeRole stores "w" and is the last assignment. initLabels then returns without a
        // result or any check, so a null key seen later means the read happened before this method
        // ran.
        writeRole = Symbol.ofEscaped("w");
    }


}
