/*
 * Works out which algebraic steps the editor can offer for a selected sub-expression of a formula
 * tree, and builds them. resoudreExpression finds the selection from a path, gathers candidate
 * rewrites from several solvers and turns each candidate into an output entry. When afficherEtapes
 * is false, the helpers append only procedure symbols, so the result lists what applies. When it
 * is true, they build explanation paragraphs, and construireEtape splices those into the document
 * after the selection as six-field entries. appliquerTransformations then runs further procedures
 * in a fixed order, each taking and returning the accumulated list fin, and most of them are
 * switched by CalcResolver.isActive.
 */
package algebra.dynamic.rules;

import app.calc.AppConfig;
import app.calc.CalcResolver;
import app.calc.Translator;
import app.editor2.EditorBlock;
import app.algebra.factor.ExprCombiner;
import app.algebra.factor.ExprSimplifier2;
import app.algebra.factor.FactorSolver;
import app.algebra.factor.FormulaSolver;
import app.algebra.factor.ParamGenerator;
import app.algebra.factor.Rewriter;
import app.algebra.factor.Simplifier;
import app.layout.CachedNumber;
import app.layout.ComplexNumber;
import app.layout.Cell;
import app.layout.ExprOps;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathLayoutBuilder;
import app.layout.MathNode;
import app.layout.MathUtils;
import app.layout.Negator;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.layout.SymbolBox;
import app.layout.TextBox;
import app.layout.TreeCursorEdit;
import app.text.Dialogs;

public class SolveurAlgebrique
{
    /**
     * Source of the identifiers given to the keep and delete buttons. It is static, so it keeps
     * counting across every call in the process and nothing in this class resets it.
     */
    private static int compteurIdentifiants = 0;


    /**
     * Returns the candidate list for the selection described by expr, or null when the rules are
     * not loaded or the selection is rejected. expr must be a Cell: its car tells whether the
     * selection is a relation operator, and its cdr is the path from racine to the selection. pas
     * is a depth or a negative format code passed on to formaterCalcul, and taillePolice below 3
     * enables appliquerTransformations. nomVersion[0] is cleared to an empty string once the first
     * two checks pass.
     */
    public static MathNode resoudreExpression( EditorBlock editeur, MathNode racine, MathNode expr,
            int taillePolice, int pas, boolean afficherEtapes, MathNode contexte, String[] nomVersion )
    {
        // With no rules loaded no candidate can be built, so the call stops before touching
        // nomVersion.
        if ( !RuleLoader.initialise() )
        {
            return null;
        }

        // With the menu bar shown, a size below 3 and click mode 0, the call offers nothing.
        if ( AppConfig.showMenuBar && taillePolice < 3 && CalcResolver.getClickMode( editeur )==0 )
        {
            return null;
        }

        nomVersion[0] = "";
        // This is a static of StepGenerator shared by all solvers, and it is set before any of
        // them runs; nothing in this class sets it back.
        StepGenerator.compactExplanation = true;

        if ( !( expr instanceof Cell ) )
        {
            return null;
        }

        // estComparaison is true when the selection is a relation operator rather than an operand.
        // dernier is the last path element; when it is itself a Cell, it counts against
        // natural-number selections below.
        boolean estComparaison = ( Cell.car( expr )==LabelKeys.labelOperator );
        MathNode operandes = Cell.cdr( expr );
        MathNode dernier = Cell.lastElement( operandes );

        // Selections inside a table calculation are not handled.
        if ( ExprOps.hasLocation( racine, operandes, LabelKeys.labelTableCalc ) )
        {
            return null;
        }

        if ( !estComparaison )
        {
            // For an operand, the last path step is rewritten before resolution, and total is the
            // node it reaches. The checks that follow refuse text, nodes carrying a paragraph,
            // matrix lines, natural-number nodes in a decimal context or under a Cell step, and
            // bare digits.
            operandes = ExprOps.rewriteLast( racine, operandes );
            MathNode total = ExprOps.simplify( operandes, racine );

            if ( !( total instanceof MathUtils ) ||
                    ExprOps.hasLocation( racine, operandes, LabelKeys.labelMText ) ||
                    ( MathNode.getAttributeNode( total, LabelKeys.labelWithParagraph )!=null ) ||
                    ( total.getLeft()==LabelKeys.labelMatrixLi ) )
            {
                return null;
            }

            if ( ExprOps.hasLocation( total, null, LabelKeys.labelNat ) &&
                 ( ExprOps.hasLocation( racine, operandes, LabelKeys.labelDec ) || ( dernier instanceof Cell ) ) )
            {
                return null;
            }

            if ( total.getLeft()==LabelKeys.labelDigit )
            {
                return null;
            }
        }

        // mute is used as a prefix of operandes. The element that follows it gives position, the
        // argument of cumulCopy that holds the selection. The rest of the path, chemin, leads from
        // that argument, muteCopy, down to the selection. labelNothing means no such enclosing
        // node exists, so nothing can be rewritten.
        MathNode mute = ExprOps.positionAfter( racine, operandes );

        if ( mute==LabelKeys.labelNothing )
        {
            return null;
        }

        MathNode cumulCopy = ExprOps.simplify( mute, racine );

        MathNode infos = Cell.nthCell( operandes, Cell.length( mute ) );

        int position = Cell.carInt( infos );
        MathNode muteCopy = FormulaParser.getArgAt( cumulCopy, position );
        MathNode chemin = Cell.cdr( infos );

        // operation3 is a path below muteCopy and operation2 is the node it reaches. operation1
        // keeps that node as it was before the range adjustment made for relations.
        // appliquerTransformations compares operation1 and operation2 with muteCopy by identity.
        MathNode operation1;
        MathNode operation2;
        MathNode operation3;

        int nbChemin;

        if ( estComparaison )
        {
            // operation3 keeps all but the last two steps of chemin, and operation2 is the node
            // that this prefix reaches inside muteCopy.
            nbChemin = Cell.length( chemin );

            operation3 = Cell.takeFirst( chemin, nbChemin-2 );
            operation2 = ExprOps.simplify( operation3, muteCopy );
            operation1 = operation2;

            if ( FormulaParser.isCompoundOperator( operation1 ) )
            {
                return null;
            }

            if ( !( operation2 instanceof MathUtils ) || ( operation2 instanceof SymbolBox ) )
            {
                return null;
            }

            // A layout node with more than two children is narrowed by appending a labelM step
            // holding valeur and valeur+1, read from chemin just past the kept prefix. operation2
            // is then re-resolved, while operation1 keeps the node found before. For instance a
            // step value of 1 yields the pair 1 and 2.
            if ( ( operation2 instanceof MathLayoutBuilder ) &&
                  ( FormulaParser.getChildCount( operation2 ) > 2 ) )
            {
                if ( operation2.getLeft()==LabelKeys.labelNat )
                {
                    return null;
                }

                int valeur = Cell.intAt( chemin, nbChemin-2 );
                operation3 = Cell.append2( operation3, new Cell( LabelKeys.labelM, CachedNumber.intern( valeur ), CachedNumber.intern( valeur+1 ) ) );
                operation2 = ExprOps.simplify( operation3, muteCopy );
            }
        }
        else
        {
            operation3 = chemin;
            operation2 = ExprOps.simplify( operation3, muteCopy );
            operation1 = operation2;
        }

        // The rest of the method runs only for an equivalence, or when estCalculRefuse holds for
        // operation2; otherwise the result is null.
        if ( FormulaParser.isEquationOf( operation2, LabelKeys.labelEquiv ) || estCalculRefuse( editeur, operation2 ) )
        {
            Boolean estConstante = FormulaParser.isEstimatedConstant( operation2, null );
            // spacing drives the branch choice: -1 forces the formatted-only path, and values
            // above 1 enable the limit and derivative solvers.
            int spacing = CalcResolver.getSpacing( editeur );

            MathNode limite = null;
            boolean superieur = false;

            // The parent of operation2 is kept as operation2Prec only when estCalculRefuse also
            // holds for it and it needs no simplification. It is passed to the solvers and lets
            // simplifierEnsemble work on the enclosing expression.
            MathNode operation3Prec = Cell.allButLastOrNil( operation3 );
            MathNode operation2Prec = null;

            if ( operation3Prec != LabelKeys.labelNothing )
            {
                operation2Prec = ExprOps.simplify( operation3Prec, muteCopy );

                if ( !estCalculRefuse( editeur, operation2Prec ) ||
                     ExprSimplifier2.needsSimplify( editeur, operation2Prec ) )
                {
                    operation2Prec = null;
                }
            }

            MathNode nouvelleLigne;

            // An expression that needsSimplify gets a single expression_indefinie candidate
            // holding an undefined node, and superieur then blocks the follow-up transformations.
            // The full search below runs unless pas is -1, spacing is -1, a constant meets spacing
            // below 1, or the font size is 3 with the menu bar shown. Those cases get only the
            // formatted result. A test (premier(7)) has no approximation and is not undefined.
            if ( ExprSimplifier2.needsSimplify( editeur, operation2 ) && MathNode.getAttributeNode( FormulaParser.unwrapRoot( operation2 ), LabelKeys.labelResultType )!=LabelKeys.labelBoolean )
            {
                superieur = true;
                nouvelleLigne = new Cell( new Cell( Symbol.ofEscaped( "expression_indefinie" ), operation3, MathUtils.undefinedNode( "" ),
                        null, CachedNumber.sentinelG ) );
            }
            else if ( ( pas!=-1 ) &&
                    ( ( !( estConstante ) ) || ( spacing>=1 ) ) &&
                    ( spacing!=-1 ) &&
                    ( ( taillePolice!=3 ) || ( !( AppConfig.showMenuBar ) ) ) )
            {
                // version recherchant les différentes transformations
                // d'une expression algébrique

                if ( ( spacing>1 ) && ( FormulaParser.isNoActiveChar() ) && ( !( AppConfig.isLoading ) ) )
                {
                    limite = LimitSolver.simplifyLimit( editeur, limite,
                            estComparaison, muteCopy, operation3, operation2,
                            operation3Prec, operation2Prec, afficherEtapes );
                }

                if ( ( spacing>1 ) && ( FormulaParser.isNoActiveChar() ) &&
                     ( !( AppConfig.isLoading ) ) && ( CalcResolver.isActive( editeur, "calculer_derivee" ) ) )
                {
                    limite = DerivativeSolver.derive( editeur, limite,
                            estComparaison, muteCopy, operation3, operation2,
                            operation3Prec, operation2Prec, afficherEtapes );
                }

                nouvelleLigne = Simplifier.simplifyWithSteps( editeur, limite, operandes,
                        estComparaison, muteCopy, operation3, operation2,
                        operation3Prec, operation2Prec, pas, afficherEtapes );

                // Constant expressions get factorization. The canonical form, square-difference
                // factoring and solved forms apply only to non-constant ones, and each step reads
                // and extends nouvelleLigne in this order.
                if ( estConstante )
                {
                    nouvelleLigne = FactorSolver.applyFactorization( editeur, nouvelleLigne, operation3, operation2 );
                }

                if ( ( !( estConstante ) ) && ( CalcResolver.isActive( editeur, "forme_canonique" ) ) )
                {
                    nouvelleLigne = FactorSolver.applyCanonicalForm( editeur, nouvelleLigne, operation3, operation2 );
                }

                if ( ( !( estConstante ) ) && ( CalcResolver.isActive( editeur, "factorisation_a2_b2" ) ) )
                {
                    nouvelleLigne = FactorSolver.applySquareDifference( editeur, nouvelleLigne, operation3, operation2 );
                }

                if ( !( estConstante ) )
                {
                    nouvelleLigne = ajouterFormesResolues( editeur, nouvelleLigne, operation3, operation2 );
                }

                // When no candidate was found for a constant expression, set simplification is
                // tried unless the simplifier_ensemble setting reads non.
                if ( ( nouvelleLigne==null ) && ( !( AppConfig.isLoading ) ) && ( estConstante ) &&
                     ( FormulaParser.isNoActiveChar() ) && !( CalcResolver.matchesString( editeur, "simplifier_ensemble", "non" ) ) )
                {
                    nouvelleLigne = simplifierEnsemble( editeur, nouvelleLigne, operation3,
                                                operation2, operation3Prec, operation2Prec );
                }
            }
            else
            {
                // version ne fournissant que le résultat formaté

                if ( pas>0 )
                {
                    // A positive pas is replaced by the editor's size setting, which
                    // formaterCalcul uses as a simplification depth; zero and negative codes pass
                    // through unchanged.
                    pas = CalcResolver.getSize( editeur );
                }

                // limite is still null here, so formaterCalcul starts from an empty list.
                nouvelleLigne = formaterCalcul( editeur, limite, operandes, operation3,
                        operation2, pas, 0 );
            }

            // A non-Cell result cannot be walked as a list of definitions, so it cancels the whole
            // call.
            if ( ( nouvelleLigne!=null ) && !( nouvelleLigne instanceof Cell ) )
            {
                return null;
            }

            // Candidates are sorted by Cell.sortIfNeeded and then reversed before the loop. Each
            // definition is a list of rule type, replaced node vi and replacement commentaire,
            // with optional fourth and fifth fields.
            nouvelleLigne = Cell.sortIfNeeded( null, LabelKeys.labelInfIntegerInList, CachedNumber.sentinelH, nouvelleLigne );
            nouvelleLigne = Cell.reverse( nouvelleLigne );

            MathNode cheminSortie = null;
            MathNode fin = null;
            MathNode listeTriee = null;
            MathNode retenue = LabelKeys.labelNothing;
            // reformatage comes from the duplicateKey setting and defaults to 2. A value of 1 asks
            // StepGenerator.explainRelation for the output line, and 2 attaches explanation
            // attributes to non-singular replacements.
            int reformatage = CalcResolver.evaluateInt( editeur, CalcResolver.duplicateKey, 2 );

            while ( nouvelleLigne!=null )
            {
                MathNode definition = Cell.car( nouvelleLigne );
                MathNode typeDefinition = Cell.car( definition );
                MathNode vi = Cell.second( definition );
                MathNode commentaire = Cell.third( definition );

                // Definitions whose replacement is labelError are skipped without output.
                if ( commentaire!=LabelKeys.labelError )
                {
                    if ( afficherEtapes )
                    {
                        // vi is replaced by commentaire inside muteCopy. The result pairs the new
                        // argument, vj, with ll, which is later appended to the output path.
                        MathNode ligneSortie = TreeCursorEdit.replaceNodeWith( muteCopy, vi, commentaire, true );
                        MathNode vj = Cell.car( ligneSortie );

                        if ( MathNode.getAttributeNode( typeDefinition, LabelKeys.labelGroup )==LabelKeys.labelLimit )
                        {
                            vj = LimitSolver.simplifyNode( vj );
                        }

                        MathNode ll = Cell.second( ligneSortie );
                        MathNode restant = null;

                        if ( reformatage==1 )
                        {
                            // With reformatage 1, the path is rebuilt as mute plus position, and
                            // explainRelation returns the new tree and the output path. A null
                            // answer falls through to the plain replacement below.
                            ll = Cell.append2( Cell.copy( mute ), CachedNumber.intern( position ) );
                            restant = StepGenerator.explainRelation( racine, ll, vj, typeDefinition );

                            listeTriee = Cell.car( restant );
                            cheminSortie = Cell.second( restant );
                        }

                        if ( restant==null )
                        {
                            // The plain case writes vj at position in cumulCopy and puts that node
                            // back at mute in racine. The output path is then mute, position and
                            // ll.
                            listeTriee = TreeCursorEdit.replaceBasic( racine, mute,
                                    TreeCursorEdit.replaceBasicAt( cumulCopy, position, vj ) );
                            cheminSortie = Cell.concatInPlace( Cell.append2( Cell.copy( mute ), CachedNumber.intern( position ) ), ll );
                        }

                        boolean remplacementSingulier = ExprOps.hasLocationPrecise( muteCopy, vi,
                                LabelKeys.labelDuplication, LabelKeys.labelFalse );

                        // A non-singular replacement with reformatage 2 carries an explanation
                        // that pairs operation2 with commentaire and the rule type, set on both vj
                        // and the new tree. Otherwise the tree goes through ExprOps.shiftSide and
                        // no output path is kept.
                        if ( ( !( remplacementSingulier ) ) && ( reformatage==2 ) )
                        {
                            MathNode val2 = new Cell( new Cell( new Cell( operation2, LabelKeys.labelNothing ),
                                                                new Cell( commentaire, LabelKeys.labelNothing ), typeDefinition, null ) );
                            MathNode.setAttribute( vj, val2, LabelKeys.labelExplanation );
                            MathNode.setAttribute( listeTriee, val2, LabelKeys.labelExplanation );

                            // A fourth field in the definition marks the new tree as an equivalent
                            // step.
                            if ( Cell.nth( definition, 3 )!=null )
                            {
                                MathNode.setAttribute( listeTriee, LabelKeys.labelTrue, LabelKeys.labelEquivalent );
                            }

                            cheminSortie = ExprOps.consOf( cheminSortie );
                        }
                        else
                        {
                            retenue = ExprOps.shiftSide( listeTriee, cheminSortie, "doite" );
                            cheminSortie = LabelKeys.labelNothing;
                        }

                        // The shown step name is the rule's text attribute, or else the rule type
                        // itself, translated for the editor's root. A rule flagged mettre_resultat
                        // shows commentaire instead.
                        MathNode etiq = MathNode.getAttributeNode( typeDefinition, LabelKeys.labelText );
                        MathNode nomEtape = ( etiq!=null ? etiq : typeDefinition );

                        if ( MathNode.getAttributeNode( typeDefinition, "mettre_resultat" )==LabelKeys.labelTrue )
                        {
                            nomEtape = commentaire;
                        }
                        else
                        {
                            nomEtape = MathLayoutBuilder.makeTextRow( Translator.translateText( editeur.getRootElement(), MathNode.toTrimmedString( nomEtape  ) ), "" );
                        }

                        // Each shown step becomes a six-field entry: new tree, retenue, output
                        // path, step name, the definition's fifth field and labelCalcul. This is
                        // the same layout that construireEtape builds.
                        fin = Cell.append2( fin, new Cell( listeTriee, retenue,
                                cheminSortie, nomEtape, Cell.nth( definition, 4  ), LabelKeys.labelCalcul ) );
                    }
                    else
                    {
                        // Without steps, only the rule types are gathered through addUnique,
                        // giving the list of applicable rules.
                        fin = Cell.addUnique( fin, typeDefinition );
                    }
                }

                nouvelleLigne = Cell.cdr( nouvelleLigne );
            }

            // Follow-up procedures need taillePolice below 3, no undefined candidate, a
            // non-negative pas and no document loading; taillePolice becomes their niveau.
            if ( ( taillePolice<3 ) && ( !( superieur ) ) && ( pas>=0 ) && ( !( AppConfig.isLoading ) ) )
            {
                return appliquerTransformations( editeur, fin, operation2, operation1,
                        muteCopy, taillePolice, afficherEtapes, racine, cumulCopy, mute,
                        position, estComparaison, operandes );
            }

            return fin;
        }

        return null;
    }

