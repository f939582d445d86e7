/*
 * Exercises the cart screen, the checkout form, the profile tab's orders list, the order detail
 * and the payment-return link against the ShopServer, checking both the screens and what the
 * server and CartStore hold afterwards. cart and placeOrder build state the way the app does,
 * through CartStore and the real checkout screen, so the orders are created by the server itself.
 * shownRow forces a fixed-size layout before reading a row. answer clicks a button on the newest
 * AlertDialog and idles the main looper so the click's work has run before the asserts.
 */
package com.example.peyman.parsian;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.shop.CartStore;
import app.shop.CountLabel;
import app.shop.LoginManager;
import app.shop.OrderCounter;
import app.shop.PurchaseListFragment;
import shopserver.ShopServer;

/** Cart, checkout, my orders, order detail and the payment return, run as a user runs them. */
public class CartAndOrdersTest extends ShopTestBase {

    /** Empties the cart, then adds (id, count) pairs the way the product screens do. */
    private void cart(Object... idCount) {
        // Clearing first means each call starts from exactly these lines. Adding through addToCart
        // means a repeated label merges as it does in the app, which
        // cartStoreAddsUpdatesAndRemovesByLabel relies on.
        CartStore.clearCart(app);
        // Arguments come in pairs, a String label then an Integer count. An odd length or wrong
        // types fail with an index or cast exception.
        for (int i = 0; i < idCount.length; i += 2) {
            CountLabel line = new CountLabel();
            line.setLabel((String) idCount[i]);
            line.setCount((Integer) idCount[i + 1]);
            CartStore.addToCart(line, app);
        }
    }

    /**
     * The adapter is waited on because the rows show prices read from the server, so they only
     * appear once that answer is in.
     */
    private Activity_Cart openCart() {
        Activity_Cart a = Robolectric.buildActivity(Activity_Cart.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rec_cart);
        waitFor("cart lines", () -> rv.getAdapter() != null);
        return a;
    }

