/*
 * Moves an editing cursor through a tree of MathNode formulas, brings cursors to a normal form,
 * and turns a screen coordinate into a cursor. A cursor is a Cell list of argument indices ending
 * in a side marker such as labelBefore, labelBehind or labelInside. Most methods walk the cursor
 * level by level alongside the tree through FormulaParser.findArgument. Horizontal moves are
 * driven by rule tables that registerRules parses and links by name: findMove applies them until a
 * visible step is taken, while canStepInto, trySnap and adjustPosition apply only the zero-step
 * rules so that equivalent cursors take one form. placeCursor and placeInside map a click offset
 * to a cursor using the layout entries in each node's subscript list, and fixPosition and
 * clampIndices repair cursors whose indices no longer fit the tree.
 */
package app.layout;

public final class CursorMovement {

    /**
     * Decides whether one cursor level matches a rule pattern, comparing heads and sides by
     * reference. A one-element cursor matches only a pattern with the identical head. A longer
     * cursor needs an acceptable head (the same number, labelN with an index below count, or
     * labelDer with index arity-1) and then the same second element as the pattern. Example: with
     * count 3 and arity 3, cursor (2 behind) matches a labelDer pattern whose second is
     * labelBehind, and also a labelN one, so the order of the rules decides.
     */
    private static boolean matchesNeighbour(
        int count,
        int arity,
        MathNode cell,
        MathNode pattern )
    {
        MathNode patternHead = Cell.car( pattern );
        MathNode cellHead    = Cell.car( cell );

        // With no second element there is nothing further to compare, so the head comparison alone
        // decides.
        if( Cell.cdr(cell)==null ) {
            if( patternHead==cellHead ) { return( true ); }
            else                        { return( false ); }
        }

        if  (   ( cellHead  instanceof  CachedNumber  &&  patternHead == cellHead )

            ||  ( patternHead==LabelKeys.labelN && cellHead instanceof  CachedNumber  &&  MathNode.getSize(cellHead)<count )

            ||  ( patternHead==LabelKeys.labelDer && cellHead instanceof CachedNumber && MathNode.getSize(cellHead)==arity - 1 )

        ) {
            // Second elements are compared by identity. When the cursor runs deeper than this
            // level, its second element is the next index rather than a side, so patterns ending
            // in a side do not match it here.
            if( Cell.second(cell)==Cell.second(pattern) ) {
                return( true );
            }
            else {
                return( false );
            }
        }

        return( false );
    }

    /**
     * Public entry for one arrow-key step. The string "gauche" selects labelLeft and any other
     * string selects labelRight, so the "droite" passed by moveBetween moves right. findMove takes
     * the step, then propagateMove adjusts the cursor at the marked nodes it passes through.
     */
    public static void moveCursor(
        MathNode top,
        MathNode curseur,
        String sens )
    {
        // labelNothing stands for no cursor, so nothing moves.
        if( curseur==LabelKeys.labelNothing ) { return; }

        MathNode at;
        if( sens.equals("gauche") ) { at = LabelKeys.labelLeft; }
        else             { at = LabelKeys.labelRight; }
        // Called with a count of 0, so findMove stops as soon as its rule scan has added one step;
        // the returned count is not needed here.
        findMove(  top, curseur, at, 0 );
        propagateMove( top, curseur, at );
    }

    /**
     * Chooses a follow-up walk from the last element of the cursor. A side that already faces the
     * direction of travel (behind when moving right, before when moving left) goes to tryDescend,
     * and a side facing the other way goes to descendAndMove. labelInside and any other ending
     * change nothing. index is the cursor length, which is the number of levels both helpers walk
     * down.
     */
    private static void propagateMove(
        MathNode context,
        MathNode cursor,
        MathNode dir )
    {
        if(   cursor==LabelKeys.labelNothing ) { return; }
        
        int index = Cell.length(cursor);
        MathNode last = Cell.lastElement(cursor);

        if     ( dir == LabelKeys.labelRight && last == LabelKeys.labelBehind 
              || dir == LabelKeys.labelLeft  && last == LabelKeys.labelBefore )
        {
            tryDescend( context, cursor, dir, index, last );
        }
        else if( dir == LabelKeys.labelRight && last == LabelKeys.labelBefore 
              || dir == LabelKeys.labelLeft  && last == LabelKeys.labelBehind )
        {
            descendAndMove( context, cursor, dir, index, last );
        }
    }

    /**
     * labelLeft gives labelRight, and so does any value other than labelRight.
     */
    private static MathNode opposite( MathNode dir )
    {
        if( dir==LabelKeys.labelRight ) return( LabelKeys.labelLeft );
        else                            return( LabelKeys.labelRight );
    }

    /**
     * Walks down the cursor to its last index level (index 2) and handles that level first; a
     * deeper call that returns true ends the walk. At the last level, a node whose head has
     * labelNoExit reverses the direction and reruns propagateMove there, returning true.
     * Otherwise, when the head of the first child is labelMText or labelMatrixLi, the cursor is
     * rewritten to end in the side at this level. Returns false when nothing was redirected, so
     * callers may handle their own level.
     */
    private static boolean tryDescend(
        MathNode context, MathNode cursor, MathNode dir, int index, MathNode last )
    {
        // A one-element cursor has no index to descend through.
        if( index<2 ) return( false );

        // The deeper call works on the tail of this cursor and may shorten it, so the length is
        // read again before this level is checked.
        if( index>2 ) {
            if( tryDescend( FormulaParser.findArgument(context, Cell.car(cursor)),
                            Cell.cdr(cursor), dir, index-1, last )  ) 
            {
                return( true );
            }
            else index = Cell.length(cursor);
        }

        if( index==2 ) {
            // labelNoExit keeps the cursor from leaving this node. The move is handled as if it
            // went the other way, which makes propagateMove choose descendAndMove.
            if( MathNode.getAttributeNode( context.getLeft(), 
                                      LabelKeys.labelNoExit )!=null ) 
            {
                propagateMove( context, cursor, opposite(dir) );
                return( true );
            }

            MathNode head = FormulaParser.getFirstChild(context).getLeft(); 

            if( head==LabelKeys.labelMText ||
                head==LabelKeys.labelMatrixLi ) {

                Cell.terminateWith( cursor, last );
            }
        }
        return( false );
    }

    /**
     * Follows the cursor down its indices to the node it points into, with index counting the
     * remaining levels. At the last index level, a node whose head has labelNoEntry turns the move
     * around through propagateMove. A one-element cursor inside a labelMatrixLi node enters the
     * first element when moving right from before, or the last element when moving left from
     * behind. Example: in a labelMatrixLi with 4 children, (before) moving right becomes (0
     * before), and (behind) moving left becomes (3 behind).
     */
    private static void descendAndMove(
        MathNode context, MathNode cursor, MathNode dir, int index, MathNode last )
    {
        // labelNoEntry forbids entering, so the move is treated as going the opposite way, which
        // makes propagateMove choose tryDescend instead.
        if( index==2
            && MathNode.getAttributeNode(context.getLeft(), 
                                     LabelKeys.labelNoEntry)!=null ) 
        {
            propagateMove( context, cursor, opposite(dir) );
            return;
        }

        if( index==1 && context.getLeft()==LabelKeys.labelMatrixLi ) {
            if( dir==LabelKeys.labelRight && last==LabelKeys.labelBefore ) {
                Cell.setCar( cursor, CachedNumber.ZERO );
                Cell.append2( cursor, last );
            }
            else if( dir==LabelKeys.labelLeft&& last==LabelKeys.labelBehind ) {
                Cell.setCar( cursor, CachedNumber.intern(
                 FormulaParser.getChildCount(context) - 1 ) );
                Cell.append2( cursor, last );
            }
            // The cursor has grown by one level, so its length is read again; the check below then
            // descends into the chosen element, where a nested labelMatrixLi is entered the same
            // way.
            index = Cell.length(cursor);
        }
        if( index>=2 ) {
            descendAndMove( FormulaParser.findArgument(context, Cell.car(cursor)),
                            Cell.cdr(cursor), dir, index-1, last );
        }
    }