    /**
     * Runs the follow-up procedures in a fixed order, each receiving the list built so far and
     * returning it extended or unchanged. The identity tests with muteCopy hold when the path
     * below the argument resolves to the argument itself. Set conversion tests the unnarrowed
     * operation1, while the equivalence, discriminant and condition chain and generation test
     * operation2. mute is passed where the helpers name it operandes, and operandes becomes
     * traiterLimite's chemin.
     */
    private static MathNode appliquerTransformations( EditorBlock editeur, MathNode fin, MathNode operation2,
            MathNode operation1, MathNode muteCopy, int niveau, boolean afficherEtapes, MathNode racine, MathNode computed,
            MathNode mute, int position, boolean estComparaison, MathNode operandes )
    {
        if ( ( operation1==muteCopy ) &&
             ( FormulaParser.isNoActiveChar() ) )
        {
            fin = transformerEnEnsemble( editeur, fin, operation1, afficherEtapes, racine,
                    computed, mute, position );
        }

        // Sign tables also run below the whole argument when niveau is above 0.
        if ( ( ( niveau>0 ) || ( operation2==muteCopy ) ) &&
             ( FormulaParser.isNoActiveChar() ) )
        {
            fin = traiterTableauxVariations( editeur, fin, false, operation2, operation2, afficherEtapes, racine,
                    computed, mute, position );
        }

        if ( ( operation2==muteCopy ) &&
             ( FormulaParser.isNoActiveChar() ) )
        {
            // The calls nest innermost first, traiterEquivalence then traiterDiscriminant then
            // traiterConditions, so their entries land in that order.
            fin = traiterConditions( editeur, traiterDiscriminant( editeur, traiterEquivalence( editeur,
                    fin, operation2, afficherEtapes, racine, computed, mute, position ),
                    operation2, afficherEtapes, racine, computed, mute, position ),
                    operation2, afficherEtapes, racine, computed, mute, position );
        }

        if ( operation2==muteCopy )
        {
            // Generation skips the isNoActiveChar test and runs inside executerProtege, so a
            // failure leaves fin as it was.
            fin = executerProtege( editeur, fin, operation2, afficherEtapes, racine, computed,
                    mute, position );
        }

        if ( FormulaParser.isNoActiveChar() )
        {
            fin = traiterLimite( editeur, fin, operation2, afficherEtapes, racine, computed,
                    mute, position, estComparaison, operandes );
        }
        return fin;
    }


