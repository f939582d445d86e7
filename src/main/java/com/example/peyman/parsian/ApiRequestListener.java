package com.example.peyman.parsian;

/**
 * Implementers receive a title, content, rate and comment view holder, plus int status changes.
 */
public interface ApiRequestListener {
    public void submitRequest(String title, String content, int rate, CommentAdapter.CommentViewHolder holder);
    public void onStatusChanged(int status);
}
