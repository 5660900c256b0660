/*
 * Shows a layout and, when the onTestEvent handler runs, asks UpdateManager whether a newer
 * version exists and, if one does, opens the update dialog for that version code. The activity
 * reference saved in onCreate is what the asynchronous callback uses to show the dialog.
 */
package com.norvinor.realname;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.R;
import android.view.View;

import com.norvinor.update.UpdateCallBack;
import com.norvinor.update.UpdateManager;

public class AiwuRealNameActivity extends Activity {


    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.native_gui_list_item_layout);
        // The anonymous callback in onTestEvent passes this field to the dialog.
        activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * The public signature with a single View parameter lets a layout bind this as a click
     * handler.
     */
    public void onTestEvent(View view) {
        getPackageVersionCode(activity, "com.norvinor.market");
        UpdateManager.checkUpdate(activity, new UpdateCallBack() {
            @Override
            public void onResult(boolean isHasNewUpdate, long newVersionCode) {
                if (isHasNewUpdate) {
                    UpdateManager.showUpdateDialog(activity, newVersionCode,null);
                }
            }
        });
    }

    /**
     * Returns the package's version code, or -1 for a null or empty name or for any exception
     * thrown by the lookup.
     */
    private long getPackageVersionCode(Context context, String packageName) {
        long versionCode = -1;
        if (packageName == null || "".equals(packageName)) {
            return -1;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            // getLongVersionCode exists only from API 28, so older releases read the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            return -1;
        }
        return versionCode;
    }


}