    /**
     * Returns StepGenerator.isDropAllowed for ordinary math nodes. Non-math nodes, matrix lines
     * and compound operators give false, which keeps resoudreExpression from reaching the step
     * search for them unless they are equivalences.
     */
    private static boolean estCalculRefuse( EditorBlock editeur, MathNode base )
    {
        if ( !( base instanceof MathUtils ) )
        {
            return false;
        }

        if ( ( base.getLeft()!=LabelKeys.labelMatrixLi ) &&
             ( !( FormulaParser.isCompoundOperator( base ) ) ) )
        {
            return StepGenerator.isDropAllowed( editeur, base, base, false, "Calcul refusé" );
        }
        else
        {
            return false;
        }
    }


    /**
     * Inserts the step lines among the children of the node reached from ExprOps.stripLast(mute),
     * just after index i taken from mute's last element, then adds one empty paragraph and appends
     * a six-field entry to fin. With etapes null, fin is returned unchanged. For example, with i=2
     * and three steps, the steps land at 3, 4 and 5 and the empty paragraph at 6; with
     * afficherEtapes they land at 2, 3 and 4 and the paragraph at 5. With longComm the entry
     * points at the paragraph's index with labelBefore.
     */
    public static MathNode construireEtape( EditorBlock editeur, MathNode fin, MathNode etapes, MathNode racine,
            MathNode computed, MathNode mute, boolean afficherEtapes, String nomProcédure,
            int prochainNiv, boolean longComm )
    {
        if ( etapes==null )
        {
            return fin;
        }

        // r4 is mute without its last step, the node whose child list receives the steps.
        // indexElement is read from mute's last element.
        MathNode r4 = ExprOps.stripLast( mute );
        int indexElement = CachedNumber.getSize( Cell.lastElement( mute ) );
        MathNode simplifié = ExprOps.simplify( r4, racine );

        MathNode lignes = Cell.copy( simplifié.getParent() );

        if ( afficherEtapes )
        {
            lignes = Cell.removeAt( lignes, indexElement );
            indexElement--;
        }

        while ( etapes!=null )
        {
            indexElement++;

            MathNode val = Cell.car( etapes );
            MathNode ligne2;

            if ( val.getLeft()==LabelKeys.labelParagraph )
            {
                ligne2 = val;
            }
            else
            {
                // Steps that are not already paragraphs are wrapped with computed's next node and
                // text.
                ligne2 = LayoutBlock.wrapSiblings( val, computed.getNext(), computed.getText() );
            }

            lignes = Cell.insertAt( lignes, indexElement, ligne2 );
            etapes = Cell.cdr( etapes );
        }

        indexElement++;

        MathNode resultat = TreeCursorEdit.replaceBasic( racine, r4,
                FormulaParser.replaceChildren( simplifié, Cell.insertAt( lignes, indexElement, LayoutBlock.emptyParagraph ) ) );

        MathNode.setAttribute( resultat, LabelKeys.labelNothing, LabelKeys.labelExplanation );

        MathNode informationSupp;

        if ( !( longComm ) )
        {
            informationSupp = LabelKeys.labelNothing;
        }
        else
        {
            informationSupp = Cell.replaceLast( Cell.copy( mute ), CachedNumber.intern( indexElement ) );
            informationSupp = Cell.append2( informationSupp, LabelKeys.labelBefore );
        }

        return Cell.append2( fin, new Cell( resultat, informationSupp,
                LabelKeys.labelNothing, MathLayoutBuilder.makeTextRow( Translator.translateText( editeur.getRootElement(), nomProcédure ), "" ),
                CachedNumber.intern( prochainNiv ), LabelKeys.labelCalcul ) );
    }


    /**
     * Builds one paragraph of translated text, followed by arith when one is given. The text joins
     * nomProcédure and préc as name, colon, detail. For example, suggestion and diviser_membres
     * give the translation of suggestion, a colon and space, then the translation of
     * diviser_membres; an empty préc leaves the text ending in the colon and space. With both
     * empty and arith present, only arith is wrapped.
     */
    private static MathNode construireMessage( String nomProcédure, String préc, MathNode arith, String cadre, MathNode normalArith )
    {
        String texteProcédure = "";

        if ( !( préc.equals( "" ) ) )
        {
            texteProcédure = Translator.translate( préc );
        }

        if ( !( nomProcédure.equals( "" ) ) )
        {
            texteProcédure = Translator.translate( nomProcédure )+": "+texteProcédure;
        }

        if ( ( texteProcédure.equals( "" ) ) && ( arith!=null ) )
        {
            return LayoutBlock.wrapSiblings( arith, LayoutBlock.defaultPage, cadre );
        }

        MathNode rést = MathNode.parseParagraph( null, texteProcédure, true, true, cadre, normalArith );

        if ( arith!=null )
        {
            rést = LayoutBlock.appendParagraph( rést, arith );
        }

        return rést;
    }


    /**
     * Post-increment, so the first button gets 0 and each call gets the next value. As an int, the
     * counter wraps to negative values after Integer.MAX_VALUE calls.
     */
    private static int prochainIdentifiant()
    {
        return compteurIdentifiants++;
    }


    /**
     * Appends the paragraph from construireMessage to fin as one element; the other parameters go
     * straight to construireMessage.
     */
    public static MathNode ajouterEtape( MathNode fin, String nomProcédure, String préc, MathNode arith, String cadre, MathNode normalArith )
    {
        return Cell.append2( fin, construireMessage( nomProcédure, préc, arith, cadre, normalArith ) );
    }


    // boutons pour garder ou supprimer le cas affiché

    private static MathNode construireChoix( String cadre, MathNode normalArith )
    {
        // Builds the block shown under a displayed case: a banner paragraph, a six-word spacer,
        // then the keep and delete buttons. Each button is yellow, has a fresh identifier from
        // prochainIdentifiant and a translated label. maxlevel 70 is passed to each
        // Negator.makeTextScript call.
        int maxlevel = 70;

        MathNode coul = MathNode.parseParagraph( null, AppConfig.banner, true, false, cadre, LayoutBlock.defaultPage );
        coul = LayoutBlock.appendParagraph( coul, TextBox.repeatWord( 6, cadre ) );

        MathNode bout1 = Cell.makeTaggedOp( "garder_cas", prochainIdentifiant(), LabelKeys.labelYellowButton, 1,
                Translator.translate( "garder_cas" ) );
        coul = LayoutBlock.appendParagraph( coul, Negator.makeTextScript( Translator.translate( "garder" ), bout1, cadre, maxlevel ) );

        MathNode bout2 = Cell.makeTaggedOp( "supprimer_cas", prochainIdentifiant(), LabelKeys.labelYellowButton, 1,
                Translator.translate( "supprimer_cas" ) );
        coul =  LayoutBlock.appendParagraph( coul, Negator.makeTextScript( Translator.translate( "supprimer" ), bout2, cadre, maxlevel ) );
        return coul;
    }


    private static MathNode ajouterChoix( MathNode fin, String cadre, MathNode normalArith )
    {
        // Appends the keep and delete block as one more element of fin.
        return Cell.append2( fin, construireChoix( cadre, normalArith ) );
    }


    private static MathNode formaterResultat( EditorBlock editeur, MathNode quot, MathNode résultat )
    {
        // Merges quot into résultat and then combines operators. A labelError merge gives null,
        // which traiterTableauxVariations reads as no solution set to show.
        MathNode nettoyé = FormulaSolver.mergeRoots( editeur, quot, résultat );

        if ( nettoyé==LabelKeys.labelError )
        {
            return null;
        }

        return FormulaSolver.combineOperator( editeur, nettoyé );
    }


    /**
     * Tries to put a one-variable equation or inequation into the solved form var, relation,
     * value. It returns that relation, a true or false node when the variable drops out, or null
     * when the relation, the variable count or the shape does not fit.
     */
    private static MathNode resoudreLineaire( EditorBlock editeur, MathNode arg3 )
    {
        // The relation is the second element of the right list; anything other than equality needs
        // an inequation attribute.
        MathNode cond = Cell.second( arg3.getRight() );

        if ( ( cond!=LabelKeys.labelEqual ) &&
             ( MathNode.getAttributeNode( cond, "inequation" )==null ) )
        {
            return null;
        }

        MathNode vars = FormulaParser.resolveRoot( arg3 );

        // Exactly one unknown is required; zero or several give null.
        if ( Cell.length( vars )!=1 )
        {
            return null;
        }

        MathNode var = Cell.car( vars );
        MathNode arithmétique = FormulaParser.getFirstChild( arg3 );
        MathNode arithmétique2 = FormulaParser.getSecondChild( arg3 );

        MathNode arith2H;

        // Both sides are gathered into one expression. A placeholder side is dropped; otherwise
        // the normalized right side is combined with the left through pickOperand. The result is
        // then simplified to the editor's size.
        if ( MathLayoutBuilder.isPlaceholder( arithmétique ) )
        {
            arith2H = Negator.normalizeSum( arithmétique2 );
        }
        else if ( MathLayoutBuilder.isPlaceholder( arithmétique2 ) )
        {
            arith2H = arithmétique;
        }
        else
        {
            arith2H = MathLayoutBuilder.pickOperand( arithmétique, Negator.normalizeSum( arithmétique2 ) );
        }

        arith2H = ExprSimplifier2.simplifyTop( editeur, arith2H, CalcResolver.getSize( editeur ) );

        // Active expressions are split by their dependency on var, which only equalities support.
        // With no dependent part, the result is true when field evaluates to zero and false
        // otherwise. Otherwise var equals the normalized sum of field and the dependent part,
        // simplified at depth 7.
        if ( FormulaParser.containsActive( arith2H ) )
        {
            if ( cond!=LabelKeys.labelEqual )
            {
                return null;
            }

            MathNode gdV = FormulaSolver.splitLinearByDependency( editeur, arith2H, var, arg3.getText() );

            if ( gdV==null )
            {
                return null;
            }

            MathNode arg222K = Cell.car( gdV );
            MathNode field = Cell.second( gdV );

            if ( field==LabelKeys.labelError )
            {
                return null;
            }

            if ( arg222K==null )
            {
                if ( ComplexNumber.isZeroValue( ExprSimplifier2.evaluateApprox( editeur, field ) ) )
                {
                    return SymbolBox.trueNode( "" );
                }
                else
                {
                    return SymbolBox.falseNode( "" );
                }
            }

            MathNode info = ExprSimplifier2.simplifyTop( editeur, Negator.normalizeSum(
                    ExprCombiner.add( editeur, field, arg222K ) ), 7 );
            return FormulaParser.build( cond, null, new Cell( var, info ), arg3.getText() );
        }

        // A constant expression is decided by solving it against an identifier: a validation error
        // yields true, an empty set yields false, and anything else yields null.
        if ( FormulaParser.isEstimatedConstant( arith2H, null ) )
        {
            MathNode étendu = FormulaSolver.computeSolutionSet( editeur, FormulaParser.build(
                    cond, null, new Cell( arith2H,
                    MathLayoutBuilder.makeIdentNode( "" ) ), "" ), false );

            if ( MathUtils.validationError( étendu ) )
            {
                return SymbolBox.trueNode( "" );
            }

            if ( étendu.getLeft()==LabelKeys.labelEmpty )
            {
                return SymbolBox.falseNode( "" );
            }

            return null;
        }

        // buildBranches gives the solved value as its second field and the coefficient term as its
        // third.
        MathNode gdV2 = FormulaSolver.buildBranches( editeur, arith2H, var, MathLayoutBuilder.makeIdentNode( "" ), arg3.getText() );

        if ( gdV2==null )
        {
            return null;
        }

        MathNode field = Cell.second( gdV2 );
        MathNode coul3ExtraTerm = Cell.third( gdV2 );

        // A relation already written as var against a constant is left alone, so no identical step
        // is offered.
        if ( FormulaParser.isEstimatedConstant( arithmétique2, null ) && MathNode.areEqual( var, arithmétique ) )
        {
            return null;
        }

        // un coefficient négatif inverse le sens de la relation
        if ( MathLayoutBuilder.isNegated( coul3ExtraTerm ) )
        {
            cond = MathNode.getAttributeNode( cond, LabelKeys.labelCommutesTo );
        }

        return FormulaParser.build( cond, null, new Cell( var, field ), arg3.getText() );
    }


