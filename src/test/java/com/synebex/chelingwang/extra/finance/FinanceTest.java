/*
 * Tests the bank card flow reached from a system message: followMessage seeds a message, opens its
 * detail screen and returns the intent its go button starts, and openAddCard opens the add-card
 * screen from the finance screen and waits for its four banks. One test adds a card and checks the
 * stored row and the masked number shown after the finance screen reloads; another checks the
 * order of the refusals; the last checks that the add-card screen refuses to open without a login.
 * followMessage is public because IntelligenceTest uses it to reach the qualification screen.
 */
package com.synebex.chelingwang.extra.finance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synebex.chelingwang.R;
import com.synebex.chelingwang.TestServer;
import com.synebex.chelingwang.extra.MessageDetailActivity;
import com.synebex.chelingwang.extra.bean.MyMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FinanceTest {

    /** Opens the user's new message of the type and presses its "go" button; returns what it starts. */
    public static Intent followMessage(JsonObject u, String type) {
        // The message is written in lenient JSON (single quotes, unquoted keys), which parseString
        // accepts; the user id and type are spliced into it.
        JsonObject m = JsonParser.parseString("{user_id:'" + StubServer.str(u, "id") + "',from:{name:'系统消息'},content:'请查看',"
                + "created_at:'2024-05-01 10:00:00',read:false,type:'" + type + "'}").getAsJsonObject();
        // The record is stored on the server and the same JSON, turned into a MyMessage, is handed
        // to the detail screen as the "message" extra, so the screen reads it from the intent.
        TestServer.start().insert("messages", m);
        MyMessage message = new Gson().fromJson(m, MyMessage.class);
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                new Intent().putExtra("message", message)).setup().get();
        detail.findViewById(R.id.tv_go).performClick();
        // Returns the next started intent, or null if the go button started nothing.
        return shadowOf(detail).getNextStartedActivity();
    }

    static AddBankCardActivity openAddCard(FinanceActivity finance) {
        finance.findViewById(R.id.tv_addcard).performClick();
        Intent intent = shadowOf(finance).getNextStartedActivity();
        assertEquals(AddBankCardActivity.class.getName(), intent.getComponent().getClassName());
        AddBankCardActivity add = Robolectric.buildActivity(AddBankCardActivity.class, intent).setup().get();
        ListView banks = add.findViewById(R.id.lv_bankcard);
        // The card screen is returned only once its bank list holds exactly four entries.
        TestServer.await(() -> banks.getAdapter().getCount() == 4);
        return add;
    }

    @Test
    public void addABankCardFromTheOverview() {
        JsonObject u = TestServer.signIn("13900000051");
        // A message of type "finances" has its go button lead to the finance screen.
        Intent go = followMessage(u, "finances");
        assertEquals(FinanceActivity.class.getName(), go.getComponent().getClassName());
        ActivityController<FinanceActivity> c = Robolectric.buildActivity(FinanceActivity.class, go).setup();
        ListView cards = c.get().findViewById(R.id.lv_card);
        // The list view is taken before the card screen opens, so the same view is checked after
        // the reload below.
        AddBankCardActivity add = openAddCard(c.get());
        add.findViewById(R.id.rl_bankcard).performClick();
        // Position 3 picks the fourth of the four banks, and its name is shown in the bank field.
        shadowOf((ListView) add.findViewById(R.id.lv_bankcard)).performItemClick(3);
        assertEquals("招商银行", ((TextView) add.findViewById(R.id.tv_bankname)).getText().toString());
        EditText number = add.findViewById(R.id.et_cardNumber);
        number.setText("6225880112345678");
        // shown in groups of four, sent without the spaces
        assertEquals("6225 8801 1234 5678", number.getText().toString());
        // As typed the field regroups the 16 digits into four blocks of four with three spaces;
        // the stored card_number below holds the bare 16 digits.
        add.findViewById(R.id.tv_confirm).performClick();
        TestServer.await(add::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        List<JsonObject> saved = TestServer.start().table("cards");
        JsonObject card = saved.get(saved.size() - 1);
        // The first card a user adds is stored as the default, with the chosen bank's code.
        assertEquals("CMB 6225880112345678 true", StubServer.str(card, "bank_code") + " "
                + StubServer.str(card, "card_number") + " " + StubServer.str(card, "is_default"));
        assertEquals(StubServer.str(u, "id"), StubServer.str(card, "user_id"));

        // The lifecycle cycle makes the finance screen fetch its cards again, so the new card
        // appears as the single row.
        c.pause().stop().restart().start().resume();
        TestServer.await(() -> cards.getAdapter().getCount() == 1);
        TextView tail = cards.getAdapter().getView(0, null, cards).findViewById(R.id.tv_cardnumber);
        // Only the last four digits are shown: 6225880112345678 becomes three masked groups then
        // 5678.
        assertEquals("**** **** **** 5678", tail.getText().toString());
    }

    @Test
    public void aCardNeedsABankAndAWholeNumber() {
        TestServer.signIn("13900000052");
        AddBankCardActivity add = openAddCard(Robolectric.buildActivity(FinanceActivity.class).setup().get());
        ((EditText) add.findViewById(R.id.et_cardNumber)).setText("6225 88");
        add.findViewById(R.id.tv_confirm).performClick();
        // With no bank chosen the refusal comes first and at once, before the number is looked at.
        assertEquals("请选择银行", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.rl_bankcard).performClick();
        shadowOf((ListView) add.findViewById(R.id.lv_bankcard)).performItemClick(0);
        add.findViewById(R.id.tv_confirm).performClick();
        // Once a bank is chosen the partial number is refused; this toast is awaited, and the
        // screen stays open.
        TestServer.await(() -> "银行卡号格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, add.isFinishing());
    }

    @Test
    public void addingACardWithoutALoginAsksForOne() {
        // No sign-in here, so the screen shows the login prompt and finishes during setup.
        AddBankCardActivity add = Robolectric.buildActivity(AddBankCardActivity.class).setup().get();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(true, add.isFinishing());
    }
}
