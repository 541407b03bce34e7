package app.export;

import app.calc.AppConfig;
import app.calc.Translator;
import app.editor2.EditorBlock;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.text.Dialogs;
import app.text.StringUtils;

/**
 * Traitement du texte des documents EPS8 (en-tete, dechiffrement, balises
 * math et images) et bascule de mode reel/complexe.
 */
public class DocumentExporter
{
    /**
     * <p>Prepare le texte d'un document : extrait l'en-tete, dechiffre le
     * contenu selon l'attribut {@code encrypt}, lit le mode du document et,
     * si demande, vide le texte.</p>
     *
     * @param editor editeur appelant (champ {@code rootElement} lu).
     * @param careExposant {@code true} pour remettre le mode du document a
     *   {@code write} dans le texte.
     * @param texteSource texte du document ; modifie sur place (en-tete
     *   extrait, contenu dechiffre, mode eventuellement reinitialise, texte
     *   eventuellement vide).
     * @param videFichier {@code true} pour vider le texte, sauf si le document
     *   est de type 'E' en mode {@code write} ou si {@code doc} est vide.
     * @param doc racine du document courant
     *   (voir {@link LayoutBlock#isEmptyNode2}).
     * @return l'en-tete du document suivi d'un espace et de l'en-tete
     *   interne lu apres dechiffrement.
     */
    public static String exportSource(
            EditorBlock editor,
            boolean careExposant,
            StringBuffer texteSource,
            boolean videFichier,
            MathNode doc)
    {
        // The encoding type is read before any header is extracted, because extractHeader deletes
        // everything ahead of the header from the buffer.
        char type = MathNode.detectEncodingType(texteSource);
        String entete = extractHeader(texteSource);
        String modeDoc = "";
        String mode = "write";
        if (!entete.isEmpty())
        {
            String cipherS = StringUtils.getAttributeValue(entete, ' ', "encrypt");
            // An absent or empty encrypt attribute gives cipher '0'.
            char cipher = cipherS.isEmpty() ? '0' : cipherS.charAt(0);
            // Only the text before the first image marker is deciphered, and the buffer from the
            // marker on is left as is. With no marker, the whole text is deciphered.
            int len = texteSource.indexOf(ImageElement.IMAGE_MARKER);
            if (len < 0) {len = texteSource.length();}
            MathNode.applyCipherRange(cipher, texteSource, 0, len);
            // The inner header must be read after applyCipherRange because it is taken from the
            // deciphered text. This call also drops everything before that header.
            modeDoc = extractHeader(texteSource);
            // The mode attribute is only honoured for type 'E' documents; every other type stays
            // in "write" mode.
            if (type == 'E')
            {
                mode = StringUtils.getAttributeValue(modeDoc, ' ', "mode");
            }
            if (mode.isEmpty())
            {
                mode = "write";
            }
            // Rewrites the first "mode=<value>" in the text to "mode=write". Nothing changes when
            // the mode already is write or no inner header was found.
            if (careExposant && !modeDoc.isEmpty() && !mode.equals("write"))
            {
                int p = texteSource.indexOf("mode=" + mode);
                if (p >= 0)
                {
                    // The offset 5 is the length of "mode=". For example, "mode=read" loses its 4
                    // value characters at p + 5 and gets "write" there.
                    texteSource.delete(p + 5, p + 5 + mode.length());
                    texteSource.insert(p + 5, "write");
                }
            }
        }
        // The space is always added, so an empty inner header yields the outer header followed by
        // one space.
        entete = entete + ' ' + modeDoc;
        if (!videFichier)
        {
            return entete;
        }
        // The text is kept for a type 'E' document in write mode, or when doc is empty per
        // isEmptyNode2, even if videFichier is true.
        if ((type == 'E' && mode.equals("write")) ||
            LayoutBlock.isEmptyNode2(doc))
        {
            return entete;
        }
        // From here on the buffer is empty and AppConfig.lastPath holds the translated
        // "coller_sur_doc_vide" text.
        texteSource.setLength(0);
        String language = Translator.translateText(editor.rootElement, "coller_sur_doc_vide");
        AppConfig.lastPath = language;
        return entete;
    }

