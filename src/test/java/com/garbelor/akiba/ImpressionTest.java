/*
 * Covers receipt printing through rawbt: links, and the device report the page uses to pick a
 * print route. print() takes JSON with text and copies and opens one ACTION_VIEW rawbt: link per
 * copy, each carrying the Uri-encoded text. It answers "rawbt", or an empty string when no app
 * takes the link or the JSON is invalid. capacites() and diagnostic() give model, maker and API
 * level, which of four routes are available, and the print services found. The package manager
 * shadow is changed between launches to add each route.
 */
package com.garbelor.akiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.print.IPrintManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/** L'impression d'un reçu par RawBT, et la description de l'appareil et de ses voies d'impression. */
@RunWith(RobolectricTestRunner.class)
public class ImpressionTest {

    private ShadowPackageManager paquets;

    @Before
    public void preparer() {
        // Without checkActivities, Robolectric records any started intent even when nothing could
        // handle it, and every print would look successful.
        paquets = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Une application qui n'existe pas ne s'ouvre pas
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** Une application qui prend les liens « rawbt: ». */
    private void installerRawbt() {
        // An activity with a DEFAULT VIEW filter on the rawbt scheme is enough for print() to
        // succeed and for the diagnostic to list the route.
        ComponentName rawbt = new ComponentName("ru.a402d.rawbtprinter", "ru.a402d.rawbtprinter.Lien");
        paquets.addActivityIfNotPresent(rawbt);
        IntentFilter filtre = new IntentFilter(Intent.ACTION_VIEW);
        filtre.addCategory(Intent.CATEGORY_DEFAULT);
        filtre.addDataScheme("rawbt");
        paquets.addIntentFilterForActivity(rawbt, filtre);
    }

    /** Le nombre de liens « rawbt: » ouverts, tous porteurs du texte. */
    private static int liens(ShadowActivity activite, String texte) {
        int ouverts = 0;
        // Drains every started activity and checks each one, so a later call starts counting from
        // an empty queue.
        for (Intent lien; (lien = activite.getNextStartedActivity()) != null; ouverts++) {
            assertEquals(Intent.ACTION_VIEW, lien.getAction());
            assertEquals("rawbt:" + Uri.encode(texte), lien.getDataString());
        }
        return ouverts;
    }

    @Test
    public void unRecuImprimeParRawbt() throws Exception {
        installerRawbt();
        Activity activite = Essais.lancer(null).get();
        // The JSON \n becomes a real line break in the text; Uri.encode then percent-encodes it
        // along with the accents in the link.
        assertEquals("rawbt", Essais.pont(activite).print("{\"text\":\"Café\\n2,00 €\",\"copies\":2}"));
        assertEquals(2, liens(shadowOf(activite), "Café\n2,00 €"));
    }

    @Test
    public void copiesBorneesSansApplicationEtJsonInvalide() throws Exception {
        Activity activite = Essais.lancer(null).get();
        PontPOS pont = Essais.pont(activite);
        // No app takes rawbt: links yet, so even a valid request answers empty.
        assertEquals("", pont.print("{\"text\":\"a\"}"));
        assertEquals("", pont.print("pas du json"));

        installerRawbt();
        // Copies are clamped to 1–5: 9 opens five links, and 0 still opens one.
        assertEquals("rawbt", pont.print("{\"text\":\"a\",\"copies\":9}"));
        assertEquals(5, liens(shadowOf(activite), "a"));
        assertEquals("rawbt", pont.print("{\"text\":\"a\",\"copies\":0}"));
        assertEquals(1, liens(shadowOf(activite), "a"));
    }

    /** Les voies d'impression du diagnostic, par nom : disponible ou non. */
    private static JSONObject voies(JSONObject diagnostic) throws Exception {
        JSONObject voies = new JSONObject();
        JSONArray liste = diagnostic.getJSONArray("voies");
        for (int i = 0; i < liste.length(); i++) {
            // Flattens the voies array into name → available, so the four routes compare as one
            // JSON string in the order they were inserted.
            voies.put(liste.getJSONObject(i).getString("nom"), liste.getJSONObject(i).getBoolean("disponible"));
        }
        return voies;
    }

    @Test
    public void lAppareilEtSesVoiesDImpression() throws Exception {
        ShadowBuild.setModel("T2");
        ShadowBuild.setManufacturer("Garbelor");
        PontPOS pont = Essais.pont(Essais.lancer(null).get());
        JSONObject capacites = new JSONObject(pont.capacites());
        assertEquals("T2", capacites.getString("modele"));
        assertEquals("Garbelor", capacites.getString("fabricant"));
        assertEquals(35, capacites.getInt("android"));

        JSONObject nu = new JSONObject(pont.diagnostic());
        assertEquals("T2", nu.getString("modele"));
        assertEquals(35, nu.getInt("niveau"));
        // On a bare device only sharing is available, and no services are listed.
        assertEquals("{\"fabricant\":false,\"rawbt\":false,\"systeme\":false,\"partage\":true}",
                voies(nu).toString());
        assertEquals(0, nu.getJSONArray("services").length());

        // RawBT, l'impression d'Android, un service d'impression et une application connue
        installerRawbt();
        // The route reported as systeme is available once both the printing feature and a
        // PRINT_SERVICE binder are present; the registered proxy has no behaviour.
        paquets.setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class,
                ReflectionHelpers.createNullProxy(IPrintManager.class));
        // A service found by its intent action is listed with par set to that action, plus its
        // package and class. A known installed package is listed with par and paquet only.
        ComponentName service = new ComponentName("woyou.aidlservice.jiuiv5", "woyou.Imprimante");
        paquets.addServiceIfNotPresent(service);
        paquets.addIntentFilterForService(service,
                new IntentFilter("woyou.aidlservice.jiuiv5.IWoyouService"));
        PackageInfo bips = new PackageInfo();
        bips.packageName = "com.android.bips";
        paquets.installPackage(bips);

        JSONObject equipe = new JSONObject(Essais.pont(Essais.lancer(null).get()).diagnostic());
        assertEquals("{\"fabricant\":false,\"rawbt\":true,\"systeme\":true,\"partage\":true}",
                voies(equipe).toString());
        String services = equipe.getJSONArray("services").toString();
        assertTrue(services, services.contains("{\"par\":\"woyou.aidlservice.jiuiv5.IWoyouService\","
                + "\"paquet\":\"woyou.aidlservice.jiuiv5\",\"classe\":\"woyou.Imprimante\"}"));
        assertTrue(services, services.contains(
                "{\"par\":\"application installée\",\"paquet\":\"com.android.bips\"}"));
    }
}
