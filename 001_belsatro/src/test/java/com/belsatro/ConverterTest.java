package com.belsatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {
    static final Path SAMPLE = Paths.get("..", "test", "LoginTests.cs");

    @TempDir
    Path dir;

    @Test
    void writesOneMappedScriptPerTestMethodFromAQuotedPath() throws Exception {
        Path cs = Files.copy(SAMPLE, dir.resolve("LoginTests.cs"));

        Converter.main(new String[] { "\"" + cs + "\"" });

        Path assets = dir.resolve("KatalonAssets");
        assertEquals(2, assets.toFile().list().length);
        for (String method : new String[] { "WEBTestLogin", "WEBTestLogout" }) {
            String script = Files.readString(assets.resolve("LoginTests_" + method + ".groovy"));
            assertTrue(script.contains("CustomKeywords.'powerapps.keywords.loginToApp'(GlobalVariable.URL"));
            assertFalse(script.contains("xrmBrowser"), script);
        }
    }

    @Test
    void openAiCodeReplacesTheMapperScriptUnlessTheReplyHasNoGroovyBlock() throws Exception {
        Path cs = Files.copy(SAMPLE, dir.resolve("LoginTests.cs"));
        String sample = Files.readString(cs);
        String code = "WebUI.openBrowser(\"\")\nWebUI.setText(findTestObject('Page/user'), \"admin\")\n";
        List<String> sent = new CopyOnWriteArrayList<>();
        ObjectMapper json = new ObjectMapper();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            String method = json.readTree(exchange.getRequestBody()).at("/messages/1/content").asText();
            sent.add(method);
            String content = method.contains("WEBTestLogin()") ? "Here it is:\n```groovy\n" + code + "```\nDone." : "No code.";
            byte[] reply = json.writeValueAsBytes(Map.of("choices", List.of(Map.of("message", Map.of("content", content)))));
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            ProcessBuilder converter = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "com.belsatro.Converter", cs.toString());
            converter.environment().put("OPENAI_API_KEY", "test");
            converter.environment().put("OPENAI_BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
            Process process = converter.redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }

        assertEquals(2, sent.size(), sent.toString());
        for (String method : sent) {
            assertTrue(method.startsWith("[TestMethod]") && sample.contains(method), method);
        }
        assertEquals(code, Files.readString(dir.resolve("KatalonAssets/LoginTests_WEBTestLogin.groovy")));
        assertTrue(Files.readString(dir.resolve("KatalonAssets/LoginTests_WEBTestLogout.groovy"))
                .contains("CustomKeywords.'powerapps.keywords.loginToApp'(GlobalVariable.URL"));
    }
}
