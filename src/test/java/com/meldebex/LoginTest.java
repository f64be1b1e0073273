/*
 * Tests login, the member centre, password change, the board list and More against the stub
 * server. Login must fill Common, store the uid in the "status" preferences, count logins and save
 * the face picture. Local field checks run before any request, and server refusals appear as field
 * errors or toasts while the screen stays open.
 */
package com.meldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.meldebex.init.Common;
import com.meldebex.init.Config;
import com.meldebex.view.BoardList;
import com.meldebex.view.Login;
import com.meldebex.view.Member;
import com.meldebex.view.More;
import com.meldebex.view.Setpassword;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Login, the member centre, set password, the board list and More. */
public class LoginTest extends AppTest {

    @Test
    public void loginStoresMemberShowsItAndCountsLogins() throws Exception {
        Member member = login(VOLUNTEER, "1234");
        assertEquals("张志愿", text(member, R.id.truename));
        assertEquals("福州市 鼓楼区 南街社区", text(member, R.id.street));
        // The first login counts 1 and shows the volunteer's 1000 points.
        assertTrue(text(member, R.id.label_use_info).contains("登录次数：1"));
        assertTrue(text(member, R.id.label_use_info).contains("可用积分：1000"));
        // With no earlier login, the last-time line reads "first login".
        assertEquals("首次登录", text(member, R.id.lasttime_info));
        // The uid is kept in the private "status" preferences after login.
        assertEquals(VOLUNTEER, context().getSharedPreferences("status", Context.MODE_PRIVATE).getString("uid", null));

        File face = new File(Config.DeviceFilePath + VOLUNTEER + ".jpg");
        // The face file comes from a background download, so the test waits for it before logging
        // in again.
        waitFor(face::exists);
        Member again = login(VOLUNTEER, "1234");
        // Now that the file exists, Member decodes it directly, which gives a BitmapDrawable.
        assertTrue(((ImageView) again.findViewById(R.id.face)).getDrawable() instanceof BitmapDrawable);
        // The second login counts 2 and shows the time of the previous one.
        assertTrue(text(again, R.id.label_use_info).contains("登录次数：2"));
        assertTrue(text(again, R.id.lasttime_info).startsWith("上次登录："));
    }

    @Test
    public void loginChecksFieldsAndShowsServerRefusal() throws Exception {
        Login login = start(Login.class);
        login.findViewById(R.id.btn_login).performClick();
        // Each empty field is flagged as required, and no screen is started.
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.username));
        assertEquals(login.getString(R.string.error_field_required), error(login, R.id.password));
        // A 10-digit username is not accepted as a phone number, and a 3-character password is too
        // short.
        type(login, R.id.username, "1380000000");
        type(login, R.id.password, "123");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.error_invalid_phone), error(login, R.id.username));
        assertEquals(login.getString(R.string.error_invalid_password), error(login, R.id.password));
        assertNull(shadowOf(login).peekNextStartedActivity());

        type(login, R.id.username, VOLUNTEER);
        type(login, R.id.password, "9999");
        login.findViewById(R.id.btn_login).performClick();
        // The server's refusal arrives from a background request and is shown as an error on the
        // password field.
        waitFor(() -> error(login, R.id.password) != null);
        assertEquals("手机号码或密码错误", error(login, R.id.password).toString());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void memberCentreLeadsToBoardListSetPasswordAndLogout() throws Exception {
        Member member = login(VOLUNTEER, "1234");
        member.findViewById(R.id.boardlist).performClick();
        // The board list shows the ranking text for this month's star.
        assertTrue(text(next(member, BoardList.class), R.id.boardlist_info).contains("本月环保之星"));

        member.findViewById(R.id.btn_setpassword).performClick();
        Setpassword set = next(member, Setpassword.class);
        type(set, R.id.old_password, "1234");
        type(set, R.id.new_password, "5678");
        // A mismatched repeat is reported on the new-password field, not on the repeat field.
        type(set, R.id.re_password, "5679");
        set.findViewById(R.id.set_password_button).performClick();
        assertEquals(set.getString(R.string.error_re_password), error(set, R.id.new_password));
        type(set, R.id.re_password, "5678");
        set.findViewById(R.id.set_password_button).performClick();
        // A successful change closes the screen and shows a success toast.
        waitFor(set::isFinishing);
        assertEquals("恭喜，密码修改成功！", ShadowToast.getTextOfLatestToast());

        member.findViewById(R.id.btn_logout).performClick();
        // Logout clears the member id at once, starts Login and finishes the member centre.
        assertNull(Common.UID);
        Login login = next(member, Login.class);
        assertTrue(member.isFinishing());
        type(login, R.id.username, VOLUNTEER);
        // The changed password now logs in, so the server kept the change.
        type(login, R.id.password, "5678");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, Member.class);
    }

    @Test
    public void setPasswordRefusesWrongOldPassword() throws Exception {
        login(VOLUNTEER, "1234");
        Setpassword set = start(Setpassword.class);
        // A 2-character old password fails the local length check, and the empty new password is
        // flagged as required.
        type(set, R.id.old_password, "12");
        set.findViewById(R.id.set_password_button).performClick();
        assertEquals(set.getString(R.string.error_invalid_password), error(set, R.id.old_password));
        assertEquals(set.getString(R.string.error_field_required), error(set, R.id.new_password));
        // A well-formed but wrong old password reaches the server; the refusal shows as a toast
        // plus an error on the old-password field, and the screen stays open.
        type(set, R.id.old_password, "4321");
        type(set, R.id.new_password, "5678");
        type(set, R.id.re_password, "5678");
        set.findViewById(R.id.set_password_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("对不起，密码修改失败！\n原密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(set.getString(R.string.error_incorrect_password), error(set, R.id.old_password));
        assertFalse(set.isFinishing());
    }

    @Test
    public void moreShowsVersionAndOffersTheDownload() throws Exception {
        Member member = login(VOLUNTEER, "1234");
        // The More button is looked up from the window's decor view rather than from Member's own
        // views.
        member.getWindow().getDecorView().findViewById(R.id.btn_more).performClick();
        More more = next(member, More.class);
        assertEquals(Config.UpdateVersionName, text(more, R.id.version));
        more.findViewById(R.id.version).performClick();
        // Even with the latest version installed, the positive button opens the download URL with
        // a view intent.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("您已经安装了最新版本"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Config.DeviceDownloadUrl, view.getDataString());
    }
}