    /**
     * Takes one visible step of the cursor in direction dir and returns the number of steps taken,
     * stopping as soon as index is above zero. A cursor deeper than one level, or one at
     * labelInside, first tries the step inside the child it points to; this node's own rules are
     * used only if that consumes nothing. The rule set depends on the node: wrappers use the
     * Interro sets, SymbolBox and DigitBox use the NullaryDash sets, and other nodes use the
     * attribute named by dir on their head.
     */
    private static int findMove(
        MathNode context,
        MathNode cursor,
        MathNode dir, 
        int index )
    {
        // Any positive count means the step is done, so every level of the recursion returns at
        // once.
        if( cursor==LabelKeys.labelNothing || cursor==null || index>0 ) return( index );

        if(   Cell.length(cursor)>2 
            || Cell.second(cursor)==LabelKeys.labelInside ) 
        {
            // The deeper call works on the tail of this cursor, so the rewrites it makes to that
            // level are what this node's rules see next.
            MathNode sub = FormulaParser.getArgAt( context, Cell.carInt(cursor) );
            index = findMove( sub, Cell.cdr(cursor), dir, index );
            if( index>0 ) return( index );
        }

        MathNode node;

        if( FormulaParser.isWrapper(context) ) {
            if( dir==LabelKeys.labelRight ) {
                node = LabelKeys.labelRightInterro;
            }
            else {
                node = LabelKeys.labelLeftInterro;
            }
        }
        else if(   (context instanceof SymbolBox) 
                || (context instanceof DigitBox) )
        {
          if( dir==LabelKeys.labelRight ) {
              node = LabelKeys.labelRightNullaryDash;
          }
          else {
              node = LabelKeys.labelLeftNullaryDash;
          }
        }
        else {
          node = MathNode.getAttributeNode( context.getLeft(), dir );
        }

        MathNode rules = MathNode.getAttributeNode( node, LabelKeys.labelRules );
        MathNode curr = rules;
        int max = 0;
        // count bounds labelN patterns and arity locates labelDer in matchesNeighbour; the
        // labelDer action below also uses arity.
        int count = FormulaParser.getChildCount( context );
        int arity = FormulaParser.getArgumentCount( context );
        // apply matching rules until one consumes a step; the scan restarts after each rule
        while( index==0 && curr!=null && max<100 ) {
            // max caps the scan at 100 rule checks, so rules that keep rewriting without adding a
            // step cannot loop forever.
            max++;
            MathNode pair = Cell.car( curr );
            
            if( matchesNeighbour( count, arity, cursor, Cell.car(pair)) ) {
                MathNode action = Cell.third( pair );

                // n and r are the indices on either side of the gap the cursor crosses, n on the
                // left and r = n+1 on the right. Both stay -1 when the action names a fixed index.
                // The except checks below read them.
                int n = -1;
                int r = -1;
                MathNode top = Cell.car( cursor );

              // An argument action enters the child named by the cursor head and continues the
              // step there with the rest of the cursor.
              if( action==LabelKeys.labelArgument ) {
                index = findMove( FormulaParser.findArgument(context, top),
                                  Cell.cdr(cursor), dir, index );
              }
              else {
                int size = Cell.length( action );
                // A one-element action has no index part, so only its element is written into the
                // cursor through Cell.terminateWith.
                if( size==1 ) {

                  Cell.terminateWith( cursor, Cell.car(action) );
                }

                else {

                    MathNode num = Cell.car( action );
                    // Example: cursor (2 behind) with an N+1 action gets head 3, with n=2 and r=3.
                    // Cursor (2 before) with an N-1 action gets head 1, with n=1 and r=2. labelDer
                    // puts the cursor on the last argument, arity-1.
                    if( num==LabelKeys.labelNPlusOne ) {

                        n = MathNode.getSize( top );
                        r = n + 1;
                        Cell.setCar( cursor, CachedNumber.intern( r ) );
                    } 
                    else if( num==LabelKeys.labelNMinusOne ) {

                        n = MathNode.getSize( top ) - 1;
                        Cell.setCar( cursor, CachedNumber.intern( n ) );
                        r = n + 1;
                    }
                    else if( num==LabelKeys.labelDer ) {

                        n = arity - 1;
                        Cell.setCar( cursor, CachedNumber.intern( n ) );
                        r = n + 1;
                    }
                    else {
                        Cell.setCar( cursor, num );
                    }

                    // A cursor that is only a side gets the new side appended after the new index.
                    // A longer cursor has its tail rewritten with terminateWith so that it ends in
                    // the new side at this level.
                    if( Cell.cdr(cursor)==null ) {
                        cursor = Cell.append2( cursor, Cell.second(action) );
                    }
                    else {
                        Cell.terminateWith( Cell.cdr(cursor), Cell.second(action) );
                    }
                    
                  }
                }

                // The number after the action is the count of visible steps the rule takes; it is
                // 0 or 1 in the registered tables.
                int delta = 
                       MathNode.getSize( Cell.nth(pair,3) );
                // An except marker makes the step free (delta 0) in three cases: a labelMultiply
                // node whose right-hand list has no entry at r, a labelPlus node whose argument r
                // has a labelMinus head, and a labelParagraph whose entries n and r are aligned.
                // With delta 0 the loop keeps matching, so the cursor passes the gap without
                // stopping.
                if( delta==1 && Cell.nth(pair,4)==LabelKeys.labelExcept ) {
                    if( context.getLeft()==LabelKeys.labelMultiply ) {
                        if( Cell.nth( context.getRight(),r )==null ) {
                          delta = 0;
                        }
                    }
                    else if( context.getLeft() == LabelKeys.labelPlus ) {
                        if( FormulaParser.getArgAt(context, r).getLeft()==
                            LabelKeys.labelMinus ) 
                        {
                            delta = 0;
                        }
                    }
                    else if( context.getLeft()==LabelKeys.labelParagraph ) {
                        if( isAligned( context, n, r ) ) delta = 0;
                    }
                }
                index = index + delta;
                curr = rules;
            }
            else {
                curr = Cell.cdr( curr );
            }
        }
        return( index );
    }

    /**
     * Tests whether two entries of the context's subscript list lie within a tolerance of each
     * other on the value read by Cell.secondInt. The tolerance comes from the second element of
     * the right-hand list, scaled by StyleCodes.scaleByPercent against the node priority. Entries
     * whose third element is a MathUtils get that scaled value added. Example: with a scaled delta
     * of 10, entries 100 and 115 differ by 15, which is below 20, so they are aligned. A -1 index,
     * which findMove passes when no gap pair was set, counts as aligned.
     */
    public static boolean isAligned( MathNode context, int index1, int index2 ) 
    {
        if( index1==-1 || index2==-1 ) return( true );

        int delta = Cell.secondInt(
                          context.getRight() );
        delta = StyleCodes.scaleByPercent(
                              delta, context.getPriority(), 6 );

        MathNode sub = Cell.nth( context.getSubscript(), index1 );
        int n = Cell.secondInt( sub );
        if( Cell.third(sub) instanceof MathUtils ) n = n + delta;

        sub = Cell.nth( context.getSubscript(), index2 );
        int p = Cell.secondInt( sub );
        if( Cell.third(sub) instanceof MathUtils ) p = p + delta;

        if( Math.abs( n - p ) < 2 * delta ) return( true );
        else                                return( false );
    }

    public static boolean isSingleArgument( MathNode context ) 
    {
        if( context.getLeft()==LabelKeys.labelParagraph  &&
            FormulaParser.getChildCount(context) == 1  &&
            FormulaParser.getFirstChild(context).getLeft()==LabelKeys.labelBlank ) {

            return( true );
        }
        else return( false );
    }