    private static MathNode transformerEnEnsemble( EditorBlock editeur, MathNode fin, MathNode operation3, boolean afficherEtapes,
            MathNode racine, MathNode computed, MathNode operandes, int position )
    {
        // Offers the solution set of operation3 from FormulaSolver.solutionSetCached as a step.
        // Nothing is added when transformer_en_ensemble is inactive or solving gives labelError.
        // The step shows the translated ensemble label with the set, spliced in at level 3 with
        // the long position field.
        String nomProcédure = "transformer_en_ensemble";

        if ( !( CalcResolver.isActive( editeur, nomProcédure ) ) )
        {
            return fin;
        }

        MathNode r4 = FormulaSolver.solutionSetCached( editeur, operation3, false );

        if ( r4==LabelKeys.labelError )
        {
            return fin;
        }

        // Without steps, only the procedure symbol is appended, marking the procedure as
        // available.
        if ( !( afficherEtapes ) )
        {
            return Cell.append2( fin, Symbol.ofEscaped( nomProcédure ) );
        }
        else
        {
            MathNode ligne2 = ajouterEtape( null, "ensemble", "", r4, computed.getText(), computed.getRight() );
            MathNode liste = construireEtape( editeur, null, ligne2, racine, computed, operandes, false,
                    nomProcédure, 3, true );
            return Cell.concatInPlace( fin, liste );
        }
    }


    private static MathNode traiterLimite( EditorBlock editeur, MathNode fin, MathNode operation3, boolean afficherEtapes,
            MathNode racine, MathNode computed, MathNode operandes, int position, boolean estComparaison, MathNode chemin )
    {
        if ( !( CalcResolver.isActive( editeur, "calculer_limite" ) ) )
        {
            return fin;
        }

        // Two cases are handled. A selected limit whose argument has at least two parts, and which
        // Rewriter cannot simplify, is split into one limit per part, all with the same parameter.
        // Otherwise, for a non-relation selection, a limit found along chemin is rebuilt with
        // operation3 as its first child.
        String nomProcédure = "";
        MathNode etapes = null;

        if ( operation3.getLeft()==LabelKeys.labelLimit )
        {
            nomProcédure = "separer_limites";

            MathNode brackets = FormulaParser.getFirstChildUnwrapped( operation3 );
            MathNode param = FormulaParser.getSecondChild( operation3 );

            if ( ( FormulaParser.getArgumentCount( brackets )<2 ) || ( Rewriter.canSimplify( editeur, brackets ) ) )
            {
                return fin;
            }

            if ( !( afficherEtapes ) )
            {
                return Cell.append2( fin, Symbol.ofEscaped( nomProcédure ) );
            }

            MathNode r2b = brackets.getParent();

            while ( r2b!=null )
            {
                MathNode entrée = Cell.car( r2b );
                MathNode k = FormulaParser.replaceChildren( operation3, new Cell( entrée, param ) );
                etapes = Cell.append2( etapes, k );

                r2b = Cell.cdr( r2b );
            }
        }
        else if ( !( estComparaison ) )
        {
            nomProcédure = "exprimer_limite";

            MathNode arg3Copy = ExprOps.locate( racine, chemin, LabelKeys.labelLimit );

            if ( arg3Copy!=LabelKeys.labelNothing )
            {
                int i = Cell.length( arg3Copy );

                // The path must go past the limit, with sentinelJ at index i, the length of the
                // limit's own path.
                if ( ( Cell.length( chemin )>i+1 ) &&
                      ( Cell.nth( chemin, i )==CachedNumber.sentinelJ ) )
                {
                    if ( !( afficherEtapes ) )
                    {
                        return Cell.append2( fin, Symbol.ofEscaped( nomProcédure ) );
                    }

                    MathNode r4 = ExprOps.simplify( arg3Copy, racine );

                    etapes = Cell.append2( etapes, TreeCursorEdit.replaceBasicAt( r4, 0, operation3 ) );
                }
            }
        }

        if ( etapes==null )
        {
            return fin;
        }

        // An empty paragraph is placed before the steps, so construireEtape inserts it first.
        return construireEtape( editeur, fin, Cell.cons( LayoutBlock.emptyParagraph, etapes ),
                                racine, computed, operandes, false,
                                nomProcédure, 3, true );
    }


    private static MathNode executerProtege( EditorBlock editeur, MathNode fin, MathNode operation3, boolean afficherEtapes,
            MathNode racine, MathNode computed, MathNode operandes, int position )
    {
        // The editor context is invalidated before generation and laid out again afterwards, also
        // when construireGeneration throws. Any Exception leaves fin as it was passed in.
        editeur.context.invalidate();

        MathNode fin2;

        try
        {
            fin2 = construireGeneration( editeur, fin, operation3, afficherEtapes, racine, computed,
                                        operandes, position );
        }
        catch ( Exception e )
        {
            fin2 = fin;
        }

        editeur.context.layoutNow();
        return fin2;
    }


    private static MathNode construireGeneration( EditorBlock editeur, MathNode fin, MathNode operation3, boolean afficherEtapes,
            MathNode racine, MathNode computed, MathNode operandes, int position  )
    {
        // Only a labelFor node applies. Its second child is checked as a parameter list, values
        // are generated from it, and the first child is instantiated with them into one paragraph
        // step.
        String nomProcédure = "generation";

        if ( operation3.getLeft()!=LabelKeys.labelFor )
        {
            return fin;
        }

        if ( !( afficherEtapes ) )
        {
            return Cell.append2( fin, Symbol.ofEscaped( nomProcédure ) );
        }

        String[] erreur = new String[1];
        erreur[0] = "";

        MathNode comp3 = FormulaParser.getSecondChild( operation3 );
        comp3 = ParamGenerator.checkParamList( editeur, comp3, 0, erreur );

        // A null list is an error and stops here. A non-empty message with a list is shown as a
        // remark, and generation goes on. The message key is erreur or remarque, then the ¤:¤
        // separator, then the text returned by checkParamList.
        if ( ( comp3==null ) || ( !( erreur[0].isEmpty() ) ) )
        {
            erreur[0] = ( comp3==null ? "erreur" : "remarque" )+"¤:¤"+erreur[0];
            Dialogs.showMessage( editeur.rootElement, Translator.translate( erreur[0] ) );

            if ( comp3==null )
            {
                return fin;
            }
        }

        int[] ni = new int[1];
        // ni starts at 100 and is handed to generateValues as a one-element array; whatever it
        // holds afterwards is the count given to buildSubstitutionList.
        ni[0] = 100;

        MathNode cs = ParamGenerator.generateValues( editeur, comp3, true, false, null, ni );

        if ( cs==null )
        {
            // When no values are produced, a message is shown and fin is returned unchanged.
            Dialogs.showMessage( editeur.rootElement, Translator.translate( "generation¤:¤0" ) );
            return fin;
        }

        MathNode paramlist = ParamGenerator.buildSubstitutionList( editeur, operation3, null,
                            FormulaParser.getFirstChild( operation3 ), cs, 0,
                            TextBox.repeatWord( 3, "" ), ni[0], true, null );

        MathNode paragraphe = FormulaParser.build( LabelKeys.labelParagraph, computed.getNext(), paramlist, "" );

        return construireEtape( editeur, fin, new Cell( paragraphe ), racine, computed, operandes, false,
                                nomProcédure, 3, true );
    }


    private static MathNode traiterConditions( EditorBlock editeur, MathNode fin, MathNode operation3, boolean afficherEtapes,
            MathNode racine, MathNode computed, MathNode operandes, int position )
    {
        String nomProcédure = "conditions_definition";

        if ( !( CalcResolver.isActive( editeur, nomProcédure ) ) )
        {
            return fin;
        }

        // For a valid function call, its second child is examined. getSolutionCached then gives
        // the conditions; null or labelError means there are none to show. The conditions are
        // summed with MathUtils.sum and shown under defini_quand after an empty paragraph.
        MathNode comp3 = operation3;
        MathNode ligne2 = computed.getRight();
        String cadre = computed.getText();

        if ( FormulaParser.isValidFunctionCall( editeur, comp3, true, false ) )
        {
            comp3 = FormulaParser.getSecondChild( comp3 );
        }

        comp3 = FormulaSolver.getSolutionCached( editeur, comp3 );

        if ( ( comp3==null ) || ( comp3==LabelKeys.labelError ) )
        {
            return fin;
        }

        comp3 = MathUtils.sum( comp3 );

        if ( !( afficherEtapes ) )
        {
            return Cell.append2( fin, Symbol.ofEscaped( nomProcédure ) );
        }

        MathNode liste = ajouterEtape( new Cell( LayoutBlock.emptyParagraph ), "defini_quand", "", comp3, cadre, ligne2 );
        return construireEtape( editeur, fin, liste, racine, computed, operandes, false, nomProcédure,
                3, true );
    }