    /** Lays the list out and returns row i's view. */
    private static View shownRow(RecyclerView rv, int i) {
        // Scroll first so row i is among those laid out, then measure and lay out at exactly 1080
        // by 1920. Without a layout pass no holder is bound, findViewHolderForAdapterPosition
        // returns null, and itemView would throw.
        rv.scrollToPosition(i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * getLatestDialog is the most recently created dialog, so this only works while the confirm
     * dialog is the newest one. The idle runs the click handler and anything it posted.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True only if every dialog shown so far has since closed, so a leftover progress or confirm
     * dialog makes it false.
     */
    private static boolean noDialogShown() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    /**
     * Fills receiver phone, postal code and address, then clicks final pay. The click opens the
     * confirm dialog, and the caller answers it with answer.
     */
    private static void type(Activity_getdata_buy a, String phone, String postalCode, String address) {
        ((EditText) a.findViewById(R.id.ed_num)).setText(phone);
        ((EditText) a.findViewById(R.id.ed_code)).setText(postalCode);
        ((EditText) a.findViewById(R.id.ed_address)).setText(address);
        a.findViewById(R.id.btn_finalpayed).performClick();
    }

    /** Runs the checkout for these cart lines; returns the pay link's intent. */
    private Intent placeOrder(Object... idCount) {
        // Answers yes and waits for the form to finish, which the checkout test shows happens once
        // the order is posted. The activity it started is the pay link.
        cart(idCount);
        Activity_getdata_buy a = Robolectric.buildActivity(Activity_getdata_buy.class).setup().get();
        type(a, "09121234567", "1234567890", "تهران، خیابان یک");
        answer(BUTTON_POSITIVE);
        waitFor("the order", a::isFinishing);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The detail is read from the server after launch, so a non-empty total field is taken as the
     * sign that the order arrived.
     */
    private Activity_Order openOrder(Intent intent) {
        Activity_Order a = Robolectric.buildActivity(Activity_Order.class, intent).setup().get();
        waitFor("the order", () -> text(a, R.id.tv_sumPrice_order).length() > 0);
        return a;
    }

    @Test
    public void cartShowsServerPricesChangesCountsAndDeletesLines() {
        signIn();
        // p1 costs 400000 and p2 costs 380000. The first row shows 2 × 400000 = 800000, and the
        // footer shows 800000 + 380000 = 1180000.
        cart("p1", 2, "p2", 1);
        Activity_Cart a = openCart();
        RecyclerView rv = a.findViewById(R.id.rec_cart);
        assertEquals(2, rv.getAdapter().getItemCount());
        View first = shownRow(rv, 0);
        assertEquals("غذای خشک سگ", text(first, R.id.name_cart));
        assertEquals("قیمت واحد 400000", text(first, R.id.tv_price_cart));
        assertEquals("قیمت کل 800000", text(first, R.id.tv_final_price));
        assertEquals("کیلوگرم", text(first, R.id.tv_amount_item));
        assertEquals("2", text(first, R.id.tv_number_product));
        assertEquals("1180000", text(a, R.id.tv_show_finalPrice_cart));

        // Plus on p2 raises it to 2, giving 2 × 380000 = 760000, and the footer becomes 800000 +
        // 760000 = 1560000. The saved cart's second line is also updated to 2.
        shownRow(rv, 1).findViewById(R.id.iv_add_count_cart).performClick();
        assertEquals("2", text(shownRow(rv, 1), R.id.tv_number_product));
        assertEquals("قیمت کل 760000", text(shownRow(rv, 1), R.id.tv_final_price));
        assertEquals("1560000", text(a, R.id.tv_show_finalPrice_cart));
        assertEquals(2, CartStore.loadCart(app).get(1).getCount());

        // Deleting p1 after a yes leaves p2 alone at 760000. Deleting that last line finishes the
        // screen and empties the saved cart.
        shownRow(rv, 0).findViewById(R.id.btn_deleteFromCart).performClick();
        answer(BUTTON_POSITIVE);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("760000", text(a, R.id.tv_show_finalPrice_cart));
        assertEquals("p2", CartStore.loadCart(app).get(0).getLabel());
        shownRow(rv, 0).findViewById(R.id.btn_deleteFromCart).performClick();
        answer(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertTrue(CartStore.loadCart(app).isEmpty());
    }

    @Test
    public void cartCountsStayBetweenOneAndTheAvailableCountAndDeleteNeedsAYes() {
        signIn();
        // p2 starts at 4: the first plus reaches the 5 available, and the second plus is refused
        // with the maximum toast.
        cart("p2", 4, "p3", 1); // p2: 5 available
        Activity_Cart a = openCart();
        RecyclerView rv = a.findViewById(R.id.rec_cart);
        shownRow(rv, 0).findViewById(R.id.iv_add_count_cart).performClick();
        shownRow(rv, 0).findViewById(R.id.iv_add_count_cart).performClick();
        assertEquals("حداکثر تعداد موجود5می باشد", ShadowToast.getTextOfLatestToast());
        // Minus on a line at 1 is refused with the minimum toast, and the count stays at 1.
        shownRow(rv, 1).findViewById(R.id.iv_remove_count_cart).performClick();
        assertEquals("حداقل مقدار ۱ می باشد.", ShadowToast.getTextOfLatestToast());
        assertEquals("5", text(shownRow(rv, 0), R.id.tv_number_product));
        assertEquals("1", text(shownRow(rv, 1), R.id.tv_number_product));
        // The footer reads 5 × 380000 + 1 × 65000 = 1900000 + 65000 = 1965000, and the saved cart
        // holds the same counts.
        assertEquals("1965000", text(a, R.id.tv_show_finalPrice_cart));
        assertEquals(5, CartStore.loadCart(app).get(0).getCount());
        assertEquals(1, CartStore.loadCart(app).get(1).getCount());

        // Answering no on the delete prompt keeps both lines, on screen and in storage.
        shownRow(rv, 0).findViewById(R.id.btn_deleteFromCart).performClick();
        answer(BUTTON_NEGATIVE);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, CartStore.loadCart(app).size());
    }

    @Test
    public void emptyCartShowsNoTotalNorBuyButtonAndStaysUsable() {
        signIn();
        // cart() with no pairs only clears. The screen is then idled rather than waited on, and it
        // must hide the footer and buy button, leave no dialog open, and still close on back.
        cart();
        Activity_Cart a = Robolectric.buildActivity(Activity_Cart.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.linear_show_finalPrice).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_buy).getVisibility());
        assertTrue(noDialogShown());
        a.findViewById(R.id.imgbtn_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cartListsAProductWithoutABrand() {
        signIn();
        cart("p1", 2);
        // A canned answer for this path with a null brand and a null priceWithOffer. The line must
        // still be listed and priced from price: 2 × 1000 = 2000.
        server.answer("Product/GetProductsByIds", 200, "{\"data\":[{\"productId\":\"p1\",\"name\":\"غذا\",\"availableCount\":3,"
                + "\"amountType\":\"کیلوگرم\",\"brand\":null,\"price\":1000,\"priceWithOffer\":null,\"picUrl\":\"a.jpg\"}]}");
        Activity_Cart a = openCart();
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rec_cart)).getAdapter().getItemCount());
        assertEquals("2000", text(a, R.id.tv_show_finalPrice_cart));
    }

