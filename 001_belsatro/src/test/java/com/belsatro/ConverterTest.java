package com.belsatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
}
