/*
 * Exercises the finance screen under Robolectric against a local database filled through the ORM
 * helper, checking the transaction list rows, the transfer form and the card picker dialog. Each
 * test signs a fresh user up and in during setUp, stores cards and history rows with that user's
 * id, and then builds the activity so its list is filled from rows already in the database. Helper
 * methods read rendered rows back as single strings, drive the picker, date and time dialogs, and
 * run the main looper so posted work finishes before assertions. Card changes are also looked up
 * on the server through RetrofitApi to check that they were sent.
 */
package tech.ralrera.drblog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import tech.ralrera.drblog.ORM.HelperFactory;
import tech.ralrera.drblog.model.FinanceCard;
import tech.ralrera.drblog.model.FinanceTransfer;
import tech.ralrera.drblog.model.Income;
import tech.ralrera.drblog.model.Outgoing;
import tech.ralrera.drblog.rest.RetrofitApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The transactions list, transfers between cards and the card picker. */
public class ActivityFinanceTest extends AppTestBase {

    /**
     * Id of the user signed in for the current test; card() stamps it on each card it creates.
     */
    private int userId;
    /**
     * Set by each test or by openTransfer; transaction, picker, screen and pickDate all read it,
     * so it must be set before any of them is called.
     */
    private ActivityFinance activity;

    @Before
    public void setUp() throws Exception {
        // A new email each run keeps accounts from clashing between tests; the returned id string
        // is parsed to the int that FinanceCard.setUser_id takes.
        userId = Integer.parseInt(signUpAndSignIn(newEmail(), "secret1"));
    }

    /**
     * Saves a card straight through the DAO so it exists before the activity loads; the id filled
     * in on create is what history rows use to point at the card.
     */
    private FinanceCard card(String name, double balance) throws Exception {
        FinanceCard card = new FinanceCard();
        card.setName(name);
        card.setBalance(balance);
        card.setUser_id(userId);
        HelperFactory.getHelper().getFinanceCardDAO().create(card);
        return card;
    }

    /**
     * Runs everything queued on the main looper, needed after a tab change or a dialog button
     * whose effects are posted rather than run at once.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast means the id must name a TextView or a subclass of it, which includes the buttons
     * and labels read here.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** One row of the transactions list: arrow, operation, sum, from and to cards ("-" when hidden), date, comment. */
    private String transaction(int position) {
        // A fresh row is bound through the adapter rather than read from the list's children, so
        // the row exists even though Robolectric does not lay the list out.
        ListView list = (ListView) activity.findViewById(R.id.lvTransactions);
        View row = list.getAdapter().getView(position, null, list);
        // The arrow is identified by the resource it was created from, and its entry name goes
        // into the string, such as finance_list_green_arrow for an income.
        int arrow = shadowOf(((ImageView) row.findViewById(R.id.ivType)).getDrawable()).getCreatedFromResId();
        // A hidden card adds "-" instead of its text, so an income row shows "-" for the from card
        // and an outgoing row shows "-" for the to card.
        return activity.getResources().getResourceEntryName(arrow) + " " + text(row, R.id.tvOperation) + " " + text(row, R.id.tvSum)
                + " " + (row.findViewById(R.id.fromCard).getVisibility() == View.VISIBLE ? text(row, R.id.tvFrom) : "-")
                + " " + (row.findViewById(R.id.toCard).getVisibility() == View.VISIBLE ? text(row, R.id.tvTo) : "-")
                + " " + text(row, R.id.tvDate) + " " + text(row, R.id.tvComment);
    }

    /**
     * The transfer form is on the second tab; idle lets the tab change settle before its views are
     * used.
     */
    private ActivityFinance openTransfer() {
        activity = Robolectric.setupActivity(ActivityFinance.class);
        ((TabLayout) activity.findViewById(R.id.tabsFinance)).getTabAt(1).select();
        idle();
        return activity;
    }

