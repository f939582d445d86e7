/*
 * Drives the post screen under Robolectric against the in-process ShopServer and checks both what
 * the screen shows and what the server then holds. Each test opens a post by id through open. It
 * then clicks or types on the views and reads rows back through row for laid-out holders or rows
 * for every position. The post1 data the server starts with carries the tests' expectations: one
 * top comment with one support reply, one like by another user, no favorites.
 */
package com.example.peyman.parsian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.shop.CartStore;
import shopserver.ShopServer;

/** The post screen as a user runs it: the post, like and bookmark, comments and replies, deletes. */
public class PostTest extends ShopTestBase {
    /**
     * SENDER is the name the rows show for the signed-in user's comments; SUPPORT and REPLY are
     * the sender and text of the reply that post1 starts with.
     */
    private static final String SENDER = "علی رضایی", SUPPORT = "پشتیبانی فروشگاه", REPLY = "بین 20 تا 24 درجه.";

    /**
     * Signs in first so the screen's requests run as the user, then waits until the title view no
     * longer shows its placeholder, which means the post has been loaded and bound.
     */
    private Activity_post open(String postId) {
        signIn();
        Activity_post a = Robolectric.buildActivity(Activity_post.class,
                new Intent(app, Activity_post.class).putExtra("postId", postId)).setup().get();
        waitFor("the post", () -> !text(a, R.id.txt_date).equals("پست"));
        return a;
    }

    /** The laid-out row at this position, once the list has taken in its changes. */
    private CommentAdapter.CommentViewHolder row(Activity_post a, int i) {
        RecyclerView rv = a.findViewById(R.id.rv_comments_post);
        // A one-slot array lets the polling lambda hand the found holder back out.
        RecyclerView.ViewHolder[] h = {null};
        // Before the list has run its pending updates and a layout pass,
        // findViewHolderForAdapterPosition can return null or a holder for the old position, so
        // the wait covers all three conditions.
        waitFor("row " + i, () -> !rv.hasPendingAdapterUpdates() && !rv.isLayoutRequested()
                && (h[0] = rv.findViewHolderForAdapterPosition(i)) != null);
        return (CommentAdapter.CommentViewHolder) h[0];
    }

