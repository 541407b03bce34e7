/*
 * Rotates the advertisement shown in the editor, as a thread. run calls rotatePub, which fetches a
 * text list for the editor's short language, parses it and turns the entry at pubIndex into a
 * clickable image held in currentPub. getCurrentPub reads that shared value.
 */
package app.command;

import app.calc.AppConfig;
import app.editor2.EditorBlock;
import app.layout.CachedNumber;
import app.layout.Cell;
import app.layout.FormulaParser;
import app.layout.ImageElement;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathNode;
import app.layout.Negator;
import app.layout.StyleCodes;
import app.layout.Symbol;
import app.remote.ServerApi;
import app.text.StringUtils;

public class PubRotator extends Thread {

	private static MathNode currentPub = null;
	private static int pubIndex = 0;

	/**
	 * Editor whose language selects the advertisement folder.
	 */
	private EditorBlock frame;

	/** Returns the current advertisement image, an empty node when there is none. */
	public static MathNode getCurrentPub() {
		// A null ad, or any ad while AppConfig.isSynced is set, is replaced by the empty node, so
		// callers never receive null.
		if (currentPub == null || AppConfig.isSynced)
			currentPub = LayoutBlock.emptyNode;
		return currentPub;
	}

	@Override public void run() {
		try {
			// Read before rotating, so trial mode is also set when an ad was shown earlier but
			// this rotation fails.
			String lastPub = FormulaParser.toTrimmedText(currentPub);
			if (!rotatePub())
				currentPub = null;
			if (!lastPub.equals("") || currentPub != null)
				AppConfig.isTrialMode = true;
		} catch (Exception e) {
			// ignored: no advertisement
		}

		// Runs after the try block, so it also runs when rotation threw.
		AppConfig.isStudentMode = false;
	}

	public boolean rotatePub() {
		if (!AppConfig.profileDirectory.equals("https://publisher.example/"))
			return false;

		String shortLanguage = LinkOpener.getShortLanguage(frame);
		String str = ServerApi.fetchText(
			AppConfig.profileDirectory + "pub/" + shortLanguage + "/les_pubs.txt");
		str = str.trim();

		// Text that does not start with a parenthesis cannot be a list, so it is not parsed.
		if (!str.startsWith("("))
			return false;
		MathNode pubList = MathNode.parseDefault(str, true);
		int nbPubs = Cell.length(pubList);
		if (nbPubs == 0)
			return false;

		// Wraps around, e.g. with 3 entries an index of 3 shows entry 0, and the next call shows
		// entry 1.
		if (pubIndex >= nbPubs)
			pubIndex = 0; // start the list again
		MathNode pubDescr = Cell.nth(pubList, pubIndex);
		pubIndex++;

		// The entry's second element is the target that the click action loads; its first element
		// names the image file.
		Cell linkAction = new Cell(Cell.second(pubDescr), LabelKeys.labelWhiteButton, CachedNumber.sharedNodeA3);
		MathNode linkImg1 = Cell.cons(Symbol.of("chargerweb"), linkAction);

		currentPub = loadPubImage(shortLanguage+"/"+MathNode.toTrimmedString(Cell.car(pubDescr)), 100, linkImg1);
		currentPub=StyleCodes.centerAfterBold(currentPub);
		return true;
	}

	/**
	 * Downloads the advertisement image and builds its display node, with the
	 * given link action if any; an empty node on failure.
	 */
	private static MathNode loadPubImage(String boneLink, int mult, MathNode linkImg1) {
		try {
			ServerApi.getImage("pub", boneLink);
			// The image is read from the local copy that getImage has just fetched, not from the
			// server.
			String link2 = AppConfig.logFile + AppConfig.baseUrl + "pub" + AppConfig.baseUrl + StringUtils.normalizeSeparators(boneLink);
			MathNode pub = ImageElement.scaledImage(EditorBlock.homeInstance, link2, mult);
			if (linkImg1 != null)
				pub = Negator.scaleWithScript(pub,  linkImg1,  "", 100);
			return LayoutBlock.wrapWithLevel(pub, LayoutBlock.defaultPage, false);
		} catch (Exception ex) {
			return LayoutBlock.emptyNode;
		}
	}
}
