/*
 * Stores named properties on a node as a singly linked chain of PropertyEntry, written and parsed
 * as "{[key value] [key value]}". The static helpers accept either the list itself or a Value,
 * whose owner is used instead. Keys given as String are turned into symbols by toSymbol and
 * matched against entry keys by identity, and the first match wins. putProp overwrites an existing
 * value in place or appends a new key at the tail; getRawProp and getProp read values back, and
 * getInt, getString and the other helpers add conversion on top.
 */
package app.layout;

import app.calc.Translator;
import app.editor2.EditorBlock;
import app.text.Log;

public final class PropertyList
  extends MathNode
{
  private PropertyEntry head;
  
  public PropertyList()
  {
    head = null;
  }
  
  public PropertyList(PropertyEntry firstEntry)
  {
    head = firstEntry;
  }
  
  /**
   * Property lists never compare equal, not even to themselves.
   */
  @Override
  public boolean isEqualTo(MathNode obj)
  {
    return false;
  }
  
  @Override
  public void appendText(char level, boolean inline, StringBuffer buf)
  {
    // An empty list prints "{}", and entries are separated by one space.
    buf.append('{');
    PropertyEntry entry = head;
    while (entry != null)
    {
      entry.appendText(level, inline, buf);
      if (entry.next != null) {
        buf.append(' ');
      }
      entry = entry.next;
    }
    buf.append('}');
  }
  
  // Unlinks the entries whose value is null.
  public static void removeNullEntries(MathNode Value)
  {
    if ((Value instanceof Value)) {
      Value = ((Value)Value).owner;
    }
    if (!(Value instanceof PropertyList)) {
      return;
    }
    // newTail is the last kept entry. A null entry after it is bypassed by pointing newTail.next
    // past it, and null entries before the first kept one drop out when head becomes newHead.
    // Example: values null, a, null, b leave a followed by b.
    PropertyEntry newHead = null;
    PropertyEntry newTail = null;
    PropertyEntry entry = ((PropertyList)Value).head;
    while (entry != null)
    {
      if (entry.value != null)
      {
        if (newHead == null) {
          newHead = entry;
        }
        newTail = entry;
      }
      else if (newTail != null)
      {
        newTail.next = entry.next;
      }
      entry = entry.next;
    }
    ((PropertyList)Value).head = newHead;
  }
  
  public static MathNode getKeys(MathNode Value)
  {
    if ((Value instanceof Value)) {
      Value = ((Value)Value).owner;
    }
    if (!(Value instanceof PropertyList)) {
      return null;
    }
    // Keys are collected in list order. The result is null for an empty list or for a node that is
    // not a property list.
    MathNode keyList = null;
    PropertyEntry entry = ((PropertyList)Value).head;
    while (entry != null)
    {
      keyList = Cell.append2(keyList, entry.key);
      entry = entry.next;
    }
    return keyList;
  }
  
  /**
   * Expects pointer[0] on '{' and stops just past '}'. Entries keep source order and duplicate
   * keys are all kept, though lookups only find the first. "{}" gives a list with no entries.
   */
  protected static MathNode parse(EditorBlock Caret_edition_analyseur, StringBuffer typeString, int[] pointer, boolean inKernel, String surroundingOperator)
    throws MetaException
  {
    int limit = typeString.length();
    PropertyEntry head = null;
    PropertyEntry tail = null;
    boolean closed = false;
    pointer[0] += 1;
    while (!closed)
    {
      LayoutBlock.skipSpaces(typeString, pointer);
      if (pointer[0] >= limit)
      {
        String before = typeString.substring(Math.max(pointer[0] - 15, 0), pointer[0]);
        throw new MetaException(new StringBuilder("lireObjetSIM : '[' ou '}' attendu apres '").append(before).append("' mais il n'y a rien").toString());
      }
      char nextCh = typeString.charAt(pointer[0]);
      if (nextCh == '}')
      {
        pointer[0] += 1;
        closed = true;
        continue;
      }
      else if (nextCh != '[')
      {
        String before = typeString.substring(Math.max(pointer[0] - 15, 0), pointer[0]);
        throw new MetaException("lireObjetSIM : '[' ou '}' attendu apres '" + before + "' mais '" + nextCh + "' trouve");
      }
      PropertyEntry newEntry = PropertyEntry.parse(Caret_edition_analyseur, typeString, pointer, inKernel, surroundingOperator);
      if (head == null) {
        head = newEntry;
      } else {
        tail.next = newEntry;
      }
      tail = newEntry;
    }
    return new PropertyList(head);
  }
  
  public static String getTranslatedText(MathNode Value, MathNode str)
  {
    // Reads through MathNode.getAttributeNode rather than getProp, and returns "" when nothing is
    // found.
    MathNode alo = MathNode.getAttributeNode(Value, str);
    if (alo == null) {
      return "";
    }
    return Translator.translateText(EditorBlock.getHomeInstance().getRootElement(), MathNode.toText(alo, '0', false));
  }
  
  public static int getInt(MathNode Value, Object str)
  {
    return getIntOr(Value, str, 0);
  }
  
  public static int getIntOr(MathNode Value, Object str, int def)
  {
    MathNode alo = getProp(Value, str);
    if (alo == null) {
      return def;
    }
    return CachedNumber.getSize(alo);
  }
  
  public static String getString(MathNode Value, Object str)
  {
    return MathNode.toTrimmedString(getProp(Value, str));
  }
  
  // Accepts a Symbol or a non-empty String as property key.
  public static MathNode toSymbol(String prefix, Object str, boolean isGetProp)
  {
    // A String key becomes Symbol.intern(text, false), and an empty String gives null. A null key
    // logs a warning only when isGetProp is false, other key types give null silently, and prefix
    // only labels the warning.
    MathNode result = null;
    if ((str instanceof Symbol)) {
      result = (Symbol)str;
    } else {
      if ((str instanceof String))
      {
        String text = (String)str;
        if (text.isEmpty()) {
          return null;
        }
        result = Symbol.intern(text, false);
      }
      else if ((str == null) && (!isGetProp))
      {
        Log.warn(String.valueOf(prefix) + ", la propriété n'est ni un symbole ni une string");
        return null;
      }
    }
    return result;
  }
  
  public static MathNode getProp(MathNode Value, Object str)
  {
    // A value that exists but is not a MathNode is logged and reported as null, the same as a
    // missing key; getRawProp returns such values unchanged.
    Object val = getRawProp(Value, str);
    if (val == null) {
      return null;
    }
    if ((val instanceof MathNode)) {
      return (MathNode) val;
    }
    MathNode sym = toSymbol("get_prop", str, false);
    Log.warn("get_prop, propriete " + sym + " : la valeur n'est pas un Alo");
    return null;
  }
  
  public static Object getRawProp(MathNode Value, Object str)
  {
    // Null also results from an unusable key, a null node, a node that is not a property list, or
    // a stored null value.
    MathNode sym = toSymbol("get_prop", str, false);
    if (sym == null) {
      return null;
    }
    if (Value == null) {
      return null;
    }
    if ((Value instanceof Value)) {
      Value = ((Value)Value).owner;
    }
    if (!(Value instanceof PropertyList)) {
      return null;
    }
    PropertyEntry entry = ((PropertyList)Value).head;
    while (entry != null)
    {
      if (entry.key == sym) {
        break;
      }
      entry = entry.next;
    }
    if (entry == null) {
      return null;
    }
    return entry.value;
  }
  
  public static void putInt(MathNode Value, int offset, Object str)
  {
    putNode(Value, CachedNumber.intern(offset), str);
  }
  
  public static void putNode(MathNode Value, MathNode b, Object str)
  {
    putProp(Value, b, str);
  }
  
  public static void putProp(MathNode Value, Object b, Object str)
  {
    MathNode sym = toSymbol("put_prop", str, false);
    if ((Value == null) || (sym == null)) {
      return;
    }
    MathNode alo = Value;
    if ((alo instanceof Value)) {
      alo = ((Value)alo).owner;
    }
    // alo is null only when Value is a Value without an owner, and a new list holding just this
    // entry is then linked to Value. A node that is neither a property list nor such a Value is
    // left untouched.
    if (alo == null)
    {
      Value.setLink(new PropertyList(new PropertyEntry(sym, b)));
    }
    else if ((alo instanceof PropertyList))
    {
      PropertyEntry oldent = ((PropertyList)alo).head;
      PropertyEntry entprec = null;
      while (oldent != null)
      {
        if (oldent.key == sym) {
          break;
        }
        entprec = oldent;
        oldent = oldent.next;
      }
      if (oldent == null)
      {
        // A new key goes after entprec, the last entry visited, so insertion order is kept; an
        // existing key keeps its position and only its value changes.
        if (entprec == null) {
          ((PropertyList)alo).head = new PropertyEntry(sym, b);
        } else {
          entprec.next = new PropertyEntry(sym, b);
        }
      }
      else {
        oldent.value = b;
      }
    }
  }
  
  public static void copyProp(MathNode Value, MathNode b, Object str)
  {
    // A missing value, or one that is not a MathNode, arrives as null and is still put into b
    // under the same key.
    Object propVal = getProp(Value, str);
    putProp(b, propVal, str);
  }
  
  public static void addToListProp(MathNode Value, MathNode b, Object str)
  {
    // A missing property starts a one-element list, an existing Cell is extended, and any other
    // value only logs a warning.
    MathNode assoc = getProp(Value, str);
    if (assoc == null) {
      putNode(Value, new Cell(b), str);
    } else if ((assoc instanceof Cell)) {
      Cell.append2(assoc, b);
    } else {
      Log.warn("ajouter_a_liste_prop, la valeur n'est pas une liste");
    }
  }
}
