/*
 * Screen titled 环保范 that shows Common.BOARDLIST rendered from HTML.
 */
package com.meldebex.view;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.meldebex.R;
import com.meldebex.init.Common;

public class BoardList extends BaseActivity {
    private TextView boardlist_info;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boardlist);
        
        BaseSetPageName("环保范");

        boardlist_info=(TextView)findViewById(R.id.boardlist_info);
        // Reads the static once, at creation, so later changes to BOARDLIST do not refresh this
        // text.
        boardlist_info.setText(Html.fromHtml(Common.BOARDLIST));
        
    }
    
}
