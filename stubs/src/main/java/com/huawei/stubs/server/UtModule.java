// Part of the local stand-in server for the plug-in's servers (see StandInServer): the unit-test model's answers on
// POST /chat/answer (handed over by ChatModule for unit-test requests). Nothing is canned: every test is built from the
// signature and code the request carries.
package com.huawei.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unit-test answers, as a test-writing model would give them:
 * <ul>
 * <li>task ut-generate / ut-generate-harmony with task_parameters: one test file for the method in a markdown code
 * block. Java (JUnit 5, or JUnit 4 when test_framework says so): a test class calling the method with default
 * arguments and asserting the default value of a primitive result, or a non-null object result. Python (pytest): a
 * test function calling the function. C/C++ (gtest): a TEST calling the function. Go (testing): a func TestX(t
 * *testing.T) calling the function.</li>
 * <li>the same tasks with batch_task_parameters: one answer per task, each line carrying the task's "index" (the
 * batch stream of the plug-in); the first line of a task echoes its branch as the prompt.</li>
 * <li>task ut-fix: the test code back with each assertion that failed with "expected X but was Y" expecting Y.</li>
 * <li>agent DT-Agent with the selected methods: a write_to_file call writing the test class of those methods to the
 * test file; with fixStage (a compile-fix round): the test code back with the lines the errors name commented out;
 * after tool results: a closing text.</li>
 * </ul>
 */
public final class UtModule implements ServerModule {
    private static final Set<String> UT_TASKS = Set.of("ut-generate", "ut-generate-harmony", "ut-fix", "class-ut-generate");

    private static final Pattern EXPECTED_BUT_WAS = Pattern.compile(
        "expected:? ?[<\\[](.*?)[>\\]] but was:? ?[<\\[](.*?)[>\\]]", Pattern.DOTALL);

    private static final Pattern ERROR_LINE = Pattern.compile("line (\\d+)");

    private static volatile UtModule current;

    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();

    @Override
    public void register(StandInServer server, String[] args) {
        current = this;
    }

    /**
     * Whether a chat answer request asks for unit tests (a UT task, or the DT agent's generate or fix round).
     */
    public static boolean isUtRequest(JsonNode request) {
        if (current == null) {
            return false;
        }
        if (UT_TASKS.contains(request.path("task").asText(""))) {
            return true;
        }
        JsonNode parameters = taskParameters(request);
        return "DT-Agent".equals(request.path("agent_id").asText(""))
            && (parameters.has("selected") || parameters.has("fixStage"));
    }

