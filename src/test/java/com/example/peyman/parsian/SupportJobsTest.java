/*
 * Drives the question tab, the conversations list and the chat screen through MainActivity and
 * Activity_question against the server's seeded data, then checks both the screens and
 * server.data. The question tab fills three spinner levels of subjects, each selection loading the
 * level below; ask fills the title, taps send and expects one new conversation plus an
 * Activity_question start that carries its id. Image tests feed the picker through Gallery
 * providers or a registered camera app and check what reaches server.data.uploads. The
 * conversation list tests page through results ten at a time by forcing a layout and a scroll.
 */
package com.example.peyman.parsian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.shop.CartStore;
import shopserver.ShopServer;

/** Issue 7: ask a question (with or without an image), my conversations, chat. */
public class SupportJobsTest extends ShopTestBase {

    /**
     * Set by questionTab or conversationsTab and read by ask, chooseSource and the image checks,
     * so one of those two must run first.
     */
    private MainActivity main;

    /** The question tab as the user opens it, with the root subjects loaded. */
    private AskQuestionFragment questionTab() {
        // A fresh MainActivity each call; selecting the question item puts AskQuestionFragment
        // into R.id.frame, and idling commits that transaction before findFragmentById looks it
        // up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.btnnav)).setSelectedItemId(R.id.item_quess);
        shadowOf(Looper.getMainLooper()).idle();
        AskQuestionFragment f = (AskQuestionFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // The seed has two root subjects; the spinner's adapter is set only once they arrive.
        waitFor("root subjects", () -> count(f.topSubjectSpinner) == 2);
        return f;
    }

    private static int count(Spinner s) {
        // A spinner whose adapter is not set yet counts as empty.
        return s.getAdapter() == null ? 0 : s.getAdapter().getCount();
    }

    private static String items(Spinner s) {
        List<String> out = new ArrayList<>();
        // Each item is rendered with String.valueOf and the list prints as "[a, b]", which the
        // assertions compare as one string.
        for (int i = 0; i < count(s); i++) out.add(String.valueOf(s.getAdapter().getItem(i)));
        return out.toString();
    }

    private void pick(Spinner s, int position) {
        s.setSelection(position);
        // The selection listener runs from a posted message, so 100 ms of looper time lets it fire
        // and start loading the next level.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void askQuestionWithSubjectsAndTitle() {
        signIn();
        AskQuestionFragment f = questionTab();
        assertEquals("[سوالات دامپزشکی, سفارش و ارسال]", items(f.topSubjectSpinner));
        // Choosing the first root loads its two children, and the first child's two grandchildren
        // show the third spinner.
        waitFor("the first subject's children and grandchildren", () -> count(f.childSubjectSpinner) == 2
                && f.grandchildSubjectSpinner.getVisibility() == View.VISIBLE && count(f.grandchildSubjectSpinner) == 2);
        assertEquals("[سگ, گربه]", items(f.childSubjectSpinner));
        assertEquals("[تغذیه, واکسن]", items(f.grandchildSubjectSpinner));
        // The second grandchild is s1-1-2, the id the conversation below must carry.
        pick(f.grandchildSubjectSpinner, 1);

        // With no title the send is refused with a toast, and the one seeded conversation stays
        // alone.
        f.sendImageButton.performClick();
        assertEquals("لطفا متن سوال را وارد کنید !", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.data.conversations.size());

        ShopServer.Conversation c = ask(f, "واکسن توله");
        assertEquals("واکسن توله", c.title);
        assertEquals("s1-1-2", c.subjectId);
        // With no image the conversation's picUrl is the empty string.
        assertEquals("", c.picUrl);
        assertEquals("u1", c.userId);
    }

    @Test
    public void askQuestionUnderAChildOrARootWithoutChildren() {
        signIn();
        AskQuestionFragment f = questionTab();
        waitFor("grandchildren", () -> count(f.grandchildSubjectSpinner) == 2);
        // The second child s1-2 has no grandchildren, so the third spinner hides and the question
        // is filed under the child.
        pick(f.childSubjectSpinner, 1);
        waitFor("no grandchildren of s1-2", () -> f.grandchildSubjectSpinner.getVisibility() == View.GONE);
        assertEquals("s1-2", ask(f, "گربه").subjectId);
        // Root s2 has no children, so both lower spinners hide and the question is filed under the
        // root.
        pick(f.topSubjectSpinner, 1);
        waitFor("no children of s2", () -> f.childSubjectSpinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, f.grandchildSubjectSpinner.getVisibility());
        assertEquals("s2", ask(f, "ارسال کی؟").subjectId);
    }

    @Test
    public void subjectsAnsweredWithoutADataArrayHideTheirSpinner() {
        // server.answer replaces the reply for that request path; "{}" has no data array, and the
        // app must treat it as no subjects.
        server.answer("Subject/children/s1-1/0/100", 200, "{}");
        server.answer("Subject/children/s2/0/100", 200, "{}");
        signIn();
        AskQuestionFragment f = questionTab();
        waitFor("children", () -> count(f.childSubjectSpinner) == 2);
        pick(f.topSubjectSpinner, 1);
        waitFor("no children of s2", () -> f.childSubjectSpinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, f.grandchildSubjectSpinner.getVisibility());
        assertEquals("s2", ask(f, "ارسال کی؟").subjectId);
    }

    @Test
    public void askQuestionWithAStaleSessionIsRefused() {
        signIn();
        // The server rejects this token, so the send shows an error toast, adds no conversation
        // and opens no chat.
        CartStore.setToken("expired", app);
        AskQuestionFragment f = questionTab();
        ((TextView) main.findViewById(R.id.etTitle_conversation)).setText("سوال");
        f.sendImageButton.performClick();
        waitForToast("خطا در ارتباط");
        assertEquals(1, server.data.conversations.size());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static void writeJpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        // A 900 by 700 JPEG; the camera test expects it shown at width 450.
        ImageIO.write(new BufferedImage(900, 700, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** Taps the camera button with its permissions granted and picks a source from the dialog. */
    private Intent chooseSource(AskQuestionFragment f, int item) {
        // With both permissions granted the click opens the source dialog instead of asking for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        f.cameraButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 is the camera and item 1 the gallery; the intent the fragment then starts is
        // returned for the test to answer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    private ShopServer.Conversation ask(AskQuestionFragment f, String title) {
        // New conversations are appended, so the one this ask creates is at index before.
        int before = server.data.conversations.size();
        ((TextView) main.findViewById(R.id.etTitle_conversation)).setText(title);
        f.sendImageButton.performClick();
        Intent chat = nextStarted(main);
        assertEquals(Activity_question.class.getName(), chat.getComponent().getClassName());
        assertEquals(before + 1, server.data.conversations.size());
        ShopServer.Conversation c = server.data.conversations.get(before);
        // The chat is opened with the new conversation's id as its converId extra.
        assertEquals(c.conversationId, chat.getStringExtra("converId"));
        return c;
    }

    /** A gallery whose provider answers no cursor. */
    public static class NoCursor extends Gallery {
        /**
         * With no cursor the app learns no file path, so the image is shown but not uploaded.
         */
        @Override public android.database.Cursor query(Uri u, String[] cols, String s, String[] a, String o) { return null; }
    }

    private AskQuestionFragment pickFromGallery(boolean withPath) throws IOException {
        return pickFromGallery(Gallery.class, withPath);
    }

    private AskQuestionFragment pickFromGallery(Class<? extends Gallery> provider, boolean withPath) throws IOException {
        signIn();
        // Registered under the authority media.test, the same one the picked URI below uses.
        Robolectric.buildContentProvider(provider).create("media.test");
        Gallery.path = new File(app.getFilesDir(), "dog.jpg").getPath();
        // When data is null the provider still serves the file's bytes but gives no path.
        Gallery.data = withPath ? Gallery.path : null;
        writeJpeg(new File(Gallery.path));
        AskQuestionFragment f = questionTab();
        Intent pick = chooseSource(f, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the gallery's answer straight to MainActivity, as the picker would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/images/1")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rv_img_ques).getVisibility());
        assertNotNull(((ImageView) main.findViewById(R.id.img_ques)).getDrawable());
        return f;
    }

    @Test
    public void askQuestionWithGalleryImageThenWithoutIt() throws Exception {
        AskQuestionFragment f = pickFromGallery(true);
        // With an image but no title the refusal toast has a different text from the text-only
        // case.
        f.sendImageButton.performClick();
        waitForToast("متن سوال  را وارد کنید !");
        assertEquals(1, server.data.conversations.size());

        ShopServer.Conversation c = ask(f, "این زخم چیست؟");
        // The seed holds no uploads, and the refused send above already uploaded once, so this
        // ask's upload is the second.
        assertEquals(2, server.data.uploads.size());
        ShopServer.Upload up = server.data.uploads.get(1);
        assertEquals("images/qusetion", up.directory);
        // The upload must be non-empty and under 60000 bytes.
        assertTrue(up.data.length > 0 && up.data.length < 60000);
        assertEquals(up.path, c.picUrl);

        // Delete hides the preview and drops the image, so the next ask sends none and uploads
        // stays at two.
        main.findViewById(R.id.iv_delete_img_ques).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.rv_img_ques).getVisibility());
        assertEquals("", ask(f, "بدون عکس").picUrl);
        assertEquals(2, server.data.uploads.size());
    }

    @Test
    public void galleryImageWithoutAFilePathIsShownButNotSent() throws Exception {
        AskQuestionFragment f = pickFromGallery(false);
        assertEquals("", ask(f, "بی مسیر").picUrl);
        // The second pick rebuilds the activity with NoCursor registered under the same authority.
        assertEquals("", ask(pickFromGallery(NoCursor.class, true), "بی مکان").picUrl);
        assertTrue(server.data.uploads.isEmpty());
    }

    @Test
    public void cameraPhotoGoesThroughTheFileProviderAndDeleteDropsIt() throws Exception {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "camera.app";
        ri.activityInfo.name = "camera.app.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(camera, ri);
        signIn();
        AskQuestionFragment f = questionTab();
        // A cancelled camera result leaves no image, so this ask sends none.
        shadowOf(main).receiveResult(chooseSource(f, 0), Activity.RESULT_CANCELED, null);
        assertEquals("", ask(f, "دوربین بسته شد").picUrl);
        Intent capture = chooseSource(f, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals("com.example.appdev.zistagram.fileprovider", out.getAuthority());
        // Does the camera's part: writes the JPEG to the file the output URI maps to, in the app's
        // external pictures folder under the URI's last segment.
        writeJpeg(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_ques).getVisibility());
        // 900 pixels wide shown at 450, half the width.
        assertEquals(450, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_ques)).getDrawable()).getBitmap().getWidth());

        ShopServer.Conversation c = ask(f, "عکس دوربین");
        // One image, one upload, its path stored as the conversation's picUrl.
        assertEquals(1, server.data.uploads.size());
        assertEquals(server.data.uploads.get(0).path, c.picUrl);
        main.findViewById(R.id.iv_delete_img_ques).performClick();
        assertEquals("", ask(f, "بدون عکس").picUrl);
        assertEquals(1, server.data.uploads.size());
    }

