/*
 * Cuts the editor's current layout tree into pages that fit the printable height and prints them
 * through the Java print API, serving as both Pageable and Printable of a Book. printDocument
 * scales the line height, turns on compact mode, shows the page and print dialogs, and calls
 * applyPageFormat, which lays the tree out to the printable width, paginates it and hands the
 * pages to the shared PrinterJob. paginate repeatedly calls splitNested, which keeps the children
 * that end above pageHeight and splits the first one that does not; the remainder becomes the next
 * page. The editor's line height and tree are restored after printing.
 */
package app.command;

import app.calc.AppConfig;
import app.editor2.EditorBlock;
import app.layout.StyleCodes;
import app.layout.Cell;
import app.layout.CursorMovement;
import app.layout.FormulaParser;
import app.layout.LabelKeys;
import app.layout.LayoutBlock;
import app.layout.MathUtils;
import app.layout.MathNode;
import app.render.ExpressionRenderer;

import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

//****************************************************************************
//impression de page,
public class PagePrinter implements Pageable, Printable {

	public EditorBlock docImpr = null;
	/**
	 * List with one entry per page, filled by paginate and read by print and getNumberOfPages.
	 */
	private MathNode pages = null; // chaque cellule est le debut d'une page
	/**
	 * True until something has been placed on the current page; it lets a box too tall for any
	 * page go on a page by itself.
	 */
	private boolean premiereBoite = true;
	/**
	 * The job and page format are static, so a later print starts from the format chosen last
	 * time.
	 */
	private static PrinterJob job = null;
	private static PageFormat pf = null;
	/**
	 * Trimmed from each side of the imageable area, both for layout and for drawing.
	 */
	private static int margin = 2;
	private int pageHeight;
	private int lhDefaut;
	private static int printCount = 0;

	/**
	 * Returns 65 whichever way isPremium is set; the value goes to StyleCodes.scaleBy with the
	 * editor's line height.
	 */
	private static int defaultOffset() {
		if (AppConfig.isPremium)
			return 65;

		if (AppConfig.isPremium)
			return 65;
		else
			return 65;
	}

	public PagePrinter(EditorBlock ed) {
		docImpr = ed;
	}

	//*************************************************************
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		// The index is raised here and lowered again at Cell.nth, so job page N draws
		// Cell.nth(pages, N); returning 0 always reports the page as existing, and the Book's page
		// count stops the job.
		pageIndex++;
		int imx = (int) pf.getImageableX();
		int imy = (int) pf.getImageableY();
		int imw = (int) pf.getImageableWidth();
		int imh = (int) pf.getImageableHeight();

