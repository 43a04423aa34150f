/*
 * Checks the print path handed to Android: imprimerSysteme receives JSON with the receipt text and
 * a character count per line, and FeuilleTicket lays it out on one A7 page. The test reads the
 * cache file "Reçu Akiba.pdf" line by line. It expects "page 1", then one tab-separated record per
 * drawn line: x, y, size, weight and text. Bold lines, text size, line spacing and dropping lines
 * past the bottom margin are all traced from those records. The adapter is also driven directly,
 * to check cancellation.
 */
package com.garbelor.akiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** L'impression confiée au système : FeuilleTicket met le reçu en page. */
@RunWith(RobolectricTestRunner.class)
public class ImpressionSystemeTest {

    // Une page A7 sans marges, comme Imprimante la demande : 74 × 105 mm en points
    private static final float LARGEUR = 209, HAUTEUR = 297, MARGE = LARGEUR * 0.04f;

    private Activity activite;

    @Before
    public void lancer() throws Exception {
        activite = Essais.lancer(null).get();
    }

    /** Les lignes tracées sur la page imprimée : x, y, taille, gras ou maigre, texte. */
    private List<String[]> imprimer(String texte, int signes) throws Exception {
        // JSONObject.quote escapes newlines and quotes, so the text arrives intact inside the JSON
        // string.
        String json = "{\"text\":" + org.json.JSONObject.quote(texte) + ",\"signs\":" + signes + "}";
        assertEquals("systeme", Essais.pont(activite).imprimerSysteme(json));
        List<String> sortie = Files.readAllLines(
                new File(activite.getCacheDir(), "Reçu Akiba.pdf").toPath());
        assertEquals("page 1", sortie.get(0));
        List<String[]> lignes = new ArrayList<>();
        for (String ligne : sortie.subList(1, sortie.size())) {
            assertTrue("une seule page", !ligne.startsWith("page "));
            // The limit of 5 keeps any tab inside the printed text in the last column.
            lignes.add(ligne.split("\t", 5));
        }
        return lignes;
    }

    private static float nombre(String[] ligne, int colonne) {
        return Float.parseFloat(ligne[colonne]);
    }

    @Test
    public void leSystemeRecoitLaPageDuRecu() throws Exception {
        List<String[]> lignes = imprimer("*AKIBA\n2 cafés\nTOTAL 4,00", 32);
        assertEquals(3, lignes.size());
        assertEquals("2 cafés", lignes.get(1)[4]);
    }

    @Test
    public void miseEnPageDuRecu() throws Exception {
        // The trailing \n yields a fifth, empty line that is still drawn and still takes a line
        // step.
        List<String[]> lignes = imprimer("*Akiba\nMERCI\n2 cafés\nok\n", 64);
        // Dans l'ordre, un pas d'écart, à la marge
        String[] textes = {"*Akiba", "MERCI", "2 cafés", "ok", ""};
        float taille = nombre(lignes.get(0), 2);
        for (int i = 0; i < textes.length; i++) {
            assertEquals(textes[i], lignes.get(i)[4]);
            assertEquals(MARGE, nombre(lignes.get(i), 0), 0.01);
            // Baselines start one step below the top margin and advance by 1.25 × size. With MARGE
            // = 209 × 0.04 = 8.36, line i sits at 8.36 + (i + 1) × 1.25 × taille.
            assertEquals(MARGE + (i + 1) * taille * 1.25f, nombre(lignes.get(i), 1), 0.01);
        }
        // Titres en gras : une ligne qui commence par « * », ou en capitales de plus de deux signes
        assertEquals("gras", lignes.get(0)[3]);
        // "MERCI" is bold for being capitals longer than two characters. "2 cafés" and "ok" are
        // neither starred nor capitals, so they stay regular.
        assertEquals("gras", lignes.get(1)[3]);
        assertEquals("maigre", lignes.get(2)[3]);
        assertEquals("maigre", lignes.get(3)[3]);

        // La taille fait tenir « signs » caractères dans la colonne ; 0 revient à 32
        Paint mesure = new Paint();
        mesure.setTypeface(Typeface.MONOSPACE);
        mesure.setTextSize(10);
        float colonne = LARGEUR - 2 * MARGE;
        // Monospace width scales linearly with size. Scaling the width of 64 M's at size 10 gives
        // the size at which 64 characters fill the 209 − 2 × 8.36 = 192.28 point column.
        assertEquals(10 * colonne / mesure.measureText("M".repeat(64)), taille, 0.01);
        // signs = 0 falls back to 32 characters, so a one-character text still gets the larger
        // 32-column size.
        assertEquals(10 * colonne / mesure.measureText("M".repeat(32)),
                nombre(imprimer("a", 0).get(0), 2), 0.01);

        // Les lignes sous la marge du bas sont perdues
        List<String[]> longues = imprimer("a\n".repeat(200), 64);
        // Usable height is 297 − 2 × 8.36 = 280.28. Dividing by the line step and truncating gives
        // the number of lines drawn; the other lines are dropped, and imprimer still sees a single
        // page.
        int tiennent = (int) ((HAUTEUR - MARGE - MARGE) / (taille * 1.25f));
        assertEquals(tiennent, longues.size());
    }

    @Test
    public void ecritureAnnuleeEtJsonInvalide() throws Exception {
        // Unparsable JSON yields an empty answer instead of an exception.
        assertEquals("", Essais.pont(activite).imprimerSysteme("pas du json"));

        // onLayout runs before onWrite, as in the system's print flow, with A7 media, 300 dpi and
        // no margins.
        FeuilleTicket feuille = new FeuilleTicket(activite, "a", 32);
        feuille.onLayout(null, new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A7)
                        .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(),
                null, new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean change) {
                    }
                }, null);
        CancellationSignal annule = new CancellationSignal();
        // The signal is already cancelled when onWrite starts, so the adapter must notice it
        // before writing anything.
        annule.cancel();
        File sortie = new File(activite.getCacheDir(), "annule.pdf");
        String[] issue = {"rien"};
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(sortie,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
            feuille.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, annule,
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteCancelled() {
                            issue[0] = "annulee";
                        }
                    });
        }
        assertEquals("annulee", issue[0]);
        // A cancelled write reports onWriteCancelled and leaves the destination at zero bytes.
        assertEquals(0, sortie.length());
    }
}