    private RecyclerView conversationsTab() {
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.btnnav)).setSelectedItemId(R.id.item_profile);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tv_messeage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.rv_conversations_show);
    }

    @Test
    public void myConversationsListsAndOpensOne() {
        RecyclerView rv = conversationsTab();
        waitFor("my conversations", () -> rv.getAdapter() != null);
        // The seed has one conversation, owned by u1.
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = row(rv, 0);
        // A row's texts are its title and its start date.
        assertEquals("[غذای مناسب توله سگ, 1403/2/12]", texts(row).toString());
        row.performClick();
        Intent chat = nextStarted(main);
        assertEquals(Activity_question.class.getName(), chat.getComponent().getClassName());
        assertEquals("cv1", chat.getStringExtra("converId"));
    }

    @Test
    public void myConversationsWhenThereAreNoneSaysSo() {
        server.data.conversations.clear();
        RecyclerView rv = conversationsTab();
        waitForToast("\u0651لیست گفتگوهای شما خالی است");
        // When the list is empty the adapter is never set.
        assertNull(rv.getAdapter());
    }

    private void seedConversations() {
        // Adds eleven conversations for u1, twelve with the seeded one; the day i % 9 + 1 stays in
        // 1 to 9, so the "0" prefix makes two digits, e.g. i = 9 gives 2024-06-01.
        for (int i = 1; i <= 11; i++) {
            ShopServer.Conversation c = new ShopServer.Conversation();
            c.conversationId = "n" + i;
            c.userId = "u1";
            c.title = "سوال " + i;
            c.startDate = "2024-06-0" + (i % 9 + 1) + "T09:00:00";
            server.data.conversations.add(c);
        }
    }

    /** Runs the app for a second, for an answer that changes nothing on screen. */
    private void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
    }

    private static void scrollDown(RecyclerView rv) {
        // An exact 1080 by 300 measure and layout gives the list children and a size, so the
        // scroll can move and trigger the page load; 100000 pixels reaches the end.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 300);
        rv.scrollBy(0, 100000);
    }

    @Test
    public void myConversationsPageInOnScrollUntilAnEmptyPage() {
        seedConversations();
        RecyclerView rv = conversationsTab();
        waitFor("first page", () -> rv.getAdapter() != null);
        // The first page holds 10 of the 12, beginning with n11's title.
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("سوال 11", texts(row(rv, 0)).get(0));
        scrollDown(rv);
        // The second page adds the last two, ending with the seeded conversation.
        waitFor("second page", () -> rv.getAdapter().getItemCount() == 12);
        assertEquals("غذای مناسب توله سگ", texts(row(rv, 11)).get(0));
        scrollDown(rv);
        // The third request gets an empty page, so the count stays at 12.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(12, rv.getAdapter().getItemCount());
    }

    @Test
    public void myConversationsAnsweredWithoutADataArrayAddNothing() {
        seedConversations();
        // The path ends in 10/10 for the second page and 0/10 for the first; a reply with no data
        // array adds nothing.
        server.answer("Conversation/myConversations/10/10", 200, "{}");
        RecyclerView rv = conversationsTab();
        waitFor("first page", () -> rv.getAdapter() != null);
        scrollDown(rv);
        settle();
        assertEquals(10, rv.getAdapter().getItemCount());
        server.answer("Conversation/myConversations/0/10", 200, "{}");
        RecyclerView again = conversationsTab();
        settle();
        // With no data in the first page the adapter is never set.
        assertNull(again.getAdapter());
    }

    @Test
    public void chatShowsTheConversationAndSendsAMessage() {
        signIn();
        Activity_question a = Robolectric.buildActivity(Activity_question.class,
                new Intent(app, Activity_question.class).putExtra("converId", "cv1")).setup().get();
        waitFor("the conversation", () -> ((RecyclerView) a.findViewById(R.id.rv_chat_conversation)).getAdapter() != null);
        assertEquals("غذای مناسب توله سگ", text(a, R.id.tv_title_converActivity));
        assertEquals("1403/2/12", text(a, R.id.tv_date_converActivity));
        RecyclerView rv = a.findViewById(R.id.rv_chat_conversation);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Row 0 is the shop's answer, row 1 the user's; each row shows only its own side's layout.
        View shop = row(rv, 0), mine = row(rv, 1);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.relative_converPro).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.relative_converMe).getVisibility());
        assertTrue(texts(shop).get(0).startsWith("غذای مخصوص توله"));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.relative_converMe).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.relative_converPro).getVisibility());
        assertTrue(texts(mine).get(0).startsWith("برای توله سگ دو ماهه"));

        ((TextView) a.findViewById(R.id.et_Message_question)).setText("ممنون، چه مقدار؟");
        a.findViewById(R.id.iv_sendMessage).performClick();
        waitForToast("پیام با موفقیت ارسال شد");
        // The new message follows the two seeded ones on the server.
        ShopServer.Message m = server.conversation("cv1").messages.get(2);
        assertEquals("ممنون، چه مقدار؟", m.text);
        assertEquals("u1", m.senderId);
        assertEquals(3, rv.getAdapter().getItemCount());
        // The sent message is bound at row 0, shown as the user's, and the input is cleared.
        View sent = row(rv, 0);
        assertEquals(View.VISIBLE, sent.findViewById(R.id.relative_converMe).getVisibility());
        assertEquals("ممنون، چه مقدار؟", texts(sent).get(0));
        assertEquals("", text(a, R.id.et_Message_question));
    }

    @Test
    public void chatOfANewConversationTakesTheFirstMessageAndAnUnknownOneCloses() {
        signIn();
        ShopServer.Conversation c = new ShopServer.Conversation();
        c.conversationId = "new";
        c.userId = "u1";
        c.title = "تازه";
        c.startDate = "2024-05-01T10:30:00";
        server.data.conversations.add(c);
        Activity_question fresh = Robolectric.buildActivity(Activity_question.class,
                new Intent(app, Activity_question.class).putExtra("converId", "new")).setup().get();
        waitFor("the new conversation", () -> text(fresh, R.id.tv_title_converActivity).equals("تازه"));
        // With no messages the empty note and the send bar are shown.
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.tv_noMessage).getVisibility());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.linear_send_message_qusetion).getVisibility());
        ((TextView) fresh.findViewById(R.id.et_Message_question)).setText("سلام");
        fresh.findViewById(R.id.iv_sendMessage).performClick();
        waitForToast("پیام با موفقیت ارسال شد");
        assertEquals("سلام", server.conversation("new").messages.get(0).text);
        assertEquals(1, ((RecyclerView) fresh.findViewById(R.id.rv_chat_conversation)).getAdapter().getItemCount());

        Activity_question unknown = Robolectric.buildActivity(Activity_question.class,
                new Intent(app, Activity_question.class).putExtra("converId", "nope")).setup().get();
        // An unknown id gives an error toast and the chat screen finishes.
        waitForToast("خطا در دریافت اطلاعات");
        assertTrue(unknown.isFinishing());
    }
}
