// Stand-in for the Facebook SDK: the result of a share, the new post's id.
package com.facebook.share;

public class ShareResult {
    private final String postId;

    public ShareResult(String postId) {
        this.postId = postId;
    }

    public String getPostId() {
        return postId;
    }
}
