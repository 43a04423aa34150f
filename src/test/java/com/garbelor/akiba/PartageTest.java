/*
 * Tests partagerFichier. It decodes base64 content from the page and writes it under a sanitised
 * name in the cache folder "partage". It then starts Android's chooser around an ACTION_SEND
 * carrying a FileProvider content URI with read permission. It answers true once the chooser is
 * started, and false, with nothing started, when an argument is missing or the base64 does not
 * decode.
 */
package com.garbelor.akiba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Le partage d'un fichier vers une autre application (partagerFichier). */
@RunWith(RobolectricTestRunner.class)
public class PartageTest {

    private Activity activite;
    private PontPOS pont;

    @Before
    public void lancer() throws Exception {
        // FileProvider garde les dossiers de son autorité d'un test à l'autre ; le cache change à chaque test
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activite = Essais.lancer(null).get();
        pont = Essais.pont(activite);
    }

    private static String base64(String texte) {
        // NO_WRAP keeps the encoding on one line, as the page sends it.
        return Base64.encodeToString(texte.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** L'envoi que porte le sélecteur d'Android ouvert par le partage. */
    private Intent envoi() {
        Intent choix = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        // The read grant is on the chooser as well as on the inner send, so whichever app is
        // picked can open the URI.
        assertTrue((choix.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return choix.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void leFichierPartageSeRelitParLeLienDuFournisseur() throws Exception {
        assertTrue(pont.partagerFichier("recu.txt", base64("Merci, à bientôt"), "text/plain"));
        Intent envoi = envoi();
        assertEquals(Intent.ACTION_SEND, envoi.getAction());
        assertEquals("text/plain", envoi.getType());
        assertTrue((envoi.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream is a content: URI under the app's own provider authority, not a file path.
        Uri lien = envoi.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", lien.getScheme());
        assertEquals("com.garbelor.akiba.fichiers", lien.getAuthority());
        // Reading back through the ContentResolver proves the URI maps to the written file with
        // exactly these bytes.
        try (InputStream flux = activite.getContentResolver().openInputStream(lien)) {
            assertArrayEquals("Merci, à bientôt".getBytes(StandardCharsets.UTF_8), flux.readAllBytes());
        }
    }

    @Test
    public void nomNettoyeDossierEtEchecs() {
        // Ni dossier ni « .. » dans le nom
        assertTrue(pont.partagerFichier("../a/b\\c.txt", base64("a"), ""));
        Intent envoi = envoi();
        // "../a/b\\c.txt" becomes "--a-b-c.txt": separators turn into dashes and no ".." survives,
        // so the file stays inside the share folder. The subject carries the cleaned name.
        assertEquals("--a-b-c.txt", envoi.getStringExtra(Intent.EXTRA_SUBJECT));
        // Sans type : application/octet-stream
        assertEquals("application/octet-stream", envoi.getType());

        // Le dossier ne garde que le dernier fichier
        assertTrue(pont.partagerFichier("suivant.txt", base64("b"), null));
        // After two shares only the second file is left in the folder.
        File[] restent = new File(activite.getCacheDir(), "partage").listFiles();
        assertEquals(1, restent.length);
        assertEquals("suivant.txt", restent[0].getName());
        // Consumes the second chooser, so the null check below sees only what the failing calls
        // started.
        envoi();

        // Un argument manquant ou un base64 invalide : rien n'est partagé
        assertFalse(pont.partagerFichier(null, base64("a"), "text/plain"));
        assertFalse(pont.partagerFichier("a.txt", null, "text/plain"));
        // "A" is a single base64 character, too short to decode, so it counts as invalid.
        assertFalse(pont.partagerFichier("a.txt", "A", "text/plain"));
        assertNull(shadowOf(activite).getNextStartedActivity());
    }
}
