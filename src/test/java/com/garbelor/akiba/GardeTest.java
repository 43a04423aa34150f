/*
 * Exercises the uninstall guard through the page bridge and DevicePolicyManager's Robolectric
 * shadow. protection() reports whether the app's admin component is active and whether it is
 * device owner. protegerSuppression() either starts the system's add-admin dialog ("demande") or
 * reports "deja". retirerProtection() removes the admin, and as owner also lifts the uninstall
 * block. A fresh activity is launched before each test.
 */
package com.garbelor.akiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** La garde contre la suppression : PontPOS, l'administrateur d'appareil et GardeSuppression. */
@RunWith(RobolectricTestRunner.class)
public class GardeTest {

    private Activity activite;
    private PontPOS pont;
    private DevicePolicyManager police;
    private ShadowDevicePolicyManager ombre;
    private ComponentName garde;

    @Before
    public void lancer() throws Exception {
        activite = Essais.lancer(null).get();
        pont = Essais.pont(activite);
        police = (DevicePolicyManager) activite.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ombre = shadowOf(police);
        // The admin component that the checks and the add-admin request must name, built from
        // GardeSuppression.
        garde = new ComponentName(activite, GardeSuppression.class);
    }

    private boolean bloquee() {
        // Reads the uninstall block for the app's own package as seen through the guard component.
        return police.isUninstallBlocked(garde, activite.getPackageName());
    }

    @Test
    public void sansAdministrateurLaDemandeDuSystemeEstOuverte() {
        assertEquals("{\"actif\":false,\"proprietaire\":false}", pont.protection());
        // "demande" means nothing was granted yet; a system dialog was started instead, and it is
        // the next started activity.
        assertEquals("demande", pont.protegerSuppression());
        Intent demande = shadowOf(activite).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, demande.getAction());
        assertEquals(garde, demande.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(activite.getString(R.string.garde_explication),
                demande.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
    }

    @Test
    public void administrateurActifEtProprietaireDeLAppareil() {
        // Administrateur actif sans être propriétaire : rien n'est bloqué ; le retrait l'enlève
        ombre.setActiveAdmin(garde);
        assertEquals("{\"actif\":true,\"proprietaire\":false}", pont.protection());
        // An active admin that is not device owner gets "deja", yet no uninstall block is set.
        assertEquals("deja", pont.protegerSuppression());
        assertFalse(bloquee());
        assertEquals("retiree", pont.retirerProtection());
        assertFalse(police.isAdminActive(garde));

        // Propriétaire de l'appareil : la suppression est bloquée sans dialogue, et débloquée au retrait
        ombre.setDeviceOwner(garde);
        // As device owner the block is set directly and no dialog is started, hence the null next
        // activity.
        assertEquals("deja", pont.protegerSuppression());
        assertTrue(bloquee());
        assertNull(shadowOf(activite).getNextStartedActivity());
        assertEquals("retiree", pont.retirerProtection());
        assertFalse(police.isAdminActive(garde));
        // Re-adding the admin shows the block was actually lifted by retirerProtection, not just
        // invisible because the admin was gone.
        ombre.setActiveAdmin(garde);
        assertFalse(bloquee());
    }

    @Test
    public void leRecepteurPrevientLUtilisateur() throws Exception {
        // Le récepteur que le manifeste déclare pour l'administration de l'appareil
        List<ResolveInfo> recepteurs = activite.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                        .setPackage(activite.getPackageName()), 0);
        // Exactly one receiver in the manifest handles the admin-enabled broadcast. Its class is
        // instantiated by reflection, so the test checks whatever receiver the manifest declares.
        assertEquals(1, recepteurs.size());
        DeviceAdminReceiver recepteur = (DeviceAdminReceiver) Class
                .forName(recepteurs.get(0).activityInfo.name).getDeclaredConstructor().newInstance();

        // onReceive dispatches each admin broadcast to its callback. Enabling and disabling each
        // show a toast with their own string.
        recepteur.onReceive(activite, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertEquals(activite.getString(R.string.garde_active), ShadowToast.getTextOfLatestToast());
        recepteur.onReceive(activite, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertEquals(activite.getString(R.string.garde_retiree), ShadowToast.getTextOfLatestToast());
        // onDisableRequested returns the warning Android displays before the user can deactivate
        // the admin.
        assertEquals(activite.getString(R.string.garde_avertissement),
                recepteur.onDisableRequested(activite, new Intent()));
    }
}