    private static MathNode traiterEquivalence( EditorBlock editeur, MathNode fin, MathNode operation3, boolean afficherEtapes,
            MathNode racine, MathNode computed, MathNode operandes, int position )
    {
        // Only a function definition gets a variation table. Its first child is the table subject
        // and its second the expression, and doRestrict true selects the tableau_variations names.
        if ( !( FormulaParser.isValidFunctionDefinition( editeur, operation3, true, false ) ) )
        {
            return fin;
        }

        return traiterTableauxVariations( editeur, fin, true, FormulaParser.getFirstChild( operation3 ) ,
                FormulaParser.getSecondChild( operation3 ), afficherEtapes, racine, computed, operandes, position );
    }


    private static MathNode traiterTableauxVariations( EditorBlock editeur, MathNode fin, boolean doRestrict, MathNode operation3,
            MathNode operation2, boolean afficherEtapes, MathNode racine, MathNode computed, MathNode operandes, int position )
    {
        // Builds sign or variation table steps for the one-variable expression comChild. Up to
        // three variants are produced, each switched by its own isActive key: the table to fill
        // in, the filled table, and, for a sign table of an inequality, the filled table followed
        // by its solution set.
        MathNode comChild = operation2;
        MathNode ligne2 = computed.getRight();
        String cadre = computed.getText();
        boolean inequality = false;

        // reusingVar is true when subject and expression are the same node, so a narrowed
        // comparison replaces both.
        boolean reusingVar = MathNode.areEqual( operation3, operation2 );

        // A comparison must have two children, one of them a placeholder. A placeholder on the
        // left is moved right by rebuilding with reversed children and the operator's commute_en
        // relation, so comChild is always the non-placeholder side.
        if ( operation2.getLeft()==LabelKeys.labelCompare )
        {
            if ( FormulaParser.getChildCount( operation2 )!=2 )
            {
                return fin;
            }

            inequality = true;

            if ( MathLayoutBuilder.isPlaceholder( FormulaParser.getFirstChild( operation2 ) ) )
            {
                operation2 = FormulaParser.build( MathNode.getAttributeNode( Cell.second( operation2.getRight() ),
                                 Symbol.ofEscaped( "commute_en" ) ), null, Cell.reversedCopy( operation2.getParent() ), operation2.getText() );
            }
            else if ( !( MathLayoutBuilder.isPlaceholder( FormulaParser.getSecondChild( operation2 ) ) ) )
            {
                return fin;
            }

            comChild = FormulaParser.getFirstChild( operation2 );
            if ( reusingVar )
            {
                operation3 = comChild;
            }
        }

        MathNode liste = FormulaParser.resolveRoot( comChild );
        MathNode etapes = null;

        // Exactly one variable is required.
        if ( Cell.length( liste )!=1 )
        {
            return fin;
        }

        int[] niv = new int[1];

        MathNode intervalles = FormulaSolver.solveCounted( editeur, comChild, Cell.car( liste ), niv, false );

        if ( intervalles==null )
        {
            return fin;
        }

        // The table built with true is the one inserted by the _a_remplir step. The _rempli step
        // rebuilds it with false, and that rebuilt table also serves the combined step, which
        // requires _rempli to be active. A null table here stops everything.
        MathNode arith3K = FormulaSolver.buildTableFormula( editeur, doRestrict, operation3, comChild, intervalles, Cell.car( liste ), true, false );

        if ( arith3K==null )
        {
            return fin;
        }

        String nomProcédure = ( doRestrict ? "tableau_variations" : "tableau_signes" );
        String liste2CG = "ensemble_solutions";

        String nomProcédure1 = nomProcédure+"_a_remplir";

        if ( CalcResolver.isActive( editeur, nomProcédure1 ) )
        {
            if ( !( afficherEtapes ) )
            {
                etapes = Cell.append2( etapes, Symbol.ofEscaped( nomProcédure1 ) );
            }
            else
            {
                // The fill-in step shows the table name, the table and a suggestion. For variation
                // tables, the suggestion is extended with a usage line and three symbols and
                // replaces the last element. It is inserted at level 5, and the filled table at
                // level 4.
                MathNode liste3 = ajouterEtape( new Cell( LayoutBlock.emptyParagraph ), nomProcédure, "", null, cadre, ligne2 );
                liste3 = ajouterEtape( Cell.append2( liste3, arith3K ), "suggestion", "cacher_interro", null,
                        StyleCodes.italicCode( cadre ), ligne2 );

                if ( doRestrict )
                {
                    MathNode coul = Cell.lastElement( liste3 );
                    MathNode.parseParagraph( null, "   "+
                                 Translator.translate( "utiliser" ), true, false, StyleCodes.italicCode( cadre ), LayoutBlock.defaultPage );
                    coul = LayoutBlock.appendLine( coul, Translator.translate( "utiliser" ), true );
                    coul = LayoutBlock.appendParagraph( coul, MathUtils.getUpright() );
                    coul = LayoutBlock.appendParagraph( coul, MathUtils.getDownRight() );
                    coul = LayoutBlock.appendParagraph( coul, MathUtils.getDoubleBar() );
                    liste3 = Cell.replaceLast( liste3, coul );
                }

                etapes = construireEtape( editeur, etapes, liste3, racine, computed, operandes, false, nomProcédure1, 5, true );
            }
        }

        String nomProcédure2 = nomProcédure+"_rempli";
        boolean calibrerPolicePlus = CalcResolver.isActive( editeur, nomProcédure2 );

        if ( calibrerPolicePlus )
        {
            if ( !( afficherEtapes ) )
            {
                etapes = Cell.append2( etapes, Symbol.ofEscaped( nomProcédure2 ) );
            }
            else
            {
                arith3K = FormulaSolver.buildTableFormula( editeur, doRestrict, operation3,
                        comChild, intervalles, Cell.car( liste ), false, false );

                MathNode liste3 = ajouterEtape( new Cell( LayoutBlock.emptyParagraph ), nomProcédure, "", null, cadre, ligne2 );
                liste3 = Cell.append2( liste3, arith3K );

                etapes = construireEtape( editeur, etapes, liste3, racine,
                        computed, operandes, false, nomProcédure2, 4, true );
            }
        }

        // tableau de signes suivi de l'ensemble des solutions

        if ( ( doRestrict ) || ( !( inequality ) ) )
        {
            // Variation tables, and sign tables of anything but an inequality, stop after the
            // first two variants.
            return Cell.concatCopies( fin, etapes );
        }

        String nomProcédure3 = "tableau_signes_et_solutions";

        if ( ( calibrerPolicePlus ) && ( CalcResolver.isActive( editeur, nomProcédure3 ) ) )
        {
            if ( !( afficherEtapes ) )
            {
                etapes = Cell.append2( etapes, Symbol.ofEscaped( nomProcédure3 ) );
            }
            else
            {
                MathNode liste3 = Cell.append2( ajouterEtape( new Cell( LayoutBlock.emptyParagraph ), nomProcédure, "", null, cadre, ligne2 ), arith3K );
                // The solution set comes from merging the table with the inequality. When that
                // fails, only the table and a break are shown; otherwise the translated
                // solution-set line follows the break.
                MathNode arith2CopyTranslate = formaterResultat( editeur, arith3K, operation2 );
                MathNode liste4 = Cell.append2( liste3, LayoutBlock.breakToken );

                if ( arith2CopyTranslate!=null )
                {
                    liste4 = ajouterEtape( liste4, liste2CG, "", arith2CopyTranslate, cadre, ligne2 );
                }

                etapes = construireEtape( editeur, etapes, liste4, racine, computed,
                        operandes, false, nomProcédure3, 3, true );
            }
        }

        return Cell.concatCopies( fin, etapes );
    }