    /** Opens a card picker (spinFromCard or spinToCard) and returns its dialog. */
    private Dialog picker(int label) {
        // The latest shown dialog is taken as the picker, so no other dialog may open between the
        // click and this lookup.
        activity.findViewById(label).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Binds the picker's row and clicks the given view of it (llItemBody, btnEdit or btnRemove). */
    private static void clickRow(Dialog picker, int position, int view) {
        // Listeners are attached when the row is bound, so clicking a view of this fresh row fires
        // the same handler as a tap on the list.
        ListView list = (ListView) picker.findViewById(R.id.lvOptions);
        list.getAdapter().getView(position, null, list).findViewById(view).performClick();
    }

    private View screen() {
        // The decor view covers the whole window, so fields of the selected tab are found as well.
        return activity.getWindow().getDecorView();
    }

    /**
     * setText fires any text watchers, which the sum and percent fields rely on to update the
     * transfer sum.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * The date dialog's OK opens the time dialog, so the looper must run before the time dialog is
     * fetched as the latest one; the second idle lets the label update.
     */
    private void pickDate() {
        activity.findViewById(R.id.btnPickDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so the label shows a month one higher than the value
        // passed.
        date.updateDate(2024, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The signed-in user's payment account with this name on the server, or null. */
    private static JSONObject serverCard(String name) throws Exception {
        // Scans all of the user's cards and returns the first whose name matches exactly, so two
        // cards with the same name cannot be told apart.
        JSONArray cards = RetrofitApi.getCards();
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("name").equals(name)) return cards.getJSONObject(i);
        }
        // The waitFor conditions treat null as not yet on the server.
        return null;
    }

    @Test
    public void transactionsListShowsIncomesOutgoingsAndTransfers() throws Exception {
        // Rows show each card's stored balance, not one changed by the seeded history: the cash
        // card still reads 1000.0 after a 1500 income is stored for it.
        FinanceCard cash = card("Наличные", 1000);
        FinanceCard bank = card("Карта", 500);
        Income income = new Income();
        income.setAmount(1500);
        income.setPayment_account_id(cash.getId());
        income.setPay_at("2024-03-15 10:00:00");
        income.setComment("Прием");
        income.setUser_id(userId);
        HelperFactory.getHelper().getIncomeDAO().create(income);
        Outgoing outgoing = new Outgoing();
        outgoing.setAmount(200);
        outgoing.setPayment_account_id(bank.getId());
        outgoing.setPay_at("2024-03-16 11:00:00");
        outgoing.setComment("Материалы");
        outgoing.setUser_id(userId);
        HelperFactory.getHelper().getOutgoingDAO().create(outgoing);
        FinanceTransfer transfer = new FinanceTransfer();
        transfer.setSum(300);
        transfer.setFromCardId(cash.getId());
        transfer.setToCardId(bank.getId());
        // The transfer's date is stored as display text, unlike the pay_at timestamps, and the row
        // shows it as given.
        transfer.setDate("Fri, 15.03.2024 14:30");
        transfer.setComment("Инкассация");
        HelperFactory.getHelper().getFinanceTransferDAO().create(transfer);

        activity = Robolectric.setupActivity(ActivityFinance.class);
        // Income and outgoing sums print as doubles while the transfer sum prints without a
        // fraction, as its getSum returns a whole number.
        assertEquals("finance_list_green_arrow Зачислено 1500.0руб. - Наличные: 1000.0руб. 2024-03-15 10:00:00 Прием", transaction(0));
        assertEquals("finance_list_red_arrow Списано 200.0руб. Карта: 500.0руб. - 2024-03-16 11:00:00 Материалы", transaction(1));
        assertEquals("finance_list_left_right_arrow Списано 300руб. Наличные: 1000.0руб. Карта: 500.0руб. Fri, 15.03.2024 14:30 Инкассация", transaction(2));
    }

    /** A card that a transfer or an income names is deleted; the list still shows them, without that card. */
    @Test
    public void transactionsListSurvivesADeletedCard() throws Exception {
        FinanceCard gone = card("Старая", 10);
        FinanceCard bank = card("Карта", 500);
        FinanceTransfer transfer = new FinanceTransfer();
        transfer.setSum(5);
        transfer.setFromCardId(gone.getId());
        transfer.setToCardId(bank.getId());
        HelperFactory.getHelper().getFinanceTransferDAO().create(transfer);
        Income income = new Income();
        income.setAmount(7);
        income.setPayment_account_id(gone.getId());
        income.setUser_id(userId);
        HelperFactory.getHelper().getIncomeDAO().create(income);
        // The card is deleted only after the transfer and income point at it, leaving their card
        // ids without a matching row.
        HelperFactory.getHelper().getFinanceCardDAO().delete(gone);

        activity = Robolectric.setupActivity(ActivityFinance.class);
        // With no date or comment both fields are empty, so the string ends in two spaces; the to
        // card is hidden here since its card is gone.
        assertEquals("finance_list_green_arrow Зачислено 7.0руб. - -  ", transaction(0));
        // Only the deleted from card is hidden; the surviving to card still shows its name and
        // balance.
        assertEquals("finance_list_left_right_arrow Списано 5руб. - Карта: 500.0руб.  ", transaction(1));
    }

    /** After a transfer the date label is reset, so the next transfer needs a new date. */
    @Test
    public void transferMovesThePercentOfTheSumBetweenCards() throws Exception {
        // Worked case: sum 500 at 10 percent gives a transfer of 50, so 1000 becomes 950 and 100
        // becomes 150.
        FinanceCard from = card("Наличные", 1000);
        FinanceCard to = card("Карта", 100);
        openTransfer();
        // Picker rows follow creation order here: row 0 is the cash card and row 1 the bank card.
        clickRow(picker(R.id.spinFromCard), 0, R.id.llItemBody);
        clickRow(picker(R.id.spinToCard), 1, R.id.llItemBody);
        assertEquals("Наличные: 1000.0руб.", text(screen(), R.id.spinFromCard));
        type(screen(), R.id.tvSum, "500");
        // With no percent typed the transfer sum is the whole sum.
        assertEquals("500руб.", text(screen(), R.id.tvTransferSum));
        type(screen(), R.id.tvPercentFromSum, "10");
        assertEquals("50руб.", text(screen(), R.id.tvTransferSum));
        type(screen(), R.id.etNote, "Сдача");
        pickDate();
        // The label text itself is what the transfer stores as its date, checked below.
        String date = text(screen(), R.id.btnPickDate);
        assertTrue(date, date.endsWith("15.03.2024 14:30"));
        activity.findViewById(R.id.btnOk).performClick();

        assertEquals(950.0, HelperFactory.getHelper().getFinanceCardDAO().getFinanceCardById(from.getId()).getBalance(), 0);
        assertEquals(150.0, HelperFactory.getHelper().getFinanceCardDAO().getFinanceCardById(to.getId()).getBalance(), 0);
        List<FinanceTransfer> transfers = HelperFactory.getHelper().getFinanceTransferDAO().getAllFinanceTransfers();
        assertEquals(1, transfers.size());
        assertEquals(50, transfers.get(0).getSum());
        assertEquals(date, transfers.get(0).getDate());
        // A successful transfer clears the from card label along with the date.
        assertEquals("", text(screen(), R.id.spinFromCard));

        // The second transfer has cards, sum and note but no date, so it is refused with an error
        // on the date label and the count stays at one.
        clickRow(picker(R.id.spinFromCard), 0, R.id.llItemBody);
        clickRow(picker(R.id.spinToCard), 1, R.id.llItemBody);
        type(screen(), R.id.tvSum, "100");
        type(screen(), R.id.etNote, "Еще");
        activity.findViewById(R.id.btnOk).performClick();
        assertNotNull(((TextView) activity.findViewById(R.id.btnPickDate)).getError());
        assertEquals(1, HelperFactory.getHelper().getFinanceTransferDAO().getAllFinanceTransfers().size());

        // A transfer from a card to itself leaves its balance as it was.
        clickRow(picker(R.id.spinToCard), 0, R.id.llItemBody);
        // The date is picked again because the label was reset after the first transfer.
        pickDate();
        activity.findViewById(R.id.btnOk).performClick();
        // The from balance stays 950 although the sum was 100, yet the transfer is still recorded,
        // making two.
        assertEquals(950.0, HelperFactory.getHelper().getFinanceCardDAO().getFinanceCardById(from.getId()).getBalance(), 0);
        assertEquals(2, HelperFactory.getHelper().getFinanceTransferDAO().getAllFinanceTransfers().size());
    }

    @Test
    public void transferWithoutCardsSumOrDateIsRefused() throws Exception {
        card("Наличные", 1000);
        openTransfer();
        // With every field empty, all four fields get the same error and nothing is stored.
        activity.findViewById(R.id.btnOk).performClick();
        for (int id : new int[]{R.id.spinFromCard, R.id.spinToCard, R.id.btnPickDate, R.id.tvSum}) {
            assertEquals("Поле не может быть пустым", ((TextView) activity.findViewById(id)).getError().toString());
        }
        assertEquals(0, HelperFactory.getHelper().getFinanceTransferDAO().getAllFinanceTransfers().size());
        // getItems takes the user id as a string; the only card keeps its 1000 balance.
        assertEquals(1000.0, HelperFactory.getHelper().getFinanceCardDAO().getItems("" + userId).get(0).getBalance(), 0);
    }

    /** A new card gets the user's id, an edit keeps the shown balance, and each change reaches the server. */
    @Test
    public void cardsAreAddedEditedPickedAndDeletedInThePicker() throws Exception {
        openTransfer();
        Dialog picker = picker(R.id.spinFromCard);
        // The picker dialog has its own code, title and balance fields, the balance being etPrice.
        type(picker.getWindow().getDecorView(), R.id.etCode, "01");
        type(picker.getWindow().getDecorView(), R.id.etTitle, "Сбербанк");
        type(picker.getWindow().getDecorView(), R.id.etPrice, "1500");
        picker.findViewById(R.id.btnAdd).performClick();
        ListView list = (ListView) picker.findViewById(R.id.lvOptions);
        assertEquals(1, list.getAdapter().getCount());
        // The list shows the card at once, while the server copy arrives later, so its presence is
        // polled.
        waitFor("the new card on the server", () -> serverCard("Сбербанк") != null);
        assertEquals(1500, serverCard("Сбербанк").getDouble("balance"), 0);

        clickRow(picker, 0, R.id.btnEdit);
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit dialog is filled with the balance formatted as a double.
        assertEquals("1500.0", text(edit.getWindow().getDecorView(), R.id.etPrice));
        // A cleared balance is refused and the dialog stays.
        type(edit.getWindow().getDecorView(), R.id.etPrice, "");
        // Within the edit dialog btnEdit is its save button, not the row's edit button.
        edit.findViewById(R.id.btnEdit).performClick();
        assertEquals("обязательное поле", ((TextView) edit.findViewById(R.id.etPrice)).getError().toString());
        assertTrue(edit.isShowing());
        type(edit.getWindow().getDecorView(), R.id.etPrice, "1500.0");
        type(edit.getWindow().getDecorView(), R.id.etTitle, "Сбер");
        edit.findViewById(R.id.btnEdit).performClick();
        // The row is bound again to show that the list picked up the new title.
        assertEquals("Сбер", text(list.getAdapter().getView(0, null, list), R.id.tvTitle));
        waitFor("the edit on the server", () -> serverCard("Сбер") != null);

        clickRow(picker, 0, R.id.llItemBody);
        // Picking a row sets the label to the name and balance and closes the picker.
        assertEquals("Сбер: 1500.0руб.", text(screen(), R.id.spinFromCard));
        assertFalse(picker.isShowing());

        Dialog toPicker = picker(R.id.spinToCard);
        // Removing from the to picker also deletes the local card, so the from picker's card is
        // gone too.
        clickRow(toPicker, 0, R.id.btnRemove);
        assertEquals(0, ((ListView) toPicker.findViewById(R.id.lvOptions)).getAdapter().getCount());
        assertEquals(0, HelperFactory.getHelper().getFinanceCardDAO().getItems("" + userId).size());
        // The server keeps the card but marks it deleted, which is why it can still be found by
        // name.
        waitFor("the delete on the server", () -> serverCard("Сбер").getInt("deleted") == 1);
    }
}
