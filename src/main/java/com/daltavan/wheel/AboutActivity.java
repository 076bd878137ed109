/*
 * Shows the about screen without a title bar and makes its website view open a fixed web address
 * through WebsiteClickListener.
 */
package com.daltavan.wheel;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class AboutActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts window features only before content is set, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_about);
        findViewById(R.id.website).setOnClickListener(new WebsiteClickListener(this));
    }
}
