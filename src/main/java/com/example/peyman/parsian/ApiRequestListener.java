package com.example.peyman.parsian;

/**
 * Implementers receive the id, sender name, position and view holder of the comment to reply to,
 * plus the position of each comment added.
 */
public interface ApiRequestListener {
    public void submitRequest(String targetId, String name, int position, CommentAdapter.CommentViewHolder holder);
    public void onStatusChanged(int position);
}