		// Example: imageable x 72 and width 451 give imx 74, imw 447 and a right bound of 521.
		imx += margin;
		imy += margin;
		imw -= 2 * margin;
		imh -= 2 * margin;
		ExpressionRenderer.draw(g, Cell.nth(pages, pageIndex - 1), imx, imy, lhDefaut, imw + imx, imh + imy);
		return 0;
	}

	//*************************************************************
	@Override
	public int getNumberOfPages() {
		return Cell.length(pages);
	}

	//*************************************************************
	@Override
	public PageFormat getPageFormat(int pageIndex) {
		return new PageFormat();
	}

	//*************************************************************
	@Override
	public Printable getPrintable(int pageIndex) {
		return this;
	}

	//**************************************************************************
	//decoupage d'une boite
	private MathNode splitBoxes(MathNode exp, int offsety) {
		MathNode sous1 = null;
		MathNode sous2 = null;

		int posf = 0;
		int nf = FormulaParser.getChildCount(exp);

		// ptpos walks the list from getSubscript and ptinit the list from getParent in step; the
		// second integer of each ptpos entry is the child's vertical offset.
		MathNode ptpos = exp.getSubscript();
		MathNode ptinit = exp.getParent();
		MathNode nx = null;

		int scriptOffset = StyleCodes.mulDiv(lhDefaut, exp.getPriority(), 6);
		int i1;
		int defy;

		while (ptpos != null) {
			nx = Cell.car(ptpos);
			MathNode top = Cell.car(ptinit);
			MathNode newboite = new Cell(top);
			i1 = posf;

			defy = offsety + Cell.secondInt(nx);
			if (top instanceof MathUtils)
				defy += scriptOffset;
			int defyf = defy + top.getOffset(lhDefaut);

			// Consecutive children that CursorMovement.isAligned reports aligned with index posf
			// form one line, and defyf keeps the lowest bottom among them.
			while ((i1 + 1 < nf) && (CursorMovement.isAligned(exp, posf, i1 + 1))) {
				ptpos = Cell.cdr(ptpos);
				nx = Cell.car(ptpos);
				ptinit = Cell.cdr(ptinit);
				top = Cell.car(ptinit);
				newboite = Cell.append2(newboite, top);
				i1++;
				defy = offsety + Cell.secondInt(nx);

				if (top instanceof MathUtils)
					defy += scriptOffset;
				defyf = Math.max(defyf, defy + top.getOffset(lhDefaut));
			}
			ptpos = Cell.cdr(ptpos);
			ptinit = Cell.cdr(ptinit);

			// A line is kept only if its bottom lies above pageHeight; posf then moves past the
			// grouped children.
			if (defyf < pageHeight) {
				sous1 = Cell.concatInPlace(sous1, newboite);
				posf = i1 + 1;
				premiereBoite = false;
			} else {
				ptpos = null; // arret

				// on va couper la boite causant le probleme !
				if (premiereBoite) {
					// la boite etait trop haute a elle toute seule! :(
					sous1 = newboite;
					sous2 = ptinit; // reste d'elements de la boite
					premiereBoite = false;
				} else {
					// sous2 = concat boite + reste
					sous2 = Cell.concatCopies(newboite, ptinit);
				}
				break;
			}
		}

		if (sous1 == null)
			sous1 = null;
		else
			sous1 = FormulaParser.replaceChildren(exp, sous1);

		if (sous2 == null)
			sous2 = null;
		else
			sous2 = FormulaParser.replaceChildren(exp, sous2);
		// Pair of (part for this page, remainder); either may be null, and each is a copy of exp
		// with replaced children.
		return new Cell(sous1, sous2);
	}

	//------------------------------
	//decoupage d'un bloc 
	private MathNode splitNested(MathNode exp, int offsety) {
		MathNode construit1 = null;
		MathNode ptpos = exp.getSubscript();
		MathNode ptinit = exp.getParent();
		MathNode nx = null;
		MathNode top;
		MathNode newboite;
		MathNode reste2 = null;
		int defy;
		MathNode splite;
		MathNode reste2t;

		while (ptpos != null) {
			nx = Cell.car(ptpos);
			ptpos = Cell.cdr(ptpos);
			top = Cell.car(ptinit);
			ptinit = Cell.cdr(ptinit);
			defy = Cell.secondInt(nx);
			// Example: children A, B, C where B crosses the bottom give this page A plus B's upper
			// part, and the remainder (B's rest, C).
			if (defy + top.getOffset(lhDefaut) < pageHeight) {
				// la boite top tient dans la page
				construit1 = Cell.append2(construit1, top);
				premiereBoite = false;
			} else {
				// on decoupe la boite et on arrete 
				if (top.getLeft() == LabelKeys.labelParagraph) {
					splite = splitBoxes(top, offsety + defy);
				} else {
					splite = splitNested(top, offsety + defy);
				}

				newboite = Cell.car(splite);
				if (newboite != null) {
					construit1 = Cell.append2(construit1, newboite);
					premiereBoite = false;
				} // sinon on a juste cree une page vide

				//creation de la suite de boites pour page 2
				reste2 = ptinit;
				reste2t = Cell.second(splite);
				if (reste2t != null)
					reste2 = Cell.cons(reste2t, reste2);

				break; // on arrete d'essayer de creer la page 1
			}
		}

		if (construit1 == null)
			construit1 = null;
		else
			construit1 = FormulaParser.replaceChildren(exp, construit1);

		if (reste2 == null)
			reste2 = null;
		else
			reste2 = FormulaParser.replaceChildren(exp, reste2);
		return new Cell(construit1, reste2);
	}

	private static MathNode wrapOverflow(MathNode exp, int nbc, int prof) {
		// Non-block nodes and paragraphs return null, meaning nothing was rewritten.
		if (!(exp instanceof LayoutBlock) || (exp.getLeft() == LabelKeys.labelParagraph))
			return null;

		MathNode p1;
		if (exp.getLeft() == LabelKeys.labelSection) {
			p1 = Cell.copy(exp.getParent());

			//on saute d'abord les operateurs en tete
			while ((AppConfig.isGridVisible) && (p1 != null)
					&& (MathUtils.isDelimiterOperator(Cell.car(p1)))) {
				p1 = Cell.cdr(p1);
			}

			// Once the counter reaches AppConfig.rowCount, the section's children, after dropping
			// leading delimiter operators when the grid is visible, are prefixed with a parsed
			// default-width element and a centered paragraph showing nbc.
			if (nbc >= AppConfig.rowCount) {
				p1 = Cell.cons(LayoutBlock.parseDefaultWidth(exp.getRight(), ""), p1);

				// paragraphe centre portant le numero, colle au debut de p1
				return FormulaParser.replaceChildren(exp, Cell.cons(MathNode.parseParagraph(null,
						"<Eps8Par-1 style=\"%align:center;> \"" + nbc + " \" </Eps8Par-1>",
						false, true, "telQuel", exp.getRight()), p1));
			}
		}

		// Otherwise the rewrite is attempted on the first child; a non-null result replaces that
		// child in a copied child list.
		p1 = wrapOverflow(FormulaParser.getFirstChild(exp), nbc, prof + 1);

		if (p1 == null) {
			// At depth 1 an unchanged tree comes back as exp itself, so paginate still gets a
			// tree; deeper levels use null for "unchanged".
			if (prof == 1)
				return exp;
			else
				return null;
		} else {
			MathNode nx = Cell.copy(exp.getParent());
			exp = FormulaParser.replaceChildren(exp, Cell.setCar(nx, p1));
			return exp;
		}
	}

	//**************************************************************************
	//pour trouver le premier element sur chaque page

	private void paginate(MathNode exp) {
		MathNode execont;
		MathNode q1, q2;
		// The first page is wrapped with columnCount and each later remainder with the next
		// number.
		int nbcont = AppConfig.columnCount + 1;
		q1 = wrapOverflow(exp, AppConfig.columnCount, 1);
		pages = null;
		execont = q1;

		while (execont != null) {
			try {
				premiereBoite = true;
				q1 = splitNested(execont, 0); // c est le site important !!!
				q2 = Cell.car(q1);
				execont = Cell.second(q1);
				if (execont != null)
					execont = wrapOverflow(execont, nbcont, 1);

				nbcont++;
				if (!(q2 == null)) {
					pages = Cell.append2(pages, q2); // rajoute une page !
				} else if (execont != null) {
					System.out.println("Erreur page vide quand pas fini " + (1 + Cell.length(pages)));
					execont = null;
				}
			} catch (Exception ew) {
				System.out.println("Erreur pendant decoupage page " + (1 + Cell.length(pages)));
				execont = null;
			}
		}
	}

	//*************************************************************
	public void applyPageFormat(PageFormat pf) {
		// The layout must run before paginate because splitting reads the offsets it computes.
		pageHeight = (int) pf.getImageableHeight() - 2 * margin;
		docImpr.current = LayoutBlock.prepareDisplay(docImpr.current, (int) pf.getImageableWidth() - 2 * margin,
				lhDefaut);
		paginate(docImpr.current);
		Book book = new Book();
		book.append(this, pf, getNumberOfPages());
		job.setPageable(book);
	}

	//*************************************************************
	private boolean sameFormat(PageFormat p1, PageFormat p2) {
		if ((p1.getHeight() == p2.getHeight()) && (p1.getWidth() == p2.getWidth())
				&& (p1.getOrientation() == p2.getOrientation()) && (p1.getImageableHeight() == p2.getImageableHeight())
				&& (p1.getImageableWidth() == p2.getImageableWidth())
				&& (p1.getImageableX() == p2.getImageableX())
				&& (p1.getImageableY() == p2.getImageableY())) {
			return true;
		}
		return false;
	}

	//*************************************************************
	public void printDocument() {
		int anciennelh = docImpr.lineHeight;
		MathNode tmp = docImpr.current;

		// The old line height and tree are saved first and restored at the end, since printing
		// rescales and relays out the live editor.
		docImpr.lineHeight = StyleCodes.scaleBy(defaultOffset(), docImpr.lineHeight);
		lhDefaut = docImpr.lineHeight;
		AppConfig.isCompactMode = true;

		try {
			// Created once and reused across all instances.
			if (job == null) {
				job = PrinterJob.getPrinterJob();
				pf = job.defaultPage();
			}
			
			job.setCopies(1);
			pf = job.pageDialog(pf);
			// Pagination happens here, before the print dialog, so it is done even if printing is
			// then cancelled.
			applyPageFormat(pf);
			if (job.printDialog()) {
				// validatePage may adjust the format to the printer; only a differing result
				// triggers a new layout.
				PageFormat pf2 = job.validatePage(pf);
				if (!sameFormat(pf2, pf)) {
					pf = pf2;
					applyPageFormat(pf);
				}
				job.print();
			}
		} catch (Exception ew) {
			JOptionPane.showMessageDialog(new JFrame(), "ERREUR pendant l'impression", "MathEditor",
					JOptionPane.ERROR_MESSAGE);
		}
		
		AppConfig.isCompactMode = false;
		docImpr.lineHeight = anciennelh;
		docImpr.current = tmp;
	}

}
