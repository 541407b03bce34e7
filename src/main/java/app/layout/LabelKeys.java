package app.layout;

/**
 * Holds one public static Expr per label key. initLabels fills them in the order it runs, not the
 * order of the field list. The field list and the method differ in places, for example
 * labelAnswerMulti and labelAnswerIdentity, or labelCrossProduct and labelCoproduct. Reordering
 * the fields therefore changes nothing at run time, but reordering the assignments in initLabels
 * does.
 */
public final class LabelKeys extends Expr {

    /**
     * The explicit null matches the default every other field gets. Until initLabels runs, every
     * field here is null, so code that reads a label before then gets null rather than a key.
     */
    public static Expr labelM = null;
    public static Expr labelN;
    public static Expr labelMath;
    public static Expr labelSymbol;
    public static Expr labelMathAuto;
    public static Expr labelMixed;
    public static Expr labelText;
    public static Expr labelBubble;
    public static Expr labelObject;
    public static Expr labelEmpty;
    public static Expr labelSomething;
    public static Expr labelMText;
    public static Expr labelIcon;
    public static Expr labelImage;
    public static Expr labelImageAddress;
    public static Expr labelId;
    public static Expr labelUsername;
    public static Expr labelOwner;
    public static Expr labelLastName;
    public static Expr labelFirstName;
    public static Expr labelPhotoId;
    public static Expr labelDescription;
    public static Expr labelEmail;
    public static Expr labelModifiedAt;
    public static Expr labelLastReception;
    public static Expr labelLastWriter;
    public static Expr labelMainLeveeA;
    public static Expr labelNoMainLevee;
    public static Expr labelModif;
    public static Expr labelCanoName;
    public static Expr labelCanoStatus;
    public static Expr labelMode;
    public static Expr labelType;
    public static Expr labelSort;
    public static Expr labelSortOf;
    public static Expr labelInstanceOf;
    public static Expr labelParameter;
    public static Expr labelOption;
    public static Expr labelCalcNum;
    public static Expr labelAlgLevelDyn;
    public static Expr labelLevelExe;
    public static Expr labelSemantics;
    public static Expr labelCalcul;
    public static Expr labelInputDepth;
    public static Expr labelHide;
    public static Expr labelShow;
    public static Expr labelNoExit;
    public static Expr labelNoEntry;
    public static Expr labelNoOperatorSelection;
    public static Expr labelNoTableSelection;
    public static Expr labelNoShift;
    public static Expr labelInfo;
    public static Expr labelSize;
    public static Expr labelDate;
    public static Expr labelPosWithTexts;
    public static Expr labelInput;
    public static Expr labelAnswer;
    public static Expr labelAnswerMulti;
    public static Expr labelAnswerIdentity;
    public static Expr labelChoice;
    public static Expr labelChoiceType;
    public static Expr labelChange;
    public static Expr labelRadioChoice;
    public static Expr labelBoxChoice;
    public static Expr labelHeader;
    public static Expr labelDraft;
    public static Expr labelMathInput;
    public static Expr labelJustCreated;
    public static Expr labelGroup;
    public static Expr labelDuplication;
    public static Expr labelTrue;
    public static Expr labelFalse;
    public static Expr labelSyntax;
    public static Expr labelWellFormed;
    public static Expr labelIncomplete;
    public static Expr labelNotBalanced;
    public static Expr labelOutOfDomain;
    public static Expr labelNotComparable;
    public static Expr labelNotEqual;
    public static Expr labelNotIdentity;
    public static Expr labelNotPerModel;
    public static Expr labelSolutions;
    public static Expr labelOk;
    public static Expr labelYes;
    public static Expr labelMask;
    public static Expr labelFree;
    public static Expr labelError;
    public static Expr labelBad;
    public static Expr labelCancel;
    public static Expr labelTagEps8;
    public static Expr labelTagMathMl;
    public static Expr labelTagMsEquation;
    public static Expr labelExpression;
    public static Expr labelFormula;
    public static Expr labelExpMathInfo;
    public static Expr labelNotExpress;
    public static Expr labelParent;
    public static Expr labelOperator;
    public static Expr labelOperatorInstance;
    public static Expr labelOperatorEquivUser;
    public static Expr labelOperatorEquivSystem;
    public static Expr labelEquivalentDnd;
    public static Expr labelDefinition;
    public static Expr labelDevelopable;
    public static Expr labelTemporary;
    public static Expr labelArgument;
    public static Expr labelExample;
    public static Expr labelExplanation;
    public static Expr labelAddExplanations;
    public static Expr labelRemoveExplanations;
    public static Expr labelVerify;
    public static Expr labelNoExercise;
    public static Expr labelFields;
    public static Expr labelTitle;
    public static Expr labelCanoTitle;
    public static Expr labelCanoAnimator;
    public static Expr labelButtonTitle;
    public static Expr labelAuthor;
    public static Expr labelSubject;
    public static Expr labelBody;
    public static Expr labelPseudo;
    public static Expr labelPseudoOf;
    public static Expr labelArity;
    public static Expr labelPriority;
    public static Expr labelOpenUnary;
    public static Expr labelBubbleUp;
    public static Expr labelNormalizeOpenUnary;
    public static Expr labelWithOpenUnary;
    public static Expr labelAssociative;
    public static Expr labelCommutative;
    public static Expr labelCommutesTo;
    public static Expr labelCommutesNormTo;
    public static Expr labelCloseTo;
    public static Expr labelUnknown;
    public static Expr labelNumber;
    public static Expr labelPrime;
    public static Expr labelProportional;
    public static Expr labelGcd;
    public static Expr labelLcm;
    public static Expr labelCalcQ;
    public static Expr labelCalcD;
    public static Expr labelRelation;
    public static Expr labelFunction;
    public static Expr labelCompare;
    public static Expr labelReasoning;
    public static Expr labelArrow;
    public static Expr labelLetter;
    public static Expr labelWord;
    public static Expr labelBlank;
    public static Expr labelLine;
    public static Expr labelParagraph;
    public static Expr labelSection;
    public static Expr labelDocument;
    public static Expr labelForum;
    public static Expr labelEnd;
    public static Expr labelForumItem;
    public static Expr labelWriteForum;
    public static Expr labelMessage;
    public static Expr labelGet;
    public static Expr labelDigit;
    public static Expr labelNat;
    public static Expr labelDec;
    public static Expr labelInteger;
    public static Expr labelRational;
    public static Expr labelDecimal;
    public static Expr labelVar;
    public static Expr labelFractionNormalApprox;
    public static Expr labelWithDecomposedRelations;
    public static Expr labelCanoLinearSystemForm;
    public static Expr labelCanoLinearRelationForm;
    public static Expr labelMultiPolyNormalApprox;
    public static Expr labelVarUnification;
    public static Expr labelUnaryButton;
    public static Expr labelLink;
    public static Expr labelOpen;
    public static Expr labelSave;
    public static Expr labelSaveAs;
    public static Expr labelMkdir;
    public static Expr labelSortItems;
    public static Expr labelDelete;
    public static Expr labelRefresh;
    public static Expr labelLinkButton;
    public static Expr labelTextButton;
    public static Expr labelDivide;
    public static Expr labelModulo;
    public static Expr labelColon;
    public static Expr labelInverse;
    public static Expr labelPlus;
    public static Expr labelUnaryPlus;
    public static Expr labelNullaryPlus;
    public static Expr labelNullaryMinus;
    public static Expr labelNullaryPrime;
    public static Expr labelMultiply;
    public static Expr labelCross;
    public static Expr labelDot;
    public static Expr labelImplicitMultiply;
    public static Expr labelLn;
    public static Expr labelLog;
    public static Expr labelExp;
    public static Expr labelPi;
    public static Expr labelInfinity;
    public static Expr labelIndeterminate;
    public static Expr labelUndefined;
    public static Expr labelSine;
    public static Expr labelCosine;
    public static Expr labelTangent;
    public static Expr labelCotangent;
    public static Expr labelArcSine;
    public static Expr labelArcCosine;
    public static Expr labelArcTangent;
    public static Expr labelSinh;
    public static Expr labelCosh;
    public static Expr labelTanh;
    public static Expr labelFactorial;
    public static Expr labelSineType;
    public static Expr labelMinus;
    public static Expr labelIndex;
    public static Expr labelTuple;
    public static Expr labelMin;
    public static Expr labelMax;
    public static Expr labelComma;
    public static Expr labelSemicolon;
    public static Expr labelCsv;
    public static Expr labelIndexOperator;
    public static Expr labelPower;
    public static Expr labelExponentOperator;
    public static Expr labelIndexExponentOperator;
    public static Expr labelIndexExponent;
    public static Expr labelRoot;
    public static Expr labelConjugate;
    public static Expr labelRootTop;
    public static Expr labelRootLatex;
    public static Expr labelRootLatex2;
    public static Expr labelOpening;
    public static Expr labelClosing;
    public static Expr labelTraceable;
    public static Expr labelPopcorn;
    public static Expr labelPopcornPriority;
    public static Expr labelMatrixLi;
    public static Expr labelMatrix;
    public static Expr labelTable;
    public static Expr labelTableFrame;
    public static Expr labelTableButtons;
    public static Expr labelTableCommand;
    public static Expr labelTableCalc;
    public static Expr labelTableEquiv;
    public static Expr labelTable00;
    public static Expr labelTableGeneration;
    public static Expr labelArray;
    public static Expr labelArrayChoice;
    public static Expr labelArrayTetris;
    public static Expr labelArrayC4M;
    public static Expr labelTetrisPhaseCount;
    public static Expr labelAplusixPhaseCount;
    public static Expr labelPhaseNumber;
    public static Expr labelPhaseTargetCount;
    public static Expr labelTargetNumber;
    public static Expr labelTableZz1du;
    public static Expr labelPseudoMath;
    public static Expr labelNoBorder;
    public static Expr labelVertBarCount;
    public static Expr labelHorizBarCount;
    public static Expr labelButton;
    public static Expr labelButtonPlus;
    public static Expr labelButtonMinus;
    public static Expr labelRadioButton;
    public static Expr labelCheckedRadioButton;
    public static Expr labelTwoRadioButtons;
    public static Expr labelCheckbox;
    public static Expr labelCheckedBox;
    public static Expr labelFixedRows;
    public static Expr labelFixedColumns;
    public static Expr labelAndBrace;
    public static Expr labelAnd;
    public static Expr labelOr;
    public static Expr labelNot;
    public static Expr labelNatAnd;
    public static Expr labelNatOr;
    public static Expr labelNatNot;
    public static Expr labelAnswerOr;
    public static Expr labelAbs;
    public static Expr labelFloor;
    public static Expr labelCeil;
    public static Expr labelNorm;
    public static Expr labelVector;
    public static Expr labelAlgMeasure;
    public static Expr labelDistance;
    public static Expr labelAngle;
    public static Expr labelPrimeMark;
    public static Expr labelPrimeBold;
    public static Expr labelIntegral;
    public static Expr labelBigOperator;
    public static Expr labelSum;
    public static Expr labelStdDev;
    public static Expr labelMean;
    public static Expr labelProduct;
    public static Expr labelCoproduct;
    public static Expr labelCrossProduct;
    public static Expr labelBigOr;
    public static Expr labelBigAnd;
    public static Expr labelBigUnion;
    public static Expr labelBigIntersection;
    public static Expr labelList;
    public static Expr labelListWithBorders;
    public static Expr labelFor;
    public static Expr labelLet;
    public static Expr labelWith;
    public static Expr labelWhen;
    public static Expr labelCondition;
    public static Expr labelConditionDefault;
    public static Expr labelVisible;
    public static Expr labelExists;
    public static Expr labelSet;
    public static Expr labelReals;
    public static Expr labelComplexes;
    public static Expr labelInterval;
    public static Expr labelSeparateInterval;
    public static Expr labelMatch;
    public static Expr labelXxx;
    public static Expr labelZzz;
    public static Expr labelFrame;
    public static Expr labelZoom2;
    public static Expr labelBoolean;
    public static Expr labelSame;
    public static Expr labelValue;
    public static Expr labelDefault;
    public static Expr labelDrawing;
    public static Expr labelNumeric;
    public static Expr labelNumericAndVariables;
    public static Expr labelConstant;
    public static Expr labelResultType;
    public static Expr labelArgumentType;
    public static Expr labelTrueVariables;
    public static Expr labelFractionDegree;
    public static Expr labelAny;
    public static Expr labelRead2D;
    public static Expr labelPosition2D;
    public static Expr labelPrefix2D;
    public static Expr labelInfix2D;
    public static Expr labelPostfix2D;
    public static Expr labelEnclosing2D;
    public static Expr labelTopFixed2D;
    public static Expr labelBottomFixed2D;
    public static Expr labelDisplay2DSymLocal;
    public static Expr labelTake2DAs1D;
    public static Expr labelProposeIndexExpo;
    public static Expr labelCenteredIndexExponent;
    public static Expr labelRead1D;
    public static Expr labelCommand;
    public static Expr labelCommandLatex;
    public static Expr labelReadLatex;
    public static Expr labelTextLatex;
    public static Expr labelPrefixSpecialLatex;
    public static Expr labelEnclosingLatex;
    public static Expr labelTabular;
    public static Expr labelTabularCell;
    public static Expr labelPosition1D;
    public static Expr labelPrefix1D;
    public static Expr labelInfix1D;
    public static Expr labelPostfix1D;
    public static Expr labelUnderOver;
    public static Expr labelPrefixMathMl;
    public static Expr labelInfixMathMl;
    public static Expr labelPostfixMathMl;
    public static Expr labelPrefixMathMlWord;
    public static Expr labelInfixMathMlWord;
    public static Expr labelPostfixMathMlWord;
    public static Expr labelPrefixMsEquation;
    public static Expr labelInfixMsEquation;
    public static Expr labelPostfixMsEquation;
    public static Expr labelMathMlImage;
    public static Expr labelMathMl;
    public static Expr labelHtml;
    public static Expr labelEplw;
    public static Expr labelMsEquation;
    public static Expr labelAnchor;
    public static Expr labelSummaryAnchor;
    public static Expr labelLinear;
    public static Expr labelLinearHtml;
    public static Expr labelManageInput;
    public static Expr labelManageSpace;
    public static Expr labelNoBrace;
    public static Expr labelNoIndex;
    public static Expr labelNoExponent;
    public static Expr labelNoGapBefore;
    public static Expr labelNoGapAfter;
    public static Expr labelStart;
    public static Expr labelStartMark;
    public static Expr labelParenthesis;
    public static Expr labelBrace;
    public static Expr labelOpeningBrace;
    public static Expr labelClosingBrace;
    public static Expr labelBracket;
    public static Expr labelOpeningBracket;
    public static Expr labelClosingBracket;
    public static Expr labelVertBar;
    public static Expr labelDottedVertBar;
    public static Expr labelInvisibleVertBar;
    public static Expr labelDoubleVertBar;
    public static Expr labelHorizBar;
    public static Expr labelDottedHorizBar;
    public static Expr labelInvisibleHorizBar;
    public static Expr labelOpeningAngle;
    public static Expr labelClosingAngle;
    public static Expr labelUnion;
    public static Expr labelIntersection;
    public static Expr labelSetMinus;
    public static Expr labelLogicalAnd;
    public static Expr labelLogicalOr;
    public static Expr labelBelongs;
    public static Expr labelNotBelongs;
    public static Expr labelIncluded;
    public static Expr labelNotIncluded;
    public static Expr labelGrave;
    public static Expr labelBefore;
    public static Expr labelInside;
    public static Expr labelBehind;
    public static Expr labelCursor;
    public static Expr labelSelect;
    public static Expr labelSelectOperator;
    public static Expr labelDrop;
    public static Expr labelEqual;
    public static Expr labelEquiv;
    public static Expr labelDifferent;
    public static Expr labelLess;
    public static Expr labelGreater;
    public static Expr labelIncreasing;
    public static Expr labelDecreasing;
    public static Expr labelLessOrEqual;
    public static Expr labelGreaterOrEqual;
    public static Expr labelTilde;
    public static Expr labelApproach;
    public static Expr labelDiff;
    public static Expr labelPartial;
    public static Expr labelLimit;
    public static Expr labelLimitAlg;
    public static Expr labelLimitAlgConst;
    public static Expr labelImplies;
    public static Expr labelImpliedBy;
    public static Expr labelEquivalent;
    public static Expr labelContains;
    public static Expr labelContained;
    public static Expr labelDisjoint;
    public static Expr labelOverlaps;
    public static Expr labelLeft;
    public static Expr labelLeftNullary;
    public static Expr labelLeftBar2;
    public static Expr labelLeftBar2Plus;
    public static Expr labelLeftRightPlus;
    public static Expr labelLeftRightMinus;
    public static Expr labelTopBottomPlus;
    public static Expr labelTopBottomMinus;
    public static Expr labelBackspace;
    public static Expr labelDeleteKey;
    public static Expr labelKillLine;
    public static Expr labelRight;
    public static Expr labelRightNullary;
    public static Expr labelRightBar;
    public static Expr labelRightEquiv;
    public static Expr labelUp;
    public static Expr labelDown;
    public static Expr labelLeftRight;
    public static Expr labelTop;
    public static Expr labelTopNullary;
    public static Expr labelBottom;
    public static Expr labelBottomNullary;
    public static Expr labelNothing;
    public static Expr labelAll;
    public static Expr labelBlock;
    public static Expr labelBlockArguments;
    public static Expr labelBlockNoBorder;
    public static Expr labelNotLogical;
    public static Expr labelInfInteger;
    public static Expr labelInfPair;
    public static Expr labelInfApprox;
    public static Expr labelInfIntegerInList;
    public static Expr labelInfGeneInList;
    public static Expr labelInfProperties;
    public static Expr labelInfIndexAndProperty;
    public static Expr labelInfMultiMonomial;
    public static Expr labelInfFileName;
    public static Expr labelInfLocation;
    public static Expr labelOrientation;
    public static Expr labelHorizontal;
    public static Expr labelVertical;
    public static Expr labelDer;
    public static Expr labelRules;
    public static Expr labelNPlusOne;
    public static Expr labelNMinusOne;
    public static Expr labelLeftInterro;
    public static Expr labelRightInterro;
    public static Expr labelLeftNullaryDash;
    public static Expr labelRightNullaryDash;
    public static Expr labelExcept;
    public static Expr labelErase;
    public static Expr labelQuestion;
    public static Expr labelSpace;
    public static Expr labelMathCal;
    public static Expr labelMinWidth;
    public static Expr labelMaxWidth;
    public static Expr labelMinWidthHt;
    public static Expr labelMinWidthCols;
    public static Expr labelMaxWidthCols;
    public static Expr labelWindowWidth;
    public static Expr labelWindowHeight;
    public static Expr labelSupportWidth;
    public static Expr labelSupportHeight;
    public static Expr labelSupportX;
    public static Expr labelSupportY;
    public static Expr labelShape;
    public static Expr labelSquare;
    public static Expr labelRounded;
    public static Expr labelDisk;
    public static Expr labelBorderColor;
    public static Expr labelBold;
    public static Expr labelNormal;
    public static Expr labelColor; // color
    public static Expr labelBackgroundColor; // colorBg
    public static Expr labelBlack; // black
    public static Expr labelBlue; // blue
    public static Expr labelRed; // red
    public static Expr labelGreen; // green
    public static Expr labelYellow; // yellow
    public static Expr labelCyan; // cyan
    public static Expr labelGray; // gray
    public static Expr labelMagenta; // magenta
    public static Expr labelOrange; // orange
    public static Expr labelPink; // pink
    public static Expr labelRedOperator; // redOperator
    public static Expr labelWhiteButton; // whiteButton
    public static Expr labelGrayButton; // grayButton
    public static Expr labelBlueButton; // blueButton
    public static Expr labelBlueLink; // blueLink
    public static Expr labelYellowButton; // yellowButton
    public static Expr labelGreenButton; // greenButton
    public static Expr labelRedButton; // redButton
    public static Expr labelPaste; // paste
    public static Expr labelLogin;
    public static Expr labelLogout;
    public static Expr labelWithTable;
    public static Expr labelWithArray;
    public static Expr labelWithTrueAnswer;
    public static Expr labelWithAnswer;
    public static Expr labelWithHeader;
    public static Expr labelWithLimit;
    public static Expr labelWithIndeterminate;
    public static Expr labelWithUndefined;
    public static Expr labelWithParagraph;
    public static Expr labelAdjust;
    public static Expr labelCanWrite;
    public static Expr labelCanRead;
    public static Expr labelCanCalculate;
    public static Expr labelCanEdit;
    public static Expr labelCanClear;
    public static Expr labelCanOpen;
    public static Expr labelCanSave;
    public static Expr labelCanGetLink;
    public static Expr labelCanSend;
    public static Expr labelCanAnswer;
    public static Expr labelCanPost;
    public static Expr labelCorrectionPass;
    public static Expr labelCanSetCorrectionPass;
    public static Expr labelNewForumItem;
    public static Expr labelPublic;
    public static Expr labelPrivate;
    public static Expr labelOwnerRole;
    public static Expr labelAdminRole;
    public static Expr labelEditorRole;
    public static Expr labelReaderRole;
    public static Expr labelLevel;
    public static Expr labelPhase;
    public static Expr labelPhases;
    public static Expr labelModel;
    public static Expr labelScores;
    public static Expr labelDragAndDropOperator;
    public static Expr labelSelectionDrop;
    public static Expr labelSelectionOf;
    public static Expr labelSelectionAddOf;
    public static Expr labelSelectionMultOf;
    public static Expr labelSelectionMinus;
    public static Expr labelSelectionDivisorOf;
    public static Expr labelSelectionExponentOf;
    public static Expr labelAdditionNumerator;
    public static Expr labelMultiplicationNumerator;
    public static Expr labelDivisionNumerator;
    public static Expr labelMultiplicationDenominator;
    public static Expr labelDivisionDenominator;
    public static Expr labelAdditionNumbers;
    public static Expr labelAdditionMonomials;
    public static Expr labelAssociativity;
    public static Expr labelParenthesesExit;
    public static Expr labelParenthesesEntry;
    public static Expr labelCommutativity;
    public static Expr labelNumeratorAsFactor;
    public static Expr labelDenominatorAsFractionDivisor;
    public static Expr labelDivisorProductArg;
    public static Expr labelFactorOut;
    public static Expr labelAddMembers;
    public static Expr labelSubtractMembers;
    public static Expr labelMultiplyMembers;
    public static Expr labelDivideMembers;
    public static Expr labelAddMemberToMember;
    public static Expr labelSubtractMemberFromMember;
    public static Expr labelMultiplyMemberByMember;
    public static Expr labelExpansion;
    public static Expr labelCompilation;
    public static Expr labelSubstitution;
    public static Expr labelSubst;
    public static Expr labelPrimeFactorList;
    public static Expr labelAppType;
    public static Expr labelForumId;
    public static Expr labelReplyId;
    public static Expr labelUid;
    public static Expr labelForumMode;
    public static Expr labelForumPost;
    public static Expr labelForumEdit;
    public static Expr labelForumRead;
    public static Expr labelElementId;
    public static Expr labelReadOnly;
    public static Expr labelTetris;
    public static Expr labelAplusix;
    public static Expr labelHome;
    public static Expr labelPhaseEnd;
    public static Expr labelTetrisEnd;
    public static Expr labelRun;
    public static Expr labelPause;
    public static Expr labelNext;
    public static Expr labelPrevious;
    public static Expr labelSummary;
    public static Expr labelDialog;
    public static Expr labelPalette;
    public static Expr labelDiscovery;
    public static Expr labelTraining;
    public static Expr labelTest;
    public static Expr labelCorrection;
    public static Expr labelGame;
    public static Expr labelNoPhase;
    public static Expr labelPouTab;
    public static Expr labelNoMatch;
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

