package com.garbelor.akiba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Impression des reçus : SDK du fabricant, application RawBT ou
 * impression du système, et diagnostic des voies disponibles.
 */
final class Imprimante {

    // Actions des services d'impression recherchés par le diagnostic
    private static final String[] SERVICES = {
            "com.iposprinter.iposprinterservice.IPosPrinterService",
            "woyou.aidlservice.jiuiv5.IWoyouService",
            "com.sunmi.extprinterservice.ExtPrinterService",
            "com.telpo.tps550.api.printer.PrinterService",
            "com.pos.sdk.printer.IPrinterService",
            "com.ubx.usdk.PrinterService",
            "net.posprinter.service.PosprinterService",
            "com.senraise.printer.PrinterService",
            "com.senraise.sdk.PrinterService",
            "android.printservice.PrintService",
    };

    /** Paquets d'applications d'impression recherchés par le diagnostic. */
    private static final String[] PAQUETS = {
            "com.iposprinter.iposprinterservice",
            "woyou.aidlservice.jiuiv5",
            "com.sunmi.printerservice",
            "com.senraise.printer",
            "com.senraise.sdk",
            "com.senraise.printservice",
            "com.android.bips",
            "ru.a402d.rawbtprinter",
    };

    private Imprimante() {
    }

    /**
     * Imprime le reçu autant de fois que demandé, par le SDK du terminal,
     * sinon par RawBT.
     * @return un code pour le site : « pos », « rawbt » ou « » si rien n'a marché.
     */
    static String imprimer(Activity activite, String texte, byte[] octets,
                          int copies) {
        // Each copy tries the SDK first and RawBT only when the SDK fails. "pos" is returned only
        // when the SDK printed the last copy. A copy that fails on both ends everything with "".
        // Otherwise the result is "rawbt", even if earlier copies went through the SDK.
        for (int i = 0; i < copies; i++) {
            if (imprimerAvecLeSdk(activite, texte, octets)) {
                if (i + 1 == copies) {
                    return "pos";
                }
            } else if (!imprimerAvecRawBT(activite, texte)) {
                return "";
            }
        }
        return "rawbt";
    }

    private static boolean imprimerAvecRawBT(Activity activite, String texte) {
        try {
            // The whole receipt travels inside the URI, percent-encoded by Uri.encode.
            Intent envoi = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("rawbt:" + Uri.encode(texte)));
            envoi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activite.startActivity(envoi);
            return true;
        } catch (Exception erreur) {
            // Reached when no app handles "rawbt:" links, which makes imprimer return "".
            return false;
        }
    }

    /**
     * Indique si une application sait ouvrir les liens « rawbt: ».
     */
    static boolean rawbtPresente(Activity activite) {
        try {
            Intent essai = new Intent(Intent.ACTION_VIEW, Uri.parse("rawbt:essai"));
            // Only checks that some activity resolves the scheme. Nothing is sent to it.
            return essai.resolveActivity(activite.getPackageManager()) != null;
        } catch (Exception erreur) {
            return false;
        }
    }

    // Aucun SDK de fabricant n'est encore branché : renvoie toujours faux.
    private static boolean imprimerAvecLeSdk(Activity activite, String texte,
                                             byte[] octets) {
        return false;
    }

    /**
     * Ouvre la fenêtre d'impression d'Android avec le reçu mis en page.
     * @return vrai si la demande a bien été confiée au fil de l'interface.
     */
    static boolean imprimerParLeSysteme(Activity activite, String texte,
                                        int signesParLigne) {
        try {
            // The job is only posted to the UI thread, so true means it was queued. A missing
            // PrintManager or a failure inside run is not reported back.
            activite.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PrintManager gestionnaire = (PrintManager)
                                activite.getSystemService(Context.PRINT_SERVICE);
                        if (gestionnaire == null) {
                            return;
                        }
                        // A7 paper with zero minimum margins is the initial choice offered in the
                        // dialog. The drawn page keeps FeuilleTicket's own 4% margin.
                        gestionnaire.print("Reçu Akiba",
                                new FeuilleTicket(activite, texte, signesParLigne),
                                new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A7)
                                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                        .build());
                    } catch (Exception ignore) {
                    }
                }
            });
            return true;
        } catch (Exception erreur) {
            return false;
        }
    }

    /**
     * Indique si le terminal dispose de l'impression du système.
     */
    static boolean systemeDImpression(Activity activite) {
        try {
            // Both a PrintManager and the printing system feature are required.
            if (activite.getSystemService(Context.PRINT_SERVICE) == null) {
                return false;
            }
            return activite.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_PRINTING);
        } catch (Exception erreur) {
            return false;
        }
    }

    /**
     * Décrit en JSON l'appareil, les voies d'impression disponibles et
     * les services d'impression trouvés.
     */
    static String diagnostic(Activity activite) {
        // If a put fails, the fields added so far are still returned.
        JSONObject rapport = new JSONObject();
        try {
            rapport.put("modele", Build.MODEL);
            rapport.put("fabricant", Build.MANUFACTURER);
            rapport.put("marque", Build.BRAND);
            rapport.put("appareil", Build.DEVICE);
            rapport.put("produit", Build.PRODUCT);
            rapport.put("android", Build.VERSION.RELEASE);
            rapport.put("niveau", Build.VERSION.SDK_INT);

            JSONArray voies = new JSONArray();
            // Always reported unavailable, matching imprimerAvecLeSdk, which always returns false.
            voies.put(voie("fabricant", false, "le logiciel du vendeur du terminal, pas encore branché"));
            voies.put(voie("rawbt", rawbtPresente(activite), "l'application RawBT, à installer séparément"));
            voies.put(voie("systeme", systemeDImpression(activite), "la fenêtre d'impression d'Android, rien à installer"));
            // Listed as available without checking that any sharing app exists.
            voies.put(voie("partage", true, "envoyer le reçu par WhatsApp ou SMS"));
            rapport.put("voies", voies);

            rapport.put("services", servicesTrouves(activite));
        } catch (Exception ignore) {
            // Le diagnostic rend ce qu'il a pu réunir
        }
        return rapport.toString();
    }

    private static JSONObject voie(String nom, boolean dispo, String quoi)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("nom", nom);
        o.put("disponible", dispo);
        o.put("quoi", quoi);
        return o;
    }

    /**
     * Recherche sur le téléphone les services et applications d'impression connus.
     */
    static JSONArray servicesTrouves(Activity activite) {
        JSONArray resultat = new JSONArray();
        PackageManager gestionnaire = activite.getPackageManager();

        for (String action : SERVICES) {
            try {
                Intent envoi = new Intent(action);
                // One entry per matching service. A package can appear several times: under each
                // action it answers and again in the package list below.
                for (ResolveInfo trouve : gestionnaire.queryIntentServices(envoi, 0)) {
                    JSONObject ligne = new JSONObject();
                    ligne.put("par", action);
                    ligne.put("paquet", trouve.serviceInfo.packageName);
                    ligne.put("classe", trouve.serviceInfo.name);
                    resultat.put(ligne);
                }
            } catch (Exception ignore) {
            }
        }
        // Applications installées, repérées par leur nom de paquet
        for (String paquet : PAQUETS) {
            try {
                // Presence is detected only by whether this call throws. Flag 0 asks for no extra
                // package details.
                gestionnaire.getPackageInfo(paquet, 0);
                JSONObject ligne = new JSONObject();
                ligne.put("par", "application installée");
                ligne.put("paquet", paquet);
                resultat.put(ligne);
            } catch (Exception ignore) {
                // Paquet absent
            }
        }
        return resultat;
    }
}
