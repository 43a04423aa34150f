package com.garbelor.akiba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

    /** Lance l'activité de l'entrée « lanceur » du manifeste, avec l'intention donnée s'il y en a une. */
    static ActivityController<? extends Activity> lancer(Intent intention) throws Exception {
        Context appli = RuntimeEnvironment.getApplication();
        Intent lanceur = appli.getPackageManager().getLaunchIntentForPackage(appli.getPackageName());
        Class<? extends Activity> classe = Class.forName(lanceur.getComponent().getClassName())
                .asSubclass(Activity.class);
        if (intention != null) {
            lanceur = intention.setComponent(lanceur.getComponent());
        }
        return Robolectric.buildActivity(classe, lanceur).setup();
    }

    static WebView vue(Activity activite) {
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
