/*
 * Launches the app as the launcher would, then checks two things: the WebView loaded the expected
 * address, and the WebView's own client serves that page with the expected title. The capabilities
 * string is only printed, never asserted.
 */
package com.garbelor.akiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** Le démarrage : l'application lancée depuis le lanceur charge et sert sa page. */
@RunWith(RobolectricTestRunner.class)
public class DemarrageTest {

    @Test
    public void lApplicationDemarreEtSertSaPage() throws Exception {
        Activity activite = Essais.lancer(null).get();
        ShadowWebView ombre = Essais.ombre(activite);
        String adresse = ombre.getLastLoadedUrl();
        // Replays the load as a request through the installed WebViewClient. A null response would
        // mean the page is left to the network instead of being served by the app.
        WebResourceResponse reponse = ombre.getWebViewClient()
                .shouldInterceptRequest(Essais.vue(activite), Essais.requete(adresse));
        assertNotNull("la page n'est pas servie depuis les actifs", reponse);
        String page = new String(reponse.getData().readAllBytes(), StandardCharsets.UTF_8);
        // Keeps only the text between <title> and </title>. (?s) lets .* cross line breaks.
        // Without a title tag the whole page comes back unchanged, so the assertion below fails.
        String titre = page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");

        System.out.println("Page chargée : " + adresse);
        System.out.println("Titre de la page : " + titre);
        System.out.println("AkibaPOS.capacites() : " + Essais.pont(activite).capacites());
        assertEquals("https://caisse.example/index.html", adresse);
        assertEquals("Akiba", titre);
    }
}
