/*
 * Tests registration reached from Login. The address data is stored in the local soc table, a
 * three-step picker fills the street field, gender and status come from pickers, local checks flag
 * bad fields, and the server accepts or refuses the username. A new account can then log in and
 * shows the chosen community and status.
 */
package com.meldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.meldebex.init.Common;
import com.meldebex.view.Login;
import com.meldebex.view.Register;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Register loads the address lists, picks address, gender and status, checks and posts. */
public class RegisterTest extends AppTest {

    private Register open() throws Exception {
        Login login = start(Login.class);
        login.findViewById(R.id.btn_register).performClick();
        Register register = next(login, Register.class);
        // Registration is used only after the address list is stored; the stub data gives five
        // rows in soc.
        waitFor(() -> count("SELECT id FROM `soc`") == 5);
        return register;
    }

    private static void fill(Register r, String username) {
        type(r, R.id.username, username);
        type(r, R.id.password, "abcd");
        type(r, R.id.repassword, "abcd");
        type(r, R.id.truename, "王新");
        type(r, R.id.build_num, "3");
        type(r, R.id.room_num, "201");
    }

    @Test
    public void registerWithPickersThenLogIn() throws Exception {
        Register register = open();
        register.findViewById(R.id.street).performClick();
        // The picker goes city, district, community, and each choice opens the next list.
        shadowOf(dialog()).clickOnItem(2);       // 南京市
        shadowOf(dialog()).clickOnItem(0);       // 鼓楼区, a title that 福州市 has too
        // The community list follows the chosen city and not only the district title.
        assertEquals("[湖南路社区]", java.util.Arrays.toString(shadowOf(dialog()).getItems()));
        // Opening the picker again starts over from the city list.
        register.findViewById(R.id.street).performClick();
        shadowOf(dialog()).clickOnItem(1);       // 厦门市
        shadowOf(dialog()).clickOnItem(0);       // 思明区
        shadowOf(dialog()).clickOnItem(0);       // 鹭江社区
        assertEquals("厦门市 思明区 鹭江社区", text(register, R.id.street));
        register.findViewById(R.id.gender).performClick();
        // Item 1 is female for gender and volunteer for status.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("女", text(register, R.id.gender));
        register.findViewById(R.id.status).performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("志愿者", text(register, R.id.status));
        fill(register, "13900000009");
        register.findViewById(R.id.btn_register).performClick();
        waitFor(register::isFinishing);
        assertEquals("注册成功，请耐心等待工作人员的审核！", ShadowToast.getTextOfLatestToast());

        // The street field shows city, district and community separated by spaces, so part 2 is
        // the community.
        assertEquals("鹭江社区", text(login("13900000009", "abcd"), R.id.street).split(" ")[2]);
        // The volunteer choice made here comes back after login as status "2".
        assertEquals("2", Common.STATUS);
    }

    @Test
    public void registerChecksFieldsAndRefusesTakenUsername() throws Exception {
        Register register = open();
        register.findViewById(R.id.btn_register).performClick();
        for (int id : new int[]{R.id.username, R.id.password, R.id.repassword, R.id.truename, R.id.gender,
                R.id.status, R.id.street, R.id.build_num, R.id.room_num}) {
            // All nine fields are marked required when empty.
            assertEquals(register.getString(R.string.error_field_required), error(register, id));
        }
        fill(register, "1390000");
        // A 7-digit username, a 3-character password and a different repeat are each flagged; the
        // mismatch shows on the repeat field.
        type(register, R.id.repassword, "abce");
        type(register, R.id.password, "abc");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(register.getString(R.string.error_invalid_phone), error(register, R.id.username));
        assertEquals(register.getString(R.string.error_invalid_password), error(register, R.id.password));
        assertEquals(register.getString(R.string.error_re_password), error(register, R.id.repassword));

        fill(register, RESIDENT);
        // Gender, status and street are typed directly instead of picked, and that passes the
        // local checks.
        type(register, R.id.gender, "男");
        type(register, R.id.status, "居民");
        type(register, R.id.street, "福州市");
        register.findViewById(R.id.btn_register).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A taken username is refused by the server with a toast, and the screen stays open.
        assertEquals("注册失败！\n该手机号码已注册", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
    }
}