    /**
     * Places a cursor inside a paragraph or section body from a click at screenGap, for the
     * vertical direction veloc. The last element of position is a marker and is dropped; the index
     * before it is the slot the cursor came from, where -1 means start from the first entry and -2
     * means start from the last. The method finds the run of entries args..end that forms the next
     * line, then puts the cursor before, into or behind one of them by comparing screenGap with
     * each entry's offset and width. Returns 1 when a cursor was placed and 0 when no line lies in
     * that direction.
     */
    private static int placeInside(
        MathNode context,
        MathNode position,
        int screenRatio,
        int screenGap,
        MathNode veloc,
        int offset )
    {
        // A paragraph holding one blank child has no lines to search, so the cursor goes before
        // child 0.
        if( isSingleArgument(context) ) {

            Cell.terminateWithTail(
              position, CachedNumber.ZERO, LabelKeys.labelBefore );
            return( 1 );
        }

        MathNode slice = Cell.dropLast( position );

        int n = FormulaParser.getChildCount(context);

        // spacing scales the screen ratio by the node priority. Entries belong to one line while
        // their value stays within space, twice spacing, of the reference value targWidth.
        int spacing = 
             StyleCodes.scaleByPercent( screenRatio,
                                        context.getPriority(), 6 );

        int space = 2 * spacing;

        int slot = Cell.carInt( slice );
        boolean goRight = false;
        boolean goLeft = false;

        MathNode sub;

        if( slot==-1 ) goRight=true;

        if( slot==-2 ) goLeft=true;

        int targWidth = 0;

        // With a real slot, targWidth starts at the value of the entry the cursor left, plus
        // spacing for MathUtils entries.
        if( slot>=0 ) {
            sub = Cell.nth( context.getSubscript(), slot );

            targWidth = Cell.secondInt(
                              sub );

            if( Cell.third(sub) instanceof MathUtils ) {
                targWidth = targWidth + spacing;
            }
        }

        int begin;
        int args;
        int end;

        // the elements args..end form the adjacent line in the direction of travel
        if( veloc!=LabelKeys.labelBottom && goLeft==false ) {

          // Any direction other than labelBottom searches forward, from entry 0 when the slot is
          // -1, or otherwise from slot+1 to the first entry whose value exceeds targWidth+space;
          // that entry becomes the new line reference. Example: with values 0,0,30,31,60, slot 1
          // and space 10, entry 2 (30) starts the line and entry 4 (60, above 40) ends it, so
          // args=2 and end=3.
          if( goRight==true ) {

            begin = 0;

            sub = Cell.car( context.getSubscript() );
            targWidth = Cell.secondInt(
                              sub );
            if( Cell.third(sub) instanceof MathUtils ) {

                targWidth = targWidth + spacing;
            }
          }
          else {

            begin = slot + 1;
            boolean found = false;
            while( begin<n && found==false ) {
              sub = Cell.nth( context.getSubscript(), begin );
              int k = Cell.secondInt(
                            sub );

              if( k>targWidth+space ) {
                found = true;
                targWidth = k;
                if( Cell.third(sub) instanceof MathUtils ) {

                    targWidth = targWidth + spacing;
                }
              }
              else {
                begin = begin + 1;
              }
            }
          }

          // No entry lies past the slot in this direction, so no cursor is placed.
          if( begin>=n ) {
              return( 0 );
          }
          args = begin;

          end = args + 1;
          boolean found = false;
          while( end<n && found==false ) {
            sub = Cell.nth( context.getSubscript(), end );
            int k = Cell.secondInt(
                            sub );
            if( k>targWidth+space ) {
                          found = true;
            }
            else {  
                          end = end + 1;
            }
          }

          // end stopped on the first entry of the following line, or on n, so stepping back leaves
          // it on the last entry of this line.
          end = end - 1;
        }

        else {

          // The backward search mirrors the forward one. It starts from the last entry when the
          // slot is -2, otherwise from slot-1 down to the first entry whose value is below
          // targWidth-space. args then scans further back and is moved forward by one onto the
          // first entry of the line.
          if( goLeft==true ) {

            begin = n - 1;
            sub = Cell.nth( context.getSubscript(), begin );
            targWidth = Cell.secondInt(
                              sub );

            if( Cell.third(sub) instanceof MathUtils ) {

                targWidth = targWidth + spacing;
            }
          }
          else {

            begin = slot - 1;
            boolean found = false;
            while( begin>=0 && found==false ) {
              sub = Cell.nth( context.getSubscript(), begin );
              int k = Cell.secondInt(
                            sub );
              if( k<targWidth-space ) {
                found = true;
                targWidth = k;
                if( Cell.third(sub) instanceof MathUtils ) {

                    targWidth = targWidth + spacing;
                }
              }
              else {
                begin = begin - 1;
              }
            }
          }

          if( begin<0 ) {
             return( 0 );
          }
          end = begin;

          args = end - 1;
          boolean found = false;
          while( args>=0 && found==false ) {
            sub = Cell.nth( context.getSubscript(), args );
            int k = Cell.secondInt(
                            sub );
            if( k<targWidth-space ) {
                          found = true;
            }
            else {  
                          args = args - 1;
            }
          }

          args = args + 1;
        }

        // Each entry of the line is tested in order. A click at or before its offset puts the
        // cursor before it, a click within its width descends into it through placeCursor, and a
        // click past the last entry puts the cursor behind it. Example: with offset 0 and an entry
        // at 50 of width 20, a click at 40 gives before, 60 descends, and 80 on the last entry
        // gives behind.
        for( int k=args; k<=end; k++ ) {
            sub = Cell.nth( context.getSubscript(), k );
            int y = offset + Cell.carInt(
                                   sub );
            int spaceUp = Cell.third(sub).getValueAt( screenRatio );

            if( screenGap<=y ) {

              Cell.terminateWithTail( slice, CachedNumber.intern(k),
                                       LabelKeys.labelBefore );
              return( 1 );
            }
            else if( screenGap<=y+spaceUp ) {

              Cell.terminateWith( slice, CachedNumber.intern(k) );
              return( placeCursor( context,
                               slice, screenRatio, 
                               screenGap, veloc,
                               offset ) );

            }
            else if( k==end ) {

              Cell.terminateWithTail( slice, CachedNumber.intern(k),
                                       LabelKeys.labelBehind );
              return( 1 );
            }
        }

      return( 0 );
    }