    @Test
    public void cartStoreAddsUpdatesAndRemovesByLabel() {
        // The second p1 pair merges into the first line as 2 + 3 = 5 and keeps its place, and the
        // toast reports the merged count.
        cart("p1", 2, "p2", 1, "p1", 3);
        List<CountLabel> lines = CartStore.loadCart(app);
        assertEquals(2, lines.size());
        assertEquals("p1", lines.get(0).getLabel());
        assertEquals(5, lines.get(0).getCount());
        assertEquals("5 عدد از این محصول در سبد خرید وجود دارد ", ShadowToast.getTextOfLatestToast());
        // The new quantity is passed as text, and p2 goes from 1 to 4.
        CartStore.updateQuantity("p2", "4", app);
        CartStore.removeFromCart("p1", app);
        lines = CartStore.loadCart(app);
        assertEquals(1, lines.size());
        assertEquals("p2", lines.get(0).getLabel());
        assertEquals(4, lines.get(0).getCount());
        // Only p2 remains. OrderCounter gives 1, so it counts lines, not units, since the one line
        // holds 4.
        assertEquals(1, OrderCounter.countOrders(app));
    }

    @Test
    public void checkoutPostsAnUnpaidOrderOpensThePayLinkAndEmptiesTheCart() {
        signIn();
        cart("p1", 2, "p3", 1);
        Activity_Cart c = openCart();
        // Buy starts the checkout form and finishes the cart screen.
        c.findViewById(R.id.btn_buy).performClick();
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(Activity_getdata_buy.class.getName(), next.getComponent().getClassName());
        assertTrue(c.isFinishing());

        // The form is built from the exact intent the cart started.
        Activity_getdata_buy a = Robolectric.buildActivity(Activity_getdata_buy.class, next).setup().get();
        type(a, "09121234567", "1234567890", "تهران، خیابان یک");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(BUTTON_POSITIVE);
        // The next activity is a view intent on the local server's pay page for the new purchase.
        Intent pay = nextStarted(a);
        ShopServer.Order o = server.data.orders.get(0);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("http://127.0.0.1:" + server.port() + "/pay/" + o.purchaseId, pay.getDataString());
        // The new order has status 0, which reads as unpaid elsewhere. It belongs to u1, holds the
        // typed receiver fields and the per-line prices, and sums to 2 × 400000 + 65000 = 865000.
        assertEquals(0, o.status);
        assertEquals("u1", o.userId);
        assertEquals("09121234567 1234567890 تهران، خیابان یک", o.receiverPhone + " " + o.postalCode + " " + o.address);
        assertEquals("p1 2 400000", o.lines.get(0).productId + " " + o.lines.get(0).count + " " + o.lines.get(0).price);
        assertEquals("p3 1 65000", o.lines.get(1).productId + " " + o.lines.get(1).count + " " + o.lines.get(1).price);
        assertEquals(865000, o.sumPrice);
        // After the order exists the form closes, the saved cart is emptied and no dialog stays
        // open.
        assertTrue(a.isFinishing());
        assertTrue(CartStore.loadCart(app).isEmpty());
        assertTrue(noDialogShown());
    }

