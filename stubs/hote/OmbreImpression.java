/*
 * Runs a print job synchronously: onStart, onLayout, onWrite of all pages into "<job name>.pdf" in
 * the app cache, then onFinish, with no spooler or dialog.
 */
package hote;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in : le système d'impression d'Android, absent sous Robolectric. print joue le
 * spouleur : onStart, onLayout avec les attributs donnés, onWrite de toutes les pages dans
 * le fichier « nom du travail.pdf » du cache de l'application, puis onFinish. Il ne rend
 * aucun PrintJob (son constructeur est caché au paquet android.print).
 */
@Implements(PrintManager.class)
public class OmbreImpression {

    @Implementation
    protected PrintJob print(String travail, PrintDocumentAdapter document,
                             PrintAttributes attributs) {
        File sortie = new File(RuntimeEnvironment.getApplication().getCacheDir(), travail + ".pdf");
        document.onStart();
        document.onLayout(null, attributs, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean change) {
                        ecrire(document, sortie);
                    }
                }, null);
        document.onFinish();
        // The framework normally hands back a PrintJob; this stub always returns null, and it
        // ignores the layout and write results.
        return null;
    }

    private static void ecrire(PrintDocumentAdapter document, File sortie) {
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(sortie,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE)) {
            document.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination,
                    new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    });
        } catch (IOException erreur) {
            throw new UncheckedIOException(erreur);
        }
    }
}
