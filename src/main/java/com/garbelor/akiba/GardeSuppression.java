package com.garbelor.akiba;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Administrateur d'appareil : prévient l'utilisateur quand la garde
 * est activée, retirée ou sur le point d'être retirée.
 */
public class GardeSuppression extends DeviceAdminReceiver {

    /**
     * These callbacks only show messages. No device policy is applied or checked here.
     */
    @Override
    public void onEnabled(Context contexte, Intent intention) {
        Toast.makeText(contexte, R.string.garde_active, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDisabled(Context contexte, Intent intention) {
        Toast.makeText(contexte, R.string.garde_retiree, Toast.LENGTH_LONG).show();
    }

    @Override
    public CharSequence onDisableRequested(Context contexte, Intent intention) {
        // Message affiché avant le retrait de l'administrateur
        return contexte.getString(R.string.garde_avertissement);
    }
}
