/*
 * Rule texts used as defect descriptions. Each starts with its rule id and a colon, followed by
 * the requirement in English. Rules pick one in getFixerInfo, e.g. TRUST_2_4 for the
 * process-function comment check.
 */
package com.huawei.codebot.analyzer.cxx.testcase.constant;

public class TestCaseCodeSpecificationConstant {

    public static final String TRUST_1_2 = "TRUST.1.2:Perform the post-processing steps no matter whether the test case script fails to be executed or an exception occurs.";

    public static final String TRUST_2_3 = "TRUST.2.3:The test case script should organize the test code based on the preset processing, test process, and post-processing.";

    /**
     * Reported at the start line of a test-process function that has no comment ending directly
     * above it.
     */
    public static final String TRUST_2_4 = "TRUST.2.4:Use case scripts should make test steps and checkpoints explicit.";

    public static final String TRUST_2_5 = "TRUST.2.5:Assertion method using the test code framework built-in.";

    public static final String TRUST_2_6 = "TRUST.2.6:Comments for AWs provided for use by use case scripts should be fully standardized.";

    public static final String TRUST_2_9 = "TRUST.2.9:Locating information cannot be printed only to the console, must be recorded using storage media.";

    public static final String TRUST_2_10 = "TRUST.2.10:Logs should be graded and used correctly";

    public static final String TRUST_4_3 = "TRUST.4.3:Forbids false pass test case scripts.";

    public static final String TRUST_5_1 = "TRUST.5.1:Do not hardcode test data that may change in test case scripts.";

    /**
     * Reported for each uncommented line where 'system(' starts the line or follows whitespace.
     */
    public static final String TRUST_5_7 = "TRUST.5.7:Do not use commands related to the operating system platform. Use the cross-platform method instead.";

    /**
     * Reported for each uncommented line that names a '.xlsx' or '.xls' file before a quote or at
     * the line end.
     */
    public static final String TRUST_5_8 = "TRUST.5.8:Do not use storage media specific to the operating system to store information.";

    public static final String TRUST_5_9 = "TRUST.5.9:Preferential use of libraries across operating systems platforms.";

    public static final String TRUST_5_10 = "TRUST.5.10:Do not use absolute paths directly.";

    public static final String TRUST_5_11 = "TRUST.5.11:Use the standard library to combine file paths. Do not use character string concatenation or explicit path separators (/),\\).";

}