    private static MathNode traiterDiscriminant( EditorBlock editeur, MathNode fin, MathNode operation3, boolean afficherEtapes,
            MathNode racine, MathNode computed, MathNode operandes, int position )
    {
        // With both the discriminant key and the Cardan key off, there is nothing to do.
        boolean afficherTotal = CalcResolver.isActive( editeur, "resolution_discriminant" );
        boolean changerVar = CalcResolver.isActive( editeur, "resolution_cardan" );

        if ( ( !( afficherTotal ) ) && ( !( changerVar ) ) )
        {
            return fin;
        }

        MathNode comp3 = operation3;
        MathNode opérand = null;
        MathNode comp22 = computed.getRight();
        String nomProcédure = "polynome_forme";
        String cadre = computed.getText();

        // A relation must have two children, one of them a placeholder; the other side is the
        // polynomial, and the operator picks equation_forme or inequation_forme. Without a
        // relation, the name stays polynome_forme and opérand stays null, which later selects the
        // factorization labels.
        if ( operation3.getLeft()==LabelKeys.labelCompare )
        {
            if ( FormulaParser.getChildCount( operation3 )!=2 )
            {
                return fin;
            }

            opérand = Cell.second( operation3.getRight() );
            nomProcédure = ( opérand==LabelKeys.labelEqual ? "equation_forme" : "inequation_forme" );

            if ( MathLayoutBuilder.isPlaceholder( FormulaParser.getFirstChild( operation3 ) ) )
            {
                operation3 = FormulaParser.getSecondChild( operation3 );
            }
            else if ( MathLayoutBuilder.isPlaceholder( FormulaParser.getSecondChild( operation3 ) ) )
            {
                operation3 = FormulaParser.getFirstChild( operation3 );
            }
            else
            {
                return fin;
            }
        }

        // The polynomial must be a sum.
        if ( operation3.getLeft()!=LabelKeys.labelPlus )
        {
            return fin;
        }

        MathNode indicesHomes = operation3.getParent();

        MathNode argC2 = null;
        MathNode argC = null;
        MathNode quot = null;
        MathNode carg2GH = null;
        MathNode reste = null;

        // liste2CG is the plain style code of the sum's text and is used for every formula built
        // below. argC2Copy is an identifier in that style, used for any slot left empty.
        String liste2CG = StyleCodes.plainCode( operation3.getText() );
        MathNode argC2Copy = MathLayoutBuilder.makeIdentNode( liste2CG );

        while ( indicesHomes!=null )
        {
            // Each term is split by Rewriter.simplify: its first field is stored, its second must
            // be a labelVar node, and its third picks the slot. isSeparator fills argC, isMarker
            // fills quot, isUnit fills carg2GH, and a placeholder class adds the term to reste. In
            // the templates below, argC serves as the cube coefficient, quot as the square one,
            // carg2GH as the linear one and reste as the constant.
            MathNode b6 = Rewriter.simplify( editeur, Cell.car( indicesHomes ), null, false, 0 );

            if ( b6==null )
            {
                return fin;
            }

            MathNode argJK = Cell.third( b6 );

            boolean b2GathP = MathLayoutBuilder.isSeparator( argJK );
            boolean b2Gath = MathLayoutBuilder.isMarker( argJK );
            boolean b2Gth = MathLayoutBuilder.isUnit( argJK );
            boolean b2G2Mth = MathLayoutBuilder.isPlaceholder( argJK );

            MathNode b = Cell.second( b6 );
            MathNode b2r = Cell.car( b6 );

            if ( b.getLeft()!=LabelKeys.labelVar )
            {
                return fin;
            }

            // chaque degré ne doit apparaître qu'une fois

            if ( ( b2GathP ) && ( argC!=null ) )
            {
                return fin;
            }

            if ( ( b2Gath ) && ( quot!=null ) )
            {
                return fin;
            }

            if ( ( b2Gth ) && ( carg2GH!=null ) )
            {
                return fin;
            }

            // Terms of placeholder class skip the variable checks and go to reste; any unclassed
            // term ends the search.
            if ( ( !( b2GathP ) ) && ( !( b2Gath ) ) && ( !( b2Gth ) ) )
            {
                if ( !( b2G2Mth ) )
                {
                    return fin;
                }

                reste = Cell.append2( reste, b2r );
            }
            else
            {
                // Classed terms must have a non-composite variable part.
                if ( FormulaParser.isComposite( b ) )
                {
                    return fin;
                }

                // tous les termes doivent porter sur la même variable

                if ( argC2==null )
                {
                    argC2 = b;
                }
                else if ( !( MathNode.areEqual( argC2, b ) ) )
                {
                    return fin;
                }

                if ( b2GathP )
                {
                    argC = b2r;
                }
                else if ( b2Gath )
                {
                    quot = b2r;
                }
                else
                {
                    carg2GH = b2r;
                }
            }

            indicesHomes = Cell.cdr( indicesHomes );
        }

        MathNode circ;

        // The constant part circ is argC2Copy when reste is empty, the single term when there is
        // one, or a rebuilt sum when there are several.
        if ( reste==null )
        {
            circ = argC2Copy;
        }
        else if ( Cell.length( reste )==1 )
        {
            circ = Cell.car( reste );
        }
        else
        {
            circ = FormulaParser.build( LabelKeys.labelPlus, null, reste, liste2CG );
        }

        // Without a cube or a square coefficient there is nothing to treat.
        if ( ( argC==null ) && ( quot==null ) )
        {
            return fin;
        }

        // Missing slots fall back to argC2Copy; present ones lose their leading spacing.
        MathNode circG = ( argC==null ? argC2Copy : FormulaParser.stripLeadingSpace( argC ) );
        MathNode val = ( quot==null ? argC2Copy : FormulaParser.stripLeadingSpace( quot ) );
        MathNode argH = ( carg2GH==null ? argC2Copy : FormulaParser.stripLeadingSpace( carg2GH ) );

        // Three shapes are refused: a placeholder constant part; a lone cube coefficient with
        // placeholder square and linear slots; and a lone square coefficient with placeholder cube
        // and linear slots.
        if ( MathLayoutBuilder.isPlaceholder( circ ) )
        {
            return fin;
        }

        if ( ( !( MathLayoutBuilder.isPlaceholder( circG ) ) ) && ( MathLayoutBuilder.isPlaceholder( val ) ) &&
             ( MathLayoutBuilder.isPlaceholder( argH ) ) )
        {
            return fin;
        }

        if ( ( MathLayoutBuilder.isPlaceholder( circG ) ) && ( !( MathLayoutBuilder.isPlaceholder( val ) ) ) &&
             ( MathLayoutBuilder.isPlaceholder( argH ) ) )
        {
            return fin;
        }

        MathNode banniere = TextBox.create( AppConfig.banner, cadre );
        MathNode b = null;

        // construireResolutionQuadratique needs the resolution_cardan key, a cube coefficient and
        // an equation. construireResolutionCardan needs resolution_discriminant, no cube
        // coefficient and a square one. Its arguments shift: the square, linear and constant parts
        // become a, b and c, and argC2 is the variable.
        if ( ( changerVar ) && ( !( MathLayoutBuilder.isPlaceholder( circG ) ) ) && ( opérand==LabelKeys.labelEqual ) )
        {
            b = construireResolutionQuadratique( editeur, comp3, opérand, racine, computed, operandes,
                                                 position, afficherEtapes, nomProcédure, circG, val, argH, circ,
                                                 argC2, cadre, comp22, liste2CG, banniere );
        }
        else if ( ( afficherTotal ) && ( MathLayoutBuilder.isPlaceholder( circG ) ) && ( !( MathLayoutBuilder.isPlaceholder( val ) ) ) )
        {
            b = construireResolutionCardan( editeur, comp3, opérand, racine, computed, operandes,
                    position, afficherEtapes, nomProcédure, val, argH, circ, argC2,
                    cadre, comp22, liste2CG, banniere, argC2Copy );
        }

        return Cell.concatInPlace( fin, b );
    }


    private static MathNode construireResolutionQuadratique( EditorBlock editeur, MathNode expression, MathNode opérand,
            MathNode racine, MathNode computed, MathNode operandes, int position, boolean afficherEtapes, String nomProcédure,
            MathNode frac, MathNode dU, MathNode k, MathNode arith2T,
            MathNode r4, String cadre, MathNode comp22, String liste2CG, MathNode banniere )
    {
        // Handles three exclusive cases on frac, the cube coefficient, and dU, the square one. A
        // non-unit frac yields a suggestion to divide, or to multiply by
        // Negator.toTermOrFunction's result when that exists, applied to expression. A unit frac
        // with a square term yields a change of variable. A unit frac without one shows the Cardan
        // layout for the reduced form with p and q.
        String arith2T2 = MathNode.toTrimmedString( r4 );
        MathNode constiM2 = null;

        if ( !( MathLayoutBuilder.isUnit( frac ) ) )
        {
            MathNode italic = Negator.toTermOrFunction( frac );
            MathNode italic2;

            if ( italic==null )
            {
                italic2 = ajouterEtape( null, "suggestion", "diviser_membres", frac, cadre, comp22 );
            }
            else
            {
                italic2 = ajouterEtape( null, "suggestion", "multiplier_membres", italic, cadre, comp22 );
            }

            constiM2 = ajouterEtape( italic2, "", "dans", expression, cadre, comp22 );
        }
        else if ( ( MathLayoutBuilder.isUnit( frac ) ) && ( !( MathLayoutBuilder.isPlaceholder( dU ) ) ) )
        {
            // changement de variable pour supprimer le terme du second degré

            MathNode italic = ajouterEtape( null, "suggestion", "changement_variable", null, cadre, comp22 );

            // The new variable is y when the current one is x or X, and x otherwise; a variable
            // named t, for example, gets x.
            String r4Conv = ( arith2T2.equalsIgnoreCase( "x" ) ? "y" : "x" );
            MathNode rédD7 = MathNode.parseStr( null, "<math>"+r4Conv+"</math>", false, liste2CG );
            // k2 adds dU to a symbol node in the style code, and the substitution sets the new
            // variable to pickOperand of the old one and k2. dU is then reused for the inverse
            // relation: the old variable in terms of the new one and the normalized k2.
            MathNode k2 = ExprSimplifier2.addSums( editeur, ExprCombiner.add( editeur, dU, MathLayoutBuilder.makeSymbolNode( liste2CG ) ) );
            MathNode italicLimit = FormulaParser.build( LabelKeys.labelEqual, null, new Cell( rédD7, MathLayoutBuilder.pickOperand( r4, k2 ) ), liste2CG );

            MathNode part1 = LayoutBlock.wrapSiblings( italicLimit, LayoutBlock.defaultPage, cadre );
            MathNode coul = LayoutBlock.appendParagraph( part1, TextBox.repeatWord( 10, cadre ) );

            MathNode oppose = Negator.normalizeOperand( k2 );
            dU = FormulaParser.build( LabelKeys.labelEqual, null, new Cell( r4, MathLayoutBuilder.pickOperand( rédD7, oppose ) ), liste2CG );

            constiM2 = Cell.append2( italic, LayoutBlock.appendParagraph( coul, dU ) );
            constiM2 = ajouterEtape( constiM2, "", "dans", expression, cadre, comp22 );
            constiM2 = ajouterEtape( constiM2, "", "change_var_final", italicLimit, StyleCodes.italicCode( cadre ), comp22 );
        }
        else if ( ( MathLayoutBuilder.isUnit( frac ) ) && ( MathLayoutBuilder.isPlaceholder( dU ) ) )
        {
            MathNode italicText = ajouterEtape( null, "", nomProcédure, MathNode.
                    parseStr( null, "<math>"+arith2T2+"^[3]+p"+arith2T2+"+q=0</math>", false, liste2CG ), cadre, comp22 );
            // p is bound to k, the linear coefficient, and q to arith2T, the constant part, inside
            // an and-brace.
            MathNode k4 = k;
            MathNode copyArith4 = arith2T;

            MathNode c = SymbolBox.textOf( "p", liste2CG );
            MathNode copyArith22 = SymbolBox.textOf( "q", liste2CG );

            c = FormulaParser.build( LabelKeys.labelEqual, null, new Cell( c, k4 ), liste2CG );
            copyArith22 = FormulaParser.build( LabelKeys.labelEqual, null, new Cell( copyArith22, copyArith4 ), liste2CG );

            MathNode c2 = FormulaParser.build( LabelKeys.labelAndBrace, null, new Cell( c, copyArith22 ), liste2CG );
            MathNode q = MathNode.parseStr( null, "<math>Δ=q^[2]+{frac [4p^[3]] [27]}</math>", false, liste2CG );

            // The block states Δ, adds a keep-or-delete choice, then gives the cases Δ>0 and Δ=0
            // with their roots, each followed by a choice. The Δ<0 case gives three trigonometric
            // roots, and the banner closes the block.
            MathNode celMenuCopy = ajouterEtape( italicText, "", "avec", c2, cadre, comp22 );
            celMenuCopy = ajouterEtape( celMenuCopy, "", "resolution_cardan", null, cadre, comp22 );
            celMenuCopy = Cell.append2( celMenuCopy, q );
            celMenuCopy = ajouterChoix( celMenuCopy, cadre, comp22 );
            celMenuCopy = Cell.append2( celMenuCopy, MathNode.parseStr( null, "<math>Δ>0</math>", false, liste2CG ) );
            celMenuCopy = Cell.append2( celMenuCopy, MathNode.parseStr( null, "<math>"+arith2T2+
                    "_[1]={root ^[3] [{frac [-q+{root [~0394]}] [2]}]}+{root ^[3] [{frac [-q-{root [~0394]}] [2]}]}</math>", false, liste2CG ) );
            celMenuCopy = Cell.append2( celMenuCopy, MathNode.parseStr( null, "<math>"+arith2T2+"="+arith2T2+"_[1]</math>", false, liste2CG ) );
            celMenuCopy = ajouterChoix( celMenuCopy, cadre, comp22 );

            celMenuCopy = Cell.append2( celMenuCopy, MathNode.parseStr( null, "<math>Δ=0</math>", false, liste2CG ) );
            celMenuCopy = Cell.append2( celMenuCopy, MathNode.parseStr( null, "<math>{and ["+arith2T2+"_[1]={frac [3q] [p]}] ["+arith2T2+
                    "_[2]=-{frac [3q] [2p]}]}</math>", false, liste2CG ) );
            celMenuCopy = Cell.append2( celMenuCopy, MathNode.parseStr( null, "<math>{natOr "+arith2T2+"="+arith2T2+"_[1] "+arith2T2+"="+
                    arith2T2+"_[2]}</math>", false, liste2CG ) );
            celMenuCopy = ajouterChoix( celMenuCopy, cadre, comp22 );

            celMenuCopy = Cell.append2( celMenuCopy, MathNode.parseStr( null, "<math>Δ<0</math>", false, liste2CG ) );
            celMenuCopy = Cell.append2( celMenuCopy, MathNode.parseStr( null, "<math>{and ["+arith2T2+
                    "_[1]=2{root [-{frac [p] [3]}]}{cos ({frac [{arccos ({frac [3q] [2p]}{root {frac [-3] [p]}})}] [3]})}] "+
                    "["+arith2T2+
                    "_[2]=2{root [-{frac [p] [3]}]}{cos ({frac [{arccos ({frac [3q] [2p]}{root {frac [-3] [p]}})}+2{pi}] [3]})}] "+
                    "["+arith2T2+
                    "_[3]=2{root [-{frac [p] [3]}]}{cos ({frac [{arccos ({frac [3q] [2p]}{root {frac [-3] [p]}})}+4{pi}] [3]})}]}</math>",
                    false, liste2CG ) );
            celMenuCopy = Cell.append2( celMenuCopy, MathNode.parseStr( null, "<math>{natOr "+arith2T2+"="+arith2T2+"_[1] "+arith2T2+"="+
                    arith2T2+"_[2] "+arith2T2+"="+arith2T2+"_[3]}</math>", false, liste2CG ) );

            constiM2 = Cell.append2( celMenuCopy, banniere );
        }

        if ( constiM2==null )
        {
            return null;
        }

        // Without steps, only the procedure name chosen from opérand is returned. With steps, the
        // whole block is spliced in at level 5 without the position field.
        if ( !( afficherEtapes ) )
        {
            return libelleResolution( opérand );
        }

        return construireEtape( editeur, null, constiM2, racine, computed, operandes,
                                  false, "resolution_cardan", 5, false );
    }


