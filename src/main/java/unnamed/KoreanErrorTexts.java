/*
 * Supplies the Korean result texts as one fixed array passed to the EnglishErrorTexts constructor.
 */
package unnamed;

/**
 * The result code texts in Korean, for the codes of EnglishErrorTexts.
 */
public class KoreanErrorTexts extends EnglishErrorTexts {
    /**
     * Everything else, including how a code finds its text, comes from EnglishErrorTexts.
     */
    public KoreanErrorTexts() {
        // The success text comes first, and the fourteen entries from index 10 on all share the
        // same authentication-failure text.
        super(new String[]{"성공.",
                "오류가 발생했습니다.",
                "여유 공간이 부족합니다.",
                "코인 구입에 실패했습니다.",
                "시작에 실패했습니다.",
                "시작에 실패했습니다.",
                "USB 디버깅이 켜져 있습니다.\n끈 후에 시작해 주십시오.\n※앱을 종료합니다.",
                "시작에 실패했습니다.\n※앱을 종료합니다.",
                "시작에 실패했습니다.",
                "복귀에 실패했습니다.",
                "인증에 실패했습니다", "인증에 실패했습니다", "인증에 실패했습니다",
                "인증에 실패했습니다", "인증에 실패했습니다", "인증에 실패했습니다",
                "인증에 실패했습니다", "인증에 실패했습니다", "인증에 실패했습니다",
                "인증에 실패했습니다", "인증에 실패했습니다", "인증에 실패했습니다",
                "인증에 실패했습니다", "인증에 실패했습니다"});
    }
}
