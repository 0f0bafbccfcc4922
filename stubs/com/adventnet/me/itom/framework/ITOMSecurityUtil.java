// Stand-in for the framework's security helper: shared keys from conf/ee-settings.properties, AES.
package com.adventnet.me.itom.framework;

import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ITOMSecurityUtil {

    private static final ITOMSecurityUtil instance = new ITOMSecurityUtil();

    public static ITOMSecurityUtil getInstance() {
        return instance;
    }

    /** The setting "<product>.<name>". */
    public String getExternalAuthKey(String product, String name) throws Exception {
        return EESettingsHandler.getInstance().getPropertyVal(product + "." + name);
    }

    /** AES-256-GCM under SHA-256 of the Base64-decoded key; Base64 of IV (12 bytes) + cipher text. */
    public String encryptWithKey(String key, String text) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(key));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }
}