    /**
     * Converts a click at screenGap into a cursor. It follows position down the tree, adding each
     * level's offset, then picks a spot inside the node reached. Subscript entries hold an offset,
     * read with carInt and scaled by screenRatio except inside a LayoutBlock, and the child node
     * as third element. Sections and stacked nodes extend position and recurse with the vertical
     * direction veloc; wrappers get labelInside; SymbolBox and DigitBox get the nearer side; other
     * nodes are scanned child by child. Returns 1 once a cursor is placed and 0 when none could
     * be.
     */
    public static int placeCursor(
        MathNode context,
        MathNode position,
        int screenRatio,
        int screenGap,
        MathNode veloc,
        int offset )
    {
      // A paragraph position ending in labelExcept, the marker this method adds for sections
      // below, goes to the line search in placeInside.
      if( context.getLeft()==LabelKeys.labelParagraph &&
          Cell.lastElement(position)==LabelKeys.labelExcept ) 
      {
        return( placeInside( context, position, screenRatio, 
                             screenGap, veloc, offset ) );
      }

      int n = Cell.carInt( position );

      boolean scale;
      if( context instanceof LayoutBlock ) scale = false;
      else                               scale = true;

      MathNode sub = Cell.nth( context.getSubscript(), n );
      // A missing entry at index n is skipped by stepping upward for labelTop and downward
      // otherwise, up to the last or first child; the index found is written back into position.
      if( sub==null ) {
        int pas;
        int limit;
        if( veloc==LabelKeys.labelTop ) {
          pas = 1;
          limit = FormulaParser.getChildCount(context) - 1;
        }
        else {
          pas = -1;
          limit = 0;
        }
        // step over missing entries until one exists or the limit is reached
        boolean  found = false;
        while( found==false ) {
          n = n + pas;
          sub = Cell.nth( context.getSubscript(), n );
          if(   sub!=null 
             || (pas==1 && n>=limit)
             || (pas==-1 && n<=limit) ) 
          { found = true; }
        }
        Cell.setCar( position, CachedNumber.intern(n) );
      }

      MathNode newContext = Cell.third( sub );
      int shift = Cell.carInt( sub );
      // Offsets inside a LayoutBlock are used unscaled; elsewhere StyleCodes.scaleBy applies the
      // screen ratio.
      if( scale==true ) shift = StyleCodes.scaleBy( screenRatio, shift );
      int off = offset + shift;

      // Remaining indices mean the cursor continues inside this child, with off as the child's
      // origin.
      if( Cell.cdr(position)!=null ) {
        return( placeCursor( newContext, Cell.cdr(position), screenRatio, screenGap, veloc, off ) );
      }

      // A section body is searched line by line. labelTop starts from CachedNumber.LAST, and other
      // directions start from slot -2, which placeInside reads as starting from the last entry.
      if( context.getLeft()==LabelKeys.labelSection ) {
        MathNode body;
        if( veloc==LabelKeys.labelTop ) {
          body = Cell.append2( position, CachedNumber.LAST );
        }
        else {
          body = Cell.append2( position, CachedNumber.intern(-2) );
        }
        body = Cell.append2( body, LabelKeys.labelExcept );
        return( placeInside( newContext, Cell.cdr(body), screenRatio, 
                             screenGap, veloc, off ) );
      }

      // A stacked node takes its first row when veloc is labelTop and its last row otherwise, and
      // the search continues in that row.
      if( MathNode.getAttributeNode( 
          newContext.getLeft(),LabelKeys.labelVertical)== LabelKeys.labelStacked ) 
      {
        int rangee;
        if( veloc==LabelKeys.labelTop ) {
          rangee = 0;
        }
        else {
          rangee = FormulaParser.getChildCount(newContext)-1;
        }
        Cell.nth( newContext.getSubscript(), rangee );
        MathNode body = Cell.append2( position, CachedNumber.intern(rangee) );
        return( placeCursor( newContext, Cell.cdr(body), screenRatio, 
                             screenGap, veloc, off ) );
      }

      if( FormulaParser.isWrapper(newContext) ) {
        Cell.append2( position, LabelKeys.labelInside );
        return( 1 );
      }

      // SymbolBox and DigitBox nodes split at half their width. Example: with off 100 and width
      // 20, a click at 105 gives labelBefore, and a click at 110 or beyond gives labelBehind.
      if(   (newContext instanceof SymbolBox) 
         || (newContext instanceof DigitBox) ) 
      {
        n = newContext.getValueAt( screenRatio ) / 2;
        if( screenGap<off+n ) {
          Cell.append2( position, LabelKeys.labelBefore );
        }
        else {
          Cell.append2( position, LabelKeys.labelBehind );
        }
        return( 1 );
      }


      sub = newContext.getSubscript();

      // numero counts the child boxes passed. m limits the scan to child 0 alone for labelIndex
      // and labelPower nodes, so their later children are never chosen here.
      int numero = 0;
      int m;
      if(   newContext.getLeft()==LabelKeys.labelIndex
         || newContext.getLeft()==LabelKeys.labelPower ) 
      {
        m = 1;
      }
      else { 
        m = FormulaParser.getArgumentCount( newContext ); 
      }

      // delta: distance from the last edge passed to the click position
      int delta = screenGap - off;
      // total is the node's right edge. After the last box it decides between behind that box and
      // behind the whole node.
      int total = off  +  newContext.getValueAt(screenRatio);

      while( true ) {
        if( sub==null ) {
         return( 0 );
        }
        MathNode boite = Cell.car( sub );
        int dGauche = Cell.carInt( boite );
        if( scale==true ) dGauche = StyleCodes.scaleBy( screenRatio, dGauche );
        int dLeft = off + dGauche;
        int dRight = Cell.third(
                                boite).getValueAt(screenRatio);

        // A click in the gap before box numero goes to the nearer edge. If it is closer to the
        // previous edge, the cursor goes behind the previous box, or before the whole node when
        // numero is 0; otherwise it goes before this box. Example: with boxes at 0 and 20 of width
        // 10 and off 0, a click at 14 has delta 4 < 6, giving (0 behind); a click at 17 has delta
        // 7, not below 3, giving (1 before).
        if( screenGap<dLeft ) { 
          if( delta<dLeft-screenGap ) {
            if( numero==0 ) {
              Cell.append2( position, LabelKeys.labelBefore );
            }
            else {
              position = Cell.append2( position, CachedNumber.intern(numero-1) );
              Cell.append2( position, LabelKeys.labelBehind );
            }
          }
          else {
            position = Cell.append2( position, CachedNumber.intern(numero) );
            Cell.append2( position, LabelKeys.labelBefore );
          }
          return( 1 );
        }

        // A click within the box descends into that child after its index is appended.
        if( screenGap<=dLeft+dRight ) {
          position = Cell.append2( position, CachedNumber.intern(numero) );
          return( placeCursor( newContext, Cell.cdr(position), screenRatio, 
                               screenGap, veloc, off ) );
        }

        delta = screenGap - dLeft - dRight;
        sub = Cell.cdr(  sub );

        // After the last box, or after box m-1, the click lies beyond every candidate. It goes
        // behind that box when it is nearer to the box's right edge than to total, and otherwise
        // behind the whole node.
        if(    sub==null
           ||  numero==m-1 )
        {
          if( delta<total-screenGap ) {
                    position = Cell.append2( position, CachedNumber.intern(numero) );
                    Cell.append2( position, LabelKeys.labelBehind );
          }
          else {
                    Cell.append2( position, LabelKeys.labelBehind );
          }
          return( 1 );
        }
        numero = numero + 1;
      }
    }

    /**
     * Steps from n in direction 1 or -1 to the next argument whose first child's head is not
     * labelHide, and returns its index. Returns -1 once it passes the last child or index 0.
     * Example: with children 0..3 and argument 2's first child headed by labelHide, n=1 and
     * direction 1 give 3.
     */
    public static int nextNonSpacerIndex( 
        MathNode context, int n, int direction )
    {
        int limit;
        if( direction==1 ) {
            limit = FormulaParser.getChildCount(context) - 1;
        }
        else {
            limit = 0;
        }
        while( true ) {
           n = n + direction;
           if( direction==1 && n>limit  ) return( -1 );
           if( direction==-1 && n<limit ) return( -1 );
           MathNode sub = FormulaParser.getArgAt( context, n );
           sub = FormulaParser.getFirstChild( sub );
           if( sub.getLeft()!=LabelKeys.labelHide ) {
            return( n );
           }
        }
    }

    /**
     * Decides whether a cursor inside a paragraph should shift to the adjoining entry, and
     * rewrites it when so. It walks down through children that also carry labelWithParagraph. In a
     * labelParagraph node it asks ExprOps.leftmostTail for the neighbouring parts and acts only
     * when entries n and n+1 are aligned. If the first part is null, or is present with a second
     * part and accepted by LabelKeys.isEmptyNode, a behind cursor becomes before through
     * setAtIndex(position, 1, ...). Otherwise a before cursor becomes behind with -1, the same
     * offsets trySnap uses for N+1 and N-1 actions. Returns true only when it rewrote the cursor.
     */
    private static boolean canAdvanceInto(
        MathNode position, MathNode context )
    {
        if( MathNode.getAttributeNode( context,
            LabelKeys.labelWithParagraph)==null ) return( false );

        MathNode term = Cell.car( position );
        if( !(term instanceof  CachedNumber) ) return( false );


        MathNode paragraph = null;
        MathNode sub = null;
        MathNode behind = null;
        MathNode ode = null;
        MathNode xs = null;
        int n;

        sub = FormulaParser.findArgument( context, term );
        paragraph = MathNode.getAttributeNode( sub,LabelKeys.labelWithParagraph);
        if( paragraph!=null ) {
            return( canAdvanceInto(
              Cell.cdr(position), sub ) );
        }
        else if( context.getLeft()==LabelKeys.labelParagraph ) {
            // A null answer from leftmostTail leaves the cursor unchanged.
            xs = ExprOps.leftmostTail( context, position );
            if( xs==null ) return( false );
            ode = Cell.car( xs );
            behind = Cell.second( xs );
            n = Cell.thirdInt( xs );
            boolean align = 
                 isAligned( context, n, n + 1 );
            if( align==false ) return( false );

            boolean gotIn;
            if( ode==null ) gotIn = true;
            else if( behind==null ) gotIn = false;
            else                    gotIn = LabelKeys.isEmptyNode( ode );

            if(      gotIn==true
                   && Cell.lastElement(position)==LabelKeys.labelBehind ) {

                ExprOps.setAtIndex( position, 1,
                                 LabelKeys.labelBefore );
                return( true );
            }
            else if( gotIn==false 
                  && Cell.lastElement(position)==LabelKeys.labelBefore ) {

                ExprOps.setAtIndex( position, -1,
                                 LabelKeys.labelBehind );
                return( true );
            }
        }
        return( false );
    }

    /**
     * Brings a cursor into normal form. Two updateMove passes, bottom then top, apply zero-step
     * rules and clamp indices. collapseLeading then handles cursors in hidden labelMatrixLi
     * entries. compareSides relies on this form to tell whether two cursors denote the same place.
     */
    public static void adjustPosition(
        MathNode context, MathNode position )
    {
        if( position==LabelKeys.labelNothing ) { return; }

        // The bottom pass uses the descending rewrites of canStepInto, and the top pass then
        // applies the lifting rewrites to the result.
        updateMove( context, position, LabelKeys.labelBottom );
        updateMove( context, position, LabelKeys.labelTop );

        collapseLeading(position, context);

        // canAdvanceInto rewrites the cursor when it returns true, so the new spot needs the same
        // two passes.
        if( canAdvanceInto(position, context) ) {
          updateMove( context, position, LabelKeys.labelBottom );
          updateMove( context, position, LabelKeys.labelTop );
        }
    }