    // Creates every label through the inherited label table; the order of creation is kept as is.
    public static void initLabels() {
        // The assignments run one after another with no error handling. If a call throws part way
        // through, every field below it keeps its previous value, which is null on a first run.
        // The string passed in is the stored key. The Java field name is independent of it, so
        // renaming a field leaves the key untouched, while editing the string changes which key
        // the field holds.
        labelM = labelTable.ofEscaped("m");
        // n
        labelN = labelTable.ofEscaped("n");
        // math
        labelMath = labelTable.ofEscaped("math");
        // symbol
        labelSymbol = labelTable.ofEscaped("symbole");
        // mathAuto
        labelMathAuto = labelTable.ofEscaped("mathAuto");
        // mixed
        labelMixed = labelTable.ofEscaped("mixte");
        // text
        labelText = labelTable.ofEscaped("texte");
        // bubble
        labelBubble = labelTable.ofEscaped("bulle");
        // object
        labelObject = labelTable.ofEscaped("objet");
        // empty
        labelEmpty = labelTable.ofEscaped("vide");
        // something
        labelSomething = labelTable.ofEscaped("qqchose");
        // mText
        labelMText = labelTable.ofEscaped("mText");
        // icon
        labelIcon = labelTable.ofEscaped("icone");
        // image
        labelImage = labelTable.ofEscaped("image");
        // adresseImage
        labelImageAddress = labelTable.ofEscaped("adresseImage");
        // id
        labelId = labelTable.ofEscaped("id");
        // username
        labelUsername = labelTable.ofEscaped("username");
        // owner
        labelOwner = labelTable.ofEscaped("owner");
        // nom
        labelLastName = labelTable.ofEscaped("nom");
        // prenom
        labelFirstName = labelTable.ofEscaped("prenom");
        // photo_id
        labelPhotoId = labelTable.ofEscaped("photo_id");
        // description
        labelDescription = labelTable.ofEscaped("description");
        // email
        labelEmail = labelTable.ofEscaped("email");
        // modified_at
        labelModifiedAt = labelTable.ofEscaped("modified_at");
        // last_reception
        labelLastReception = labelTable.ofEscaped("last_reception");
        // last_writer
        labelLastWriter = labelTable.ofEscaped("last_writer");
        // main_levee_a
        labelMainLeveeA = labelTable.ofEscaped("main_levee_a");
        // no_main_levee
        labelNoMainLevee = labelTable.ofEscaped("no_main_levee");
        // modif
        labelModif = labelTable.ofEscaped("modif");
        // nom_cano
        labelCanoName = labelTable.ofEscaped("nom_cano");
        // statut_cano
        labelCanoStatus = labelTable.ofEscaped("statut_cano");
        // mode
        labelMode = labelTable.ofEscaped("mode");
        // type
        labelType = labelTable.ofEscaped("type");
        // sorte
        labelSort = labelTable.ofEscaped("sorte");
        // sorteDe
        labelSortOf = labelTable.ofEscaped("sorteDe");
        // instanceDe
        labelInstanceOf = labelTable.ofEscaped("instanceDe");
        // parametre
        labelParameter = labelTable.ofEscaped("parametre");
        // option
        labelOption = labelTable.ofEscaped("option");
        // calcul_num
        labelCalcNum = labelTable.ofEscaped("calcul_num");
        // niv_alg_dyn
        labelAlgLevelDyn = labelTable.ofEscaped("niv_alg_dyn");
        // niv-exe
        labelLevelExe = labelTable.ofEscaped("niv-exe");
        // semantique
        labelSemantics = labelTable.ofEscaped("semantique");
        // calcul
        labelCalcul = labelTable.ofEscaped("calcul");
        // profondeur_saisie
        labelInputDepth = labelTable.ofEscaped("profondeurSaisie");
        // These seven keys form a flag group: a cacher/montrer pair followed by five "sans..."
        // keys. Each is a separate call, so each flag gets its own entry, and no flag is derived
        // from another.
        labelHide = labelTable.ofEscaped("cacher");
        labelShow = labelTable.ofEscaped("montrer");
        labelNoExit = labelTable.ofEscaped("sansExit");
        labelNoEntry = labelTable.ofEscaped("sansEntree");
        labelNoOperatorSelection = labelTable.ofEscaped("sansSelectionOperateur");
        labelNoTableSelection = labelTable.ofEscaped("sansSelectionTableau");
        labelNoShift = labelTable.ofEscaped("sansDecalage");
        // info
        labelInfo = labelTable.ofEscaped("info");
        // size
        labelSize = labelTable.ofEscaped("taille");
        // date
        labelDate = labelTable.ofEscaped("date");
        // position_avec_textes
        labelPosWithTexts = labelTable.ofEscaped("posAvecTextes");
        // saisie
        labelInput = labelTable.ofEscaped("saisie");
        // reponse
        labelAnswer = labelTable.ofEscaped("reponse");
        // reponseIdentite
        labelAnswerIdentity = labelTable.ofEscaped("reponseIdentite");
        // reponseMulti
        labelAnswerMulti = labelTable.ofEscaped("reponseMulti");
        // choix
        labelChoice = labelTable.ofEscaped("choix");
        // typeChoix
        labelChoiceType = labelTable.ofEscaped("typeChoix");
        // changer
        labelChange = labelTable.ofEscaped("changer");
        // choixRadio
        labelRadioChoice = labelTable.ofEscaped("choixRadio");
        // choixCase
        labelBoxChoice = labelTable.ofEscaped("choixCase");
        // entete
        labelHeader = labelTable.ofEscaped("entete");
        // brouillon
        labelDraft = labelTable.ofEscaped("brouillon");
        // saisieMath
        labelMathInput = labelTable.ofEscaped("saisieMath");
        // justeCree
        labelJustCreated = labelTable.ofEscaped("justeCree");
        // groupe
        labelGroup = labelTable.ofEscaped("groupe");
        // duplication
        labelDuplication = labelTable.ofEscaped("duplication");
        // vrai
        labelTrue = labelTable.ofEscaped("vrai");
        // faux
        labelFalse = labelTable.ofEscaped("faux");
        // baliseEPS8
        labelTagEps8 = labelTable.ofEscaped("baliseEPS8");
        // baliseMathML
        labelTagMathMl = labelTable.ofEscaped("baliseMathML");
        // baliseMsEquation
        labelTagMsEquation = labelTable.ofEscaped("baliseMsEquation");
        // syntaxe
        labelSyntax = labelTable.ofEscaped("syntaxe");
        // bienForme
        labelWellFormed = labelTable.ofEscaped("bienForme");
        // inacheve
        labelIncomplete = labelTable.ofEscaped("inacheve");
        // nonEquilibre
        labelNotBalanced = labelTable.ofEscaped("nonEquilibre");
        // horsDomaine
        labelOutOfDomain = labelTable.ofEscaped("horsDomaine");
        // nonComparable
        labelNotComparable = labelTable.ofEscaped("nonComparable");
        // nonEgalite
        labelNotEqual = labelTable.ofEscaped("nonEgalite");
        // nonIndentite
        labelNotIdentity = labelTable.ofEscaped("nonIndentite");
        // nonSelonModele
        labelNotPerModel = labelTable.ofEscaped("nonSelonModele");
        // solutions
        labelSolutions = labelTable.ofEscaped("solutions");
        // ok
        labelOk = labelTable.ofEscaped("ok");
        // oui
        labelYes = labelTable.ofEscaped("oui");
        // masque
        labelMask = labelTable.ofEscaped("masque");
        // libre
        labelFree = labelTable.ofEscaped("libre");
        // err
        labelError = labelTable.ofEscaped("err");
        // bad
        labelBad = labelTable.ofEscaped("bad");
        // annuler
        labelCancel = labelTable.ofEscaped("annuler");
        // expression
        labelExpression = labelTable.ofEscaped("expression");
        // formule
        labelFormula = labelTable.ofEscaped("formule");
        // expMathEtInfo
        labelExpMathInfo = labelTable.ofEscaped("expMathEtInfo");
        // nonExpress
        labelNotExpress = labelTable.ofEscaped("nonExpress");
        // mere
        labelParent = labelTable.ofEscaped("mere");
        // operateur
        labelOperator = labelTable.ofEscaped("operateur");
        // instanceOperateur
        labelOperatorInstance = labelTable.ofEscaped("instanceOperateur");
        // operEquivUser
        labelOperatorEquivUser = labelTable.ofEscaped("operEquivUser");
        // operEquivSysteme
        labelOperatorEquivSystem = labelTable.ofEscaped("operEquivSysteme");
        // equivalentDnD
        labelEquivalentDnd = labelTable.ofEscaped("equivalentDnD");
        // definition
        labelDefinition = labelTable.ofEscaped("definition");
        // developpable
        labelDevelopable = labelTable.ofEscaped("developpable");
        // typeAppli
        labelAppType = labelTable.ofEscaped("typeAppli");
        // pseudo
        labelPseudo = labelTable.ofEscaped("pseudo");
        // pseudo_de
        labelPseudoOf = labelTable.ofEscaped("pseudoDe");
        // champs
        labelFields = labelTable.ofEscaped("champs");
        // exemple
        labelExample = labelTable.ofEscaped("exemple");
        // explication
        labelExplanation = labelTable.ofEscaped("explication");
        // ajouter_explications
        labelAddExplanations = labelTable.ofEscaped("ajouter_explications");
        // enlever_explications
        labelRemoveExplanations = labelTable.ofEscaped("enlever_explications");
        // verifier
        labelVerify = labelTable.ofEscaped("verifier");
        // noEx
        labelNoExercise = labelTable.ofEscaped("noEx");
        // titre
        labelTitle = labelTable.ofEscaped("titre");
        // titre_cano
        labelCanoTitle = labelTable.ofEscaped("titre_cano");
        // animateur_cano
        labelCanoAnimator = labelTable.ofEscaped("animateur_cano");
        // titre_bouton
        labelButtonTitle = labelTable.ofEscaped("titre_bouton");
        // auteur
        labelAuthor = labelTable.ofEscaped("auteur");
        // sujet
        labelSubject = labelTable.ofEscaped("sujet");
        // corps
        labelBody = labelTable.ofEscaped("corps");
        // argument
        labelArgument = labelTable.ofEscaped("argument");
        // temporaire
        labelTemporary = labelTable.ofEscaped("temporaire");
        // arite
        labelArity = labelTable.ofEscaped("arite");
        // priorite
        labelPriority = labelTable.ofEscaped("priorite");
        // unaireOuvert
        labelOpenUnary = labelTable.ofEscaped("unaireOuvert");
        // remontable
        labelBubbleUp = labelTable.ofEscaped("remontable");
        // normaliseUnaireOuvert
        labelNormalizeOpenUnary = labelTable.ofEscaped("normaliseUnaireOuvert");
        // avecUnaireOuvert
        labelWithOpenUnary = labelTable.ofEscaped("avecUnaireOuvert");
        // associatif
        labelAssociative = labelTable.ofEscaped("associatif");
        // commutatif
        labelCommutative = labelTable.ofEscaped("commutatif");
        // commute_en
        labelCommutesTo = labelTable.ofEscaped("commute_en");
        // commute_norme_en
        labelCommutesNormTo = labelTable.ofEscaped("commute_norme_en");
        // nombre
        labelNumber = labelTable.ofEscaped("nombre");
        // premier
        labelPrime = labelTable.ofEscaped("premier");
        // proportionnel
        labelProportional = labelTable.ofEscaped("proportionnel");
        // pgcd
        labelGcd = labelTable.ofEscaped("pgcd");
        // ppcm
        labelLcm = labelTable.ofEscaped("ppcm");
        // calculQ
        labelCalcQ = labelTable.ofEscaped("calculQ");
        // calculD
        labelCalcD = labelTable.ofEscaped("calculD");
        // relation
        labelRelation = labelTable.ofEscaped("relation");
        // fonction
        labelFunction = labelTable.ofEscaped("fonction");
        // compare
        labelCompare = labelTable.ofEscaped("compare");
        // raisonnement
        labelReasoning = labelTable.ofEscaped("raisonnement");
        // fleche
        labelArrow = labelTable.ofEscaped("fleche");
        // procheDe
        labelCloseTo = labelTable.ofEscaped("procheDe");
        // inconnu
        labelUnknown = labelTable.ofEscaped("inconnu");
        // lettre
        labelLetter = labelTable.ofEscaped("lettre");
        // mot
        labelWord = labelTable.ofEscaped("mot");
        // blanc
        labelBlank = labelTable.ofEscaped("blanc");
        // ligne
        labelLine = labelTable.ofEscaped("ligne");
        // paragraphe
        labelParagraph = labelTable.ofEscaped("paragraphe");
        // section
        labelSection = labelTable.ofEscaped("section");
        // document
        labelDocument = labelTable.ofEscaped("document");
        // fin
        labelEnd = labelTable.ofEscaped("fin");
        // forum
        labelForum = labelTable.ofEscaped("forum");
        // forumItem
        labelForumItem = labelTable.ofEscaped("forumItem");
        // writeForum
        labelWriteForum = labelTable.ofEscaped("writeForum");
        // message
        labelMessage = labelTable.ofEscaped("message");
        // get
        labelGet = labelTable.ofEscaped("get");
        // digit
        labelDigit = labelTable.ofEscaped("chiffre");
        // nat
        labelNat = labelTable.ofEscaped("nat");
        // dec
        labelDec = labelTable.ofEscaped("dec");
        // entier
        labelInteger = labelTable.ofEscaped("entier");
        // rationnel
        labelRational = labelTable.ofEscaped("rationnel");
        // decimal
        labelDecimal = labelTable.ofEscaped("decimal");
        // var
        labelVar = labelTable.ofEscaped("var");
        // fractionNormaleApprox
        labelFractionNormalApprox = labelTable.ofEscaped("fractionNormaleApprox");
        // avecRelationsDecomposees
        labelWithDecomposedRelations = labelTable.ofEscaped("avecRelationsDecomposees");
        // formeCanoSystEqLineaire
        labelCanoLinearSystemForm = labelTable.ofEscaped("formeCanoSystEqLineaire");
        // formeCanoRelationLineaire
        labelCanoLinearRelationForm = labelTable.ofEscaped("formeCanoRelationLineaire");
        // multiPolyNormalApprox
        labelMultiPolyNormalApprox = labelTable.ofEscaped("multiPolyNormalApprox");
        // varUnification
        labelVarUnification = labelTable.ofEscaped("varUnification");
        // boutonUnaire
        labelUnaryButton = labelTable.ofEscaped("boutonUnaire");
        // lien
        labelLink = labelTable.ofEscaped("lien");
        // ouvrir
        labelOpen = labelTable.ofEscaped("ouvrir");
        // enregistrer
        labelSave = labelTable.ofEscaped("enregistrer");
        // enregistrer_sous
        labelSaveAs = labelTable.ofEscaped("enregistrer_sous");
        // mkdir
        labelMkdir = labelTable.ofEscaped("mkdir");
        // trier
        labelSortItems = labelTable.ofEscaped("trier");
        // supprimer
        labelDelete = labelTable.ofEscaped("supprimer");
        // actualiser
        labelRefresh = labelTable.ofEscaped("actualiser");
        // boutonLien
        labelLinkButton = labelTable.ofEscaped("boutonLien");
        // boutonTexte
        labelTextButton = labelTable.ofEscaped("boutonTexte");
        // diviser
        labelDivide = labelTable.ofEscaped("diviser");
        // modulo
        labelModulo = labelTable.ofEscaped("modulo");
        // Colon
        labelColon = labelTable.ofEscaped("deuxpoints");
        // Inverse
        labelInverse = labelTable.ofEscaped("inverse");
        // Plus
        labelPlus = labelTable.ofEscaped("plus");
        // UnaryPlus
        labelUnaryPlus = labelTable.ofEscaped("plusUnaire");
        // NullaryPlus
        labelNullaryPlus = labelTable.ofEscaped("plus0aire");
        // Belongs to the "0aire" family with "plus0aire" above and "prime0aire" below. The suffix
        // is part of the key, so the three strings must stay distinct from "plus", "moins" and
        // "prime".
        labelNullaryMinus = labelTable.ofEscaped("moins0aire");
        // NullaryPrime
        labelNullaryPrime = labelTable.ofEscaped("prime0aire");
        // Multiply
        labelMultiply = labelTable.ofEscaped("multiplier");
        // Cross
        labelCross = labelTable.ofEscaped("croix");
        // Dot
        labelDot = labelTable.ofEscaped("point");
        // ImplicitMultiply
        labelImplicitMultiply = labelTable.ofEscaped("multiplierImplicite");
        // Ln
        labelLn = labelTable.ofEscaped("ln");
        // Log
        labelLog = labelTable.ofEscaped("log");
        // Exp
        labelExp = labelTable.ofEscaped("exponentielle");
        // Pi
        labelPi = labelTable.ofEscaped("pi");
        // infini
        labelInfinity = labelTable.ofEscaped("infini");
        // indetermine
        labelIndeterminate = labelTable.ofEscaped("indetermine");
        // indefini
        labelUndefined = labelTable.ofEscaped("indefini");
        // Sine
        labelSine = labelTable.ofEscaped("sinus");
        // Cosine
        labelCosine = labelTable.ofEscaped("cosinus");
        // Tangent
        labelTangent = labelTable.ofEscaped("tangente");
        // Cotangent
        labelCotangent = labelTable.ofEscaped("cotangente");
        // ArcSine
        labelArcSine = labelTable.ofEscaped("arcSinus");
        // ArcCosine
        labelArcCosine = labelTable.ofEscaped("arcCosinus");
        // ArcTangent
        labelArcTangent = labelTable.ofEscaped("arcTangente");
        // Sinh
        labelSinh = labelTable.ofEscaped("sinush");
        // Cosh
        labelCosh = labelTable.ofEscaped("cosinush");
        // Tanh
        labelTanh = labelTable.ofEscaped("tangenteh");
        // factoriel
        labelFactorial = labelTable.ofEscaped("factoriel");
        // SineType
        labelSineType = labelTable.ofEscaped("typeSinus");
        // moins
        labelMinus = labelTable.ofEscaped("moins");
        // indice
        labelIndex = labelTable.ofEscaped("indice");
        // indiceOperateur
        labelIndexOperator = labelTable.ofEscaped("indiceOperateur");
        // nuple
        labelTuple = labelTable.ofEscaped("nuple");
        // min
        labelMin = labelTable.ofEscaped("min");
        // max
        labelMax = labelTable.ofEscaped("max");
        // virgule
        labelComma = labelTable.ofEscaped("virgule");
        // pointVirgule
        labelSemicolon = labelTable.ofEscaped("pointVirgule");
        // csv
        labelCsv = labelTable.ofEscaped("csv");
        // puissance
        labelPower = labelTable.ofEscaped("puissance");
        // exposant_operateur
        labelExponentOperator = labelTable.ofEscaped("exposantOperateur");
        // indice_exposant
        labelIndexExponent = labelTable.ofEscaped("indiceExposant");
        // indice_exposant_operateur
        labelIndexExponentOperator = labelTable.ofEscaped("indExpoOperateur");
        // racine
        labelRoot = labelTable.ofEscaped("racine");
        // conjugue
        labelConjugate = labelTable.ofEscaped("conjugue");
        // top_racine
        labelRootTop = labelTable.ofEscaped("topRacine");
        // racine_latex
        labelRootLatex = labelTable.ofEscaped("racineLatex");
        // racine_latex2
        labelRootLatex2 = labelTable.ofEscaped("racineLatex2");
        // ouvrante
        labelOpening = labelTable.ofEscaped("ouvrante");
        // fermante
        labelClosing = labelTable.ofEscaped("fermante");
        // tracable
        labelTraceable = labelTable.ofEscaped("tracable");
        // popcorn
        labelPopcorn = labelTable.ofEscaped("popcorn");
        // popcornprio
        labelPopcornPriority = labelTable.ofEscaped("popcornprio");
        // matLi
        labelMatrixLi = labelTable.ofEscaped("matLi");
        // matrice
        labelMatrix = labelTable.ofEscaped("matrice");
        // table
        labelTable = labelTable.ofEscaped("table");
        // tableCadre
        labelTableFrame = labelTable.ofEscaped("tableCadre");
        // tableABoutons
        labelTableButtons = labelTable.ofEscaped("tableABoutons");
        // tableCommande
        labelTableCommand = labelTable.ofEscaped("tableCommande");
        // tableCalcul
        labelTableCalc = labelTable.ofEscaped("tableCalcul");
        // tableEquiv
        labelTableEquiv = labelTable.ofEscaped("tableEquiv");
        // table00
        labelTable00 = labelTable.ofEscaped("table00");
        // tableGeneration
        labelTableGeneration = labelTable.ofEscaped("tableGeneration");
        // tableau
        labelArray = labelTable.ofEscaped("tableau");
        // tableauChoix
        labelArrayChoice = labelTable.ofEscaped("tableauChoix");
        // tableauTetris
        labelArrayTetris = labelTable.ofEscaped("tableauTetris");
        // tableauC4M
        labelArrayC4M = labelTable.ofEscaped("tableauC4M");
        // nombre_phases_tetris
        labelTetrisPhaseCount = labelTable.ofEscaped("nombre_phases_tetris");
        // nombre_phases_aplusix
        labelAplusixPhaseCount = labelTable.ofEscaped("nombre_phases_aplusix");
        // numero_phase
        labelPhaseNumber = labelTable.ofEscaped("numero_phase");
        // nombre_cibles_phase
        labelPhaseTargetCount = labelTable.ofEscaped("nombre_cibles_phase");
        // numero_cible
        labelTargetNumber = labelTable.ofEscaped("numero_cible");
        // tableZZ1DU
        labelTableZz1du = labelTable.ofEscaped("tableZZ1DU");
        // pseudoMath
        labelPseudoMath = labelTable.ofEscaped("pseudoMath");
        // sansBord
        labelNoBorder = labelTable.ofEscaped("sansBord");
        // nbBarresVert
        labelVertBarCount = labelTable.ofEscaped("nbBarresVert");
        // nbBarresHz
        labelHorizBarCount = labelTable.ofEscaped("nbBarresHz");
        // bouton
        labelButton = labelTable.ofEscaped("bouton");
        // boutonPlus
        labelButtonPlus = labelTable.ofEscaped("boutonPlus");
        // boutonMoins
        labelButtonMinus = labelTable.ofEscaped("boutonMoins");
        // boutonRadio
        labelRadioButton = labelTable.ofEscaped("boutonRadio");
        // boutonRadioCoche
        labelCheckedRadioButton = labelTable.ofEscaped("boutonRadioCoche");
        // deuxBoutonsRadio
        labelTwoRadioButtons = labelTable.ofEscaped("deuxBoutonsRadio");
        // caseACocher
        labelCheckbox = labelTable.ofEscaped("caseACocher");
        // caseCochee
        labelCheckedBox = labelTable.ofEscaped("caseCochee");
        // lignesFixes
        labelFixedRows = labelTable.ofEscaped("lignesFixes");
        // colonnesFixes
        labelFixedColumns = labelTable.ofEscaped("colonnesFixes");
        // etAccolade
        labelAndBrace = labelTable.ofEscaped("etAccolade");
        // et
        labelAnd = labelTable.ofEscaped("et");
        // ou
        labelOr = labelTable.ofEscaped("ou");
        // non
        labelNot = labelTable.ofEscaped("non");
        // etNat
        labelNatAnd = labelTable.ofEscaped("etNat");
        // ouNat
        labelNatOr = labelTable.ofEscaped("ouNat");
        // nonNat
        labelNatNot = labelTable.ofEscaped("nonNat");
        // ouReponse
        labelAnswerOr = labelTable.ofEscaped("ouReponse");
        // Abs
        labelAbs = labelTable.ofEscaped("abs");
        // Floor
        labelFloor = labelTable.ofEscaped("floor");
        // Ceil
        labelCeil = labelTable.ofEscaped("ceil");
        // Norm
        labelNorm = labelTable.ofEscaped("norme");
        // vecteur
        labelVector = labelTable.ofEscaped("vecteur");
        // mesureAlg
        labelAlgMeasure = labelTable.ofEscaped("mesureAlg");
        // distance
        labelDistance = labelTable.ofEscaped("dist");
        // angle
        labelAngle = labelTable.ofEscaped("angle");
        // prime
        labelPrimeMark = labelTable.ofEscaped("prime");
        // primeb
        labelPrimeBold = labelTable.ofEscaped("primeb");
        // integrale
        labelIntegral = labelTable.ofEscaped("integrale");
        // grandOperateur
        labelBigOperator = labelTable.ofEscaped("grandOperateur");
        // somme
        labelSum = labelTable.ofEscaped("somme");
        // moyenne
        labelMean = labelTable.ofEscaped("moyenne");
        // ecartType
        labelStdDev = labelTable.ofEscaped("ecartType");
        // produit
        labelProduct = labelTable.ofEscaped("produit");
        // Runs before labelCoproduct even though the field list declares it after. Creation order
        // comes from this method.
        labelCrossProduct = labelTable.ofEscaped("produitVectoriel");
        // coproduit
        labelCoproduct = labelTable.ofEscaped("coproduit");
        // grandEt
        labelBigAnd = labelTable.ofEscaped("grandEt");
        // grandOu
        labelBigOr = labelTable.ofEscaped("grandOu");
        // grand_union
        labelBigUnion = labelTable.ofEscaped("grandUnion");
        // grand_inter
        labelBigIntersection = labelTable.ofEscaped("grandInter");
        // liste
        labelList = labelTable.ofEscaped("liste");
        // "listeABords" is a key separate from "liste" just above. The two labels are independent
        // entries, not a base label with an option.
        labelListWithBorders = labelTable.ofEscaped("listeABords");
        // pour
        labelFor = labelTable.ofEscaped("pour");
        // soit
        labelLet = labelTable.ofEscaped("soit");
        // avec
        labelWith = labelTable.ofEscaped("avec");
        // "quand" completes the pour/soit/avec group above it. Each of the four is its own key.
        labelWhen = labelTable.ofEscaped("quand");
        // condition
        labelCondition = labelTable.ofEscaped("condition");
        // condition_def
        labelConditionDefault = labelTable.ofEscaped("conditionDef");
        // visible
        labelVisible = labelTable.ofEscaped("visible");
        // existe
        labelExists = labelTable.ofEscaped("existe");
        // ensemble
        labelSet = labelTable.ofEscaped("ensemble");
        // reels
        labelReals = labelTable.ofEscaped("reels");
        // complexes
        labelComplexes = labelTable.ofEscaped("complexes");
        // intervalle
        labelInterval = labelTable.ofEscaped("intervalle");
        // separeInterval
        labelSeparateInterval = labelTable.ofEscaped("separeInterval");
        // match
        labelMatch = labelTable.ofEscaped("match");
        // xxx
        labelXxx = labelTable.ofEscaped("xxx");
        // "zzz" and "xxx" just above are two distinct keys, each held in its own field.
        labelZzz = labelTable.ofEscaped("zzz");
        // cadre
        labelFrame = labelTable.ofEscaped("cadre");
        // zoom2
        labelZoom2 = labelTable.ofEscaped("zoom2");
        // booleen
        labelBoolean = labelTable.ofEscaped("booleen");
        // idem
        labelSame = labelTable.ofEscaped("idem");
        // valeur
        labelValue = labelTable.ofEscaped("valeur");
        // defaut
        labelDefault = labelTable.ofEscaped("defaut");
        // dessin
        labelDrawing = labelTable.ofEscaped("dessin");
        // numerique
        labelNumeric = labelTable.ofEscaped("numerique");
        // numeriqueEtVariables
        labelNumericAndVariables = labelTable.ofEscaped("numeriqueEtVariables");
        // constant
        labelConstant = labelTable.ofEscaped("constant");
        // type_resultat
        labelResultType = labelTable.ofEscaped("type_resultat");
        // type_argument
        labelArgumentType = labelTable.ofEscaped("type_argument");
        // vraiesVariables
        labelTrueVariables = labelTable.ofEscaped("vraiesVariables");
        // degreFraction
        labelFractionDegree = labelTable.ofEscaped("degreFraction");
        // quelconque
        labelAny = labelTable.ofEscaped("quelconque");
        // lu2D
        labelRead2D = labelTable.ofEscaped("lu2D");
        // positionnement2D
        labelPosition2D = labelTable.ofEscaped("positionnement2D");
        // prefixe2D
        labelPrefix2D = labelTable.ofEscaped("prefixe2D");
        // infixe2D
        labelInfix2D = labelTable.ofEscaped("infixe2D");
        // postfixe2D
        labelPostfix2D = labelTable.ofEscaped("postfixe2D");
        // encadrant2D
        labelEnclosing2D = labelTable.ofEscaped("encadrant2D");
        // hautfixe2D
        labelTopFixed2D = labelTable.ofEscaped("hautfixe2D");
        // basfixe2D
        labelBottomFixed2D = labelTable.ofEscaped("basfixe2D");
        // affi2DsymLocal
        labelDisplay2DSymLocal = labelTable.ofEscaped("affi2DsymLocal");
        // prendre2Dpour1Duser
        labelTake2DAs1D = labelTable.ofEscaped("prendre2Dpour1Duser");
        // propose_indice_exposant
        labelProposeIndexExpo = labelTable.ofEscaped("proposeIndiceExpo");
        // indice_exposant_centre
        labelCenteredIndexExponent = labelTable.ofEscaped("indiceExposantCentre");
        // lu1D
        labelRead1D = labelTable.ofEscaped("lu1D");
        // commande
        labelCommand = labelTable.ofEscaped("commande");
        // commandeLatex
        labelCommandLatex = labelTable.ofEscaped("commandeLatex");
        // lu_latex
        labelReadLatex = labelTable.ofEscaped("luLatex");
        // texte_latex
        labelTextLatex = labelTable.ofEscaped("texteLatex");
        // prefix special latex
        labelPrefixSpecialLatex = labelTable.ofEscaped("prefixSpecialLatex");
        // encadrant_latex
        labelEnclosingLatex = labelTable.ofEscaped("encadrantLatex");
        // tabular
        labelTabular = labelTable.ofEscaped("tabular");
        // tabularCel
        labelTabularCell = labelTable.ofEscaped("tabularCel");
        // positionnement1D
        labelPosition1D = labelTable.ofEscaped("positionnement1D");
        // prefixe1D
        labelPrefix1D = labelTable.ofEscaped("prefixe1D");
        // infixe1D
        labelInfix1D = labelTable.ofEscaped("infixe1D");
        // postfixe1D
        labelPostfix1D = labelTable.ofEscaped("postfixe1D");
        // underOver
        labelUnderOver = labelTable.ofEscaped("underOver");
        // prefixeMathML
        labelPrefixMathMl = labelTable.ofEscaped("prefixeMathML");
        // infixeMathML
        labelInfixMathMl = labelTable.ofEscaped("infixeMathML");
        // postfixeMathML
        labelPostfixMathMl = labelTable.ofEscaped("postfixeMathML");
        // prefixeMathMLword
        labelPrefixMathMlWord = labelTable.ofEscaped("prefixeMathMLword");
        // infixeMathMLword
        labelInfixMathMlWord = labelTable.ofEscaped("infixeMathMLword");
        // postfixeMathMLword
        labelPostfixMathMlWord = labelTable.ofEscaped("postfixeMathMLword");
        // prefixeMsEquation
        labelPrefixMsEquation = labelTable.ofEscaped("prefixeMsEquation");
        // infixeMsEquation
        labelInfixMsEquation = labelTable.ofEscaped("infixeMsEquation");
        // postfixeMsEquation
        labelPostfixMsEquation = labelTable.ofEscaped("postfixeMsEquation");
        // HTML
        labelHtml = labelTable.ofEscaped("HTML");
        // EPLW
        labelEplw = labelTable.ofEscaped("EPLW");
        // MsEquation
        labelMsEquation = labelTable.ofEscaped("MsEquation");
        // ancre
        labelAnchor = labelTable.ofEscaped("ancre");
        // ancreSommaire
        labelSummaryAnchor = labelTable.ofEscaped("ancreSommaire");
        // lineaire
        labelLinear = labelTable.ofEscaped("lineaire");
        // lineaireHTML
        labelLinearHtml = labelTable.ofEscaped("lineaireHTML");
        // mathML
        labelMathMl = labelTable.ofEscaped("mathML");
        // mathMLenImage
        labelMathMlImage = labelTable.ofEscaped("mathMLenImage");
        // gereEntree
        labelManageInput = labelTable.ofEscaped("gereEntree");
        // gereEspace
        labelManageSpace = labelTable.ofEscaped("gereEspace");
        // sansAccolade
        labelNoBrace = labelTable.ofEscaped("sansAccolade");
        // sansIndice
        labelNoIndex = labelTable.ofEscaped("sansIndice");
        // sansExposant
        labelNoExponent = labelTable.ofEscaped("sansExposant");
        // sansGapAvant
        labelNoGapBefore = labelTable.ofEscaped("sansGapAvant");
        // sansGapApres
        labelNoGapAfter = labelTable.ofEscaped("sansGapApres");
        // debut
        labelStart = labelTable.ofEscaped("debut");
        // marqueDebut
        labelStartMark = labelTable.ofEscaped("marqueDebut");
        // Parenthesis
        labelParenthesis = labelTable.ofEscaped("parenthese");
        // Brace
        labelBrace = labelTable.ofEscaped("accolade");
        // OpeningBrace
        labelOpeningBrace = labelTable.ofEscaped("accoladeOuvrante");
        // ClosingBrace
        labelClosingBrace = labelTable.ofEscaped("accoladeFermante");
        // Bracket
        labelBracket = labelTable.ofEscaped("crochet");
        // OpeningBracket
        labelOpeningBracket = labelTable.ofEscaped("crochetOuvrant");
        // ClosingBracket
        labelClosingBracket = labelTable.ofEscaped("crochetFermant");
        // OpeningAngle
        labelOpeningAngle = labelTable.ofEscaped("angleOuvrant");
        // VertBar
        labelVertBar = labelTable.ofEscaped("barreVert");
        // DottedVertBar
        labelDottedVertBar = labelTable.ofEscaped("barreVertPointille");
        // InvisibleVertBar
        labelInvisibleVertBar = labelTable.ofEscaped("barreVertInvisible");
        // DoubleVertBar
        labelDoubleVertBar = labelTable.ofEscaped("doubleBarreVert");
        // HorizBar
        labelHorizBar = labelTable.ofEscaped("barreHz");
        // DottedHorizBar
        labelDottedHorizBar = labelTable.ofEscaped("barreHzPointille");
        // InvisibleHorizBar
        labelInvisibleHorizBar = labelTable.ofEscaped("barreHzInvisible");
        // ClosingAngle
        labelClosingAngle = labelTable.ofEscaped("angleFermant");
        // Union
        labelUnion = labelTable.ofEscaped("union");
        // Intersection
        labelIntersection = labelTable.ofEscaped("inter");
        // SetMinus
        labelSetMinus = labelTable.ofEscaped("setminus");
        // LogicalAnd
        labelLogicalAnd = labelTable.ofEscaped("etLogique");
        // LogicalOr
        labelLogicalOr = labelTable.ofEscaped("ouLogique");
        // Belongs
        labelBelongs = labelTable.ofEscaped("appartient");
        // NotBelongs
        labelNotBelongs = labelTable.ofEscaped("appartientPas");
        // Included
        labelIncluded = labelTable.ofEscaped("inclus");
        // NotIncluded
        labelNotIncluded = labelTable.ofEscaped("nonInclus");
        // Grave
        labelGrave = labelTable.ofEscaped("grave");
        // Before
        labelBefore = labelTable.ofEscaped("devant");
        // Inside
        labelInside = labelTable.ofEscaped("dedans");
        // Behind
        labelBehind = labelTable.ofEscaped("derriere");
        // Cursor
        labelCursor = labelTable.ofEscaped("curseur");
        // Select
        labelSelect = labelTable.ofEscaped("select");
        // "selectOper" is a key separate from "select" on the line before. Changing one string
        // does not affect the other label.
        labelSelectOperator = labelTable.ofEscaped("selectOper");
        // Deposer
        labelDrop = labelTable.ofEscaped("deposer");
        // Equal
        labelEqual = labelTable.ofEscaped("egal");
        // Equivalent
        labelEquiv = labelTable.ofEscaped("equiv");
        // Different
        labelDifferent = labelTable.ofEscaped("different");
        // Less
        labelLess = labelTable.ofEscaped("inferieur");
        // Greater
        labelGreater = labelTable.ofEscaped("superieur");
        // Increasing
        labelIncreasing = labelTable.ofEscaped("croissant");
        // Decreasing
        labelDecreasing = labelTable.ofEscaped("decroissant");
        // LessOrEqual
        labelLessOrEqual = labelTable.ofEscaped("inferieurEgal");
        // GreaterOrEqual
        labelGreaterOrEqual = labelTable.ofEscaped("superieurEgal");
        // Tilde
        labelTilde = labelTable.ofEscaped("tilda");
        // Approach
        labelApproach = labelTable.ofEscaped("approche");
        // Diff
        labelDiff = labelTable.ofEscaped("diff");
        // Partial
        labelPartial = labelTable.ofEscaped("partiel");
        // Limit
        labelLimit = labelTable.ofEscaped("limite");
        // LimitAlg
        labelLimitAlg = labelTable.ofEscaped("limiteAlg");
        // LimitAlgConst
        labelLimitAlgConst = labelTable.ofEscaped("limiteAlgCte");
        // Implies
        labelImplies = labelTable.ofEscaped("implique");
        // ImpliedBy
        labelImpliedBy = labelTable.ofEscaped("impliquePar");
        // Equivalent
        labelEquivalent = labelTable.ofEscaped("equivalent");
        // Contains
        labelContains = labelTable.ofEscaped("contient");
        // Contained
        labelContained = labelTable.ofEscaped("contenu");
        // Disjoint
        labelDisjoint = labelTable.ofEscaped("disjoint");
        // Overlaps
        labelOverlaps = labelTable.ofEscaped("chevauche");
        // From here to labelBottomNullary the direction and editing keys are created without
        // per-line notes. Their order is kept the same way as in the rest of the method.
        labelNothing = labelTable.ofEscaped("rien");
        labelAll = labelTable.ofEscaped("tout");
        // The droite family ("droite", "droite0", "droitebar", "droiteEquiv") mirrors the gauche
        // family below. Each variant is its own key, and none is built from the base one.
        labelRight = labelTable.ofEscaped("droite");
        labelRightNullary = labelTable.ofEscaped("droite0");
        labelRightBar = labelTable.ofEscaped("droitebar");
        labelRightEquiv = labelTable.ofEscaped("droiteEquiv");
        // "gauche0" here and "Gauche-0aire" at labelLeftNullaryDash are two different keys held in
        // two different fields. They differ in letter case and spelling.
        labelLeft = labelTable.ofEscaped("gauche");
        labelLeftNullary = labelTable.ofEscaped("gauche0");
        // "gauchebar2" and "gauchebar2plus" are separate keys. The second is not formed from the
        // first at run time.
        labelLeftBar2 = labelTable.ofEscaped("gauchebar2");
        labelLeftBar2Plus = labelTable.ofEscaped("gauchebar2plus");
        // These four keys pair left/right and top/bottom with plus/moins. Each pair differs only
        // in its suffix.
        labelLeftRightPlus = labelTable.ofEscaped("gauchedroiteplus");
        labelLeftRightMinus = labelTable.ofEscaped("gauchedroitemoins");
        labelTopBottomPlus = labelTable.ofEscaped("hautbasplus");
        labelTopBottomMinus = labelTable.ofEscaped("hautbasmoins");
        // "backspace", "del" and "killLine" are editing keys. "del" is held in labelDeleteKey,
        // which is a different field and key from labelDelete ("supprimer").
        labelBackspace = labelTable.ofEscaped("backspace");
        labelDeleteKey = labelTable.ofEscaped("del");
        labelKillLine = labelTable.ofEscaped("killLine");
        // labelUp and labelDown hold "monte" and "descend". The Java names and the stored strings
        // differ in wording, and only the strings are keys.
        labelUp = labelTable.ofEscaped("monte");
        labelDown = labelTable.ofEscaped("descend");

        // "gaucheDroite" uses a capital D, unlike the lower-case "gauchedroiteplus" and
        // "gauchedroitemoins" above. The strings are kept exactly as written.
        labelLeftRight = labelTable.ofEscaped("gaucheDroite");
        labelTop = labelTable.ofEscaped("haut");
        // "haut0" and "bas0" follow the same "0" suffix pattern as "gauche0" and "droite0".
        labelTopNullary = labelTable.ofEscaped("haut0");
        labelBottom = labelTable.ofEscaped("bas");
        labelBottomNullary = labelTable.ofEscaped("bas0");
        // "bloc" is the base of the bloc group. The two entries after it use underscored names
        // ("arguments_blocs", "bloc_sans_bord").
        labelBlock = labelTable.ofEscaped("bloc");
        // arguments_blocs
        labelBlockArguments = labelTable.ofEscaped("arguments_blocs");
        // bloc_sans_bord
        labelBlockNoBorder = labelTable.ofEscaped("bloc_sans_bord");
        // "nonLogique" is a key separate from "non" and "nonNat" created earlier.
        labelNotLogical = labelTable.ofEscaped("nonLogique");

        // Starts the inf* group, which runs through "infEmplacement" with a single commented entry
        // inside it. Each name is a distinct key.
        labelInfInteger = labelTable.ofEscaped("infEntier");
        // infCouple
        labelInfPair = labelTable.ofEscaped("infCouple");
        labelInfApprox = labelTable.ofEscaped("infApprox");
        labelInfIntegerInList = labelTable.ofEscaped("infEntierDansListe");
        labelInfGeneInList = labelTable.ofEscaped("infGeneDansListe");
        // Created before labelInfIndexAndProperty and labelInfProperties, although the field list
        // declares those two first. Creation order follows these lines.
        labelInfMultiMonomial = labelTable.ofEscaped("infMultiMonome");
        labelInfIndexAndProperty = labelTable.ofEscaped("infIndiceEtPropriete");
        labelInfProperties = labelTable.ofEscaped("infProprietes");
        labelInfFileName = labelTable.ofEscaped("infNomFichier");
        labelInfLocation = labelTable.ofEscaped("infEmplacement");
        // orientation
        labelOrientation = labelTable.ofEscaped("orientation");
        // "horizontal" and "vertical" sit under "orientation" in creation order only. The code
        // makes no other link between them.
        labelHorizontal = labelTable.ofEscaped("horizontal");
        labelVertical = labelTable.ofEscaped("vertical");
        // der
        labelDer = labelTable.ofEscaped("der");
        // lesRegles
        labelRules = labelTable.ofEscaped("lesRegles");
        // n+1
        labelNPlusOne = labelTable.ofEscaped("n+1");
        // n-1
        labelNMinusOne = labelTable.ofEscaped("n-1");
        // These four keys start with a capital letter and contain a hyphen, unlike most keys in
        // the method. Because the string is the key, the spelling and case must stay exactly as
        // written.
        labelLeftInterro = labelTable.ofEscaped("Gauche-Interro");
        labelRightInterro = labelTable.ofEscaped("Droite-Interro");
        labelLeftNullaryDash = labelTable.ofEscaped("Gauche-0aire");
        labelRightNullaryDash = labelTable.ofEscaped("Droite-0aire");
        labelExcept = labelTable.ofEscaped("except");
        labelErase = labelTable.ofEscaped("efface");
        // The single character "?" goes through ofEscaped like the named keys before it.
        labelQuestion = labelTable.ofEscaped("?");
        // From here to labelPrimeFactorList every key goes through of instead of ofEscaped. When
        // moving or copying a line across this boundary, keep the factory it already uses, since
        // the two calls are not interchangeable in this method.
        labelSpace = labelTable.of(" ");
        labelMathCal = labelTable.of("mathcal");
        // The width and height keys mix plain camel case with underscored suffixes
        // ("largeurMin_HT", "largeurMin_cols"). Each spelling is a distinct key.
        labelMinWidth = labelTable.of("largeurMin");
        labelMaxWidth = labelTable.of("largeurMax");
        labelMinWidthHt = labelTable.of("largeurMin_HT");
        labelMinWidthCols = labelTable.of("largeurMin_cols");
        labelMaxWidthCols = labelTable.of("largeurMax_cols");
        labelWindowWidth = labelTable.of("largeurFenetre");
        labelWindowHeight = labelTable.of("hauteurFenetre");
        labelSupportWidth = labelTable.of("largeurSupport");
        labelSupportHeight = labelTable.of("hauteurSupport");
        // "xSupport" and "ySupport" complete the support group with "largeurSupport" and
        // "hauteurSupport" above.
        labelSupportX = labelTable.of("xSupport");
        labelSupportY = labelTable.of("ySupport");
        // "forme" is followed by three shape values, "carre", "disque" and "arrondi". Each value
        // is its own key.
        labelShape = labelTable.of("forme");
        labelSquare = labelTable.of("carre");
        labelDisk = labelTable.of("disque");
        labelRounded = labelTable.of("arrondi");
        labelBorderColor = labelTable.of("couleurBord");
        labelBold = labelTable.of("graisse");
        labelNormal = labelTable.of("normal");
        // The stored keys are "couleur" and "couleurFond". The notes beside the field declarations
        // use other words, and only the strings here are keys.
        labelColor = labelTable.of("couleur");
        labelBackgroundColor = labelTable.of("couleurFond");
        // Color-name keys, each passed through of. Several of them ("cyan", "magenta", "orange")
        // are the same word in the stored string and the field name.
        labelBlack = labelTable.of("noir");
        labelBlue = labelTable.of("bleu");
        labelRed = labelTable.of("rouge");
        labelGreen = labelTable.of("vert");
        labelYellow = labelTable.of("jaune");
        labelCyan = labelTable.of("cyan");
        labelGray = labelTable.of("gris");
        labelMagenta = labelTable.of("magenta");
        labelOrange = labelTable.of("orange");
        labelPink = labelTable.of("rose");
        // These are combined color keys such as "operateurRouge" and "bleuBouton". Each one is a
        // single key, not a color key combined with another at run time.
        labelRedOperator = labelTable.of("operateurRouge");
        labelWhiteButton = labelTable.of("blancBouton");
        labelGrayButton = labelTable.of("grisBouton");
        // Created before labelBlueButton, the reverse of their order in the field list.
        labelBlueLink = labelTable.of("bleuLien");
        labelBlueButton = labelTable.of("bleuBouton");
        labelYellowButton = labelTable.of("jauneBouton");
        labelGreenButton = labelTable.of("vertBouton");
        labelRedButton = labelTable.of("rougeBouton");
        // labelPaste ("coller") is created after the login pair here, although the field list
        // declares it before them.
        labelLogin = labelTable.of("connexion");
        labelLogout = labelTable.of("deconnexion");
        labelPaste = labelTable.of("coller");
        labelWithTable = labelTable.of("avecTable");
        labelWithArray = labelTable.of("avecTableau");
        labelWithTrueAnswer = labelTable.of("avecVraieReponse");
        labelWithAnswer = labelTable.of("avecReponse");
        labelWithIndeterminate = labelTable.of("avecIndetermine");
        labelWithUndefined = labelTable.of("avecIndefini");
        labelWithHeader = labelTable.of("avecEntete");
        labelWithLimit = labelTable.of("avecLimite");
        labelWithParagraph = labelTable.of("avecParagraphe");
        labelAdjust = labelTable.of("ajuster");
        // The permission keys use lower-case underscored names. "corr_pass" and
        // "can_set_corr_pass" at the end of the run belong to the same group.
        labelCanWrite = labelTable.of("can_write");
        labelCanRead = labelTable.of("can_read");
        labelCanCalculate = labelTable.of("can_calculate");
        labelCanEdit = labelTable.of("can_edit");
        labelCanClear = labelTable.of("can_clear");
        labelCanOpen = labelTable.of("can_open");
        labelCanSave = labelTable.of("can_save");
        labelCanGetLink = labelTable.of("can_get_link");
        labelCanSend = labelTable.of("can_send");
        labelCanAnswer = labelTable.of("can_answer");
        labelCanPost = labelTable.of("can_post");
        labelCorrectionPass = labelTable.of("corr_pass");
        labelCanSetCorrectionPass = labelTable.of("can_set_corr_pass");
        // "NewItemForum" has a word order different from the field name labelNewForumItem. The
        // string is the key.
        labelNewForumItem = labelTable.of("NewItemForum");
        labelPublic = labelTable.of("public");
        labelPrivate = labelTable.of("private");
        // The four role keys "proprietaire", "administrateur", "redacteur" and "lecteur" are
        // distinct from labelOwner ("owner") created near the top.
        labelOwnerRole = labelTable.of("proprietaire");
        labelAdminRole = labelTable.of("administrateur");
        labelEditorRole = labelTable.of("redacteur");
        labelReaderRole = labelTable.of("lecteur");
        labelLevel = labelTable.of("niveau");
        labelPhase = labelTable.of("phase");
        labelPhases = labelTable.of("phases");
        labelModel = labelTable.of("modele");
        labelScores = labelTable.of("scores");
        // "DandDoper" is a key distinct from "equivalentDnD" created earlier.
        labelDragAndDropOperator = labelTable.of("DandDoper");
        // The selection_* keys share a prefix, but each is a separate call and a separate key.
        labelSelectionDrop = labelTable.of("selection_drop");
        labelSelectionOf = labelTable.of("selection_de");
        labelSelectionAddOf = labelTable.of("selection_add_de");
        labelSelectionMultOf = labelTable.of("selection_mult_de");
        labelSelectionMinus = labelTable.of("selection_moins");
        labelSelectionDivisorOf = labelTable.of("selection_diviseur_de");
        labelSelectionExponentOf = labelTable.of("selection_exposant_de");
        // The operation keys up to "listeFacteursPremiers" use underscored French phrases, and
        // each is a separate key.
        labelAdditionNumerator = labelTable.of("addition_numerateur");
        labelMultiplicationNumerator = labelTable.of("multiplication_numerateur");
        labelDivisionNumerator = labelTable.of("division_numerateur");
        labelMultiplicationDenominator = labelTable.of("multiplication_denominateur");
        labelDivisionDenominator = labelTable.of("division_denominateur");
        labelAdditionNumbers = labelTable.of("addition_nombres");
        labelAdditionMonomials = labelTable.of("addition_monomes");
        labelAssociativity = labelTable.of("associativite");
        labelParenthesesExit = labelTable.of("sortie_parentheses");
        labelParenthesesEntry = labelTable.of("entree_parentheses");
        labelCommutativity = labelTable.of("commutativite");
        labelNumeratorAsFactor = labelTable.of("numerateur_en_facteur");
        labelDenominatorAsFractionDivisor = labelTable.of("denominateur_en_diviseur_fraction");
        labelDivisorProductArg = labelTable.of("diviseur_arg_produit");
        labelFactorOut = labelTable.of("mise_en_facteur");
        labelAddMembers = labelTable.of("ajouter_membres");
        labelSubtractMembers = labelTable.of("soustraire_membres");
        labelMultiplyMembers = labelTable.of("multiplier_membres");
        labelDivideMembers = labelTable.of("diviser_membres");
        // "developpement" is a key separate from "developpable" (labelDevelopable) created
        // earlier.
        labelExpansion = labelTable.of("developpement");
        labelCompilation = labelTable.of("compilation");
        labelAddMemberToMember = labelTable.of("ajout_membre_a_membre");
        labelSubtractMemberFromMember = labelTable.of("soustraction_membre_a_membre");
        labelMultiplyMemberByMember = labelTable.of("multiplication_membre_a_membre");
        labelSubstitution = labelTable.of("substitution");
        // "subst" and "substitution" on the line above are two distinct keys held in two fields.
        labelSubst = labelTable.of("subst");
        labelPrimeFactorList = labelTable.of("listeFacteursPremiers");

        // From here the method returns to ofEscaped, except for the two keys just after
        // labelReadOnly.
        labelForumId = labelTable.ofEscaped("forumID");
        labelReplyId = labelTable.ofEscaped("replyID");
        labelForumMode = labelTable.ofEscaped("forumMode");
        labelForumPost = labelTable.ofEscaped("forumPost");
        labelForumEdit = labelTable.ofEscaped("forumEdit");
        labelForumRead = labelTable.ofEscaped("forumRead");
        // "elementID" and "uid" are keys separate from "id" (labelId) near the top.
        labelElementId = labelTable.ofEscaped("elementID");
        labelUid = labelTable.ofEscaped("uid");
        labelReadOnly = labelTable.ofEscaped("readOnly");
        // "Tetris" and "Aplusix" go through of even though the lines around them use ofEscaped.
        // Keep that choice if these lines move.
        labelTetris = labelTable.of("Tetris");
        labelAplusix = labelTable.of("Aplusix");
        // From "accueil" onward every remaining key goes through ofEscaped again.
        labelHome = labelTable.ofEscaped("accueil");
        // "fin_phase" and "fin_tetris" are keys separate from "fin" (labelEnd).
        labelPhaseEnd = labelTable.ofEscaped("fin_phase");
        labelTetrisEnd = labelTable.ofEscaped("fin_tetris");
        labelRun = labelTable.ofEscaped("run");
        labelPause = labelTable.ofEscaped("pause");
        labelNext = labelTable.ofEscaped("suivant");
        labelPrevious = labelTable.ofEscaped("precedent");
        labelSummary = labelTable.ofEscaped("bilan");
        labelDialog = labelTable.ofEscaped("dialogue");
        labelPalette = labelTable.ofEscaped("palette");
        // The mode keys "decouverte", "entrainement", "test", "jeu" and "correction" are each
        // created once here.
        labelDiscovery = labelTable.ofEscaped("decouverte");
        labelTraining = labelTable.ofEscaped("entrainement");
        labelTest = labelTable.ofEscaped("test");
        labelGame = labelTable.ofEscaped("jeu");
        labelCorrection = labelTable.ofEscaped("correction");
        // "nophase", "poultab" and "nomatch" are the last keys created. Until this line runs,
        // these fields are still null.
        labelNoPhase = labelTable.ofEscaped("nophase");
        labelPouTab = labelTable.ofEscaped("poultab");
        labelNoMatch = labelTable.ofEscaped("nomatch");
        MATH_REGION = labelExpression;
        TEXT_REGION = labelText;
        TEXT_REGION_ALL = labelTable.ofEscaped("regionTexteTout");
        CELL_REGION = labelTable.ofEscaped("regionCellule");
        EMPTY_REGION = labelTable.ofEscaped("regionVide");
        BOX_SHAPE = labelBlue;
        LINE_SHAPE = labelBlack;
        PRIMARY_COLOR = labelCyan;
        SECONDARY_COLOR = labelYellow;
        ALT_COLOR = labelGreen;
        NONE = labelNothing;
    }


}