    private static MathNode construireResolutionCardan( EditorBlock editeur, MathNode expression, MathNode opérand,
            MathNode racine, MathNode computed, MathNode operandes, int position, boolean afficherEtapes, String nomProcédure,
            MathNode composante, MathNode arith2K, MathNode argCA,
            MathNode arith2T, String cadre, MathNode comp22, String liste2CG, MathNode banniere, MathNode zero )

    {
        // Shows the discriminant method for a quadratic, with composante, arith2K and argCA as a,
        // b and c, and arith2T as the variable.
        String arith2T2 = MathNode.toTrimmedString( arith2T );

        // signe du coefficient dominant, nul si indéterminé
        int c4K = ExprSimplifier2.multiplyTerms( editeur, composante );

        if ( c4K==0 )
        {
            return null;
        }

        MathNode forme = MathNode.parseStr( null, "<math>a"+arith2T2+"^[2]+b"+arith2T2+"+c</math>", false, liste2CG );
        // With opérand null the bare form is shown; otherwise the form is related to zero by
        // opérand.
        MathNode coul = ajouterEtape( null, "", nomProcédure,
           ( opérand==null ? forme : FormulaParser.build( opérand, null, new Cell( forme, zero ), liste2CG ) ), cadre, comp22 );

        MathNode quadraticA = SymbolBox.textOf( "a", liste2CG );
        MathNode quadraticB = SymbolBox.textOf( "b", liste2CG );
        MathNode quadraticC = SymbolBox.textOf( "c", liste2CG );

        quadraticA = FormulaParser.build( LabelKeys.labelEqual, null, new Cell( quadraticA, composante ), liste2CG );
        quadraticB = FormulaParser.build( LabelKeys.labelEqual, null, new Cell( quadraticB, arith2K ), liste2CG );
        quadraticC = FormulaParser.build( LabelKeys.labelEqual, null, new Cell( quadraticC, argCA ), liste2CG );
        MathNode coefficients = FormulaParser.build( LabelKeys.labelAndBrace, null, new Cell( quadraticA, quadraticB, quadraticC ), liste2CG );

        MathNode q = MathNode.parseStr( null, "<math>Δ=b^[2]-4ac</math>", false, liste2CG );

        MathNode celMenuCopy2 = ajouterEtape( coul, "", "avec", coefficients, cadre, comp22 );
        celMenuCopy2 = ajouterEtape( celMenuCopy2, "", libelleDiscriminant( opérand ), null, cadre, comp22 );
        celMenuCopy2 = Cell.append2( celMenuCopy2, q );
        celMenuCopy2 = ajouterChoix( celMenuCopy2, cadre, comp22 );
        celMenuCopy2 = Cell.append2( celMenuCopy2, MathNode.parseStr( null, "<math>Δ>0</math>", false, liste2CG ) );

        celMenuCopy2 = Cell.append2( celMenuCopy2, MathNode.parseStr( null, "<math>{and ["+arith2T2+
                "_[1]={frac [-b-{root [Δ]}] [2a]}] ["+arith2T2+"_[2]={frac [-b+{root [Δ]}] [2a]}]}</math>", false, liste2CG ) );

        String nomRédigé;
        MathNode arith2H;

        // Equations state the two roots as alternatives. Inequations and polynomials show the
        // factored form, combined with a non-unit leading coefficient through
        // ExprCombiner.subtract and, when a relation exists, related to zero. The Δ=0 case below
        // follows the same pattern with a squared factor.
        if ( opérand==LabelKeys.labelEqual )
        {
            nomRédigé = "resultat";
            arith2H = MathNode.parseStr( null, "<math>{natOr "+arith2T2+"="+arith2T2+"_[1] "+
                arith2T2+"="+arith2T2+"_[2]}</math>", false, liste2CG );
        }
        else
        {
            nomRédigé = "forme_factorisee";
            arith2H = MathNode.parseStr( null, "<math>("+arith2T2+"-"+
                arith2T2+"_[1])*("+arith2T2+"-"+arith2T2+"_[2])</math>", false, liste2CG );

            if ( !( MathLayoutBuilder.isUnit( composante ) ) )
            {
                arith2H = ExprCombiner.subtract( editeur, composante, arith2H );
            }

            if ( opérand!=null )
            {
                arith2H = FormulaParser.build( opérand, null, new Cell( arith2H, zero ), liste2CG );
            }
        }

        celMenuCopy2 = ajouterEtape( celMenuCopy2, "", nomRédigé, arith2H, cadre, comp22 );
        celMenuCopy2 = ajouterChoix( celMenuCopy2, cadre, comp22 );
        celMenuCopy2 = Cell.append2( celMenuCopy2, MathNode.parseStr( null, "<math>Δ=0</math>", false, liste2CG ) );
        celMenuCopy2 = Cell.append2( celMenuCopy2, MathNode.parseStr( null, "<math>"+arith2T2+
                "_[1]=-{frac [b] [2a]}</math>", false, liste2CG ) );

        if ( opérand==LabelKeys.labelEqual )
        {
            arith2H = MathNode.parseStr( null, "<math>"+arith2T2+"="+arith2T2+"_[1]</math>", false, liste2CG );
        }
        else
        {
            arith2H = MathNode.parseStr( null, "<math>("+arith2T2+"-"+arith2T2+"_[1])^[2]</math>", false, liste2CG );

            if ( !( MathLayoutBuilder.isUnit( composante ) ) )
            {
                arith2H = ExprCombiner.subtract( editeur, composante, arith2H );
            }

            if ( opérand!=null )
            {
                arith2H = FormulaParser.build( opérand, null, new Cell( arith2H, zero ), liste2CG );
            }
        }

        celMenuCopy2 = ajouterEtape( celMenuCopy2, "", nomRédigé, arith2H, cadre, comp22 );
        celMenuCopy2 = ajouterChoix( celMenuCopy2, cadre, comp22 );

        celMenuCopy2 = Cell.append2( celMenuCopy2, MathNode.parseStr( null, "<math>Δ<0</math>", false, liste2CG ) );

        // For a non-equation with Δ<0, the sign of a is stated as always positive when c4K is 1
        // and always negative otherwise.
        if ( opérand!=LabelKeys.labelEqual )
        {
            celMenuCopy2 = ajouterEtape( celMenuCopy2, "", "signe_de_", MathNode.parseStr( null, "<math>a</math>", false, liste2CG ), cadre, comp22 );

            celMenuCopy2 = ( c4K==1 ? ajouterEtape( celMenuCopy2, "", "toujours_positif", null, cadre, comp22 ) : ajouterEtape( celMenuCopy2, "", "toujours_negatif", null, cadre, comp22 ) );
        }

        // For an inequation, the test passes when the fixed sign already satisfies the relation,
        // giving S as all reals. For example, c4K 1 with > passes, while c4K 1 with < fails and
        // shows no solution with the empty set. Equations always take the no-solution branch, and
        // a polynomial passes but adds nothing.
        if ( ( opérand!=LabelKeys.labelEqual ) && ( ( ( c4K!=1 ) || ( ( opérand!=LabelKeys.labelLess ) &&
                ( opérand!=LabelKeys.labelLessOrEqual ) ) ) && ( ( c4K!=-1 ) || ( ( opérand!=LabelKeys.labelGreater ) &&
                ( opérand!=LabelKeys.labelGreaterOrEqual ) ) ) ) )
        {
            if ( opérand!=null )
            {
                celMenuCopy2 = Cell.append2( celMenuCopy2, MathNode.parseParagraph( null, Translator.translate( "tout_nombre_solution" ), true, true, cadre, comp22 ) );
                celMenuCopy2 = Cell.append2( celMenuCopy2, MathNode.parseStr( null, "<math>S={real}</math>", false, liste2CG ) );
            }
        }
        else
        {
            celMenuCopy2 = Cell.append2( celMenuCopy2, MathNode.parseParagraph( null, Translator.translate( "pas_de_solution" ), true, true, cadre, comp22 ) );
            celMenuCopy2 = ajouterEtape( celMenuCopy2, "ensemble_solutions", "", MathUtils.emptySet( cadre ), cadre, comp22 );
        }

        celMenuCopy2 = Cell.append2( celMenuCopy2, banniere );

        if ( celMenuCopy2==null )
        {
            return null;
        }

        if ( !( afficherEtapes ) )
        {
            return libelleResolution( opérand );
        }

        return construireEtape( editeur, null, celMenuCopy2, racine, computed, operandes,
                false, libelleDiscriminant( opérand ), 5, false );
    }


