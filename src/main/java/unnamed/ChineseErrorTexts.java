/*
 * Supplies Chinese result texts by handing one fixed array to the EnglishErrorTexts constructor.
 */
package unnamed;

/**
 * The result code texts in Chinese, for the codes of EnglishErrorTexts.
 */
public class ChineseErrorTexts extends EnglishErrorTexts {
    public ChineseErrorTexts() {
        // Twenty-four texts in code order; the last fourteen entries repeat one text.
        super(new String[]{"成功。",
                "发生错误。",
                "可用空间不足。",
                "购买金币失败。",
                "启动失败。",
                "启动失败。",
                "USB调试已启用。\n请关闭后再启动。\n※应用程序将退出。",
                "启动失败。\n※应用程序将退出。",
                "启动失败。",
                "恢复失败。",
                "认证失败", "认证失败", "认证失败", "认证失败", "认证失败", "认证失败",
                "认证失败", "认证失败", "认证失败", "认证失败", "认证失败", "认证失败",
                "认证失败", "认证失败"});
    }
}
