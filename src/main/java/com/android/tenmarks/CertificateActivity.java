/*
 * Shows a certificate screen: on first creation it places a CertificateFragment, built from the
 * launch extras, in the frame, then sets up the bottom bar with the certificates item selected.
 */
package com.android.tenmarks;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.tenmarks.ui.CertificateFragment;
import com.android.tenmarks.utils.BottomBarUtils;

public class CertificateActivity extends TenMarksActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_certificate);

        // On recreation the restored fragment is kept, and no new one is added.
        if (bundle == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frame, CertificateFragment.newInstance(getIntent().getExtras()));
            ft.commit();
        }

        BottomBarUtils.setUpBar(findViewById(R.id.bottomBar), isSpanish);

        View selected = findViewById(R.id.launchCertificates);
        if (selected != null) {
            BottomBarUtils.setSelectedItem(selected);
        }
    }
}
