// Stand-in for the share SDK (no registry serves it): show() offers the platforms in a plain list;
// the chosen one's content goes, after the customize callback, to Android's share sheet.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {
    private static final String[] PLATFORMS = {"SinaWeibo", "QQ", "Wechat"};

    private String title;
    private String text;
    private String imageUrl;
    private String url;
    private ShareContentCustomizeCallback callback;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * setTitleUrl and setUrl fill one field here, so whichever is set last is the link appended to
     * the text; the share SDK keeps them as separate parameters.
     */
    public void setTitleUrl(String titleUrl) {
        this.url = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The site and site URL are dropped here and never reach the share sheet.
     */
    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        new AlertDialog.Builder(context)
                .setItems(PLATFORMS, (dialog, which) -> share(context, new Platform(PLATFORMS[which])))
                .show();
    }

    private void share(Context context, Platform platform) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setImageUrl(imageUrl);
        if (callback != null) {
            callback.onShare(platform, params);
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, params.getTitle())
                .putExtra(Intent.EXTRA_TEXT, params.getText() + "\n" + url);
        if (params.getImageUrl() != null && !params.getImageUrl().isEmpty()) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(params.getImageUrl()));
        }
        context.startActivity(Intent.createChooser(send, platform.getName()));
    }
}
