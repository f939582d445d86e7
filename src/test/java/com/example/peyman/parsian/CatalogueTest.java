/*
 * Covers browsing: the home tab's slides, parent types and suggestions; sub-category lists; paged
 * and searchable product lists, both as Activity_listProduct and as the shop tab; product detail
 * with its add-to-cart limits; adding from a list row; and bookmarks with the favourites tab.
 * pagesSearchesAndClears and retriesAPageThatFailedOrCameWithoutAList take a root view, so the
 * same checks run on the activity and on the tab's fragment. addProducts puts extra products
 * straight into server.data so that paging crosses a page of 20. slides reads the ImageSlider's
 * slides field reflectively.
 */
package com.example.peyman.parsian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.models.SlideModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.shop.CartStore;
import app.shop.CountLabel;
import shopserver.ShopServer;

/** The catalogue jobs: home, sub-categories, product lists, the shop tab, detail, cart from a row, favourites. */
public class CatalogueTest extends ShopTestBase {
    /**
     * FOOD is the category id that every home shortcut button sends. MORE starts every name
     * addProducts gives, so search results can be told apart from seeded products.
     */
    private static final String FOOD = "035035aa-2c25-4786-8c47-9aba16eeb799", MORE = "محصول نمونه";

    @Test
    public void homeShowsSlidesParentTypesAndSuggestionsAndOpensTheLists() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = main.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        RecyclerView cats = home.findViewById(R.id.rv_cats), suggested = home.findViewById(R.id.rv_products);
        waitFor("home lists", () -> cats.getAdapter() != null && suggested.getAdapter() != null);
        assertEquals(Arrays.asList("حیوانات خانگی", "طیور"), rowTexts(cats, 0));
        assertEquals(Arrays.asList("غذای خشک سگ", "غذای خشک گربه", "مولتی ویتامین طیور"), rowTexts(suggested, 0));
        // The first suggestion shows both 450000 and 400000 ریال, the same 400000 the cart uses as
        // p1's price.
        assertTrue(texts(row(suggested, 0)).containsAll(Arrays.asList("450000", "400000 ریال")));
        // One holder is bound to the discounted row and then to row 1. It must lose the
        // strike-through, because a recycled TextView keeps its paint flags unless binding resets
        // them.
        RecyclerView.Adapter a = suggested.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(suggested, 0);
        a.bindViewHolder(h, 0);
        a.bindViewHolder(h, 1); // the discounted row's view, recycled for a product without discount
        assertEquals(0, ((TextView) h.itemView.findViewById(R.id.tv_pricelistP)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // By now the home's loading dialog must have closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The slider's list is read through the slides field, and setAccessible lets the test read
        // it whatever its access.
        Field f = ImageSlider.class.getDeclaredField("slides");
        f.setAccessible(true);
        waitFor("slides", () -> !slides(f, home).isEmpty());
        assertEquals(Arrays.asList("https://backend.petstore.example/images/slider/s1.jpg",
                "https://backend.petstore.example/images/slider/s2.jpg",
                "https://backend.petstore.example/images/slider/s3.jpg"), slides(f, home));

        // See-all opens the list in suggestion mode, and all six shortcut buttons open the product
        // list for FOOD.
        home.findViewById(R.id.linear_showAll_suggest).performClick();
        Intent all = nextStarted(main);
        assertEquals(Activity_listProduct.class.getName(), all.getComponent().getClassName());
        assertTrue(all.getBooleanExtra("isSuggest", false));
        for (int id : new int[]{R.id.btn_parande, R.id.btn_anti, R.id.btn_ghaza, R.id.btn_dami, R.id.btn_khanegi,
                R.id.btn_khanegi_morgh}) {
            home.findViewById(id).performClick();
            Intent cat = nextStarted(main);
            assertEquals(Activity_listProduct.class.getName(), cat.getComponent().getClassName());
            assertEquals(FOOD, cat.getStringExtra("catId"));
        }
        // A parent-type row opens its sub-categories with that type's id, here the second row,
        // t-poultry.
        row(cats, 1).performClick();
        Intent sub = nextStarted(main);
        assertEquals(Activity_categoryShop.class.getName(), sub.getComponent().getClassName());
        assertEquals("t-poultry", sub.getStringExtra("catId"));

        // Detaching and reattaching the same home fragment makes its view again. The new view must
        // load the three suggestions and three slides anew.
        Fragment frag = main.getSupportFragmentManager().findFragmentById(R.id.frame); // its view made again
        main.getSupportFragmentManager().beginTransaction().detach(frag).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(frag).commitNow();
        RecyclerView again = frag.getView().findViewById(R.id.rv_products);
        waitFor("home again", () -> again.getAdapter() != null && !slides(f, frag.getView()).isEmpty());
        assertEquals(3, again.getAdapter().getItemCount());
        assertEquals(3, slides(f, frag.getView()).size());
    }

    @Test
    public void homeClosesItsLoadingDialogWhenTheServerIsDown() {
        // With the server stopped every request fails, and the home's loading dialog must still
        // close.
        server.stop();
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void subCategoriesListTheParentsChildrenAndOpenTheirProducts() {
        // The children of t-pets come in server order. Clicking the second opens its products with
        // its id.
        Activity shop = Robolectric.buildActivity(Activity_categoryShop.class,
                new Intent(app, Activity_categoryShop.class).putExtra("catId", "t-pets")).setup().get();
        RecyclerView rv = shop.findViewById(R.id.rv_sub_cat);
        waitFor("sub-categories", () -> rv.getAdapter() != null);
        assertEquals(Arrays.asList("غذای حیوانات", "اسباب بازی"), rowTexts(rv, 0));
        row(rv, 1).performClick();
        Intent list = nextStarted(shop);
        assertEquals(Activity_listProduct.class.getName(), list.getComponent().getClassName());
        assertEquals("t-toys", list.getStringExtra("catId"));
    }

    @Test
    public void subCategoriesSayTheAnswerFailedWhenItHasNoList() {
        // A reply without a list gives the error toast, and the loading dialog still closes.
        server.answer("ProductType/GetByParentId/t-pets", 200, "{}");
        Robolectric.buildActivity(Activity_categoryShop.class,
                new Intent(app, Activity_categoryShop.class).putExtra("catId", "t-pets")).setup();
        waitForToast("خطا در دریافت ریسپانس");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void productListPagesSearchesAndClears() {
        signIn();
        // The 22 added products plus the seeded ones of that type make the full list 25 long, so
        // it spans two pages of 20.
        addProducts(22, FOOD);
        Activity list = Robolectric.buildActivity(Activity_listProduct.class,
                new Intent(app, Activity_listProduct.class).putExtra("catId", FOOD)).setup().get();
        pagesSearchesAndClears(list.findViewById(android.R.id.content), 25);
    }

    @Test
    public void productListRetriesAPageThatFailedOrCameWithoutAList() {
        addProducts(22, FOOD);
        Activity list = Robolectric.buildActivity(Activity_listProduct.class,
                new Intent(app, Activity_listProduct.class).putExtra("catId", FOOD)).setup().get();
        retriesAPageThatFailedOrCameWithoutAList(list.findViewById(android.R.id.content));
    }

    /**
     * Each bad answer for page 1 must leave 20 rows and close the dialog. After that, a scroll to
     * the end must ask for the same page again, and a one-product answer finally gives 21.
     */
    private void retriesAPageThatFailedOrCameWithoutAList(View root) {
        RecyclerView rv = root.findViewById(R.id.rec_listporoduct);
        waitFor("page 0", () -> rv.getAdapter() != null);
        for (int status : new int[]{500, 200}) { // a failed page, then an answer without a data array
            server.answer("Product/1/20", status, "{}");
            // Scrolling back first means the following scroll to the end moves the list again.
            rv.scrollBy(0, -500);
            scrollToEnd(rv, 20);
            waitFor("page 1 refused", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        server.answer("Product/1/20", 200, "{\"data\":[{\"productId\":\"y\",\"name\":\"y\",\"picUrl\":\"\","
                + "\"description\":\"\",\"amount\":1,\"amountType\":\"\",\"myFavorite\":false,\"brand\":{\"name\":\"\"},"
                + "\"price\":1,\"priceWithOffer\":0,\"availableCount\":1,\"purchasedProducts\":0}]}");
        rv.scrollBy(0, -500);
        scrollToEnd(rv, 21);
    }

    @Test
    public void productListSearchesWithoutACategoryAndFailsPlainlyOnAnAnswerWithoutAList() {
        // Without a catId the list is unfiltered. The search term matches exactly two seeded
        // names.
        Activity list = Robolectric.buildActivity(Activity_listProduct.class, new Intent(app, Activity_listProduct.class)).setup().get();
        RecyclerView rv = list.findViewById(R.id.rec_listporoduct);
        waitFor("page 0", () -> rv.getAdapter() != null);
        type(list, R.id.et_search, "گربه");
        list.findViewById(R.id.btn_search).performClick();
        waitFor("search results", () -> rowTexts(rv, 0).equals(Arrays.asList("غذای خشک گربه", "کنسرو گربه")));
        // The first page asked for when the search is cleared is answered without a data array.
        server.answer("Product/0/20", 200, "{}");
        list.findViewById(R.id.btn_search).performClick(); // clear: the first page comes without a data array
        waitForToast("خطا در دریافت ریسپانس");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void suggestionListShowsOnlySuggestedProducts() {
        // isSuggest lists the same three suggested products as the home screen, and nothing else.
        Activity list = Robolectric.buildActivity(Activity_listProduct.class,
                new Intent(app, Activity_listProduct.class).putExtra("isSuggest", true)).setup().get();
        RecyclerView rv = list.findViewById(R.id.rec_listporoduct);
        waitFor("suggestions", () -> rv.getAdapter() != null);
        assertEquals(Arrays.asList("غذای خشک سگ", "غذای خشک گربه", "مولتی ویتامین طیور"), rowTexts(rv, 0));
    }

    @Test
    public void favouritesDropTheRightRowsWhenTwoUnmarksAnswerInTurn() throws Exception {
        signIn();
        // With p1 added the user has two favourites, p1 and the seeded p2. Both rows are unmarked
        // in turn, and both must then leave the list, even though the answers reach the screen one
        // after the other.
        server.user(PHONE).favorites.add("p1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.btnnav)).setSelectedItemId(R.id.item_profile);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView rv = main.getSupportFragmentManager().findFragmentByTag("findOrderFragment").getView()
                .findViewById(R.id.rv_bookmarks_show);
        waitFor("favourites", () -> rv.getAdapter() != null);
        for (int i = 0; i < 2; i++) {
            row(rv, i).findViewById(R.id.btnimg_postbook).performClick();
            // Polls up to 500 × 10 ms for the server's list to shrink to 1 − i entries, so the
            // second click is only made after the first unmark was answered.
            for (int t = 0; t < 500 && server.user(PHONE).favorites.size() > 1 - i; t++) Thread.sleep(10); // answered, not delivered
        }
        waitFor("both rows dropped", () -> rv.getAdapter().getItemCount() == 0);
    }

    @Test
    public void shopTabPagesSearchesAndClearsAllProducts() {
        // 27 rows: the tab lists every product, so the five seeded ones plus the 22 added.
        pagesSearchesAndClears(openShopTab(), 27);
    }

    @Test
    public void shopTabRetriesAPageThatFailedOrCameWithoutAListAndFailsPlainlyOnAFirstPageWithoutOne() {
        View root = openShopTab();
        // The same retries as the activity. Then, with a search set, a first page without a list
        // must give the error toast. The toast is reset first so an earlier toast with the same
        // text cannot satisfy the wait.
        retriesAPageThatFailedOrCameWithoutAList(root);
        server.answer("Product/0/20", 200, "{}");
        ((EditText) root.findViewById(R.id.et_search)).setText(MORE);
        ShadowToast.reset();
        root.findViewById(R.id.btn_search).performClick();
        waitForToast("خطا در دریافت ریسپانس");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void productDetailShowsTheProductAndAddsTheCountToTheCart() {
        signIn();
        CartStore.clearCart(app);
        // Every field shows the server's p1 record, and the price shown is 400000, the same one
        // the cart uses.
        Activity p = openProduct("p1");
        assertEquals("غذای خشک سگ", text(p, R.id.tv_nameP));
        assertEquals("غذای خشک کامل برای سگ بالغ", text(p, R.id.tv_contextP));
        assertEquals("P-1001", text(p, R.id.tv_product_code));
        assertEquals("نوا", text(p, R.id.tv_product_brand));
        assertEquals("کیلوگرم", text(p, R.id.tvProduct_amuontType));
        assertEquals("400000", text(p, R.id.tv_priceP));
        ((EditText) p.findViewById(R.id.spn_pro)).setText("3");
        // 3 and then 2 of p1 merge into one line of 5. The badge counts lines, so it shows 1, and
        // it becomes visible.
        p.findViewById(R.id.btn_addtoCart).performClick();
        ((EditText) p.findViewById(R.id.spn_pro)).setText("2");
        p.findViewById(R.id.btn_addtoCart).performClick();
        assertEquals(1, CartStore.cartItems.size());
        assertEquals(5, CartStore.cartItems.get(0).getCount());
        assertEquals("p1", CartStore.cartItems.get(0).getLabel());
        assertEquals("1", text(p, R.id.tv_cart_count));
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_cart_count).getVisibility());
    }

    @Test
    public void addToCartRefusesCountsOutsideOneToTheAvailableCount() {
        signIn();
        CartStore.clearCart(app);
        // p2 has 5 available. A count of 6 is over the limit and 0 is under it.
        Activity p = openProduct("p2");
        assertEquals("380000", text(p, R.id.tv_priceP));
        EditText count = p.findViewById(R.id.spn_pro);
        count.setText("6");
        p.findViewById(R.id.btn_addtoCart).performClick();
        waitForToast("حداکثر تعداد موجود این محصول 5 عدد می باشد");
        count.setText("0");
        p.findViewById(R.id.btn_addtoCart).performClick();
        waitForToast("حداقل تعداد 1  می باشد");
        // Eleven digits are refused with the same maximum toast as 6. Nothing is added, and the
        // badge stays invisible.
        count.setText("99999999999"); // more digits than an int holds
        p.findViewById(R.id.btn_addtoCart).performClick();
        waitForToast("حداکثر تعداد موجود این محصول 5 عدد می باشد");
        assertTrue(CartStore.loadCart(app).isEmpty());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.tv_cart_count).getVisibility());
    }

    @Test
    public void productDetailShowsAProductWithoutABrandAndRefusesToAddOneItCouldNotRead() {
        signIn();
        CartStore.clearCart(app);
        // A product with null brand and null priceWithOffer still shows, priced 1000.
        String product = "{\"productId\":\"p1\",\"name\":\"غذا\",\"picUrl\":\"a.jpg\",\"description\":\"\",\"amount\":1,"
                + "\"amountType\":\"عدد\",\"availableCount\":3,\"productCode\":\"P-1\",\"price\":1000,\"priceWithOffer\":null,\"brand\":null}";
        server.answer("Product/ById/p1", 200, product);
        Activity p = openProduct("p1");
        assertEquals("P-1", text(p, R.id.tv_product_code));
        assertEquals("1000", text(p, R.id.tv_priceP));
        // The same product with a null price cannot be read, so the error toast shows. Add-to-cart
        // then reports an available count of 0 and adds nothing.
        server.answer("Product/ById/p2", 200, product.replace("\"price\":1000", "\"price\":null"));
        ShadowToast.reset();
        Activity q = Robolectric.buildActivity(Activity_product.class,
                new Intent(app, Activity_product.class).putExtra("pId", "p2")).setup().get();
        waitForToast("خطا در دریافت اطلاعات");
        q.findViewById(R.id.btn_addtoCart).performClick();
        waitForToast("حداکثر تعداد موجود این محصول 0 عدد می باشد");
        assertTrue(CartStore.loadCart(app).isEmpty());
    }

    @Test
    public void aRowOpensTheProductAndItsCartButtonAddsOneToTheSavedCartAndOpensTheCart() {
        signIn();
        // Only the preferences hold p2 × 2. Adding from a row must load that saved cart first, so
        // p2 stays first and p1 is appended with count 1, and then the cart opens.
        CountLabel saved = new CountLabel();
        saved.setCount(2);
        saved.setLabel("p2");
        CartStore.saveCart(new ArrayList<>(Arrays.asList(saved)), app);
        CartStore.cartItems = new ArrayList<>(); // a fresh process: the cart is only in the preferences
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = main.findViewById(R.id.rv_products);
        waitFor("suggestions", () -> rv.getAdapter() != null);
        View row = row(rv, 0);
        // A row's body opens the product detail with its id, while its cart button is a separate
        // action.
        row.performClick();
        Intent detail = nextStarted(main);
        assertEquals(Activity_product.class.getName(), detail.getComponent().getClassName());
        assertEquals("p1", detail.getStringExtra("pId"));
        row.findViewById(R.id.btn_addCart).performClick();
        assertEquals(Activity_Cart.class.getName(), nextStarted(main).getComponent().getClassName());
        List<CountLabel> cart = CartStore.loadCart(app);
        assertEquals(2, cart.size());
        assertEquals("p2", cart.get(0).getLabel());
        assertEquals("p1", cart.get(1).getLabel());
        assertEquals(1, cart.get(1).getCount());
    }

    @Test
    public void bookmarksToggleOnTheServerAndTheFavouritesTabListsAndUnmarks() {
        signIn();
        Activity list = Robolectric.buildActivity(Activity_listProduct.class,
                new Intent(app, Activity_listProduct.class).putExtra("isSuggest", true)).setup().get();
        RecyclerView rv = list.findViewById(R.id.rec_listporoduct);
        waitFor("list", () -> rv.getAdapter() != null);
        // In the seed, p1 starts unmarked and p2 marked. Each click flips the server's favourites
        // and then the icon.
        assertEquals(R.drawable.bookmarknew, bookmarkIcon(row(rv, 0)));
        row(rv, 0).findViewById(R.id.btnimg_postbook).performClick();
        waitFor("p1 marked", () -> server.user(PHONE).favorites.contains("p1"));
        assertEquals(R.drawable.bookmarkednew, bookmarkIcon(row(rv, 0)));
        row(rv, 1).findViewById(R.id.btnimg_postbook).performClick();
        waitFor("p2 unmarked", () -> !server.user(PHONE).favorites.contains("p2"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.drawable.bookmarknew, bookmarkIcon(row(rv, 1)));

        // The favourites fragment is found by the tag findOrderFragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.btnnav)).setSelectedItemId(R.id.item_profile);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment fav = main.getSupportFragmentManager().findFragmentByTag("findOrderFragment");
        waitFor("favourites", () -> fav.getView().<RecyclerView>findViewById(R.id.rv_bookmarks_show).getAdapter() != null);
        // Going to orders and popping back makes the same fragment load again. It lists only p1,
        // and unmarking there removes the row and empties the server's list.
        main.findViewById(R.id.tv_order).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().popBackStackImmediate(); // the same favourites load again
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView bookmarks = fav.getView().findViewById(R.id.rv_bookmarks_show);
        waitFor("favourites again", () -> bookmarks.getAdapter() != null);
        assertEquals(Arrays.asList("غذای خشک سگ"), rowTexts(bookmarks, 0));
        row(bookmarks, 0).findViewById(R.id.btnimg_postbook).performClick();
        waitFor("row removed", () -> bookmarks.getAdapter().getItemCount() == 0);
        assertTrue(server.user(PHONE).favorites.isEmpty());
    }

    /** The list under root: page 0 of 20, the next page on scrolling to the end, a search, then clear. */
    private void pagesSearchesAndClears(View root, int all) {
        // The list first holds 20 rows, and one scroll to the end brings the total to all.
        RecyclerView rv = root.findViewById(R.id.rec_listporoduct);
        waitFor("page 0", () -> rv.getAdapter() != null);
        assertEquals(20, rv.getAdapter().getItemCount());
        scrollToEnd(rv, all);
        EditText search = root.findViewById(R.id.et_search);
        search.setText(MORE);
        root.findViewById(R.id.btn_search).performClick();
        // The search's first page is 20 rows, all named with MORE. 22 products match, so the next
        // scroll adds the last 2.
        waitFor("search results", () -> rv.getAdapter().getItemCount() == 20 && rowTexts(rv, 0).get(0).startsWith(MORE));
        scrollToEnd(rv, 22);
        scrollToEnd(rv, 22); // the next page is empty: paging stops until the next first page
        waitFor("empty page", () -> !ShadowDialog.getLatestDialog().isShowing());
        for (String name : rowTexts(rv, 0)) assertTrue(name, name.startsWith(MORE));
        // With results showing, the same button now clears the field and reloads the unfiltered
        // first page, which pages up to all again.
        root.findViewById(R.id.btn_search).performClick();
        assertEquals("", search.getText().toString());
        waitFor("cleared", () -> rv.getAdapter().getItemCount() == 20 && !rowTexts(rv, 0).get(0).startsWith(MORE));
        scrollToEnd(rv, all);
    }

    /** The shop tab, signed in, over the seed's products and 22 more. */
    private View openShopTab() {
        // Signs in, adds 22 products of type t-toys, switches to the shop tab and idles. It
        // returns the frame's view, which uses the same list and search ids as the activity.
        signIn();
        addProducts(22, "t-toys");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.btnnav)).setSelectedItemId(R.id.item_shop);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    /**
     * Lays the list out at a fixed size so it has bound rows, scrolls far past the end to reach
     * the end of the list, and waits for the expected total.
     */
    private void scrollToEnd(RecyclerView rv, int expected) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.scrollBy(0, 1_000_000);
        waitFor(expected + " rows", () -> rv.getAdapter().getItemCount() == expected);
    }

    private Activity openProduct(String id) {
        Activity p = Robolectric.buildActivity(Activity_product.class,
                new Intent(app, Activity_product.class).putExtra("pId", id)).setup().get();
        waitFor("product", () -> !text(p, R.id.tv_nameP).isEmpty());
        return p;
    }

    /**
     * Products x0 to x(n−1) get empty strings for description, picUrl and amountType, price 1000,
     * 3 available and brand b1. Their names are MORE, a space, and the index.
     */
    private void addProducts(int n, String typeId) {
        for (int i = 0; i < n; i++) {
            ShopServer.Product p = new ShopServer.Product();
            p.productId = "x" + i;
            p.name = MORE + " " + i;
            p.description = p.picUrl = p.amountType = "";
            p.productCode = "X-" + i;
            p.productTypeId = typeId;
            p.brandId = "b1";
            p.price = 1000;
            p.availableCount = 3;
            server.data.products.add(p);
        }
    }

    /** Row i of a list, bound as the list binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    /** The first text of each row from i on (the name, for product rows). */
    private static List<String> rowTexts(RecyclerView rv, int from) {
        // Binds each row from index from to the end through row and keeps the first text found in
        // each. For product rows that text is the name.
        List<String> out = new ArrayList<>();
        for (int i = from; i < rv.getAdapter().getItemCount(); i++) out.add(texts(row(rv, i)).get(0));
        return out;
    }

    /**
     * The resource the bookmark button's background drawable was created from, which tells marked
     * from unmarked.
     */
    private static int bookmarkIcon(View row) {
        return shadowOf(row.findViewById(R.id.btnimg_postbook).getBackground()).getCreatedFromResId();
    }

    /**
     * Collects each slide's imageUrl. An access failure is rethrown unchecked, so the waitFor
     * conditions can call this without handling it.
     */
    @SuppressWarnings("unchecked")
    private static List<String> slides(Field f, View home) {
        List<String> out = new ArrayList<>();
        try {
            for (SlideModel s : (List<SlideModel>) f.get(home.findViewById(R.id.image_slider))) out.add(s.imageUrl);
        } catch (IllegalAccessException e) { throw new RuntimeException(e); }
        return out;
    }
}
