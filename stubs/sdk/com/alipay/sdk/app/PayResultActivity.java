// Stand-in for the Alipay SDK (not served by any registry): every payment comes back unpaid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * The SDK's own pay-result page. It has nothing to show here and closes at once.
 */
public class PayResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