    /**
     * While position lies under a labelMatrixLi location and the entry it points to has a
     * labelHide head, the cursor is ended at cell n-1 with its own side through
     * Cell.terminateWith. When the node three levels above has a labelAnswer attribute on its
     * head, the cursor is ended again at cell n-3. ExprOps.hasLocation is checked again after each
     * rewrite, and the loop ends at the first entry that is not hidden.
     */
    private static void collapseLeading(
        MathNode position , MathNode context)
    {
      while (ExprOps.hasLocation(context, position, LabelKeys.labelMatrixLi) ) {
        MathNode location = ExprOps.positionBefore(context, position);
        MathNode body = ExprOps.simplify(location, context);
        int n = Cell.length(location);
        MathNode simple = FormulaParser.getArgAt(body, Cell.intAt(position, n));
        if( simple.getLeft()!=LabelKeys.labelHide ) break;

        MathNode place = Cell.lastElement(position);
        Cell.terminateWith( Cell.nthCell(position, n-1), place );

        body = ExprOps.simplify(Cell.takeFirst(location, n-3), context);
        if( MathNode.getAttributeNode( body.getLeft(), LabelKeys.labelAnswer)
            !=null )
        {
          Cell.terminateWith( Cell.nthCell(position, n-3), place );
        }
      }
    }

    /**
     * One normalising pass in vertical direction dir: applyDirection applies the zero-step rules,
     * then clampIndices makes the indices fit the nodes again.
     */
    public static void updateMove(
        MathNode context,
        MathNode position,
        MathNode dir )
    {

        if( position==LabelKeys.labelNothing ) { return; }

        applyDirection( context, position, dir );
        clampIndices( context, position );
    }

    /**
     * Walks the cursor level by level. At nodes whose head has a labelInputDepth attribute, it
     * makes sure the cursor reaches that many levels below, extending it along the first argument
     * for a before side and along the last argument otherwise. Example: with depth 2, cursor (3
     * behind) and argument 3 having 2 arguments, the first loop enters argument 3 and the second
     * sets (1 behind) there, giving (3 1 behind). A one-element cursor in a wrapper becomes
     * labelInside.
     */
    public static void clampIndices(
        MathNode context, MathNode position )
    {
        if( position==LabelKeys.labelNothing ) { return; }
        if( Cell.cdr(position)==null ) {
            if( FormulaParser.isWrapper(context) ) {
              Cell.setCar( position,
                           LabelKeys.labelInside );
            }
            return;
        }

        MathNode dummy = MathNode.getAttributeNode( 
                               context.getLeft(), LabelKeys.labelInputDepth );
        if( dummy != null ) {
            int n = CachedNumber.getSize(dummy);
            MathNode pos = position;
            MathNode node = context;
            while( Cell.cdr(pos)!=null && n>0 ) {
                node = FormulaParser.findArgument( node, Cell.car(pos) );
                pos = Cell.cdr( pos );
                n--;
            }
            // descend the remaining levels along the first or last argument
            MathNode top = Cell.lastElement( pos );
            while( n > 0 ) {
              int num;
              if( top == LabelKeys.labelBefore ) num = 0;
              else                               num = FormulaParser.getArgumentCount(node) - 1;
              Cell.setCar( pos, CachedNumber.intern( num ) );
              pos = Cell.append2( pos, top );
              pos = Cell.cdr(pos);
              node = FormulaParser.getArgAt( node, num );
              n--;
            }
        }

        // Each child level is clamped too, using the cursor as extended above.
        if( Cell.cdr(position)!=null ) {
            MathNode body = FormulaParser.findArgument( context, Cell.car(position) );
            clampIndices( body, Cell.cdr(position) );
        }
    }

    /**
     * Applies zero-step rules in one vertical sense through canStepInto. For labelTop the rule
     * direction is left from a before side and right from a behind side; other values use the
     * opposite direction. After a non-top pass, a lifted copy of the cursor is tried. If that copy
     * stands beside a wrapper that hasMergeableNeighbour can enter, the copy's contents replace
     * the cursor.
     */
    public static void applyDirection(
        MathNode context,
        MathNode curseur,
        MathNode dir )
    {
        MathNode debAL = Cell.lastElement(curseur);

        if( curseur==LabelKeys.labelNothing 
            || curseur==null 
            || debAL==LabelKeys.labelInside ) { return; }

        if( dir==LabelKeys.labelTop ) {
          MathNode veloc;
          if( debAL==LabelKeys.labelBefore ) veloc = LabelKeys.labelLeft;
          else                               veloc = LabelKeys.labelRight;
          canStepInto( context, curseur, veloc, dir );
        }
        else {
          MathNode dirAL = null;
          if( debAL==LabelKeys.labelBefore ) dirAL = LabelKeys.labelRight;
          else                               dirAL = LabelKeys.labelLeft;
          canStepInto( context, curseur, dirAL, dir );

          debAL = Cell.lastElement(curseur);
          if( debAL == LabelKeys.labelInside ) return;

          // The lifted copy is only a probe. curseur changes only through setCar and setCdr on its
          // first cell, so every holder of this list sees the result.
          MathNode up = Cell.copy( curseur );
          applyDirection( context, up, LabelKeys.labelTop );
          if( hasMergeableNeighbour( context, up ) ) {
              Cell.setCar( curseur, Cell.car(up) );
              Cell.setCdr( curseur, Cell.cdr(up) );
          }
        }
    }

    /**
     * Returns a cursor one level up, on the same side, when position is at the first or last
     * element of a labelGroup node; otherwise returns position itself. A labelUndefined result
     * from simplify also leaves position as it is.
     */
    public static MathNode exitAtEdge(
        MathNode context, MathNode position )
    {
        MathNode node = ExprOps.simplify( position, context );
        if( node!=LabelKeys.labelUndefined && node.getLeft()==LabelKeys.labelGroup ) {
            MathNode outer = Cell.dropLastN( position, 2 );
            MathNode parent = ExprOps.simplify( outer, context );
            int index = Cell.intAt( position, Cell.length(position) - 2 );
            MathNode side = Cell.lastElement( position );
            // at the first or last element of the group, the cursor moves up one level
            if(    side==LabelKeys.labelBefore && index==0
                || side==LabelKeys.labelBehind && index==FormulaParser.getChildCount(parent) - 1 )
            {
                return( Cell.append2( outer, side ) );
            }
            return( position );
        }
        return( position );
    }

    /**
     * Descends to the cursor's last index level and rewrites the cursor to point inside an
     * adjacent wrapper in three cases, returning true only then. A cursor without an index level
     * gives false.
     */
    private static boolean hasMergeableNeighbour(
        MathNode context, MathNode curseur )
    {
        int n = Cell.length(curseur);
        if( n<=1 ) return( false );

        if( n>2 ) {
          return( hasMergeableNeighbour(
                    FormulaParser.findArgument(context, Cell.car(curseur)),
                    Cell.cdr(curseur) ) );
        }

        int place = Cell.carInt( curseur );
        MathNode side = Cell.second( curseur );

        // a cursor beside a wrapper across an implicit operator goes inside the wrapper
        if(    context.getLeft()==LabelKeys.labelPlus
            && side==LabelKeys.labelBefore
            && FormulaParser.getArgAt(context, place).getLeft()==LabelKeys.labelMinus
            && place>0
            && FormulaParser.isWrapper( FormulaParser.getArgAt(context, place-1) ) )
        {
            Cell.terminateWithTail( curseur, CachedNumber.intern(place-1), LabelKeys.labelInside );
            return( true );
        }

        // The two labelMultiply cases look at the right-hand list entry between the cursor's
        // argument and the wrapper. They use index place for a before cursor with the wrapper at
        // place-1, and place+1 for a behind cursor with the wrapper at place+1.
        if(    context.getLeft()==LabelKeys.labelMultiply
            && side==LabelKeys.labelBefore
            && Cell.nth( context.getRight(), place )==null
            && place>0
            && FormulaParser.isWrapper( FormulaParser.getArgAt(context, place-1) ) )
        {
            Cell.terminateWithTail( curseur, CachedNumber.intern(place-1), LabelKeys.labelInside );
            return( true );
        }

        if(    context.getLeft()==LabelKeys.labelMultiply
            && side==LabelKeys.labelBehind
            && place<FormulaParser.getChildCount(context) - 1
            && Cell.nth( context.getRight(), place+1 )==null
            && FormulaParser.isWrapper( FormulaParser.getArgAt(context, place+1) ) )
        {
            Cell.terminateWithTail( curseur, CachedNumber.intern(place+1), LabelKeys.labelInside );
            return( true );
        }

        return( false );
    }

