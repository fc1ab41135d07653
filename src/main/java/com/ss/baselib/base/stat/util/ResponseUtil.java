package com.ss.baselib.base.stat.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ss.baselib.base.netConfig.AdConfigDTO;
import com.ss.baselib.base.netConfig.ShotConfigDTO;
import com.ss.baselib.base.stat.retrofit.ss.DESUtils;
import com.ss.baselib.base.util.LogUtil;
import com.ss.baselib.feature.tenjin.api.TenjinInstallDTO;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the content of a server answer: DES-encrypted JSON (see DESUtils). Each method gives null
 * when the content cannot be decrypted or parsed.
 */
public class ResponseUtil {
    private static final Gson gson = new Gson();

    private static <T> T parse(String content, Type type) {
        String json = content == null ? null : DESUtils.decrypt(content);
        if (json == null) {
            LogUtil.e("ResponseUtil", "decrypt error: " + content);
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            LogUtil.e("ResponseUtil", "parse error: " + json);
            return null;
        }
    }

    /** Function module name to its ordered rule list. */
    public static HashMap<String, List<ShotConfigDTO>> getShotConfig(String content) {
        return parse(content, new TypeToken<HashMap<String, List<ShotConfigDTO>>>() {}.getType());
    }

    /** Ad entrance name to its ordered rule list. */
    public static HashMap<String, List<AdConfigDTO>> getAdConfig(String content) {
        return parse(content, new TypeToken<HashMap<String, List<AdConfigDTO>>>() {}.getType());
    }

    public static TenjinInstallDTO getTenjinConfig(String content) {
        return parse(content, TenjinInstallDTO.class);
    }
}
