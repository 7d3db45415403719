/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.encryptapi.HrEncryptMServiceUtils: the
 * encrypted micro-service call. The registration of the service method is looked up through
 * IHRCSEncryptApiService; a registered call carries its data as JSON encrypted with AES keyed by the
 * registered scheme, and its answer comes back decrypted. Holds only the members this project calls.
 */
package kd.hr.hbp.common.encryptapi;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

public class HrEncryptMServiceUtils {

    public static Object invokeEncryptService(HrEncryptApiRequest request) {
        String scheme = registeredScheme(request);
        if (scheme != null) {
            request.encryptWith(scheme);
        }
        Object response = DispatchServiceHelper.invokeBizService(request.getCloudId(), request.getAppId(),
            request.getServiceName(), request.getMethodName(), request);
        if (response instanceof HrEncryptApiResponse && Boolean.TRUE.equals(((HrEncryptApiResponse<?>) response).getEncrypt())) {
            ((HrEncryptApiResponse<?>) response).decrypt();
        }
        return response;
    }

    private static String registeredScheme(HrEncryptApiRequest request) {
        DynamicObject cloud = (DynamicObject) encryptApiService("getBizCloudDyByNumber", request.getCloudId());
        DynamicObject app = (DynamicObject) encryptApiService("getBizAppDyByNumber", request.getAppId());
        if (cloud == null || app == null) {
            return null;
        }
        DynamicObject register = (DynamicObject) encryptApiService("getEncryptApiRegister", cloud.getString("id"),
            app.getString("id"), request.getServiceName(), request.getMethodName());
        return register == null ? null : register.getString("encryptscheme");
    }

    private static Object encryptApiService(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSEncryptApiService", method, args);
    }

    static String encrypt(String scheme, Object data) {
        byte[] plain = JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, scheme, plain));
    }

    static Object decrypt(String scheme, String data) {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, scheme, Base64.getDecoder().decode(data));
        return JSON.parse(new String(plain, StandardCharsets.UTF_8));
    }

    private static byte[] cipher(int mode, String scheme, byte[] input) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(scheme.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