    @Test
    public void checkoutChecksPhonePostalCodeAndAddressBeforePosting() {
        signIn();
        cart("p1", 1);
        Activity_getdata_buy a = Robolectric.buildActivity(Activity_getdata_buy.class).setup().get();
        // A nine-digit phone wrapped in spaces is refused. Each later call changes one field, so
        // each refusal toast is reached in turn.
        type(a, " 091234567 ", "1234567890", "خیابان");
        answer(BUTTON_POSITIVE);
        assertEquals("لطفا شماره تماس خود را کامل وارد کنید", ShadowToast.getTextOfLatestToast());
        type(a, "09121234567", "", "خیابان");
        answer(BUTTON_POSITIVE);
        assertEquals("لطفا کد پستی خود را وارد نمایید", ShadowToast.getTextOfLatestToast());
        type(a, "09121234567", "1234567890", "");
        answer(BUTTON_POSITIVE);
        assertEquals("لطفا آدرس خود را وارد نمایید", ShadowToast.getTextOfLatestToast());
        type(a, "09121234567", "1234567890", "خیابان");
        // After answering no and idling half a second, nothing has been posted and the form is
        // still open.
        answer(BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(server.data.orders.isEmpty());
        assertFalse(a.isFinishing());
    }

    @Test
    public void refusedOrderShowsTheServersMessageAndLeavesTheScreenUsable() {
        signIn();
        // The server refuses the order for stock, and its own message is shown as the toast. The
        // form stays open, no order is stored, and the cart keeps its line so the user can change
        // it.
        cart("p4", 1); // none available
        Activity_getdata_buy a = Robolectric.buildActivity(Activity_getdata_buy.class).setup().get();
        type(a, "09121234567", "1234567890", "خیابان");
        answer(BUTTON_POSITIVE);
        waitForToast("موجودی توپ بازی کافی نیست");
        assertTrue(noDialogShown());
        assertFalse(a.isFinishing());
        assertTrue(server.data.orders.isEmpty());
        assertEquals(1, CartStore.loadCart(app).size());
    }

    /** Opens the profile tab's orders list as the user does. */
    private static void openMyOrders(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.btnnav)).setSelectedItemId(R.id.item_profile);
        // The profile tab's views are only there after the tab switch has been processed, so the
        // looper is idled before the orders entry is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tv_order).performClick();
    }

    /** The shown orders list, once its first page has come. */
    private RecyclerView myOrders(MainActivity main) {
        // The idle lets the fragment transaction run, so the orders fragment is in the profile
        // frame before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PurchaseListFragment f = (PurchaseListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.frame_show_fragments_profile);
        RecyclerView rv = f.getView().findViewById(R.id.rv_orders_show);
        waitFor("my orders", () -> rv.getAdapter() != null);
        return rv;
    }

    @Test
    public void myOrdersListsCodeTotalDateAndStatusAndOpensTheDetail() {
        signIn();
        // Two orders: 1 × 400000, then 2 × 65000 = 130000. The first is then set to status 2,
        // which the list shows with the paid-successfully label.
        placeOrder("p1", 1);
        ShopServer.Order first = server.data.orders.get(0);
        placeOrder("p3", 2);
        server.setOrderStatus(first.purchaseId, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMyOrders(main);
        RecyclerView rv = myOrders(main);
        // Newest first: the second order has code 1002, total 130000, unpaid, and its date equals
        // today's Persian date as LoginManager formats it.
        assertEquals(2, rv.getAdapter().getItemCount());
        View newest = shownRow(rv, 0), oldest = shownRow(rv, 1);
        assertEquals("کد سفارش 1002", text(newest, R.id.tv_OrderNumber_rv));
        assertEquals("قیمت کل 130000", text(newest, R.id.tv_productCount_purchased));
        assertEquals("پرداخت نشده", text(newest, R.id.tv_productPrice_purchased));
        assertEquals(new LoginManager(app).currentPersianDate(), text(newest, R.id.tv_date_order_item));
        assertEquals("پرداخت موفق", text(oldest, R.id.tv_productPrice_purchased));

        // Both a row itself and its detail button open Activity_Order with that row's purchaseId.
        oldest.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_Order.class.getName(), detail.getComponent().getClassName());
        assertEquals(first.purchaseId, detail.getStringExtra("orderId"));
        newest.findViewById(R.id.btn_order_detail).performClick();
        assertEquals(server.data.orders.get(1).purchaseId, shadowOf(main).getNextStartedActivity().getStringExtra("orderId"));

        // Moving to bookmarks and popping back rebuilds the orders list view, which must load
        // again and show both orders.
        main.findViewById(R.id.tv_mybookmark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().popBackStack(); // back to the orders list, whose view is made again
        assertEquals(2, myOrders(main).getAdapter().getItemCount());
    }

    @Test
    public void myOrdersWithoutADataArrayShowTheErrorToast() {
        signIn();
        // A reply with no data array must give the error toast, not an empty list.
        server.answer("Purchase/getMyPurchases/0/20", 200, "{}");
        openMyOrders(Robolectric.buildActivity(MainActivity.class).setup().get());
        waitForToast(" مشکل در دریافت لیست سفارشات شما ");
    }

    @Test
    public void myOrdersLoadTheNextPageAtTheEndOfTheList() {
        signIn();
        // 21 orders: the first page holds 20, and scrolling to the end brings the 21st, the
        // oldest, with code 1001.
        for (int i = 0; i < 21; i++) placeOrder("p3", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMyOrders(main);
        RecyclerView rv = myOrders(main);
        assertEquals(20, rv.getAdapter().getItemCount());
        shownRow(rv, 0);
        rv.scrollBy(0, 100_000);
        waitFor("the second page", () -> rv.getAdapter().getItemCount() == 21);
        assertEquals("کد سفارش 1001", text(shownRow(rv, 20), R.id.tv_OrderNumber_rv));

        // The page after 21 rows is answered without a data array. The result is the error toast,
        // and the list keeps its 21 rows.
        server.answer("Purchase/getMyPurchases/21/20", 200, "{}");
        shownRow(rv, 0);
        rv.scrollBy(0, 100_000);
        waitForToast(" مشکل در دریافت لیست سفارشات شما ");
        assertEquals(21, rv.getAdapter().getItemCount());
    }

    @Test
    public void orderDetailShowsTheOrderAndAsksForANewPayLink() {
        signIn();
        // p1 × 2 = 800000 and the sum is 900000, so the p5 line adds 100000.
        placeOrder("p1", 2, "p5", 1);
        ShopServer.Order o = server.data.orders.get(0);
        Activity_Order a = openOrder(new Intent(app, Activity_Order.class).putExtra("orderId", o.purchaseId));
        assertEquals(new LoginManager(app).currentPersianDate(), text(a, R.id.tv_orderDate_order));
        assertEquals("پرداخت نشده", text(a, R.id.tv_status_order));
        assertEquals("تهران، خیابان یک", text(a, R.id.tv_BuyerAddress_order));
        assertEquals("09121234567", text(a, R.id.tv_BuyerPhone_order));
        assertEquals("1234567890", text(a, R.id.tv_BuyerPostalCode_order));
        assertEquals("900000 ریال ", text(a, R.id.tv_sumPrice_order));
        RecyclerView rv = a.findViewById(R.id.rv_purchasedProducts);
        assertEquals(2, rv.getAdapter().getItemCount());
        View line = shownRow(rv, 0);
        assertEquals("تعداد 2", text(line, R.id.tv_number_product));
        assertEquals("قیمت کل 800000", text(line, R.id.tv_final_price));
        // Order lines use the cart row's ids but hide its count and delete controls.
        assertEquals(View.GONE, line.findViewById(R.id.iv_add_count_cart).getVisibility());
        assertEquals(View.GONE, line.findViewById(R.id.btn_deleteFromCart).getVisibility());

        // A different cart is saved first, to show that paying an older order leaves the current
        // cart untouched.
        cart("p3", 1); // a new cart, apart from this older order
        // Pay opens a view intent on this purchase's pay page and finishes the detail screen.
        a.findViewById(R.id.btn_pay).performClick();
        Intent pay = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("http://127.0.0.1:" + server.port() + "/pay/" + o.purchaseId, pay.getDataString());
        assertTrue(a.isFinishing());
        assertEquals("p3", CartStore.loadCart(app).get(0).getLabel());
    }

    @Test
    public void orderDetailOfAPaidOrderHidesPayAndNamesAMissingUnit() {
        signIn();
        placeOrder("p5", 1);
        ShopServer.Order o = server.data.orders.get(0);
        // Status 2 reads as paid and hides the pay button. A null amountType on the product shows
        // a placeholder unit instead of failing.
        server.setOrderStatus(o.purchaseId, 2);
        server.product("p5").amountType = null;
        Activity_Order a = openOrder(new Intent(app, Activity_Order.class).putExtra("orderId", o.purchaseId));
        assertEquals("پرداخت شده", text(a, R.id.tv_status_order));
        assertEquals(View.GONE, a.findViewById(R.id.btn_pay).getVisibility());
        assertEquals("نامشخص", text(shownRow(a.findViewById(R.id.rv_purchasedProducts), 0), R.id.tv_amount_item));
    }

    @Test
    public void paymentReturnOpensTheOrderWhichShowsWhatTheServerHolds() throws Exception {
        signIn();
        Intent pay = placeOrder("p1", 1);
        String page;
        try (InputStream in = new URL(pay.getDataString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher back = Pattern.compile("href=\"(storeapp://[^\"]+)\"").matcher(page);
        assertTrue(page, back.find());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(back.group(1)));
        // The manifest must route that link to Activity_PayResult.
        assertEquals(Activity_PayResult.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        String id = server.data.orders.get(0).purchaseId;
        // The return screen opens the detail of that purchase and finishes. The detail shows
        // whatever the server holds at that moment: unpaid first, then paid once the same link is
        // opened after the status is set to 2.
        Activity_PayResult r = Robolectric.buildActivity(Activity_PayResult.class, link).setup().get();
        Intent detail = nextStarted(r);
        assertEquals(Activity_Order.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getStringExtra("orderId"));
        assertTrue(r.isFinishing());
        assertEquals("پرداخت نشده", text(openOrder(detail), R.id.tv_status_order));

        server.setOrderStatus(id, 2);
        r = Robolectric.buildActivity(Activity_PayResult.class, link).setup().get();
        assertEquals("پرداخت شده", text(openOrder(nextStarted(r)), R.id.tv_status_order));
    }
}