    /**
     * Applies only zero-step rules for direction dir, with vertical choosing which rewrites count.
     * labelTop applies a one-element action only when its pattern has more than one element.
     * labelBottom applies an index action only from a one-element pattern, and also follows
     * argument rules. Work starts at the deepest level. Returns false, which stops the outer
     * levels, once a matched rule would take a visible step, a wrapper is reached, or a paragraph
     * is met on a labelTop pass. Returns true when this level's scan ran out.
     */
    private static boolean canStepInto( 
        MathNode context, MathNode curseur, MathNode dir, MathNode vertical )
    {
        int n = Cell.length(curseur);

        if( n > 2 ) {
          if( canStepInto( FormulaParser.findArgument(context, Cell.car(curseur)), 
                           Cell.cdr(curseur),
                           dir, vertical )==false ) 
          {
              return( false );
          }
        }

        if( context.getLeft()==LabelKeys.labelParagraph ) {
          if( n==1 ) ExprOps.setBound( curseur, context );

          // A lifting pass never leaves a paragraph through these rules.
          if( vertical==LabelKeys.labelTop ) { return( false ); } 
        }

        // A wrapper stops both passes, with the cursor ending in labelInside.
        if( FormulaParser.isWrapper(context) ) {
          Cell.terminateWith( curseur, LabelKeys.labelInside );
          return( false );
        }
 
        MathNode rules;

        if(   (context instanceof SymbolBox) 
           || (context instanceof DigitBox ) ) 
        {
          if( dir==LabelKeys.labelRight ) {
              rules = LabelKeys.labelRightNullaryDash;
          }
          else {
              rules = LabelKeys.labelLeftNullaryDash;
          }
        }
        else {
          rules = MathNode.getAttributeNode( context.getLeft(), dir );
        }

        MathNode entry = MathNode.getAttributeNode( rules, LabelKeys.labelRules );
        MathNode curr = entry;
        // max caps the scan at 100 rule checks. A matched rule that rewrites nothing leaves curr
        // where it is, so this cap is what ends such a scan.
        int max = 0;
        int count = FormulaParser.getChildCount( context );
        int arity = FormulaParser.getArgumentCount( context );
        while( curr!=null && max<100 ) {
            max++;
            MathNode pair = Cell.car( curr );
            if( matchesNeighbour( count, arity, curseur, 
                                  Cell.car(pair)) )
            {
                MathNode action = Cell.third( pair );
                MathNode top = Cell.car( curseur );

                int delta = 
                       MathNode.getSize( Cell.nth(pair,3) );
                // A rule that would take a visible step marks the end of the zero-step moves, so
                // the pass stops here and the outer levels are not processed.
                if( delta>0 ) return( false );

                boolean done = false;
                if( action==LabelKeys.labelArgument ) {
                  // Argument rules recurse only on a descending pass, and a false result from the
                  // child ends the pass here as well.
                  if( vertical==LabelKeys.labelBottom ) {

                      boolean won = canStepInto( FormulaParser.findArgument(context, top),
                                                 Cell.cdr(curseur), 
                                                 dir, vertical );
                      if( won==false ) { return( false ); }
                  }
                }
                else {
                  int size = Cell.length( action );
                  if( size==1 ) {
                    if( vertical==LabelKeys.labelTop ) {
                      // On a lifting pass, only a rewrite from a multi-element pattern to a single
                      // element applies.
                      if( Cell.length(Cell.car(pair))>1 ) {
                        Cell.terminateWith( curseur, Cell.car(action) );
                        done = true;
                      }
                    }
                  }
                  else if( vertical==LabelKeys.labelBottom ) {
                    // On a descending pass, only a rule from a one-element pattern to an index
                    // applies; labelDer stands for the last argument, arity-1.
                    if( Cell.length(Cell.car(pair))==1 ) {
                      MathNode num = Cell.car( action );
                      if( num==LabelKeys.labelDer ) {
                        Cell.setCar( curseur, CachedNumber.intern(arity - 1) );
                      }
                      else {
                        Cell.setCar( curseur, num );
                      }

                      if( Cell.cdr(curseur)==null ) {
                        curseur = Cell.append2( curseur, Cell.second(action) );
                      }
                      else {
                        Cell.terminateWith( Cell.cdr(curseur), Cell.second(action) );
                      }
                      done = true;
                    }
                  }
                }
                // Only an actual rewrite restarts from the first rule, since the cursor may now
                // match an earlier one.
                if( done==true ) curr = entry;
            }
            else {
                curr = Cell.cdr( curr );
            }
        }
        return( true );
    }

    /**
     * Snaps a cursor across a zero-step gap in direction dir. At the cursor's last index level the
     * first matching rule decides. If that rule takes a visible step, even after the same except
     * checks findMove uses, or if it enters an argument, nothing changes. Otherwise an N+1 or N-1
     * action is applied with ExprOps.setAtIndex. Cursors already facing dir, cursors at
     * labelInside, and cursors inside a LayoutBlock are left alone.
     */
    public static void trySnap( MathNode body, MathNode Left,
              MathNode dir )
    {
      int n = Cell.length(Left);
      MathNode rules;

      if( n<2 ) return;

      if( n>2 ) {
        trySnap( 
         FormulaParser.findArgument(body, Cell.car(Left)), 
                      Cell.cdr(Left), dir );
        return;
      }
      if( body instanceof LayoutBlock ) { return; }

      MathNode debAL = Cell.second(Left);
      if( debAL==LabelKeys.labelInside ) return;
      // A cursor already on the side facing dir has no gap to cross in that direction.
      if( debAL==LabelKeys.labelBefore && dir==LabelKeys.labelRight ) return;
      if( debAL==LabelKeys.labelBehind  && dir==LabelKeys.labelLeft )  return;

      if(   (body instanceof SymbolBox)
         || (body instanceof DigitBox ) ) 
      {
        if( dir==LabelKeys.labelRight ) {
            rules = LabelKeys.labelRightNullaryDash;
        }
        else {
            rules = LabelKeys.labelLeftNullaryDash;
        }
      }
      else {
        rules = MathNode.getAttributeNode( body.getLeft(), dir );
      }

      MathNode entry = MathNode.getAttributeNode( rules, LabelKeys.labelRules );
      MathNode curr = entry;
      int count = FormulaParser.getChildCount( body );
      int arity = FormulaParser.getArgumentCount( body );
      // This scan has no cap because it returns at the first matching rule.
      while( curr!=null ) {
          MathNode pair = Cell.car( curr );
          MathNode regex = Cell.car( pair );
          if( matchesNeighbour(
                    count, arity, Left, regex) )
          {
              MathNode action = Cell.third( pair );
              MathNode sns = Cell.car( action );
              MathNode propos = Cell.second( action );

              int delta = MathNode.getSize(Cell.nth(pair,3));
              if( delta>0 && Cell.nth(pair,4)==LabelKeys.labelExcept ) {
                // place is the argument to the right of the gap: the cursor index for a pattern
                // whose second element is not labelBehind, and one more for a labelBehind pattern.
                int place = Cell.carInt( Left );
                if( Cell.second(regex)==LabelKeys.labelBehind ) place++;

                if( body.getLeft()==LabelKeys.labelMultiply ) {
                  if( Cell.nth(body.getRight(),place)==null ) delta = 0;
                }
                else if( body.getLeft()==LabelKeys.labelPlus ) {
                  MathNode sub = FormulaParser.getArgAt( body, place );
                  if( sub.getLeft()==LabelKeys.labelMinus ) delta = 0;
                }
              }
              if( delta>0 ) return;

              if( action==LabelKeys.labelArgument
 )
              {
                  return;
              }
              if( sns==LabelKeys.labelNPlusOne ) {
                  ExprOps.setAtIndex( Left, 1, propos );
              }
              else if( sns==LabelKeys.labelNMinusOne ) {
                  ExprOps.setAtIndex( Left, -1, propos );
              }
              return;
          }
          else {
              curr = Cell.cdr( curr );
          }
        }
    }

    /**
     * Tells whether two cursors denote the same place: they are equal by MathNode.areEqual, or
     * equal once a copy of right is snapped rightward, or equal after that same copy is also
     * snapped leftward. Failing the first test, a labelNothing on either side gives false.
     */
    public static boolean sameAfterSnap(
        MathNode body, MathNode Left, MathNode right )
    {
      if( MathNode.areEqual(Left, right) ) return( true );
      if(    Left==LabelKeys.labelNothing 
          || right==LabelKeys.labelNothing ) 
      {
        return( false );
      }

      right = Cell.copy( right );
      trySnap( body, right, LabelKeys.labelRight );
      if( MathNode.areEqual(Left, right) ) return( true );

      trySnap( body, right, LabelKeys.labelLeft );
      if( MathNode.areEqual(Left, right) ) return( true );

      return( false );
    }

    /**
     * Compares two cursors after normalising Cell.copy copies of both with adjustPosition, then
     * lets sameAfterSnap account for zero-step gaps.
     */
    public static boolean compareSides(
        MathNode body, MathNode Left, MathNode right )
    {
      Left = Cell.copy( Left );
      adjustPosition( body, Left );

      right = Cell.copy( right );
      adjustPosition( body, right );
      return( sameAfterSnap( body, Left, right ) );
    }

