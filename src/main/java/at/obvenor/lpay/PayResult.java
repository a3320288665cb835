package at.obvenor.lpay;

import java.util.Map;

/**
 * The result map that the Alipay SDK's payV2 returns: "resultStatus" ("9000" is a completed
 * payment) and "result".
 */
public class PayResult {
    private final Map<String, String> rawResult;
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
        parse();
    }

    public void parse() {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
