/*
 * Resolves named calculation settings for an editor document into MathNode values, and derives
 * int, string and boolean settings from them. Each lookup turns a key into a symbol and reads it
 * from the option node of the document root. When the symbol is a member of the shared lastValue
 * list, the document's next cursor node and a per-level map are tried first through combineValues,
 * with findValueDefault as the last fallback. Typed getters such as getSpacing and getSize wrap
 * evaluateInt with defaults that depend on AppConfig.isLoading.
 */
package app.calc;

import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.LabelKeys;
import app.layout.MathNode;
import app.layout.PropertyList;
import app.text.Log;

public class CalcResolver {
   /**
    * Shared static state read by evaluateValue; only symbols that Cell.memberCell finds in it go
    * through the cursor and level-map lookup.
    */
   public static MathNode lastValue = null;
   public static boolean debugEnabled = false;
   public static String explainKey = "expliquer_calcul";
   public static String duplicateKey = "dupliquer_calcul";
   public static String clickKey = "calcul_par_clic";

   public static int evaluateInt(EditorBlock page, Object prop, int defaultVal) {
      return evaluateIntWithFlag(page, prop, defaultVal, new boolean[1]);
   }

   /**
    * The flag is filled by evaluateValue, so callers learn whether the value came from the cursor
    * node; any result that is not a CachedNumber, null included, yields defaultValue.
    */
   public static int evaluateIntWithFlag(EditorBlock page, Object value, int defaultValue, boolean[] isValueBetween) {
      MathNode mathNode = evaluateValue(page, value, isValueBetween);
      return !(mathNode instanceof CachedNumber) ? defaultValue : CachedNumber.intValueOr(mathNode, defaultValue);
   }

   /**
    * Reads root's option node, then the entry for param once it is converted to a symbol; a null
    * root returns null and is logged only while debugEnabled is set.
    */
   public static MathNode applyParam(MathNode root, Object param) {
      if (root == null) {
         if (debugEnabled) {
            Log.logError("val_param_appli, ctxt_gen=null");
         }

         return null;
      } else {
         MathNode v1 = PropertyList.toSymbol("val_param_appli", param, false);
         if (v1 == null) {
            return null;
         } else {
            MathNode level2 = MathNode.getAttributeNode(root, (Object)LabelKeys.labelOption);
            level2 = MathNode.getAttributeNode(level2, (Object)v1);
            return level2;
         }
      }
   }

   /**
    * When v1 is itself the level key, the raw entry on root is returned. Otherwise the entry
    * counts only if it is set and not labelFree, or if v1 carries its own level map; in any other
    * case the result is null. Example: with root level mode 2, a map holding key 2 returns the
    * value after 2, and a map without it falls back to its labelDefault entry.
    */
   public static MathNode combineValues(MathNode root, MathNode v1) {
      MathNode level2 = MathNode.getAttributeNode(root, (Object)v1);
      if (v1 == LabelKeys.labelAlgLevelDyn) {
         return level2;
      } else {
         if (level2 != null && level2 != LabelKeys.labelFree || MathNode.getAttributeNode(v1, (Object)LabelKeys.labelAlgLevelDyn) != null) {
            MathNode mode = MathNode.getAttributeNode(root, (Object)LabelKeys.labelAlgLevelDyn);
            // An unset root level skips the map, and the plain entry is returned even when it is
            // labelFree.
            if (mode == CachedNumber.unsetValue) {
               return level2;
            }

            MathNode levelMap = MathNode.getAttributeNode(v1, (Object)LabelKeys.labelAlgLevelDyn);
            if (levelMap == null) {
               return level2;
            }

            MathNode levelValue = Cell.valueAfterKey(levelMap, mode);
            if (levelValue != null) {
               return levelValue;
            }

            levelValue = Cell.valueAfterKey(levelMap, LabelKeys.labelDefault);
            return levelValue;
         }

         level2 = null;
      }

      return level2;
   }

   public static MathNode findValueFor(EditorBlock target, Object choiceTypeNode) {
      return evaluateValue(target, choiceTypeNode, new boolean[1]);
   }

   /**
    * isGlobalValue is reset first and set true only when the answer comes from doc's next cursor
    * node. Symbols not in lastValue skip that path and read the document options directly, without
    * the findValueDefault fallback.
    */
   public static MathNode evaluateValue(EditorBlock doc, Object choiceTypeNode, boolean[] isGlobalValue) {
      MathNode localV1 = PropertyList.toSymbol("val_param_exe", choiceTypeNode, false);
      isGlobalValue[0] = false;
      if (localV1 == null) {
         return null;
      } else {
         MathNode v3 = MathNode.getAttributeNode(
            doc.getRootElement(), (Object)LabelKeys.labelOption
         );
         MathNode afterClick = Cell.memberCell(localV1, lastValue);
         if (afterClick == null) {
            return MathNode.getAttributeNode(v3, (Object)localV1);
         } else {
            isGlobalValue[0] = true;
            MathNode root = doc.getNextCursor();
            if (root != null) {
               MathNode nextValue = combineValues(root, localV1);
               if (nextValue != null) {
                  return nextValue;
               }
            }

            // Cleared again because the result now comes from the document options or from the
            // symbol's own defaults.
            isGlobalValue[0] = false;
            MathNode defaultValue = combineValues(v3, localV1);
            return defaultValue != null ? defaultValue : findValueDefault(localV1);
         }
      }
   }

