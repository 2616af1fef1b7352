// Stand-in for the Tmall Genie (Alibaba AI speaker) sign-in service at
// https://eco.taobao.com/router/rest, which the device page calls to let the speaker talk to the
// account's device. A plain stand-in that answers the four TOP API methods the app signs and posts
// (form fields "method", "app_key", "timestamp", "merchant_user_id", "schema_key", ..., "sign"), and
// keeps which merchant users (device serials) registered and which were authorised:
//   alibaba.ai.user.quick.register      -> {"alibaba_ai_user_quick_register_response":{"status_code":200}}
//   alibaba.ailab.user.authorized.query -> {"..._authorized_query_response":{"status_code":200,"result":bool}}
//   alibaba.ailab.user.token.get        -> {"..._token_get_response":{"status_code":200,"token":"..."}}
//   alibaba.ailab.user.authorized.cancel -> status 200 if it was authorised, else 603
// The speaker app itself is not here: a test confirms the authorisation with authorize(). A request
// whose "sign" is not the HMAC-MD5 (sorted key+value, upper hex) under appSecret gets an
// error_response, as does an unknown method or a user that did not register first.
package com.car.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TopApiServer {
    public static final String HOST = "eco.taobao.com";

    /** The secret the requests must be signed with: the placeholder of the app's manifest. */
    public volatile String appSecret = "placeholder-app-secret";

    private final Set<String> registered = new LinkedHashSet<>();
    private final Set<String> authorised = new LinkedHashSet<>();
    private final List<TreeMap<String, String>> received = new ArrayList<>();

    void register(HttpStub https) {
        https.handle(HOST, "/router/rest", this::serve);
    }

    /** The user confirmed the authorisation in the speaker app. */
    public synchronized void authorize(String merchantUserId) {
        authorised.add(merchantUserId);
    }

    public synchronized boolean isAuthorised(String merchantUserId) {
        return authorised.contains(merchantUserId);
    }

    /** The form fields of every request, oldest first. */
    public synchronized List<TreeMap<String, String>> received() {
        return new ArrayList<>(received);
    }

    public synchronized void reset() {
        registered.clear();
        authorised.clear();
        received.clear();
    }

    private void serve(HttpExchange ex) throws IOException {
        TreeMap<String, String> form = new TreeMap<>();
        for (String pair : new String(HttpStub.readBody(ex), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject reply;
        try {
            reply = answer(form);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        HttpStub.sendJson(ex, reply.toString());
    }

    private synchronized JSONObject answer(TreeMap<String, String> form) throws JSONException {
        received.add(form);
        String method = form.getOrDefault("method", "");
        String user = form.getOrDefault("merchant_user_id", "");
        // The signature is the only thing checked here. app_key, timestamp and sign_method are
        // never looked at, and the HMAC-MD5 rule is applied even to a request that asks for MD5
        // signing. The TOP gateway, by contrast, rejects an unknown app key or a stale timestamp
        // and signs by the sign_method given.
        if (!sign(form).equals(form.get("sign"))) {
            return error(25, "Invalid signature");
        }
        String key = method.replace('.', '_') + "_response";
        JSONObject body = new JSONObject();
        switch (method) {
            case "alibaba.ai.user.quick.register":
                registered.add(user);
                body.put("status_code", 200);
                break;
            case "alibaba.ailab.user.authorized.query":
                if (!registered.contains(user)) {
                    return error(40, "user not registered");
                }
                body.put("status_code", 200).put("result", authorised.contains(user));
                break;
            case "alibaba.ailab.user.token.get":
                if (!registered.contains(user)) {
                    return error(40, "user not registered");
                }
                body.put("status_code", 200).put("token", UUID.randomUUID().toString().replace("-", ""));
                break;
            case "alibaba.ailab.user.authorized.cancel":
                body.put("status_code", authorised.remove(user) ? 200 : 603);
                break;
            default:
                return error(22, "Invalid method");
        }
        return new JSONObject().put(key, body);
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("error_response", new JSONObject().put("code", code).put("msg", msg));
    }

    /** HMAC-MD5 of the sorted non-empty key+value pairs except "sign", upper-case hex. */
    private String sign(TreeMap<String, String> form) {
        StringBuilder s = new StringBuilder();
        for (String k : form.keySet()) {
            String v = form.get(k);
            if (!k.equals("sign") && !k.isEmpty() && v != null && !v.isEmpty()) {
                s.append(k).append(v);
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
