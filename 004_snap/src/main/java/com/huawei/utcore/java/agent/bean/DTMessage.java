/*
 * Carries one unit-test request between steps: source file, test file, the selected methods as
 * parallel arrays, and the text to write. It is built either from a JSON object, where each
 * missing field becomes "" or an empty array, or from explicit values. getJSONDtMessage writes it
 * back under the keys the JSON constructor reads.
 */
package com.huawei.utcore.java.agent.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The DT-agent message passed between workflow steps and to the page: the source and test files
 * and the methods under test.
 */
@Data
@NoArgsConstructor
public class DTMessage {
    private String filePath = "";

    private String testFilePath = "";

    private JSONArray innerClassName = new JSONArray();

    private JSONArray methodName = new JSONArray();

    private JSONArray paramTypes = new JSONArray();

    private String writeToFileContent = "";

    /**
     * From a tool message: its "dtMessage" object when there is one, else the message's own
     * fields.
     */
    public DTMessage(JSONObject messageObj) {
        // Both {"dtMessage":{"filePath":"A.java"}} and {"filePath":"A.java"} give filePath
        // "A.java". A null message gives an empty object, so every field takes its empty default.
        JSONObject source = messageObj == null ? new JSONObject()
                : messageObj.getJSONObject("dtMessage") != null ? messageObj.getJSONObject("dtMessage") : messageObj;
        this.filePath = source.getString("filePath") == null ? "" : source.getString("filePath");
        this.testFilePath = source.getString("testFilePath") == null ? "" : source.getString("testFilePath");
        this.innerClassName = source.getJSONArray("innerClassName") == null ? new JSONArray() : source.getJSONArray("innerClassName");
        this.methodName = source.getJSONArray("methodName") == null ? new JSONArray() : source.getJSONArray("methodName");
        this.paramTypes = source.getJSONArray("paramTypes") == null ? new JSONArray() : source.getJSONArray("paramTypes");
        this.writeToFileContent = source.getString("writeToFileContent") == null ? "" : source.getString("writeToFileContent");
    }

    /**
     * writeToFileContent keeps its "" default here, and each argument is stored as given, null
     * included.
     */
    public DTMessage(String filePath, JSONArray innerClassName, JSONArray methodName, JSONArray paramTypes,
            String testFilePath) {
        this.filePath = filePath;
        this.innerClassName = innerClassName;
        this.methodName = methodName;
        this.paramTypes = paramTypes;
        this.testFilePath = testFilePath;
    }

    /**
     * The message as the JSON the workflow steps read: {"dtMessage": {...}}.
     */
    public JSONObject getJSONDtMessage() {
        // Passing the result back to the JSON constructor restores the same values, except that
        // null fields come back as "" or empty arrays.
        JSONObject dtMessage = new JSONObject();
        dtMessage.put("filePath", filePath);
        dtMessage.put("testFilePath", testFilePath);
        dtMessage.put("innerClassName", innerClassName);
        dtMessage.put("methodName", methodName);
        dtMessage.put("paramTypes", paramTypes);
        dtMessage.put("writeToFileContent", writeToFileContent);
        JSONObject message = new JSONObject();
        message.put("dtMessage", dtMessage);
        return message;
    }
}