    /** What the list shows, row by row (a folded reply has no height, so it is bound here, not laid out). */
    private List<List<String>> rows(Activity_post a) {
        RecyclerView rv = a.commentsRecycler;
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // A fresh detached holder is created for every position with view type 0, so the texts
            // come straight from binding and do not depend on what is laid out on screen.
            RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
            rv.getAdapter().bindViewHolder(h, i);
            out.add(texts(h.itemView));
        }
        return out;
    }

    /**
     * Types the text and clicks send; only a non-empty text waits for the field to clear, since a
     * refused blank send leaves the field as it is and the wait would never end.
     */
    private void send(Activity_post a, String text) {
        EditText field = a.findViewById(R.id.et_comment);
        field.setText(text);
        a.findViewById(R.id.iv_sendComment).performClick();
        if (!text.isEmpty()) waitFor("the comment sent", () -> field.getText().length() == 0);
    }

    /**
     * Returns the first server comment with exactly this text, or null when none is left, which is
     * how deletes are checked.
     */
    private ShopServer.Comment held(String postId, String text) {
        for (ShopServer.Comment c : server.post(postId).comments) if (c.text.equals(text)) return c;
        return null;
    }

    /**
     * Reads back the drawable resource id through the Robolectric shadow: from the background for
     * the like and bookmark buttons, or from the image for an ImageView, where a non-ImageView
     * would fail the cast.
     */
    private static int art(View v, boolean background) {
        return shadowOf(background ? v.getBackground() : ((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void postShowsItsPictureTextsCountsAndCommentsWithRepliesAndSenders() {
        Activity_post a = open("post1");
        assertEquals("نگهداری از طیور در زمستان", text(a, R.id.txt_date));
        assertEquals("در فصل سرما دمای سالن و تهویه را کنترل کنید.", text(a, R.id.tv_context_post));
        assertEquals("1", text(a, R.id.tv_showLikePost));
        assertEquals("2", text(a, R.id.tv_showCommentPost));
        assertEquals(R.drawable.no_image, art(a.findViewById(R.id.iv_PostImage), false));
        assertEquals(R.drawable.unlike, art(a.findViewById(R.id.btnimg_postlike), true));
        assertEquals(R.drawable.bookmarknew, art(a.findViewById(R.id.btnimg_postbook), true));

        // Row 0 is the top comment; the row after it is its reply.
        CommentAdapter.CommentViewHolder comment = row(a, 0);
        assertEquals(List.of(SENDER, "1403/2/2", "دمای مناسب چند درجه است؟", "پاسخ", "مشاهده پاسخ ها(1)"), texts(comment.itemView));
        assertEquals(View.VISIBLE, comment.removeCommentButton.getVisibility());
        // The folded reply row binds to no visible text at all.
        assertEquals(List.of(), rows(a).get(1));   // replies start folded

        comment.showRepliesButton.performClick();
        assertEquals(List.of(SUPPORT, "1403/2/2", REPLY), texts(row(a, 1).itemView));
        // The reply button is hidden with INVISIBLE, not GONE, because the reply belongs to the
        // support user and not to u1.
        assertEquals(View.INVISIBLE, row(a, 1).removeReplyButton.getVisibility());   // not the user's
        // A second click on the same button folds the replies again.
        row(a, 0).showRepliesButton.performClick();
        assertEquals(List.of(), rows(a).get(1));
    }

    @Test
    public void likeAndBookmarkToggleOnTheServerAndTheIconsAndCountFollow() {
        Activity_post a = open("post1");
        View like = a.findViewById(R.id.btnimg_postlike), book = a.findViewById(R.id.btnimg_postbook);
        like.performClick();
        book.performClick();
        // The icons and the count are checked right after the clicks with no wait, so the screen
        // changes them at once rather than after the server replies.
        assertEquals(R.drawable.likednew, art(like, true));
        assertEquals(R.drawable.bookmarkednew, art(book, true));
        // The count goes from 1 to 2 because the post already has one like from u-support.
        assertEquals("2", text(a, R.id.tv_showLikePost));
        waitFor("like and bookmark held", () -> server.post("post1").likes.contains("u1")
                && server.post("post1").favorites.contains("u1"));

        // A second screen is opened while the first stays alive; the later clicks go to the first
        // one, whose icons still show the liked state.
        Activity_post again = open("post1");   // the server's state shows on the next visit
        assertEquals(R.drawable.likednew, art(again.findViewById(R.id.btnimg_postlike), true));
        assertEquals(R.drawable.bookmarkednew, art(again.findViewById(R.id.btnimg_postbook), true));
        assertEquals("2", text(again, R.id.tv_showLikePost));

        like.performClick();
        book.performClick();
        assertEquals(R.drawable.unlike, art(like, true));
        assertEquals(R.drawable.bookmarknew, art(book, true));
        assertEquals("1", text(a, R.id.tv_showLikePost));
        waitFor("like and bookmark dropped", () -> !server.post("post1").likes.contains("u1")
                && server.post("post1").favorites.isEmpty());
        assertTrue(server.post("post1").likes.contains("u-support"));
    }

    @Test
    public void commentAndReplyAreHeldAndShown() {
        // Sets the stored user name so the new row shows SENDER as its sender.
        CartStore.setUserName(SENDER, app);
        Activity_post a = open("post1");
        send(a, "سلام");
        assertNull(held("post1", "سلام").responseToId);
        // The new comment takes row 0 and pushes the seeded comment to row 1; index 1 of the texts
        // is today's date, which is left unchecked.
        List<String> shown = texts(row(a, 0).itemView);   // sender, today's date, text, "reply"
        assertEquals(List.of(SENDER, "سلام", "پاسخ"), List.of(shown.get(0), shown.get(2), shown.get(3)));
        // The comment count moves from 2 to 3, and the field is emptied after sending.
        assertEquals("3", text(a, R.id.tv_showCommentPost));
        assertEquals("", text(a, R.id.et_comment));

        // Clicking reply on row 1 (the seeded comment cm1) shows a tag with its sender, and the
        // next send goes out as a reply to cm1.
        row(a, 1).sendReplyButton.performClick();   // reply on cm1
        assertEquals("@" + SENDER, text(a, R.id.tv_tag));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_tag).getVisibility());
        send(a, "ممنون");
        assertEquals(View.GONE, a.findViewById(R.id.tv_tag).getVisibility());
        assertEquals("cm1", held("post1", "ممنون").responseToId);
        assertTrue(texts(row(a, 1).itemView).contains("مشاهده پاسخ ها(2)"));
        row(a, 1).showRepliesButton.performClick();
        // With cm1 expanded, the new reply sits at row 2, above the earlier support reply at row
        // 3.
        assertTrue(rows(a).get(2).contains("ممنون"));
        assertTrue(rows(a).get(3).contains(REPLY));
    }

    @Test
    public void theFirstCommentOnAPostWithoutCommentsWorks() {
        // Builds a post with an empty comment list so the first send has no existing rows to merge
        // into.
        ShopServer.Post p = new ShopServer.Post();
        p.postId = "post2"; p.title = "بی نظر"; p.description = "متن"; p.picUrl = "images/posts/post2.jpg"; p.postDate = "2024-05-01T10:00:00";
        server.data.posts.add(p);
        Activity_post a = open("post2");
        assertEquals("0", text(a, R.id.tv_showCommentPost));
        send(a, "اولین نظر");
        assertNull(held("post2", "اولین نظر").responseToId);
        assertEquals(1, rows(a).size());
        assertTrue(rows(a).get(0).contains("اولین نظر"));
        assertEquals("1", text(a, R.id.tv_showCommentPost));
    }

    /**
     * Seeds a comment sent by u1, the signed-in user, so its row offers a delete button;
     * responseToId null makes it a top comment.
     */
    private void seedComment(String id, String text, String responseToId) {
        ShopServer.Comment c = new ShopServer.Comment();
        c.commentId = id; c.senderId = "u1"; c.text = text; c.sendDate = "2024-04-22T10:00:00"; c.responseToId = responseToId;
        server.post("post1").comments.add(c);
    }

    /**
     * Clicks the row's delete button and returns the confirmation dialog it opened.
     */
    private AlertDialog askDelete(Activity_post a, int i) {
        row(a, i).removeCommentButton.performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ownCommentsAreDeletedAfterConfirmationWithTheirReplies() {
        // post1 now holds cm1, its support reply and cm4, which is three comments.
        seedComment("cm4", "نظر دوم", null);
        Activity_post a = open("post1");
        askDelete(a, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The second dialog is opened before counting, so the count of 3 proves the earlier "no"
        // sent nothing.
        AlertDialog yes = askDelete(a, 0);
        assertEquals(3, server.post("post1").comments.size());   // "no" sent nothing
        yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting cm1 also removes its reply row, so only cm4 is left; the server likewise keeps
        // cm4 alone.
        waitFor("the rows gone", () -> a.commentsRecycler.getAdapter().getItemCount() == 1);
        assertEquals(List.of("cm4"), server.post("post1").comments.stream().map(c -> c.commentId).toList());
        assertTrue(rows(a).get(0).contains("نظر دوم"));
        askDelete(a, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // the next one, moved up
        waitFor("the last row gone", () -> a.commentsRecycler.getAdapter().getItemCount() == 0);
        assertTrue(server.post("post1").comments.isEmpty());
    }

    @Test
    public void ownReplyIsDeletedAtOnceAndLeavesTheRightRow() {
        // Seeds a second reply on cm1, this one from u1, so its row can be deleted.
        seedComment("cm3", "سپاس", "cm1");
        Activity_post a = open("post1");
        row(a, 0).showRepliesButton.performClick();
        // The new top comment takes row 0, so cm1 is at row 1 and its two replies at rows 2 and 3,
        // with the seeded one at row 3.
        send(a, "نظر تازه");   // the rows shift down by one
        CommentAdapter.CommentViewHolder reply = row(a, 3);
        assertTrue(texts(reply.itemView).contains("سپاس"));
        assertEquals(View.VISIBLE, reply.removeReplyButton.getVisibility());
        // A reply is deleted with no confirmation dialog, and only its own row goes: 4 rows become
        // 3.
        reply.removeReplyButton.performClick();
        waitFor("its row gone", () -> a.commentsRecycler.getAdapter().getItemCount() == 3);
        assertNull(held("post1", "سپاس"));
        assertTrue(rows(a).get(1).contains("دمای مناسب چند درجه است؟"));
        assertTrue(rows(a).get(2).contains(REPLY));
    }

    @Test
    public void blankCommentIsRefusedAndDeleteOnAnEmptyFieldDropsTheReplyTag() {
        Activity_post a = open("post1");
        // An empty send is refused with a toast and nothing is sent.
        send(a, "");
        waitForToast("لطفا نظر خود را وارد کنید");
        row(a, 0).sendReplyButton.performClick();
        EditText field = a.findViewById(R.id.et_comment);
        // A delete key on the empty field hides the reply tag, so the next send goes out as a top
        // comment rather than a reply.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(View.GONE, a.findViewById(R.id.tv_tag).getVisibility());
        send(a, "جدا");
        assertNull(held("post1", "جدا").responseToId);
        // Two starting comments plus the one just sent.
        assertEquals(3, server.post("post1").comments.size());
    }

    @Test
    public void serverErrorsShowToasts() {
        // An unknown post id makes the load fail with a toast; the screen is built without open
        // because the title wait would never end.
        Robolectric.buildActivity(Activity_post.class, new Intent(app, Activity_post.class).putExtra("postId", "nope")).setup();
        waitForToast("خطا در دریافت ریسپانس");
        Activity_post a = open("post1");
        // Clearing the comments on the server alone makes the delete request fail while the screen
        // still shows them.
        server.post("post1").comments.clear();   // gone behind the app's back
        askDelete(a, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("مشکل در حذف نظر شما");
        // Both rows stay, cm1 and its folded reply, since a failed delete removes nothing.
        assertEquals(2, a.commentsRecycler.getAdapter().getItemCount());
    }

    @Test
    public void staticScreensShowTheirLayouts() {
        // Both activities are expected to set one FrameLayout as their content view and not finish
        // during setup.
        for (Class<? extends Activity> c : List.of(Activity_accont.class, Main2Activity.class)) {
            Activity s = Robolectric.buildActivity(c).setup().get();
            ViewGroup content = s.findViewById(android.R.id.content);
            assertEquals(1, content.getChildCount());
            assertTrue(content.getChildAt(0) instanceof FrameLayout);
            assertFalse(s.isFinishing());
        }
    }
}
