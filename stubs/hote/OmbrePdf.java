/*
 * Records each page's drawn text and writes it as tab-separated text instead of PDF bytes, because
 * the native engine is absent.
 */
package hote;

import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPaint;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in : la partie native de PdfDocument (le moteur PDF), absente sous Robolectric.
 * Au lieu d'un PDF, writeTo écrit ce qui a été tracé sur chaque page : une ligne
 * « page N », puis une ligne par texte, « x, y, taille, gras ou maigre, texte » séparés
 * par des tabulations.
 */
@Implements(PdfDocument.class)
public class OmbrePdf {

    private final List<List<String>> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        // Fixed handles stand in for native objects; nativeStartPage also ignores the page size
        // and content rectangle.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int largeur, int hauteur,
                                          int gauche, int haut, int droite, int bas) {
        return 1;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream sortie, byte[] tampon)
            throws IOException {
        // This writes a plain-text list of pages and texts, not a PDF.
        StringBuilder texte = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            texte.append("page ").append(i + 1).append('\n');
            for (String ligne : pages.get(i)) {
                texte.append(ligne).append('\n');
            }
        }
        sortie.write(texte.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    /** La toile d'une page : note chaque texte au moment où il est tracé. */
    @Implements(className = "android.graphics.pdf.PdfDocument$PdfCanvas", isInAndroidSdk = false)
    public static class Toile extends ShadowLegacyCanvas {

        private final List<String> lignes = new ArrayList<>();

        @Implementation
        protected void __constructor__(PdfDocument document, long natif) {
            OmbrePdf pdf = Shadow.extract(document);
            pdf.pages.add(lignes);
        }

        /** La toile vient du moteur PDF, pas du registre des toiles de Robolectric : rien à y retirer. */
        @Override
        @Implementation
        protected void release() {
        }

        @Override
        @Implementation
        protected void drawText(String texte, float x, float y, Paint encre) {
            super.drawText(texte, x, y, encre);
            lignes.add(x + "\t" + y + "\t" + encre.getTextSize() + "\t"
                    + (encre.isFakeBoldText() ? "gras" : "maigre") + "\t" + texte);
        }
    }

    /** Le gras simulé, que la peinture de Robolectric oublie : gardé dans les drapeaux de Paint. */
    @Implements(Paint.class)
    public static class Encre extends ShadowPaint {

        @Implementation
        protected void setFakeBoldText(boolean gras) {
            setFlags(gras ? getFlags() | Paint.FAKE_BOLD_TEXT_FLAG
                    : getFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);
        }
    }
}
