package com.garbelor.akiba;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Hosts the web app in a WebView, served from packaged assets under the build domain. It exposes
 * AkibaPOS to the page and hands incoming files to it.
 */
public class MainActivity extends AppCompatActivity {

    // Domaine servi depuis les actifs du paquet de l'application
    private static final String DOMAINE = BuildConfig.DOMAINE;

    private WebView vue;
    // Fichier reçu de l'extérieur : gardé le temps que le site soit prêt
    private String fichierNom;
    private String fichierTexte;
    // Vrai entre la programmation d'une remise et son envoi à la page
    private boolean remiseProgrammee;
    // Demande d'accès à la caméra en attente de la permission Android
    private PermissionRequest camera;
    // Sélecteur de fichier en attente du résultat
    private ValueCallback<Uri[]> fichierAttendu;

    /**
     * The pending WebView request is answered once, then cleared. A result arriving with nothing
     * pending is ignored.
     */
    private final ActivityResultLauncher<String> permissionCamera =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    accorde -> {
                        if (camera == null) {
                            return;
                        }
                        if (accorde) {
                            camera.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        } else {
                            camera.deny();
                        }
                        camera = null;
                    });

    // Résultat du sélecteur Android, rendu au « <input type=file> » de la page
    private final ActivityResultLauncher<Intent> selecteur =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    resultat -> {
                        // A cancelled pick or missing data hands null to the page, which ends the
                        // file input with no selection.
                        Uri[] choisis = null;
                        if (resultat.getResultCode() == RESULT_OK
                                && resultat.getData() != null) {
                            choisis = WebChromeClient.FileChooserParams.parseResult(
                                    resultat.getResultCode(), resultat.getData());
                        }
                        // Each WebView file callback gets exactly one value. It is cleared so a
                        // later result cannot reuse it.
                        if (fichierAttendu != null) {
                            fichierAttendu.onReceiveValue(choisis);
                            fichierAttendu = null;
                        }
                    });

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle etatSauvegarde) {
        super.onCreate(etatSauvegarde);
        WebViewAssetLoader chargeur = new WebViewAssetLoader.Builder()
                .setDomain(DOMAINE)
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        vue = new WebView(this);
        setContentView(vue);

        WebSettings reglages = vue.getSettings();
        reglages.setJavaScriptEnabled(true);
        // Stockage local du site (Web Storage et bases de données)
        reglages.setDomStorageEnabled(true);
        reglages.setDatabaseEnabled(true);
        // Lecture des médias sans geste préalable de l'utilisateur
        reglages.setMediaPlaybackRequiresUserGesture(false);
        // file: and content: URLs are refused. Local files reach the page only through the asset
        // loader's https domain.
        reglages.setAllowFileAccess(false);
        reglages.setAllowContentAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reglages.setSafeBrowsingEnabled(false);
        }

        vue.setWebViewClient(new WebViewClient() {
            // Les fichiers du domaine local sont servis depuis les actifs du paquet
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v,
                                                              WebResourceRequest requete) {
                // The loader returns null for other hosts, and those requests then go to the
                // network as usual.
                return chargeur.shouldInterceptRequest(requete.getUrl());
            }

            // Le site reste dans l'application ; tout autre lien est confié
            // à une autre application du téléphone
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest requete) {
                String hote = requete.getUrl().getHost();
                // Only an exact host match stays in the WebView. Subdomains and other hosts are
                // handed to an outside app.
                if (hote != null && hote.equals(DOMAINE)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, requete.getUrl()));
                } catch (Exception ignore) {
                    // lien non géré
                }
                // True in every case, even when no app opens the link, so the WebView itself never
                // navigates away.
                return true;
            }
        });

        // La caméra demandée par la page a aussi besoin de la permission Android « caméra »
        vue.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("NewApi")
            @Override
            public void onPermissionRequest(PermissionRequest demande) {
                // Seule la caméra est accordée — jamais l'enregistrement audio
                boolean camera = false;
                for (String ressource : demande.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(ressource)) {
                        camera = true;
                    }
                }
                if (!camera) {
                    demande.deny();
                    return;
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    demande.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    // Kept until the Android permission result arrives. A newer request arriving
                    // meanwhile replaces the stored one.
                    MainActivity.this.camera = demande;
                    permissionCamera.launch(Manifest.permission.CAMERA);
                }
            }

            // Sélection de fichier demandée par la page → sélecteur Android
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> retour,
                                             FileChooserParams parametres) {
                // An earlier callback still waiting is answered with null before the new one is
                // stored.
                if (fichierAttendu != null) {
                    fichierAttendu.onReceiveValue(null);
                }
                fichierAttendu = retour;
                Intent choix = new Intent(Intent.ACTION_GET_CONTENT);
                choix.addCategory(Intent.CATEGORY_OPENABLE);
                choix.setType("*/*");
                try {
                    selecteur.launch(Intent.createChooser(choix, "Choisir le fichier"));
                    return true;
                } catch (Exception erreur) {
                    fichierAttendu = null;
                    // False tells the WebView the chooser was not shown.
                    return false;
                }
            }
        });

        // Reachable from page scripts as window.AkibaPOS.
        vue.addJavascriptInterface(new PontPOS(this), "AkibaPOS");

        // Retour : revenir en arrière dans le site, et ne sortir qu'au début de l'historique
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (vue.canGoBack()) {
                    vue.goBack();
                } else {
                    finish();
                }
            }
        });

        // The page starts loading before the launch intent is read, and delivery waits a further
        // delay in remettreFichier.
        vue.loadUrl("https://" + DOMAINE + "/index.html");
        garderFichier(getIntent());
    }

    // Intents entrants : un fichier ouvert (VIEW) ou reçu par partage (SEND)
    // est lu puis remis au site.
    private void garderFichier(Intent intention) {
        if (intention == null) {
            return;
        }
        Uri source = intention.getData();
        // VIEW carries the file as the data URI. SEND carries it in EXTRA_STREAM.
        if (source == null && Intent.ACTION_SEND.equals(intention.getAction())) {
            source = intention.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (source == null) {
            return;
        }
        try (InputStream flux = getContentResolver().openInputStream(source)) {
            if (flux == null) {
                return;
            }
            ByteArrayOutputStream tampon = new ByteArrayOutputStream();
            byte[] morceau = new byte[8192];
            int lus;
            int total = 0;
            while ((lus = flux.read(morceau)) > 0) {
                total += lus;
                // Un fichier de plus de 12 Mo est ignoré
                if (total > 12 * 1024 * 1024) {
                    return;
                }
                tampon.write(morceau, 0, lus);
            }
            // Decoded as UTF-8. Byte sequences that are not valid UTF-8 become replacement
            // characters.
            fichierTexte = tampon.toString(StandardCharsets.UTF_8.name());
            fichierNom = nomDe(source);
            remettreFichier();
        } catch (Exception erreur) {
            // A read failure also discards any file kept earlier.
            fichierNom = null;
            fichierTexte = null;
        }
    }

    private String nomDe(Uri source) {
        // For example, a last segment "docs/vente.akiba" gives "vente.akiba". A null or empty name
        // gives "cahier.akiba".
        String nom = source.getLastPathSegment();
        if (nom != null) {
            int barre = nom.lastIndexOf('/');
            if (barre >= 0) {
                nom = nom.substring(barre + 1);
            }
        }
        return (nom == null || nom.isEmpty()) ? "cahier.akiba" : nom;
    }

    // Transmet le fichier gardé au site chargé
    private void remettreFichier() {
        if (vue == null || fichierTexte == null) {
            return;
        }
        // Escaped now; the delayed task uses these copies even if the fields change in between.
        final String nomJs = javaEnJs(fichierNom);
        final String texteJs = javaEnJs(fichierTexte);
        // Léger délai pour laisser au site le temps de définir sa fonction de réception
        remiseProgrammee = true;
        vue.postDelayed(() -> {
            remiseProgrammee = false;
            if (vue == null) {
                return;
            }
            String script = "(typeof window.akibaFichierRecu === 'function')"
                    + " && window.akibaFichierRecu(\"" + nomJs + "\", \""
                    + texteJs + "\")";
            // When the function is missing, the && expression yields false. The file is cleared
            // only when the returned text contains "true"; otherwise onResume tries again.
            vue.evaluateJavascript(script, resultat -> {
                // Tant que le site n'a pas confirmé la réception, le fichier reste gardé
                if (resultat != null && resultat.contains("true")) {
                    fichierNom = null;
                    fichierTexte = null;
                }
            });
        }, 1200);
    }

    // Échappe une chaîne pour l'insérer entre guillemets dans un script JavaScript
    private static String javaEnJs(String valeur) {
        // null is sent as an empty JavaScript string.
        if (valeur == null) {
            return "";
        }
        StringBuilder sortie = new StringBuilder(valeur.length() + 32);
        for (int i = 0; i < valeur.length(); i++) {
            char c = valeur.charAt(i);
            switch (c) {
                case '\\':
                    sortie.append("\\\\");
                    break;
                case '"':
                    sortie.append("\\\"");
                    break;
                case '\n':
                    sortie.append("\\n");
                    break;
                case '\r':
                    sortie.append("\\r");
                    break;
                default:
                    if (c < 0x20) {
                        sortie.append(String.format("\\u%04x", (int) c));
                    } else {
                        sortie.append(c);
                    }
            }
        }
        return sortie.toString();
    }

    @Override
    protected void onNewIntent(Intent intention) {
        super.onNewIntent(intention);
        // Later getIntent calls then return this newest intent.
        setIntent(intention);
        garderFichier(intention);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Au retour au premier plan, redessine l'écran de sauvegarde s'il est affiché
        if (vue != null) {
            // The typeof checks make the script do nothing when App or render is not defined.
            vue.evaluateJavascript("typeof App !== 'undefined'"
                    + " && App.screen === 'dev.backup'"
                    + " && typeof render === 'function' && render()", null);
        }
        if (fichierTexte != null && !remiseProgrammee) {
            remettreFichier();
        }
    }

    @Override
    protected void onPause() {
        // Demande au site de vider ses écritures en attente avant la mise en pause
        if (vue != null) {
            // The result is ignored. The call is only started before the pause and not waited for.
            vue.evaluateJavascript("typeof DB !== 'undefined' && DB.vide && DB.vide()", null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (vue != null) {
            vue.destroy();
            // Cleared so the delayed delivery in remettreFichier and the other null checks skip
            // the destroyed view.
            vue = null;
        }
        super.onDestroy();
    }
}
