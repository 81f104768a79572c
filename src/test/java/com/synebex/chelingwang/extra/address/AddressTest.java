/*
 * Drives the address list, add and edit screens under Robolectric against the stub server reached
 * through TestServer, then checks the rows stored in the "addresses" table and the text the list
 * shows. Each test signs a fresh user in by phone number and either seeds addresses with address()
 * or creates them through the add screen. It then works the UI only by clicks and typed text and
 * waits on TestServer.await whenever a response is needed. Region choice must come after the add
 * or edit screen's loading dialog closes, because the region dialogs are filled from the server.
 * chooseRegion is public because IntelligenceTest reuses it for its own region picker.
 */
package com.synebex.chelingwang.extra.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.synebex.chelingwang.TestServer.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.RegisterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    /**
     * Puts text straight into the field with the given id; the view must be an EditText or the
     * cast fails.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Chooses the region by name in the province, city (and district) dialogs. */
    public static void chooseRegion(Activity a, String... names) {
        // the region list arrives from the server; until then the province dialog is empty
        TestServer.await(() -> {
            // Clicking inside the wait reopens the area dialog on every check, so a dialog opened
            // after the region list arrives is the one tested; the wait ends once the latest
            // dialog has at least one row.
            a.findViewById(R.id.tv_area).performClick();
            return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() > 0;
        });
        // Each name is looked up in whatever dialog is latest, and clicking an item is expected to
        // open the next level, so names go top down: province, city, then district only when one
        // is asked for.
        for (String name : names) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter items = dialog.getListView().getAdapter();
            int i = 0;
            // Linear search by equals on each adapter item; the loop has no bound, so every name
            // passed must be present in its dialog.
            while (!name.equals(items.getItem(i))) {
                i++;
            }
            shadowOf(dialog).clickOnItem(i);
        }
    }

    /**
     * Builds one row for user u with fixed contact, region and street fields plus the given
     * is_default string ("true" or "false") and inserts it. The tests read later field changes off
     * the object this returns, so it stands for the server's row.
     */
    static JsonObject address(StubServer s, JsonObject u, String name, String isDefault) {
        JsonObject a = new JsonObject();
        a.addProperty("user_id", StubServer.str(u, "id"));
        a.addProperty("name", name);
        a.addProperty("mobile", "13800001111");
        a.addProperty("province", "浙江");
        a.addProperty("city", "杭州");
        a.addProperty("district", "西湖区");
        a.addProperty("address", "文三路1号");
        a.addProperty("is_default", isDefault);
        return s.insert("addresses", a);
    }

    /**
     * setup() runs create, start and resume; the wait needs the adapter count to equal rows
     * exactly, so a stale or partly loaded list keeps it waiting. The controller is returned so a
     * test can cycle the lifecycle.
     */
    static ActivityController<AddressListActivity> openList(int rows) {
        ActivityController<AddressListActivity> c = Robolectric.buildActivity(AddressListActivity.class).setup();
        ListView lv = c.get().findViewById(R.id.lv_address);
        TestServer.await(() -> lv.getAdapter().getCount() == rows);
        return c;
    }

    @Test
    public void addAddressesFromTheList() {
        JsonObject u = TestServer.signIn("13900000041");
        // A fresh user has no addresses, so the list is awaited at zero rows before anything is
        // added.
        ActivityController<AddressListActivity> c = openList(0);
        AddressListActivity list = c.get();
        // The first row passes three region names and the second only two; copyOfRange drops the
        // contact name, so chooseRegion gets three and then two names.
        for (String[] row : new String[][]{{"张三", "广东", "深圳", "南山区"}, {"李四", "北京", "朝阳区"}}) {
            list.findViewById(R.id.tv_add).performClick();
            AddressAddActivity add = next(list, AddressAddActivity.class);
            // Typing and region choice wait for the loading dialog to close, since the region data
            // arrives with it.
            TestServer.await(() -> !add.loading.isShowing());
            type(add, R.id.et_name, row[0]);
            type(add, R.id.et_phone, "13800001111");
            type(add, R.id.et_address, "科技园1号");
            chooseRegion(add, java.util.Arrays.copyOfRange(row, 1, row.length));
            add.findViewById(R.id.tv_save).performClick();
            TestServer.await(add::isFinishing);
        }
        // Cycling through stop and restart is what brings the two saved rows into the list; the
        // wait below expects exactly 2.
        c.pause().stop().restart().start().resume();
        ListView lv = list.findViewById(R.id.lv_address);
        TestServer.await(() -> lv.getAdapter().getCount() == 2);
        // The last two rows of the table are taken as this test's, in the order saved, so nothing
        // else may be inserted between.
        List<JsonObject> saved = TestServer.start().table("addresses");
        JsonObject first = saved.get(saved.size() - 2);
        JsonObject second = saved.get(saved.size() - 1);
        // The next check joins province, a space, the city, then the district with no separator;
        // it ends in a space because the two-level region saves a one-space district.
        assertEquals("深圳 南山区", StubServer.str(first, "city") + " " + StubServer.str(first, "district"));
        // the municipality's "city" is the district; its district is the blank one, not asked for
        assertEquals("北京 朝阳区 ", StubServer.str(second, "province") + " " + StubServer.str(second, "city") + StubServer.str(second, "district"));
        // the first address becomes the default one
        assertEquals("true", StubServer.str(first, "is_default"));
        // Only the first address saved for a user with none becomes the default; the second stays
        // "false".
        assertEquals("false", StubServer.str(second, "is_default"));
        // Row 0 is built fresh through getView and shows province, city, district and street
        // joined by single spaces.
        TextView row = lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_address);
        assertEquals("广东 深圳 南山区 科技园1号", row.getText().toString());
        assertEquals(StubServer.str(u, "id"), StubServer.str(second, "user_id"));
    }

    @Test
    public void editAnAddress() throws IOException {
        JsonObject u = TestServer.signIn("13900000042");
        // One default address is seeded so the list opens with exactly one row.
        JsonObject home = address(TestServer.start(), u, "王五", "true");
        AddressListActivity list = openList(1).get();
        ListView lv = list.findViewById(R.id.lv_address);
        // The edit icon is clicked on a view made by getView, so the adapter must wire the click
        // when it builds the row.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_edit).performClick();
        AddressEditActivity edit = next(list, AddressEditActivity.class);
        // The name is checked before the loading wait, so the edit screen fills its fields from
        // the passed address at once.
        assertEquals("王五", ((EditText) edit.findViewById(R.id.et_name)).getText().toString());
        TestServer.await(() -> !edit.loading.isShowing());
        type(edit, R.id.et_name, "王五一");
        chooseRegion(edit, "广东", "广州", "天河区");
        // The next save is made to fail with a gateway error; the wait then needs both the network
        // error toast and a closed loading dialog.
        RegisterTest.badGateway();
        edit.findViewById(R.id.tv_save).performClick();
        TestServer.await(() -> "您的网络有问题".equals(ShadowToast.getTextOfLatestToast()) && !edit.loading.isShowing());
        // Restarting the stub server lets the second press of save succeed with the same typed
        // values.
        TestServer.start();
        edit.findViewById(R.id.tv_save).performClick();
        TestServer.await(edit::isFinishing);
        assertEquals("王五一", StubServer.str(home, "name"));
        // The city and district come from the three names chosen above, joined with no space.
        assertEquals("广州天河区", StubServer.str(home, "city") + StubServer.str(home, "district"));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooseTheDefaultAddress() {
        JsonObject u = TestServer.signIn("13900000043");
        StubServer s = TestServer.start();
        JsonObject home = address(s, u, "家", "true");
        JsonObject office = address(s, u, "公司", "false");
        AddressListActivity list = openList(2).get();
        // Clicking row 1 chooses the second seeded address; the list closes and the server swaps
        // the two is_default flags.
        shadowOf((ListView) list.findViewById(R.id.lv_address)).performItemClick(1);
        TestServer.await(list::isFinishing);
        assertEquals("false", StubServer.str(home, "is_default"));
        assertEquals("true", StubServer.str(office, "is_default"));
    }

    @Test
    public void emptyNameIsRefused() {
        JsonObject u = TestServer.signIn("13900000044");
        AddressAddActivity add = Robolectric.buildActivity(AddressAddActivity.class).setup().get();
        TestServer.await(() -> !add.loading.isShowing());
        type(add, R.id.et_phone, "13800001111");
        add.findViewById(R.id.tv_save).performClick();
        // Asserted without a wait, so the empty name is refused before any request is made, and
        // the screen stays open.
        assertEquals("收货人不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(!add.isFinishing());
        // No row in the table may belong to this user, so nothing was sent.
        for (JsonObject a : TestServer.start().table("addresses")) {
            assertTrue(!StubServer.str(u, "id").equals(StubServer.str(a, "user_id")));
        }
    }
}
