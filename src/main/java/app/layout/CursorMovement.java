package app.layout;

public final class CursorMovement {

    /**
     * Matches one cursor level against a rule pattern, comparing by identity. A one-element cursor
     * matches on its head alone. Otherwise the head must be an Index that is identical to the
     * pattern head, below count for labelN, or exactly arity - 1 for labelDer, and the sides must
     * then be identical.
     */
    private static boolean matchesNeighbour(
        int count,
        int arity,
        Expr cell,
        Expr pattern )
    {
        Expr patternHead = Cell.car( pattern );
        Expr cellHead    = Cell.car( cell );

        if( Cell.cdr(cell)==null ) {
            if( patternHead==cellHead ) { return( true ); }
            else                        { return( false ); }
        }

        if  (   ( cellHead  instanceof  Index  &&  patternHead == cellHead )

            ||  ( patternHead==Constants.labelN && cellHead instanceof  Index  &&  Expr.getSize(cellHead)<count )

            ||  ( patternHead==Constants.labelDer && cellHead instanceof Index && Expr.getSize(cellHead)==arity - 1 )

        ) {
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
     * Any sens other than "gauche" moves right. The cursor is edited in place, and labelNothing is
     * left untouched.
     */
    public static void moveCursor(
        Expr top,
        Expr curseur,
        String sens )
    {
        if( curseur==Constants.labelNothing ) { return; }

        Expr at;
        if( sens.equals("gauche") ) { at = Constants.labelLeft; }
        else             { at = Constants.labelRight; }
        findMove(  top, curseur, at, 0 );
        propagateMove( top, curseur, at );
    }

    /**
     * After a move, a cursor moving away from its side goes through tryDescend, and one moving
     * into its side goes through descendAndMove. Other sides, such as inside, are left alone.
     */
    private static void propagateMove(
        Expr context,
        Expr cursor,
        Expr dir )
    {
        if(   cursor==Constants.labelNothing ) { return; }
        
        int index = Cell.length(cursor);
        Expr last = Cell.lastElement(cursor);

        if     ( dir == Constants.labelRight && last == Constants.labelBehind 
              || dir == Constants.labelLeft  && last == Constants.labelBefore )
        {
            tryDescend( context, cursor, dir, index, last );
        }
        else if( dir == Constants.labelRight && last == Constants.labelBefore 
              || dir == Constants.labelLeft  && last == Constants.labelBehind )
        {
            descendAndMove( context, cursor, dir, index, last );
        }
    }

    private static Expr opposite( Expr dir )
    {
        if( dir==Constants.labelRight ) return( Constants.labelLeft );
        else                            return( Constants.labelRight );
    }

    private static boolean tryDescend(
        Expr context, Expr cursor, Expr dir, int index, Expr last )
    {
        if( index<2 ) return( false );

        if( index>2 ) {
            // A deeper level may cut the path short with terminateWith. When it reports false, the
            // length is counted again, so this level runs its own two-element check if only (index
            // side) is left.
            if( tryDescend( ExpNode.findChildWithHead(context, Cell.car(cursor)),
                            Cell.cdr(cursor), dir, index-1, last )  ) 
            {
                return( true );
            }
            else index = Cell.length(cursor);
        }

        // With two elements left, context holds the cursor's child. A labelNoExit head sends the
        // cursor back the other way from this level.
        if( index==2 ) {
            if( Expr.getAttributeNode( context.getLeft(), 
                                      Constants.labelNoExit )!=null ) 
            {
                propagateMove( context, cursor, opposite(dir) );
                return( true );
            }

            Expr head = ExpNode.getFirstChild(context).getLeft(); 

            // Next to labelMText or labelMatrixLi content, the cursor is cut back to the bare side
            // at this level.
            if( head==Constants.labelMText ||
                head==Constants.labelMatrixLi ) {

                Cell.terminateWith( cursor, last );
            }
        }
        return( false );
    }

    /**
     * A labelNoEntry node at the level holding the cursor turns the move around instead of letting
     * the cursor in.
     */
    private static void descendAndMove(
        Expr context, Expr cursor, Expr dir, int index, Expr last )
    {
        if( index==2
            && Expr.getAttributeNode(context.getLeft(), 
                                     Constants.labelNoEntry)!=null ) 
        {
            propagateMove( context, cursor, opposite(dir) );
            return;
        }

        // Entering a labelMatrixLi row from outside, moving right from before lands on (0 before),
        // and moving left from behind lands on (last child, behind). The length is counted again
        // so the descent continues into that child.
        if( index==1 && context.getLeft()==Constants.labelMatrixLi ) {
            if( dir==Constants.labelRight && last==Constants.labelBefore ) {
                Cell.setCar( cursor, Index.ZERO );
                Cell.append2( cursor, last );
            }
            else if( dir==Constants.labelLeft&& last==Constants.labelBehind ) {
                Cell.setCar( cursor, Index.intern(
                 ExpNode.countChildren(context) - 1 ) );
                Cell.append2( cursor, last );
            }
            index = Cell.length(cursor);
        }
        if( index>=2 ) {
            descendAndMove( ExpNode.findChildWithHead(context, Cell.car(cursor)),
                            Cell.cdr(cursor), dir, index-1, last );
        }
    }

    /**
     * Moves the cursor one visible step in dir by applying the rule list of each node on the path,
     * editing the cursor in place. Returns the number of steps taken, 0 if none.
     */
    private static int findMove(
        Expr context,
        Expr cursor,
        Expr dir, 
        int index )
    {
        // A nonzero index means a step was already taken deeper down, so every level above returns
        // it unchanged.
        if( cursor==Constants.labelNothing || cursor==null || index>0 ) return( index );

        // The innermost level gets the first chance to move. The child named by the first index is
        // tried before this node's own rules.
        if(   Cell.length(cursor)>2 
            || Cell.second(cursor)==Constants.labelInside ) 
        {
            Expr sub = ExpNode.getNthChild( context, Cell.carInt(cursor) );
            index = findMove( sub, Cell.cdr(cursor), dir, index );
            if( index>0 ) return( index );
        }

        Expr node;

        if( ExpNode.isWrapper(context) ) {
            if( dir==Constants.labelRight ) {
                node = Constants.labelRightInterro;
            }
            else {
                node = Constants.labelLeftInterro;
            }
        }
        else if(   (context instanceof Constructs) 
                || (context instanceof Wildcard) )
        {
          if( dir==Constants.labelRight ) {
              node = Constants.labelRightNullaryDash;
          }
          else {
              node = Constants.labelLeftNullaryDash;
          }
        }
        else {
          node = Expr.getAttributeNode( context.getLeft(), dir );
        }

        Expr rules = Expr.getAttributeNode( node, Constants.labelRules );
        Expr curr = rules;
        int max = 0;
        int count = ExpNode.countChildren( context );
        int arity = ExpNode.countArgs( context );
        // apply matching rules until one consumes a step; the scan restarts after each rule
        while( index==0 && curr!=null && max<100 ) {
            // The cap of 100 bounds chains of zero-step rules that keep matching after each
            // restart.
            max++;
            Expr pair = Cell.car( curr );
            
            if( matchesNeighbour( count, arity, cursor, Cell.car(pair)) ) {
                Expr action = Cell.third( pair );

                // n and r are the indices on either side of the boundary being crossed. For n+1
                // from (3 behind) they are 3 and 4, and for n-1 from (4 before) they are also 3
                // and 4. They stay -1 for other actions, and isAligned counts -1 as aligned.
                int n = -1;
                int r = -1;
                Expr top = Cell.car( cursor );

              if( action==Constants.labelArgument ) {
                index = findMove( ExpNode.findChildWithHead(context, top),
                                  Cell.cdr(cursor), dir, index );
              }
              else {
                int size = Cell.length( action );
                if( size==1 ) {

                  Cell.terminateWith( cursor, Cell.car(action) );
                }

                else {

                    Expr num = Cell.car( action );
                    if( num==Constants.labelNPlusOne ) {

                        n = Expr.getSize( top );
                        r = n + 1;
                        Cell.setCar( cursor, Index.intern( r ) );
                    } 
                    else if( num==Constants.labelNMinusOne ) {

                        n = Expr.getSize( top ) - 1;
                        Cell.setCar( cursor, Index.intern( n ) );
                        r = n + 1;
                    }
                    else if( num==Constants.labelDer ) {

                        n = arity - 1;
                        Cell.setCar( cursor, Index.intern( n ) );
                        r = n + 1;
                    }
                    else {
                        Cell.setCar( cursor, num );
                    }

                    // A bare-side cursor such as (before) grows to (0 before). A longer one keeps
                    // its new first index and is cut after the new side.
                    if( Cell.cdr(cursor)==null ) {
                        cursor = Cell.append2( cursor, Cell.second(action) );
                    }
                    else {
                        Cell.terminateWith( Cell.cdr(cursor), Cell.second(action) );
                    }
                    
                  }
                }

                // The rule's fourth element is the number of steps this move counts. With the
                // except marker, a single step counts nothing in three cases: a labelMultiply node
                // whose right list has no entry at r, a sum whose child r is headed by labelMinus,
                // and aligned paragraph elements n and r. In those cases the scan goes on.
                int delta = 
                       Expr.getSize( Cell.nth(pair,3) );
                if( delta==1 && Cell.nth(pair,4)==Constants.labelExcept ) {
                    if( context.getLeft()==Constants.labelMultiply ) {
                        if( Cell.nth( context.getRight(),r )==null ) {
                          delta = 0;
                        }
                    }
                    else if( context.getLeft() == Constants.labelPlus ) {
                        if( ExpNode.getNthChild(context, r).getLeft()==
                            Constants.labelMinus ) 
                        {
                            delta = 0;
                        }
                    }
                    else if( context.getLeft()==Constants.labelParagraph ) {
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
     * Two elements are aligned when their second coordinates differ by less than twice the scaled
     * gap, each raised by that gap if it is a LayoutLeaf. With a gap of 5 after scaling, 10 and 18
     * differ by 8 < 10 and are aligned.
     */
    public static boolean isAligned( Expr context, int index1, int index2 ) 
    {
        if( index1==-1 || index2==-1 ) return( true );

        int delta = Cell.secondInt(
                          context.getRight() );
        delta = Arithmetic.scaleByPercent(
                              delta, context.getPriority(), 6 );

        Expr sub = Cell.nth( context.getSubscript(), index1 );
        int n = Cell.secondInt( sub );
        if( Cell.third(sub) instanceof LayoutLeaf ) n = n + delta;

        sub = Cell.nth( context.getSubscript(), index2 );
        int p = Cell.secondInt( sub );
        if( Cell.third(sub) instanceof LayoutLeaf ) p = p + delta;

        if( Math.abs( n - p ) < 2 * delta ) return( true );
        else                                return( false );
    }

    public static boolean isSingleArgument( Expr context ) 
    {
        if( context.getLeft()==Constants.labelParagraph  &&
            ExpNode.countChildren(context) == 1  &&
            ExpNode.getFirstChild(context).getLeft()==Constants.labelBlank ) {

            return( true );
        }
        else return( false );
    }

    /**
     * Places the cursor vertically in a paragraph. It finds the line next to the current element
     * in the direction of veloc, then the element of that line under screenGap. The trailing
     * marker of position is dropped. The index before it is the current element, or -1 to start
     * from the first element, or -2 to start from the last. Returns 1 when placed, and 0 when no
     * line lies that way.
     */
    private static int placeInside(
        Expr context,
        Expr position,
        int screenRatio,
        int screenGap,
        Expr veloc,
        int offset )
    {
        if( isSingleArgument(context) ) {

            Cell.terminateWithTail(
              position, Index.ZERO, Constants.labelBefore );
            return( 1 );
        }

        Expr slice = Cell.dropLast( position );

        int n = ExpNode.countChildren(context);

        int spacing = 
             Arithmetic.scaleByPercent( screenRatio,
                                        context.getPriority(), 6 );

        // Elements whose second coordinate lies within twice the scaled spacing of the reference
        // count as the same line.
        int space = 2 * spacing;

        int slot = Cell.carInt( slice );
        boolean goRight = false;
        boolean goLeft = false;

        Expr sub;

        if( slot==-1 ) goRight=true;

        if( slot==-2 ) goLeft=true;

        int targWidth = 0;

        if( slot>=0 ) {
            sub = Cell.nth( context.getSubscript(), slot );

            targWidth = Cell.secondInt(
                              sub );

            if( Cell.third(sub) instanceof LayoutLeaf ) {
                targWidth = targWidth + spacing;
            }
        }

        int begin;
        int args;
        int end;

        // the elements args..end form the adjacent line in the direction of travel
        if( veloc!=Constants.labelBottom && goLeft==false ) {

          if( goRight==true ) {

            begin = 0;

            sub = Cell.car( context.getSubscript() );
            targWidth = Cell.secondInt(
                              sub );
            if( Cell.third(sub) instanceof LayoutLeaf ) {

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

              // The first element further than space past the reference starts the next line and
              // becomes the new reference.
              if( k>targWidth+space ) {
                found = true;
                targWidth = k;
                if( Cell.third(sub) instanceof LayoutLeaf ) {

                    targWidth = targWidth + spacing;
                }
              }
              else {
                begin = begin + 1;
              }
            }
          }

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

          // end stopped on the first element of the following line, or on n, so it steps back to
          // the last element of this line.
          end = end - 1;
        }

        else {

          if( goLeft==true ) {

            begin = n - 1;
            sub = Cell.nth( context.getSubscript(), begin );
            targWidth = Cell.secondInt(
                              sub );

            if( Cell.third(sub) instanceof LayoutLeaf ) {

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
                if( Cell.third(sub) instanceof LayoutLeaf ) {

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

          // args stopped on an element of the line before, or on -1, so it steps forward to the
          // first element of this line.
          args = args + 1;
        }

        // The first element starting at or after screenGap gets the cursor before it. An element
        // spanning screenGap is entered. Past the last element, the cursor goes behind it.
        for( int k=args; k<=end; k++ ) {
            sub = Cell.nth( context.getSubscript(), k );
            int y = offset + Cell.carInt(
                                   sub );
            int spaceUp = Cell.third(sub).getValueAt( screenRatio );

            if( screenGap<=y ) {

              Cell.terminateWithTail( slice, Index.intern(k),
                                       Constants.labelBefore );
              return( 1 );
            }
            else if( screenGap<=y+spaceUp ) {

              Cell.terminateWith( slice, Index.intern(k) );
              return( placeCursor( context,
                               slice, screenRatio, 
                               screenGap, veloc,
                               offset ) );

            }
            else if( k==end ) {

              Cell.terminateWithTail( slice, Index.intern(k),
                                       Constants.labelBehind );
              return( 1 );
            }
        }

      return( 0 );
    }

    /**
     * Turns a click at screenGap into a cursor path, extending position in place. offset is the
     * accumulated start of context. veloc picks the direction when an entry is missing or a choice
     * is vertical. Returns 1 when a cursor was set, 0 otherwise.
     */
    public static int placeCursor(
        Expr context,
        Expr position,
        int screenRatio,
        int screenGap,
        Expr veloc,
        int offset )
    {
      if( context.getLeft()==Constants.labelParagraph &&
          Cell.lastElement(position)==Constants.labelExcept ) 
      {
        return( placeInside( context, position, screenRatio, 
                             screenGap, veloc, offset ) );
      }

      int n = Cell.carInt( position );

      boolean scale;
      // Offsets inside a Compound are used as they are; all others are scaled by screenRatio.
      if( context instanceof Compound ) scale = false;
      else                               scale = true;

      Expr sub = Cell.nth( context.getSubscript(), n );
      if( sub==null ) {
        int pas;
        int limit;
        // From labelTop, missing entries are skipped forward up to the last child; otherwise they
        // are skipped backward down to 0.
        if( veloc==Constants.labelTop ) {
          pas = 1;
          limit = ExpNode.countChildren(context) - 1;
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
        // The path's first index is rewritten to the entry reached.
        Cell.setCar( position, Index.intern(n) );
      }

      Expr newContext = Cell.third( sub );
      int shift = Cell.carInt( sub );
      if( scale==true ) shift = Arithmetic.scaleBy( screenRatio, shift );
      int off = offset + shift;

      if( Cell.cdr(position)!=null ) {
        return( placeCursor( newContext, Cell.cdr(position), screenRatio, screenGap, veloc, off ) );
      }

      // A section is handed to placeInside with a start index and a trailing labelExcept marker.
      // From the top it starts at Index.LAST; otherwise it starts at -2, which placeInside reads
      // as starting from the last element.
      if( context.getLeft()==Constants.labelSection ) {
        Expr body;
        if( veloc==Constants.labelTop ) {
          body = Cell.append2( position, Index.LAST );
        }
        else {
          body = Cell.append2( position, Index.intern(-2) );
        }
        body = Cell.append2( body, Constants.labelExcept );
        return( placeInside( newContext, Cell.cdr(body), screenRatio, 
                             screenGap, veloc, off ) );
      }

      // A stacked node is entered at its top row from labelTop and at its bottom row otherwise.
      if( Expr.getAttributeNode( 
          newContext.getLeft(),Constants.labelVertical)== Constants.labelStacked ) 
      {
        int rangee;
        if( veloc==Constants.labelTop ) {
          rangee = 0;
        }
        else {
          rangee = ExpNode.countChildren(newContext)-1;
        }
        Cell.nth( newContext.getSubscript(), rangee );
        Expr body = Cell.append2( position, Index.intern(rangee) );
        return( placeCursor( newContext, Cell.cdr(body), screenRatio, 
                             screenGap, veloc, off ) );
      }

      if( ExpNode.isWrapper(newContext) ) {
        Cell.append2( position, Constants.labelInside );
        return( 1 );
      }

      if(   (newContext instanceof Constructs) 
         || (newContext instanceof Wildcard) ) 
      {
        // The midpoint decides the side. With width 10 starting at off 40, a click at 44 gives
        // before and a click at 45 gives behind.
        n = newContext.getValueAt( screenRatio ) / 2;
        if( screenGap<off+n ) {
          Cell.append2( position, Constants.labelBefore );
        }
        else {
          Cell.append2( position, Constants.labelBehind );
        }
        return( 1 );
      }


      sub = newContext.getSubscript();

      int numero = 0;
      int m;
      // For labelIndex and labelPower the scan ends after the first child, so later children are
      // never picked by horizontal position.
      if(   newContext.getLeft()==Constants.labelIndex
         || newContext.getLeft()==Constants.labelPower ) 
      {
        m = 1;
      }
      else { 
        m = ExpNode.countArgs( newContext ); 
      }

      // delta: distance from the last edge passed to the click position
      int delta = screenGap - off;
      int total = off  +  newContext.getValueAt(screenRatio);

      // Each pass compares the click with one child. Before the child, the nearer of the previous
      // right edge and this left edge wins; inside it, the search descends. With off 0, child 0 at
      // 0..10 and child 1 at 20..30, a click at 14 is 4 past child 0 and 6 short of child 1, so it
      // lands behind child 0. At 17 the distances are 7 and 3, so it lands before child 1.
      while( true ) {
        if( sub==null ) {
         return( 0 );
        }
        Expr boite = Cell.car( sub );
        int dGauche = Cell.carInt( boite );
        if( scale==true ) dGauche = Arithmetic.scaleBy( screenRatio, dGauche );
        int dLeft = off + dGauche;
        int dRight = Cell.third(
                                boite).getValueAt(screenRatio);

        if( screenGap<dLeft ) { 
          if( delta<dLeft-screenGap ) {
            if( numero==0 ) {
              Cell.append2( position, Constants.labelBefore );
            }
            else {
              position = Cell.append2( position, Index.intern(numero-1) );
              Cell.append2( position, Constants.labelBehind );
            }
          }
          else {
            position = Cell.append2( position, Index.intern(numero) );
            Cell.append2( position, Constants.labelBefore );
          }
          return( 1 );
        }

        if( screenGap<=dLeft+dRight ) {
          position = Cell.append2( position, Index.intern(numero) );
          return( placeCursor( newContext, Cell.cdr(position), screenRatio, 
                               screenGap, veloc, off ) );
        }

        delta = screenGap - dLeft - dRight;
        sub = Cell.cdr(  sub );

        if(    sub==null
           ||  numero==m-1 )
        {
          // Past the last scanned child, the click goes behind that child when it is closer to it
          // than to the right edge of the whole node. Otherwise it goes behind the node itself.
          if( delta<total-screenGap ) {
                    position = Cell.append2( position, Index.intern(numero) );
                    Cell.append2( position, Constants.labelBehind );
          }
          else {
                    Cell.append2( position, Constants.labelBehind );
          }
          return( 1 );
        }
        numero = numero + 1;
      }
    }

    public static int nextNonSpacerIndex( 
        Expr context, int n, int direction )
    {
        int limit;
        if( direction==1 ) {
            limit = ExpNode.countChildren(context) - 1;
        }
        else {
            limit = 0;
        }
        while( true ) {
           n = n + direction;
           if( direction==1 && n>limit  ) return( -1 );
           if( direction==-1 && n<limit ) return( -1 );
           Expr sub = ExpNode.getNthChild( context, n );
           sub = ExpNode.getFirstChild( sub );
           if( sub.getLeft()!=Constants.labelHide ) {
            return( n );
           }
        }
    }

    /**
     * Follows labelWithParagraph nodes down to a paragraph. There it moves the cursor across the
     * boundary between aligned elements n and n+1. Returns true only when position was changed.
     */
    private static boolean canAdvanceInto(
        Expr position, Expr context )
    {
        if( Expr.getAttributeNode( context,
            Constants.labelWithParagraph)==null ) return( false );

        Expr term = Cell.car( position );
        if( !(term instanceof  Index) ) return( false );


        Expr paragraph = null;
        Expr sub = null;
        Expr behind = null;
        Expr ode = null;
        Expr xs = null;
        int n;

        sub = ExpNode.findChildWithHead( context, term );
        paragraph = Expr.getAttributeNode( sub,Constants.labelWithParagraph);
        if( paragraph!=null ) {
            return( canAdvanceInto(
              Cell.cdr(position), sub ) );
        }
        else if( context.getLeft()==Constants.labelParagraph ) {
            xs = ExprFactory.leftmostTail( context, position );
            if( xs==null ) return( false );
            ode = Cell.car( xs );
            behind = Cell.second( xs );
            n = Cell.thirdInt( xs );
            boolean align = 
                 isAligned( context, n, n + 1 );
            if( align==false ) return( false );

            // No element gives true, a missing second entry gives false, and otherwise the result
            // is whether the element is empty.
            boolean gotIn;
            if( ode==null ) gotIn = true;
            else if( behind==null ) gotIn = false;
            else                    gotIn = Constants.isEmptyNode( ode );

            if(      gotIn==true
                   && Cell.lastElement(position)==Constants.labelBehind ) {

                ExprFactory.setAtIndex( position, 1,
                                 Constants.labelBefore );
                return( true );
            }
            else if( gotIn==false 
                  && Cell.lastElement(position)==Constants.labelBefore ) {

                ExprFactory.setAtIndex( position, -1,
                                 Constants.labelBehind );
                return( true );
            }
        }
        return( false );
    }

    /**
     * Bottom runs before Top, so the cursor is pushed innermost and then lifted outermost. Both
     * run again only when canAdvanceInto changed the cursor.
     */
    public static void adjustPosition(
        Expr context, Expr position )
    {
        if( position==Constants.labelNothing ) { return; }

        updateMove( context, position, Constants.labelBottom );
        updateMove( context, position, Constants.labelTop );

        collapseLeading(position, context);

        if( canAdvanceInto(position, context) ) {
          updateMove( context, position, Constants.labelBottom );
          updateMove( context, position, Constants.labelTop );
        }
    }

    private static void collapseLeading(
        Expr position , Expr context)
    {
      // While the location is a labelMatrixLi whose child is headed by labelHide, the path is cut
      // at that depth, keeping its side. It is cut three levels higher when that node carries
      // labelAnswer.
      while (ExprFactory.hasLocation(context, position, Constants.labelMatrixLi) ) {
        Expr location = ExprFactory.positionBefore(context, position);
        Expr body = ExprFactory.simplify(location, context);
        int n = Cell.length(location);
        Expr simple = ExpNode.getNthChild(body, Cell.intAt(position, n));
        if( simple.getLeft()!=Constants.labelHide ) break;

        Expr place = Cell.lastElement(position);
        Cell.terminateWith( Cell.nthCell(position, n-1), place );

        body = ExprFactory.simplify(Cell.takeFirst(location, n-3), context);
        if( Expr.getAttributeNode( body.getLeft(), Constants.labelAnswer)
            !=null )
        {
          Cell.terminateWith( Cell.nthCell(position, n-3), place );
        }
      }
    }

    public static void updateMove(
        Expr context,
        Expr position,
        Expr dir )
    {

        if( position==Constants.labelNothing ) { return; }

        applyDirection( context, position, dir );
        clampIndices( context, position );
    }

    /**
     * A head with labelInputDepth requires the path below it to reach that many levels. At depth
     * 2, (k before) becomes (k 0 before). A single-element path in a wrapper always becomes
     * inside.
     */
    public static void clampIndices(
        Expr context, Expr position )
    {
        if( position==Constants.labelNothing ) { return; }
        if( Cell.cdr(position)==null ) {
            if( ExpNode.isWrapper(context) ) {
              Cell.setCar( position,
                           Constants.labelInside );
            }
            return;
        }

        Expr dummy = Expr.getAttributeNode( 
                               context.getLeft(), Constants.labelInputDepth );
        if( dummy != null ) {
            int n = Index.getSize(dummy);
            Expr pos = position;
            Expr node = context;
            while( Cell.cdr(pos)!=null && n>0 ) {
                node = ExpNode.findChildWithHead( node, Cell.car(pos) );
                pos = Cell.cdr( pos );
                n--;
            }
            // descend the remaining levels along the first or last argument
            Expr top = Cell.lastElement( pos );
            while( n > 0 ) {
              int num;
              if( top == Constants.labelBefore ) num = 0;
              else                               num = ExpNode.countArgs(node) - 1;
              Cell.setCar( pos, Index.intern( num ) );
              pos = Cell.append2( pos, top );
              pos = Cell.cdr(pos);
              node = ExpNode.getNthChild( node, num );
              n--;
            }
        }

        if( Cell.cdr(position)!=null ) {
            Expr body = ExpNode.findChildWithHead( context, Cell.car(position) );
            clampIndices( body, Cell.cdr(position) );
        }
    }

    /**
     * Toward labelTop the cursor is lifted in the direction its side points. Otherwise it is
     * pushed the other way, and then a lifted copy is checked for a wrapper to enter.
     */
    public static void applyDirection(
        Expr context,
        Expr curseur,
        Expr dir )
    {
        Expr debAL = Cell.lastElement(curseur);

        if( curseur==Constants.labelNothing 
            || curseur==null 
            || debAL==Constants.labelInside ) { return; }

        if( dir==Constants.labelTop ) {
          Expr veloc;
          if( debAL==Constants.labelBefore ) veloc = Constants.labelLeft;
          else                               veloc = Constants.labelRight;
          canStepInto( context, curseur, veloc, dir );
        }
        else {
          Expr dirAL = null;
          if( debAL==Constants.labelBefore ) dirAL = Constants.labelRight;
          else                               dirAL = Constants.labelLeft;
          canStepInto( context, curseur, dirAL, dir );

          debAL = Cell.lastElement(curseur);
          if( debAL == Constants.labelInside ) return;

          Expr up = Cell.copy( curseur );
          applyDirection( context, up, Constants.labelTop );
          if( hasMergeableNeighbour( context, up ) ) {
              // The copy's contents are written into curseur's own first cell, because the caller
              // holds that cell.
              Cell.setCar( curseur, Cell.car(up) );
              Cell.setCdr( curseur, Cell.cdr(up) );
          }
        }
    }

    /**
     * Returns a new path only at an edge of a labelGroup node. Otherwise, including when the path
     * does not resolve, position itself is returned.
     */
    public static Expr exitAtEdge(
        Expr context, Expr position )
    {
        Expr node = ExprFactory.simplify( position, context );
        if( node!=Constants.labelUndefined && node.getLeft()==Constants.labelGroup ) {
            Expr outer = Cell.withoutLast( position, 2 );
            Expr parent = ExprFactory.simplify( outer, context );
            int index = Cell.intAt( position, Cell.length(position) - 2 );
            Expr side = Cell.lastElement( position );
            // at the first or last element of the group, the cursor moves up one level
            if(    side==Constants.labelBefore && index==0
                || side==Constants.labelBehind && index==ExpNode.countChildren(parent) - 1 )
            {
                return( Cell.append2( outer, side ) );
            }
            return( position );
        }
        return( position );
    }

    /**
     * Works at the level holding (place side). Returns true only when it rewrote the cursor to be
     * inside a neighbouring wrapper.
     */
    private static boolean hasMergeableNeighbour(
        Expr context, Expr curseur )
    {
        int n = Cell.length(curseur);
        if( n<=1 ) return( false );

        if( n>2 ) {
          return( hasMergeableNeighbour(
                    ExpNode.findChildWithHead(context, Cell.car(curseur)),
                    Cell.cdr(curseur) ) );
        }

        int place = Cell.carInt( curseur );
        Expr side = Cell.second( curseur );

        // a cursor beside a wrapper across an implicit operator goes inside the wrapper
        if(    context.getLeft()==Constants.labelPlus
            && side==Constants.labelBefore
            && ExpNode.getNthChild(context, place).getLeft()==Constants.labelMinus
            && place>0
            && ExpNode.isWrapper( ExpNode.getNthChild(context, place-1) ) )
        {
            Cell.terminateWithTail( curseur, Index.intern(place-1), Constants.labelInside );
            return( true );
        }

        if(    context.getLeft()==Constants.labelMultiply
            && side==Constants.labelBefore
            && Cell.nth( context.getRight(), place )==null
            && place>0
            && ExpNode.isWrapper( ExpNode.getNthChild(context, place-1) ) )
        {
            Cell.terminateWithTail( curseur, Index.intern(place-1), Constants.labelInside );
            return( true );
        }

        if(    context.getLeft()==Constants.labelMultiply
            && side==Constants.labelBehind
            && place<ExpNode.countChildren(context) - 1
            && Cell.nth( context.getRight(), place+1 )==null
            && ExpNode.isWrapper( ExpNode.getNthChild(context, place+1) ) )
        {
            Cell.terminateWithTail( curseur, Index.intern(place+1), Constants.labelInside );
            return( true );
        }

        return( false );
    }

    /**
     * Moves the cursor to equivalent positions using zero-step rules only. False stops every outer
     * level: after a counted step, on reaching a wrapper, or at a paragraph when lifting.
     */
    private static boolean canStepInto( 
        Expr context, Expr curseur, Expr dir, Expr vertical )
    {
        int n = Cell.length(curseur);

        if( n > 2 ) {
          if( canStepInto( ExpNode.findChildWithHead(context, Cell.car(curseur)), 
                           Cell.cdr(curseur),
                           dir, vertical )==false ) 
          {
              return( false );
          }
        }

        if( context.getLeft()==Constants.labelParagraph ) {
          if( n==1 ) ExprFactory.setBound( curseur, context );

          if( vertical==Constants.labelTop ) { return( false ); } 
        }

        if( ExpNode.isWrapper(context) ) {
          Cell.terminateWith( curseur, Constants.labelInside );
          return( false );
        }
 
        Expr rules;

        if(   (context instanceof Constructs) 
           || (context instanceof Wildcard ) ) 
        {
          if( dir==Constants.labelRight ) {
              rules = Constants.labelRightNullaryDash;
          }
          else {
              rules = Constants.labelLeftNullaryDash;
          }
        }
        else {
          rules = Expr.getAttributeNode( context.getLeft(), dir );
        }

        Expr entry = Expr.getAttributeNode( rules, Constants.labelRules );
        Expr curr = entry;
        int max = 0;
        int count = ExpNode.countChildren( context );
        int arity = ExpNode.countArgs( context );
        // Only an applied rule restarts the scan from the first rule. A rule that matches but is
        // not applied leaves curr where it is, so the same rule is seen again until max reaches
        // 100, and the method then returns true.
        while( curr!=null && max<100 ) {
            max++;
            Expr pair = Cell.car( curr );
            if( matchesNeighbour( count, arity, curseur, 
                                  Cell.car(pair)) )
            {
                Expr action = Cell.third( pair );
                Expr top = Cell.car( curseur );

                int delta = 
                       Expr.getSize( Cell.nth(pair,3) );
                // A rule that counts a step leads to a visibly different position. The cursor is
                // left as it is, and false makes every outer level stop too.
                if( delta>0 ) return( false );

                boolean done = false;
                if( action==Constants.labelArgument ) {
                  if( vertical==Constants.labelBottom ) {

                      boolean won = canStepInto( ExpNode.findChildWithHead(context, top),
                                                 Cell.cdr(curseur), 
                                                 dir, vertical );
                      if( won==false ) { return( false ); }
                  }
                }
                else {
                  int size = Cell.length( action );
                  // Toward labelTop, only rules that lift the cursor out of a child are applied: a
                  // pattern longer than one element with a one-element action, as from (k side) to
                  // (side). Toward labelBottom, only rules that enter a child from a bare side are
                  // applied. So Top settles the cursor at the outermost equivalent spot, and
                  // Bottom at the innermost.
                  if( size==1 ) {
                    if( vertical==Constants.labelTop ) {
                      if( Cell.length(Cell.car(pair))>1 ) {
                        Cell.terminateWith( curseur, Cell.car(action) );
                        done = true;
                      }
                    }
                  }
                  else if( vertical==Constants.labelBottom ) {
                    if( Cell.length(Cell.car(pair))==1 ) {
                      Expr num = Cell.car( action );
                      if( num==Constants.labelDer ) {
                        Cell.setCar( curseur, Index.intern(arity - 1) );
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
                if( done==true ) curr = entry;
            }
            else {
                curr = Cell.cdr( curr );
            }
        }
        return( true );
    }

    /**
     * Only a cursor behind an element moving right, or before one moving left, is snapped, and
     * only by the first matching rule. Compound nodes, counted steps and argument rules leave the
     * cursor unchanged.
     */
    public static void trySnap( Expr body, Expr Left,
              Expr dir )
    {
      int n = Cell.length(Left);
      Expr rules;

      if( n<2 ) return;

      if( n>2 ) {
        trySnap( 
         ExpNode.findChildWithHead(body, Cell.car(Left)), 
                      Cell.cdr(Left), dir );
        return;
      }
      if( body instanceof Compound ) { return; }

      Expr debAL = Cell.second(Left);
      if( debAL==Constants.labelInside ) return;
      if( debAL==Constants.labelBefore && dir==Constants.labelRight ) return;
      if( debAL==Constants.labelBehind  && dir==Constants.labelLeft )  return;

      if(   (body instanceof Constructs)
         || (body instanceof Wildcard ) ) 
      {
        if( dir==Constants.labelRight ) {
            rules = Constants.labelRightNullaryDash;
        }
        else {
            rules = Constants.labelLeftNullaryDash;
        }
      }
      else {
        rules = Expr.getAttributeNode( body.getLeft(), dir );
      }

      Expr entry = Expr.getAttributeNode( rules, Constants.labelRules );
      Expr curr = entry;
      int count = ExpNode.countChildren( body );
      int arity = ExpNode.countArgs( body );
      while( curr!=null ) {
          Expr pair = Cell.car( curr );
          Expr regex = Cell.car( pair );
          if( matchesNeighbour(
                    count, arity, Left, regex) )
          {
              Expr action = Cell.third( pair );
              Expr sns = Cell.car( action );
              Expr propos = Cell.second( action );

              int delta = Expr.getSize(Cell.nth(pair,3));
              if( delta>0 && Cell.nth(pair,4)==Constants.labelExcept ) {
                int place = Cell.carInt( Left );
                // When the pattern side is behind, the element across the boundary is the next
                // one, as with r in findMove.
                if( Cell.second(regex)==Constants.labelBehind ) place++;

                if( body.getLeft()==Constants.labelMultiply ) {
                  if( Cell.nth(body.getRight(),place)==null ) delta = 0;
                }
                else if( body.getLeft()==Constants.labelPlus ) {
                  Expr sub = ExpNode.getNthChild( body, place );
                  if( sub.getLeft()==Constants.labelMinus ) delta = 0;
                }
              }
              if( delta>0 ) return;

              if( action==Constants.labelArgument
 )
              {
                  return;
              }
              if( sns==Constants.labelNPlusOne ) {
                  ExprFactory.setAtIndex( Left, 1, propos );
              }
              else if( sns==Constants.labelNMinusOne ) {
                  ExprFactory.setAtIndex( Left, -1, propos );
              }
              return;
          }
          else {
              curr = Cell.cdr( curr );
          }
        }
    }

    /**
     * Left is compared with right as given, then after a right snap, then after a further left
     * snap of the same copy. The caller's right is never changed.
     */
    public static boolean sameAfterSnap(
        Expr body, Expr Left, Expr right )
    {
      if( Expr.areEqual(Left, right) ) return( true );
      if(    Left==Constants.labelNothing 
          || right==Constants.labelNothing ) 
      {
        return( false );
      }

      right = Cell.copy( right );
      trySnap( body, right, Constants.labelRight );
      if( Expr.areEqual(Left, right) ) return( true );

      trySnap( body, right, Constants.labelLeft );
      if( Expr.areEqual(Left, right) ) return( true );

      return( false );
    }

    /**
     * Both sides are copied before normalizing, so the callers' cursors stay unchanged.
     */
    public static boolean compareSides(
        Expr body, Expr Left, Expr right )
    {
      Left = Cell.copy( Left );
      adjustPosition( body, Left );

      right = Cell.copy( right );
      adjustPosition( body, right );
      return( sameAfterSnap( body, Left, right ) );
    }

    /**
     * A cursor before element m of a section moves behind the last child of element m-1: (3 k
     * before), with child 2 having 5 children, becomes (2 4 behind). In a paragraph, (m before)
     * becomes (m-1 behind). Otherwise the method descends along the path.
     */
    public static boolean pushDownward( Expr context, Expr curseur )
    {
        Expr ode = Cell.car(curseur);
        if( !(ode instanceof  Index) ) return( false );
        if( !(context instanceof Compound) ) return( false );

        int m = Index.getSize(ode);
        if( m>0 
            && context.getLeft()==Constants.labelSection 
            && Cell.third(curseur)==Constants.labelBefore )
        {
             Cell.setCar(curseur, Index.intern(m-1) );

             int n = ExpNode.countChildren(
                    ExpNode.getNthChild(context, m-1) ) - 1;

             Cell.setAt( curseur, 1, Index.intern(n) );
             Cell.setAt( curseur, 2, Constants.labelBehind );
             return( true );
        }

        if( m>0 
            && context.getLeft()==Constants.labelParagraph 
            && Cell.second(curseur)==Constants.labelBefore )
        {
             Cell.setCar(curseur, Index.intern(m-1) );

             Cell.setAt( curseur, 1, Constants.labelBehind );
             return( true );
        }
        Expr sub = ExpNode.getNthChild( context, m );
        return( pushDownward( sub, Cell.cdr(curseur) ) );
    }

    /**
     * minimumOfDefault decides which cursor is adjusted. A successful pushDownward replaces all
     * snapping.
     */
    public static void moveBetween(
        Expr body, 
        Expr Left, Expr right, Expr after )
    {
      if(ExprFactory.minimumOfDefault( 
                Left, right, body ) 
          ==Constants.labelBefore ) 
      {
        if( right!=Constants.labelNothing ) {
          boolean try1 = pushDownward( body, right );
          if( try1==false ) {
            if( Left!=Constants.labelNothing ) {
              trySnap( body, Left, Constants.labelRight );
            }
            trySnap( body, right, Constants.labelLeft );

            if(    after!=Constants.labelNothing 
                && ExprFactory.minimumOfDefault( 
                     right, after, body ) ==Constants.labelBefore ) 
            {

              moveCursor( body, right, "droite" );
            }
          }
        }
      }
      else {

        if( Left!=Constants.labelNothing ) {
          boolean try1 = pushDownward( body, Left );
          if( try1==false ) {
            if( right!=Constants.labelNothing ) {
              trySnap( body, right, Constants.labelRight );
            }
            trySnap( body, Left, Constants.labelLeft );

            if(    after!=Constants.labelNothing 
                && ExprFactory.minimumOfDefault( 
                      right, after, body ) ==Constants.labelBehind ) 
            {
              moveCursor( body, right, "gauche" );
            }
          }
        }
      }
    }

    /**
     * A slot on a labelHide location gives labelNothing. Otherwise the same list is fixed in place
     * and returned.
     */
    public static Expr resolveSlot(
        Expr body, Expr slot )
    {
      if(  ExprFactory.hasLocation( 
                         body, slot, Constants.labelHide) ) 
      {
        return( Constants.labelNothing );
      }

      fixPosition( body, slot );
      return( slot );
    }

    /**
     * Repairs the path level by level in place. In a Compound other than a paragraph, a bare
     * before becomes (0 before) and a bare behind becomes (nb-1 behind), where nb counts
     * arguments. Paths into Constructs or Wildcard collapse to a side, before by default. Returns
     * true if any level changed.
     */
    public static boolean fixPosition( Expr matrix, Expr curseur )
    {
        Expr term = Cell.car(curseur);

        boolean moved = false;
        boolean sub = false;

        int nb = ExpNode.countArgs( matrix );
        int rows = ExpNode.countChildren( matrix );

        if( term==Constants.labelInside
            && !( ExpNode.isWrapper(matrix) ) ) 
          {
            Cell.terminateWith( curseur, Constants.labelBehind );
            moved = true;
          }

        if(    term==Constants.labelBefore
            && matrix instanceof Compound 
            && matrix.getLeft()!=Constants.labelParagraph ) 
        {
            Cell.terminateWithTail( curseur, Index.ZERO, Constants.labelBefore );
            moved = true;
        }
        else if( term==Constants.labelBehind
                 && matrix instanceof Compound 
                 && matrix.getLeft()!=Constants.labelParagraph ) 
        {
            Cell.terminateWithTail( curseur, Index.intern(nb-1), Constants.labelBehind );
            moved = true;
        }
        else if( ExpNode.isWrapper(matrix) ) {
            Cell.terminateWith( curseur, Constants.labelInside );
        }
        else if(    (matrix instanceof Constructs) 
                 || (matrix instanceof Wildcard) ) 
        {
            Expr visible = Cell.lastElement(curseur);
            if( visible!=Constants.labelBefore && visible!=Constants.labelBehind ) {
                visible = Constants.labelBefore;
            }
            if(    ( Cell.length(curseur)>1 )
                || ( visible != Cell.car(curseur) ) ) 
            {
                Cell.terminateWith( curseur, visible );
                moved =  true;
            }
        }

        Expr pos = Cell.car(curseur);
        if( pos instanceof Index ) {
            int place = Index.getSize(pos);
            if( place<0 ) {
                Cell.terminateWithTail( curseur, Index.ZERO, Constants.labelBefore );
                moved =  true;
            }
            else if( place>=rows 
                    || (  place==nb
                          && ExpNode.isNullOrNeutral( 
                               ExpNode.getNthChild(matrix, place)) ) ) 
            {
                Cell.terminateWithTail( curseur, Index.intern(nb-1), Constants.labelBehind );
                moved =  true;
            }

            Expr son = Cell.car(curseur);
            if( son instanceof Index ) {
                Expr sub1 = ExpNode.findChildWithHead( matrix, son );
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
     * The text must parse to a PropertyList whose name entry is a simple node, and the whole list
     * becomes that node's value. Failures throw MetaException.
     */
    private static void createCursorMovement( String s1 )
        throws MetaException
    {
        Expr p2 = Expr.parseString(
                      null, s1, true, "", null );

        if( !(p2 instanceof PropertyList) ) {
            throw new MetaException( "creerMvtCurseur, n'est pas un objetSIM : "+s1 );
        }

        Expr mvt = Expr.getAttributeNode( p2, Constants.labelLastName );
        if( mvt==null ) {
            throw new MetaException( "creerMvtCurseur, champ nom absent : "+s1 );
        }

        if( !( Expr.isSimpleNode(mvt)) ) {
            throw new MetaException( "creerMvtCurseur, le nom n'est pas un identifiant : "+
                                      Expr.toText( mvt, '0', false ) );
        }
        mvt.setValue( p2 );
    }

    /**
     * In each rule the first element is the pattern read by matchesNeighbour, the third is the
     * action, the fourth is the step count, and an optional fifth marks that a step may be waived.
     * Rules are tried in order and the scan restarts after each applied rule, so an earlier rule
     * shadows later ones matching the same cursor.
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
