package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;
import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * token数计算工具类
 *
 * Counts tokens with the cl100k_base encoding and checks selected code against the chat's token limit.
 */
public final class CalculationTokenUtil {
    private static final Encoding ENCODING = Encodings.newLazyEncodingRegistry().getEncoding(EncodingType.CL100K_BASE);

    private CalculationTokenUtil() {
    }

    /**
     * 计算文本的token数
     *
     * @param text text, null counts 0
     * @return token count
     */
    public static long calculationTokens(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return 0L;
        }
        return ENCODING.countTokensOrdinary(text);
    }

    /**
     * 校验选中代码的token数: true when the code is over the chat's limit (ChatMessageManager.getMaxTruncateLength);
     * the user is then told so. No selection is valid.
     *
     * @param project project
     * @param textDetail selected code
     * @return true if too long
     */
    public static boolean getValidateResult(@NotNull Project project, @Nullable TextDetail textDetail) {
        if (textDetail == null || textDetail.getCompleteText() == null) {
            return false;
        }
        boolean isTooLong = calculationTokens(textDetail.getCompleteText())
            > ChatMessageManager.getInstance(project).getMaxTruncateLength();
        if (isTooLong) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("select.text.token.limit"), null);
        }
        return isTooLong;
    }
}
