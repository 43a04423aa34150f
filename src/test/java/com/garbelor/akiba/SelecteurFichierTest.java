/*
 * Checks the page's file picker. onShowFileChooser returns true and starts an ACTION_CHOOSER
 * around an openable ACTION_GET_CONTENT for any type. The chosen URI reaches the page's callback
 * exactly once. A cancelled pick answers null, and a new request made while one is pending first
 * answers the old one with null.
 */
package com.garbelor.akiba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Le « <input type=file> » de la page passe par le sélecteur d'Android. */
@RunWith(RobolectricTestRunner.class)
public class SelecteurFichierTest {

    private Activity activite;
    private WebChromeClient chrome;

    @Before
    public void lancer() throws Exception {
        activite = Essais.lancer(null).get();
        chrome = Essais.ombre(activite).getWebChromeClient();
    }

    /** La page demande un fichier ; rend l'intention du sélecteur ouvert et note chaque réponse. */
    private Intent demander(List<Uri[]> reponses) {
        // The callback is the list's add, so every value passed back is recorded, nulls included.
        // Returning true tells the WebView the app itself will answer.
        assertTrue(chrome.onShowFileChooser(Essais.vue(activite), reponses::add, null));
        // The chooser is started for a result, so the answer comes back through the activity's
        // result callback.
        return shadowOf(activite).getNextStartedActivityForResult().intent;
    }

    @Test
    public void leFichierChoisiArriveUneFoisALaPage() {
        List<Uri[]> reponses = new ArrayList<>();
        Intent choix = demander(reponses);
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        Intent contenu = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, contenu.getAction());
        assertTrue(contenu.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", contenu.getType());

        Uri choisi = Uri.parse("content://ailleurs/cahier.akiba");
        shadowOf(activite).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(choisi));
        // A second identical result adds nothing: once answered, the request no longer reaches the
        // page.
        shadowOf(activite).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(choisi));
        assertEquals(1, reponses.size());
        assertArrayEquals(new Uri[]{choisi}, reponses.get(0));
    }

    @Test
    public void choixAnnuleEtDemandeRemplacee() {
        List<Uri[]> annulee = new ArrayList<>();
        Intent choix = demander(annulee);
        shadowOf(activite).receiveResult(choix, Activity.RESULT_CANCELED, null);
        assertEquals(1, annulee.size());
        assertNull(annulee.get(0));

        // Une deuxième demande pendant qu'une attend : la première reçoit null
        List<Uri[]> premiere = new ArrayList<>();
        demander(premiere);
        demander(new ArrayList<>());
        // The replaced request is answered with null, so the page is not left waiting for it.
        assertEquals(1, premiere.size());
        assertNull(premiere.get(0));
    }
}
