/*
 * Opens a fixed web address in whichever app handles ACTION_VIEW, starting it from the
 * AboutActivity that was passed in at construction.
 */
package com.daltavan.wheel;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class WebsiteClickListener implements View.OnClickListener {
    final AboutActivity aboutActivity;
    
    WebsiteClickListener(AboutActivity activity) {
        aboutActivity = activity;
    }
    
    @Override
    public void onClick(View v) {
        Uri uri = Uri.parse("http://www.vendor.example");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        aboutActivity.startActivity(intent);
    }
    
}
