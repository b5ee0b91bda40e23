package fr.welmevio.connectedpool.com.web;

import com.android.volley.toolbox.HurlStack;

import fr.welmevio.connectedpool.data_model.App;

/**
 * Pile HTTP de la file Volley de l'application (App.getRequestQueue).
 */
public class CustomHurlStack extends HurlStack {

    public CustomHurlStack(HurlStack.UrlRewriter urlRewriter) {
        super(urlRewriter);
    }

    /**
     * Sends the cloud URLs to the server URL setting. The app builds them as
     * "https://" + WebConstants.getDomain(..) + path (API calls, avatar, module relay); that prefix
     * is replaced by the setting's base URL, so "http://127.0.0.1:8123" gives
     * "http://127.0.0.1:8123" + path. Any other URL (modules on the LAN, http://ip/v2/module/...)
     * is left as it is.
     */
    public static class UrlRewriter implements HurlStack.UrlRewriter {

        public UrlRewriter() {
        }

        @Override
        public String rewriteUrl(String originalUrl) {
            if (originalUrl == null) {
                return null;
            }
            String prefix = "https://" + WebConstants.getDomain(App.getInstance());
            if (originalUrl.regionMatches(true, 0, prefix, 0, prefix.length())
                    && (originalUrl.length() == prefix.length()
                    || "/?#".indexOf(originalUrl.charAt(prefix.length())) >= 0)) {
                return WebConstants.getBaseUrl() + originalUrl.substring(prefix.length());
            }
            return originalUrl;
        }
    }
}
