/*
 * Test helpers that start the app's entry activity through the package manager, as Android would.
 * They then reach its WebView, the WebView's Robolectric shadow, and the object the page sees as
 * AkibaPOS. Every other test builds its activity with lancer and reads state through vue, ombre
 * and pont. Those tests therefore rely on the WebView being the first child of the content view.
 */
package com.garbelor.akiba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/** Aides des tests : l'application lancée comme Android la lance, et sa vue web. */
final class Essais {

    private Essais() {
    }

    /**
     * Lance l'activité que le manifeste désigne : celle du lanceur, ou celle qui reçoit
     * l'intention donnée (un fichier ouvert ou partagé).
     */
    static ActivityController<? extends Activity> lancer(Intent intention) throws Exception {
        Context appli = RuntimeEnvironment.getApplication();
        PackageManager paquets = appli.getPackageManager();
        // A null intention means a plain launch from the launcher. Otherwise the given intent is
        // pinned to this package, so resolution can only pick one of the app's own activities;
        // setPackage changes the caller's intent in place.
        Intent lancement = intention == null
                ? paquets.getLaunchIntentForPackage(appli.getPackageName())
                : intention.setPackage(appli.getPackageName());
        // The activity class comes from resolving the intent against the manifest, not from a
        // class literal, so the tests follow whichever activity the manifest declares for that
        // intent.
        String nom = paquets.resolveActivity(lancement, PackageManager.MATCH_DEFAULT_ONLY)
                .activityInfo.name;
        // setup() runs create, start, postCreate, resume and visible in order, so the returned
        // controller's activity is already resumed with its page loaded.
        return Robolectric.buildActivity(Class.forName(nom).asSubclass(Activity.class), lancement)
                .setup();
    }

    static WebView vue(Activity activite) {
        // The cast holds only while the WebView is the direct first child of android.R.id.content.
        return (WebView) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ShadowWebView ombre(Activity activite) {
        return shadowOf(vue(activite));
    }

    /** L'objet AkibaPOS que la page reçoit. */
    static PontPOS pont(Activity activite) {
        return (PontPOS) ombre(activite).getJavascriptInterface("AkibaPOS");
    }

    /** Une requête de la vue web vers l'adresse donnée. */
    static WebResourceRequest requete(String adresse) {
        Uri uri = Uri.parse(adresse);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