    /**
     * Gives factorisation_discriminant for a bare polynomial and resolution_discriminant for any
     * relation.
     */
    private static String libelleDiscriminant( MathNode opérand )
    {
        if ( opérand==null )
        {
            return "factorisation_discriminant";
        }

        return "resolution_discriminant";
    }


    /**
     * Returns a one-element list with the procedure symbol: factoriser_polynome, resoudre_equation
     * or resoudre_inequation, according to opérand.
     */
    private static MathNode libelleResolution( MathNode opérand )
    {
        String nomProcédure;

        if ( opérand==null )
        {
            nomProcédure = "factoriser_polynome";
        }
        else if ( opérand==LabelKeys.labelEqual )
        {
            nomProcédure = "resoudre_equation";
        }
        else
        {
            nomProcédure = "resoudre_inequation";
        }

        return new Cell( Symbol.ofEscaped( nomProcédure ) );
    }


    /**
     * Adds at most one five-field entry: rule symbol, chemin, new value, a flag and sentinelI. A
     * debString of 0 or above simplifies to that depth under calcul_num. -1 approximates under
     * calcul_approche2, -2 and -3 give forme_decimale and forme_fraction, and any other negative
     * code is named calcul_num.
     */
    public static MathNode formaterCalcul( EditorBlock editeur, MathNode fin, MathNode operandes,
            MathNode chemin, MathNode computed, int debString, int pas )
    {
        String nomProcédure = "";
        MathNode r4 = null;
        MathNode accolade = null;
        MathNode op = FormulaParser.unwrapRoot( computed );

        // A test other than a comparison (proportionnels(a;b)) is answered vrai or faux.
        if ( debString>=0 && op!=LabelKeys.labelCompare && MathNode.getAttributeNode( op, LabelKeys.labelResultType )==LabelKeys.labelBoolean )
        {
            r4 = ExprSimplifier2.evaluateCondition( editeur, computed );
            return ( r4==LabelKeys.labelError ) ? fin : Cell.append2( fin, new Cell( Symbol.ofEscaped( "calcul_num" ), chemin, FormulaParser.build( r4, null, null, "" ), LabelKeys.labelTrue, CachedNumber.sentinelI ) );
        }

        if ( debString>=0 )
        {
            r4 = ExprSimplifier2.simplifyDepth( editeur, computed, debString );
        }
        else
        {
            r4 = ExprSimplifier2.simplifyTop( editeur, computed, debString );
        }

        // An error or an unchanged result adds nothing.
        if ( ( r4!=LabelKeys.labelError ) && ( !( MathNode.areEqual( r4, computed ) ) ) )
        {
            if ( debString==-1 )
            {
                // Approximations turn equalities into approach signs. When chemin ends in a
                // number, the value is lifted through the enclosing relations and chemin is
                // shortened to match.
                r4 = normaliserSignes( r4 );

                if ( Cell.lastElement( chemin ) instanceof CachedNumber )
                {
                    MathNode copy = propagerApproximation( editeur.current, operandes, chemin, r4 );
                    chemin = Cell.car( copy );
                    r4 = Cell.second( copy );
                }

                nomProcédure = "calcul_approche2";
            }
            else
            {
                nomProcédure = ( debString==-2 ? "forme_decimale" : ( debString==-3 ? "forme_fraction" : "calcul_num" ) );
                accolade = LabelKeys.labelTrue;

                // Exact forms are kept only when the editor confirms they are equivalent to
                // computed.
                if ( !( ExprSimplifier2.areEquivalent( editeur, computed, r4 ) ) )
                {
                    return fin;
                }
            }

            fin = Cell.append2( fin, new Cell( Symbol.ofEscaped( nomProcédure ), chemin, r4, accolade, CachedNumber.sentinelI ) );
        }

        return fin;
    }


    // remonte la valeur approchée dans les relations englobantes

    private static MathNode propagerApproximation( MathNode racine, MathNode operandes, MathNode chemin, MathNode valeur )
    {
        // Walks up from the selection while the parent is chainable. At each level it replaces the
        // child at chemin's last index with valeur, and in a comparison it changes the relations
        // on both sides of that child, at index and index+1, from equal to approach. Each level
        // consumes the last step of both lists; stopping at a non-chainable parent returns the
        // rest of chemin with the rebuilt node.
        MathNode parcours = Cell.copy( operandes );
        MathNode restant = Cell.copy( chemin );
        boolean arret = false;

        while ( ( restant!=null ) && ( !( arret ) ) )
        {
            MathNode parent = Cell.dropLast( parcours );
            MathNode noeud = ExprOps.simplify( parent, racine );

            if ( FormulaParser.isChainable( noeud ) )
            {
                parcours = parent;
                int index = Cell.lastInt( restant );
                restant = Cell.dropLast( restant );
                MathNode enfants = Cell.setAt( Cell.copy( noeud.getParent() ), index, valeur );
                MathNode relations = Cell.copy( noeud.getRight() );

                if ( noeud.getLeft()==LabelKeys.labelCompare )
                {
                    if ( Cell.nth( relations, index )==LabelKeys.labelEqual )
                    {
                        relations = Cell.setAt( relations, index, LabelKeys.labelApproach );
                    }

                    if ( Cell.nth( relations, index+1 )==LabelKeys.labelEqual )
                    {
                        relations = Cell.setAt( relations, index+1, LabelKeys.labelApproach );
                    }
                }

                valeur = FormulaParser.build( noeud.getLeft(), relations, enfants, noeud.getText() );
                continue;
            }

            arret = true;
        }

        return new Cell( restant, valeur );
    }


    private static MathNode normaliserSignes( MathNode r4 )
    {
        // Symbols and natural-number nodes stay as they are. Every other node is rebuilt from
        // normalized children, and each equality in a comparison's relation list is replaced by an
        // approach sign.
        if ( ( r4 instanceof SymbolBox ) || ( r4.getLeft()==LabelKeys.labelNat ) )
        {
            return r4;
        }

        MathNode parents = r4.getParent();
        MathNode basArg2 = null;

        while ( parents!=null )
        {
            basArg2 = Cell.append2( basArg2, normaliserSignes( Cell.car( parents ) ) );
            parents = Cell.cdr( parents );
        }

        MathNode iadd2 = r4.getRight();
        MathNode iadd2Copy = null;

        if ( r4.getLeft()==LabelKeys.labelCompare )
        {
            while ( iadd2!=null )
            {
                MathNode finalt = Cell.car( iadd2 );

                if ( finalt==LabelKeys.labelEqual )
                {
                    finalt = LabelKeys.labelApproach;
                }

                iadd2Copy = Cell.append2( iadd2Copy, finalt );
                iadd2 = Cell.cdr( iadd2 );
            }
        }
        else
        {
            iadd2Copy = iadd2;
        }

        return FormulaParser.build( r4.getLeft(), iadd2Copy, basArg2, r4.getText() );
    }


    private static MathNode ajouterFormesResolues( EditorBlock editeur, MathNode fin, MathNode operation3, MathNode operation )
    {
        // For a relation, the setting for equations or inequations must read degre1 before
        // resoudreLineaire is tried. A result that differs from the relation is added as
        // forme_resolue.
        if ( FormulaParser.isRelationOperand( operation ) )
        {
            MathNode opérand = Cell.second( operation.getRight() );

            if ( ( ( opérand==LabelKeys.labelEqual ) &&
                   ( CalcResolver.matchesString( editeur, "forme_resolue_eq_1_var", "degre1" ) ) ) ||
                 ( ( opérand!=LabelKeys.labelEqual ) &&
                   ( CalcResolver.matchesString( editeur, "forme_resolue_ineq_1_var", "degre1" ) ) ) )
            {
                MathNode computedf = resoudreLineaire( editeur, operation );

                if ( ( computedf!=null ) && ( !( MathNode.areEqual( computedf, operation ) ) ) )
                {
                    fin = Cell.append2( fin, new Cell( Symbol.ofEscaped( "forme_resolue" ), operation3, computedf,
                                                       LabelKeys.labelTrue, CachedNumber.sentinelI ) );
                }
            }
        }

        // Independently, decompose_equation adds the rewrite from FormulaSolver.toLogicalForm when
        // it differs from the relation.
        if ( CalcResolver.isActive( editeur, "decompose_equation" ) )
        {
            MathNode computedf = FormulaSolver.toLogicalForm( editeur, operation, false );

            if ( ( computedf!=null ) && ( !( MathNode.areEqual( computedf, operation ) ) ) )
            {
                fin = Cell.append2( fin, new Cell( Symbol.ofEscaped( "decompose_equation" ), operation3, computedf,
                                                           LabelKeys.labelTrue, CachedNumber.sentinelI ) );
            }
        }

        return fin;
    }


    private static MathNode simplifierEnsemble( EditorBlock editeur, MathNode fin, MathNode operation3, MathNode operation,
                                                MathNode operation1, MathNode operation2 )
    {
        MathNode r4 = null;

        // Here operation1 and operation2 are the enclosing path and node. With the global setting
        // and the same head label, the enclosing node is simplified first and, on success, the
        // entry reports it with the enclosing path; otherwise the selection itself is simplified.
        if ( ( operation2!=null ) && ( operation.getLeft()==operation2.getLeft() ) &&
             ( CalcResolver.matchesString( editeur, "simplifier_ensemble", "global" ) ) )
        {
            r4 = FormulaSolver.simplifyFormula( editeur, operation2 );

            if ( r4!=null )
            {
                operation3 = operation1;
                operation = operation2;
            }
        }

        if ( r4==null )
        {
            r4 = FormulaSolver.simplifyFormula( editeur, operation );
        }

        // No result, or an unchanged one, adds nothing.
        if ( ( r4==null ) || ( MathNode.areEqual( r4, operation ) ) )
        {
            return fin;
        }

        return Cell.append2( fin, new Cell( Symbol.ofEscaped( "simplifier_ensemble" ), operation3, r4,
                                                         LabelKeys.labelTrue, CachedNumber.sentinelI ) );
    }
}
