package com.datavisor.vangogh.face;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Stand-in for an outside device-token SDK that can't be had here. It answers at once with a
 * token made from its arguments and the custom domain, and code 0.
 */
public class DVTokenClient {
    public String customDomain;

    public interface InitResultListener {
        void onResult(String token, int code);
    }

    public void setDVCustomDomain(String domain) {
        customDomain = domain;
    }

    public void initToken(String appKey, String partner, Map<String, String> extras, InitResultListener listener) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((appKey + "|" + partner + "|" + customDomain).getBytes(Charset.forName("UTF-8")));
            StringBuilder token = new StringBuilder("dv_");
            for (int i = 0; i < 12; i++) token.append(String.format("%02x", digest[i]));
            listener.onResult(token.toString(), 0);
        } catch (Exception e) {
            listener.onResult(null, -1);
        }
    }
}