    /**
     * Moves a cursor from the start of one LayoutBlock entry to the end of the previous one,
     * returning true if it did. In a labelSection, a cursor (m k before) with m>0 becomes (m-1
     * last behind), where last is the final child index of entry m-1; for example, (2 0 before)
     * with 4 children in entry 1 gives (1 3 behind). In a labelParagraph, (m before) becomes (m-1
     * behind). Otherwise the method tries the next level, and it fails at a non-number head or at
     * a node that is not a LayoutBlock.
     */
    public static boolean pushDownward( MathNode context, MathNode curseur )
    {
        MathNode ode = Cell.car(curseur);
        if( !(ode instanceof  CachedNumber) ) return( false );
        if( !(context instanceof LayoutBlock) ) return( false );

        int m = CachedNumber.getSize(ode);
        if( m>0 
            && context.getLeft()==LabelKeys.labelSection 
            && Cell.third(curseur)==LabelKeys.labelBefore )
        {
             Cell.setCar(curseur, CachedNumber.intern(m-1) );

             int n = FormulaParser.getChildCount(
                    FormulaParser.getArgAt(context, m-1) ) - 1;

             Cell.setAt( curseur, 1, CachedNumber.intern(n) );
             Cell.setAt( curseur, 2, LabelKeys.labelBehind );
             return( true );
        }

        if( m>0 
            && context.getLeft()==LabelKeys.labelParagraph 
            && Cell.second(curseur)==LabelKeys.labelBefore )
        {
             Cell.setCar(curseur, CachedNumber.intern(m-1) );

             Cell.setAt( curseur, 1, LabelKeys.labelBehind );
             return( true );
        }
        MathNode sub = FormulaParser.getArgAt( context, m );
        return( pushDownward( sub, Cell.cdr(curseur) ) );
    }

    /**
     * Adjusts the cursors Left and right according to which one ExprOps.minimumOfDefault reports
     * first. When it answers labelBefore, right is first pushed back with pushDownward. If that
     * fails, Left snaps rightward, right snaps leftward, and right takes one more step right when
     * minimumOfDefault(right, after) also answers labelBefore. The other branch mirrors this with
     * Left, and moves right one step left when that answer is labelBehind.
     */
    public static void moveBetween(
        MathNode body, 
        MathNode Left, MathNode right, MathNode after )
    {
      if(ExprOps.minimumOfDefault( 
                Left, right, body ) 
          ==LabelKeys.labelBefore ) 
      {
        if( right!=LabelKeys.labelNothing ) {
          boolean try1 = pushDownward( body, right );
          if( try1==false ) {
            if( Left!=LabelKeys.labelNothing ) {
              trySnap( body, Left, LabelKeys.labelRight );
            }
            trySnap( body, right, LabelKeys.labelLeft );

            if(    after!=LabelKeys.labelNothing 
                && ExprOps.minimumOfDefault( 
                     right, after, body ) ==LabelKeys.labelBefore ) 
            {

              moveCursor( body, right, "droite" );
            }
          }
        }
      }
      else {

        if( Left!=LabelKeys.labelNothing ) {
          boolean try1 = pushDownward( body, Left );
          if( try1==false ) {
            if( right!=LabelKeys.labelNothing ) {
              trySnap( body, right, LabelKeys.labelRight );
            }
            trySnap( body, Left, LabelKeys.labelLeft );

            if(    after!=LabelKeys.labelNothing 
                && ExprOps.minimumOfDefault( 
                      right, after, body ) ==LabelKeys.labelBehind ) 
            {
              moveCursor( body, right, "gauche" );
            }
          }
        }
      }
    }

    /**
     * Returns labelNothing for a slot that ExprOps.hasLocation places under a labelHide node.
     * Otherwise it repairs the slot in place with fixPosition and returns the same list.
     */
    public static MathNode resolveSlot(
        MathNode body, MathNode slot )
    {
      if(  ExprOps.hasLocation( 
                         body, slot, LabelKeys.labelHide) ) 
      {
        return( LabelKeys.labelNothing );
      }

      fixPosition( body, slot );
      return( slot );
    }

    /**
     * Repairs a cursor level by level so that it fits matrix and its children, returning true when
     * a flagged rewrite happened at this or a deeper level. A labelInside outside a wrapper
     * becomes behind. A side at a LayoutBlock other than a paragraph moves to its first or last
     * argument. A wrapper gets labelInside. A SymbolBox or DigitBox keeps only a before or behind
     * side, with before as the default.
     */
    public static boolean fixPosition( MathNode matrix, MathNode curseur )
    {
        MathNode term = Cell.car(curseur);

        boolean moved = false;
        boolean sub = false;

        // nb is the argument count and rows is the child count. Range checks use rows, while the
        // last valid spot is argument nb-1.
        int nb = FormulaParser.getArgumentCount( matrix );
        int rows = FormulaParser.getChildCount( matrix );

        if( term==LabelKeys.labelInside
            && !( FormulaParser.isWrapper(matrix) ) ) 
          {
            Cell.terminateWith( curseur, LabelKeys.labelBehind );
            moved = true;
          }

        if(    term==LabelKeys.labelBefore
            && matrix instanceof LayoutBlock 
            && matrix.getLeft()!=LabelKeys.labelParagraph ) 
        {
            Cell.terminateWithTail( curseur, CachedNumber.ZERO, LabelKeys.labelBefore );
            moved = true;
        }
        else if( term==LabelKeys.labelBehind
                 && matrix instanceof LayoutBlock 
                 && matrix.getLeft()!=LabelKeys.labelParagraph ) 
        {
            Cell.terminateWithTail( curseur, CachedNumber.intern(nb-1), LabelKeys.labelBehind );
            moved = true;
        }
        else if( FormulaParser.isWrapper(matrix) ) {
            Cell.terminateWith( curseur, LabelKeys.labelInside );
        }
        else if(    (matrix instanceof SymbolBox) 
                 || (matrix instanceof DigitBox) ) 
        {
            MathNode visible = Cell.lastElement(curseur);
            if( visible!=LabelKeys.labelBefore && visible!=LabelKeys.labelBehind ) {
                visible = LabelKeys.labelBefore;
            }
            if(    ( Cell.length(curseur)>1 )
                || ( visible != Cell.car(curseur) ) ) 
            {
                Cell.terminateWith( curseur, visible );
                moved =  true;
            }
        }

        // Example: an index of -1 becomes (0 before). An index of 5 with 3 children becomes (nb-1
        // behind), as does an index equal to nb whose argument is null or neutral.
        MathNode pos = Cell.car(curseur);
        if( pos instanceof CachedNumber ) {
            int place = CachedNumber.getSize(pos);
            if( place<0 ) {
                Cell.terminateWithTail( curseur, CachedNumber.ZERO, LabelKeys.labelBefore );
                moved =  true;
            }
            else if( place>=rows 
                    || (  place==nb
                          && FormulaParser.isNullOrNeutral( 
                               FormulaParser.getArgAt(matrix, place)) ) ) 
            {
                Cell.terminateWithTail( curseur, CachedNumber.intern(nb-1), LabelKeys.labelBehind );
                moved =  true;
            }

            // The head is read again after the clamps above, so the recursion follows the repaired
            // index.
            MathNode son = Cell.car(curseur);
            if( son instanceof CachedNumber ) {
                MathNode sub1 = FormulaParser.findArgument( matrix, son );
                sub =  fixPosition( sub1, Cell.cdr(curseur) );
            }
        }

        if( moved || sub ) {
            return( true );
        }
        else              {
            return( false );
        }
    }

    /**
     * Parses one rule table with MathNode.parseString and links the parsed list to its name node
     * with setLink. Throws MetaException when the text does not parse to a PropertyList, has no
     * labelLastName entry, or has a name that is not a simple node.
     */
    private static void createCursorMovement( String s1 )
        throws MetaException
    {
        MathNode p2 = MathNode.parseString(
                      null, s1, true, "", null );

        if( !(p2 instanceof PropertyList) ) {
            throw new MetaException( "creerMvtCurseur, n'est pas un objetSIM : "+s1 );
        }

        MathNode mvt = MathNode.getAttributeNode( p2, LabelKeys.labelLastName );
        if( mvt==null ) {
            throw new MetaException( "creerMvtCurseur, champ nom absent : "+s1 );
        }

        if( !( MathNode.isSimpleNode(mvt)) ) {
            throw new MetaException( "creerMvtCurseur, le nom n'est pas un identifiant : "+
                                      MathNode.toText( mvt, '0', false ) );
        }
        mvt.setLink( p2 );
    }

