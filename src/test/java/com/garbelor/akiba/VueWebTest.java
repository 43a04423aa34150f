/*
 * Covers the activity's WebView clients. They decide which requests are served by the app and
 * which links go to other apps. They map page camera requests onto Android's CAMERA permission,
 * handle the back key, and run the scripts evaluated on pause and resume. Every check calls the
 * clients and the activity callbacks directly, the way the WebView and Android would, then reads
 * results from the WebView's Robolectric shadow.
 */
package com.garbelor.akiba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** La vue web : pages et liens, caméra, retour et crochets de la page. */
@RunWith(RobolectricTestRunner.class)
public class VueWebTest {

    private ActivityController<? extends Activity> appli;
    private Activity activite;
    private WebView vue;
    private ShadowWebView ombre;

    @Before
    public void lancer() throws Exception {
        appli = Essais.lancer(null);
        activite = appli.get();
        vue = Essais.vue(activite);
        ombre = shadowOf(vue);
    }

    @Test
    public void pagesServiesEtLiensConfiesAuxAutresApplications() {
        WebViewClient client = ombre.getWebViewClient();
        // Only the app's own origin is served locally; another host gets null and is left to the
        // network.
        assertNotNull(client.shouldInterceptRequest(vue, Essais.requete("https://caisse.example/index.html")));
        assertNull(client.shouldInterceptRequest(vue, Essais.requete("https://ailleurs.example/index.html")));

        // Another path on the same host stays in the WebView (false) and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(vue, Essais.requete("https://caisse.example/ventes")));
        assertNull(shadowOf(activite).getNextStartedActivity());
        for (String lien : new String[]{"https://ailleurs.example/", "https://www.caisse.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(vue, Essais.requete(lien)));
            Intent ouvert = shadowOf(activite).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, ouvert.getAction());
            assertEquals(Uri.parse(lien), ouvert.getData());
        }
        // Aucune application pour l'ouvrir : la vue web ne s'en va pas pour autant
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, the external start fails, yet the answer is still true, so the
        // WebView does not navigate to the link.
        assertTrue(client.shouldOverrideUrlLoading(vue, Essais.requete("https://ailleurs.example/")));
    }

    /** Une demande de la page, qui note la réponse reçue. */
    private static final class Demande extends PermissionRequest {
        /**
         * A PermissionRequest whose grant and deny only record the answer: granted resources are
         * joined with commas, and a denial is recorded as "refus".
         */
        private final String[] ressources;
        final List<String> reponses = new ArrayList<>();

        Demande(String... ressources) {
            this.ressources = ressources;
        }

        @Override public Uri getOrigin() { return Uri.parse("https://caisse.example/"); }
        @Override public String[] getResources() { return ressources; }
        @Override public void grant(String[] accordees) { reponses.add(String.join(",", accordees)); }
        @Override public void deny() { reponses.add("refus"); }
    }

    /** Android répond à la demande de permission en cours, comme le fait son dialogue. */
    private int repondre(int reponse) {
        // Takes the permission request the activity started and checks it asks for CAMERA alone.
        // It then delivers Android's answer, granting on the shadow first when the answer is a
        // grant, so later permission checks agree with it.
        ShadowActivity.IntentForResult ouverte = shadowOf(activite).getNextStartedActivityForResult();
        Intent demande = ouverte.intent;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                demande.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        if (reponse == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activite).grantPermissions(Manifest.permission.CAMERA);
        }
        shadowOf(activite).receiveResult(demande, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{reponse}));
        // The request code is returned so a late answer can be replayed with it.
        return ouverte.requestCode;
    }

    @Test
    public void laCameraPourLaPage() {
        Demande audio = new Demande(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        ombre.getWebChromeClient().onPermissionRequest(audio);
        // Audio capture is refused at once, without asking Android.
        assertEquals(List.of("refus"), audio.reponses);

        // Sans la permission d'Android : elle est demandée, puis sa réponse décide
        Demande refusee = new Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        ombre.getWebChromeClient().onPermissionRequest(refusee);
        // While Android's dialog is open the page's request stays unanswered; the answer only
        // comes with onRequestPermissionsResult.
        assertTrue(refusee.reponses.isEmpty());
        repondre(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("refus"), refusee.reponses);

        Demande accordee = new Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        ombre.getWebChromeClient().onPermissionRequest(accordee);
        int code = repondre(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), accordee.reponses);

        // Une réponse sans demande en attente ne change rien
        activite.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The pending request was cleared by the grant, so another result for the same code
        // changes nothing.
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), accordee.reponses);

        // Permission accordée : la vidéo seule, sans rien demander
        Demande directe = new Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        ombre.getWebChromeClient().onPermissionRequest(directe);
        // With CAMERA already held the request is granted immediately, but narrowed to video
        // capture; the audio part is dropped.
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), directe.reponses);
        assertNull(shadowOf(activite).getNextStartedActivityForResult());
    }

    @Test
    public void retourEtCrochetsDeLaPage() {
        ombre.setCanGoBack(true);
        // Back goes back in the WebView's history while it can, and the activity stays open.
        activite.onBackPressed();
        assertEquals(1, ombre.getGoBackInvocations());
        assertFalse(activite.isFinishing());
        ombre.setCanGoBack(false);
        activite.onBackPressed();
        // With no history, back finishes the activity and goBack is not called again.
        assertEquals(1, ombre.getGoBackInvocations());
        assertTrue(activite.isFinishing());

        appli.pause();
        // On pause the page's DB.vide runs if present; the typeof guard keeps a page without DB
        // from throwing.
        assertEquals("typeof DB !== 'undefined' && DB.vide && DB.vide()",
                ombre.getLastEvaluatedJavascript());
        appli.resume();
        // On resume the page is re-rendered only when it shows the dev.backup screen.
        assertEquals("typeof App !== 'undefined' && App.screen === 'dev.backup'"
                + " && typeof render === 'function' && render()", ombre.getLastEvaluatedJavascript());
    }
}