    /**
     * <p>Lit l'en-tete ({@code <Eps8Doc ...?>}, {@code <Eps8Doc-1}
     * ou {@code <Eps8Corps-1}) et retire du texte source ce qui le precede.</p>
     *
     * @param texteSource texte du document, modifie sur place.
     * @return l'en-tete extrait, ou {@code ""} s'il n'y en a pas.
     */
    private static String extractHeader(StringBuffer texteSource)
    {
        String entete = "";
        int doc = 0;
        MathNode bloc = MathNode.parseAnyTag(texteSource);
        if (bloc != null)
        {
            // deb is the tag start, and the closing "?>" is searched from deb plus the tag's
            // second value. The header excludes "?>", and the text is cut just after it.
            int deb = Cell.carInt(bloc);
            int fin = texteSource.indexOf("?>", deb + Cell.secondInt(bloc));
            entete = texteSource.substring(deb, fin);
            doc = fin + "?>".length();
        }
        else
        {
            String marqueur = "<Eps8Doc-1";
            doc = texteSource.indexOf(marqueur);
            if (doc >= 0)
            {
                // For the "-1" markers the header ends before the next '>'. The cut is made at the
                // marker itself, so the marker and the header stay in the text.
                int fin = texteSource.indexOf(">", doc + marqueur.length());
                entete = texteSource.substring(doc, fin);
            }
            else
            {
                marqueur = "<Eps8Corps-1";
                doc = texteSource.indexOf(marqueur);
                if (doc >= 0)
                {
                    int fin = texteSource.indexOf(">", doc + marqueur.length());
                    entete = texteSource.substring(doc, fin);
                }
            }
        }
        // doc is negative only when neither marker was found; the buffer is then untouched and ""
        // is returned.
        if (doc >= 0)
        {
            texteSource.delete(0, doc);
            // After the cut, leading characters up to and including space are removed, which
            // covers whitespace and control characters.
            while (texteSource.length()>0 && texteSource.charAt(0)<=' ')
            {
                texteSource.delete(0, 1);
            }
            return entete;
        }
        return "";
    }

    /**
     * <p>Remplace, dans une portion de texte, chaque accent grave
     * {@code `} hors guillemets et hors sequences d'echappement par
     * {@code <math>} puis {@code </math>} en alternance, puis developpe les
     * balises {@code {image nom}} si {@code doc} est fourni.</p>
     *
     * @param sb texte a modifier sur place.
     * @param doc racine du document courant, lue par
     *   {@link #expandImageTags} seulement.
     * @param debut offset a partir duquel travailler.
     * @param fin offset (exclu) jusqu'auquel travailler.
     * @return la nouvelle valeur de {@code fin}, corrigee des deplacements
     *   induits par les remplacements.
     */
    public static int convertMathDelimiters(StringBuffer sb, MathNode doc, int debut, int fin)
    {
        int i = debut;
        boolean entreGuillemets = false;
        boolean ouvert = false;
        String nomCode = "~005c";

        while (i < fin)
        {
            String motCle = null;
            char courant = sb.charAt(i);
            // A backslash skips itself and the next character, so an escaped backtick or quote is
            // left alone.
            if (courant == '\\')
            {
                // caractere echappe
                i += 2;
                continue;
            }

            // "~005c" matches in any case. After it, either a second five-character sequence
            // starting with '~' or a single character is skipped.
            if (StringUtils.startsWithAtIgnoreCase(nomCode, sb, i))
            {// sequence d'echappement ~005c
                i += 5;
                if (i < sb.length() && sb.charAt(i)=='~')
                {
                    i += 5;
                }
                else
                {
                    i ++;
                }
                continue;
            }

            // Backticks between double quotes are not converted; each quote toggles this state.
            if (courant == '\"')
            {// debut ou fin de chaine entre guillemets
                entreGuillemets = !entreGuillemets;
                i++;
                continue;
            }

            if (entreGuillemets)
            {
                i ++;
                continue;
            }

            if (courant == '`')
            {
                // Backticks alternate between opening and closing, so an odd count leaves the last
                // <math> unclosed.
                motCle = ouvert ? "</math>" : "<math>";
                ouvert = !ouvert;
            }

            if (motCle != null)
            {
                sb.deleteCharAt(i);
                sb.insert(i, motCle);
                // One character becomes the tag, so the text grows by length minus 1: 5 for
                // "<math>" and 6 for "</math>". i lands on the tag's last character, which the
                // next pass steps over. fin is shifted the same way so the range still ends on the
                // same text.
                i += motCle.length()-1;
                fin += motCle.length()-1;
                continue;
            }
            i ++;
        }
        // Image tags are expanded after the delimiters, within the already shifted range.
        if (doc != null)
        {
            fin = expandImageTags(sb, doc, debut, fin);
        }
        return fin;
    }