    /**
     * Registers all the movement rule tables in one pass. Each table is a property list with a
     * name and a rule list. Each rule holds a pattern, an arrow, an action (a one-element list, an
     * index-and-side list, or the argument symbol), a step count and an optional except marker.
     * findMove, canStepInto and trySnap read these with Cell.car, Cell.third, Cell.nth(pair,3) and
     * Cell.nth(pair,4). A few rules give no step count.
     */
    public static void registerRules() throws MetaException {

        createCursorMovement(
   "{[nom Droite-Stop] [lesRegles ( ((der derriere) -> (der derriere) 1) ((derriere)  -> (der derriere) 1) ((n derriere) -> (n+1 devant) 1) ((n devant)  -> argument 0) ((devant) -> (0 devant) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-Naire-Invisible] [lesRegles ( ((der derriere) -> (derriere)  0) ((n derriere)  -> (n+1 devant) 0) ((n devant)  -> argument 0) ((devant) -> (0 devant) 0) )]}" );

        createCursorMovement(
   "{[nom Gauche-Naire-Invisible] [lesRegles ( ((0 devant) -> (devant)  0) ((n devant)  -> (n-1 derriere) 0) ((n derriere)  -> argument 0) ((derriere) -> (der derriere) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-Bloc-Naire-Invisible] [lesRegles ( ((der derriere) -> (derriere)  1) ((n derriere)  -> (n+1 devant) 0) ((n devant)  -> argument 0) ((devant) -> (0 devant) 0) )]}" );

        createCursorMovement(
   "{[nom Gauche-Bloc-Naire-Invisible] [lesRegles ( ((0 devant) -> (devant)  1) ((n devant)  -> (n-1 derriere) 0) ((n derriere)  -> argument 0) ((derriere) -> (der derriere) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-Infixe] [lesRegles (((der derriere) -> (derriere) 0) ((n derriere) -> (n+1 devant) 1 except) ((n devant) -> argument 0) ((devant) -> (0 devant) 0) )]}" );

        createCursorMovement(
   "{[nom Gauche-Infixe] [lesRegles ( ((0 devant) -> (devant) 0) ((n devant)  -> (n-1 derriere) 1 except) ((n derriere)  -> argument 0) ((derriere) -> (der derriere) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-Fleche] [lesRegles ( ((der derriere) -> (derriere) 0) ((n derriere) -> (1 devant) 1) ((n devant)  -> argument 0) ((devant) -> (0 devant) 0) )]}" );

        createCursorMovement(
   "{[nom Gauche-Fleche] [lesRegles ( ((0 devant) -> (devant) 0) ((n devant) -> (0 derriere) 1) ((n derriere)  -> argument 0) ((derriere) -> (1 derriere) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-Naire-Bloc] [lesRegles (((der derriere) -> (derriere) 1) ((n derriere) -> (n+1 devant) 1) ((n devant) -> argument 0) ((devant) -> (0 devant) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Naire-Bloc] [lesRegles ( ((0 devant) -> (devant) 1) ((n devant)  -> (n-1 derriere) 1) ((n derriere)  -> argument 0) ((derriere) -> (der derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Droite-Binaire-Arg0-Bloc] [lesRegles (((der derriere) -> (derriere) 0) ((n derriere) -> (n+1 devant) 1) ((n devant) -> argument 0) ((devant) -> (0 devant) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Binaire-Arg0-Bloc] [lesRegles ( ((0 devant) -> (devant) 1) ((n devant)  -> (n-1 derriere) 1) ((n derriere)  -> argument 0) ((derriere) -> (der derriere) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-Colonne] [lesRegles ( ((n derriere) -> (derriere)  1) ((n devant)  -> argument 0) ((devant) -> (0 devant) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Colonne] [lesRegles ( ((n devant) -> (devant) 1) ((n derriere)  -> argument 0) ((derriere) -> (0 derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Droite-Unaire] [lesRegles ( ((der derriere) -> (derriere)  0) ((0 devant)  -> argument 0) ((devant) -> (0 devant) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Unaire] [lesRegles ( ((0 devant) -> (devant) 1) ((0 derriere)  -> argument 0) ((derriere) -> (0 derriere) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-Unaire-Post] [lesRegles ( ((der derriere) -> (derriere)  1) ((0 devant)  -> argument 0) ((devant) -> (0 devant) 0) )]}" );

        createCursorMovement(
   "{[nom Gauche-Unaire-Post] [lesRegles ( ((0 devant) -> (devant) 0) ((0 derriere)  -> argument 0) ((derriere) -> (0 derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Droite-Unaire-Bloc] [lesRegles ( ((0 derriere) -> (derriere) 1) ((0 devant)  -> argument 0) ((devant) -> (0 devant) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Unaire-Bloc] [lesRegles ( ((0 devant) -> (devant) 1) ((0 derriere)  -> argument 0) ((derriere) -> (0 derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Droite-Sinus] [lesRegles ( ((der derriere) -> (derriere) 0) ((n derriere) -> (0 devant) 1) ((n devant)  -> argument 0) ((devant) -> (0 devant) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Sinus] [lesRegles ( ((n devant) -> (devant) 1) ((n derriere)  -> argument 0) ((derriere) -> (0 derriere) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-IndiceExposant] [lesRegles ( ((n derriere) -> (derriere) 1) ((n devant)  -> argument 0) ((devant) -> (0 devant) 0) )]}" );

        createCursorMovement(
   "{[nom Gauche-IndiceExposant] [lesRegles ( ((0 devant) -> (devant) 0) ((n devant) -> (0 derriere) 1) ((n derriere)  -> argument 0) ((derriere) -> (0 derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Droite-Bouton] [lesRegles ( ((devant) -> (derriere) ) )]}" );

        createCursorMovement(
   "{[nom Gauche-Bouton] [lesRegles ( ((derriere) -> (devant) ) )]}" );

        createCursorMovement(
   "{[nom Droite-Racine] [lesRegles ( ((0 derriere) -> (derriere) 1) ((2 derriere) -> (0 devant) 1) ((n devant)  -> argument 0) ((devant) -> (0 devant) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Racine] [lesRegles ( ((n devant) -> (devant) 1) ((n derriere)  -> argument 0) ((derriere) -> (0 derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Droite-Unaire-Pre-Post] [lesRegles ( ((0 derriere) -> (derriere) 1) ((0 devant)  -> argument 0) ((devant) -> (0 devant) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Unaire-Pre-Post] [lesRegles ( ((0 devant) -> (devant) 1) ((0 derriere)  -> argument 0) ((derriere) -> (0 derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Droite-Unaire-Post] [lesRegles ( ((der derriere) -> (derriere)  1) ((0 devant)  -> argument 0) ((devant) -> (0 devant) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-Diviser] [lesRegles ( ((n derriere) -> (derriere)  1) ((n devant)  -> argument 0) ((devant) -> (0 devant) 1) )]}" );

        createCursorMovement(
   "{[nom Droite-Puissance] [lesRegles ( ((n derriere) -> (derriere)  1) ((n devant)  -> argument 0) ((devant) -> (0 devant) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-Interro] [lesRegles ( ((dedans) -> (derriere) 0) ((devant)  -> (derriere) 0) )]}" );

        createCursorMovement(
   "{[nom Gauche-Interro] [lesRegles ( ((dedans) -> (devant) 0) ((derriere)  -> (devant) 0) )]}" );

        createCursorMovement(
   "{[nom Droite-0aire] [lesRegles ( ((devant)  -> (derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Stop] [lesRegles ( ((0 devant) -> (0 devant) 1) ((devant)  -> (0 devant) 1) ((n devant)  -> (n-1 derriere) 1) ((n derriere)  -> argument 0) ((derriere) -> (der derriere) 0) )]}" );

        createCursorMovement(
   "{[nom Gauche-Unaire-Post] [lesRegles ( ((0 devant) -> (devant) 0) ((0 derriere)  -> argument 0) ((derriere) -> (0 derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Diviser] [lesRegles ( ((n devant) -> (devant) 1) ((n derriere)  -> argument 0) ((derriere) -> (0 derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-Puissance] [lesRegles ( ((0 devant) -> (devant) 0) ((1 devant) -> (0 derriere)  1) ((n derriere)  -> argument 0) ((derriere) -> (0 derriere) 1) )]}" );

        createCursorMovement(
   "{[nom Gauche-0aire] [lesRegles ( ((derriere)  -> (devant) 1) )]}" );
    }
}
