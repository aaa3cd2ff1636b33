/*
 * Supplies user-facing message strings from a fixed two-dimensional table, where the first index
 * picks a language row and the second picks a message. getMessage reads the row from
 * LanguageSelector.getIndex() on every call, so a change of language takes effect on the next
 * lookup. getMessageForLanguage lets callers name the row directly. Message positions are shared
 * across rows, so one index means the same message in every language.
 */
package unnamed;

public class MessageTable {

    /**
     * Five rows of 27 messages each: rows 0, 3 and 4 hold identical Japanese text, row 1 is
     * English and row 2 is largely Chinese. A new message must be appended at the same position in
     * every row, or lookups in some languages go out of range or return the wrong text. Entries 16
     * to 18 contain literal $Path and $FName tokens that this class returns unchanged, so the
     * caller must do any substitution.
     */
    private static final String[][] messages = {

        {
            "終了しますか？",                               // 0
            "ダウンロードに失敗しました",
            "ディスプレイコネクション作成失敗:",
            "ディスプレイコネクション作成失敗:",
            "ディスプレイコネクション初期化失敗:",
            "コンフィグ設定失敗:",
            "レンダリングコンテキスト作成失敗:",
            "サーフェイス作成失敗:",
            "レンダリングコンテキストとの結びつけ失敗:",
            "レンダリングコンテキストの解放失敗:",
            "Googleアカウントが取得できませんでした。\n※アプリを終了します。",
            "利用するGoogleアカウントを選択して下さい",
            "Googleアカウントが認証できませんでした。\n※アプリを終了します。",
            "通知情報が届きました",
            "アプリ名",                                     // 14
            "通知情報の説明文",
            "フォルダ[$Path]が作成できませんでした。",
            "すでにファイル[$FName]が存在します。",
            "ファイル[$FName]が作成できませんでした。",
            "スクリーンショットを保存しました。",           // 19
            "起動できるメーラーが存在しません。",
            "ファイル名",                                   // 21
            "スクリーンショット保存",
            "保存",
            "取消",
            "ダウンロード中です",
            "保存されているGoogleアカウントが見つかりませんでした。"
        },
        {
            "End?",                                         // 0
            "Download failed",
            "Failed to establish display connection:",
            "Failed to establish display connection:",
            "Failed to initialize display connection:",
            "Configuration failed:",
            "Failed to create rendering context:",
            "Surface creation failed:",
            "Failed to link rendering context",
            "Failed to release rendering context",
            "Unable to find a Google account.\n" +
            "the ※ application is finished",
            "Please select the Google account you would like to use",
            "Unable to authenticate Google account. Now closing.",
            "You have received a new notification",
            "Application Name",                             // 14
            "Notification Data",
            "Unable to create the folder [$Path].",
            "A file named [$FName] already exists.",
            "Unable to create the file [$FName].",
            "A screenshot has been saved.",                 // 19
            "No launchable mailer found.",
            "File Name",                                    // 21
            "Save Screenshot",
            "Save",
            "Cancel",
            "Downloading…",
            "Failed to find the saved Google account."
        },
        {
            "是否退出天空轨迹",                             // 0
            "下载失败",
            "显示连接作成失败",
            "显示连接作成失败",
            "显示连接初始化失败",
            "设定配置失败",
            "环境背景读取失败",
            "容貌作成失败",
            "环境背景连接失败",
            "环境背景解放失败",
            "取得Google账户失败。\n※程序结束。",
            "请选择使用的Google账户",
            "无法认证Google账户自动结束",
            "你有新消息",
            "应用名称",                                     // 14
            "通知说明",
            "无法创建文件夹[$Path]",
            "文件夹[$FName]已存在",
            "无法创建文件夹[$FName]",
            "截图已保存",                                   // 19
            "没有可以启动的程序",
            "文件夹名",                                     // 21
            "保存截图",
            "保存",
            "取消",
            "下载中",
            "保存されているGoogleアカウントが見つかりませんでした。",
        },
        {
            "終了しますか？",                               // 0
            "ダウンロードに失敗しました",
            "ディスプレイコネクション作成失敗:",
            "ディスプレイコネクション作成失敗:",
            "ディスプレイコネクション初期化失敗:",
            "コンフィグ設定失敗:",
            "レンダリングコンテキスト作成失敗:",
            "サーフェイス作成失敗:",
            "レンダリングコンテキストとの結びつけ失敗:",
            "レンダリングコンテキストの解放失敗:",
            "Googleアカウントが取得できませんでした。\n※アプリを終了します。",
            "利用するGoogleアカウントを選択して下さい",
            "Googleアカウントが認証できませんでした。\n※アプリを終了します。",
            "通知情報が届きました",
            "アプリ名",                                     // 14
            "通知情報の説明文",
            "フォルダ[$Path]が作成できませんでした。",
            "すでにファイル[$FName]が存在します。",
            "ファイル[$FName]が作成できませんでした。",
            "スクリーンショットを保存しました。",           // 19
            "起動できるメーラーが存在しません。",
            "ファイル名",                                   // 21
            "スクリーンショット保存",
            "保存",
            "取消",
            "ダウンロード中です",
            "保存されているGoogleアカウントが見つかりませんでした。"
        },
        {
            "終了しますか？",                               // 0
            "ダウンロードに失敗しました",
            "ディスプレイコネクション作成失敗:",
            "ディスプレイコネクション作成失敗:",
            "ディスプレイコネクション初期化失敗:",
            "コンフィグ設定失敗:",
            "レンダリングコンテキスト作成失敗:",
            "サーフェイス作成失敗:",
            "レンダリングコンテキストとの結びつけ失敗:",
            "レンダリングコンテキストの解放失敗:",
            "Googleアカウントが取得できませんでした。\n※アプリを終了します。",
            "利用するGoogleアカウントを選択して下さい",
            "Googleアカウントが認証できませんでした。\n※アプリを終了します。",
            "通知情報が届きました",
            "アプリ名",                                     // 14
            "通知情報の説明文",
            "フォルダ[$Path]が作成できませんでした。",
            "すでにファイル[$FName]が存在します。",
            "ファイル[$FName]が作成できませんでした。",
            "スクリーンショットを保存しました。",           // 19
            "起動できるメーラーが存在しません。",
            "ファイル名",                                   // 21
            "スクリーンショット保存",
            "保存",
            "取消",
            "ダウンロード中です",
            "保存されているGoogleアカウントが見つかりませんでした。"
        }

    };

    /**
     * An index outside 0 to 26, or a selector value outside 0 to 4, makes the lookup throw
     * ArrayIndexOutOfBoundsException rather than fall back to a default.
     */
    public static String getMessage(int index) {
        return MessageTable.getMessageForLanguage(index, LanguageSelector.getIndex());
    }

    /**
     * A plain two-step array lookup with no fallback. For example, index 19 with lang 1 returns "A
     * screenshot has been saved.", and index 21 with lang 1 returns "File Name". Negative values
     * throw as well.
     */
    public static String getMessageForLanguage(int index, int lang) {
        return messages[lang][index];
    }
}