    /**
     * Answers a unit-test request (called by ChatModule).
     */
    public static void answer(HttpExchange exchange, JsonNode request) throws IOException {
        current.requests.add(request);
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream;charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            String chatId = request.path("chat_id").asText("");
            if ("DT-Agent".equals(request.path("agent_id").asText(""))) {
                answerAgent(out, chatId, request);
            } else if (request.path("batch_task_parameters").size() > 0) {
                int index = 0;
                for (JsonNode task : request.path("batch_task_parameters")) {
                    answerBatchTask(out, chatId, index++, task);
                }
            } else {
                answerSingle(out, chatId, request);
            }
        }
    }

    /**
     * The unit-test requests received by the running server (for tests).
     */
    public static List<JsonNode> receivedRequests() {
        return current == null ? List.of() : new ArrayList<>(current.requests);
    }

    private static void answerSingle(OutputStream out, String chatId, JsonNode request) throws IOException {
        JsonNode parameters = taskParameters(request);
        String text = "ut-fix".equals(request.path("task").asText())
            ? block(language(parameters), fixAssertions(parameters))
            : block(language(parameters), testFor(parameters));
        String id = UUID.randomUUID().toString();
        StandInServer.writeEvent(out, StandInServer.event(id, chatId, "answer"));
        StringBuilder shown = new StringBuilder();
        for (String line : text.split("(?<=\n)")) {
            shown.append(line);
            ObjectNode chunk = StandInServer.event(id, chatId, null);
            chunk.put("text", shown.toString());
            StandInServer.writeEvent(out, chunk);
        }
        ObjectNode done = StandInServer.event(id, chatId, null);
        done.put("text", "[DONE]");
        done.put("error_code", "0");
        StandInServer.writeEvent(out, done);
    }

    private static void answerBatchTask(OutputStream out, String chatId, int index, JsonNode task) throws IOException {
        String id = UUID.randomUUID().toString();
        ObjectNode first = StandInServer.event(id, chatId, "answer");
        first.put("index", index);
        String branch = task.path("target_branch").asText("");
        first.put("prompt", branch.isEmpty() ? "Write the unit tests of " + task.path("method_name").asText("")
            : "#### 目标执行路径\\n```" + branch.replace("\n", "\\n") + "```");
        StandInServer.writeEvent(out, first);
        for (String line : block(language(task), testFor(task)).split("(?<=\n)")) {
            ObjectNode chunk = StandInServer.event(id, chatId, null);
            chunk.put("index", index);
            chunk.put("text", line);
            StandInServer.writeEvent(out, chunk);
        }
        ObjectNode done = StandInServer.event(id, chatId, null);
        done.put("index", index);
        done.put("text", "[DONE]");
        done.put("error_code", "0");
        StandInServer.writeEvent(out, done);
    }

    private static void answerAgent(OutputStream out, String chatId, JsonNode request) throws IOException {
        JsonNode parameters = taskParameters(request);
        String id = UUID.randomUUID().toString();
        ObjectNode first = StandInServer.event(id, chatId, "answer");
        first.put("response_message_id", id);
        StandInServer.writeEvent(out, first);
        ObjectNode output = StandInServer.event(id, chatId, null);
        String path = parameters.path("test_FilePath").asText("");
        if (request.path("tool_results").size() > 0 || parameters.path("tool_result").size() > 0) {
            output.put("text", "The unit tests are written to " + path + ".");
            output.putArray("output").addObject().put("type", "output_text").put("text", output.path("text").asText());
        } else {
            String content = parameters.has("fixStage") ? commentOutErrors(parameters) : dtTestClass(parameters);
            String text = (parameters.has("fixStage") ? "Fixing the compile errors of " : "Writing the unit tests to ")
                + path;
            output.put("text", text);
            var items = output.putArray("output");
            items.addObject().put("type", "output_text").put("text", text);
            ObjectNode call = items.addObject();
            call.put("type", "function_call");
            call.put("name", "write_to_file");
            ObjectNode arguments = call.putObject("arguments");
            arguments.put("path", path);
            arguments.put("content", content);
        }
        StandInServer.writeEvent(out, output);
        ObjectNode done = StandInServer.event(id, chatId, null);
        done.put("text", "[DONE]");
        done.put("error_code", "0");
        StandInServer.writeEvent(out, done);
    }

    private static JsonNode taskParameters(JsonNode request) {
        JsonNode parameters = request.path("task_parameters");
        if (parameters.isTextual()) {
            try {
                return StandInServer.JSON.readTree(parameters.asText());
            } catch (IOException e) {
                return StandInServer.JSON.createObjectNode();
            }
        }
        return parameters;
    }

    private static String language(JsonNode parameters) {
        return parameters.path("language").asText("java").toLowerCase(java.util.Locale.ROOT);
    }

    private static String block(String language, String code) {
        String fence = language.equals("c") ? "cpp" : language;
        return "```" + fence + "\n" + code + "```\n";
    }

    private static String testFor(JsonNode parameters) {
        switch (language(parameters)) {
            case "python":
                return pythonTest(parameters);
            case "c":
            case "cpp":
                return cppTest(parameters);
            case "go":
                return goTest(parameters);
            default:
                return javaTest(parameters);
        }
    }

    /**
     * A Java test class for the method the parameters describe.
     */
    private static String javaTest(JsonNode parameters) {
        String cls = parameters.path("cls").asText("Target");
        String name = parameters.path("method_name").asText("");
        boolean junit4 = "junit4".equalsIgnoreCase(parameters.path("test_framework").asText(""));
        List<String> types = new ArrayList<>();
        parameters.path("parameter_types").forEach(type -> types.add(type.asText()));
        String head = parameters.path("method_signature").asText("");
        StringBuilder builder = new StringBuilder();
        String pkg = parameters.path("package").asText("");
        if (!pkg.isEmpty()) {
            builder.append("package ").append(pkg).append(";\n\n");
        }
        builder.append(junit4 ? "import org.junit.Test;\n\nimport static org.junit.Assert.*;\n\n"
            : "import org.junit.jupiter.api.Test;\n\nimport static org.junit.jupiter.api.Assertions.*;\n\n");
        builder.append(junit4 ? "public class " : "class ").append(cls).append("Test {\n");
        builder.append(javaTestMethod(cls, name, head, types, junit4));
        return builder.append("}\n").toString();
    }

    private static String javaTestMethod(String cls, String name, String signature, List<String> types, boolean junit4) {
        String head = signature.contains(name + "(") ? signature.substring(0, signature.indexOf(name + "(")) : signature;
        boolean isStatic = (" " + head + " ").contains(" static ");
        String[] words = head.trim().split("\\s+");
        String returnType = words.length == 0 || words[words.length - 1].isEmpty() ? "void" : words[words.length - 1];
        List<String> arguments = new ArrayList<>();
        types.forEach(type -> arguments.add(javaDefault(type)));
        String call = (isStatic ? cls : "target") + "." + name + "(" + String.join(", ", arguments) + ")";
        StringBuilder builder = new StringBuilder("\n    @Test\n    ");
        builder.append(junit4 ? "public " : "").append("void test").append(Character.toUpperCase(name.charAt(0)))
            .append(name.substring(1)).append("() {\n");
        if (!isStatic) {
            builder.append("        ").append(cls).append(" target = new ").append(cls).append("();\n");
        }
        if ("void".equals(returnType)) {
            builder.append("        ").append(call).append(";\n");
        } else {
            builder.append("        ").append(returnType).append(" result = ").append(call).append(";\n");
            builder.append(isPrimitive(returnType) ? "        assertEquals(" + javaDefault(returnType) + ", result);\n"
                : "        assertNotNull(result);\n");
        }
        return builder.append("    }\n").toString();
    }

    /**
     * The DT agent's test class: one test per selected method, the declarations read from the source file.
     */
    private static String dtTestClass(JsonNode parameters) {
        String source = parameters.path("source_file_code").asText("");
        Matcher pkg = Pattern.compile("package\\s+([\\w.]+)\\s*;").matcher(source);
        Matcher cls = Pattern.compile("class\\s+(\\w+)").matcher(source);
        String className = cls.find() ? cls.group(1) : "Target";
        StringBuilder builder = new StringBuilder();
        if (pkg.find()) {
            builder.append("package ").append(pkg.group(1)).append(";\n\n");
        }
        builder.append("import org.junit.jupiter.api.Test;\n\nimport static org.junit.jupiter.api.Assertions.*;\n\n");
        builder.append("class ").append(className).append("Test {\n");
        Iterator<String> names = parameters.path("selected").fieldNames();
        while (names.hasNext()) {
            String selected = names.next();
            String name = selected.replaceAll("^.*#", "").replaceAll("\\(.*", "");
            List<String> types = new ArrayList<>();
            parameters.path("selected").path(selected).forEach(type -> types.add(type.asText()));
            Matcher declaration = Pattern.compile("([\\w<>\\[\\], ]+?)\\s+" + Pattern.quote(name) + "\\s*\\(").matcher(source);
            String head = declaration.find() ? declaration.group(1).trim() + " " + name + "(" : "void " + name + "(";
            builder.append(javaTestMethod(className, name, head, types, false));
        }
        return builder.append("}\n").toString();
    }

    private static String commentOutErrors(JsonNode parameters) {
        String[] lines = parameters.path("test_code").asText("").split("\n", -1);
        Matcher matcher = ERROR_LINE.matcher(parameters.path("error_message").toString());
        while (matcher.find()) {
            int line = Integer.parseInt(matcher.group(1)) - 1;
            if (line >= 0 && line < lines.length && !lines[line].trim().startsWith("//")) {
                lines[line] = "// " + lines[line];
            }
        }
        return String.join("\n", lines);
    }

    private static String fixAssertions(JsonNode parameters) {
        String code = parameters.path("test_code").asText("");
        for (JsonNode message : parameters.path("error_message")) {
            Matcher matcher = EXPECTED_BUT_WAS.matcher(message.asText(""));
            if (matcher.find()) {
                code = code.replaceFirst("assertEquals\\(\\s*" + Pattern.quote(matcher.group(1)) + "\\s*,",
                    Matcher.quoteReplacement("assertEquals(" + matcher.group(2) + ","));
            }
        }
        return code;
    }

    private static String pythonTest(JsonNode parameters) {
        String code = parameters.path("code").asText("");
        Matcher signature = Pattern.compile("def\\s+(\\w+)\\s*\\(([^)]*)\\)").matcher(code);
        boolean found = signature.find();
        String name = found ? signature.group(1) : parameters.path("method_name").asText("function");
        List<String> arguments = new ArrayList<>();
        String cls = parameters.path("cls").asText("");
        if (found) {
            for (String parameter : signature.group(2).split(",")) {
                String parameterName = parameter.trim().replaceAll("[:=].*", "").trim();
                if (!parameterName.isEmpty() && !"self".equals(parameterName) && !parameterName.startsWith("*")) {
                    arguments.add("None");
                }
            }
        }
        String module = parameters.path("module").asText("module");
        StringBuilder builder = new StringBuilder();
        if (cls.isEmpty()) {
            builder.append("from ").append(module).append(" import ").append(name).append("\n\n\n");
            builder.append("def test_").append(name).append("():\n");
            builder.append("    result = ").append(name).append("(").append(String.join(", ", arguments)).append(")\n");
        } else {
            builder.append("from ").append(module).append(" import ").append(cls).append("\n\n\n");
            builder.append("def test_").append(name).append("():\n");
            builder.append("    result = ").append(cls).append("().").append(name).append("(")
                .append(String.join(", ", arguments)).append(")\n");
        }
        return builder.append("    assert result is not None\n").toString();
    }

    private static String cppTest(JsonNode parameters) {
        String code = parameters.path("code").asText("");
        Matcher signature = Pattern.compile("([\\w:<>*&\\s]+?)\\s*\\b(\\w+)\\s*\\(([^)]*)\\)").matcher(code);
        String returnType = "void";
        String name = parameters.path("function_name").asText("function");
        List<String> arguments = new ArrayList<>();
        if (signature.find()) {
            returnType = signature.group(1).trim().replaceAll("^(static|inline)\\s+", "");
            name = signature.group(2);
            for (String parameter : signature.group(3).split(",")) {
                String type = parameter.trim().replaceAll("\\s*\\w+$", "").trim();
                if (!parameter.isBlank() && !"void".equals(parameter.trim())) {
                    arguments.add(type.contains("*") ? "nullptr" : "0");
                }
            }
        }
        String suite = Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Test";
        StringBuilder builder = new StringBuilder("#include <gtest/gtest.h>\n\n");
        builder.append("TEST(").append(suite).append(", Default) {\n");
        String call = name + "(" + String.join(", ", arguments) + ")";
        if ("void".equals(returnType)) {
            builder.append("    ").append(call).append(";\n");
        } else {
            builder.append("    auto result = ").append(call).append(";\n");
            builder.append("    EXPECT_EQ(result, ").append(returnType.contains("*") ? "nullptr" : "0").append(");\n");
        }
        return builder.append("}\n").toString();
    }

    /**
     * A Go test (package testing) calling the function, or the method on a new value of its receiver type.
     */
    private static String goTest(JsonNode parameters) {
        String code = parameters.path("code").asText("");
        Matcher pkg = Pattern.compile("package\\s+(\\w+)").matcher(code);
        Matcher func = Pattern.compile("func\\s*(?:\\(\\s*\\w*\\s*\\*?(\\w+)\\s*\\)\\s*)?(\\w+)\\s*\\(([^)]*)\\)\\s*([^{]*)")
            .matcher(code);
        String name = parameters.path("method_name").asText("Function");
        String call = name + "()";
        int results = 0;
        if (func.find()) {
            name = func.group(2);
            List<String> arguments = new ArrayList<>();
            String type = "";
            String[] parts = func.group(3).split(",");
            for (int i = parts.length - 1; i >= 0; i--) {
                String[] words = parts[i].trim().split("\\s+", 2);
                type = words.length == 2 ? words[1] : type;
                if (!parts[i].isBlank()) {
                    arguments.add(0, type.matches("u?int\\d*|float\\d+|byte|rune") ? "0" : "string".equals(type) ? "\"\""
                        : "bool".equals(type) ? "false" : "nil");
                }
            }
            call = (func.group(1) == null ? "" : "(&" + func.group(1) + "{}).") + name + "("
                + String.join(", ", arguments) + ")";
            String result = func.group(4).trim().replaceAll("^\\((.*)\\)$", "$1");
            results = result.isEmpty() ? 0 : result.split(",").length;
        }
        StringBuilder builder = new StringBuilder("package ").append(pkg.find() ? pkg.group(1)
            : parameters.path("package").asText("main")).append("\n\nimport \"testing\"\n\n");
        builder.append("func Test").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1))
            .append("(t *testing.T) {\n\t");
        builder.append(results == 0 ? "" : String.join(", ", java.util.Collections.nCopies(results, "_")) + " = ");
        return builder.append(call).append("\n}\n").toString();
    }

    private static boolean isPrimitive(String type) {
        return List.of("int", "long", "short", "byte", "char", "boolean", "double", "float").contains(type);
    }

    private static String javaDefault(String type) {
        switch (type) {
            case "int":
            case "short":
            case "byte":
                return "0";
            case "long":
                return "0L";
            case "double":
                return "0.0";
            case "float":
                return "0.0f";
            case "boolean":
                return "false";
            case "char":
                return "'a'";
            case "String":
                return "\"\"";
            default:
                return "null";
        }
    }
}
