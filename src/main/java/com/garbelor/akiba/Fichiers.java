package com.garbelor.akiba;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Envoi d'un fichier vers les autres applications installées sur le
 * téléphone, par le sélecteur « Partager » d'Android.
 * Le fichier est déposé dans le cache de l'application puis remis à
 * l'autre application par un lien du FileProvider.
 */
final class Fichiers {

    private Fichiers() {
    }

    /**
     * Propose à l'utilisateur de partager le contenu comme un fichier.
     * @param contenuBase64 contenu du fichier codé en base64
     * @return vrai si le sélecteur a bien été lancé
     */
    static boolean partager(Activity activite, String nom, String contenuBase64,
                            String genre) {
        if (activite == null || nom == null || contenuBase64 == null) {
            return false;
        }
        try {
            // On ne garde que le nom de fichier : pas de dossier, pas de « .. »
            String propre = nom.replace('/', '-').replace('\\', '-')
                    .replace("..", "-");
            File dossier = new File(activite.getCacheDir(), "partage");
            if (!dossier.exists() && !dossier.mkdirs()) {
                return false;
            }
            // The folder is emptied before each write, so a file handed out by an earlier call is
            // removed here.
            vider(dossier);
            File fichier = new File(dossier, propre);
            try (FileOutputStream sortie = new FileOutputStream(fichier)) {
                sortie.write(Base64.decode(contenuBase64, Base64.DEFAULT));
            }

            // The authority is the package name plus ".fichiers" and must match a FileProvider
            // declared for this app.
            Uri uri = FileProvider.getUriForFile(activite,
                    activite.getPackageName() + ".fichiers", fichier);
            Intent envoi = new Intent(Intent.ACTION_SEND);
            envoi.setType(genre == null || genre.isEmpty()
                    ? "application/octet-stream" : genre);
            envoi.putExtra(Intent.EXTRA_STREAM, uri);
            envoi.putExtra(Intent.EXTRA_SUBJECT, propre);
            envoi.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent choix = Intent.createChooser(envoi, "Envoyer " + propre);
            // The read grant is also set on the chooser so the app picked from it can open the
            // URI.
            choix.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activite.startActivity(choix);
            return true;
        } catch (Exception erreur) {
            // Any failure, including malformed base64 or a name the provider refuses, gives false.
            return false;
        }
    }

    /** Vide le dossier de partage pour ne pas accumuler les fichiers. */
    private static void vider(File dossier) {
        File[] entrees = dossier.listFiles();
        if (entrees == null) {
            return;
        }
        for (File entree : entrees) {
            try {
                // delete reports failure by returning false; that result is ignored, and non-empty
                // subfolders stay.
                entree.delete();
            } catch (Exception ignore) {
            }
        }
    }
}