    /**
     * Remplace, a partir de {@code debut}, le nom de chaque balise
     * <code>{image <i>nom</i>}</code> par la source de l'image de ce nom
     * trouvee dans {@code doc}. Des espaces sont admis avant et apres le nom.
     *
     * @param doc racine du document courant (contient la liste d'images).
     * @param sb texte a modifier sur place.
     * @param debut offset a partir duquel travailler.
     * @param fin offset (exclu) jusqu'auquel travailler.
     * @return la nouvelle valeur de {@code fin}.
     */
    private static int expandImageTags(StringBuffer sb, MathNode doc, int debut, int fin)
    {
        int pos = debut;
        String marqueur = "{image ";
        while (true)
        {
            int deb = sb.indexOf(marqueur, pos);
            if (deb < 0)
            {
                break;
            }
            pos = deb + marqueur.length();
            while (pos < fin && sb.charAt(pos) == ' ') {pos++;}
            // A tag followed only by spaces up to fin ends the scan.
            if (pos == fin)
            {
                break;
            }
            int p2 = pos;
            // The name runs up to the first '}' or space, and spaces are allowed between the name
            // and '}'.
            while (p2 < fin && sb.charAt(p2) != '}' && sb.charAt(p2) != ' ') {p2++;}
            int p3 = p2;
            while (p3 < fin && sb.charAt(p3) == ' ') {p3++;}
            if (p3 == fin) {break;}
            // Anything other than '}' after the name makes the tag invalid, and the search resumes
            // from that character.
            if (sb.charAt(p3)!='}')
            {
                pos = p3; // on a une balise non valable
                continue;
            }
            String nom = sb.substring(pos, p2);
            String valeur = findImageSource(doc, nom);
            // An unknown name leaves the tag unchanged.
            if (valeur != null)
            {
                sb.delete(pos, p2);
                sb.insert(pos, valeur);
                // Example: a 4-character name replaced by a 20-character source grows fin by 16.
                fin += -(p2-pos)+valeur.length();
                pos += valeur.length();
            }
        }
        return fin;
    }

    /** Cherche dans la liste d'images d'un document la source d'une image
     * nommee {@code key}. @return la source, ou {@code null} si non trouvee.   */
    private static String findImageSource(MathNode doc, String key)
    {
        // doc is walked as a list of pairs, each holding an image name and then its source; names
        // are compared as text.
        MathNode l = doc;
        while (l != null)
        {
            MathNode e = Cell.car(l);
            String s1 = MathNode.toTextOrEmpty(Cell.car(e), '0', false);
            if (key.equals(s1))
            {
                return MathNode.toTextOrEmpty(Cell.second(e), '0', false);
            }
            l = Cell.cdr(l);
        }
        return null;
    }

    /**
     * <p>Bascule le document entre mode reel ({@link FormulaParser#useDefaultMode()})
     * et mode complexe ({@link FormulaParser#useIntegerMode()}, i<strong>²</strong>=-1),
     * recalcule {@code current}, et ne montre le message de statut que si
     * {@code montreMsg} ou si {@code viewer} lors du passage en mode complexe.</p>
     *
     * @param editor editeur appelant (champs {@code current} et
     *   {@code rootElement} lus, {@code confirmed} et {@code current}
     *   modifies).
     * @param complexe {@code true} pour passer en mode complexe.
     * @param montreMsg {@code true} pour forcer l'affichage du message.
     * @param viewer {@code true} pour afficher le message lors du passage
     *   en mode complexe.
     */
    public static void applyMode(EditorBlock editor, boolean complexe, boolean montreMsg, boolean viewer)
    {
        // hasActiveChar reports complex mode. When it already matches, the method returns before
        // montreMsg is checked, so no message is shown.
        if (FormulaParser.hasActiveChar() == complexe)
        {
            // Deja dans le bon mode, rien a faire
            return;
        }
        // confirmed mirrors the complex flag.
        editor.confirmed = complexe;
        if (complexe)
        {
            FormulaParser.useIntegerMode();
        }
        else
        {
            FormulaParser.useDefaultMode();
        }
        // The current expression is simplified after the switch, so it is rewritten under the new
        // mode.
        if (editor.current != null)
        {
            editor.current = FormulaParser.simplify(editor.current);
        }
        if (montreMsg || (viewer && complexe))
        {
            showDomainStatus(editor.rootElement);
        }
    }

    /**
     * <p>Affiche un message indiquant le domaine de calcul actuel (reels ou
     * complexes), sauf si {@link AppConfig#isEncrypted}.</p>
     *
     * @param doc racine du document courant (passee a
     *   {@link Dialogs#showMessage}).
     */
    public static void showDomainStatus(MathNode doc)
    {
        // Nothing is shown while AppConfig.isEncrypted is set.
        if (AppConfig.isEncrypted)
        {
            return;
        }
        String domaine = Translator.translate("domaine_calcul") + " : ";
        String msg;
        // The message reflects the mode active at call time, so applyMode calls this only after
        // switching.
        if (FormulaParser.hasActiveChar())
        {
            msg = domaine + Translator.translate("nombres_complexes") + ",  i\u00b2=-1";
        }
        else
        {
            msg = domaine + Translator.translate("nombres_reels");
        }
        Dialogs.showMessage(doc, msg);
    }
}
