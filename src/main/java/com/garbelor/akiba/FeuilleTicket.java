/*
 * Lays out a receipt text as a one-page PDF for Android printing. onLayout stores the chosen print
 * attributes and reports an unknown page count. onWrite then builds a PrintedPdfDocument from
 * those stored attributes, so it relies on onLayout having run first. The font is scaled so that a
 * row of signesParLigne characters fills the column, and lines that run past the bottom margin are
 * dropped.
 */
package com.garbelor.akiba;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileOutputStream;

/**
 * Met en page un reçu en PDF pour l'impression du système : le texte
 * transmis est tracé ligne par ligne en police à chasse fixe, sur une
 * seule page.
 */
final class FeuilleTicket extends PrintDocumentAdapter {

    private final Context contexte;
    private final String texte;
    private final int signesParLigne;
    private PrintAttributes attributs;

    FeuilleTicket(Context contexte, String texte, int signesParLigne) {
        this.contexte = contexte;
        this.texte = texte;
        // A zero or negative width falls back to 32 characters per line, which also keeps the
        // measuring row in onWrite from being empty.
        this.signesParLigne = signesParLigne <= 0 ? 32 : signesParLigne;
    }

    @Override
    public void onLayout(PrintAttributes ancien, PrintAttributes nouveau,
                         CancellationSignal signal, LayoutResultCallback retour,
                         Bundle metas) {
        // The attributes are stored before the cancel check because onWrite reads them to size the
        // PDF page.
        attributs = nouveau;
        if (signal != null && signal.isCanceled()) {
            retour.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("recu-akiba.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
        // The second argument reports whether the attributes changed, so the print system can skip
        // rewriting when they are identical.
        retour.onLayoutFinished(info, !nouveau.equals(ancien));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal signal, WriteResultCallback retour) {
        PrintedPdfDocument document = new PrintedPdfDocument(contexte, attributs);
        try {
            PdfDocument.Page page = document.startPage(0);
            int largeur = page.getInfo().getPageWidth();
            int hauteur = page.getInfo().getPageHeight();
            // The margin is 4% of the page width on each side: a 200-point page gives 8-point
            // margins and a 184-point column.
            float marge = largeur * 0.04f;
            float colonne = largeur - 2 * marge;

            // Taille de police calée pour que signesParLigne caractères remplissent la colonne
            Paint encre = new Paint();
            encre.setTypeface(Typeface.MONOSPACE);
            encre.setAntiAlias(true);
            encre.setTextSize(10);
            StringBuilder trame = new StringBuilder();
            for (int i = 0; i < signesParLigne; i++) {
                trame.append('M');
            }
            float largeurTrame = encre.measureText(trame.toString());
            if (largeurTrame > 0) {
                // Text size scales linearly with measured width: if 32 'M' measure 160 at size 10,
                // a 184 column gives size 11.5.
                encre.setTextSize(10 * colonne / largeurTrame);
            }

            float pas = encre.getTextSize() * 1.25f;
            float y = marge + pas;
            // The -1 limit keeps trailing empty strings, so blank lines at the end still move y
            // down.
            for (String ligne : texte.split("\n", -1)) {
                if (y > hauteur - marge) {
                    break;
                }
                // A line is bold if it starts with '*', or if it equals its uppercase form and its
                // trimmed length exceeds 2, which also matches lines with no letters, such as
                // "----".
                boolean titre = ligne.startsWith("*")
                        || (ligne.equals(ligne.toUpperCase())
                        && ligne.trim().length() > 2);
                encre.setFakeBoldText(titre);
                page.getCanvas().drawText(ligne, marge, y, encre);
                y += pas;
            }
            document.finishPage(page);

            // Cancellation is checked only after the page is drawn, just before bytes reach the
            // destination.
            if (signal != null && signal.isCanceled()) {
                retour.onWriteCancelled();
                return;
            }
            document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            retour.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception erreur) {
            // Any exception, including write errors, is reported through its message, and the
            // finally block closes the document on every path, cancel included.
            retour.onWriteFailed(erreur.getMessage());
        } finally {
            document.close();
        }
    }
}
