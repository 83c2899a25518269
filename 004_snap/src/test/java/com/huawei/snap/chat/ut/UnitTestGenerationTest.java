/*
 * Drives the plug-in's unit-test generation and assertion-fixing actions end to end inside one
 * chat host, over a temporary Maven project that start writes before the host opens it. Each test
 * sends a command through host.execute and uses the returned int as its start position in the
 * host's output. The helpers then poll that output for "page <- " lines carrying the page's JSON
 * messages, or poll the file system for written tests. The tests run in @Order sequence and share
 * the host and project, so the logged-out checks must come first and the login made in the second
 * test carries through the rest. The nested Callable classes run through host.runInPlugin inside
 * the plug-in's class loader to set options or read notifications.
 */
package com.huawei.snap.chat.ut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.snap.chat.ChatAnswerTest;
import com.huawei.snap.chat.ChatTestHost;
import com.huawei.stubs.server.UtModule;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Unit-test generation through the real action (code.chat.generateut and its language handlers) in the example
 * host, against the stand-in server: a Java method (the answer is written where the code puts the test), a Python
 * function, a C++ function, a Go function, a Java folder (one batch request per file), and "fix assertions" on a failing test. Asked
 * while logged out, the request gets the code's own login request.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UnitTestGenerationTest {
    /**
     * One Jackson mapper serves both directions: building the JSON messages sent as "chat ..."
     * commands and parsing the JSON cut out of page lines.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The Java tests point the action at position 4:16 of this file, which falls inside the add
     * method.
     */
    private static final String CALC_JAVA = "package demo;\n\npublic class Calc {\n    public int add(int a, int b) {\n"
        + "        return a + b;\n    }\n}\n";

    /**
     * The Python test selects from offset 0 to this text's length, so the whole file is the
     * selection.
     */
    private static final String CALC_PY = "def add(a, b):\n    return a + b\n";

    /**
     * The C++ test expects the generated test to include this source file itself, as #include
     * "calc.cpp".
     */
    private static final String CALC_CPP = "#include \"calc.h\"\n\nint add(int a, int b) {\n    return a + b;\n}\n";

    /**
     * Root of the temporary project shared by every test; stop closes the host but does not remove
     * this folder.
     */
    private static Path projectDir;

    /**
     * Started once in start; its output text is the only place the tests see what the page was
     * sent.
     */
    private static ChatTestHost host;

    @BeforeAll
    static void start() throws Exception {
        // All fixture files are written before ChatTestHost.start, so the project opens with them
        // already on disk.
        projectDir = Files.createTempDirectory("ut-project");
        write("pom.xml", pom());
        write("src/main/java/demo/Calc.java", CALC_JAVA);
        write("calc.py", CALC_PY);
        write("calc.cpp", CALC_CPP);
        write("calc.go", "package calc\n\nfunc Add(a, b int) int {\n\treturn a + b\n}\n");
        write("src/main/java/shapes/Square.java", "package shapes;\n\npublic class Square {\n"
            + "    public int area(int side) {\n        return side * side;\n    }\n}\n");
        write("src/main/java/shapes/Circle.java", "package shapes;\n\npublic class Circle {\n"
            + "    public double area(double radius) {\n        return Math.PI * radius * radius;\n    }\n}\n");
        write("src/main/java/demo/Meter.java", "package demo;\n\npublic class Meter {\n"
            + "    public int scale(int value) {\n        return value * 100;\n    }\n}\n");
        write("src/main/java/money/Wallet.java", "package money;\n\npublic class Wallet {\n"
            + "    public int total(int coins, int notes) {\n        return coins + 10 * notes;\n    }\n}\n");
        // WalletTest asserts 5, but total(3, 2) is 3 + 10 * 2 = 23, so this test fails;
        // fixAssertionsExpectsTheActualValue waits for assertEquals(23, result).
        write("src/test/java/money/WalletTest.java", "package money;\n\nimport org.junit.jupiter.api.Test;\n\n"
            + "import static org.junit.jupiter.api.Assertions.*;\n\nclass WalletTest {\n    @Test\n"
            + "    void testTotal() {\n        Wallet wallet = new Wallet();\n        int result = wallet.total(3, 2);\n"
            + "        assertEquals(5, result);\n    }\n}\n");

        // the IDE's bundled language plug-ins (Java, Python, C/C++) are loaded beside this one
        for (String id : new String[] {"com.intellij.java", "PythonCore", "com.intellij.cidr.lang"}) {
            // The descriptors are registered before the host starts, so these plug-ins are listed
            // as present when the host loads.
            PluginManagerCore.addPlugin(bundled(id));
        }
        // host.execute is only valid after this assignment; every test depends on this setup
        // having run.
        host = ChatTestHost.start(projectDir);
        // The page's load-complete message and the disclaimer agreement are sent in this order, as
        // the page sends them, before any action request.
        host.execute("chat {\"type\":\"webLoadComplete\"}");
        host.execute("chat {\"type\":\"agreeDisclaimer\"}");
    }

    @AfterAll
    static void stop() {
        // Runs once after all ordered tests have finished.
        host.close();
    }

    @Test
    @Order(1)
    void loggedOutRequestGetsTheLoginRequest() throws Exception {
        // No login has happened yet, because loggedOutRequestGetsTheLoginRequest is the first test
        // and the login is made in the second.
        int before = host.execute("action code.chat.generateut src/main/java/demo/Calc.java 4:16");
        assertTrue(awaitPage(before, line -> line.contains("Please log in first."), 15_000), output(before));
        // A refused request writes no test file where the Java test would go.
        assertFalse(Files.exists(projectDir.resolve("src/test/java/demo/CalcTest.java")));

        // the login aspect keeps "fix assert" from running and asks for a login
        host.runInPlugin(FixAssertSwitchOn.class);
        host.execute("action code.chat.utFixAssert src/test/java/money");
        // The folder form of "fix assertions" reports the login request as an IDE notification
        // rather than on the page, so the check reads the notifications from inside the plug-in.
        assertTrue(await(() -> (Boolean) host.runInPlugin(LoginTipShown.class), 10_000), output(before));
        // Still 5 proves the refused fix left WalletTest untouched.
        assertTrue(Files.readString(projectDir.resolve("src/test/java/money/WalletTest.java")).contains("assertEquals(5,"));
    }

    @Test
    @Order(2)
    void javaMethodTestIsWrittenWhereTheCodePutsIt() throws Exception {
        // Logs in inside the plug-in; every later ordered test relies on this login.
        assertEquals(Boolean.TRUE, host.runInPlugin(ChatAnswerTest.ToolkitLogin.class), output(0));
        int before = host.execute("action code.chat.generateut src/main/java/demo/Calc.java 4:16");
        assertTrue(awaitPage(before, line -> line.contains("test_FilePath") && line.contains("class CalcTest"), 20_000),
            output(before));
        // Takes the last matching page line, so if several messages carry test_FilePath, the
        // latest answer is the one checked.
        JsonNode answer = lastPageMessage(before, "test_FilePath");
        String testPath = answer.path("test_FilePath").asText();
        // The test path mirrors the source location: src/main/java/demo/Calc.java maps to
        // src/test/java/demo/CalcTest.java.
        assertEquals(projectDir.resolve("src/test/java/demo/CalcTest.java").toString(), testPath);

        // the page's "open in new file" button
        ObjectNode open = JSON.createObjectNode();
        open.put("type", "openNew");
        // The value sent back is only the code inside the answer's first fenced block, not the
        // markdown around it.
        open.put("value", code(answer.path("value").asText()));
        open.put("test_FilePath", testPath);
        open.put("menuTask", "ut-generate");
        host.execute("chat " + JSON.writeValueAsString(open));
        Path testFile = Path.of(testPath);
        // The file is written asynchronously after the message is handled, so its existence is
        // polled for up to 10 s.
        assertTrue(await(() -> Files.exists(testFile), 10_000), output(before));
        String test = Files.readString(testFile);
        assertTrue(test.contains("package demo;") && test.contains("int result = target.add(0, 0);")
            && test.contains("import org.junit.jupiter.api.Test;"), test);
    }

    @Test
    @Order(3)
    void pythonFunctionTest() throws Exception {
        // A selection given as start-end character offsets, here 0 up to the full length of
        // CALC_PY.
        int before = host.execute("action code.chat.generateut calc.py 0-" + CALC_PY.length());
        assertTrue(awaitPage(before, line -> line.contains("def test_add():")
            && line.contains("from calc import add") && line.contains("result = add(None, None)"), 20_000),
            output(before));
    }

    @Test
    @Order(3)
    void nestedPythonFunctionIsNoMethodOfAnEarlierClass() throws Exception {
        // A function nested in another function that comes after a class, used to check that inner
        // is not taken as a method of Box.
        String code = "class Box:\n    pass\n\n\ndef outer():\n    def inner(a):\n        return a\n    return inner\n";
        write("nest.py", code);
        // Selects from the start of "def inner" to just before "\n    return inner", which covers
        // inner's definition and body.
        int before = host.execute("action code.chat.generateut nest.py " + code.indexOf("def inner") + "-"
            + code.indexOf("\n    return inner"));
        // A plain-function call with one argument, inner(None), with no receiver object, shows the
        // function was not treated as a method.
        assertTrue(awaitPage(before, line -> line.contains("result = inner(None)"), 20_000), output(before));
    }

    @Test
    @Order(4)
    void cppFunctionTest() throws Exception {
        // A line:column position, in the same form as the Java request.
        int before = host.execute("action code.chat.generateut calc.cpp 3:6");
        // The page line holds the generated code as a JSON string, so the quotes of the include
        // appear escaped as \"calc.cpp\".
        assertTrue(awaitPage(before, line -> line.contains("test_FilePath") && line.contains("TEST(AddTest, Default)")
            && line.contains("auto result = add(0, 0);") && line.contains("#include \\\"calc.cpp\\\""), 20_000),
            output(before));
    }

    @Test
    @Order(4)
    void goFunctionTest() throws Exception {
        // The Go file is 13 + 1 + 25 + 14 + 2 = 55 characters, so 0-55 selects all of it.
        int before = host.execute("action code.chat.generateut calc.go 0-55");
        assertTrue(awaitPage(before, line -> line.contains("package calc") && line.contains("func TestAdd(t *testing.T)")
            && line.contains("_ = Add(0, 0)"), 20_000), output(before));
    }

    @Test
    @Order(5)
    void folderRunGeneratesForEachFile() throws Exception {
        // Turns on the setting that has the model handle classes and folders, so the folder run
        // below sends model requests.
        host.runInPlugin(UseModelForFolders.class);
        int before = host.execute("action code.chat.generateut src/main/java/shapes");
        Path square = projectDir.resolve("src/test/java/shapes/SquareTest.java");
        Path circle = projectDir.resolve("src/test/java/shapes/CircleTest.java");
        // Both test files are polled together with a 30 s limit, because the per-file requests can
        // finish in any order.
        assertTrue(await(() -> Files.exists(square) && Files.exists(circle), 30_000), output(before));
        // The argument follows the parameter type: 0 for Square's int side and 0.0 for Circle's
        // double radius.
        assertTrue(Files.readString(square).contains("int result = target.area(0);"), Files.readString(square));
        assertTrue(Files.readString(circle).contains("double result = target.area(0.0);"), Files.readString(circle));
        // the model was asked: one batch request per file
        List<String> batched = new ArrayList<>();
        // Flattens every batch task in every request the server received into "cls.method_name".
        // Requests from earlier tests have no batch_task_parameters, so their missing node adds
        // nothing.
        UtModule.receivedRequests().forEach(request -> request.path("batch_task_parameters")
            .forEach(task -> batched.add(task.path("cls").asText() + "." + task.path("method_name").asText())));
        // Sorting removes any dependence on request order; exactly two entries means one task per
        // file and none extra.
        assertEquals(List.of("Circle.area", "Square.area"), batched.stream().sorted().collect(Collectors.toList()),
            UtModule.receivedRequests().toString());
    }

    @Test
    @Order(6)
    void fixAssertionsExpectsTheActualValue() throws Exception {
        // Sets the fix-assertions beta switch before both the file call and the folder call below.
        host.runInPlugin(FixAssertSwitchOn.class);
        // one test file: its failure and code go to the model, whose answer expects the actual value
        int before = host.execute("action code.chat.utFixAssert src/test/java/money/WalletTest.java 9:10");
        // The expected 23 is Wallet.total(3, 2) = 3 + 10 * 2, the value the test actually gets.
        assertTrue(awaitPage(before, line -> line.contains("assertEquals(23, result);"), 60_000), output(before));
        // The folder form writes the corrected assertion into WalletTest.java on disk instead of
        // answering on the page.
        before = host.execute("action code.chat.utFixAssert src/test/java/money");
        Path test = projectDir.resolve("src/test/java/money/WalletTest.java");
        assertTrue(await(() -> Files.readString(test).contains("assertEquals(23, result);"), 60_000),
            output(before) + Files.readString(test));

        // a test file that does not compile: the model is asked with each compile error once
        write("src/test/java/money/PurseTest.java", "package money;\n\nclass PurseTest {\n    int total() {\n"
            + "        return missing();\n    }\n}\n");
        before = host.execute("action code.chat.utFixAssert src/test/java/money/PurseTest.java 4:10");
        // Finds the first received request whose JSON mentions missing(), which only PurseTest's
        // code contains.
        Callable<JsonNode> asked = () -> UtModule.receivedRequests().stream()
            .filter(request -> request.toString().contains("missing()")).findFirst().orElse(null);
        assertTrue(await(() -> asked.call() != null, 60_000), output(before));
        // findValue returns the first error_message field found; exactly one entry shows that the
        // single compile error was sent once.
        assertEquals(1, asked.call().findValue("error_message").size(), asked.call().toString());
        // Removes the broken file so it does not stay in the money folder after this test.
        Files.delete(projectDir.resolve("src/test/java/money/PurseTest.java"));
    }

    @Test
    @Order(7)
    void dtAgentWritesCompilesAndReports() throws Exception {
        // The DT-Agent messages carry the absolute path of Meter.java.
        String source = projectDir.resolve("src/main/java/demo/Meter.java").toString();
        // the DT agent page asks for the methods of the file, then starts the task with one selected
        int before = host.execute("chat {\"type\":\"getPublicMethod\",\"agentId\":\"DT-Agent\","
            + "\"dtMessage\":{\"filePath\":\"" + source + "\",\"question\":{}}}");
        // The first request, without a selection, is answered with returnPublicMethodList, which
        // names methods by signature, such as scale(int).
        assertTrue(awaitPage(before, line -> line.contains("returnPublicMethodList") && line.contains("scale(int)"),
            10_000), output(before));
        // The same request with "selected" mapping scale(int) to its parameter types starts the
        // generation task.
        before = host.execute("chat {\"type\":\"getPublicMethod\",\"agentId\":\"DT-Agent\","
            + "\"dtMessage\":{\"filePath\":\"" + source + "\",\"question\":{},\"selected\":{\"scale(int)\":[\"int\"]}}}");
        assertTrue(awaitPage(before, line -> line.contains("write_to_file") && line.contains("class MeterTest"), 20_000),
            output(before));
        // The latest page message mentioning write_to_file carries the tool calls in its output
        // array.
        JsonNode answer = lastPageMessage(before, "write_to_file");
        JsonNode call = null;
        // If several output items are write_to_file calls, the loop keeps the last one.
        for (JsonNode item : answer.path("output")) {
            if ("write_to_file".equals(item.path("name").asText())) {
                call = item;
            }
        }
        // the user accepts the file on the page
        ObjectNode tool = JSON.createObjectNode();
        // Builds the page's accept message: the operation "ok", the chatId that ties it to the
        // answer, and the arguments of the model's call copied unchanged.
        tool.put("name", "write_to_file");
        tool.put("operation", "ok");
        tool.put("chatId", answer.path("chatId").asText());
        tool.set("arguments", call.path("arguments"));
        tool.putObject("requestBody").put("agentId", "DT-Agent");
        ObjectNode execute = JSON.createObjectNode();
        execute.put("type", "executeTool");
        // The tool description is sent as a JSON string inside the value field, not as a nested
        // object.
        execute.put("value", JSON.writeValueAsString(tool));
        int accepted = host.execute("chat " + JSON.writeValueAsString(execute));
        Path test = projectDir.resolve("src/test/java/demo/MeterTest.java");
        // Accepting writes the file, compiles it, and reports through returnCompileDtResult, with
        // complete when it has finished.
        assertTrue(awaitPage(accepted, line -> line.contains("returnCompileDtResult") && line.contains("complete"), 60_000),
            output(accepted));
        assertTrue(Files.readString(test).contains("int result = target.scale(0);"), Files.readString(test));
    }

    private static void write(String relative, String text) throws Exception {
        // Paths are relative to projectDir; missing parent folders are created and an existing
        // file is overwritten.
        Path file = projectDir.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static String pom() {
        // A minimal Maven project targeting Java 17, with JUnit Jupiter as a test-scoped
        // dependency and the compiler, resources and surefire plug-ins pinned.
        return "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n  <modelVersion>4.0.0</modelVersion>\n"
            + "  <groupId>demo</groupId><artifactId>demo</artifactId><version>1</version>\n"
            + "  <properties><maven.compiler.release>17</maven.compiler.release>"
            + "<project.build.sourceEncoding>UTF-8</project.build.sourceEncoding></properties>\n"
            + "  <dependencies><dependency><groupId>org.junit.jupiter</groupId><artifactId>junit-jupiter</artifactId>"
            + "<version>5.14.2</version><scope>test</scope></dependency></dependencies>\n"
            + "  <build><plugins>\n"
            + "    <plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-compiler-plugin</artifactId>"
            + "<version>3.13.0</version></plugin>\n"
            + "    <plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-resources-plugin</artifactId>"
            + "<version>3.3.1</version></plugin>\n"
            + "    <plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-surefire-plugin</artifactId>"
            + "<version>3.5.2</version></plugin>\n"
            + "  </plugins></build>\n</project>\n";
    }

    /** The code of the first fenced block of a markdown answer. */
    private static String code(String markdown) {
        // Starts after the line holding the first ``` fence, skipping any language tag on it. For
        // "Text\n```java\nA\n```", start lands on "A" and the method returns "A\n", up to the next
        // fence.
        int start = markdown.indexOf('\n', markdown.indexOf("```")) + 1;
        return markdown.substring(start, markdown.indexOf("```", start));
    }

    private static IdeaPluginDescriptor bundled(String id) {
        // A minimal descriptor: always enabled, with both id and name taken from the argument, and
        // no since-build or plugin path.
        return new IdeaPluginDescriptor() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public PluginId getPluginId() {
                return PluginId.getId(id);
            }

            @Override
            public String getName() {
                return id;
            }

            @Override
            public String getVersion() {
                return "241.14494.240";
            }

            @Override
            public String getSinceBuild() {
                return null;
            }

            @Override
            public Path getPluginPath() {
                return null;
            }
        };
    }

    private static String output(int from) {
        // Math.min clamps the start, so a position past the current end of the output yields an
        // empty string instead of an exception.
        return host.output().substring(Math.min(from, host.output().length()));
    }

    private static boolean awaitPage(int from, Predicate<String> test, long millis) throws Exception {
        // Only lines starting with "page <- ", the messages sent to the page, are tested.
        return await(() -> output(from).lines().anyMatch(line -> line.startsWith("page <- ") && test.test(line)), millis);
    }

    private static JsonNode lastPageMessage(int from, String text) throws Exception {
        // Callers first wait for a matching line with awaitPage, so found is set by the time the
        // substring is taken.
        String found = null;
        for (String line : output(from).split("\n")) {
            if (line.startsWith("page <- ") && line.contains(text)) {
                found = line;
            }
        }
        // The JSON lies between the first '(' and the last ')' of the line, so parentheses inside
        // the JSON itself stay in place.
        String json = found.substring(found.indexOf('(') + 1, found.lastIndexOf(')'));
        return JSON.readTree(json);
    }

    private static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        // Polls every 100 ms until the deadline, then checks once more, so a condition met during
        // the last sleep still counts as true.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.call();
    }

    /**
     * Runs inside the plug-in's class loader: the unit-test setting "use the model for classes and folders" on, as
     * the settings page stores it.
     */
    public static class UseModelForFolders implements Callable<Boolean> {
        @Override
        public Boolean call() {
            // "enabled" is the stored form of this option's on state.
            com.huawei.utcore.common.ui.setting.UTBotSettingsState.getInstance().setUseLLMEnhance("enabled");
            return true;
        }
    }

    /**
     * Runs inside the plug-in's class loader: the beta switch of "fix assertions" on, as the settings page stores it.
     */
    public static class FixAssertSwitchOn implements Callable<Boolean> {
        @Override
        public Boolean call() {
            com.huawei.codeelf.common.settings.CodeElfPersistentState.getInstance().betaUtFixSwitch = true;
            return true;
        }
    }

    /**
     * Runs inside the plug-in's class loader: whether the login request was shown as a notification.
     */
    public static class LoginTipShown implements Callable<Boolean> {
        @Override
        public Boolean call() {
            // String.valueOf turns a null content into "null", so such a notification simply fails
            // the prefix match.
            return com.intellij.notification.Notification.getShown().stream()
                .anyMatch(notification -> String.valueOf(notification.getContent()).startsWith("Please log in to use"));
        }
    }
}
