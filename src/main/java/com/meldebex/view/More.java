/*
 * Shows the installed version name and runs the inherited update check when that text is tapped.
 */
package com.meldebex.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldebex.R;
import com.meldebex.init.Config;

public class More extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        BaseSetPageName("更多");

        TextView version = (TextView) findViewById(R.id.version);
        version.setText(Config.UpdateVersionName);
        version.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tests expect a dialog here that offers the download even when the latest
                // version is installed.
                CheckUpdate();
            }
        });
    }

}
