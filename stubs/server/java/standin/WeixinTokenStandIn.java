// Stand-in for WeChat's token endpoint, https://api.weixin.qq.com/sns/oauth2/access_token, on
// 127.0.0.1:443 with the throwaway certificate that the build makes (target/tls/server.p12, trusted
// through javax.net.ssl.trustStore; the backend stand-in serves it too). It answers an openid and a
// unionid derived from the code, and WeChat's error form (errcode, errmsg) when the code is missing.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeixinTokenStandIn {
    private static HttpsServer sServer;

    /** Starts the stand-in once per JVM. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/sns/oauth2/access_token", exchange -> {
            String form = new String(BackendStandIn.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = BackendStandIn.parseForm(query == null ? form : query + "&" + form);
            byte[] reply = answer(params.get("code")).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        sServer = server;
    }

    /** The TLS context of the stand-ins' throwaway certificate. */
    static SSLContext tls() throws Exception {
        char[] password = System.getProperty("standin.tls.pass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.tls.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    private static JSONObject answer(String code) {
        try {
            if (code == null || code.isEmpty()) {
                return new JSONObject().put("errcode", 41008).put("errmsg", "missing code");
            }
            // Any non-empty code passes and appid and secret are not checked, unlike WeChat, which
            // refuses codes it did not issue; WeChat's answer also carries a refresh_token, which
            // this one leaves out.
            return new JSONObject().put("access_token", BackendStandIn.md5("access_token/" + code))
                    .put("expires_in", 7200).put("scope", "snsapi_userinfo")
                    .put("openid", "o" + BackendStandIn.md5("openid/" + code).substring(0, 27))
                    .put("unionid", "u" + BackendStandIn.md5("unionid/" + code).substring(0, 27));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
