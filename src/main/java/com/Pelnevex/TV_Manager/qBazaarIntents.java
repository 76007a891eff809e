/*
 * Opens store app pages by firing intents with custom-scheme URIs. Each intent is restricted by
 * setPackage to a single app, so no other handler is offered.
 */
package com.Pelnevex.TV_Manager;

import android.content.Intent;
import android.net.Uri;

public class qBazaarIntents {

    public void bazaar_devpage(String dev_id) {
        Intent DevIntent = new Intent(Intent.ACTION_VIEW);
        DevIntent.setData(Uri.parse("bazaar://collection?slug=by_author&aid=" + dev_id));
        DevIntent.setPackage("com.farsitel.bazaar");
        RunnerActivity.CurrentActivity.startActivity(DevIntent);
    }

    public void bazaar_review(String packagename) {
        // Uses the same details URI as bazaar_showapp and differs only by sending ACTION_EDIT
        // instead of ACTION_VIEW.
        Intent RevIntent = new Intent(Intent.ACTION_EDIT);
        RevIntent.setData(Uri.parse("bazaar://details?id=" + packagename));
        RevIntent.setPackage("com.farsitel.bazaar");
        RunnerActivity.CurrentActivity.startActivity(RevIntent);
    }

    public void bazaar_showapp(String packagename) {
        Intent spIntent = new Intent(Intent.ACTION_VIEW);
        spIntent.setData(Uri.parse("bazaar://details?id=" + packagename));
        spIntent.setPackage("com.farsitel.bazaar");
        RunnerActivity.CurrentActivity.startActivity(spIntent);
    }
}
