/*
 * Checks how a file opened with, or shared to, the app reaches the page. The file is read through
 * the ContentResolver; between 1100 and 1200 ms later, window.akibaFichierRecu is evaluated with
 * the file name and text. The same file is sent again on each resume until the page's answer is
 * true. Files over 12 MB are skipped, and a file arriving while the app is open comes through
 * onNewIntent. Time passes only by idling Robolectric's main looper, never by real sleeps.
 */
package com.garbelor.akiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Un fichier ouvert ou partagé vers l'application est remis à la page. */
@RunWith(RobolectricTestRunner.class)
public class FichierRecuTest {

    /**
     * Prefix of every delivery script. The typeof guard makes a page without the hook evaluate to
     * false instead of throwing.
     */
    private static final String RECU =
            "(typeof window.akibaFichierRecu === 'function') && window.akibaFichierRecu(";

    private static Uri fichier(String adresse, byte[] contenu) {
        Uri uri = Uri.parse(adresse);
        // Registers the bytes under the URI in the shadow ContentResolver, so the activity can
        // open the URI like a file owned by another app.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(contenu));
        return uri;
    }

    private static Uri fichier(String adresse, String texte) {
        return fichier(adresse, texte.getBytes(StandardCharsets.UTF_8));
    }

    /** Un fichier ouvert avec Akiba depuis une autre application. */
    private static Intent ouvrir(Uri fichier) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(fichier, "text/plain");
    }

    private static void attendre(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Le dernier script envoyé à la page, après le délai de remise. */
    private static String remis(Activity activite) {
        // 1200 ms is past the delivery delay: the first test shows no delivery at 1100 ms and the
        // script present 100 ms later.
        attendre(1200);
        return Essais.ombre(activite).getLastEvaluatedJavascript();
    }

    private static void repondre(Activity activite, String reponse) {
        // Plays the page's JavaScript result for the last evaluated script. "true" tells the app
        // the file was taken; anything else leaves it pending.
        Essais.ombre(activite).getLastEvaluatedJavascriptCallback().onReceiveValue(reponse);
    }

    @Test
    public void unFichierOuvertOuPartageEstRemisALaPageApresLeDelai() throws Exception {
        Activity ouvert = Essais.lancer(
                ouvrir(fichier("content://ailleurs/docs/vente.akiba", "3 cafés"))).get();
        ShadowWebView ombre = Essais.ombre(ouvert);
        attendre(1100);
        assertFalse(ombre.getLastEvaluatedJavascript().startsWith(RECU));
        attendre(100);
        // The name is the URI's last path segment and the text is the UTF-8 content, both passed
        // as double-quoted JavaScript strings.
        assertEquals(RECU + "\"vente.akiba\", \"3 cafés\")", ombre.getLastEvaluatedJavascript());

        // ACTION_SEND carries the file in EXTRA_STREAM rather than in the intent data, and must
        // reach the page the same way.
        Intent envoi = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, fichier("content://ailleurs/partage.txt", "reçu"));
        assertEquals(RECU + "\"partage.txt\", \"reçu\")", remis(Essais.lancer(envoi).get()));
    }

    @Test
    public void laPageQuiNAPasConfirmeLeRecoitDeNouveauAuRetour() throws Exception {
        ActivityController<? extends Activity> appli =
                Essais.lancer(ouvrir(fichier("content://ailleurs/vente.akiba", "x")));
        Activity activite = appli.get();
        // Lu à la création, suivi aussitôt d'onResume : une seule remise programmée
        attendre(1100);
        // Runs only the due delivery, so the callback captured next belongs to that one call.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ValueCallback<String> rappel = Essais.ombre(activite).getLastEvaluatedJavascriptCallback();
        repondre(activite, "false");
        attendre(1200);
        // A false answer brings no timed retry: 1200 ms later the last callback is still the same
        // object, so nothing new was evaluated.
        assertSame(rappel, Essais.ombre(activite).getLastEvaluatedJavascriptCallback());
        appli.pause().resume();
        // A pause and resume cycle is what triggers the second attempt, with the same name and
        // content.
        assertEquals(RECU + "\"vente.akiba\", \"x\")", remis(activite));
        repondre(activite, "true");
        appli.pause().resume();
        // After a true answer the file is no longer pending, and a further resume sends nothing.
        assertFalse(remis(activite).startsWith(RECU));
    }

    @Test
    public void nomParDefautEchappementGrosFichierEtFichierRecuAppliOuverte() throws Exception {
        // Sans nom, « cahier.akiba » ; guillemets, barres obliques inverses et fins de ligne échappés
        ActivityController<? extends Activity> appli =
                Essais.lancer(ouvrir(fichier("content://ailleurs", "a\"b\\c\nd\re")));
        Activity activite = appli.get();
        // The URI has no path segment, so the default name is used. In "a\"b\\c\nd\re" each quote,
        // backslash, \n and \r gets a backslash escape, keeping the text a single JavaScript
        // string literal.
        assertEquals(RECU + "\"cahier.akiba\", \"a\\\"b\\\\c\\nd\\re\")", remis(activite));
        repondre(activite, "true");
        ValueCallback<String> rappel = Essais.ombre(activite).getLastEvaluatedJavascriptCallback();

        // Un fichier de plus de 12 Mo est ignoré : rien n'est envoyé à la page
        appli.newIntent(ouvrir(
                fichier("content://ailleurs/gros.akiba", new byte[12 * 1024 * 1024 + 1])));
        // 12 × 1024 × 1024 + 1 bytes is one byte over the limit. After the full delay the last
        // callback is still the earlier one, so no script was evaluated.
        attendre(1200);
        assertSame(rappel, Essais.ombre(activite).getLastEvaluatedJavascriptCallback());

        // Application déjà ouverte : le fichier arrive par onNewIntent
        appli.newIntent(ouvrir(fichier("content://ailleurs/suite.akiba", "s")));
        assertEquals(RECU + "\"suite.akiba\", \"s\")", remis(activite));
    }
}
