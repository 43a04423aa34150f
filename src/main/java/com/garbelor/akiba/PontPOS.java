/*
 * Exposes to the web page's JavaScript the device's printing, file sharing and
 * uninstall-protection functions, all bound to the one Activity given at construction. Each method
 * takes or returns plain strings, with JSON for structured data, and turns every exception into an
 * empty or all-false answer rather than throwing into the page. Printing and diagnostics are
 * passed on to Imprimante and sharing to Fichiers. The three protection methods share the garde
 * and police helpers to check and change the device-admin state of GardeSuppression.
 */
package com.garbelor.akiba;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * Le pont entre la boutique web et l'imprimante :
 * l'objet exposé en JavaScript.
 */
public class PontPOS {

    /**
     * Every call uses this Activity as its context for system services, resource strings, the
     * package name and starting the admin dialog.
     */
    private final Activity activite;

    PontPOS(Activity activite) {
        this.activite = activite;
    }

    /**
     * Imprime un ticket. Reçoit un JSON :
     *  - {"text":"…","copies":N} → texte à imprimer
     *  - {"escpos":"<base64>","copies":N} → octets ESC/POS déjà composés
     * Le nombre de copies est ramené entre 1 et 5.
     * Retourne le résultat de Imprimante.imprimer, ou "" si le JSON est invalide.
     */
    @JavascriptInterface
    public String print(String jsonTicket) {
        try {
            JSONObject o = new JSONObject(jsonTicket);
            String texte = o.optString("text", "");
            String b64 = o.optString("escpos", "");
            // Clamps copies to 1..5: 9 gives min(5, 9) = 5, 0 or a negative gives 1, and a missing
            // key gives the default 1.
            int copies = Math.max(1, Math.min(5, o.optInt("copies", 1)));
            // An empty or missing "escpos" gives null bytes, so only the text is passed on;
            // malformed Base64 throws and falls into the catch below.
            byte[] octets = b64.isEmpty() ? null : Base64.decode(b64, Base64.DEFAULT);
            return Imprimante.imprimer(activite, texte, octets, copies);
        } catch (Exception e) {
            return "";
        }
    }

    /** Décrit les capacités de l'appareil : imprimante, modèle, fabricant et version d'Android. */
    @JavascriptInterface
    public String capacites() {
        // Model and manufacturer go through JSONObject.quote so quotes in them cannot break the
        // JSON; the SDK level is written as a bare number, and "imprimante" is always true.
        return "{\"imprimante\":true"
                + ",\"modele\":" + JSONObject.quote(Build.MODEL)
                + ",\"fabricant\":" + JSONObject.quote(Build.MANUFACTURER)
                + ",\"android\":" + Build.VERSION.SDK_INT
                + "}";
    }

    private android.content.ComponentName garde() {
        return new android.content.ComponentName(activite, GardeSuppression.class);
    }

    private android.app.admin.DevicePolicyManager police() {
        return (android.app.admin.DevicePolicyManager)
                activite.getSystemService(Activity.DEVICE_POLICY_SERVICE);
    }

    /** Indique où en est la protection anti-suppression. */
    @JavascriptInterface
    public String protection() {
        try {
            android.app.admin.DevicePolicyManager p = police();
            // A missing DevicePolicyManager short-circuits both flags to false instead of failing.
            boolean actif = p != null && p.isAdminActive(garde());
            boolean proprio = p != null && p.isDeviceOwnerApp(activite.getPackageName());
            return "{\"actif\":" + actif + ",\"proprietaire\":" + proprio + "}";
        } catch (Exception e) {
            return "{\"actif\":false,\"proprietaire\":false}";
        }
    }

    /**
     * Active la protection anti-suppression.
     * Sans administrateur actif, le système affiche sa demande d'administration
     * de l'appareil. Avec Device Owner, pas de dialogue : la suppression est
     * bloquée directement.
     * Retourne "demande" | "deja" | "".
     */
    @JavascriptInterface
    public String protegerSuppression() {
        try {
            android.app.admin.DevicePolicyManager p = police();
            if (p == null) return "";
            // The device-owner check comes first because only then can the uninstall block be set
            // directly, with no dialog.
            if (p.isDeviceOwnerApp(activite.getPackageName())) {
                p.setUninstallBlocked(garde(), activite.getPackageName(), true);
                return "deja";
            }
            // Under device owner "deja" is returned after blocking, even if nothing had been
            // active before.
            if (p.isAdminActive(garde())) return "deja";
            Intent i = new Intent(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            i.putExtra(android.app.admin.DevicePolicyManager.EXTRA_DEVICE_ADMIN, garde());
            i.putExtra(android.app.admin.DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    activite.getString(R.string.garde_explication));
            // "demande" only means the system dialog was opened; whether the user accepted is not
            // known here.
            activite.startActivity(i);
            return "demande";
        } catch (Exception e) {
            return "";
        }
    }

    /** Retire la protection. Retourne "retiree" ou "". */
    @JavascriptInterface
    public String retirerProtection() {
        try {
            android.app.admin.DevicePolicyManager p = police();
            if (p == null) return "";
            // The block is cleared before the admin is removed, and "retiree" is returned even
            // when neither was active.
            if (p.isDeviceOwnerApp(activite.getPackageName())) {
                p.setUninstallBlocked(garde(), activite.getPackageName(), false);
            }
            if (p.isAdminActive(garde())) {
                p.removeActiveAdmin(garde());
            }
            return "retiree";
        } catch (Exception e) {
            return "";
        }
    }

    /** Partage un fichier via Fichiers.partager. */
    @JavascriptInterface
    public boolean partagerFichier(String nom, String contenuBase64, String type) {
        return Fichiers.partager(activite, nom, contenuBase64, type);
    }

    /** Diagnostic de l'imprimante, fourni par Imprimante.diagnostic. */
    @JavascriptInterface
    public String diagnostic() {
        return Imprimante.diagnostic(activite);
    }

    /**
     * Impression confiée au système Android.
     * Retourne "systeme" si le système l'accepte, sinon "" (refus ou données invalides).
     */
    @JavascriptInterface
    public String imprimerSysteme(String jsonTicket) {
        try {
            JSONObject o = new JSONObject(jsonTicket);
            String texte = o.optString("text", "");
            // "signs" is the line width, 32 when missing, and is passed on unchecked.
            int largeur = o.optInt("signs", 32);
            if (Imprimante.imprimerParLeSysteme(activite, texte, largeur)) {
                return "systeme";
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }
}
