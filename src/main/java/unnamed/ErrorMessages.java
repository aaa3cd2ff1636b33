/*
 * Maps result codes to Japanese user-facing messages through two parallel arrays of 24 entries,
 * where the message at index i belongs to the code at index i. getLabel scans the codes in order
 * and returns the paired message, or an empty string for any code not listed.
 */
package unnamed;

public class ErrorMessages extends ResourceLabelProvider {
    private final int[] codes = new int[]{ 
            1, 
            -2147483647, 
            -2147483646, 
            -2147483645, 
            -2147418111,
            -2147418110, 
            -2147418109, 
            -2147418108, 
            -2147418107, 
            -2147418106, 
            -2147352575, 
            -2147352574, 
            -2147352573, 
            -2147352572, 
            -2147352571, 
            -2147352570,
            -2147352569, 
            -2147352568, 
            -2147352567, 
            -2147352566, 
            -2147352565, 
            -2147352564,
            -2147352563, 
            -2147352562
    };
    /**
     * Being protected, this array can be replaced by a subclass, but it must keep the same length
     * and order as codes or lookups go out of step or past its end.
     */
    protected String[] messages = new String[]{"成功。", 
            "エラーが発生しました。", 
            "空き容量が不足しています。", 
            "コインの購入に失敗しました。", 
            "起動に失敗しました。", 
            "起動に失敗しました。", 
            "USBデバッグが有効になっています。\n無効にしてから起動してください。\n※アプリを終了します。", 
            "起動に失敗しました。\n※アプリを終了します。", 
            "起動に失敗しました。", 
            "復帰に失敗しました。", 
            "認証に失敗しました", 
            "認証に失敗しました", 
            "認証に失敗しました", 
            "認証に失敗しました", 
            "認証に失敗しました", 
            "認証に失敗しました",
            "認証に失敗しました", 
            "認証に失敗しました", 
            "認証に失敗しました", 
            "認証に失敗しました", 
            "認証に失敗しました", 
            "認証に失敗しました", "認証に失敗しました", "認証に失敗しました"};

    public ErrorMessages() {
    }

    @Override
    public String getLabel(int code) {
        for(int i = 0; i < this.codes.length; ++i) {
            if (this.codes[i] == code) {
                return this.messages[i];
            }
        }

        return "";
    }
}
