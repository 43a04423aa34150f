/*
 * Answers parseResult in plain Java without the WebView engine: the data URI, else every ClipData
 * URI.
 */
package hote;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in : la lecture du résultat du sélecteur de fichiers que fait le moteur de la WebView
 * (WebChromeClient.FileChooserParams.parseResult), absent sous Robolectric.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class OmbreSelecteurFichiers {

    /** RESULT_OK avec des données : leur URI, sinon chaque URI de leur ClipData ; autrement null. */
    @Implementation
    protected static Uri[] parseResult(int code, Intent donnees) {
        if (code != Activity.RESULT_OK || donnees == null) {
            return null;
        }
        if (donnees.getData() != null) {
            return new Uri[]{donnees.getData()};
        }
        ClipData liste = donnees.getClipData();
        if (liste == null) {
            return null;
        }
        Uri[] choisis = new Uri[liste.getItemCount()];
        for (int i = 0; i < choisis.length; i++) {
            choisis[i] = liste.getItemAt(i).getUri();
        }
        return choisis;
    }
}
