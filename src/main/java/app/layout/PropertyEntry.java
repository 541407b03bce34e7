/*
 * One key/value pair of a property list, linked to the following pair through next and written as
 * "[key value]"; parse reads that same form back.
 */
package app.layout;

import app.editor2.EditorBlock;

public final class PropertyEntry
  extends MathNode
{
  /**
   * A symbol whenever the entry comes from parse, and lookups compare it by identity.
   */
  protected MathNode key;
  protected Object value;
  protected PropertyEntry next;
  
  public PropertyEntry(MathNode symbol, Object propValue)
  {
    key = symbol;
    value = propValue;
    next = null;
  }
  
  @Override
  public void appendText(char level, boolean inline, StringBuffer buf)
  {
    buf.append('[');
    MathNode.renderWithMath(key, this, LabelKeys.labelNothing, "", level, inline, buf);
    buf.append(' ');
    // A null value prints as "()", and any value that is not a MathNode prints as the marker
    // "OVNI".
    if (value == null) {
      buf.append("()");
    } else if ((value instanceof MathNode)) {
      MathNode.renderWithMath((MathNode)value, this, LabelKeys.labelNothing, "", level, inline, buf);
    } else {
      buf.append("OVNI");
    }
    buf.append(']');
  }
  
  /**
   * Expects pointer[0] on the opening '[' and leaves it just past the closing ']'. pointer is a
   * one-element array used as an in/out cursor, and spaces are allowed around the key and the
   * value.
   */
  protected static PropertyEntry parse(EditorBlock Caret_edition_analyseur, StringBuffer typeString, int[] pointer, boolean inKernel, String surroundingOperator)
    throws MetaException
  {
    int limit = typeString.length();
    pointer[0] += 1;
    LayoutBlock.skipSpaces(typeString, pointer);
    if (pointer[0] >= limit)
    {
      // Error messages quote up to 15 characters before the cursor: at position 40 they show 25 to
      // 40, and at position 5 they show 0 to 5.
      String before = typeString.substring(Math.max(pointer[0] - 15, 0), pointer[0]);
      throw new MetaException(new StringBuilder("lireProprieteSIM : identifiant attendu apres '").append(before).append("' mais il n'y a rien").toString());
    }
    char nextCh = typeString.charAt(pointer[0]);
    // A character listed in Symbol.specialChars is rejected before readElement is called on it.
    if (Symbol.specialChars.indexOf(nextCh) >= 0)
    {
      String before = typeString.substring(Math.max(pointer[0] - 15, 0), pointer[0]);
      throw new MetaException("lireProprieteSIM : identifiant attendu apres '" + before + "' mais '" + nextCh + "' trouve");
    }
    // The key must parse to a symbol, while the value may be any element readElement returns.
    MathNode keyElem = readElement(Caret_edition_analyseur, typeString, pointer, inKernel, surroundingOperator, null);
    if (!MathNode.isSymbol(keyElem))
    {
      String before = typeString.substring(Math.max(pointer[0] - 15, 0), pointer[0]);
      throw new MetaException(new StringBuilder("lireProprieteSIM : identifiant attendu apres '").append(before).append("' mais '").append(MathNode.toText(keyElem, '0', false)).append("' trouve").toString());
    }
    LayoutBlock.skipSpaces(typeString, pointer);
    MathNode valElem = readElement(Caret_edition_analyseur, typeString, pointer, inKernel, surroundingOperator, null);
    LayoutBlock.skipSpaces(typeString, pointer);
    if (pointer[0] >= limit)
    {
      String before = typeString.substring(Math.max(pointer[0] - 15, 0), pointer[0]);
      throw new MetaException(new StringBuilder("lireProprieteSIM : ']' attendu apres '").append(before).append("' mais il n'y a rien").toString());
    }
    if (typeString.charAt(pointer[0]) == ']') {
      pointer[0] += 1;
    } else {
      throw new MetaException(new StringBuilder("lireProprieteSIM : ']' attendu apres '").append(typeString.substring(Math.max(pointer[0] - 15, 0), pointer[0])).append("' mais '").append(typeString.charAt(pointer[0])).append("' trouve").toString());
    }
    return new PropertyEntry(keyElem, valElem);
  }
}
