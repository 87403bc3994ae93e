/*
 * Billing stand-in for the DangBei pay SDK's activity (the SDK is not served by any registry).
 * It pays nothing: it finishes at once with RESULT_OK and back = 2 (not paid).
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("back", 2));
        finish();
    }
}