   public static MathNode findValueDefault(MathNode local) {
      return findValue(local, false);
   }

   public static MathNode findValue(MathNode local, boolean isWipeMode) {
      MathNode v1 = MathNode.getAttributeNode(local, (Object)LabelKeys.labelDefault);
      // This condition reduces to one rule: a labelFree default is dropped unless isWipeMode is
      // set, so only wipe mode can return it from here.
      if (v1 != null && (v1 != LabelKeys.labelFree || !isWipeMode) && v1 == LabelKeys.labelFree) {
         v1 = null;
      }

      if (v1 == null) {
         MathNode level0 = MathNode.getAttributeNode(local, (Object)LabelKeys.labelChoiceType);
         level0 = WidgetTemplates.wrapWidget(level0);
         level0 = MathNode.getAttributeNode(level0, (Object)LabelKeys.labelValue);
         // Without a list of allowed values there is nothing to scan, so null is returned.
         if (!(level0 instanceof Cell)) {
            return null;
         }

         // Keeps the last value that is not labelFree, while in wipe mode the first labelFree met
         // is returned at once. Example: values (a, labelFree, b) give b, or labelFree in wipe
         // mode.
         for(v1 = null; level0 != null; level0 = Cell.cdr(level0)) {
            MathNode v = Cell.car(level0);
            if (v == LabelKeys.labelFree && isWipeMode) {
               return v;
            }

            if (v != LabelKeys.labelFree) {
               v1 = v;
            }
         }
      }

      return v1;
   }

   // "A" reads from contextNode, "D" from cursorNode, anything else tries cursorNode then contextNode
   public static MathNode resolveByDirection(EditorBlock target, MathNode contextNode, MathNode cursorNode, String direction, MathNode local) {
      // level0 holds the allowed values of the choice-type widget and is used below to validate
      // what was found.
      MathNode level0 = MathNode.getAttributeNode(local, (Object)LabelKeys.labelChoiceType);
      level0 = WidgetTemplates.wrapWidget(level0);
      level0 = MathNode.getAttributeNode(level0, (Object)LabelKeys.labelValue);
      MathNode v1 = null;
      if (direction.equals("A")) {
         v1 = MathNode.getAttributeNode(contextNode, (Object)local);
      } else if (direction.equals("D")) {
         v1 = MathNode.getAttributeNode(cursorNode, (Object)local);
      } else {
         v1 = MathNode.getAttributeNode(cursorNode, (Object)local);
         if (v1 == null || v1 == LabelKeys.labelFree) {
            v1 = MathNode.getAttributeNode(contextNode, (Object)local);
         }
      }

      // A missing value, or one that is not among the allowed values, falls back to the symbol's
      // defaults; direction "D" turns on wipe mode, so labelFree may be returned.
      if (v1 == null || Cell.memberCell(v1, level0) == null) {
         v1 = findValue(local, direction.equals("D"));
      }

      return v1;
   }

   public static String evaluateString(EditorBlock page, Object key) {
      MathNode mathNode = evaluateValue(page, key, new boolean[1]);
      return MathNode.toTrimmedString(mathNode);
   }

   public static boolean isActive(EditorBlock target, Object choiceTypeNode) {
      MathNode mathNode = evaluateValue(target, choiceTypeNode, new boolean[1]);
      // Compared by identity, so only the labelTrue or labelYes nodes themselves count as active.
      return mathNode == LabelKeys.labelTrue || mathNode == LabelKeys.labelYes;
   }

   public static boolean matchesString(EditorBlock doc, Object localV1, String matchString) {
      String result = MathNode.toTrimmedString(evaluateValue(doc, localV1, new boolean[1]));
      return matchString.equals(result);
   }

   public static boolean hasSpacing(EditorBlock page) {
      return getSpacing(page) >= 0;
   }

   public static boolean isNone(EditorBlock page) {
      return getSpacing(page) == 0;
   }

   /**
    * While loading, the default is -1, which makes hasSpacing false and getClickMode 0 unless the
    * document sets a value; otherwise it is 3.
    */
   public static int defaultOffset() {
      return !AppConfig.isLoading ? 3 : -1;
   }

   public static int getSpacing(EditorBlock doc) {
      return evaluateInt(doc, LabelKeys.labelAlgLevelDyn, defaultOffset());
   }

   /**
    * 5 while AppConfig.isLoading is set, 9 otherwise.
    */
   public static int defaultSize() {
      return AppConfig.isLoading ? 5 : 9;
   }

   public static int getSize(EditorBlock page) {
      return evaluateInt(page, LabelKeys.labelCalcNum, defaultSize());
   }

   public static int getClickMode(EditorBlock page) {
      return !hasSpacing(page) ? 0 : evaluateInt(page, clickKey, 0);
   }

   public static int getLimit(EditorBlock target) {
      return evaluateInt(target, LabelKeys.labelExpansion, 3);
   }
}
