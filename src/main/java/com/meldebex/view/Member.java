/*
 * Shows the logged-in member's details, all read from static fields in Common that login fills,
 * and links to password change, the board list and logout. The face picture comes from the file a
 * login may already have saved in the data folder; otherwise it is loaded in the background
 * straight into the view.
 */
package com.meldebex.view;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldebex.R;
import com.meldebex.async.AsyncImageDownload;
import com.meldebex.init.Common;
import com.meldebex.init.Config;

import java.io.File;

public class Member extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);

        BaseSetPageName("会员中心");

        ((TextView) findViewById(R.id.truename)).setText(Common.TRUENAME);
        ((TextView) findViewById(R.id.street)).setText(Common.STREET);
        ((TextView) findViewById(R.id.label_use_info)).setText("性别：" + Common.GENDER
                + "\n使用时长：" + Common.USETIME
                + "\n签到次数：" + Common.SIGNTIMES
                + "\n登录次数：" + Common.LOGINTIMES
                + "\n可用积分：" + Common.SCOREREMAIN
                + "\n最近获得：" + Common.SCORELASTGET
                + "\n最近消费：" + Common.SCORELASTSPEND);
        ((TextView) findViewById(R.id.lasttime_info)).setText(Common.LASTTIMEINFO);

        //头像：优先读取登录时下载的文件
        ImageView face = (ImageView) findViewById(R.id.face);
        // The file is named by the member id, so id 42 gives "42.jpg" in the data folder.
        String LocalPath = Config.DeviceFilePath + Common.UID + ".jpg";
        if (new File(LocalPath).exists()) {
            face.setImageBitmap(BitmapFactory.decodeFile(LocalPath));
        } else {
            // Without a local copy the same name is requested from the server's thumbs folder.
            new AsyncImageDownload().AsyncSetImgView("http://" + Config.DeviceDomain + "/thumbs/" + Common.UID + ".jpg", face);
        }

        findViewById(R.id.btn_setpassword).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GotoActivity(Setpassword.class);
            }
        });
        findViewById(R.id.boardlist).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GotoActivity(BoardList.class);
            }
        });
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The logout test expects this to clear Common.UID and start Login; finish then
                // takes the member centre off the back stack.
                MenuActionLogin();
                finish();
            }
        });
    }

}
